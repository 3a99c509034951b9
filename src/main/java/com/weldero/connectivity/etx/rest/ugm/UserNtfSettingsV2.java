/*
 * Holds per-user notification switches and minute or hour amounts, which Jackson reads and writes
 * as JSON and Swagger documents as a model. Each field's wire name comes from its @JsonProperty
 * and often differs from the Java name. Each getter and setter pair shares its field's Java name,
 * which lets Jackson join them with the annotated field under the one wire name. Every value is a
 * nullable wrapper except suspendedMoreHours, a primitive int that reads 0 when unset.
 * invitedToJoinSession never appears in JSON, and the create and update subclasses redeclare
 * userCanOverride.
 */
package com.weldero.connectivity.etx.rest.ugm;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * User notification properties
 */
public class UserNtfSettingsV2 implements Serializable{
    //proxyCrash
    @JsonProperty("proxyCrash")
    @ApiModelProperty(name = "proxyCrash")
    private Boolean proxyCrashMessage;

    //sessionTerminatedByAdmin
    @JsonProperty("sessionTerminatedByAdmin")
    @ApiModelProperty(name = "sessionTerminatedByAdmin")
    private Boolean terminatedAdmin;

    //suspendedSessionTerminatedTimeout
    @JsonProperty("suspendedSessionTerminatedTimeout")
    @ApiModelProperty(name = "suspendedSessionTerminatedTimeout")
    private Boolean terminatedInactivity;

    //suspendedSessionTerminatedTimeoutWarning
    @JsonProperty("suspendedSessionTerminatedTimeoutWarning")
    @ApiModelProperty(name = "suspendedSessionTerminatedTimeoutWarning")
    private Boolean willTerminatedInactivity;

    //suspendedSessionTerminatedTimeoutWarningMinutes
    @JsonProperty("suspendedSessionTerminatedTimeoutWarningMinutes")
    @ApiModelProperty(name = "suspendedSessionTerminatedTimeoutWarningMinutes")
    private Integer willTerminatedInactivityAdvance;

    /**
     * Sent as suspendedSessionTerminatedTimeoutRemind. By wire name it pairs with
     * remindTerminatedInactivityTimer below, whose minutes value is carried separately as a
     * nullable Integer.
     */
    @JsonProperty("suspendedSessionTerminatedTimeoutRemind")
    @ApiModelProperty(name = "suspendedSessionTerminatedTimeoutRemind")
    private Boolean remindTerminatedInactivity;

    //suspendedSessionTerminatedTimeoutRemindMinutes
    @JsonProperty("suspendedSessionTerminatedTimeoutRemindMinutes")
    @ApiModelProperty(name = "suspendedSessionTerminatedTimeoutRemindMinutes")
    private Integer remindTerminatedInactivityTimer;

    //sessionSuspended
    @JsonProperty("sessionSuspended")
    @ApiModelProperty(name = "sessionSuspended")
    private Boolean suspendedMore;

    //sessionSuspendedLimit
    @JsonProperty("sessionSuspendedLimit")
    @ApiModelProperty(name = "sessionSuspendedLimit")
    private int suspendedMoreHours;

    /**
     * Sent as sessionSuspendedRemind. Together with remindSuspendedMoreTimer it forms the reminder
     * pair for the sessionSuspended group, mirroring the terminated-timeout reminder pair above.
     */
    @JsonProperty("sessionSuspendedRemind")
    @ApiModelProperty(name = "sessionSuspendedRemind")
    private Boolean remindSuspendedMore;

    /**
     * Sent as sessionSuspendedRemindLimitMinutes, so by its wire name the value is a count of
     * minutes. Unlike suspendedMoreHours it is an Integer and stays null when the JSON omits it.
     */
    @JsonProperty("sessionSuspendedRemindLimitMinutes")
    @ApiModelProperty(name = "sessionSuspendedRemindLimitMinutes")
    private Integer remindSuspendedMoreTimer;

    //sessionSuspendedByAdmin
    @JsonProperty("sessionSuspendedByAdmin")
    @ApiModelProperty(name = "sessionSuspendedByAdmin")
    private Boolean suspendedAdmin;

    //sessionAutoSuspended
    @JsonProperty("sessionAutoSuspended")
    @ApiModelProperty(name = "sessionAutoSuspended")
    private Boolean suspendedAuto;

    //invitedToJoinSession
    @JsonIgnore
    private Boolean invitedToJoinSession;

    //profileEditedByAdmin
    @JsonProperty("profileEditedByAdmin")
    @ApiModelProperty(name = "profileEditedByAdmin")
    private Boolean profileEditedAdmin;

    /**
     * The Java name differs from the wire name apiKeyCreated. Clients and Swagger see only
     * apiKeyCreated, while server code reaches the value through getRestTokenGenerated.
     */
    @JsonProperty("apiKeyCreated")
    @ApiModelProperty(name = "apiKeyCreated")
    private Boolean restTokenGenerated;

    /**
     * Exposed as accountLockedOut in JSON and in the Swagger model.
     */
    @JsonProperty("accountLockedOut")
    @ApiModelProperty(name = "accountLockedOut")
    private Boolean accountLocked;

    /**
     * Exposed as smtpSendMessages, while the Java side calls it sendEmailCopy.
     */
    @JsonProperty("smtpSendMessages")
    @ApiModelProperty(name = "smtpSendMessages")
    private Boolean sendEmailCopy;

    //userCanOverride
    @JsonProperty("userCanOverride")
    @ApiModelProperty(name = "userCanOverride")
    private Boolean userCanOverride;

