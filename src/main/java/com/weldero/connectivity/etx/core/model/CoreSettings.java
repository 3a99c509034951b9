/*
 * Holds the site's settings as one bean. Each setting is a private field with a getter and a
 * setter, and the field initializers give a new instance its defaults, such as Native sign-in, a
 * launch timer of 30, five failed attempts before a lock, and SMTP port 25. The fields tagged
 * @PropertyMapOp are the configurable settings; the untagged block at the end holds data the
 * server sets, such as build, licence and site values. A few getters work out a value from several
 * fields instead of returning one field. AssociatedSettings is a fixed lookup from a dependent
 * option's key to the key of the option it needs, and the CSP switch is a compile-time constant
 * read through two static getters.
 */
package com.weldero.connectivity.etx.core.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The site settings, stored as "CoreSettings.&lt;field&gt;" rows of site_config, plus values the
 * server fills in when it loads them (build, licence and site data).
 */
public class CoreSettings extends ExtendedSettings {

    /**
     * An explicit serialVersionUID stops Java serialization from deriving one from the class
     * shape, so adding or removing a setting field does not by itself change the stream id.
     */
    private static final long serialVersionUID = 1L;

    /** LDAP attributes read for a user, besides the configured name and email ones. */
    public static final String[] USER_ATTR_KEYS = {"uidNumber", "gidNumber", "unixHomeDirectory", "loginShell"};

    /** LDAP attributes read for a group, besides the member-of one. */
    public static final String[] GROUP_ATTR_KEYS = {"cn"};

    /** The page styles are served under a Content-Security-Policy that only allows nonce-tagged styles. */
    private static final boolean ENABLE_CSP = true;

    /**
     * The authenticator the site is set to; the authType field below starts at Native. Use the
     * constant names as they stand, since the field is typed by this enum and any stored text has
     * to match one of them.
     */
    public enum AuthTypes {
        Native, LDAP, PAM, OTDS, WAM, USERN, BuiltinAccount
    }

    /** How the server binds to LDAP for searches: anonymously, as the proxy user, or as the user. */
    public enum LdapBindMode {
        /**
         * The ldapBindMode field below starts at Anon, so a new instance searches anonymously
         * until the mode is changed.
         */
        Anon, Admin, User
    }

    /** How a login name is changed before use. */
    public enum UsernameCapitalizationTypes {
        /**
         * The usernameCapitalization field starts at None, so a login keeps the case it was typed
         * in until the site picks another value.
         */
        None, Lowercase, Uppercase
    }

    /**
     * Options that only work with another one turned on: saving a child as "1" also saves its
     * parent as "1".
     */
    public static final class AssociatedSettings {

        /**
         * Filled once by the static block below and only read, through getParent, after that. Keys
         * and values are full stored keys with the "CoreSettings." prefix, so looking up a bare
         * field name such as "automaticallyUnlock" finds nothing.
         */
        private static final Map<String, String> PARENTS = new HashMap<>();

        static {
            // Example: getParent("CoreSettings.automaticallyUnlock") gives
            // "CoreSettings.lockAfterFailedLogin". Unlocking after a delay only means something
            // while accounts are being locked, so turning the child on also turns the lock on.
            PARENTS.put("CoreSettings.automaticallyUnlock", "CoreSettings.lockAfterFailedLogin");
            // StartTLS depends on the SSL option: saving ldapUseStartTLS as "1" also saves
            // ldapUseSSL as "1", but saving ldapUseSSL as "0" is not looked up here, because
            // parents are never keys of this map.
            PARENTS.put("CoreSettings.ldapUseStartTLS", "CoreSettings.ldapUseSSL");
            // No parent in this map is also a key, so every chain is one level deep. getParent of
            // a parent key, for example "CoreSettings.allowProxyForClientConnections", returns
            // null.
            PARENTS.put("CoreSettings.useProxySettingsFromClientSystem", "CoreSettings.allowProxyForClientConnections");
            // Same pairing as the line above, for launcher connections: taking the proxy settings
            // from the client system presumes that a launcher proxy is allowed at all.
            PARENTS.put("CoreSettings.useProxyLauncherSettingsFromClientSystem", "CoreSettings.allowProxyForClientLauncherConnections");
            // An API key that never expires is still an API key, so allowing such keys also
            // requires allowCreateApiKeys. The defaults already fit this rule: allowCreateApiKeys
            // starts true and allowCreateNeverExpiringApiKeys starts false.
            PARENTS.put("CoreSettings.allowCreateNeverExpiringApiKeys", "CoreSettings.allowCreateApiKeys");
        }

        /**
         * Only static lookups are offered, so no instance is ever needed.
         */
        private AssociatedSettings() {
        }

        /** The parent key of a stored key, or null. */
        public static String getParent(String key) {
            // HashMap.get matches exactly and is case-sensitive. A null key, an unknown key or a
            // key that is itself a parent all give null, so a null result means "no dependency"
            // and the caller saves only the key it was given.
            return PARENTS.get(key);
        }
    }

