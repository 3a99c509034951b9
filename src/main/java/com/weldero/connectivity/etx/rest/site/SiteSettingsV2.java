/*
 * Holds one site's settings as a flat set of values that Jackson reads from and writes to JSON,
 * with Swagger annotations describing each property in the generated API model. Each field's
 * @JsonProperty value sets its name on the wire. Getters and setters are linked to a field by the
 * field's Java name, so setServerBaseURL, for example, receives the value sent as siteBaseURL.
 * Every field is a reference type, so a property missing from incoming JSON stays null rather than
 * becoming false or zero. Groups such as appearance, messages, e-mail and new-user permissions are
 * held as nested V2 objects, and every accessor only reads or assigns.
 */
package com.weldero.connectivity.etx.rest.site;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.LoadBalancingTypes;
import com.weldero.connectivity.etx.core.model.UserSettings;
import com.weldero.connectivity.etx.rest.ugm.UserSettingsV2;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Map;

/**
 * Implementing Serializable means Java serialization of an instance also walks every non-transient
 * field, including the nested V2 objects and the map. It throws NotSerializableException if any
 * referenced object's class is not serializable. The only constructor is the implicit no-argument
 * one, which leaves every field null until a setter or Jackson assigns it.
 */
public class SiteSettingsV2 implements Serializable  {
    /**
     * The Swagger example shows a UUID-shaped identifier, but the field accepts any string.
     * Nothing in this class checks its format or whether it is present.
     */
    @JsonProperty("siteId")
    @ApiModelProperty(name = "siteId", example = "12345678-1234-5678-1234-567812345678")
    private String siteId;

