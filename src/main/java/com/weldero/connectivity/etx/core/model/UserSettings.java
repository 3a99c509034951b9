/*
 * Holds one user's session and profile permissions as annotated fields with defaults, plus lookups
 * that turn those fields into yes/no answers. isAllowed(Permission) maps each profile action onto
 * one boolean field. isAllowed(String, Map) reaches the same answer through a caller-supplied
 * table from REST operation to Permission. AssociatedSettings records which stored keys depend on
 * a parent key, PERMISSION_SELF lists the keys a user may change unaided, and Context carries a
 * per-save flag for skipping the permission check.
 */
package com.weldero.connectivity.etx.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What a user may do with sessions and profiles, stored as "UserSettings.&lt;field&gt;" rows; the
 * global user's rows are the defaults.
 */
public class UserSettings extends UserSettingsBase {

    private static final long serialVersionUID = 1L;

    /** The settings users may change for themselves. */
    public static final Set<String> PERMISSION_SELF = new HashSet<>(Arrays.asList(
            "UserSettings.dashboardSortBy", "UserSettings.profileAttributeTooltips"));

    /**
     * The only sort order; it is also the default of dashboardSortBy.
     */
    public enum DashboardSort {
        dashboardSortByAZ
    }

    /** Profile actions governed by these settings. */
    public enum Permission {
        /**
         * Constants do not map one-to-one onto fields of the same name: duplicateProfile reads
         * copyPersonalProfile, and both customizeGroupProfile and deleteGrouopProfile read
         * customizeGroupProfiles; see isAllowed.
         */
        createProfile, editProfile, deleteProfile, duplicateProfile, duplicateGroupProfile,
        customizeGroupProfile, deleteGrouopProfile, viewGrouopProfile, viewTemplate
    }

    /**
     * Options that only work with another one turned on: saving a child as "1" also saves its
     * parent as "1".
     */
    public static final class AssociatedSettings {

        /**
         * Maps a child key to its parent key, both in full "UserSettings.<field>" form. It is
         * filled once in the static block, and the only other access is the read in getParent.
         */
        private static final Map<String, String> PARENTS = new HashMap<>();

        static {
            PARENTS.put("UserSettings.viewApiDocumentation", "UserSettings.accessRestApi");
            // Two children share viewGroupProfile as parent, so turning on either copyGroupProfile
            // or customizeGroupProfiles also turns on viewGroupProfile.
            PARENTS.put("UserSettings.copyGroupProfile", "UserSettings.viewGroupProfile");
            PARENTS.put("UserSettings.customizeGroupProfiles", "UserSettings.viewGroupProfile");
        }

        /**
         * Private constructor: the class only holds static lookups and is never instantiated.
         */
        private AssociatedSettings() {
        }

        /** The parent key of a stored key, or null. */
        public static String getParent(String key) {
            // Keys without a parent, including null, give null. Example:
            // "UserSettings.viewApiDocumentation" gives "UserSettings.accessRestApi".
            return PARENTS.get(key);
        }
    }

    /** How a save is done. */
    public static class Context implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Defaults to false, so a save checks permissions unless a caller sets this flag.
         */
        private boolean ignorePermissionCheck;

        public boolean isIgnorePermissionCheck() {
            return ignorePermissionCheck;
        }