    @PropertyMapOp
    private String serverManagerBaseURL;
    @PropertyMapOp
    private String dashboardBaseURL;
    @PropertyMapOp
    private String preferredMaster;
    @PropertyMapOp
    private String defaultDomainName;
    /**
     * Starts as "en", the name of the only CoreConstants.Locale value, so a new site uses the one
     * supported interface language.
     */
    @PropertyMapOp
    private String defaultSiteLocale = CoreConstants.Locale.en.name();
    @PropertyMapOp
    private String defaultRunTimeVersion;
    @PropertyMapOp
    private String minRuntimeVersion;
    @PropertyMapOp
    private String maxRuntimeVersion;
    /**
     * Held as a plain int with no default, so a new instance has 0. This class gives no meaning to
     * the codes.
     */
    @PropertyMapOp
    private int userNameFormat;
    @PropertyMapOp
    private UsernameCapitalizationTypes usernameCapitalization = UsernameCapitalizationTypes.None;
    @PropertyMapOp
    private boolean trimDomainFromUsername;
    /**
     * Starts at Sessions; the other choices come from LoadBalancingTypes.
     */
    @PropertyMapOp
    private LoadBalancingTypes loadBalancing = LoadBalancingTypes.Sessions;
    /**
     * The timer starts at 30 seconds. No setter in this class enforces a range, so 0 or a negative
     * value is stored as given.
     */
    @PropertyMapOp
    private int launchTimerSeconds = 30;
    @PropertyMapOp
    private String serverLauncherCookieFilter;
    /**
     * Reporting data is kept 365 days by default, much longer than the 90-day activity log below.
     */
    @PropertyMapOp
    private int retentionReportingDays = 365;
    /**
     * Default of 90 days for the activity log. lastActivityLogDate below is a separate text field
     * that this class never derives from it.
     */
    @PropertyMapOp
    private int retentionActivityLogDays = 90;
    @PropertyMapOp
    private String lastActivityLogDate;
    @PropertyMapOp
    private boolean disableHelpIconInDashboard;
    @PropertyMapOp
    private boolean disableNewUserDialog;
    @PropertyMapOp
    private boolean verifyLauncher;
    @PropertyMapOp
    private boolean allowLauncherDownload = true;
    @PropertyMapOp
    private boolean showCustomWelcomeMessage;
    @PropertyMapOp
    private String customWelcomeMessageBody;
    /**
     * Off by default. While it is off, getActualTerminateSuspendedDelay reports 0 whatever
     * terminateSuspendedDelay holds.
     */
    @PropertyMapOp
    private boolean terminateSuspended;
    /**
     * Default 1440. It is kept even while terminateSuspended is false, so turning the flag back on
     * restores the earlier delay instead of resetting it.
     */
    @PropertyMapOp
    private int terminateSuspendedDelay = 1440;
    @PropertyMapOp
    private boolean qosEnabled;
    @PropertyMapOp
    private int dscpValue;
    @PropertyMapOp
    private boolean sslDesktop;
    @PropertyMapOp
    private boolean enableFIPS;
    @PropertyMapOp
    private boolean clientValidateNodeCertificate;
    @PropertyMapOp
    private boolean enableClientNodeFileTransfer;
    @PropertyMapOp
    private int clientNodeFileTransferMaxSize;
    /**
     * Each fallback user comes as a pair: an enable flag, false by default, and the name, null by
     * default. The name stays stored while the flag is off.
     */
    @PropertyMapOp
    private boolean enableProxyFallbackUser;
    @PropertyMapOp
    private String proxyFallbackUser;
    @PropertyMapOp
    private boolean enableXstartFallbackUser;
    @PropertyMapOp
    private String xstartFallbackUser;
    @PropertyMapOp
    private String fallbackLinuxUser;
    @PropertyMapOp
    private boolean disableUnsecureLaunchMethods;
    @PropertyMapOp
    private boolean authSHASessionCred;
    /**
     * Together with useProxySettingsFromClientSystem, proxyForClientConnections and
     * proxyChainForClientConnections, this forms the client proxy group. getClientProxyServers
     * reads only the last three and not this flag.
     */
    @PropertyMapOp
    private boolean allowProxyForClientConnections;
    /**
     * When true, getClientProxyServers returns "" even if a proxy and a chain are set.
     * AssociatedSettings ties it to allowProxyForClientConnections.
     */
    @PropertyMapOp
    private boolean useProxySettingsFromClientSystem;
    /**
     * A single proxy entry that getClientProxyServers trims. Blank or null means no client proxy,
     * and then any chain is dropped too.
     */
    @PropertyMapOp
    private String proxyForClientConnections;
    /**
     * Optional further proxies, appended after proxyForClientConnections with a comma; trimmed,
     * and ignored when blank.
     */
    @PropertyMapOp
    private String proxyChainForClientConnections;
    /**
     * Launcher counterpart of the client proxy group. No derived getter combines these three
     * fields, so callers read them one by one.
     */
    @PropertyMapOp
    private boolean allowProxyForClientLauncherConnections;
    @PropertyMapOp
    private boolean useProxyLauncherSettingsFromClientSystem;
    @PropertyMapOp
    private String proxyForClientLauncherConnections;
    @PropertyMapOp
    private boolean keepSigned;
    /**
     * Locking is off by default; when it is on, the account locks after
     * lockAfterFailedLoginAttempts failures, 5 by default.
     */
    @PropertyMapOp
    private boolean lockAfterFailedLogin;
    @PropertyMapOp
    private int lockAfterFailedLoginAttempts = 5;
    /**
     * Off by default, with automaticallyUnlockAfterMinutes at 30. Saving it as "1" also saves
     * lockAfterFailedLogin as "1" through AssociatedSettings.
     */
    @PropertyMapOp
    private boolean automaticallyUnlock;
    @PropertyMapOp
    private int automaticallyUnlockAfterMinutes = 30;
    /**
     * Each inactivity rule is a flag, off by default, with its limit: 60 minutes for logout and,
     * below, 90 days for disabling.
     */
    @PropertyMapOp
    private boolean logoutAfterInactivity;
    @PropertyMapOp
    private int logoutAfterInactivityMinutes = 60;
    @PropertyMapOp
    private boolean disableAfterInactivity;
    @PropertyMapOp
    private int disableAfterInactivityDays = 90;
    @PropertyMapOp
    private boolean allowBasicAuthApiCalls;
    /**
     * Key creation is on by default while never-expiring keys are off, which matches the
     * AssociatedSettings rule tying the second to the first.
     */
    @PropertyMapOp
    private boolean allowCreateApiKeys = true;
    @PropertyMapOp
    private boolean allowCreateNeverExpiringApiKeys;
    /**
     * Each subnet limit is a flag plus a list text, one pair for the API and one for the launcher.
     * The list is kept as a single string; this class does not split or check it.
     */
    @PropertyMapOp
    private boolean apiAccessSubnetsLimited;
    @PropertyMapOp
    private String apiAccessSubnetsList;
    @PropertyMapOp
    private boolean launcherAccessSubnetsLimited;
    @PropertyMapOp
    private String launcherAccessSubnetsList;
    @PropertyMapOp
    private boolean rejectAdminRequestsOnNonAdminPort;
    /**
     * Starts at Native. Sites that pick LDAP, PAM or OTDS use the matching groups of fields below.
     */
    @PropertyMapOp
    private AuthTypes authType = AuthTypes.Native;
    /**
     * ApiAuthFilter only accepts an Authorization header with the Negotiate scheme while the site
     * setting useKerberos is true; when it is false, that header leaves the caller unknown.
     */
    @PropertyMapOp
    private boolean useKerberos;
    @PropertyMapOp
    private String authPrompt;
    @PropertyMapOp
    private boolean authPromptShow;
    /**
     * Both the PAM label and the PAM prompt start as the text "Password".
     */
    @PropertyMapOp
    private String pamPasswordLabel = "Password";
    @PropertyMapOp
    private String pamPasswordPrompt = "Password";
    @PropertyMapOp
    private boolean pamPasswordPromptRegexp;
    @PropertyMapOp
    private String ldapServer;
    /**
     * ldapUseStartTLS depends on this flag through AssociatedSettings: saving StartTLS as "1" also
     * saves ldapUseSSL as "1".
     */
    @PropertyMapOp
    private boolean ldapUseSSL;
    @PropertyMapOp
    private boolean ldapUseStartTLS;
    @PropertyMapOp
    private LdapBindMode ldapBindMode = LdapBindMode.Anon;
    @PropertyMapOp
    private String ldapProxyUser;
    @PropertyMapOp
    @EncodedProperty
    private String ldapProxyUserPwd;
    @PropertyMapOp
    private String ldapFormatUserDN;
    @PropertyMapOp
    private boolean ldapAuthOnly;
    @PropertyMapOp
    private String ldapBaseDN;
    @PropertyMapOp
    private String ldapUserFilter;
    @PropertyMapOp
    private String ldapGroupBaseDN;
    @PropertyMapOp
    private String ldapGroupFilter;
    @PropertyMapOp
    private String ldapUserNameAttribute;
    @PropertyMapOp
    private String ldapUserEmailAttribute;
    @PropertyMapOp
    private String otdsServerURL;
    @PropertyMapOp
    private String otdsServerSignInUrl;
    @PropertyMapOp
    private String otdsResourceId;
    @PropertyMapOp
    private String otdsOauthClientId;
    @PropertyMapOp
    @EncodedProperty
    private String otdsOauthClientSecret;
    @PropertyMapOp
    private String otdsUserNameAttr;
    @PropertyMapOp
    private String otdsUserFullNameAttr;
    @PropertyMapOp
    private String otdsUserEmailAttr;
    @PropertyMapOp
    private boolean otdsAuthOnly;
    /**
     * New users are registered automatically by default. ApiAuthFilter gives a user who signs in
     * without a row the pseudo unregistered id, not a role from here.
     */
    @PropertyMapOp
    private boolean userAutoRegister = true;
    /**
     * Starts as the text of the built-in User role's id. isDefualtUserRole compares a role's id
     * with it ignoring case, so this has to hold the id text and not a role name.
     */
    @PropertyMapOp
    private String defaultUserRoleId = Role.Type.User.getId().toString();
    @PropertyMapOp
    private boolean populateUserInfoUsingCommand;
    @PropertyMapOp
    private String populateUserInfoFullnameCommand;
    @PropertyMapOp
    private String populateUserInfoEmailCommand;
    /**
     * A new site uses a local licence; licenseServer and remoteLicenseServer below start false and
     * null.
     */
    @PropertyMapOp
    private boolean localLicense = true;
    @PropertyMapOp
    private boolean licenseServer;
    @PropertyMapOp
    private String remoteLicenseServer;
    @PropertyMapOp
    private String licenseServerVersion;
    @PropertyMapOp
    private boolean enableEmailServer;
    @PropertyMapOp
    private String smtpServer;
    /**
     * Starts at 25, the standard SMTP port. smtpSsl is a separate flag that starts false, so this
     * port is not changed when SSL is turned on.
     */
    @PropertyMapOp
    private int smtpPort = 25;
    @PropertyMapOp
    private boolean smtpSsl;
    @PropertyMapOp
    private String smtpUser;
    @PropertyMapOp
    @EncodedProperty
    private String smtpPwd;
    @PropertyMapOp
    private String smtpFrom;
    /**
     * The eight color fields share their names with CoreConstants.CUSTOMCSS, whose colors, such as
     * #0073E7 for primaryColor, apply when a field is empty. Each field here starts null.
     */
    @PropertyMapOp
    private String primaryColor;
    @PropertyMapOp
    private String textColor;
    @PropertyMapOp
    private String buttonPrimaryColor;
    @PropertyMapOp
    private String buttonTextColor;
    @PropertyMapOp
    private String buttonHoverColor;
    @PropertyMapOp
    private String selectedItemColor;
    @PropertyMapOp
    private String selectedItemMarkerColor;
    @PropertyMapOp
    private String hoverMarkerColor;
    private String serverID;
    private String siteId;
    private int storedSettings;
    private String buildName;
    private String buildRevision;
    private String buildDate;
    private String licenseVersion;
    /**
     * Typed by LicenseData.Type and null until set.
     */
    private LicenseData.Type licenseType;
    private boolean licenseInitError;
    private boolean licenseSourceChanged;
    private String serverSessionCookieKeyName;
    private boolean customCSSEnabled;
    private boolean customCSSChanged;
    private String defaultRunTimeVersionNew;
    private String defaultUserRoleName;
    private String maintenanceMessageTitle;
    private String maintenanceMessageBody;
    private boolean showMaintenanceMessage;
    private String customWelcomeMessageBodyDisplay;
    /**
     * A separate LdapSettings object held by reference. It is null until setLdapSettings is
     * called, and this class never fills it from the ldap fields above.
     */
    private LdapSettings ldapSettings;