    /**
     * The Java name differs from the wire name: this value travels as siteBaseURL.
     * getServerBaseURL and setServerBaseURL attach to it through the field name serverBaseURL.
     * Renaming the field alone keeps the JSON contract, while editing the annotation changes it
     * for every client.
     */
    @JsonProperty("siteBaseURL")
    @ApiModelProperty(name = "siteBaseURL")
    private String serverBaseURL;
    @JsonProperty("serverManagerBaseURL")
    @ApiModelProperty(name = "serverManagerBaseURL")
    private String serverManagerBaseURL;
    @JsonProperty("dashboardBaseURL")
    @ApiModelProperty(name = "dashboardBaseURL")
    private String dashboardBaseURL;
    /**
     * This is a plain string taken as sent; nothing here checks its content against any other
     * setting.
     */
    @JsonProperty("preferredMaster")
    @ApiModelProperty(name = "preferredMaster")
    private String preferredMaster;
    /**
     * The switch and the delay below are stored independently. A delay can therefore be present
     * while terminateSuspended is false or null, and readers have to check both.
     */
    @JsonProperty("terminateSuspendedSession")
    @ApiModelProperty(name = "terminateSuspendedSession")
    private Boolean terminateSuspended;
    /**
     * The minute unit appears only in the wire name terminateSuspendedDelayMinutes, not in the
     * field or its accessors. Code calling getTerminateSuspendedDelay gets a bare Integer, and no
     * range is enforced, so zero or negative values pass through.
     */
    @JsonProperty("terminateSuspendedDelayMinutes")
    @ApiModelProperty(name = "terminateSuspendedDelayMinutes")
    private Integer terminateSuspendedDelay;
    /**
     * This enum comes from the core model. The value is stored exactly as Jackson resolves it from
     * the JSON string, and null means the property was not sent.
     */
    @JsonProperty("loadBalancing")
    @ApiModelProperty(name = "loadBalancing")
    private LoadBalancingTypes loadBalancing;
    /**
     * Here the situation is reversed from the delay above: the wire name launcherDetectionTimeout
     * carries no unit, while the Java name launchTimerSeconds says seconds. Search for both names
     * when tracing this value.
     */
    @JsonProperty("launcherDetectionTimeout")
    @ApiModelProperty(name = "launcherDetectionTimeout")
    private Integer launchTimerSeconds;
    /**
     * Sent as launcherCookieFilter but stored as serverLauncherCookieFilter. The filter text is
     * kept as one opaque string and is not parsed here.
     */
    @JsonProperty("launcherCookieFilter")
    @ApiModelProperty(name = "launcherCookieFilter")
    private String serverLauncherCookieFilter;
    /**
     * Both retention values are Integers measured in days according to their names. A null (not
     * sent) is distinct from 0, and nothing here rejects negatives.
     */
    @JsonProperty("retentionReportingDays")
    @ApiModelProperty(name = "retentionReportingDays")
    private Integer retentionReportingDays;
    @JsonProperty("retentionActivityLogDays")
    @ApiModelProperty(name = "retentionActivityLogDays")
    private Integer retentionActivityLogDays;
    @JsonProperty("defaultDomainName")
    @ApiModelProperty(name = "defaultDomainName")
    private String defaultDomainName;
    /**
     * domainAuthFormat is held as a raw Integer in userNameFormat rather than as an enum. Any
     * integer in the JSON is therefore accepted, and its meaning is left to whoever calls
     * getUserNameFormat.
     */
    @JsonProperty("domainAuthFormat")
    @ApiModelProperty(name = "domainAuthFormat")
    private Integer userNameFormat;
    /**
     * Each message toggle below is paired with its text fields, but the pairs are not linked in
     * code. A title or body is kept even when its show flag is false or null.
     */
    @JsonProperty("showSiteBanner")
    @ApiModelProperty(name = "showSiteBanner")
    private Boolean showSiteBanner;
    @JsonProperty("siteBannerText")
    @ApiModelProperty(name = "siteBannerText")
    private String siteBannerText;
    @JsonProperty("showLoginMessage")
    @ApiModelProperty(name = "showLoginMessage")
    private Boolean showLoginMessage;
    @JsonProperty("loginMessageTitle")
    @ApiModelProperty(name = "loginMessageTitle")
    private String loginMessageTitle;
    @JsonProperty("loginMessageBody")
    @ApiModelProperty(name = "loginMessageBody")
    private String loginMessageBody;
    /**
     * Sent as showSessionStartResumeMessage but stored in showMaintenanceMessage and exposed by
     * getShowMaintenanceMessage, so the two names refer to one value.
     */
    @JsonProperty("showSessionStartResumeMessage")
    @ApiModelProperty(name = "showSessionStartResumeMessage")
    private Boolean showMaintenanceMessage;
    @JsonProperty("showCustomWelcomeMessage")
    @ApiModelProperty(name = "showCustomWelcomeMessage")
    private Boolean showCustomWelcomeMessage;
    @JsonProperty("customWelcomeMessageBody")
    @ApiModelProperty(name = "customWelcomeMessageBody")
    private String customWelcomeMessageBody;
    /**
     * The wire name keeps the lowercase "of" in enableQualityofService. A client sending
     * enableQualityOfService would not match this property under Jackson's case-sensitive default
     * naming.
     */
    @JsonProperty("enableQualityofService")
    @ApiModelProperty(name = "enableQualityofService")
    private Boolean qosEnabled;
    /**
     * dscpValue is an unchecked Integer. It is stored separately from qosEnabled, so it may be set
     * while QoS is off.
     */
    @JsonProperty("dscpValue")
    @ApiModelProperty(name = "dscpValue")
    private Integer dscpValue;
    /**
     * Sent as optionalSettings and stored as undocFlags: a free-form map from string keys to
     * string values. Any key a client sends is kept as is, because nothing here restricts the
     * allowed keys.
     */
    @JsonProperty("optionalSettings")
    @ApiModelProperty(name = "optionalSettings")
    private Map<String, String> undocFlags;
    @JsonProperty("keepSignedIn")
    @ApiModelProperty(name = "keepSignedIn")
    private Boolean keepSigned;
    /**
     * lockoutConsecutiveFailures maps to lockAfterFailedLogin, and lockoutNumAttempts below maps
     * to lockAfterFailedLoginAttempts. The attempt count is kept even when the switch is off.
     */
    @JsonProperty("lockoutConsecutiveFailures")
    @ApiModelProperty(name = "lockoutConsecutiveFailures")
    private Boolean lockAfterFailedLogin;
    @JsonProperty("lockoutNumAttempts")
    @ApiModelProperty(name = "lockoutNumAttempts")
    private Integer lockAfterFailedLoginAttempts;
    /**
     * The next three pairs each combine a Boolean switch with an Integer amount: unlock after
     * minutes, log out after minutes, disable after days. In every pair the two halves are
     * independent fields with no cross-check.
     */
    @JsonProperty("automaticallyUnlock")
    @ApiModelProperty(name = "automaticallyUnlock")
    private Boolean automaticallyUnlock;
    @JsonProperty("automaticallyUnlockAfterMinutes")
    @ApiModelProperty(name = "automaticallyUnlockAfterMinutes")
    private Integer automaticallyUnlockAfterMinutes;
    @JsonProperty("logoutAfterInactivity")
    @ApiModelProperty(name = "logoutAfterInactivity")
    private Boolean logoutAfterInactivity;
    @JsonProperty("logoutAfterInactivityMinutes")
    @ApiModelProperty(name = "logoutAfterInactivityMinutes")
    private Integer logoutAfterInactivityMinutes;
    @JsonProperty("disableAfterInactivity")
    @ApiModelProperty(name = "disableAfterInactivity")
    private Boolean disableAfterInactivity;
    @JsonProperty("disableAfterInactivityDays")
    @ApiModelProperty(name = "disableAfterInactivityDays")
    private Integer disableAfterInactivityDays;
    @JsonProperty("disableHelpIconInDashboard")
    @ApiModelProperty(name = "disableHelpIconInDashboard")
    private Boolean disableHelpIconInDashboard;
    /**
     * Client connections have four proxy fields: the allow switch, use-client-system switch, proxy
     * string and proxy chain string. The launcher group below has only three, with no chain
     * counterpart.
     */
    @JsonProperty("allowProxyForClientConnections")
    @ApiModelProperty(name = "allowProxyForClientConnections")
    private Boolean allowProxyForClientConnections;
    @JsonProperty("useProxySettingsFromClientSystem")
    @ApiModelProperty(name = "useProxySettingsFromClientSystem")
    private Boolean useProxySettingsFromClientSystem;
    /**
     * The proxy and proxy chain are single opaque strings; nothing here splits, parses or
     * validates them.
     */
    @JsonProperty("proxyForClientConnections")
    @ApiModelProperty(name = "proxyForClientConnections")
    private String proxyForClientConnections;
    @JsonProperty("proxyChainForClientConnections")
    @ApiModelProperty(name = "proxyChainForClientConnections")
    private String proxyChainForClientConnections;
    @JsonProperty("allowProxyForClientLauncherConnections")
    @ApiModelProperty(name = "allowProxyForClientLauncherConnections")
    private Boolean allowProxyForClientLauncherConnections;
    @JsonProperty("useProxyLauncherSettingsFromClientSystem")
    @ApiModelProperty(name = "useProxyLauncherSettingsFromClientSystem")
    private Boolean useProxyLauncherSettingsFromClientSystem;
    @JsonProperty("proxyForClientLauncherConnections")
    @ApiModelProperty(name = "proxyForClientLauncherConnections")
    private String proxyForClientLauncherConnections;
    /**
     * The three API key and basic-auth switches are separate Booleans. Setting
     * allowCreateNeverExpiringApiKeys does not change allowCreateApiKeys, and any combination is
     * stored as given.
     */
    @JsonProperty("allowBasicAuthApiCalls")
    @ApiModelProperty(name = "allowBasicAuthApiCalls")
    private Boolean allowBasicAuthApiCalls;
    @JsonProperty("allowCreateApiKeys")
    @ApiModelProperty(name = "allowCreateApiKeys")
    private Boolean allowCreateApiKeys;
    @JsonProperty("allowCreateNeverExpiringApiKeys")
    @ApiModelProperty(name = "allowCreateNeverExpiringApiKeys")
    private Boolean allowCreateNeverExpiringApiKeys;
    /**
     * Both subnet lists are held as one String each, not as a collection. How entries are
     * separated is up to the code that reads them, and an empty or null list is stored without
     * complaint whatever the matching Limited flag says.
     */
    @JsonProperty("apiAccessSubnetsLimited")
    @ApiModelProperty(name = "apiAccessSubnetsLimited")
    private Boolean apiAccessSubnetsLimited;
    @JsonProperty("apiAccessSubnetsList")
    @ApiModelProperty(name = "apiAccessSubnetsList")
    private String  apiAccessSubnetsList;
    @JsonProperty("launcherAccessSubnetsLimited")
    @ApiModelProperty(name = "launcherAccessSubnetsLimited")
    private Boolean launcherAccessSubnetsLimited;
    @JsonProperty("launcherAccessSubnetsList")
    @ApiModelProperty(name = "launcherAccessSubnetsList")
    private String launcherAccessSubnetsList;
    @JsonProperty("rejectAdminRequestsOnNonAdminPort")
    @ApiModelProperty(name = "rejectAdminRequestsOnNonAdminPort")
    private Boolean rejectAdminRequestsOnNonAdminPort;
    @JsonProperty("enableFIPS")
    @ApiModelProperty(name = "enableFIPS")
    private Boolean enableFIPS;
    /**
     * Several flags below have Java names unrelated to their wire names. clientProxyTLS is stored
     * as sslDesktop, blockConnectOnCertFail as clientValidateNodeCertificate, and
     * allowFileTransferPrinting as enableClientNodeFileTransfer.
     */
    @JsonProperty("clientProxyTLS")
    @ApiModelProperty(name = "clientProxyTLS")
    private Boolean sslDesktop;
    @JsonProperty("blockConnectOnCertFail")
    @ApiModelProperty(name = "blockConnectOnCertFail")
    private Boolean clientValidateNodeCertificate;
    @JsonProperty("allowFileTransferPrinting")
    @ApiModelProperty(name = "allowFileTransferPrinting")
    private Boolean enableClientNodeFileTransfer;
    /**
     * The proxy and xstart fallback users each pair an enable switch with a user-name string. The
     * name is kept even when the switch is off.
     */
    @JsonProperty("enableProxyFallbackUser")
    @ApiModelProperty(name = "enableProxyFallbackUser")
    private Boolean enableProxyFallbackUser;
    @JsonProperty("proxyFallbackUser")
    @ApiModelProperty(name = "proxyFallbackUser")
    private String proxyFallbackUser;
    @JsonProperty("enableXstartFallbackUser")
    @ApiModelProperty(name = "enableXstartFallbackUser")
    private Boolean enableXstartFallbackUser;
    @JsonProperty("xstartFallbackUser")
    @ApiModelProperty(name = "xstartFallbackUser")
    private String xstartFallbackUser;
    /**
     * hideInsecureStartupMethods is stored as disableUnsecureLaunchMethods, and
     * authenticateSessionCredentials below is stored as authSHASessionCred. Their accessors use
     * the Java names.
     */
    @JsonProperty("hideInsecureStartupMethods")
    @ApiModelProperty(name = "hideInsecureStartupMethods")
    private Boolean disableUnsecureLaunchMethods;
    @JsonProperty("authenticateSessionCredentials")
    @ApiModelProperty(name = "authenticateSessionCredentials")
    private Boolean authSHASessionCred;

