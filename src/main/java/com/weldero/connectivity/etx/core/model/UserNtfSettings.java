/*
 * Holds one user's notification switches, timing values and message texts, with the defaults set
 * in the field initializers. Only the fields marked @PropertyMapOp carry that mark; the four
 * *Display strings do not, and nothing here fills them from their source texts. Three getActual
 * methods combine a switch with its timing value, so a caller gets 0 when the switch is off
 * instead of checking both. The setters store values as given, with no range or null checks.
 */
package com.weldero.connectivity.etx.core.model;

/**
 * Which session and account messages a user gets, and the site banner and sign-in messages,
 * stored as "UserNtfSettings.&lt;field&gt;" rows. The global user's rows apply to everyone unless
 * userCanOverride lets users keep their own. The *Display values are the texts prepared for
 * showing.
 */
public class UserNtfSettings extends UserSettingsBase {

    private static final long serialVersionUID = 1L;

    @PropertyMapOp
    private boolean userCanOverride = true;
    @PropertyMapOp
    private boolean sendEmailCopy;
    /**
     * Of the boolean switches from here down to accountLocked, all default to true except
     * remindTerminatedInactivity, suspendedMore and remindSuspendedMore.
     */
    @PropertyMapOp
    private boolean proxyCrashMessage = true;
    @PropertyMapOp
    private boolean terminatedAdmin = true;
    @PropertyMapOp
    private boolean terminatedInactivity = true;
    @PropertyMapOp
    private boolean willTerminatedInactivity = true;
    /**
     * Defaults to 60, but it only takes effect through getActualWillTerminatedInactivityAdvance
     * while willTerminatedInactivity is on.
     */
    @PropertyMapOp
    private int willTerminatedInactivityAdvance = 60;
    @PropertyMapOp
    private boolean remindTerminatedInactivity;
    /**
     * Defaults to 15, yet getActualRemindTerminatedInactivityTimer gives 0 for a new instance,
     * because remindTerminatedInactivity starts false.
     */
    @PropertyMapOp
    private int remindTerminatedInactivityTimer = 15;
    @PropertyMapOp
    private boolean activeTerminatedInactivity = true;
    @PropertyMapOp
    private boolean suspendedMore;
    /**
     * Defaults to 24. It has no getActual wrapper, so callers read it directly even when
     * suspendedMore is off.
     */
    @PropertyMapOp
    private int suspendedMoreHours = 24;
    @PropertyMapOp
    private boolean remindSuspendedMore;
    /**
     * Defaults to 60, but for a new instance getActualRemindSuspendedMoreTimer gives 0, because
     * remindSuspendedMore starts false.
     */
    @PropertyMapOp
    private int remindSuspendedMoreTimer = 60;
    @PropertyMapOp
    private boolean suspendedAdmin = true;
    @PropertyMapOp
    private boolean suspendedAuto = true;
    @PropertyMapOp
    private boolean sessionReassigned = true;
    @PropertyMapOp
    private boolean invitedToJoinSession = true;
    @PropertyMapOp
    private boolean profileEditedAdmin = true;
    @PropertyMapOp
    private boolean restTokenGenerated = true;
    @PropertyMapOp
    private boolean accountLocked = true;
    /**
     * The banner, sign-in, maintenance and registration switches all default to false, and their
     * texts to null, so a fresh instance shows none of them.
     */
    @PropertyMapOp
    private boolean showSiteBanner;
    @PropertyMapOp
    private String siteBannerText;
    @PropertyMapOp
    private boolean showLoginMessage;
    @PropertyMapOp
    private String loginMessageTitle;
    @PropertyMapOp
    private String loginMessageBody;
    @PropertyMapOp
    private boolean showMaintenanceMessage;
    @PropertyMapOp
    private boolean showRegistrationMessage;
    @PropertyMapOp
    private String registrationMessageTitle;
    @PropertyMapOp
    private String registrationMessageBody;
    private String siteBannerTextDisplay;
    private String loginMessageBodyDisplay;
    private String registrationMessageBodyDisplay;
    private String registrationMessageTitleDisplay;

    public UserNtfSettings() {
        // This is the only constructor, so every instance is built with Service.UserNotification
        // passed to UserSettingsBase.
        super(Service.UserNotification);
    }

    /** The warning time before a suspended session ends, 0 when no warning is sent. */
    public int getActualWillTerminatedInactivityAdvance() {
        // With the switch on and the default 60 this gives 60. With the switch off it gives 0,
        // whatever the advance holds.
        return willTerminatedInactivity ? willTerminatedInactivityAdvance : 0;
    }

