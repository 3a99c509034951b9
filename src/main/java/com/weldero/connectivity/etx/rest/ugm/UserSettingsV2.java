/*
 * Carries a user's session and permission settings between JSON and Java: Jackson names each
 * exposed property and Swagger documents it. Most fields are plain Boolean or Integer holders with
 * unchecked getters and setters, so null means a value was not supplied. Two spots differ from
 * that. The shortcut flag is read back from a text mode. The duplicateProfile and
 * viewGlobalProfile flags are hidden here, but the Post and Put subclasses expose them again and
 * use them to fill copyPersonalProfile and viewGroupProfile.
 */
package com.weldero.connectivity.etx.rest.ugm;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.weldero.connectivity.etx.core.model.CoreConstants;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * Every field is a wrapper or reference type, so any setting can be null. The subclasses test for
 * null to tell a value that was never sent from an explicit false.
 */
public class UserSettingsV2 implements Serializable {

    @JsonIgnore
    private String id;

    @ApiModelProperty(name = "resumeSession")
    @JsonProperty("resumeSession")
    private Boolean resumeSession;

    @ApiModelProperty(name = "suspendIdle")
    @JsonProperty("suspendIdle")
    private Boolean suspendIdle;

    /**
     * Each Integer pairs with the Boolean switch above it, as terminateSuspendedDelay and
     * limitSessionNumberCount also do. Nothing ties a number to its switch or checks its range, so
     * a delay or count is kept even when its switch is false or null. Zero and negative values
     * pass through unchanged.
     */
    @ApiModelProperty(name = "suspendIdleDelay")
    @JsonProperty("suspendIdleDelay")
    private Integer suspendIdleDelay;

    @ApiModelProperty(name = "terminateSuspended")
    @JsonProperty("terminateSuspended")
    private Boolean terminateSuspended;

    @ApiModelProperty(name = "terminateSuspendedDelay")
    @JsonProperty("terminateSuspendedDelay")
    private Integer terminateSuspendedDelay;

    @ApiModelProperty(name = "limitSessionNumber")
    @JsonProperty("limitSessionNumber")
    private Boolean limitSessionNumber;

    @ApiModelProperty(name = "limitSessionNumberCount")
    @JsonProperty("limitSessionNumberCount")
    private Integer limitSessionNumberCount;

    @ApiModelProperty(name = "shareSession")
    @JsonProperty("shareSession")
    private Boolean shareSession;

    /**
     * Written by its setter and read there only for the null check, but never returned. The getter
     * answers from shortcutUsage instead, so the JSON output for this name is derived from that
     * text.
     */
    @ApiModelProperty(name = "allowShortcutResumeSuspendedSessions")
    @JsonProperty("allowShortcutResumeSuspendedSessions")
    private Boolean allowShortcutResumeSuspendedSessions;

    /**
     * Hidden from JSON. Holds the text mode behind the shortcut flag: reuse or new when written by
     * setAllowShortcutResumeSuspendedSessions, or any string when written by setShortcutUsage.
     */
    @JsonIgnore
    private String shortcutUsage;

    @ApiModelProperty(name = "createProfile")
    @JsonProperty("createProfile")
    private Boolean createProfile;

    @ApiModelProperty(name = "copyPersonalProfile")
    @JsonProperty("copyPersonalProfile")
    private Boolean copyPersonalProfile;

    @ApiModelProperty(name = "editPersonalProfile")
    @JsonProperty("editPersonalProfile")
    private Boolean editPersonalProfile;

    @ApiModelProperty(name = "deletePersonalProfile")
    @JsonProperty("deletePersonalProfile")
    private Boolean deletePersonalProfile;

    /**
     * Hidden from JSON here. UserSettingsV2Post and UserSettingsV2Put override its accessors with
     * their own JSON-visible field, so this field is reached only through a plain UserSettingsV2.
     */
    @JsonIgnore
    private Boolean duplicateProfile;

    @ApiModelProperty(name = "copyGroupProfile")
    @JsonProperty("copyGroupProfile")
    private Boolean copyGroupProfile;

    /**
     * Hidden in the same way as duplicateProfile. The Post and Put subclasses take over its
     * accessors and copy it into viewGroupProfile while that is still null.
     */
    @JsonIgnore
    private Boolean viewGlobalProfile;

    @ApiModelProperty(name = "viewGroupProfile")
    @JsonProperty("viewGroupProfile")
    private Boolean viewGroupProfile;

    @ApiModelProperty(name = "customizeGroupProfiles")
    @JsonProperty("customizeGroupProfiles")
    private Boolean customizeGroupProfiles;