    /**
     * siteAppearance is held as a whole AppearanceV2 object. The getter and setter pass that
     * object by reference, so no copy is made.
     */
    @JsonProperty("siteAppearance")
    @ApiModelProperty(name = "siteAppearance")
    private AppearanceV2 appearance;
    @JsonProperty("useKerberos")
    @ApiModelProperty(name = "useKerberos")
    private Boolean useKerberos;
    /**
     * authType is stored alongside the settings for every authentication style that follows: PAM
     * prompts, LDAP and otds. Nothing here clears the fields of styles that are not selected, so
     * all of them round-trip together.
     */
    @JsonProperty("authType")
    @ApiModelProperty(name = "authType")
    private CoreSettings.AuthTypes authType;
    @JsonProperty("usernameCapitalization")
    @ApiModelProperty(name = "usernameCapitalization")
    private CoreSettings.UsernameCapitalizationTypes usernameCapitalization;
    /**
     * pamAuthPrompt and pamAuthPromptShow lose their pam prefix in Java, becoming authPrompt and
     * authPromptShow. pamPasswordLabel and pamPasswordPrompt keep it.
     */
    @JsonProperty("pamAuthPrompt")
    @ApiModelProperty(name = "pamAuthPrompt")
    private String authPrompt;
    @JsonProperty("pamPasswordLabel")
    @ApiModelProperty(name = "pamPasswordLabel")
    private String pamPasswordLabel;
    @JsonProperty("pamAuthPromptShow")
    @ApiModelProperty(name = "pamAuthPromptShow")
    private Boolean authPromptShow;
    @JsonProperty("pamPasswordPrompt")
    @ApiModelProperty(name = "pamPasswordPrompt")
    private String pamPasswordPrompt;
    /**
     * This is a Boolean held separately from the pamPasswordPrompt string it is named after.
     * Nothing here compiles or checks that string.
     */
    @JsonProperty("pamPasswordPromptRegexp")
    @ApiModelProperty(name = "pamPasswordPromptRegexp")
    private Boolean pamPasswordPromptRegexp;
    @JsonProperty("ldapServer")
    @ApiModelProperty(name = "ldapServer")
    private String ldapServer;
    /**
     * ldapUseSSL and ldapUseStartTLS are independent Booleans, and this class does not prevent
     * both from being true at once.
     */
    @JsonProperty("ldapUseSSL")
    @ApiModelProperty(name = "ldapUseSSL")
    private Boolean ldapUseSSL;
    @JsonProperty("ldapUseStartTLS")
    @ApiModelProperty(name = "ldapUseStartTLS")
    private Boolean ldapUseStartTLS;
    @JsonProperty("ldapBindMode")
    @ApiModelProperty(name = "ldapBindMode")
    private CoreSettings.LdapBindMode ldapBindMode;
    /**
     * ldapBindUserDN is stored as ldapProxyUser, and ldapBindUserPwd below as ldapProxyUserPwd.
     * Both depend on ldapBindMode only in the code that reads them.
     */
    @JsonProperty("ldapBindUserDN")
    @ApiModelProperty(name = "ldapBindUserDN")
    private String ldapProxyUser;
    /**
     * The bind password is a plain String with a public getter. Jackson therefore writes it out on
     * serialization as well as reading it on input, unless the serializing code excludes it.
     */
    @JsonProperty("ldapBindUserPwd")
    @ApiModelProperty(name = "ldapBindUserPwd")
    private String ldapProxyUserPwd;
    /** The user DN of the User bind mode, with {u} for the login. */
    @JsonProperty("ldapFormatUserDN")
    @ApiModelProperty(name = "ldapFormatUserDN")
    private String ldapFormatUserDN;
    @JsonProperty("ldapAuthOnly")
    @ApiModelProperty(name = "ldapAuthOnly")
    private Boolean ldapAuthOnly;
    /**
     * Sent as ldapUserBaseDN but stored as ldapBaseDN, while ldapGroupBaseDN keeps the same name
     * on both sides.
     */
    @JsonProperty("ldapUserBaseDN")
    @ApiModelProperty(name = "ldapUserBaseDN")
    private String ldapBaseDN;
    @JsonProperty("ldapUserFilter")
    @ApiModelProperty(name = "ldapUserFilter")
    private String ldapUserFilter;
    @JsonProperty("ldapGroupBaseDN")
    @ApiModelProperty(name = "ldapGroupBaseDN")
    private String ldapGroupBaseDN;
    @JsonProperty("ldapGroupFilter")
    @ApiModelProperty(name = "ldapGroupFilter")
    private String ldapGroupFilter;
    @JsonProperty("ldapUserNameAttribute")
    @ApiModelProperty(name = "ldapUserNameAttribute")
    private String ldapUserNameAttribute;
    @JsonProperty("ldapUserEmailAttribute")
    @ApiModelProperty(name = "ldapUserEmailAttribute")
    private String ldapUserEmailAttribute;
    /**
     * The otds fields are plain strings, including the URLs, which are not parsed as URL objects
     * here. The client secret has a public getter too, so it is written out like any other
     * property.
     */
    @JsonProperty("otdsServerURL")
    @ApiModelProperty(name = "otdsServerURL")
    private String otdsServerURL;
    @JsonProperty("otdsServerSignInUrl")
    @ApiModelProperty(name = "otdsServerSignInUrl")
    private String otdsServerSignInUrl;
    @JsonProperty("otdsResourceId")
    @ApiModelProperty(name = "otdsResourceId")
    private String otdsResourceId;
    @JsonProperty("otdsOauthClientId")
    @ApiModelProperty(name = "otdsOauthClientId")
    private String otdsOauthClientId;
    @JsonProperty("otdsOauthClientSecret")
    @ApiModelProperty(name = "otdsOauthClientSecret")
    private String otdsOauthClientSecret;
    @JsonProperty("otdsUserNameAttr")
    @ApiModelProperty(name = "otdsUserNameAttr")
    private String otdsUserNameAttr;
    @JsonProperty("otdsUserFullNameAttr")
    @ApiModelProperty(name = "otdsUserFullNameAttr")
    private String otdsUserFullNameAttr;
    @JsonProperty("otdsUserEmailAttr")
    @ApiModelProperty(name = "otdsUserEmailAttr")
    private String otdsUserEmailAttr;