    /**
     * Hands Service.Core to ExtendedSettings. Every other default comes from the field
     * initializers, so a new instance already has the values described at each field.
     */
    public CoreSettings() {
        super(Service.Core);
    }

    /**
     * Always true, since ENABLE_CSP is a compile-time constant; no setting or setter changes it at
     * run time.
     */
    public static boolean isEnableCSP() {
        return ENABLE_CSP;
    }

    /** Whether inline styles of admin-written messages are turned into nonce-tagged classes. */
    public static boolean isConvertStyleAttrsToClassesCSP() {
        // Reads the same constant as isEnableCSP, so the two always agree: converting style
        // attributes happens exactly when the nonce-only policy applies.
        return ENABLE_CSP;
    }

    /** The delay after which suspended sessions end, 0 when they are kept. */
    public int getActualTerminateSuspendedDelay() {
        // Example: with terminateSuspended false and a delay of 1440 the result is 0; with the
        // flag true it is 1440. Callers get one number and need not check the flag.
        return terminateSuspended ? terminateSuspendedDelay : 0;
    }

    /**
     * The proxies clients connect through: the client proxy then the chain, comma-separated;
     * empty when the client system settings are used.
     */
    public String getClientProxyServers() {
        // The early exit covers three cases: the client system settings are chosen, no proxy is
        // set, or the proxy is only blanks. In each of them a chain such as "p2:3128" is dropped
        // as well.
        if (useProxySettingsFromClientSystem || proxyForClientConnections == null || proxyForClientConnections.trim().isEmpty()) {
            return "";
        }
        // A null chain counts as empty, and trimming makes a chain of only spaces count as empty
        // too, which avoids a trailing comma.
        String chain = proxyChainForClientConnections == null ? "" : proxyChainForClientConnections.trim();
        // Example: proxy " p1:8080 " and chain " p2:3128 " give "p1:8080,p2:3128"; with a null
        // chain the result is just "p1:8080". Only the outer ends of the chain are trimmed, not
        // its inner entries.
        return proxyForClientConnections.trim() + (chain.isEmpty() ? "" : "," + chain);
    }