    /** The repeat time of that warning, 0 when it is not repeated. */
    public int getActualRemindTerminatedInactivityTimer() {
        // With the switch on and the default timer this gives 15. With it off the result is 0,
        // even if the timer was set to some other value.
        return remindTerminatedInactivity ? remindTerminatedInactivityTimer : 0;
    }

    /** The repeat time of the long-suspended warning, 0 when it is not repeated. */
    public int getActualRemindSuspendedMoreTimer() {
        // Turning remindSuspendedMore on with the default timer gives 60, and leaving it off gives
        // 0.
        return remindSuspendedMore ? remindSuspendedMoreTimer : 0;
    }

    public boolean isUserCanOverride() {
        return userCanOverride;
    }

    public void setUserCanOverride(boolean userCanOverride) {
        this.userCanOverride = userCanOverride;
    }

    public boolean isSendEmailCopy() {
        return sendEmailCopy;
    }

    public void setSendEmailCopy(boolean sendEmailCopy) {
        this.sendEmailCopy = sendEmailCopy;
    }

    public boolean isProxyCrashMessage() {
        return proxyCrashMessage;
    }

    public void setProxyCrashMessage(boolean proxyCrashMessage) {
        this.proxyCrashMessage = proxyCrashMessage;
    }

    public boolean isTerminatedAdmin() {
        return terminatedAdmin;
    }

    public void setTerminatedAdmin(boolean terminatedAdmin) {
        this.terminatedAdmin = terminatedAdmin;
    }

    public boolean isTerminatedInactivity() {
        return terminatedInactivity;
    }

    public void setTerminatedInactivity(boolean terminatedInactivity) {
        this.terminatedInactivity = terminatedInactivity;
    }

    public boolean isWillTerminatedInactivity() {
        return willTerminatedInactivity;
    }

    public void setWillTerminatedInactivity(boolean willTerminatedInactivity) {
        this.willTerminatedInactivity = willTerminatedInactivity;
    }

    public int getWillTerminatedInactivityAdvance() {
        return willTerminatedInactivityAdvance;
    }

    /**
     * Stored as given. A negative or zero value passes straight through
     * getActualWillTerminatedInactivityAdvance while the switch is on, and the result cannot then
     * be told apart from the switch being off.
     */
    public void setWillTerminatedInactivityAdvance(int willTerminatedInactivityAdvance) {
        this.willTerminatedInactivityAdvance = willTerminatedInactivityAdvance;
    }

    public boolean isRemindTerminatedInactivity() {
        return remindTerminatedInactivity;
    }

    public void setRemindTerminatedInactivity(boolean remindTerminatedInactivity) {
        this.remindTerminatedInactivity = remindTerminatedInactivity;
    }

    public int getRemindTerminatedInactivityTimer() {
        return remindTerminatedInactivityTimer;
    }

    public void setRemindTerminatedInactivityTimer(int remindTerminatedInactivityTimer) {
        this.remindTerminatedInactivityTimer = remindTerminatedInactivityTimer;
    }

    public boolean isActiveTerminatedInactivity() {
        return activeTerminatedInactivity;
    }

    public void setActiveTerminatedInactivity(boolean activeTerminatedInactivity) {
        this.activeTerminatedInactivity = activeTerminatedInactivity;
    }

    public boolean isSuspendedMore() {
        return suspendedMore;
    }

    public void setSuspendedMore(boolean suspendedMore) {
        this.suspendedMore = suspendedMore;
    }

    public int getSuspendedMoreHours() {
        return suspendedMoreHours;
    }

    /**
     * Stored as given with no range check, and it is read directly since there is no getActual
     * wrapper.
     */
    public void setSuspendedMoreHours(int suspendedMoreHours) {
        this.suspendedMoreHours = suspendedMoreHours;
    }

    public boolean isRemindSuspendedMore() {
        return remindSuspendedMore;
    }

    public void setRemindSuspendedMore(boolean remindSuspendedMore) {
        this.remindSuspendedMore = remindSuspendedMore;
    }

    public int getRemindSuspendedMoreTimer() {
        return remindSuspendedMoreTimer;
    }

    public void setRemindSuspendedMoreTimer(int remindSuspendedMoreTimer) {
        this.remindSuspendedMoreTimer = remindSuspendedMoreTimer;
    }

    public boolean isSuspendedAdmin() {
        return suspendedAdmin;
    }

    public void setSuspendedAdmin(boolean suspendedAdmin) {
        this.suspendedAdmin = suspendedAdmin;
    }