    /**
     * localLicense and licenseServer are separate Booleans, and remoteLicenseServerURL is stored
     * as remoteLicenseServer. Which one applies is decided outside this class.
     */
    @JsonProperty("localLicense")
    @ApiModelProperty(name = "localLicense")
    private Boolean localLicense;
    @JsonProperty("licenseServer")
    @ApiModelProperty(name = "licenseServer")
    private Boolean licenseServer;
    @JsonProperty("remoteLicenseServerURL")
    @ApiModelProperty(name = "remoteLicenseServerURL")
    private String remoteLicenseServer;
    /**
     * newUserSignInAllowed is stored as userAutoRegister. The newUser-prefixed properties that
     * follow mostly drop that prefix in Java, for example newUserHideSignInDialog becomes
     * disableNewUserDialog.
     */
    @JsonProperty("newUserSignInAllowed")
    @ApiModelProperty(name = "newUserSignInAllowed")
    private Boolean userAutoRegister;
    @JsonProperty("defaultUserRoleId")
    @ApiModelProperty(name = "defaultUserRoleId")
    private String defaultUserRoleId;
    @JsonProperty("newUserHideSignInDialog")
    @ApiModelProperty(name = "newUserHideSignInDialog")
    private Boolean disableNewUserDialog;
    @JsonProperty("newUserVerifyLauncher")
    @ApiModelProperty(name = "newUserVerifyLauncher")
    private Boolean verifyLauncher;
    @JsonProperty("newUserShowRegistrationMessage")
    @ApiModelProperty(name = "newUserShowRegistrationMessage")
    private Boolean showRegistrationMessage;
    @JsonProperty("newUserRegistrationMessageTitle")
    @ApiModelProperty(name = "newUserRegistrationMessageTitle")
    private String registrationMessageTitle;
    @JsonProperty("newUserRegistrationMessageBody")
    @ApiModelProperty(name = "newUserRegistrationMessageBody")
    private String registrationMessageBody;
    /**
     * The dashboard sort enum comes from UserSettings in the core model, not from a V2 type.
     */
    @JsonProperty("dashboardSortBy")
    @ApiModelProperty(name = "dashboardSortBy")
    private UserSettings.DashboardSort dashboardSortBy;
    /**
     * removeDomainFromUsername is stored as trimDomainFromUsername.
     */
    @JsonProperty("removeDomainFromUsername")
    @ApiModelProperty(name = "removeDomainFromUsername")
    private Boolean trimDomainFromUsername;
    /**
     * newUserSignInExecuteCommand is stored as populateUserInfoUsingCommand. The full-name and
     * e-mail commands below are opaque strings that this class never runs or checks.
     */
    @JsonProperty("newUserSignInExecuteCommand")
    @ApiModelProperty(name = "newUserSignInExecuteCommand")
    private Boolean populateUserInfoUsingCommand;
    @JsonProperty("newUserSignInFullNameCommand")
    @ApiModelProperty(name = "newUserSignInFullNameCommand")
    private String populateUserInfoFullnameCommand;
    @JsonProperty("newUserSignInEmailCommand")
    @ApiModelProperty(name = "newUserSignInEmailCommand")
    private String populateUserInfoEmailCommand;
    @JsonProperty("messagesAdmin")
    @ApiModelProperty(name = "messagesAdmin")
    MessageSettingsAdminV2 messageSettingsAdmin;
    @JsonProperty("messagesSession")
    @ApiModelProperty(name = "messagesSession")
    MessageSettingsSessionV2 messageSettingsSession;
    @JsonProperty("messagesUsers")
    @ApiModelProperty(name = "messagesUsers")
    MessageSettingsUserV2 messageSettingsUser;
    @JsonProperty("emailSettings")
    @ApiModelProperty(name = "emailSettings")
    EmailSettingsV2 emailSettings;
    /**
     * newUserPermissions is stored as userSettings of type UserSettingsV2, which is imported from
     * the ugm package rather than this one.
     */
    @JsonProperty("newUserPermissions")
    @ApiModelProperty(name = "newUserPermissions")
    UserSettingsV2 userSettings;

    /**
     * Accessors are not in field order. Each getter returns the stored reference, and each setter
     * overwrites it with no check, so null is accepted for every property.
     */
    public Boolean getApiAccessSubnetsLimited() {
        return apiAccessSubnetsLimited;
    }

    public String getServerManagerBaseURL() {
        return serverManagerBaseURL;
    }

    public Boolean getVerifyLauncher() {
        return verifyLauncher;
    }

    public void setVerifyLauncher(Boolean verifyLauncher) {
        this.verifyLauncher = verifyLauncher;
    }

    public Boolean getShowRegistrationMessage() {
        return showRegistrationMessage;
    }