    public boolean isDefualtUserRole(Role role) {
        // False for a null role, a role with a null id, or a null defaultUserRoleId, because
        // equalsIgnoreCase(null) is false. Otherwise the id's text is compared ignoring case, so
        // an upper-case id text still matches the stored lower-case one.
        return role != null && role.getId() != null && role.getId().toString().equalsIgnoreCase(defaultUserRoleId);
    }

    public String getServerManagerBaseURL() {
        return serverManagerBaseURL;
    }

    public void setServerManagerBaseURL(String serverManagerBaseURL) {
        this.serverManagerBaseURL = serverManagerBaseURL;
    }

    public String getDashboardBaseURL() {
        return dashboardBaseURL;
    }

    public void setDashboardBaseURL(String dashboardBaseURL) {
        this.dashboardBaseURL = dashboardBaseURL;
    }

    public String getPreferredMaster() {
        return preferredMaster;
    }

    public void setPreferredMaster(String preferredMaster) {
        this.preferredMaster = preferredMaster;
    }

    public String getDefaultDomainName() {
        return defaultDomainName;
    }

    public void setDefaultDomainName(String defaultDomainName) {
        this.defaultDomainName = defaultDomainName;
    }

    public String getDefaultSiteLocale() {
        return defaultSiteLocale;
    }

    public void setDefaultSiteLocale(String defaultSiteLocale) {
        this.defaultSiteLocale = defaultSiteLocale;
    }

    public String getDefaultRunTimeVersion() {
        return defaultRunTimeVersion;
    }

    public void setDefaultRunTimeVersion(String defaultRunTimeVersion) {
        this.defaultRunTimeVersion = defaultRunTimeVersion;
    }

    public String getMinRuntimeVersion() {
        return minRuntimeVersion;
    }

    public void setMinRuntimeVersion(String minRuntimeVersion) {
        this.minRuntimeVersion = minRuntimeVersion;
    }

    public String getMaxRuntimeVersion() {
        return maxRuntimeVersion;
    }

    public void setMaxRuntimeVersion(String maxRuntimeVersion) {
        this.maxRuntimeVersion = maxRuntimeVersion;
    }

    public int getUserNameFormat() {
        return userNameFormat;
    }

    public void setUserNameFormat(int userNameFormat) {
        this.userNameFormat = userNameFormat;
    }

    public UsernameCapitalizationTypes getUsernameCapitalization() {
        return usernameCapitalization;
    }

    public void setUsernameCapitalization(UsernameCapitalizationTypes usernameCapitalization) {
        this.usernameCapitalization = usernameCapitalization;
    }

    public boolean isTrimDomainFromUsername() {
        return trimDomainFromUsername;
    }

    public void setTrimDomainFromUsername(boolean trimDomainFromUsername) {
        this.trimDomainFromUsername = trimDomainFromUsername;
    }

    public LoadBalancingTypes getLoadBalancing() {
        return loadBalancing;
    }

    public void setLoadBalancing(LoadBalancingTypes loadBalancing) {
        this.loadBalancing = loadBalancing;
    }

    public int getLaunchTimerSeconds() {
        return launchTimerSeconds;
    }

    public void setLaunchTimerSeconds(int launchTimerSeconds) {
        this.launchTimerSeconds = launchTimerSeconds;
    }

    public String getServerLauncherCookieFilter() {
        return serverLauncherCookieFilter;
    }

    public void setServerLauncherCookieFilter(String serverLauncherCookieFilter) {
        this.serverLauncherCookieFilter = serverLauncherCookieFilter;
    }

    public int getRetentionReportingDays() {
        return retentionReportingDays;
    }