        public void setIgnorePermissionCheck(boolean ignorePermissionCheck) {
            this.ignorePermissionCheck = ignorePermissionCheck;
        }
    }

    /**
     * Defaults on a fresh instance: sessions resume and are shared, and profiles may be created,
     * edited, copied and deleted. Idle suspension, advanced mode and REST access start off.
     */
    @PropertyMapOp
    private boolean resumeSession = true;
    @PropertyMapOp
    private boolean suspendIdle;
    @PropertyMapOp
    private int suspendIdleDelay = 60;
    @PropertyMapOp
    private boolean terminateSuspended;
    /**
     * Each delay is read alongside its flag: getActualTerminateSuspendedDelay ignores this value
     * while terminateSuspended is false.
     */
    @PropertyMapOp
    private int terminateSuspendedDelay = 1440;
    @PropertyMapOp
    private boolean limitSessionNumber;
    /**
     * Defaults to 5, but it stands beside limitSessionNumber, which starts false.
     */
    @PropertyMapOp
    private int limitSessionNumberCount = 5;
    @PropertyMapOp
    private boolean shareSession = true;
    /**
     * The only field that starts null; every other annotated field has a primitive or enum
     * default.
     */
    @PropertyMapOp
    private String shortcutUsage;
    @PropertyMapOp
    private boolean createProfile = true;
    @PropertyMapOp
    private boolean copyPersonalProfile = true;
    @PropertyMapOp
    private boolean editPersonalProfile = true;
    @PropertyMapOp
    private boolean deletePersonalProfile = true;
    @PropertyMapOp
    private boolean duplicateProfile = true;
    @PropertyMapOp
    private boolean copyGroupProfile = true;
    @PropertyMapOp
    private boolean viewGlobalProfile = true;
    @PropertyMapOp
    private boolean viewGroupProfile = true;
    @PropertyMapOp
    private boolean customizeGroupProfiles = true;
    @PropertyMapOp
    private boolean accessAdvancedMode;
    @PropertyMapOp
    private boolean profileAttributeTooltips;
    /**
     * Starts as ClientOptions.Any.
     */
    @PropertyMapOp
    private CoreConstants.ClientOptions allowedClient = CoreConstants.ClientOptions.Any;
    @PropertyMapOp
    private boolean accessRestApi;
    /**
     * A child of accessRestApi in AssociatedSettings, so saving it as "1" also saves accessRestApi
     * as "1".
     */
    @PropertyMapOp
    private boolean viewApiDocumentation;
    @PropertyMapOp
    private boolean refreshSnapshot = true;
    @PropertyMapOp
    private boolean downloadFullSnapshot;
    @PropertyMapOp
    private boolean viewSessionLog;
    /**
     * Defaults to the sole DashboardSort value. Its key is one of the two PERMISSION_SELF keys a
     * user may change unaided, the other being profileAttributeTooltips.
     */
    @PropertyMapOp
    private DashboardSort dashboardSortBy = DashboardSort.dashboardSortByAZ;

    /**
     * There is no setter, so every getContext call returns this same object and callers change its
     * flag in place.
     */
    private Context context = new Context();

    @JsonIgnore
    public Context getContext() {
        return context;
    }

    public boolean isAllowed(Permission permission) {
        // Each constant reads one boolean field, often under a different name; for example,
        // editProfile reads editPersonalProfile and viewTemplate reads viewGlobalProfile. A null
        // permission throws NullPointerException at the switch.
        switch (permission) {
            case createProfile:
                return createProfile;
            case editProfile:
                return editPersonalProfile;
            case deleteProfile:
                return deletePersonalProfile;
            case duplicateProfile:
                return copyPersonalProfile;
            case duplicateGroupProfile:
                return copyGroupProfile;
            case customizeGroupProfile:
            case deleteGrouopProfile:
                return customizeGroupProfiles;
            case viewGrouopProfile:
                return viewGroupProfile;
            case viewTemplate:
                return viewGlobalProfile;
            default:
                return false;
        }
    }

    /**
     * Whether a REST operation ("method:path") is allowed; operations absent from the map are not
     * governed by these settings.
     */
    public boolean isAllowed(String operation, Map<String, Permission> operations) {
        // A null map or an unlisted operation gives a null permission, which allows the call.
        // Example: with {"GET:/profiles" -> viewTemplate} and viewGlobalProfile false,
        // "GET:/profiles" is refused while "POST:/x" is allowed.
        Permission permission = operations == null ? null : operations.get(operation);
        return permission == null || isAllowed(permission);
    }

    /** The delay after which suspended sessions end, 0 when they are kept. */
    public int getActualTerminateSuspendedDelay() {
        // Example: terminateSuspended false with a delay of 1440 gives 0; terminateSuspended true
        // with a delay of 30 gives 30.
        return terminateSuspended ? terminateSuspendedDelay : 0;
    }

    public boolean isResumeSession() {
        return resumeSession;
    }

    public void setResumeSession(boolean resumeSession) {
        this.resumeSession = resumeSession;
    }

    public boolean isSuspendIdle() {
        return suspendIdle;
    }

    public void setSuspendIdle(boolean suspendIdle) {
        this.suspendIdle = suspendIdle;
    }

    public int getSuspendIdleDelay() {
        return suspendIdleDelay;
    }

    public void setSuspendIdleDelay(int suspendIdleDelay) {
        this.suspendIdleDelay = suspendIdleDelay;
    }

    public boolean isTerminateSuspended() {
        return terminateSuspended;
    }

    public void setTerminateSuspended(boolean terminateSuspended) {
        this.terminateSuspended = terminateSuspended;
    }

    public int getTerminateSuspendedDelay() {
        return terminateSuspendedDelay;
    }

    public void setTerminateSuspendedDelay(int terminateSuspendedDelay) {
        this.terminateSuspendedDelay = terminateSuspendedDelay;
    }

    public boolean isLimitSessionNumber() {
        return limitSessionNumber;
    }

    public void setLimitSessionNumber(boolean limitSessionNumber) {
        this.limitSessionNumber = limitSessionNumber;
    }

    public int getLimitSessionNumberCount() {
        return limitSessionNumberCount;
    }

    public void setLimitSessionNumberCount(int limitSessionNumberCount) {
        this.limitSessionNumberCount = limitSessionNumberCount;
    }

    public boolean isShareSession() {
        return shareSession;
    }

    public void setShareSession(boolean shareSession) {
        this.shareSession = shareSession;
    }

    public String getShortcutUsage() {
        return shortcutUsage;
    }

    public void setShortcutUsage(String shortcutUsage) {
        this.shortcutUsage = shortcutUsage;
    }

    public boolean isCreateProfile() {
        return createProfile;
    }

    public void setCreateProfile(boolean createProfile) {
        this.createProfile = createProfile;
    }

    public boolean isCopyPersonalProfile() {
        return copyPersonalProfile;
    }

    public void setCopyPersonalProfile(boolean copyPersonalProfile) {
        this.copyPersonalProfile = copyPersonalProfile;
    }

    public boolean isEditPersonalProfile() {
        return editPersonalProfile;
    }

    public void setEditPersonalProfile(boolean editPersonalProfile) {
        this.editPersonalProfile = editPersonalProfile;
    }

    public boolean isDeletePersonalProfile() {
        return deletePersonalProfile;
    }

    public void setDeletePersonalProfile(boolean deletePersonalProfile) {
        this.deletePersonalProfile = deletePersonalProfile;
    }

    public boolean isDuplicateProfile() {
        return duplicateProfile;
    }

    public void setDuplicateProfile(boolean duplicateProfile) {
        this.duplicateProfile = duplicateProfile;
    }

    public boolean isCopyGroupProfile() {
        return copyGroupProfile;
    }

    public void setCopyGroupProfile(boolean copyGroupProfile) {
        this.copyGroupProfile = copyGroupProfile;
    }

    public boolean isViewGlobalProfile() {
        return viewGlobalProfile;
    }

    public void setViewGlobalProfile(boolean viewGlobalProfile) {
        this.viewGlobalProfile = viewGlobalProfile;
    }

    public boolean isViewGroupProfile() {
        return viewGroupProfile;
    }

    public void setViewGroupProfile(boolean viewGroupProfile) {
        this.viewGroupProfile = viewGroupProfile;
    }

    public boolean isCustomizeGroupProfiles() {
        return customizeGroupProfiles;
    }

    public void setCustomizeGroupProfiles(boolean customizeGroupProfiles) {
        this.customizeGroupProfiles = customizeGroupProfiles;
    }

    public boolean isAccessAdvancedMode() {
        return accessAdvancedMode;
    }

    public void setAccessAdvancedMode(boolean accessAdvancedMode) {
        this.accessAdvancedMode = accessAdvancedMode;
    }

    public boolean isProfileAttributeTooltips() {
        return profileAttributeTooltips;
    }

    public void setProfileAttributeTooltips(boolean profileAttributeTooltips) {
        this.profileAttributeTooltips = profileAttributeTooltips;
    }

    public CoreConstants.ClientOptions getAllowedClient() {
        return allowedClient;
    }

    public void setAllowedClient(CoreConstants.ClientOptions allowedClient) {
        this.allowedClient = allowedClient;
    }

    public boolean isAccessRestApi() {
        return accessRestApi;
    }

    public void setAccessRestApi(boolean accessRestApi) {
        this.accessRestApi = accessRestApi;
    }

    public boolean isViewApiDocumentation() {
        return viewApiDocumentation;
    }

    public void setViewApiDocumentation(boolean viewApiDocumentation) {
        this.viewApiDocumentation = viewApiDocumentation;
    }

    public boolean isRefreshSnapshot() {
        return refreshSnapshot;
    }

    public void setRefreshSnapshot(boolean refreshSnapshot) {
        this.refreshSnapshot = refreshSnapshot;
    }

    public boolean isDownloadFullSnapshot() {
        return downloadFullSnapshot;
    }

    public void setDownloadFullSnapshot(boolean downloadFullSnapshot) {
        this.downloadFullSnapshot = downloadFullSnapshot;
    }

    public boolean isViewSessionLog() {
        return viewSessionLog;
    }

    public void setViewSessionLog(boolean viewSessionLog) {
        this.viewSessionLog = viewSessionLog;
    }

    public DashboardSort getDashboardSortBy() {
        return dashboardSortBy;
    }

    public void setDashboardSortBy(DashboardSort dashboardSortBy) {
        this.dashboardSortBy = dashboardSortBy;
    }
}
