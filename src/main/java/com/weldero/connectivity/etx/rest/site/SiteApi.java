/*
 * Serves site-level REST operations: version reporting, reading and writing site settings, license
 * management, listing launch targets for a profile, appearance zip export and import, profile icon
 * management, and a runtime data-store cleanup. Settings writes fan out: updateSiteSettings saves
 * the global notification and core settings first, then user-level notification and user settings
 * for one or more user ids, and finally reads the result back through getSiteSettings. Most
 * methods call the core field and turn core model objects into V2 transfer objects with
 * BeanUtils.copyProperties. Appearance import first stages the upload as a temporary zip, extracts
 * data.json beside it and validates both before importing. Many public methods are gated by
 * AllowOnlyWith permission annotations.
 */
package com.weldero.connectivity.etx.rest.site;

import com.weldero.connectivity.etx.config.ServerDir;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.api.EtxApi;
import com.weldero.connectivity.etx.core.daemons.RuntimeDeployer;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LaunchParams;
import com.weldero.connectivity.etx.core.model.LaunchResult;
import com.weldero.connectivity.etx.core.model.LicenseData;
import com.weldero.connectivity.etx.core.model.NodeGroup;
import com.weldero.connectivity.etx.core.model.NtfSettings;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.SimpleNode;
import com.weldero.connectivity.etx.core.model.SimpleUser;
import com.weldero.connectivity.etx.core.model.UserNtfSettings;
import com.weldero.connectivity.etx.core.model.UserSettings;
import com.weldero.connectivity.etx.core.model.XappIcon;
import com.weldero.connectivity.etx.core.model.grids.NodeRecord;
import com.weldero.connectivity.etx.core.model.misc.AppearanceImportResult;
import com.weldero.connectivity.etx.core.utils.Crypto;
import com.weldero.connectivity.etx.install.appearrance.AppearanceExportImportManager;
import com.weldero.connectivity.etx.libs.txpm.INodeClient;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.rest.ObjectConverter;
import com.weldero.connectivity.etx.rest.RestApi;
import com.weldero.connectivity.etx.rest.node.NodeGroupRecordV2;
import com.weldero.connectivity.etx.rest.ugm.UserSettingsV2;
import com.weldero.connectivity.etx.security.AllowOnlyWith;
import com.weldero.connectivity.etx.utils.BeanUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;

/**
 * Site endpoint.
 */
public class SiteApi extends RestApi {

    /**
     * Holds the result of an appearance export: a stream to send and a path used as the file name;
     * on export failure the stream carries an error text and the path is "error".
     */
    public class ApperanceZipResult {

        public InputStream zipStream;
        public Path fileName;
    }

    /**
     * Value holder filled by getSiteCompatibility; fullSiteCompatibilityAsJSON returns it whole,
     * and each of the three siteComptability...String methods returns one of its fields.
     */
    public class SiteCompatibility {

        public String CoreVersion;
        public String ApiVersion;
        public String LicenseVersion;
    }

    /**
     * Builds a new SiteCompatibility on each call: core and license versions are read from the
     * given core, and the API version is the fixed string "1.01". It never returns null;
     * exceptions from the core calls reach the callers, which map them to "FAIL" or null.
     */
    private SiteCompatibility getSiteCompatibility(EtxApi core) {

        SiteCompatibility siteCompatibility = new SiteCompatibility();

        // Get the site/core version
        siteCompatibility.CoreVersion = core.getCoreVersion();

        // REST API version
        siteCompatibility.ApiVersion = "1.01";

        // Get the licence version
        siteCompatibility.LicenseVersion = core.getLicenseVersion();

        return siteCompatibility;

    }

    /*
     * @desc Returns the Core/ETX version as a string. On error the string
     * "FAIL" is returned
     */
    public String siteComptabilityCoreVersionString() {

        // Any exception, including one from CoreFactory.getInstance, becomes "FAIL", so callers
        // always get a string.
        try {

            EtxApi core = CoreFactory.getInstance();
            SiteCompatibility siteCompatibility = getSiteCompatibility(core);
            if (null == siteCompatibility)
                return "FAIL";

            return siteCompatibility.CoreVersion;
        } catch (Exception e) {
            return "FAIL";
        }
    }

    /**
     * Returns the fixed API version "1.01", but the value still goes through CoreFactory and
     * getSiteCompatibility, so a failure to reach the core yields "FAIL" even though the value is
     * constant.
     */
    public String siteComptabilityApiVersionString() {

        try {

            EtxApi core = CoreFactory.getInstance();
            SiteCompatibility siteCompatibility = getSiteCompatibility(core);
            if (null == siteCompatibility)
                return "FAIL";

            return siteCompatibility.ApiVersion;
        } catch (Exception e) {
            return "FAIL";
        }
    }

    /**
     * Returns the license version reported by the core, or "FAIL" on any exception.
     */
    public String siteComptabilityLicenseVersionString() {

        try {

            EtxApi core = CoreFactory.getInstance();
            SiteCompatibility siteCompatibility = getSiteCompatibility(core);
            if (null == siteCompatibility)
                return "FAIL";

            return siteCompatibility.LicenseVersion;
        } catch (Exception e) {
            return "FAIL";
        }
    }