    public void setRetentionReportingDays(int retentionReportingDays) {
        this.retentionReportingDays = retentionReportingDays;
    }

    public int getRetentionActivityLogDays() {
        return retentionActivityLogDays;
    }

    public void setRetentionActivityLogDays(int retentionActivityLogDays) {
        this.retentionActivityLogDays = retentionActivityLogDays;
    }

    public String getLastActivityLogDate() {
        return lastActivityLogDate;
    }

    public void setLastActivityLogDate(String lastActivityLogDate) {
        this.lastActivityLogDate = lastActivityLogDate;
    }

    public boolean isDisableHelpIconInDashboard() {
        return disableHelpIconInDashboard;
    }

    public void setDisableHelpIconInDashboard(boolean disableHelpIconInDashboard) {
        this.disableHelpIconInDashboard = disableHelpIconInDashboard;
    }

    public boolean isDisableNewUserDialog() {
        return disableNewUserDialog;
    }

    public void setDisableNewUserDialog(boolean disableNewUserDialog) {
        this.disableNewUserDialog = disableNewUserDialog;
    }

    public boolean isVerifyLauncher() {
        return verifyLauncher;
    }

    public void setVerifyLauncher(boolean verifyLauncher) {
        this.verifyLauncher = verifyLauncher;
    }

    public boolean isAllowLauncherDownload() {
        return allowLauncherDownload;
    }

    public void setAllowLauncherDownload(boolean allowLauncherDownload) {
        this.allowLauncherDownload = allowLauncherDownload;
    }

    public boolean isShowCustomWelcomeMessage() {
        return showCustomWelcomeMessage;
    }

    public void setShowCustomWelcomeMessage(boolean showCustomWelcomeMessage) {
        this.showCustomWelcomeMessage = showCustomWelcomeMessage;
    }

    public String getCustomWelcomeMessageBody() {
        return customWelcomeMessageBody;
    }