    @ApiModelProperty(name = "accessAdvancedMode")
    @JsonProperty("accessAdvancedMode")
    private Boolean accessAdvancedMode;

    /**
     * JSON and Swagger call this showRESTAPITooltips while the Java accessors say
     * profileAttributeTooltips, so renaming one side does not rename the other.
     */
    @ApiModelProperty(name = "showRESTAPITooltips")
    @JsonProperty("showRESTAPITooltips")
    private Boolean profileAttributeTooltips;

    @ApiModelProperty(name = "allowedClient")
    @JsonProperty("allowedClient")
    private CoreConstants.ClientOptions allowedClient;

    @ApiModelProperty(name = "accessRestApi")
    @JsonProperty("accessRestApi")
    private Boolean accessRestApi;

    @ApiModelProperty(name = "viewApiDocumentation")
    @JsonProperty("viewApiDocumentation")
    private Boolean viewApiDocumentation;

    @ApiModelProperty(name = "refreshSnapshot")
    @JsonProperty("refreshSnapshot")
    private Boolean refreshSnapshot;

    /**
     * Exposed as viewFullSnapshot in JSON and Swagger, but its Java accessors are
     * getDownloadFullSnapshot and setDownloadFullSnapshot.
     */
    @ApiModelProperty(name = "viewFullSnapshot")
    @JsonProperty("viewFullSnapshot")
    private Boolean downloadFullSnapshot;

    @ApiModelProperty(name = "viewSessionLog")
    @JsonProperty("viewSessionLog")
    private Boolean viewSessionLog;

    //================GETTER SETTER=========================================================================//

    public CoreConstants.ClientOptions getAllowedClient() {
        return allowedClient;
    }

    public void setAllowedClient(CoreConstants.ClientOptions allowedClient) {
        this.allowedClient = allowedClient;
    }

    public Boolean getViewGroupProfile() {
        return viewGroupProfile;
    }

    /**
     * The Post and Put subclasses call this from setViewGlobalProfile only while the value is
     * null. An explicit non-null viewGroupProfile therefore wins in either order: set before, it
     * blocks the copy; set after, it overwrites it.
     */
    public void setViewGroupProfile(Boolean viewGroupProfile) {
        this.viewGroupProfile = viewGroupProfile;
    }

    public Boolean getCopyPersonalProfile() {
        return copyPersonalProfile;
    }

    /**
     * The Post and Put subclasses call this from setDuplicateProfile only while the value is null,
     * so copyPersonalProfile falls back to duplicateProfile when none was given.
     */
    public void setCopyPersonalProfile(Boolean copyPersonalProfile) {
        this.copyPersonalProfile = copyPersonalProfile;
    }

    public Boolean getEditPersonalProfile() {
        return editPersonalProfile;
    }

    public void setEditPersonalProfile(Boolean editPersonalProfile) {
        this.editPersonalProfile = editPersonalProfile;
    }

    public Boolean getDeletePersonalProfile() {
        return deletePersonalProfile;
    }

    public void setDeletePersonalProfile(Boolean deletePersonalProfile) {
        this.deletePersonalProfile = deletePersonalProfile;
    }

    public Boolean getCopyGroupProfile() {
        return copyGroupProfile;
    }

    public void setCopyGroupProfile(Boolean copyGroupProfile) {
        this.copyGroupProfile = copyGroupProfile;
    }

    public Boolean getCustomizeGroupProfiles() {
        return customizeGroupProfiles;
    }

    public void setCustomizeGroupProfiles(Boolean customizeGroupProfiles) {
        this.customizeGroupProfiles = customizeGroupProfiles;
    }

    public Boolean getProfileAttributeTooltips() {
        return profileAttributeTooltips;
    }

    public void setProfileAttributeTooltips(Boolean profileAttributeTooltips) {
        this.profileAttributeTooltips = profileAttributeTooltips;
    }

    public Boolean getDownloadFullSnapshot() {
        return downloadFullSnapshot;
    }

    public void setDownloadFullSnapshot(Boolean downloadFullSnapshot) {
        this.downloadFullSnapshot = downloadFullSnapshot;
    }

    public Boolean getViewApiDocumentation() {
        return viewApiDocumentation;
    }

    public void setViewApiDocumentation(Boolean viewApiDocumentation) {
        this.viewApiDocumentation = viewApiDocumentation;
    }