    public boolean isSuspendedAuto() {
        return suspendedAuto;
    }

    public void setSuspendedAuto(boolean suspendedAuto) {
        this.suspendedAuto = suspendedAuto;
    }

    public boolean isSessionReassigned() {
        return sessionReassigned;
    }

    public void setSessionReassigned(boolean sessionReassigned) {
        this.sessionReassigned = sessionReassigned;
    }

    public boolean isInvitedToJoinSession() {
        return invitedToJoinSession;
    }

    public void setInvitedToJoinSession(boolean invitedToJoinSession) {
        this.invitedToJoinSession = invitedToJoinSession;
    }

    public boolean isProfileEditedAdmin() {
        return profileEditedAdmin;
    }

    public void setProfileEditedAdmin(boolean profileEditedAdmin) {
        this.profileEditedAdmin = profileEditedAdmin;
    }

    public boolean isRestTokenGenerated() {
        return restTokenGenerated;
    }

    public void setRestTokenGenerated(boolean restTokenGenerated) {
        this.restTokenGenerated = restTokenGenerated;
    }

    public boolean isAccountLocked() {
        return accountLocked;
    }

    public void setAccountLocked(boolean accountLocked) {
        this.accountLocked = accountLocked;
    }

    public boolean isShowSiteBanner() {
        return showSiteBanner;
    }

    public void setShowSiteBanner(boolean showSiteBanner) {
        this.showSiteBanner = showSiteBanner;
    }

    public String getSiteBannerText() {
        return siteBannerText;
    }

    /**
     * Setting the source text does not refresh siteBannerTextDisplay. The two are kept in step
     * only by whoever prepares the display value.
     */
    public void setSiteBannerText(String siteBannerText) {
        this.siteBannerText = siteBannerText;
    }

    public boolean isShowLoginMessage() {
        return showLoginMessage;
    }

    public void setShowLoginMessage(boolean showLoginMessage) {
        this.showLoginMessage = showLoginMessage;
    }

    public String getLoginMessageTitle() {
        return loginMessageTitle;
    }

    public void setLoginMessageTitle(String loginMessageTitle) {
        this.loginMessageTitle = loginMessageTitle;
    }

    public String getLoginMessageBody() {
        return loginMessageBody;
    }

    public void setLoginMessageBody(String loginMessageBody) {
        this.loginMessageBody = loginMessageBody;
    }

    public boolean isShowMaintenanceMessage() {
        return showMaintenanceMessage;
    }

    public void setShowMaintenanceMessage(boolean showMaintenanceMessage) {
        this.showMaintenanceMessage = showMaintenanceMessage;
    }

    public boolean isShowRegistrationMessage() {
        return showRegistrationMessage;
    }

    public void setShowRegistrationMessage(boolean showRegistrationMessage) {
        this.showRegistrationMessage = showRegistrationMessage;
    }

    public String getRegistrationMessageTitle() {
        return registrationMessageTitle;
    }

    public void setRegistrationMessageTitle(String registrationMessageTitle) {
        this.registrationMessageTitle = registrationMessageTitle;
    }

    public String getRegistrationMessageBody() {
        return registrationMessageBody;
    }

    public void setRegistrationMessageBody(String registrationMessageBody) {
        this.registrationMessageBody = registrationMessageBody;
    }

    /**
     * Returns only what was last set. It is not computed from siteBannerText here, and it is null
     * for a new instance.
     */
    public String getSiteBannerTextDisplay() {
        return siteBannerTextDisplay;
    }

    public void setSiteBannerTextDisplay(String siteBannerTextDisplay) {
        this.siteBannerTextDisplay = siteBannerTextDisplay;
    }

    public String getLoginMessageBodyDisplay() {
        return loginMessageBodyDisplay;
    }

    public void setLoginMessageBodyDisplay(String loginMessageBodyDisplay) {
        this.loginMessageBodyDisplay = loginMessageBodyDisplay;
    }

    public String getRegistrationMessageBodyDisplay() {
        return registrationMessageBodyDisplay;
    }

    public void setRegistrationMessageBodyDisplay(String registrationMessageBodyDisplay) {
        this.registrationMessageBodyDisplay = registrationMessageBodyDisplay;
    }

    public String getRegistrationMessageTitleDisplay() {
        return registrationMessageTitleDisplay;
    }

    public void setRegistrationMessageTitleDisplay(String registrationMessageTitleDisplay) {
        this.registrationMessageTitleDisplay = registrationMessageTitleDisplay;
    }
}