    /*
     * @desc Returns a SiteCompatibility containing components Core, API, License
     * versions as a JSON. On error null is returned
     */
    public SiteCompatibility fullSiteCompatibilityAsJSON() {

        // Unlike the string variants, failure here yields null, so callers must null-check the
        // result.
        try {

            EtxApi core = CoreFactory.getInstance();
            return getSiteCompatibility(core);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Always reports the calling version as too old.
     */
    public String internalEvent(String appversion, String formfactor, String appidentifier) {
        return "FAIL (Version is too old).";
    }

    /**
     * Encrypts a login (user and password) combination with an expiry time.
     * Generates the needed encrypted field.
     */
    public String siteUtilEncryptString(String username, String password, int expiry) {

        // The plaintext has the form "1:<expiryMillis>:<username>:<password>"; for example expiry
        // 60 at a clock of 1000000 ms gives "1:1060000:user:pw" before encryption.
        StringBuilder sb = new StringBuilder();
        sb.append("1");
        sb.append(":");
        // expiry is in seconds and becomes an absolute epoch-millisecond time; zero means it
        // expires now and a negative value gives a time already past.
        long expiryTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(expiry);
        sb.append(expiryTime);
        sb.append(":");
        sb.append(username);
        sb.append(":");
        sb.append(password);

        return Crypto.encryptLoginCredentials(sb.toString());
    }

    // Site settings methods

    /**
     * @param userId the user whose settings are read; null means the current user
     */
    @AllowOnlyWith(Permission.APICoreSettingRead)
    public SiteSettingsV2 getSiteSettings(ETXID userId) {

        // A null userId means the caller's own id from the SecurityContext.
        if (userId == null)
            userId = SecurityContext.getCurrentUserId();

        // Four stores are read: global core settings, global notification settings, and this
        // user's notification and user settings; convertToSiteSettingsV2 merges them into one
        // response object.
        CoreSettings settings = core.admin().getCoreSettings();
        NtfSettings ntfSettings = core.admin().getNtfSettings();
        UserNtfSettings userNtfSettings = core.users().getUserNtfSettings(userId);
        UserSettings userSettings = core.users().getUserSettings(userId);
        SiteSettingsV2 result = convertToSiteSettingsV2(settings, userSettings, ntfSettings, userNtfSettings);

        // delete sensitive data
        result.setLdapProxyUserPwd(null);
        // The passwords are blanked on the new response object after conversion, so they are never
        // returned; the email section is null-checked before its SMTP password is cleared.
        if (result.getEmailSettings() != null)
            result.getEmailSettings().setSmtpPwd(null);

        return result;

    }

    /**
     * applyTo is compared case-insensitively. "user_group" with a specific group writes user-level
     * settings to the global settings user and then to each group member; "user_group" with the
     * all-users group, or "all_users", writes to the pseudo all-users id; any other value,
     * including null, writes to the global settings user only.
     */
    @AllowOnlyWith(Permission.APICoreSettingUpdate)
    public SiteSettingsV2 updateSiteSettings(SiteSettingsV2 siteSettings, String applyTo, String userGroupId) {

        ETXID userId = CoreConstants.GLOBAL_SETTINGS_USER_ID;

        // Global notification and core settings are saved before any user-level write, whatever
        // applyTo says.
        saveNtfSettings(siteSettings);
        saveCoreSettings(siteSettings);

        if ("user_group".equalsIgnoreCase(applyTo)) {

            // userGroupId is converted only on this branch, with invalidUserGroupId as its error.
            ETXID groupId = toETXID(userGroupId, ApiErrors.invalidUserGroupId);

            if (!CoreConstants.ALL_USERS_GROUP_ID.equals(groupId)) {

                // First update group master settings to keep consistency
                saveUserNtfSettings(siteSettings, userId);
                saveUserSettings(siteSettings, userId);

                // Each listed member receives the same user-level values as the global settings
                // user written just above; a null or empty member list leaves only that global
                // write.
                List<SimpleUser> users = core.users().getUsersInGroupWithLdap(groupId, false, false);

                if (users != null && users.size() > 0) {
                    for (SimpleUser u : users) {
                        saveUserNtfSettings(siteSettings, u.getId());
                        saveUserSettings(siteSettings, u.getId());

                    }
                }

                // The response is read back for the global settings user, not for any group
                // member.
                return getSiteSettings(userId);

            } else {
                // special case to update all users
                userId = CoreConstants.PSEUDO_UPDATE_ALL_USERS_USER_ID;
            }
        } else if ("all_users".equalsIgnoreCase(applyTo)) {
            userId = CoreConstants.PSEUDO_UPDATE_ALL_USERS_USER_ID;
        }

        // userId here is either the global settings user or the pseudo all-users id, and the same
        // id is used to read the result back.
        saveUserNtfSettings(siteSettings, userId);
        saveUserSettings(siteSettings, userId);

        return getSiteSettings(userId);
    }

    /**
     * convertUserSettings loads the stored settings and overlays the request; when it yields null,
     * for example for a null id, nothing is saved.
     */
    private void saveUserSettings(SiteSettingsV2 siteSettings, ETXID userId) {

        UserSettings userSettings = convertUserSettings(siteSettings, userId);

        if (userSettings != null) {

            // just to be sure since others could have changed this
            userSettings.getContext().setIgnorePermissionCheck(false);

            core.users().saveUserSettings(userId, userSettings);
        }

    }

    /**
     * Runs only when the admin message section is present: the current NtfSettings are loaded, the
     * section is copied onto them, and they are written back through
     * core.admin().saveCoreSettings.
     */
    private void saveNtfSettings(SiteSettingsV2 siteSettings) {

        if (siteSettings.getMessageSettingsAdmin() != null) {
            NtfSettings ntfSettings = core.admin().getNtfSettings();
            BeanUtils.copyProperties(ntfSettings, siteSettings.getMessageSettingsAdmin(), "null", "string");
            core.admin().saveCoreSettings(ntfSettings);
        }

    }

    /**
     * Gathers at most one CoreSettings object, loaded lazily through ensureCoreSettings, and
     * layers the flat fields, license source, email and appearance sections onto it. A
     * preferred-master change is checked before saving, and a license-source change is applied
     * through updateLicenseSource just before the save.
     */
    private void saveCoreSettings(SiteSettingsV2 siteSettings) {

        CoreSettings coreSettings = null;

        try {
            // The nested sections are passed as excludes to CoreUtils.checkNull, and
            // convertToCoreSettings runs only when that check returns false; the sections
            // themselves are applied by the blocks below.
            HashSet<String> excludes = new HashSet<>();
            excludes.add("messageSettingsAdmin");
            excludes.add("messageSettingsSession");
            excludes.add("messageSettingsUser");
            excludes.add("userSettings");
            excludes.add("emailSettings");
            excludes.add("appearance");
            if (!CoreUtils.checkNull(siteSettings, excludes))
                coreSettings = convertToCoreSettings(siteSettings);

        } catch (IllegalAccessException e) {
            // A reflection failure is only logged; coreSettings stays null and the later blocks
            // can still load settings through ensureCoreSettings.
            logger.error("error", e);
        }

        // Sending any of the three license fields marks the license source as changed, which makes
        // the block at the end call updateLicenseSource.
        if (siteSettings.getRemoteLicenseServer() != null || siteSettings.getLocalLicense() != null
                || siteSettings.getLicenseServer() != null) {
            coreSettings = ensureCoreSettings(coreSettings);
            coreSettings.setLicenseSourceChanged(true);

            if (siteSettings.getLocalLicense() != null) {
                coreSettings.setLocalLicense(siteSettings.getLocalLicense());

                // If Local license true, make sure remote server is not set
                if (siteSettings.getLocalLicense()) {
                    // Clearing the remote server on the request makes the block below skip copying
                    // it onto coreSettings.
                    siteSettings.setRemoteLicenseServer(null);
                }
            }

            if (siteSettings.getRemoteLicenseServer() != null) {
                coreSettings.setRemoteLicenseServer(siteSettings.getRemoteLicenseServer());
            }
            if (siteSettings.getLicenseServer() != null) {
                coreSettings.setLicenseServer(siteSettings.getLicenseServer());
            }
        }

        // enable update on Email settings
        if (siteSettings.getEmailSettings() != null) {
            coreSettings = ensureCoreSettings(coreSettings);
            // Email fields are copied onto the same CoreSettings object, so a single save covers
            // all sections.
            BeanUtils.copyProperties(coreSettings, siteSettings.getEmailSettings(), "null", "string");
        }

        // enable update on Theme settings
        if (siteSettings.getAppearance() != null) {
            coreSettings = ensureCoreSettings(coreSettings);
            BeanUtils.copyProperties(coreSettings, siteSettings.getAppearance(), "null", "string");
            // The CSS-changed flag is set whenever an appearance section is sent, even if its
            // values match the stored ones.
            coreSettings.setCustomCSSChanged(true);
        }

        // The preferred master is compared case-insensitively with the current value; only a real
        // change runs the cluster health and membership checks, and both run before the save
        // below.
        if (siteSettings.getPreferredMaster() != null) {
            CoreSettings cs = core.getSettings();
            if (!siteSettings.getPreferredMaster().equalsIgnoreCase(cs.getPreferredMaster())) {
                checkClusterHealthy();
                validateClusterMember(siteSettings.getPreferredMaster());
            }
        }

        if (coreSettings != null) {

            try {
                // The license source is updated before the settings save; any exception goes to
                // ApiErrors.rethrowBusinessApiError.
                if (coreSettings.isLicenseSourceChanged()) {
                    core.admin().updateLicenseSource(coreSettings.isLocalLicense(), coreSettings.isLicenseServer(), coreSettings.getRemoteLicenseServer());
                }
            } catch (Exception e) {
                ApiErrors.rethrowBusinessApiError(e);
            }
            coreSettings.setValidateValue(true);
            core.admin().saveCoreSettings(coreSettings);
        }
    }

    /**
     * Loads the user's notification settings at most once and overlays, in order, the flat request
     * fields, the user and session message sections, the admin userCanOverride flag and the
     * email-server flag; later overlays win for shared fields. A single save follows.
     */
    private void saveUserNtfSettings(SiteSettingsV2 siteSettings, ETXID userId) {

        // See if anything to update
        UserNtfSettings userNtfSettings = null;

        if (siteSettings != null) {
            userNtfSettings = ensureUserNtfSettings(userId, userNtfSettings);
            // The cast requires the runtime object to be a SiteSettingsV2Put; any other
            // SiteSettingsV2 instance throws ClassCastException here.
            ObjectConverter.toUserNtfSettings(userNtfSettings, (SiteSettingsV2Put)siteSettings);
        }

        if (siteSettings.getMessageSettingsUser() != null) {
            userNtfSettings = ensureUserNtfSettings(userId, userNtfSettings);
            BeanUtils.copyProperties(userNtfSettings, siteSettings.getMessageSettingsUser(), "null", "string");
        }

        if (siteSettings.getMessageSettingsSession() != null) {
            userNtfSettings = ensureUserNtfSettings(userId, userNtfSettings);
            BeanUtils.copyProperties(userNtfSettings, siteSettings.getMessageSettingsSession(), "null", "string");
        }

        if (siteSettings.getMessageSettingsAdmin() != null && siteSettings.getMessageSettingsAdmin().getUserCanOverride() != null) {
            userNtfSettings = ensureUserNtfSettings(userId, userNtfSettings);
            userNtfSettings.setUserCanOverride(siteSettings.getMessageSettingsAdmin().getUserCanOverride());
        }

        if (siteSettings.getEmailSettings() != null && siteSettings.getEmailSettings().getEnableEmailServer() != null) {
            userNtfSettings = ensureUserNtfSettings(userId, userNtfSettings);
            // Enabling or disabling the email server is stored per user as that user's
            // sendEmailCopy flag.
            userNtfSettings.setSendEmailCopy(siteSettings.getEmailSettings().getEnableEmailServer());
        }

        // now save changes
        if (userNtfSettings != null)
            core.users().saveUserNtfSettings(userId, userNtfSettings);
    }

    /**
     * Lazy loader: it reads the store only when no object is held yet, so repeated calls within
     * one save share a single loaded object.
     */
    private UserNtfSettings ensureUserNtfSettings(ETXID userId, UserNtfSettings userNtfSettings) {

        if (userNtfSettings == null) {
            userNtfSettings = core.users().getUserNtfSettings(userId);
        }
        return userNtfSettings;
    }

    /**
     * Same lazy pattern for core settings, so every section in saveCoreSettings edits the same
     * object.
     */
    private CoreSettings ensureCoreSettings(CoreSettings coreSettings) {

        if (coreSettings == null) {
            coreSettings = core.admin().getCoreSettings();
        }

        return coreSettings;
    }

    /**
     * Copies the flat core fields first, then builds each nested section. Both message sections
     * are copied from the same userNtfSettings, and the admin section's userCanOverride also comes
     * from the user-level settings. userNtfSettings and userSettings are read directly, so a null
     * for either throws NullPointerException.
     */
    public SiteSettingsV2 convertToSiteSettingsV2(CoreSettings coreSettings, UserSettings userSettings,
            NtfSettings ntfSettings, UserNtfSettings userNtfSettings) {

        SiteSettingsV2 siteSettingsV2 = new SiteSettingsV2();
        BeanUtils.copyProperties(siteSettingsV2, coreSettings);

        // Map NtfSettings for admin
        MessageSettingsAdminV2 messageSettingsAdminV2 = new MessageSettingsAdminV2();
        BeanUtils.copyProperties(messageSettingsAdminV2, ntfSettings);
        messageSettingsAdminV2.setUserCanOverride(userNtfSettings.isUserCanOverride());
        siteSettingsV2.setMessageSettingsAdmin(messageSettingsAdminV2);

        // Map user notification settings
        MessageSettingsSessionV2 messageSettingsSessionV2 = new MessageSettingsSessionV2();
        BeanUtils.copyProperties(messageSettingsSessionV2, userNtfSettings);
        siteSettingsV2.setMessageSettingsSession(messageSettingsSessionV2);

        MessageSettingsUserV2 messageSettingsUserV2 = new MessageSettingsUserV2();
        BeanUtils.copyProperties(messageSettingsUserV2, userNtfSettings);
        siteSettingsV2.setMessageSettingsUser(messageSettingsUserV2);

        UserSettingsV2 userSettingsV2 = new UserSettingsV2();
        BeanUtils.copyProperties(userSettingsV2, userSettings);
        siteSettingsV2.setUserSettings(userSettingsV2);

        EmailSettingsV2 emailSettingsV2 = new EmailSettingsV2();
        BeanUtils.copyProperties(emailSettingsV2, coreSettings);
        siteSettingsV2.setEmailSettings(emailSettingsV2);
        
        AppearanceV2 appearanceV2 = new AppearanceV2();
        BeanUtils.copyProperties(appearanceV2, coreSettings);
        siteSettingsV2.setAppearance(appearanceV2);

        // This copy runs after the core copy, so where names overlap the user notification values
        // win on the top-level object.
        BeanUtils.copyProperties(siteSettingsV2, userNtfSettings);
        siteSettingsV2.setDashboardSortBy(userSettings.getDashboardSortBy());

        // The default role id is set explicitly after all the copies, so the core value is the one
        // returned.
        siteSettingsV2.setDefaultUserRoleId(coreSettings.getDefaultUserRoleId());

        return siteSettingsV2;
    }

    /**
     * Starts from the stored core settings and overlays the request, so fields not sent keep their
     * stored values. It also replaces the request's undocFlags map with a normalised copy.
     */
    public CoreSettings convertToCoreSettings(SiteSettingsV2 siteSettings) {

        CoreSettings coreSettings = core.admin().getCoreSettings();

        Map<String, String> undocs = siteSettings.getUndocFlags();
        if (undocs != null) {

            Map<String, String> undocsNew = new HashMap<>();
            for (String key : undocs.keySet()) {
                String value = undocs.get(key);

                // make sure every undocumented flag key carries the "undoc." prefix
                if (!key.toLowerCase().startsWith("undoc.")) {
                    // Example: key "Foo" becomes "undoc.Foo", while "UNDOC.bar" is kept as sent
                    // because the check is case-insensitive; if "x" and "undoc.x" are both sent,
                    // the one iterated later wins.
                    undocsNew.put("undoc." + key, value);
                } else {
                    undocsNew.put(key, value);
                }
            }
            // The normalised map is written back onto the request so that the property copy below
            // sees the prefixed keys.
            siteSettings.setUndocFlags(undocsNew);
        }

        BeanUtils.copyProperties(coreSettings, siteSettings, "null", "string");

        return coreSettings;
    }

    /*
     * Takes the user settings part of the site settings collection and applies
     * them to the stored user settings of the given user.
     */
    public UserSettings convertUserSettings(SiteSettingsV2 siteSettings, ETXID userId) {

        // Returns null when userId is null or the store has no settings; otherwise the stored
        // object with the request's user section and dashboard sort order applied.
        UserSettings userSettings = null;
        // get the full object, then update it
        if (userId != null) {
            userSettings = core.users().getUserSettings(userId);
        }

        if (userSettings != null) {

            if (siteSettings.getUserSettings() != null) {
                BeanUtils.copyProperties(userSettings, siteSettings.getUserSettings(), "null", "string");
            }

            if (siteSettings.getDashboardSortBy() != null) {
                userSettings.setDashboardSortBy(siteSettings.getDashboardSortBy());
            }
        }

        return userSettings;
    }

    // License methods

    @AllowOnlyWith(Permission.APICoreSettingRead)
    public List<LicenseDataV2> getLicenseData() {

        // Only licenses whose localLicense filter is "true" are listed; the result is an empty
        // list, never null, when none exist.
        List<LicenseDataV2> results = new ArrayList<>();

        Query query = new Query();
        query.setFilter("localLicense", "true");

        QueryResult<LicenseData> licenses = core.admin().getLicenses(query);

        if (licenses != null && licenses.getData() != null) {

            List<LicenseData> data = licenses.getData();
            for (LicenseData licenseData : data) {

                LicenseDataV2 licenseDataV2 = new LicenseDataV2();
                BeanUtils.copyProperties(licenseDataV2, licenseData);
                results.add(licenseDataV2);
            }
        }

        return results;
    }

    @AllowOnlyWith(Permission.APICoreSettingUpdate)
    public LicenseDataV2 addLicense(String licenseXml) {

        // A null from the core is passed through as null rather than an error.
        LicenseData licenseData = core.admin().addLicense(licenseXml);

        if (licenseData != null) {
            LicenseDataV2 licenseDataV2 = new LicenseDataV2();
            BeanUtils.copyProperties(licenseDataV2, licenseData);

            return licenseDataV2;
        }

        return null;
    }

    @AllowOnlyWith(Permission.APICoreSettingUpdate)
    public int deleteLicense(String id) {

        // The return value is fixed at 0.
        ETXID licenseId = toETXID(id, "license id");
        core.admin().removeLicense(licenseId);
        return 0;
    }

    /**
     * Uses the caller's login and IP from the SecurityContext to ask the core which nodes the
     * profile may launch on, loads the full node records for those ids, and tries to replace each
     * friendly name with the one reported live by the node.
     */
    @AllowOnlyWith({Permission.APISessionsLaunch, Permission.APISessionsLaunchOwned})
    public List<NodeRecordV2> chooseNodesWithAuth(String profileId) {

        ETXID xAppId = ETXID.fromString(profileId);
        LaunchParams launchParams = new LaunchParams();
        launchParams.setAskForTargets(true);

        SecurityContext securityContext = SecurityContext.get();
        // Without a security context there is no login or IP to check against, so the call is
        // refused with PermissionDenied.
        if (securityContext == null) {
            throw ApiErrors.PermissionDenied.throwBusiness();
        }

        String userLogin = securityContext.getUserLogin();
        String userIP = securityContext.getUserIP();

        LaunchResult launchResult = core.xAppProfile().listNode(xAppId, userLogin, userIP, launchParams);

        List<NodeRecordV2> result = new ArrayList<>();

        Query query = new Query();
        ArrayList<ETXID> nodeIds = new ArrayList<>();

        if (launchResult.getNodes() != null) {

            for (SimpleNode node : launchResult.getNodes()) {
                nodeIds.add(node.getId());
            }

            // Returns early so the node query never runs with an empty temporary table.
            if (nodeIds.size() == 0) {
                return result;
            }
            query.setTempTable(nodeIds);
            QueryResult<NodeRecord> queryResult = core.admin().unauth_selectNodes(query);

            for (NodeRecord nodeRecord : queryResult.getData()) {
                NodeRecordV2 nodeRecordV2 = new NodeRecordV2();
                BeanUtils.copyProperties(nodeRecordV2, nodeRecord, true);

                // Get the friendly name live from the node if possible
                try {
                    // A node that is unreachable or fails keeps the friendly name copied from its
                    // stored record; the error is only logged.
                    INodeClient nodeClient = TXPMService.getInstance().getClient(nodeRecord.getNameAndPort());
                    if (nodeClient != null) {
                        nodeRecordV2.setFriendlyName(nodeClient.getNode().getFriendlyName());
                    }
                } catch (Exception e) {
                    logger.error("error", e);
                }
                result.add(nodeRecordV2);
            }
        }
        return result;
    }

    public List<NodeRecordV2> chooseNodes(String profileId, String login) {

        ETXID xAppId = ETXID.fromString(profileId);
        LaunchParams launchParams = new LaunchParams();
        launchParams.setAskForTargets(true);

        // the user IP is not known here
        String userIp = "0.0.0.0";

        LaunchResult launchResult = core.xAppProfile().listNode(xAppId, login, userIp, launchParams);

        List<NodeRecordV2> result = new ArrayList<>();

        Query query = new Query();
        ArrayList<ETXID> nodeIds = new ArrayList<>();

        if (launchResult.getNodes() != null) {

            for (SimpleNode node : launchResult.getNodes()) {
                nodeIds.add(node.getId());
            }

            // an empty node list is not set as temp table
            if (nodeIds.size() > 0) {
                query.setTempTable(nodeIds);
            } else {
                return result;
            }

            QueryResult<NodeRecord> queryResult = core.admin().unauth_selectNodes(query);

            for (NodeRecord nodeRecord : queryResult.getData()) {
                NodeRecordV2 nodeRecordV2 = new NodeRecordV2();
                BeanUtils.copyProperties(nodeRecordV2, nodeRecord, true);

                // Get the friendly name live from the node if possible
                try {
                    INodeClient nodeClient = TXPMService.getInstance().getClient(nodeRecord.getNameAndPort());
                    if (nodeClient != null) {
                        nodeRecordV2.setFriendlyName(nodeClient.getNode().getFriendlyName());
                    }
                } catch (Exception e) {
                    logger.error("error", e);
                }
                result.add(nodeRecordV2);
            }
        }
        return result;
    }

    /**
     * Returns the node groups from the launch result copied into V2 records; unlike the node
     * variant, no database lookup or live query is made.
     */
    @AllowOnlyWith({Permission.APISessionsLaunch, Permission.APISessionsLaunchOwned})
    public List<NodeGroupRecordV2> chooseNodeGroupsWithAuth(String profileId) {

        ETXID xAppId = ETXID.fromString(profileId);
        LaunchParams launchParams = new LaunchParams();
        launchParams.setAskForTargets(true);

        SecurityContext securityContext = SecurityContext.get();
        if (securityContext == null) {
            throw ApiErrors.PermissionDenied.throwBusiness();
        }

        String userLogin = securityContext.getUserLogin();
        String userIP = securityContext.getUserIP();

        LaunchResult launchResult = core.xAppProfile().listNode(xAppId, userLogin, userIP, launchParams);

        List<NodeGroupRecordV2> result = new ArrayList<>();

        Query query = new Query();
        ArrayList<ETXID> nodeIds = new ArrayList<>();

        if (launchResult.getNodeGroups() != null) {

            for (NodeGroup nodeGroupRecord : launchResult.getNodeGroups()) {
                NodeGroupRecordV2 nodeGroupRecordV2 = new NodeGroupRecordV2();
                BeanUtils.copyProperties(nodeGroupRecordV2, nodeGroupRecord, true);
                result.add(nodeGroupRecordV2);
            }
        }

        return result;
    }

    public List<NodeGroupRecordV2> chooseNodeGroups(String profileId, String login) {

        ETXID xAppId = ETXID.fromString(profileId);
        LaunchParams launchParams = new LaunchParams();
        launchParams.setAskForTargets(true);

        // the user IP is not known here
        String userIp = "0.0.0.0";

        LaunchResult launchResult = core.xAppProfile().listNode(xAppId, login, userIp, launchParams);

        List<NodeGroupRecordV2> result = new ArrayList<>();

        Query query = new Query();
        ArrayList<ETXID> nodeIds = new ArrayList<>();

        if (launchResult.getNodeGroups() != null) {

            for (NodeGroup nodeGroupRecord : launchResult.getNodeGroups()) {
                NodeGroupRecordV2 nodeGroupRecordV2 = new NodeGroupRecordV2();
                BeanUtils.copyProperties(nodeGroupRecordV2, nodeGroupRecord, true);
                result.add(nodeGroupRecordV2);
            }
        }

        return result;
    }

    /**
     * Get a zipped up copy of all Appearance configuration.
     *
     * @return The Appearance config returned as a ZIP file.
     */
    @AllowOnlyWith(Permission.APIAppearanceRead)
    public ApperanceZipResult getApperanceSettingsAsZip() {

        // The stream is opened on the exported file before cleanupOutgoingDirectory runs. On
        // IOException a normal result is still returned, carrying a text stream and the path
        // "error", so callers must check fileName to detect the failure.
        ApperanceZipResult apperanceZipResult = new ApperanceZipResult();

        try {

            AppearanceExportImportManager appearanceExportImportManager = new AppearanceExportImportManager();
            appearanceExportImportManager.init();

            //exporting appearance settings
            String zipFilePath = AppearanceExportImportManager.doExport(null);

            apperanceZipResult.zipStream = new FileInputStream(zipFilePath);
            apperanceZipResult.fileName = Paths.get(zipFilePath);
            AppearanceExportImportManager.cleanupOutgoingDirectory(false);

        } catch (IOException ignore) {

            apperanceZipResult.fileName = Paths.get("error");
            apperanceZipResult.zipStream = new ByteArrayInputStream(
                    "Server appearance zip creation failed. Try exporting from Server Manager Appearance Tab.".getBytes(StandardCharsets.UTF_8));
        }

        return apperanceZipResult;
    }

    /**
     * Import appearance settings from the ZIP file that is produced by the above export.
     *
     * @param filename The file name of the appearance settings file
     * @param inputStream The file with the appearance settings in ZIP format
     * @param importIcons Indicator if Icons should be imported
     * @param importCss Indicator if CSS info should be imported
     * @return The result from import as an enumeration
     */
    @AllowOnlyWith(Permission.APIAppearanceCreate)
    public static AppearanceImportResult importApperanceSettings(String filename, InputStream inputStream, Boolean importIcons, Boolean importCss) {

        // An empty or null file name is rejected with HTTP 400 before anything is staged.
        if (StringUtils.isEmpty(filename)) {
            throw ApiErrors.invalidUploadFile.throwBusinessWithHttpError(400);
        }

        AppearanceImportResult result = new AppearanceImportResult();
        Map<String, Boolean> settings = new HashMap<>();
        // The flags are keyed by the AppSettings enum names, and null Booleans are stored as
        // given.
        settings.put(AppearanceExportImportManager.AppSettings.icons.toString(), importIcons);
        settings.put(AppearanceExportImportManager.AppSettings.css.toString(), importCss);
        AppearanceExportImportManager appearanceExportImportManager = new AppearanceExportImportManager();
        appearanceExportImportManager.init();

        // The staged temporary file name serves as the package id that doImport receives.
        String packageId = stageAppearancePackageForImport(filename, inputStream);
        if ((packageId == null) || packageId.isEmpty()) {
            result.setError(AppearanceImportResult.Error.GeneralError);
            return result;
        }

        //importing appearance settings
        appearanceExportImportManager.doImport(packageId, settings);

        // Success is set whenever doImport returns without throwing; no result from it is
        // inspected.
        result.setError(AppearanceImportResult.Error.Success);

        return result;
    }

    /**
     * Copies the upload to a unique temporary zip, extracts its root data.json into a sibling file
     * and asks the file depot to validate both. On every failure path shown it throws a business
     * error, otherwise it returns the temporary file name.
     */
    private static String stageAppearancePackageForImport(String filename, InputStream inputStream) {

        logger.info("Uploading Appearance settings package");
        String response = null;

        // The staging folder is incoming/appearance under the webapp path, created if it is
        // missing.
        File rootTempFolder = new File(ServerDir.getWebappPath("incoming", "appearance"));
        rootTempFolder.mkdirs();

        File stagingPackageFileName = null;
        File dataJsonDescriptorFile;

        // A 64 KiB buffer for copying the upload stream to disk.
        byte[] buffer = new byte[0x10000];

        //stage the package
        try {
            // createTempFile gives each upload a distinct "up-...zip" name, so concurrent uploads
            // do not overwrite each other.
            stagingPackageFileName = File.createTempFile("up-", ".zip", rootTempFolder);
            try (OutputStream outStream = new FileOutputStream(stagingPackageFileName)) {

                int read;

                while ((read = inputStream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, read);
                }

                outStream.flush();
            }

        } catch (Exception e) {
            // Any failure while staging becomes AppearanceFileFailure carrying the underlying
            // message.
            throw ApiErrors.AppearanceFileFailure.throwBusiness(e.getMessage());

        }

        //extract data.json from the package and save it at the staging directory
        String dataJsonFileName = stagingPackageFileName + "-data.json";
        dataJsonDescriptorFile = new File(dataJsonFileName);

        try (ZipFile zipFile = new ZipFile(stagingPackageFileName)) {

            boolean foundDataJson = false;

            Enumeration<? extends ZipEntry> e = zipFile.entries();
            ZipEntry entry;
            while (e.hasMoreElements()) {
                entry = e.nextElement();

                // The whole entry name must equal "data.json" ignoring case, so "sub/data.json"
                // does not match; the first match is used and the loop stops.
                if (entry.getName().compareToIgnoreCase("data.json") != 0) {
                    continue;
                }

                // A 1 MiB buffer, also passed as the output buffer size for the extracted
                // descriptor.
                byte[] buffer1 = new byte[1024 * 1024];
                try (BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
                        BufferedOutputStream bos = new BufferedOutputStream(
                                new FileOutputStream(dataJsonDescriptorFile),
                                buffer1.length)) {
                    int size;
                    while ((size = bis.read(buffer1, 0, buffer1.length)) != -1) {
                        bos.write(buffer1, 0, size);
                    }
                    bos.flush();
                }

                foundDataJson = true;
                break;
            }

            // Without a data.json both staged files are deleted before rejecting the package.
            if (!foundDataJson) {
                stagingPackageFileName.delete();
                dataJsonDescriptorFile.delete();
                throw ApiErrors.InvalidAppearanceSettingFiLe.throwBusiness();
            }

            //basic validation for the package
            EtxApi api = CoreFactory.getInstance();
            // Only a negative result counts as invalid; zero or more is accepted.
            int iconCount = api.fileDepot().validateApperancePackage(stagingPackageFileName, dataJsonDescriptorFile);
            if (iconCount < 0) {
                dataJsonDescriptorFile.delete();
                stagingPackageFileName.delete();
                throw ApiErrors.InvalidAppearanceSettingFiLe.throwBusiness();
            }

        } catch (ZipException ze) {
            if (stagingPackageFileName != null) {
                stagingPackageFileName.delete();
            }
            if (dataJsonDescriptorFile != null) {
                dataJsonDescriptorFile.delete();
            }
            throw ApiErrors.invalidZipFile.throwBusiness(filename, ze.getMessage());
        } catch (Exception e) {
            // Exceptions thrown earlier in this try, including the business errors above, also
            // arrive here; they go to rethrowBusinessApiError first, and AppearanceFileFailure is
            // thrown if that returns.
            ApiErrors.rethrowBusinessApiError(e);
            throw ApiErrors.AppearanceFileFailure.throwBusiness(e.getMessage());
        }

        // Only the bare file name, not the full path, is returned as the package id.
        response = stagingPackageFileName.getName();

        return response;
    }

    /**
     * Lists every icon with an empty Query and prefixes both URIs with rootUrl plus "/depot", e.g.
     * rootUrl "/app" and a stored URI "/i/a.png" give "/app/depot/i/a.png"; with an empty rootUrl
     * the prefix is just "/depot".
     */
    @AllowOnlyWith(Permission.APIAppearanceIconRead)
    public List<AppearanceXappIconV2> getAppearanceIcons(String rootUrl) {

        List<AppearanceXappIconV2> result = new ArrayList<>();

        QueryResult<XappIcon> queryResult = core.fileDepot().getXappIcons(new Query());
        List<XappIcon> data = queryResult.getData();

        if (data != null && data.size() > 0) {

            String prefix = "/depot/";
            if (!StringUtils.isEmpty(rootUrl)) {
                prefix = rootUrl + prefix;
            }

            for (XappIcon xappIcon : data) {
                AppearanceXappIconV2 appearanceProfileIconV2 = convertToAppearanceXappIconV2(prefix, xappIcon);
                result.add(appearanceProfileIconV2);
            }
        }
        return result;
    }

    /**
     * Strips one trailing slash from the prefix before joining; a null prefix leaves the stored
     * URIs unchanged.
     */
    private AppearanceXappIconV2 convertToAppearanceXappIconV2(String prefix, XappIcon xappIcon) {
        AppearanceXappIconV2 appearanceProfileIconV2 = new AppearanceXappIconV2();
        BeanUtils.copyProperties(appearanceProfileIconV2, xappIcon, true);

        if (prefix != null) {

            if (prefix.endsWith("/")) {
                prefix = prefix.substring(0, prefix.length() - 1);
            }

            appearanceProfileIconV2.setFileuribig(prefix + appearanceProfileIconV2.getFileuribig());
            appearanceProfileIconV2.setFileurismall(prefix + appearanceProfileIconV2.getFileurismall());
        }
        return appearanceProfileIconV2;
    }

    // It is used to get the single icon by ID
    public AppearanceXappIconV2 getAppearanceXappIconV2(String rootUrl, ETXID iconId) {

        // Applies the same prefix rule as getAppearanceIcons to a single icon looked up by id.
        String prefix = "/depot/";
        if (!StringUtils.isEmpty(rootUrl)) {
            prefix = rootUrl + prefix;
        }

        XappIcon icon = core.fileDepot().getXappIcon(iconId);
        return convertToAppearanceXappIconV2(prefix, icon);
    }

    @AllowOnlyWith(Permission.APIAppearanceIconCreate)
    public ETXID createAppearanceProfileIcon(FormDataContentDisposition iconSmallFile, InputStream iconSmallStream,
            FormDataContentDisposition iconLargeFile, InputStream iconLargeStream, String isAvailable) {

        // Both file parts must be present, otherwise HTTP 400; a null id is passed to
        // saveXAppIcons and the id it returns is passed back to the caller.
        if (iconSmallFile == null || iconLargeFile == null) {
            throw ApiErrors.notAllowEmptyIconFiles.throwBusinessWithHttpError(400);
        }

        return core.fileDepot().saveXAppIcons(null, iconSmallStream, iconLargeStream, isAvailable);
    }

    @AllowOnlyWith(Permission.APIAppearanceIconUpdate)
    public ETXID updateAppearanceProfileIcon(String id, FormDataContentDisposition iconSmallFile, InputStream iconSmallStream,
            FormDataContentDisposition iconLargeFile, InputStream iconLargeStream, Boolean isAvailable) {

        // The icon must exist; each size is replaced only when its file part is sent, and
        // availability changes only when isAvailable is non-null.
        ETXID iconId = toETXID(id, ApiErrors.invalidXAppIconId);

        XappIcon icon = core.fileDepot().getXappIcon(iconId);
        checkNotFound(icon, ApiErrors.notFoundXappIcon, id);

        if (iconSmallFile != null) {
            core.fileDepot().saveXAppIcons(iconId, iconSmallStream, XappIcon.SIZE_SMALL);
        }

        if (iconLargeFile != null) {
            core.fileDepot().saveXAppIcons(iconId, iconLargeStream, XappIcon.SIZE_LARGE);
        }

        if (isAvailable != null) {

            if (isAvailable) {
                core.fileDepot().enableProfileIcon(icon.getId());
            } else {
                core.fileDepot().disableProfileIcon(iconId);
            }
        }

        return iconId;
    }

    @AllowOnlyWith(Permission.APIAppearanceIconUpdate)
    public ETXID updateAppearanceProfileIconSetting(String id, String isAvailable) {

        ETXID iconId = toETXID(id, ApiErrors.invalidXAppIconId);

        XappIcon icon = core.fileDepot().getXappIcon(iconId);
        checkNotFound(icon, ApiErrors.notFoundXappIcon, id);

        // Only "true" or "false", ignoring case, change availability; any other value is ignored
        // and the id is still returned.
        if (isAvailable != null) {

            if ("true".equalsIgnoreCase(isAvailable)) {
                core.fileDepot().enableProfileIcon(icon.getId());
            } else if ("false".equalsIgnoreCase(isAvailable)) {
                core.fileDepot().disableProfileIcon(iconId);
            }
        }
        return iconId;
    }

    @AllowOnlyWith(Permission.APIAppearanceIconDelete)
    public int deleteAppearanceProfileIcon(String id) {

        ETXID iconId = toETXID(id, ApiErrors.invalidXAppIconId);

        // The count or status from deleteProfileIcon is returned as given.
        return core.fileDepot().deleteProfileIcon(iconId);
    }

    /**
     * Clean unused data from data store.
     *
     * @param options - semicolon separated options. Valid values "runtime" (the values
     * can be added without quotes)
     *
     * @return List of files removed
     */
    @AllowOnlyWith(Permission.ManageServer)
    public List<String> cleanDataStore(String options) {

        // options is searched by substring, so "runtime" anywhere in it, e.g. "x;runtime", runs
        // the cleanup; options must not be null, and null is returned when no known option is
        // found.
        if (options.contains("runtime")) {

            RuntimeDeployer runtimeDeployer = new RuntimeDeployer();
            return runtimeDeployer.cleanUnusedRuntimeFiles();
        }
        return null;
    }
}