    /**
     * Answers from shortcutUsage, not from the stored flag. It returns true only when the text
     * equals reuse ignoring case, and false for null or any other text, so it never returns null.
     * For example, setShortcutUsage("REUSE") gives true and setShortcutUsage("new") gives false.
     */
    public Boolean getAllowShortcutResumeSuspendedSessions() {
        if (this.shortcutUsage != null && this.shortcutUsage.equalsIgnoreCase("reuse")) {
            return true;
        }
        return false;
    }

    /**
     * Stores the flag and translates it into shortcutUsage: true writes reuse and false writes
     * new, so the getter reads back the same value. A null is stored but leaves shortcutUsage
     * untouched, so the getter keeps reporting the earlier mode.
     */
    public void setAllowShortcutResumeSuspendedSessions(Boolean allowShortcutResumeSuspendedSessions) {
        this.allowShortcutResumeSuspendedSessions = allowShortcutResumeSuspendedSessions;
        if (this.allowShortcutResumeSuspendedSessions != null) {
            if (this.allowShortcutResumeSuspendedSessions) {
                this.shortcutUsage = "reuse";
            } else {
                this.shortcutUsage = "new";
            }
        }
    }

    public String getShortcutUsage() {
        return shortcutUsage;
    }

    /**
     * Takes any string unchecked. Only reuse, in any letter case, makes the shortcut getter return
     * true, and this setter does not change the stored Boolean flag.
     */
    public void setShortcutUsage(String shortcutUsage) {
        this.shortcutUsage = shortcutUsage;
    }

    public Boolean getResumeSession() {
        return resumeSession;
    }

    public void setResumeSession(Boolean resumeSession) {
        this.resumeSession = resumeSession;
    }

    public Boolean getSuspendIdle() {
        return suspendIdle;
    }

    public void setSuspendIdle(Boolean suspendIdle) {
        this.suspendIdle = suspendIdle;
    }

    public Integer getSuspendIdleDelay() {
        return suspendIdleDelay;
    }

    public void setSuspendIdleDelay(Integer suspendIdleDelay) {
        this.suspendIdleDelay = suspendIdleDelay;
    }

    public Boolean getTerminateSuspended() {
        return terminateSuspended;
    }

    public void setTerminateSuspended(Boolean terminateSuspended) {
        this.terminateSuspended = terminateSuspended;
    }

    public Integer getTerminateSuspendedDelay() {
        return terminateSuspendedDelay;
    }

    public void setTerminateSuspendedDelay(Integer terminateSuspendedDelay) {
        this.terminateSuspendedDelay = terminateSuspendedDelay;
    }

    public Boolean getLimitSessionNumber() {
        return limitSessionNumber;
    }

    public void setLimitSessionNumber(Boolean limitSessionNumber) {
        this.limitSessionNumber = limitSessionNumber;
    }

    public Integer getLimitSessionNumberCount() {
        return limitSessionNumberCount;
    }

    public void setLimitSessionNumberCount(Integer limitSessionNumberCount) {
        this.limitSessionNumberCount = limitSessionNumberCount;
    }

    public Boolean getShareSession() {
        return shareSession;
    }

    public void setShareSession(Boolean shareSession) {
        this.shareSession = shareSession;
    }

    public Boolean getCreateProfile() {
        return createProfile;
    }

    public void setCreateProfile(Boolean createProfile) {
        this.createProfile = createProfile;
    }

    /**
     * Reads the hidden base field. Both subclasses override this and the setter below to use their
     * own JSON-visible field instead.
     */
    public Boolean getDuplicateProfile() {
        return duplicateProfile;
    }

    public void setDuplicateProfile(Boolean duplicateProfile) {
        this.duplicateProfile = duplicateProfile;
    }

    public Boolean getViewGlobalProfile() {
        return viewGlobalProfile;
    }

    public void setViewGlobalProfile(Boolean viewGlobalProfile) {
        this.viewGlobalProfile = viewGlobalProfile;
    }

    public Boolean getAccessAdvancedMode() {
        return accessAdvancedMode;
    }

    public void setAccessAdvancedMode(Boolean accessAdvancedMode) {
        this.accessAdvancedMode = accessAdvancedMode;
    }

    public Boolean getAccessRestApi() {
        return accessRestApi;
    }

    public void setAccessRestApi(Boolean accessRestApi) {
        this.accessRestApi = accessRestApi;
    }

    public Boolean getRefreshSnapshot() {
        return refreshSnapshot;
    }

    public void setRefreshSnapshot(Boolean refreshSnapshot) {
        this.refreshSnapshot = refreshSnapshot;
    }

    public Boolean getViewSessionLog() {
        return viewSessionLog;
    }

    public void setViewSessionLog(Boolean viewSessionLog) {
        this.viewSessionLog = viewSessionLog;
    }
}