    /**
     * activeSessionTerminatedTimeout is a separate switch from suspendedSessionTerminatedTimeout,
     * which is held in terminatedInactivity, so the two are stored and set independently.
     */
    @JsonProperty("activeSessionTerminatedTimeout")
    @ApiModelProperty(name = "activeSessionTerminatedTimeout")
    private Boolean activeTerminatedInactivity;

    public Boolean getActiveTerminatedInactivity() {
        return activeTerminatedInactivity;
    }

    public void setActiveTerminatedInactivity(Boolean activeTerminatedInactivity) {
        this.activeTerminatedInactivity = activeTerminatedInactivity;
    }

    public Boolean getProxyCrashMessage() {
        return proxyCrashMessage;
    }

    public void setProxyCrashMessage(Boolean proxyCrashMessage) {
        this.proxyCrashMessage = proxyCrashMessage;
    }

    public Boolean getSuspendedMore() {
        return suspendedMore;
    }

    public void setSuspendedMore(Boolean suspendedMore) {
        this.suspendedMore = suspendedMore;
    }

    /**
     * Returns 0 rather than null when sessionSuspendedLimit was never supplied, because the field
     * is a primitive int. Callers cannot tell an absent value from an explicit 0.
     */
    public int getSuspendedMoreHours() {
        return suspendedMoreHours;
    }

    public void setSuspendedMoreHours(int suspendedMoreHours) {
        this.suspendedMoreHours = suspendedMoreHours;
    }

    public Boolean getSuspendedAdmin() {
        return suspendedAdmin;
    }

    public void setSuspendedAdmin(Boolean suspendedAdmin) {
        this.suspendedAdmin = suspendedAdmin;
    }

    public Boolean getSuspendedAuto() {
        return suspendedAuto;
    }

    public void setSuspendedAuto(Boolean suspendedAuto) {
        this.suspendedAuto = suspendedAuto;
    }

    public Boolean getTerminatedAdmin() {
        return terminatedAdmin;
    }

    public void setTerminatedAdmin(Boolean terminatedAdmin) {
        this.terminatedAdmin = terminatedAdmin;
    }

    public Boolean getProfileEditedAdmin() {
        return profileEditedAdmin;
    }

    public void setProfileEditedAdmin(Boolean profileEditedAdmin) {
        this.profileEditedAdmin = profileEditedAdmin;
    }

    public Boolean getRestTokenGenerated() {
        return restTokenGenerated;
    }

    public void setRestTokenGenerated(Boolean restTokenGenerated) {
        this.restTokenGenerated = restTokenGenerated;
    }

    public Boolean getInvitedToJoinSession() {
        return invitedToJoinSession;
    }

    public void setInvitedToJoinSession(Boolean invitedToJoinSession) {
        this.invitedToJoinSession = invitedToJoinSession;
    }

    public Boolean getSendEmailCopy() {
        return sendEmailCopy;
    }

    public void setSendEmailCopy(Boolean sendEmailCopy) {
        this.sendEmailCopy = sendEmailCopy;
    }

    /**
     * The create and update subclasses override this pair with their own JSON-ignored field. On
     * those types these calls never touch the field declared here.
     */
    public Boolean getUserCanOverride() {
        return userCanOverride;
    }

    public void setUserCanOverride(Boolean userCanOverride) {
        this.userCanOverride = userCanOverride;
    }

    public Boolean getTerminatedInactivity() {
        return terminatedInactivity;
    }

    public void setTerminatedInactivity(Boolean terminatedInactivity) {
        this.terminatedInactivity = terminatedInactivity;
    }

    public Boolean getWillTerminatedInactivity() {
        return willTerminatedInactivity;
    }

    public void setWillTerminatedInactivity(Boolean willTerminatedInactivity) {
        this.willTerminatedInactivity = willTerminatedInactivity;
    }

    public Integer getWillTerminatedInactivityAdvance() {
        return willTerminatedInactivityAdvance;
    }

    public void setWillTerminatedInactivityAdvance(Integer willTerminatedInactivityAdvance) {
        this.willTerminatedInactivityAdvance = willTerminatedInactivityAdvance;
    }

    public Boolean getAccountLocked() {
        return accountLocked;
    }

    public void setAccountLocked(Boolean accountLocked) {
        this.accountLocked = accountLocked;
    }

    public Boolean getRemindTerminatedInactivity() {
        return remindTerminatedInactivity;
    }

    public void setRemindTerminatedInactivity(Boolean remindTerminatedInactivity) {
        this.remindTerminatedInactivity = remindTerminatedInactivity;
    }

    /**
     * Minutes value sent as suspendedSessionTerminatedTimeoutRemindMinutes. It is null when the
     * JSON omits it.
     */
    public Integer getRemindTerminatedInactivityTimer() {
        return remindTerminatedInactivityTimer;
    }

    public void setRemindTerminatedInactivityTimer(Integer remindTerminatedInactivityTimer) {
        this.remindTerminatedInactivityTimer = remindTerminatedInactivityTimer;
    }

    public Boolean getRemindSuspendedMore() {
        return remindSuspendedMore;
    }

    public void setRemindSuspendedMore(Boolean remindSuspendedMore) {
        this.remindSuspendedMore = remindSuspendedMore;
    }

    /**
     * Null means the minutes value was absent, not zero, so callers must check for null before
     * unboxing.
     */
    public Integer getRemindSuspendedMoreTimer() {
        return remindSuspendedMoreTimer;
    }

    public void setRemindSuspendedMoreTimer(Integer remindSuspendedMoreTimer) {
        this.remindSuspendedMoreTimer = remindSuspendedMoreTimer;
    }
}