    public void setCustomWelcomeMessageBody(String customWelcomeMessageBody) {
        this.customWelcomeMessageBody = customWelcomeMessageBody;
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

    /**
     * Stored even while terminateSuspended is false; getActualTerminateSuspendedDelay hides it
     * then, so reading this getter directly can give a delay that is not in effect.
     */
    public void setTerminateSuspendedDelay(int terminateSuspendedDelay) {
        this.terminateSuspendedDelay = terminateSuspendedDelay;
    }

    public boolean isQosEnabled() {
        return qosEnabled;
    }

    public void setQosEnabled(boolean qosEnabled) {
        this.qosEnabled = qosEnabled;
    }

    public int getDscpValue() {
        return dscpValue;
    }

    public void setDscpValue(int dscpValue) {
        this.dscpValue = dscpValue;
    }

    public boolean isSslDesktop() {
        return sslDesktop;
    }

    public void setSslDesktop(boolean sslDesktop) {
        this.sslDesktop = sslDesktop;
    }

    public boolean isEnableFIPS() {
        return enableFIPS;
    }

    public void setEnableFIPS(boolean enableFIPS) {
        this.enableFIPS = enableFIPS;
    }

    public boolean isClientValidateNodeCertificate() {
        return clientValidateNodeCertificate;
    }

    public void setClientValidateNodeCertificate(boolean clientValidateNodeCertificate) {
        this.clientValidateNodeCertificate = clientValidateNodeCertificate;
    }

    public boolean isEnableClientNodeFileTransfer() {
        return enableClientNodeFileTransfer;
    }

    public void setEnableClientNodeFileTransfer(boolean enableClientNodeFileTransfer) {
        this.enableClientNodeFileTransfer = enableClientNodeFileTransfer;
    }

    public int getClientNodeFileTransferMaxSize() {
        return clientNodeFileTransferMaxSize;
    }

    public void setClientNodeFileTransferMaxSize(int clientNodeFileTransferMaxSize) {
        this.clientNodeFileTransferMaxSize = clientNodeFileTransferMaxSize;
    }

    public boolean isEnableProxyFallbackUser() {
        return enableProxyFallbackUser;
    }

    public void setEnableProxyFallbackUser(boolean enableProxyFallbackUser) {
        this.enableProxyFallbackUser = enableProxyFallbackUser;
    }

    public String getProxyFallbackUser() {
        return proxyFallbackUser;
    }

    public void setProxyFallbackUser(String proxyFallbackUser) {
        this.proxyFallbackUser = proxyFallbackUser;
    }

    public boolean isEnableXstartFallbackUser() {
        return enableXstartFallbackUser;
    }

    public void setEnableXstartFallbackUser(boolean enableXstartFallbackUser) {
        this.enableXstartFallbackUser = enableXstartFallbackUser;
    }

    public String getXstartFallbackUser() {
        return xstartFallbackUser;
    }

    public void setXstartFallbackUser(String xstartFallbackUser) {
        this.xstartFallbackUser = xstartFallbackUser;
    }

    public String getFallbackLinuxUser() {
        return fallbackLinuxUser;
    }

    public void setFallbackLinuxUser(String fallbackLinuxUser) {
        this.fallbackLinuxUser = fallbackLinuxUser;
    }

    public boolean isDisableUnsecureLaunchMethods() {
        return disableUnsecureLaunchMethods;
    }

    public void setDisableUnsecureLaunchMethods(boolean disableUnsecureLaunchMethods) {
        this.disableUnsecureLaunchMethods = disableUnsecureLaunchMethods;
    }

    public boolean isAuthSHASessionCred() {
        return authSHASessionCred;
    }

    public void setAuthSHASessionCred(boolean authSHASessionCred) {
        this.authSHASessionCred = authSHASessionCred;
    }

    public boolean isAllowProxyForClientConnections() {
        return allowProxyForClientConnections;
    }

    public void setAllowProxyForClientConnections(boolean allowProxyForClientConnections) {
        this.allowProxyForClientConnections = allowProxyForClientConnections;
    }

    public boolean isUseProxySettingsFromClientSystem() {
        return useProxySettingsFromClientSystem;
    }

    /**
     * Setting this true makes getClientProxyServers return "" from then on, whatever proxy and
     * chain are stored.
     */
    public void setUseProxySettingsFromClientSystem(boolean useProxySettingsFromClientSystem) {
        this.useProxySettingsFromClientSystem = useProxySettingsFromClientSystem;
    }

    public String getProxyForClientConnections() {
        return proxyForClientConnections;
    }

    /**
     * A blank or null value makes getClientProxyServers return "", even with a chain set.
     */
    public void setProxyForClientConnections(String proxyForClientConnections) {
        this.proxyForClientConnections = proxyForClientConnections;
    }

    public String getProxyChainForClientConnections() {
        return proxyChainForClientConnections;
    }

    public void setProxyChainForClientConnections(String proxyChainForClientConnections) {
        this.proxyChainForClientConnections = proxyChainForClientConnections;
    }

    public boolean isAllowProxyForClientLauncherConnections() {
        return allowProxyForClientLauncherConnections;
    }

    public void setAllowProxyForClientLauncherConnections(boolean allowProxyForClientLauncherConnections) {
        this.allowProxyForClientLauncherConnections = allowProxyForClientLauncherConnections;
    }

    public boolean isUseProxyLauncherSettingsFromClientSystem() {
        return useProxyLauncherSettingsFromClientSystem;
    }

    public void setUseProxyLauncherSettingsFromClientSystem(boolean useProxyLauncherSettingsFromClientSystem) {
        this.useProxyLauncherSettingsFromClientSystem = useProxyLauncherSettingsFromClientSystem;
    }

    public String getProxyForClientLauncherConnections() {
        return proxyForClientLauncherConnections;
    }

    public void setProxyForClientLauncherConnections(String proxyForClientLauncherConnections) {
        this.proxyForClientLauncherConnections = proxyForClientLauncherConnections;
    }

    public boolean isKeepSigned() {
        return keepSigned;
    }

    public void setKeepSigned(boolean keepSigned) {
        this.keepSigned = keepSigned;
    }

    public boolean isLockAfterFailedLogin() {
        return lockAfterFailedLogin;
    }

    public void setLockAfterFailedLogin(boolean lockAfterFailedLogin) {
        this.lockAfterFailedLogin = lockAfterFailedLogin;
    }

    public int getLockAfterFailedLoginAttempts() {
        return lockAfterFailedLoginAttempts;
    }

    /**
     * Any int is stored, including 0 or a negative count; this class checks no range.
     */
    public void setLockAfterFailedLoginAttempts(int lockAfterFailedLoginAttempts) {
        this.lockAfterFailedLoginAttempts = lockAfterFailedLoginAttempts;
    }

    public boolean isAutomaticallyUnlock() {
        return automaticallyUnlock;
    }

    /**
     * Setting this field does not change lockAfterFailedLogin; the parent is only saved along with
     * it through AssociatedSettings, where keys are stored.
     */
    public void setAutomaticallyUnlock(boolean automaticallyUnlock) {
        this.automaticallyUnlock = automaticallyUnlock;
    }

    public int getAutomaticallyUnlockAfterMinutes() {
        return automaticallyUnlockAfterMinutes;
    }

    public void setAutomaticallyUnlockAfterMinutes(int automaticallyUnlockAfterMinutes) {
        this.automaticallyUnlockAfterMinutes = automaticallyUnlockAfterMinutes;
    }

    public boolean isLogoutAfterInactivity() {
        return logoutAfterInactivity;
    }

    public void setLogoutAfterInactivity(boolean logoutAfterInactivity) {
        this.logoutAfterInactivity = logoutAfterInactivity;
    }

    public int getLogoutAfterInactivityMinutes() {
        return logoutAfterInactivityMinutes;
    }

    public void setLogoutAfterInactivityMinutes(int logoutAfterInactivityMinutes) {
        this.logoutAfterInactivityMinutes = logoutAfterInactivityMinutes;
    }

    public boolean isDisableAfterInactivity() {
        return disableAfterInactivity;
    }

    public void setDisableAfterInactivity(boolean disableAfterInactivity) {
        this.disableAfterInactivity = disableAfterInactivity;
    }

    public int getDisableAfterInactivityDays() {
        return disableAfterInactivityDays;
    }

    public void setDisableAfterInactivityDays(int disableAfterInactivityDays) {
        this.disableAfterInactivityDays = disableAfterInactivityDays;
    }

    public boolean isAllowBasicAuthApiCalls() {
        return allowBasicAuthApiCalls;
    }

    public void setAllowBasicAuthApiCalls(boolean allowBasicAuthApiCalls) {
        this.allowBasicAuthApiCalls = allowBasicAuthApiCalls;
    }

    public boolean isAllowCreateApiKeys() {
        return allowCreateApiKeys;
    }

    public void setAllowCreateApiKeys(boolean allowCreateApiKeys) {
        this.allowCreateApiKeys = allowCreateApiKeys;
    }

    public boolean isAllowCreateNeverExpiringApiKeys() {
        return allowCreateNeverExpiringApiKeys;
    }

    /**
     * Like the other linked options, this setter sets only its own field and does not turn on
     * allowCreateApiKeys.
     */
    public void setAllowCreateNeverExpiringApiKeys(boolean allowCreateNeverExpiringApiKeys) {
        this.allowCreateNeverExpiringApiKeys = allowCreateNeverExpiringApiKeys;
    }

    public boolean isApiAccessSubnetsLimited() {
        return apiAccessSubnetsLimited;
    }

    public void setApiAccessSubnetsLimited(boolean apiAccessSubnetsLimited) {
        this.apiAccessSubnetsLimited = apiAccessSubnetsLimited;
    }

    public String getApiAccessSubnetsList() {
        return apiAccessSubnetsList;
    }

    public void setApiAccessSubnetsList(String apiAccessSubnetsList) {
        this.apiAccessSubnetsList = apiAccessSubnetsList;
    }

    public boolean isLauncherAccessSubnetsLimited() {
        return launcherAccessSubnetsLimited;
    }

    public void setLauncherAccessSubnetsLimited(boolean launcherAccessSubnetsLimited) {
        this.launcherAccessSubnetsLimited = launcherAccessSubnetsLimited;
    }

    public String getLauncherAccessSubnetsList() {
        return launcherAccessSubnetsList;
    }

    public void setLauncherAccessSubnetsList(String launcherAccessSubnetsList) {
        this.launcherAccessSubnetsList = launcherAccessSubnetsList;
    }

    public boolean isRejectAdminRequestsOnNonAdminPort() {
        return rejectAdminRequestsOnNonAdminPort;
    }

    public void setRejectAdminRequestsOnNonAdminPort(boolean rejectAdminRequestsOnNonAdminPort) {
        this.rejectAdminRequestsOnNonAdminPort = rejectAdminRequestsOnNonAdminPort;
    }

    public AuthTypes getAuthType() {
        return authType;
    }

    public void setAuthType(AuthTypes authType) {
        this.authType = authType;
    }

    public boolean isUseKerberos() {
        return useKerberos;
    }

    public void setUseKerberos(boolean useKerberos) {
        this.useKerberos = useKerberos;
    }

    public String getAuthPrompt() {
        return authPrompt;
    }

    public void setAuthPrompt(String authPrompt) {
        this.authPrompt = authPrompt;
    }

    public boolean isAuthPromptShow() {
        return authPromptShow;
    }

    public void setAuthPromptShow(boolean authPromptShow) {
        this.authPromptShow = authPromptShow;
    }

    public String getPamPasswordLabel() {
        return pamPasswordLabel;
    }

    public void setPamPasswordLabel(String pamPasswordLabel) {
        this.pamPasswordLabel = pamPasswordLabel;
    }

    public String getPamPasswordPrompt() {
        return pamPasswordPrompt;
    }

    public void setPamPasswordPrompt(String pamPasswordPrompt) {
        this.pamPasswordPrompt = pamPasswordPrompt;
    }

    public boolean isPamPasswordPromptRegexp() {
        return pamPasswordPromptRegexp;
    }

    public void setPamPasswordPromptRegexp(boolean pamPasswordPromptRegexp) {
        this.pamPasswordPromptRegexp = pamPasswordPromptRegexp;
    }

    public String getLdapServer() {
        return ldapServer;
    }

    public void setLdapServer(String ldapServer) {
        this.ldapServer = ldapServer;
    }

    public boolean isLdapUseSSL() {
        return ldapUseSSL;
    }

    public void setLdapUseSSL(boolean ldapUseSSL) {
        this.ldapUseSSL = ldapUseSSL;
    }

    public boolean isLdapUseStartTLS() {
        return ldapUseStartTLS;
    }

    public void setLdapUseStartTLS(boolean ldapUseStartTLS) {
        this.ldapUseStartTLS = ldapUseStartTLS;
    }

    public LdapBindMode getLdapBindMode() {
        return ldapBindMode;
    }

    public void setLdapBindMode(LdapBindMode ldapBindMode) {
        this.ldapBindMode = ldapBindMode;
    }

    public String getLdapProxyUser() {
        return ldapProxyUser;
    }

    public void setLdapProxyUser(String ldapProxyUser) {
        this.ldapProxyUser = ldapProxyUser;
    }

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

    public boolean isLdapAuthOnly() {
        return ldapAuthOnly;
    }

    public void setLdapAuthOnly(boolean ldapAuthOnly) {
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

    public boolean isOtdsAuthOnly() {
        return otdsAuthOnly;
    }

    public void setOtdsAuthOnly(boolean otdsAuthOnly) {
        this.otdsAuthOnly = otdsAuthOnly;
    }

    public boolean isUserAutoRegister() {
        return userAutoRegister;
    }

    public void setUserAutoRegister(boolean userAutoRegister) {
        this.userAutoRegister = userAutoRegister;
    }

    public String getDefaultUserRoleId() {
        return defaultUserRoleId;
    }

    /**
     * isDefualtUserRole compares against this text ignoring case. A null here makes every role
     * compare false.
     */
    public void setDefaultUserRoleId(String defaultUserRoleId) {
        this.defaultUserRoleId = defaultUserRoleId;
    }

    public boolean isPopulateUserInfoUsingCommand() {
        return populateUserInfoUsingCommand;
    }

    public void setPopulateUserInfoUsingCommand(boolean populateUserInfoUsingCommand) {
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

    public boolean isLocalLicense() {
        return localLicense;
    }

    public void setLocalLicense(boolean localLicense) {
        this.localLicense = localLicense;
    }

    public boolean isLicenseServer() {
        return licenseServer;
    }

    public void setLicenseServer(boolean licenseServer) {
        this.licenseServer = licenseServer;
    }

    public String getRemoteLicenseServer() {
        return remoteLicenseServer;
    }

    public void setRemoteLicenseServer(String remoteLicenseServer) {
        this.remoteLicenseServer = remoteLicenseServer;
    }

    public String getLicenseServerVersion() {
        return licenseServerVersion;
    }

    public void setLicenseServerVersion(String licenseServerVersion) {
        this.licenseServerVersion = licenseServerVersion;
    }

    public boolean isEnableEmailServer() {
        return enableEmailServer;
    }

    public void setEnableEmailServer(boolean enableEmailServer) {
        this.enableEmailServer = enableEmailServer;
    }

    public String getSmtpServer() {
        return smtpServer;
    }

    public void setSmtpServer(String smtpServer) {
        this.smtpServer = smtpServer;
    }

    public int getSmtpPort() {
        return smtpPort;
    }

    /**
     * Stored as given, with no check that the port lies between 1 and 65535.
     */
    public void setSmtpPort(int smtpPort) {
        this.smtpPort = smtpPort;
    }

    public boolean isSmtpSsl() {
        return smtpSsl;
    }

    public void setSmtpSsl(boolean smtpSsl) {
        this.smtpSsl = smtpSsl;
    }

    public String getSmtpUser() {
        return smtpUser;
    }

    public void setSmtpUser(String smtpUser) {
        this.smtpUser = smtpUser;
    }

    public String getSmtpPwd() {
        return smtpPwd;
    }

    public void setSmtpPwd(String smtpPwd) {
        this.smtpPwd = smtpPwd;
    }

    public String getSmtpFrom() {
        return smtpFrom;
    }

    public void setSmtpFrom(String smtpFrom) {
        this.smtpFrom = smtpFrom;
    }

    public String getPrimaryColor() {
        return primaryColor;
    }

    public void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getButtonPrimaryColor() {
        return buttonPrimaryColor;
    }

    public void setButtonPrimaryColor(String buttonPrimaryColor) {
        this.buttonPrimaryColor = buttonPrimaryColor;
    }

    public String getButtonTextColor() {
        return buttonTextColor;
    }

    public void setButtonTextColor(String buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
    }

    public String getButtonHoverColor() {
        return buttonHoverColor;
    }

    public void setButtonHoverColor(String buttonHoverColor) {
        this.buttonHoverColor = buttonHoverColor;
    }

    public String getSelectedItemColor() {
        return selectedItemColor;
    }

    public void setSelectedItemColor(String selectedItemColor) {
        this.selectedItemColor = selectedItemColor;
    }

    public String getSelectedItemMarkerColor() {
        return selectedItemMarkerColor;
    }

    public void setSelectedItemMarkerColor(String selectedItemMarkerColor) {
        this.selectedItemMarkerColor = selectedItemMarkerColor;
    }

    public String getHoverMarkerColor() {
        return hoverMarkerColor;
    }

    public void setHoverMarkerColor(String hoverMarkerColor) {
        this.hoverMarkerColor = hoverMarkerColor;
    }

    public String getServerID() {
        return serverID;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public int getStoredSettings() {
        return storedSettings;
    }

    public void setStoredSettings(int storedSettings) {
        this.storedSettings = storedSettings;
    }

    public String getBuildName() {
        return buildName;
    }

    public void setBuildName(String buildName) {
        this.buildName = buildName;
    }

    public String getBuildRevision() {
        return buildRevision;
    }

    public void setBuildRevision(String buildRevision) {
        this.buildRevision = buildRevision;
    }

    public String getBuildDate() {
        return buildDate;
    }

    public void setBuildDate(String buildDate) {
        this.buildDate = buildDate;
    }

    public String getLicenseVersion() {
        return licenseVersion;
    }

    public void setLicenseVersion(String licenseVersion) {
        this.licenseVersion = licenseVersion;
    }

    public LicenseData.Type getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(LicenseData.Type licenseType) {
        this.licenseType = licenseType;
    }

    public boolean isLicenseInitError() {
        return licenseInitError;
    }

    public void setLicenseInitError(boolean licenseInitError) {
        this.licenseInitError = licenseInitError;
    }

    public boolean isLicenseSourceChanged() {
        return licenseSourceChanged;
    }

    public void setLicenseSourceChanged(boolean licenseSourceChanged) {
        this.licenseSourceChanged = licenseSourceChanged;
    }

    public String getServerSessionCookieKeyName() {
        return serverSessionCookieKeyName;
    }

    public void setServerSessionCookieKeyName(String serverSessionCookieKeyName) {
        this.serverSessionCookieKeyName = serverSessionCookieKeyName;
    }

    public boolean isCustomCSSEnabled() {
        return customCSSEnabled;
    }

    public void setCustomCSSEnabled(boolean customCSSEnabled) {
        this.customCSSEnabled = customCSSEnabled;
    }

    public boolean isCustomCSSChanged() {
        return customCSSChanged;
    }

    public void setCustomCSSChanged(boolean customCSSChanged) {
        this.customCSSChanged = customCSSChanged;
    }

    public String getDefaultRunTimeVersionNew() {
        return defaultRunTimeVersionNew;
    }

    public void setDefaultRunTimeVersionNew(String defaultRunTimeVersionNew) {
        this.defaultRunTimeVersionNew = defaultRunTimeVersionNew;
    }

    public String getDefaultUserRoleName() {
        return defaultUserRoleName;
    }

    public void setDefaultUserRoleName(String defaultUserRoleName) {
        this.defaultUserRoleName = defaultUserRoleName;
    }

    public String getMaintenanceMessageTitle() {
        return maintenanceMessageTitle;
    }

    public void setMaintenanceMessageTitle(String maintenanceMessageTitle) {
        this.maintenanceMessageTitle = maintenanceMessageTitle;
    }

    public String getMaintenanceMessageBody() {
        return maintenanceMessageBody;
    }

    public void setMaintenanceMessageBody(String maintenanceMessageBody) {
        this.maintenanceMessageBody = maintenanceMessageBody;
    }

    public boolean isShowMaintenanceMessage() {
        return showMaintenanceMessage;
    }

    public void setShowMaintenanceMessage(boolean showMaintenanceMessage) {
        this.showMaintenanceMessage = showMaintenanceMessage;
    }

    public String getCustomWelcomeMessageBodyDisplay() {
        return customWelcomeMessageBodyDisplay;
    }

    public void setCustomWelcomeMessageBodyDisplay(String customWelcomeMessageBodyDisplay) {
        this.customWelcomeMessageBodyDisplay = customWelcomeMessageBodyDisplay;
    }

    public LdapSettings getLdapSettings() {
        return ldapSettings;
    }

    /**
     * Replaces the held reference. Later changes made through the passed object show through
     * getLdapSettings, because no copy is taken.
     */
    public void setLdapSettings(LdapSettings ldapSettings) {
        this.ldapSettings = ldapSettings;
    }
}