    public void setShowRegistrationMessage(Boolean showRegistrationMessage) {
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
     * The setter for serverManagerBaseURL is placed apart from its getter; both still bind to the
     * serverManagerBaseURL property.
     */
    public void setServerManagerBaseURL(String serverManagerBaseURL) {
        this.serverManagerBaseURL = serverManagerBaseURL;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getDashboardBaseURL() {
        return dashboardBaseURL;
    }

    public void setDashboardBaseURL(String dashboardBaseURL) {
        this.dashboardBaseURL = dashboardBaseURL;
    }

    public void setApiAccessSubnetsLimited(Boolean apiAccessSubnetsLimited) {
        this.apiAccessSubnetsLimited = apiAccessSubnetsLimited;
    }

    public String getApiAccessSubnetsList() {
        return apiAccessSubnetsList;
    }

    public void setApiAccessSubnetsList(String apiAccessSubnetsList) {
        this.apiAccessSubnetsList = apiAccessSubnetsList;
    }

    public Boolean getEnableFIPS() {
        return enableFIPS;
    }

    public void setEnableFIPS(Boolean enableFIPS) {
        this.enableFIPS = enableFIPS;
    }

    public LoadBalancingTypes getLoadBalancing() {
        return loadBalancing;
    }

    public void setLoadBalancing(LoadBalancingTypes loadBalancing) {
        this.loadBalancing = loadBalancing;
    }

    public Boolean getDisableNewUserDialog() {
        return disableNewUserDialog;
    }

    public void setDisableNewUserDialog(Boolean disableNewUserDialog) {
        this.disableNewUserDialog = disableNewUserDialog;
    }

    public String getPamPasswordPrompt() {
        return pamPasswordPrompt;
    }

    public void setPamPasswordPrompt(String pamPasswordPrompt) {
        this.pamPasswordPrompt = pamPasswordPrompt;
    }

    public Boolean getPamPasswordPromptRegexp() {
        return pamPasswordPromptRegexp;
    }

    public void setPamPasswordPromptRegexp(Boolean pamPasswordPromptRegexp) {
        this.pamPasswordPromptRegexp = pamPasswordPromptRegexp;
    }

    public String getDefaultDomainName() {
        return defaultDomainName;
    }

    public void setDefaultDomainName(String defaultDomainName) {
        this.defaultDomainName = defaultDomainName;
    }

    public Boolean getShowLoginMessage() {
        return showLoginMessage;
    }

    public void setShowLoginMessage(Boolean showLoginMessage) {
        this.showLoginMessage = showLoginMessage;
    }

    public Boolean getQosEnabled() {
        return qosEnabled;
    }

    public void setQosEnabled(Boolean qosEnabled) {
        this.qosEnabled = qosEnabled;
    }

    public Integer getDscpValue() {
        return dscpValue;
    }

    public void setDscpValue(Integer dscpValue) {
        this.dscpValue = dscpValue;
    }

    public Integer getRetentionReportingDays() {
        return retentionReportingDays;
    }

    public void setRetentionReportingDays(Integer retentionReportingDays) {
        this.retentionReportingDays = retentionReportingDays;
    }

    public Integer getRetentionActivityLogDays() {
        return retentionActivityLogDays;
    }

    public void setRetentionActivityLogDays(Integer retentionActivityLogDays) {
        this.retentionActivityLogDays = retentionActivityLogDays;
    }

    public Boolean getAutomaticallyUnlock() {
        return automaticallyUnlock;
    }

    public void setAutomaticallyUnlock(Boolean automaticallyUnlock) {
        this.automaticallyUnlock = automaticallyUnlock;
    }

    public Integer getAutomaticallyUnlockAfterMinutes() {
        return automaticallyUnlockAfterMinutes;
    }

    public void setAutomaticallyUnlockAfterMinutes(Integer automaticallyUnlockAfterMinutes) {
        this.automaticallyUnlockAfterMinutes = automaticallyUnlockAfterMinutes;
    }

    public Boolean getLogoutAfterInactivity() {
        return logoutAfterInactivity;
    }

    public void setLogoutAfterInactivity(Boolean logoutAfterInactivity) {
        this.logoutAfterInactivity = logoutAfterInactivity;
    }

    public Integer getLogoutAfterInactivityMinutes() {
        return logoutAfterInactivityMinutes;
    }

    public void setLogoutAfterInactivityMinutes(Integer logoutAfterInactivityMinutes) {
        this.logoutAfterInactivityMinutes = logoutAfterInactivityMinutes;
    }

    public Boolean getEnableProxyFallbackUser() {
        return enableProxyFallbackUser;
    }

    public void setEnableProxyFallbackUser(Boolean enableProxyFallbackUser) {
        this.enableProxyFallbackUser = enableProxyFallbackUser;
    }

    public String getProxyFallbackUser() {
        return proxyFallbackUser;
    }

    public void setProxyFallbackUser(String proxyFallbackUser) {
        this.proxyFallbackUser = proxyFallbackUser;
    }

    public Boolean getEnableXstartFallbackUser() {
        return enableXstartFallbackUser;
    }

    public void setEnableXstartFallbackUser(Boolean enableXstartFallbackUser) {
        this.enableXstartFallbackUser = enableXstartFallbackUser;
    }

    public String getXstartFallbackUser() {
        return xstartFallbackUser;
    }

    public void setXstartFallbackUser(String xstartFallbackUser) {
        this.xstartFallbackUser = xstartFallbackUser;
    }

    public Boolean getAllowBasicAuthApiCalls() {
        return allowBasicAuthApiCalls;
    }

    public void setAllowBasicAuthApiCalls(Boolean allowBasicAuthApiCalls) {
        this.allowBasicAuthApiCalls = allowBasicAuthApiCalls;
    }

    public Boolean getAllowCreateApiKeys() {
        return allowCreateApiKeys;
    }

    public void setAllowCreateApiKeys(Boolean allowCreateApiKeys) {
        this.allowCreateApiKeys = allowCreateApiKeys;
    }

    public Boolean getAllowCreateNeverExpiringApiKeys() {
        return allowCreateNeverExpiringApiKeys;
    }

    public void setAllowCreateNeverExpiringApiKeys(Boolean allowCreateNeverExpiringApiKeys) {
        this.allowCreateNeverExpiringApiKeys = allowCreateNeverExpiringApiKeys;
    }

    public Boolean getTerminateSuspended() {
        return terminateSuspended;
    }

    public void setTerminateSuspended(Boolean terminateSuspended) {
        this.terminateSuspended = terminateSuspended;
    }

    public Boolean getUseKerberos() {
        return useKerberos;
    }

    public void setUseKerberos(Boolean useKerberos) {
        this.useKerberos = useKerberos;
    }

    public AppearanceV2 getAppearance() {
        return appearance;
    }

    public void setAppearance(AppearanceV2 appearance) {
        this.appearance = appearance;
    }

    /**
     * Returns the value that travels as siteBaseURL.
     */
    public String getServerBaseURL() {
        return serverBaseURL;
    }

    public void setServerBaseURL(String serverBaseURL) {
        this.serverBaseURL = serverBaseURL;
    }

    /**
     * Returns the value that travels as clientProxyTLS.
     */
    public Boolean getSslDesktop() {
        return sslDesktop;
    }

    public void setSslDesktop(Boolean sslDesktop) {
        this.sslDesktop = sslDesktop;
    }

    /**
     * Returns the value that travels as blockConnectOnCertFail.
     */
    public Boolean getClientValidateNodeCertificate() {
        return clientValidateNodeCertificate;
    }

    public void setClientValidateNodeCertificate(Boolean clientValidateNodeCertificate) {
        this.clientValidateNodeCertificate = clientValidateNodeCertificate;
    }

    public Boolean getKeepSigned() {
        return keepSigned;
    }

    public void setKeepSigned(Boolean keepSigned) {
        this.keepSigned = keepSigned;
    }

    /**
     * This is-style getter and getLockAfterFailedLogin further down both return the same
     * lockAfterFailedLogin field, so callers get identical results from either.
     */
    public Boolean isLockAfterFailedLogin() {
        return lockAfterFailedLogin;
    }

    public void setLockAfterFailedLogin(Boolean lockAfterFailedLogin) {
        this.lockAfterFailedLogin = lockAfterFailedLogin;
    }

    public Integer getLockAfterFailedLoginAttempts() {
        return lockAfterFailedLoginAttempts;
    }

    public void setLockAfterFailedLoginAttempts(Integer lockAfterFailedLoginAttempts) {
        this.lockAfterFailedLoginAttempts = lockAfterFailedLoginAttempts;
    }

    /**
     * Returns the value that travels as hideInsecureStartupMethods.
     */
    public Boolean getDisableUnsecureLaunchMethods() {
        return disableUnsecureLaunchMethods;
    }

    public void setDisableUnsecureLaunchMethods(Boolean disableUnsecureLaunchMethods) {
        this.disableUnsecureLaunchMethods = disableUnsecureLaunchMethods;
    }

    /**
     * Returns the value that travels as allowFileTransferPrinting.
     */
    public Boolean getEnableClientNodeFileTransfer() {
        return enableClientNodeFileTransfer;
    }

    public void setEnableClientNodeFileTransfer(Boolean enableClientNodeFileTransfer) {
        this.enableClientNodeFileTransfer = enableClientNodeFileTransfer;
    }

    public Integer getTerminateSuspendedDelay() {
        return terminateSuspendedDelay;
    }

    public void setTerminateSuspendedDelay(Integer terminateSuspendedDelay) {
        this.terminateSuspendedDelay = terminateSuspendedDelay;
    }

    /**
     * Returns the raw integer sent as domainAuthFormat, without translating it.
     */
    public Integer getUserNameFormat() {
        return userNameFormat;
    }

    public void setUserNameFormat(Integer userNameFormat) {
        this.userNameFormat = userNameFormat;
    }

    public Boolean getShowSiteBanner() {
        return showSiteBanner;
    }

    public void setShowSiteBanner(Boolean showSiteBanner) {
        this.showSiteBanner = showSiteBanner;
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

    public Boolean getShowCustomWelcomeMessage() {
        return showCustomWelcomeMessage;
    }

    public void setShowCustomWelcomeMessage(Boolean showCustomWelcomeMessage) {
        this.showCustomWelcomeMessage = showCustomWelcomeMessage;
    }

    public void setCustomWelcomeMessageBody(String customWelcomeMessageBody) {
        this.customWelcomeMessageBody = customWelcomeMessageBody;
    }

    public String getCustomWelcomeMessageBody() {
        return customWelcomeMessageBody;
    }

    public String getSiteBannerText() {
        return siteBannerText;
    }

    public void setSiteBannerText(String siteBannerText) {
        this.siteBannerText = siteBannerText;
    }

    /**
     * Returns the stored map itself rather than a copy. Changes made through it by the caller
     * alter this object's optionalSettings directly.
     */
    public Map<String, String> getUndocFlags() {
        return undocFlags;
    }

    /**
     * Keeps the caller's map reference as is, so later changes to that map by the caller show up
     * here. Passing null clears the property.
     */
    public void setUndocFlags(Map<String, String> undocFlags) {
        this.undocFlags=undocFlags;
    }

    public String getAuthPrompt() {
        return authPrompt;
    }

    public void setAuthPrompt(String authPrompt) {
        this.authPrompt = authPrompt;
    }

    public Boolean getAuthPromptShow() {
        return authPromptShow;
    }

    public void setAuthPromptShow(Boolean authPromptShow) {
        this.authPromptShow = authPromptShow;
    }

    public String getLdapServer() {
        return ldapServer;
    }

    public void setLdapServer(String ldapServer) {
        this.ldapServer = ldapServer;
    }

    public Boolean getLdapUseSSL() {
        return ldapUseSSL;
    }

    public void setLdapUseSSL(Boolean ldapUseSSL) {
        this.ldapUseSSL = ldapUseSSL;
    }

    public CoreSettings.LdapBindMode getLdapBindMode() {
        return ldapBindMode;
    }

    public void setLdapBindMode(CoreSettings.LdapBindMode ldapBindMode) {
        this.ldapBindMode = ldapBindMode;
    }

    /**
     * Returns the value that travels as ldapBindUserDN.
     */
    public String getLdapProxyUser() {
        return ldapProxyUser;
    }

    public void setLdapProxyUser(String ldapProxyUser) {
        this.ldapProxyUser = ldapProxyUser;
    }

    /**
     * Returns the bind password exactly as stored, which is the value sent as ldapBindUserPwd.
     */
    public String getLdapProxyUserPwd() {
        return ldapProxyUserPwd;
    }

    public void setLdapProxyUserPwd(String ldapProxyUserPwd) {
        this.ldapProxyUserPwd = ldapProxyUserPwd;
    }

    public String getLdapFormatUserDN() {
        return ldapFormatUserDN;
    }

    public void setLdapFormatUserDN(String ldapFormatUserDN) {
        this.ldapFormatUserDN = ldapFormatUserDN;
    }

    public Boolean getLdapAuthOnly() {
        return ldapAuthOnly;
    }

    public void setLdapAuthOnly(Boolean ldapAuthOnly) {
        this.ldapAuthOnly = ldapAuthOnly;
    }

    public String getLdapBaseDN() {
        return ldapBaseDN;
    }

    public void setLdapBaseDN(String ldapBaseDN) {
        this.ldapBaseDN = ldapBaseDN;
    }

    public String getLdapUserFilter() {
        return ldapUserFilter;
    }

    public void setLdapUserFilter(String ldapUserFilter) {
        this.ldapUserFilter = ldapUserFilter;
    }

    public String getLdapGroupBaseDN() {
        return ldapGroupBaseDN;
    }

    public void setLdapGroupBaseDN(String ldapGroupBaseDN) {
        this.ldapGroupBaseDN = ldapGroupBaseDN;
    }

    public String getLdapGroupFilter() {
        return ldapGroupFilter;
    }

    public void setLdapGroupFilter(String ldapGroupFilter) {
        this.ldapGroupFilter = ldapGroupFilter;
    }

    public String getLdapUserNameAttribute() {
        return ldapUserNameAttribute;
    }

    public void setLdapUserNameAttribute(String ldapUserNameAttribute) {
        this.ldapUserNameAttribute = ldapUserNameAttribute;
    }

    public String getLdapUserEmailAttribute() {
        return ldapUserEmailAttribute;
    }

    public void setLdapUserEmailAttribute(String ldapUserEmailAttribute) {
        this.ldapUserEmailAttribute = ldapUserEmailAttribute;
    }

    public String getOtdsServerURL() {
        return otdsServerURL;
    }

    public void setOtdsServerURL(String otdsServerURL) {
        this.otdsServerURL = otdsServerURL;
    }

    public String getOtdsServerSignInUrl() {
        return otdsServerSignInUrl;
    }

    public void setOtdsServerSignInUrl(String otdsServerSignInUrl) {
        this.otdsServerSignInUrl = otdsServerSignInUrl;
    }

    public String getOtdsResourceId() {
        return otdsResourceId;
    }

    public void setOtdsResourceId(String otdsResourceId) {
        this.otdsResourceId = otdsResourceId;
    }

    public String getOtdsOauthClientId() {
        return otdsOauthClientId;
    }

    public void setOtdsOauthClientId(String otdsOauthClientId) {
        this.otdsOauthClientId = otdsOauthClientId;
    }

    /**
     * Returns the stored client secret string unchanged.
     */
    public String getOtdsOauthClientSecret() {
        return otdsOauthClientSecret;
    }

    public void setOtdsOauthClientSecret(String otdsOauthClientSecret) {
        this.otdsOauthClientSecret = otdsOauthClientSecret;
    }

    public String getOtdsUserNameAttr() {
        return otdsUserNameAttr;
    }

    public void setOtdsUserNameAttr(String otdsUserNameAttr) {
        this.otdsUserNameAttr = otdsUserNameAttr;
    }

    public String getOtdsUserFullNameAttr() {
        return otdsUserFullNameAttr;
    }

    public void setOtdsUserFullNameAttr(String otdsUserFullNameAttr) {
        this.otdsUserFullNameAttr = otdsUserFullNameAttr;
    }

    public String getOtdsUserEmailAttr() {
        return otdsUserEmailAttr;
    }

    public void setOtdsUserEmailAttr(String otdsUserEmailAttr) {
        this.otdsUserEmailAttr = otdsUserEmailAttr;
    }

    public CoreSettings.AuthTypes getAuthType() {
        return authType;
    }

    public void setAuthType(CoreSettings.AuthTypes authType) {
        this.authType = authType;
    }

    public CoreSettings.UsernameCapitalizationTypes getUsernameCapitalization() {
        return usernameCapitalization;
    }

    public void setUsernameCapitalization(CoreSettings.UsernameCapitalizationTypes usernameCapitalization) {
        this.usernameCapitalization = usernameCapitalization;
    }

    public Boolean getLocalLicense() {
        return localLicense;
    }

    public void setLocalLicense(Boolean localLicense) {
        this.localLicense = localLicense;
    }

    public Boolean getLicenseServer() {
        return licenseServer;
    }

    public void setLicenseServer(Boolean licenseServer) {
        this.licenseServer = licenseServer;
    }

    public String getRemoteLicenseServer() {
        return remoteLicenseServer;
    }

    public void setRemoteLicenseServer(String remoteLicenseServer) {
        this.remoteLicenseServer = remoteLicenseServer;
    }

    /**
     * Returns the value that travels as newUserSignInAllowed.
     */
    public Boolean getUserAutoRegister() {
        return userAutoRegister;
    }

    public void setUserAutoRegister(Boolean userAutoRegister) {
        this.userAutoRegister = userAutoRegister;
    }

    /**
     * Returns the value that travels as newUserSignInExecuteCommand.
     */
    public Boolean getPopulateUserInfoUsingCommand() {
        return populateUserInfoUsingCommand;
    }

    public void setPopulateUserInfoUsingCommand(Boolean populateUserInfoUsingCommand) {
        this.populateUserInfoUsingCommand = populateUserInfoUsingCommand;
    }

    public String getPopulateUserInfoFullnameCommand() {
        return populateUserInfoFullnameCommand;
    }

    public void setPopulateUserInfoFullnameCommand(String populateUserInfoFullnameCommand) {
        this.populateUserInfoFullnameCommand = populateUserInfoFullnameCommand;
    }

    public String getPopulateUserInfoEmailCommand() {
        return populateUserInfoEmailCommand;
    }

    public void setPopulateUserInfoEmailCommand(String populateUserInfoEmailCommand) {
        this.populateUserInfoEmailCommand = populateUserInfoEmailCommand;
    }
    /**
     * This is the second getter for lockAfterFailedLogin; it returns the same field as
     * isLockAfterFailedLogin.
     */
    public Boolean getLockAfterFailedLogin() {
        return lockAfterFailedLogin;
    }

    /**
     * Returns the nested UserSettingsV2 itself, so edits through the returned object change this
     * instance's newUserPermissions.
     */
    public UserSettingsV2 getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(UserSettingsV2 userSettings) {
        this.userSettings = userSettings;
    }

    public MessageSettingsAdminV2 getMessageSettingsAdmin() {
        return messageSettingsAdmin;
    }

    public void setMessageSettingsAdmin(MessageSettingsAdminV2 messageSettingsAdmin) {
        this.messageSettingsAdmin = messageSettingsAdmin;
    }

    public MessageSettingsSessionV2 getMessageSettingsSession() {
        return messageSettingsSession;
    }

    public void setMessageSettingsSession(MessageSettingsSessionV2 messageSettingsSession) {
        this.messageSettingsSession = messageSettingsSession;
    }

    public MessageSettingsUserV2 getMessageSettingsUser() {
        return messageSettingsUser;
    }

    public void setMessageSettingsUser(MessageSettingsUserV2 messageSettingsUser) {
        this.messageSettingsUser = messageSettingsUser;
    }

    public EmailSettingsV2 getEmailSettings() {
        return emailSettings;
    }

    public void setEmailSettings(EmailSettingsV2 emailSettings) {
        this.emailSettings = emailSettings;
    }

    public Boolean getLdapUseStartTLS() {
        return ldapUseStartTLS;
    }

    public void setLdapUseStartTLS(Boolean ldapUseStartTLS) {
        this.ldapUseStartTLS = ldapUseStartTLS;
    }

    /**
     * Returns the value that travels as authenticateSessionCredentials.
     */
    public Boolean getAuthSHASessionCred() {
        return authSHASessionCred;
    }

    public void setAuthSHASessionCred(Boolean authSHASessionCred) {
        this.authSHASessionCred = authSHASessionCred;
    }

    public String getPamPasswordLabel() {
        return pamPasswordLabel;
    }

    public void setPamPasswordLabel(String pamPasswordLabel) {
        this.pamPasswordLabel = pamPasswordLabel;
    }

    /**
     * Returns the value that travels as launcherDetectionTimeout.
     */
    public Integer getLaunchTimerSeconds() {
        return launchTimerSeconds;
    }

    public void setLaunchTimerSeconds(Integer launchTimerSeconds) {
        this.launchTimerSeconds = launchTimerSeconds;
    }

    public String getServerLauncherCookieFilter() {
        return serverLauncherCookieFilter;
    }

    public void setServerLauncherCookieFilter(String serverLauncherCookieFilter) {
        this.serverLauncherCookieFilter = serverLauncherCookieFilter;
    }

    public Boolean getDisableAfterInactivity() {
        return disableAfterInactivity;
    }

    public void setDisableAfterInactivity(Boolean disableAfterInactivity) {
        this.disableAfterInactivity = disableAfterInactivity;
    }

    public Integer getDisableAfterInactivityDays() {
        return disableAfterInactivityDays;
    }

    public void setDisableAfterInactivityDays(Integer disableAfterInactivityDays) {
        this.disableAfterInactivityDays = disableAfterInactivityDays;
    }

    /**
     * Returns the value that travels as removeDomainFromUsername.
     */
    public Boolean getTrimDomainFromUsername() {
        return trimDomainFromUsername;
    }

    public void setTrimDomainFromUsername(Boolean trimDomainFromUsername) {
        this.trimDomainFromUsername = trimDomainFromUsername;
    }

    public Boolean getAllowProxyForClientConnections() {
        return allowProxyForClientConnections;
    }

    public void setAllowProxyForClientConnections(Boolean allowProxyForClientConnections) {
        this.allowProxyForClientConnections = allowProxyForClientConnections;
    }

    public Boolean getUseProxySettingsFromClientSystem() {
        return useProxySettingsFromClientSystem;
    }

    public void setUseProxySettingsFromClientSystem(Boolean useProxySettingsFromClientSystem) {
        this.useProxySettingsFromClientSystem = useProxySettingsFromClientSystem;
    }

    public String getProxyForClientConnections() {
        return proxyForClientConnections;
    }

    public void setProxyForClientConnections(String proxyForClientConnections) {
        this.proxyForClientConnections = proxyForClientConnections;
    }

    public Boolean getAllowProxyForClientLauncherConnections() {
        return allowProxyForClientLauncherConnections;
    }

    public void setAllowProxyForClientLauncherConnections(
            Boolean allowProxyForClientLauncherConnections) {
        this.allowProxyForClientLauncherConnections =
                allowProxyForClientLauncherConnections;
    }

    public Boolean getUseProxyLauncherSettingsFromClientSystem() {
        return useProxyLauncherSettingsFromClientSystem;
    }

    public void setUseProxyLauncherSettingsFromClientSystem(
            Boolean useProxyLauncherSettingsFromClientSystem) {
        this.useProxyLauncherSettingsFromClientSystem =
                useProxyLauncherSettingsFromClientSystem;
    }

    public String getProxyForClientLauncherConnections() {
        return proxyForClientLauncherConnections;
    }

    public void setProxyForClientLauncherConnections(
            String proxyForClientLauncherConnections) {
        this.proxyForClientLauncherConnections = proxyForClientLauncherConnections;
    }

    public Boolean getRejectAdminRequestsOnNonAdminPort() {
        return rejectAdminRequestsOnNonAdminPort;
    }

    public void setRejectAdminRequestsOnNonAdminPort(
            Boolean rejectAdminRequestsOnNonAdminPort) {
        this.rejectAdminRequestsOnNonAdminPort = rejectAdminRequestsOnNonAdminPort;
    }

    public Boolean getLauncherAccessSubnetsLimited() {
        return launcherAccessSubnetsLimited;
    }

    public void setLauncherAccessSubnetsLimited(
            Boolean launcherAccessSubnetsLimited) {
        this.launcherAccessSubnetsLimited = launcherAccessSubnetsLimited;
    }

    public String getLauncherAccessSubnetsList() {
        return launcherAccessSubnetsList;
    }

    public void setLauncherAccessSubnetsList(String launcherAccessSubnetsList) {
        this.launcherAccessSubnetsList = launcherAccessSubnetsList;
    }

    public String getProxyChainForClientConnections() {
        return proxyChainForClientConnections;
    }

    /**
     * This setter is written on one line but, like the others, only assigns the chain string
     * without checking it.
     */
    public void setProxyChainForClientConnections(
            String proxyChainForClientConnections) { this.proxyChainForClientConnections = proxyChainForClientConnections; }

    public Boolean getDisableHelpIconInDashboard() {
        return disableHelpIconInDashboard;
    }

    public void setDisableHelpIconInDashboard(Boolean disableHelpIconInDashboard) { this.disableHelpIconInDashboard = disableHelpIconInDashboard; }

    public UserSettings.DashboardSort getDashboardSortBy() {
        return dashboardSortBy;
    }

    public void setDashboardSortBy(UserSettings.DashboardSort dashboardSortBy) {
        this.dashboardSortBy = dashboardSortBy;
    }

    public String getDefaultUserRoleId() {
        return defaultUserRoleId;
    }

    public void setDefaultUserRoleId(String defaultUserRoleId) {
        this.defaultUserRoleId = defaultUserRoleId;
    }

    /**
     * Returns the value that travels as showSessionStartResumeMessage.
     */
    public Boolean getShowMaintenanceMessage() {
        return showMaintenanceMessage;
    }

    public void setShowMaintenanceMessage(Boolean showMaintenanceMessage) {
        this.showMaintenanceMessage = showMaintenanceMessage;
    }

    /**
     * Returns the preferredMaster string as sent, or null when the property was absent.
     */
    public String getPreferredMaster() {
        return preferredMaster;
    }

    public void setPreferredMaster(String preferredMaster) {
        this.preferredMaster = preferredMaster;
    }
}
