/*
 * Implements the administrative side of the core API on top of injected mappers, the license
 * provider, the TXPM node service and SSH helpers. Settings live as key/value rows in the site
 * configuration table. populateSettings reads them into a settings bean; saveCoreSettings
 * validates a new bean, loads the stored one as a baseline, writes only the differing keys through
 * the saveSiteConfig overloads, audits each difference, notifies the cluster, runs follow-up
 * actions and publishes a settings event, in that order. License-source methods choose a target
 * LicenseMode, unregister from or register with a remote license server, then save settings with
 * licenseSourceChanged set so the provider is reinitialised. Other methods page grid queries, turn
 * raw log events into readable records and CSV, clean data past retention limits and mask personal
 * data, while the static siteId and allUsers fields are caches shared by every instance and filled
 * on first use.
 */
package com.weldero.connectivity.etx.core.api;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.config.DatabaseModule;
import com.weldero.connectivity.etx.config.EtxCorePlatform;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.config.JAASConfig;
import com.weldero.connectivity.etx.config.ServerDir;
import com.weldero.connectivity.etx.config.WebAppConfig;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.api.ssh.Scp;
import com.weldero.connectivity.etx.core.api.ssh.SshSession;
import com.weldero.connectivity.etx.core.api.ssh.SshSessionFactory;
import com.weldero.connectivity.etx.core.auth.AuthBuiltinAccount;
import com.weldero.connectivity.etx.core.auth.AuthService;
import com.weldero.connectivity.etx.core.auth.IAuthenticator;
import com.weldero.connectivity.etx.core.daemons.ClusterManager;
import com.weldero.connectivity.etx.core.events.CoreAuthEvent;
import com.weldero.connectivity.etx.core.events.CoreSettingsChanged;
import com.weldero.connectivity.etx.core.events.CoreUserEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.licensing.LicenseMode;
import com.weldero.connectivity.etx.core.licensing.LicenseProvider;
import com.weldero.connectivity.etx.core.licensing.LicenseProviderFactory;
import com.weldero.connectivity.etx.core.licensing.LicenseSummary;
import com.weldero.connectivity.etx.core.licensing.impl.ClientLicenseProvider;
import com.weldero.connectivity.etx.core.licensing.impl.GridsConfig;
import com.weldero.connectivity.etx.core.licensing.impl.transport.Result;
import com.weldero.connectivity.etx.core.licensing.impl.transport.TransportFactory;
import com.weldero.connectivity.etx.core.mappers.AdminMapperWrapper;
import com.weldero.connectivity.etx.core.mappers.LogMapperWrapper;
import com.weldero.connectivity.etx.core.mappers.PackagesMapper;
import com.weldero.connectivity.etx.core.mappers.ReportingMapper;
import com.weldero.connectivity.etx.core.mappers.SimpleNodeMapperWrapper;
import com.weldero.connectivity.etx.core.mappers.SiteMapper;
import com.weldero.connectivity.etx.core.mappers.UserGroupsMapper;
import com.weldero.connectivity.etx.core.model.AllocationType;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.AttributeEntity;
import com.weldero.connectivity.etx.core.model.AuditRecordType;
import com.weldero.connectivity.etx.core.model.AuthContext;
import com.weldero.connectivity.etx.core.model.ClusterHost;
import com.weldero.connectivity.etx.core.model.ClusterServer;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CorePlatform;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.DataColumn;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Entity;
import com.weldero.connectivity.etx.core.model.ExtendedSettings;
import com.weldero.connectivity.etx.core.model.Group;
import com.weldero.connectivity.etx.core.model.KerberosSettings;
import com.weldero.connectivity.etx.core.model.KeyValuePair;
import com.weldero.connectivity.etx.core.model.LdapSettings;
import com.weldero.connectivity.etx.core.model.LicenseClient;
import com.weldero.connectivity.etx.core.model.LicenseConsumer;
import com.weldero.connectivity.etx.core.model.LicenseData;
import com.weldero.connectivity.etx.core.model.LogEvent;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.LogObjectType;
import com.weldero.connectivity.etx.core.model.LogRecord;
import com.weldero.connectivity.etx.core.model.MailMessage;
import com.weldero.connectivity.etx.core.model.Node;
import com.weldero.connectivity.etx.core.model.NodeFeature;
import com.weldero.connectivity.etx.core.model.NodeStatusReport;
import com.weldero.connectivity.etx.core.model.NtfSettings;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.PlatformType;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.Role;
import com.weldero.connectivity.etx.core.model.RuntimeGuiItem;
import com.weldero.connectivity.etx.core.model.ScpOption;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.SessionEvent;
import com.weldero.connectivity.etx.core.model.SessionTotal;
import com.weldero.connectivity.etx.core.model.SettingsBase;
import com.weldero.connectivity.etx.core.model.SimpleUser;
import com.weldero.connectivity.etx.core.model.TtyConnection;
import com.weldero.connectivity.etx.core.model.TtyData;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.UserNtfSettings;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.core.model.appdiscovery.Application;
import com.weldero.connectivity.etx.core.model.grids.GroupRecord;
import com.weldero.connectivity.etx.core.model.grids.NodeGroupRecord;
import com.weldero.connectivity.etx.core.model.grids.NodeRecord;
import com.weldero.connectivity.etx.core.model.grids.ProfileRecord;
import com.weldero.connectivity.etx.core.model.grids.SessionRecord;
import com.weldero.connectivity.etx.core.model.grids.UserRecord;
import com.weldero.connectivity.etx.core.model.reporting.Report;
import com.weldero.connectivity.etx.core.model.reporting.ReportQuery;
import com.weldero.connectivity.etx.core.model.reporting.TopUser;
import com.weldero.connectivity.etx.core.utils.CsvSupport;
import com.weldero.connectivity.etx.core.utils.ExceptionHelper;
import com.weldero.connectivity.etx.core.utils.PatternFactory;
import com.weldero.connectivity.etx.core.utils.Utils;
import com.weldero.connectivity.etx.ds.Etxdb;
import com.weldero.connectivity.etx.install.appearrance.AppearanceExportImportManager;
import com.weldero.connectivity.etx.libs.txpm.INodeClient;
import com.weldero.connectivity.etx.libs.txpm.QueryType;
import com.weldero.connectivity.etx.libs.txpm.TXPMReplyFuture;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.TXPMTimeoutException;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReply;
import com.weldero.connectivity.etx.libs.txpm.responses.TXPMReportReply;
import com.weldero.connectivity.etx.security.AllowOnlyWith;
import com.weldero.connectivity.etx.server.ServerFactory;
import com.weldero.connectivity.etx.server.ServerMain;
import com.weldero.connectivity.etx.server.ServerURL;
import com.weldero.connectivity.etx.utils.BeanAccessor;
import com.weldero.connectivity.etx.utils.BeanUtils;
import com.weldero.connectivity.etx.utils.InMemoryPager;
import com.weldero.connectivity.etx.utils.SmtpSender;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.xml.bind.UnmarshalException;

import org.apache.commons.lang.StringUtils;
import org.mybatis.guice.transactional.Transactional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * core, processTextFilters and the other helpers used here without a declaration are inherited
 * rather than defined in this class.
 */
public class AdminApiImpl extends BaseApiImpl implements AdminApi {
    private static Logger logger = LoggerFactory.getLogger(AdminApiImpl.class);

    @Inject
    AdminMapperWrapper adminMapper;

    @Inject
    SiteMapper siteMapper;

    @Inject
    LogMapperWrapper logMapper;

    @Inject
    UserGroupsMapper ugMapper;

    @Inject
    PackagesMapper rtmapper;

    @Inject
    WebAppConfig webAppConfig;

    /**
     * rMapper and reportingMapper are two injections of the same ReportingMapper type; report
     * cleanup and the top-users report use rMapper, while the xsession archive cleanup uses
     * reportingMapper.
     */
    @Inject
    ReportingMapper rMapper;

    @Inject
    private ReportingMapper reportingMapper;

    @Inject
    SimpleNodeMapperWrapper nodeMapper;

    /**
     * Returns one page of nodes enriched with live connection state. When the query asks for a
     * summary, it also returns a count per node state over every matching node. With a summary,
     * the query page size is set to 0, the value this method treats as no limit, and the page is
     * cut out in the loop; without one, rows are taken as the mapper returns them. The query is
     * modified in place, so the caller sees the changed page size afterwards.
     */
    @Override
    public QueryResult<NodeRecord> getNodes(Query q) {
        processTextFilters(q, NODE_TEXT_SEARCH, NODE_GROUP_TEXT_SEARCH);
        processNodeSearchFilter(q, false);

        // retTotal is captured before the page size is cleared, so it keeps the caller's page size
        // and counts down as rows are added. Example: with a summary, offset 20 and page size 10,
        // rows 21 to 30 are returned while the summary counts every row.
        boolean includeSummary = q.isIncludeSummary();
        int retTotal = q.getPageSize();
        boolean retAll = retTotal == 0;
        if (includeSummary) {
            q.setPageSize(0);
        }

        // The total comes from countNodes with the same filters, so totalCount is the full match
        // count, not the size of the page; a count of 0 skips the node query and returns an empty
        // list.
        int count = adminMapper.countNodes(q);
        List<NodeRecord> retNodes = new ArrayList<>();
        QueryResult<NodeRecord> queryResult = new QueryResult<>();
        if (count > 0) {
            // Under a Windows license type, every node whose platform does not parse as Windows is
            // reported with its proxy feature disabled; only the returned record changes, no
            // update is written.
            boolean disableUnixNodeProxyManager = false;
            LicenseData.Type licenseType = core.getSettings().getLicenseType();
            if (licenseType == LicenseData.Type.Windows) {
                disableUnixNodeProxyManager = true;
            }
            List<NodeRecord> nodes = adminMapper.getNodes(q);
            int counter = 0;
            for (NodeRecord node : nodes) {
                if (disableUnixNodeProxyManager && PlatformType.Windows != PlatformType.parseNodeValue(node.getPlatform())) {
                    node.setProxy(NodeFeature.Disabled.getCode());
                }
                // The stored connected and ready flags are only ever raised from live TXPM state:
                // a record already marked true keeps true even if TXPM would now report otherwise.
                if (!node.isConnected()) {
                    node.setConnected(TXPMService.getInstance().isConnected(node));
                }
                if (!node.isReady()) {
                    node.setReady(TXPMService.getInstance().isReady(node));
                }
                // Nodes without a live TXPM client keep whatever substate the mapper returned.
                INodeClient client = TXPMService.getInstance().getClient(node);
                if (client != null) {
                    node.setSubstate(client.getSubstate());
                }
                
                // counter is 1-based, so with offset 20 the first row added is the 21st. Without a
                // summary the offset test is skipped and rows are taken in order until the page
                // size runs out.
                counter++;
                if (retAll) {
                    retNodes.add(node);
                } else if (retTotal > 0) {
                    if (!includeSummary || counter > q.getOffset()) {
                        retNodes.add(node);
                        retTotal--;
                    }
                }
                // Summary counting runs for every row, including rows outside the returned page.
                if (includeSummary) {
                    addSummary(queryResult, node);
                }
            }
        }
        queryResult.setTotalCount(count);
        queryResult.setData(retNodes);
        return queryResult;
    }

    /**
     * Puts a node into exactly one state bucket, tested in order: disabled first, then ready, then
     * not connected as Error, and NotReady otherwise. A disabled node that is ready counts only as
     * Disabled, and an enabled, connected node that is not ready counts as NotReady.
     */
    private void addSummary(QueryResult<NodeRecord> queryResult,NodeRecord node){
        if (!node.isEnabled()) {
            queryResult.addSummary(CoreConstants.NodeState.Disabled.name(), 1);
        } else if (node.isReady()) {
            queryResult.addSummary(CoreConstants.NodeState.Ready.name(), 1);
        } else if (!node.isConnected()) {
            queryResult.addSummary(CoreConstants.NodeState.Error.name(), 1);
        } else {
            queryResult.addSummary(CoreConstants.NodeState.NotReady.name(), 1);
        }
    }

    @Override
    public QueryResult<NodeRecord>unauth_selectNodes(Query q) {
        processTextFilters(q, NODE_TEXT_SEARCH, NODE_GROUP_TEXT_SEARCH);
        processNodeSearchFilter(q,false);
        q.setPageSize(0);
        int count = adminMapper.countNodes(q);
        List<NodeRecord> nodes;
        if (count>0) {
            boolean disableUnixNodeProxyManager = false;
            LicenseData.Type licenseType = core.getSettings().getLicenseType();
            if (licenseType == LicenseData.Type.Windows) {
                disableUnixNodeProxyManager = true;
            }
            nodes = adminMapper.getNodes(q);
            for (NodeRecord node : nodes) {
                if (disableUnixNodeProxyManager && PlatformType.Windows != PlatformType.parseNodeValue(node.getPlatform())) {
                    node.setProxy(NodeFeature.Disabled.getCode());
                }
                if (!node.isConnected()) {
                    node.setConnected(TXPMService.getInstance().isConnected(node));
                }
                if (!node.isReady()) {
                    node.setReady(TXPMService.getInstance().isReady(node));
                }
                INodeClient client = TXPMService.getInstance().getClient(node);
                if (client != null) {
                    node.setSubstate(client.getSubstate());
                }
            }
        } else {
            nodes=new ArrayList<>();
        }
        return new QueryResult<NodeRecord>(count,nodes);
    }

    @Override
    public QueryResult<NodeGroupRecord>unauth_selectNodeGroups(Query q){
        processTextFilters(q,NODE_TEXT_SEARCH, NODE_GROUP_TEXT_SEARCH);
        processNodeSearchFilter(q,false);
        q.setPageSize(0);
        q.setSortColumn("name");
        q.setAscending(true);
        int count=adminMapper.countNodeGroups(q);
        List<NodeGroupRecord> nodeGroups;
        if (count>0){
            nodeGroups=adminMapper.getNodeGroups(q);
        }
        else{
            nodeGroups=new ArrayList<>();
        }
        return new QueryResult<NodeGroupRecord>(count,nodeGroups);
    }

    /**
     * Applies only the session filters and returns the mapper's totals unchanged; unlike
     * getSessions, the session search filter is not applied.
     */
    public List<SessionTotal> getSessionsTotal(Query q){
        processSessionsFilter(q);
        return adminMapper.getSessionsTotal(q);
    }

    @Override
    public QueryResult<SessionRecord> getSessions(Query q) {
        processSessionsFilter(q);
        processSessionSearchFilter(q);
        List<SessionRecord> sessionRecords = adminMapper.getSessions(q);
        QueryResult<SessionRecord> result  = new QueryResult<>(adminMapper.countSessions(q), sessionRecords);
        if ( sessionRecords != null )
            for( SessionRecord s : sessionRecords)
                result.addSummary(String.valueOf(s.getState()), 1);
        return result;
    }

    @Override
    public QueryResult<NodeGroupRecord> getNodeGroup(Query query) {
        processTextFilters(query, NODE_GROUP_TEXT_SEARCH, NODE_TEXT_SEARCH);
        processNodeSearchFilter(query,true);

        List<NodeGroupRecord> nodeGroups = adminMapper.getNodeGroups(query);

        return new QueryResult<>(adminMapper.countNodeGroups(query), nodeGroups);
    }

    @Override
    public QueryResult<GroupRecord> getGroups(Query q) {
        processTextFilters(q, GROUP_TEXT_SEARCH, USER_TEXT_SEARCH, PROFILE_TEXT_SEARCH);
        addConstants(q);
        return new QueryResult<>(adminMapper.countGroups(q), adminMapper.getGroups(q));
    }

    @Override
    public QueryResult<UserRecord> getUsers(Query q) {
        processTextFilters(q, USER_TEXT_SEARCH, GROUP_TEXT_SEARCH, PROFILE_TEXT_SEARCH);
        addConstants(q);
        populateRoleNamesFilter(q);
        processAccountStatusFilter(q);

        List<UserRecord> users = adminMapper.getUsers(q);
        if (users!=null) {
            for (UserRecord userRecord : users) {
                if (userRecord.getId().equals(SecurityContext.getCurrentUserId())) {
                    userRecord.setCurrentLoginFrom(SecurityContext.getCurrentLoginFrom());
                    userRecord.setCurrentLoginTime(SecurityContext.getCurrentLoginTime());
                }
            }
        }
        return new QueryResult<>(adminMapper.countUsers(q), users);
    }

    @Override
    public QueryResult<ProfileRecord> getProfiles(Query q) {

        canSearch(q);
        processTextFilters(q, PROFILE_TEXT_SEARCH, USER_TEXT_SEARCH, GROUP_TEXT_SEARCH);

        //*** required to calculate window geometry**
        List<ProfileRecord> data = adminMapper.getProfiles(q);
        // Only profiles with window mode 0 get a screen size. Their ids are gathered first so
        // getScreenSizeData runs once for the whole page instead of once per profile, and each
        // size is then computed from that shared attribute list.
        List<ETXID> xAppIds = new ArrayList<>();
        for (ProfileRecord m : data) {
            if (m.getWindowMode() == 0)
                xAppIds.add(m.getId());
        }
        List<AttributeEntity> screenData = adminMapper.getScreenSizeData(xAppIds);
        for (ProfileRecord m : data) {
            if (m.getWindowMode() == 0)
                m.setScreen(CoreUtils.calculateScreenSize(m.getId(), screenData));
        }
        // Linked attributes are filled in after the geometry step, with false as the second
        // argument, for every profile on the page.
        core.xAppProfile().populateLinkedAttributes(data, false);
        return new QueryResult<>(adminMapper.countProfiles(q), data);

    }

    /**
     * Same count-plus-page pattern as getGroups, searching only by application text.
     */
    public QueryResult<Application> getApplications(Query q) {
        processTextFilters(q, APPLICATION_TEXT_SEARCH);
        addConstants(q);
        return new QueryResult<>(adminMapper.countApplications(q), adminMapper.getApplications(q));
    }

    @Override
    public CoreSettings getCoreSettings() {
        CoreSettings settings = new CoreSettings();
        // storedSettings is the number of key/value rows read, including rows that map to no bean
        // property.
        int storedSettings = populateSettings(settings);
        settings.setStoredSettings(storedSettings);
        // A null or empty stored server id falls back to the running server's id.
        if (settings.getServerID() == null || "".equals(settings.getServerID())) {
            settings.setServerID(ServerMain.getInstance().getServerID());
        }
        settings.setLicenseVersion(core.getLicenseVersion());
        String val = settings.getDefaultRunTimeVersion();
        // With no stored default runtime, the highest active runtime version is chosen with
        // VersionNumber.compare, starting from an empty VersionNumber. If no runtime is active the
        // version stays empty and the call throws RuntimeUploadInvalidPackageMissing, so reading
        // core settings fails until a runtime is present.
        if (val == null) {
            List<String> versions = core.runtime().getActiveRuntimeVersionList();
            VersionNumber highestVer = new VersionNumber();
            for (String version : versions) {
                VersionNumber curVer = VersionNumber.toVersion(version);
                if (highestVer.compare(curVer) < 0) {
                    highestVer = curVer;
                }
            }
            if (highestVer.isEmpty()) {
                throw ApiErrors.RuntimeUploadInvalidPackageMissing.throwBusiness();
            }
            settings.setDefaultRunTimeVersion(highestVer.toString());
        }
        // customCSSEnabled reflects only whether the custom CSS file exists in the custom
        // directory.
        settings.setCustomCSSEnabled(new File(ServerDir.getCustomPath("etx_custom.css")).isFile());

        // Build name, revision and date come from the web application configuration properties,
        // not from the database.
        settings.setBuildName(webAppConfig.getConfig().getProperty("build_version"));
        settings.setBuildRevision(webAppConfig.getConfig().getProperty("build_revision"));
        settings.setBuildDate(webAppConfig.getConfig().getProperty("build_date"));
        settings.setServerSessionCookieKeyName(ServerMain.getInstance().getServerSessionCookieName());

        settings.setSiteId(getSiteId());
        // The display form of the welcome message is produced only when the custom message is
        // enabled; otherwise it stays unset.
        if (settings.isShowCustomWelcomeMessage()) {
            settings.setCustomWelcomeMessageBodyDisplay(convertStyleAttrsToClasses(settings.getCustomWelcomeMessageBody()));
        }
        LdapSettings ldapSettings = parseLdapSettings(settings);
        settings.setLdapSettings(ldapSettings);

        // If the stored default role id does not resolve to a role, the returned settings fall
        // back to the built-in User role id and name.
        Role role = core.roles().getRole(settings.getDefaultUserRoleId(),false);
        if (role != null) {
            settings.setDefaultUserRoleName(role.getName());
        } else {
            logger.trace("default role:{},{}",settings.getDefaultUserRoleId(),settings.getDefaultUserRoleName());
            settings.setDefaultUserRoleId(Role.Type.User.getId().toString());
            settings.setDefaultUserRoleName(Role.Type.User.getName());
        }
        // Maintenance message fields come from the notification settings of the global-settings
        // user. The message is shown only when both its login-message and maintenance flags are
        // set.
        UserNtfSettings userNtfSettings = core.users().getUserNtfSettings(CoreConstants.GLOBAL_SETTINGS_USER_ID);
        settings.setMaintenanceMessageTitle(userNtfSettings.getLoginMessageTitle());
        settings.setMaintenanceMessageBody(userNtfSettings.getLoginMessageBody());
        settings.setShowMaintenanceMessage(userNtfSettings.isShowLoginMessage() && userNtfSettings.isShowMaintenanceMessage());
        return settings;
    }

    /**
     * Returns the undoc flag value when it is not blank, otherwise the supplied default; an unset
     * or whitespace-only LDAPMemberAttr yields "member".
     */
    private String getOverride(CoreSettings settings, CoreConstants.ServerUndoc flag, String value) {
        String q = settings.getUndocFlag(flag);
        return StringUtils.isNotBlank(q) ? q : value;
    }

    @Override
    public LdapSettings parseLdapSettings(CoreSettings settings) {
        LdapSettings ldapSettings = new LdapSettings();

        ldapSettings.setMember(getOverride(settings, CoreConstants.ServerUndoc.LDAPMemberAttr, "member"));
        ldapSettings.setMemberOf(getOverride(settings, CoreConstants.ServerUndoc.LDAPMemberOfAttr, "memberOf"));
        ldapSettings.setUniqueMember(getOverride(settings, CoreConstants.ServerUndoc.LDAPUniqueMemberAttr, "uniqueMember"));
        // needLocalAuth is the inverse of the LDAPBindUser flag, which defaults to true, so by
        // default needLocalAuth is false and userPassword is not requested.
        ldapSettings.setNeedLocalAuth(!settings.getUndocFlagBoolean(CoreConstants.ServerUndoc.LDAPBindUser, true));//ldap unauth vs auth

        ldapSettings.setGroupSearchUsingGidNumber(settings.getUndocFlagBoolean(CoreConstants.ServerUndoc.LDAPGroupSearchUsingGidNumber, true));

        // User attribute keys start from CoreSettings.USER_ATTR_KEYS and always gain the chosen
        // memberOf name; only the case-match attribute below is checked for duplicates.
        ArrayList<String> keys = new ArrayList<>(Arrays.asList(CoreSettings.USER_ATTR_KEYS));
        keys.add(ldapSettings.getMemberOf()); //add "memberOf" attribute
        if (ldapSettings.isNeedLocalAuth()) {
            keys.add("userPassword");
        }

        if (StringUtils.isNotBlank(settings.getLdapUserNameAttribute())) {
            // The user-name setting may list several attributes separated by a comma or a space;
            // "uid,cn" adds both uid and cn. Any user-name attribute also sets needsUserName.
            String[] uNameAttr = settings.getLdapUserNameAttribute().split(",| ");
            Collections.addAll(keys,uNameAttr);
            ldapSettings.setNeedsUserName(true);
        }

        // The email attribute is added as a single name and sets needsEmail.
        if (StringUtils.isNotBlank(settings.getLdapUserEmailAttribute())) {
            keys.add(settings.getLdapUserEmailAttribute());
            ldapSettings.setNeedsEmail(true);
        }

        ldapSettings.setUsernameCaseMatchAttr(settings.getUndocFlag(CoreConstants.ServerUndoc.LDAPUsernameCaseMatchAttr));
        // The case-match attribute is added only if it is not already listed, so naming an
        // attribute that is already requested does not add it twice.
        if (StringUtils.isNotBlank(ldapSettings.getUsernameCaseMatchAttr())) {
            logger.debug("{}={}", CoreConstants.ServerUndoc.LDAPUsernameCaseMatchAttr.getKey(), ldapSettings.getUsernameCaseMatchAttr());
            if (!keys.contains(ldapSettings.getUsernameCaseMatchAttr())) {
                logger.debug("Adding '{}' to userAttrKeys", ldapSettings.getUsernameCaseMatchAttr());
                keys.add(ldapSettings.getUsernameCaseMatchAttr());
            }
        }

        ldapSettings.setUserAttrKeys(keys.toArray(new String[keys.size()]));
        // Group attribute keys are rebuilt from GROUP_ATTR_KEYS plus the memberOf name,
        // independently of the user list.
        keys = new ArrayList<>(Arrays.asList(CoreSettings.GROUP_ATTR_KEYS));
        keys.add(ldapSettings.getMemberOf());
        ldapSettings.setGroupAttrKeys(keys.toArray(new String[keys.size()]));
        // Nested group depth defaults to 3 when the LDAPNestedGroups flag is unset.
        ldapSettings.setNestedGroupsLevel(settings.getUndocFlagInt(CoreConstants.ServerUndoc.LDAPNestedGroups, 3));

        // StartTLS is enabled only when both the SSL and StartTLS switches are on.
        ldapSettings.setStartTLS(settings.isLdapUseSSL() && settings.isLdapUseStartTLS());

        return ldapSettings;
    }

    @Override
    public NtfSettings getNtfSettings() {
        return getNtfSettings(false);
    }

    @Override
    public NtfSettings getNtfSettings(boolean loadRecipients) {
        NtfSettings settings = new NtfSettings();
        populateSettings(settings);
        Set<ETXID> added = new HashSet<>();
        if (loadRecipients) {
            // The recipient info list is cleared first, so it holds only the entries built below.
            settings.getRecipientInfo().clear();
            if (settings.getRecipients() != null) {
                String[] recipients = settings.getRecipients().split(";");
                for (String recipient : recipients) {
                    if (recipient.trim().length() > 0) {
                        List<User> users = ugMapper.getUserByEmail(recipient);
                        User user = users.size()>0 ? users.get(0):null;
                        boolean duplicate = false;
                        if (user != null) {
                            if (added.contains(user.getId())) {
                                duplicate = true;
                            } else {
                                added.add(user.getId());
                            }
                        }
                        if (user == null) {
                            settings.getRecipientInfo().add(new NtfSettings.RecipientInfo(recipient, null, "en"));
                        } else if (duplicate) {
                            settings.getRecipientInfo().add(new NtfSettings.RecipientInfo(recipient, null, user.getLocale()));
                        } else {
                            settings.getRecipientInfo().add(new NtfSettings.RecipientInfo(recipient, user.getId(), user.getLocale()));
                        }
                    }
                }
            }
        }
        return settings;
    }

    /**
     * Reads every site configuration row into a key/value map and unmarshals it into the bean. For
     * ExtendedSettings each row is also passed to addUndocWithCheck. Returns the number of rows
     * read.
     */
    private int populateSettings(SettingsBase settings) {
        List<KeyValuePair> pairs = siteMapper.readSiteConfigKeyValuePair();
        Map<String, String> tmp = new HashMap<>();
        for (KeyValuePair pair : pairs) {
            tmp.put(pair.getKey(), pair.getValue());
        }
        BeanUtils.unMarshal(settings, tmp);

        //load extended settings from site_config directly
        if (settings instanceof ExtendedSettings) {
            for (KeyValuePair pair : pairs) {
                tmp.put(pair.getKey(), pair.getValue());
                ((ExtendedSettings) settings).addUndocWithCheck(pair.getKey(), pair.getValue());
            }
        }
        return pairs.size();
    }

    /**
     * Persists only the changed keys. Core settings still pass validate, but validateSettings,
     * audit entries, the cluster notification, the follow-up actions and the event are all left
     * out.
     */
    public void migrateSaveCoreSettings(SettingsBase settings) {
        SettingsBase oldSettings = null;
        if (settings instanceof CoreSettings) {
            validate((CoreSettings)settings);
            oldSettings = getCoreSettings();
        } else if (settings instanceof NtfSettings) {
            oldSettings = getNtfSettings();
        }
        saveSiteConfig(settings, oldSettings);
     }

    @Override
    public void saveCoreSettings(SettingsBase settings) {
        SettingsBase oldSettings = null;
        if (settings instanceof CoreSettings) {
            validate((CoreSettings)settings);
            oldSettings = getCoreSettings();
        } else if (settings instanceof NtfSettings) {
            oldSettings = getNtfSettings();
        }
        validateSettings(settings);
        if (!saveSiteConfig(settings, oldSettings)) {
            return;
        }

        if (oldSettings != null) {
            // Each changed property gets its own audit entry. Core settings names have no prefix,
            // other types get their short class name and a dot, and names accepted by
            // SettingsBase.ignore_audit are skipped.
            LogMessage message = settings instanceof NtfSettings ? LogMessage.NOTIFICATION_SETTINGS_CHANGED : LogMessage.SITE_SETTINGS_CHANGED;
            String prefix = settings instanceof CoreSettings ? "" : BeanUtils.getShortClassName(settings) + ".";
            for (String m : BeanUtils.getDiffForAudit(settings, oldSettings, true)) {
                if (!SettingsBase.ignore_audit(m)) {
                    core.audit().logEvent(message, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), null, prefix + m);
                }
            }
        }
        // The cluster notification carries only the first service name, so getServices must not be
        // empty. Follow-up actions run next, before the event carrying all services is published.
        core.notifyCluster(CoreConstants.ClusterNotification.CoreSettingsChanged, settings.getServices()[0].name());
        doActionsAfterCoreSettingChanges(settings, oldSettings);
        core.coreEventsService().publishEvent("/core/settings", new CoreSettingsChanged(EventType.CoreSettingsSaved, settings.getServices()));

    }

    /**
     * Extra checks for core settings marked for value validation. A client-connection proxy
     * containing a comma is rejected with HTTP 400. A non-empty default role id must resolve
     * through checkNotFound, and a built-in role is rejected with HTTP 403. Null settings pass.
     */
    private void validateSettings(SettingsBase settings) {
        if(settings == null){
            return;
        }
        if (settings.isValidateValue() && settings instanceof CoreSettings) {
            CoreSettings cs = (CoreSettings)settings;
            String proxy = cs.getProxyForClientConnections();
            if (proxy != null && proxy.contains(",")) {
                throw ApiErrors.invalidProxyServerValue.throwBusinessWithHttpError(400);
            }
            if(StringUtils.isNotEmpty(cs.getDefaultUserRoleId())){
                Role r = core.roles().getRole(cs.getDefaultUserRoleId(),true);
                checkNotFound(r, ApiErrors.notFoundRole,cs.getDefaultUserRoleId());
                if(isBuiltInRole(r)){
                    throw ApiErrors.notAllowBuildinRoleAsDefault.throwBusinessWithHttpError(403);
                }
            }
        }
    }

    /**
     * Runs side effects that depend on what changed against the stored baseline, so oldSettings
     * must be non-null and of the same type. A changed LDAP server wipes stored LDAP external
     * keys, but only when a server was set before. A custom CSS change rewrites the CSS file and
     * notifies the cluster. A license source change reinitialises the license provider, publishes
     * a usage event and sends RestartLicenseService to the cluster. Changed retention periods run
     * the matching cleanup at once.
     */
    private void doActionsAfterCoreSettingChanges(SettingsBase settings, SettingsBase oldSettings) {
        if(settings instanceof CoreSettings) {
            if(((CoreSettings)oldSettings).getLdapServer() != null
                    && ! ((CoreSettings)oldSettings).getLdapServer().equals(((CoreSettings)settings).getLdapServer())) {
                logger.info("LDAP Server change detected: core is wiping LDAP external keys");
                ugMapper.wipeExternalKeys();
            }

            if(((CoreSettings)settings).isCustomCSSChanged()) {
                saveCustomCssToFile((CoreSettings) settings);
                core.notifyCluster(CoreConstants.ClusterNotification.CustomCSSChanged, null);
            }

            if(((CoreSettings)settings).isLicenseSourceChanged()) {
                LicenseProviderFactory.getInstance().init(true, (CoreSettings) settings);
                core.coreEventsService().publishEvent("/core/stats", new CoreUserEvent(EventType.UILicenseUsageUpdated));
                core.notifyCluster(CoreConstants.ClusterNotification.RestartLicenseService, null);
            }

            if (((CoreSettings)settings).getRetentionReportingDays() != ((CoreSettings)oldSettings).getRetentionReportingDays()) {
                core.admin().cleanReport();
            }
            if (((CoreSettings)settings).getRetentionActivityLogDays() != ((CoreSettings)oldSettings).getRetentionActivityLogDays()) {
                core.admin().clearActivityLog();
            }
        } else if (settings instanceof NtfSettings) {
            // Messages are cleaned with the new limit only when expiry is on and the limit
            // changed; turning expiry on without changing the limit does nothing here.
            if (((NtfSettings)settings).isMessageExpires() && ((NtfSettings)settings).getMessageExpiresLimit() != ((NtfSettings)oldSettings).getMessageExpiresLimit()) {
                core.messages().cleanMessages(((NtfSettings)settings).getMessageExpiresLimit());
            }
        }
    }

    /**
     * True when either license flag differs by plain inequality or when
     * CoreUtils.equalsIgnoreCaseOrEmptyNull reports that the remote server names differ.
     */
    private boolean isLicenseServerSettingChanged(CoreSettings settings, CoreSettings oldSettings) {
        boolean localLicenseOld = oldSettings.isLocalLicense();
        boolean localLicenseNew = settings.isLocalLicense();

        boolean licenseServerOld = oldSettings.isLicenseServer();
        boolean licenseServerNew = settings.isLicenseServer();

        String remoteLicenseServerOld = oldSettings.getRemoteLicenseServer();
        String remoteLicenseServerNew = settings.getRemoteLicenseServer();

        boolean isLocalLicenseChanged = localLicenseOld != localLicenseNew ? true : false;
        boolean isLicenseServerChanged = licenseServerOld != licenseServerNew ? true : false;
        boolean isRemoteLicenseServerChanged = !CoreUtils.equalsIgnoreCaseOrEmptyNull(remoteLicenseServerOld, remoteLicenseServerNew);

        return isLocalLicenseChanged || isLicenseServerChanged || isRemoteLicenseServerChanged;
    }


    /**
     * Works out which license mode the requested source implies compared with the stored settings,
     * audits it, and registers or unregisters with a remote server. Switching to local gives
     * Master with the server flag or Local without it. Switching to remote gives Client only with
     * a non-empty server. Staying local reacts only to the server flag. Staying remote reacts to a
     * changed server name: Client, or Local when the name is now empty. Returns true only when a
     * mode was chosen; callers store that as licenseSourceChanged.
     */
    @Override
    @AllowOnlyWith(Permission.ManageLicenses)
    public boolean updateLicenseSource(Boolean local, Boolean server, String licenseServer) {
        CoreSettings oldSettings = core.admin().getCoreSettings();

        // Both names are trimmed and null becomes "", so the comparison below is null-safe and
        // ignores surrounding spaces and case; " Srv " and "srv" count as unchanged.
        String remoteServer = licenseServer == null ? "" : licenseServer.trim();
        String remoteServerOld = oldSettings.getRemoteLicenseServer() == null ? "" : oldSettings.getRemoteLicenseServer().trim();

        LogMessage logMessage = null;
        LicenseMode mode = null;

        // Example: with stored local false, a request with local false and server "" while a
        // server was stored takes the last branch and yields Local. A request matching both the
        // stored local and server flags yields no mode and returns false, with no audit entry.
        if (oldSettings.isLocalLicense() != local) {
            if (local) {
                if (server) {
                    mode = LicenseMode.Master;
                    logMessage = LogMessage.LS_MODE_SERVER;
                } else {
                    mode = LicenseMode.Local;
                    logMessage = LogMessage.LS_MODE_LOCAL;
                }
            }
            else {
                if (StringUtils.isNotEmpty(remoteServer)) {
                    mode = LicenseMode.Client;
                    logMessage = LogMessage.LS_MODE_CLIENT;
                }
            }
        } else if (local) {
            if (oldSettings.isLicenseServer() != server) {
                if (server) {
                    mode = LicenseMode.Master;
                    logMessage = LogMessage.LS_MODE_SERVER;
                } else {
                    mode = LicenseMode.Local;
                    logMessage = LogMessage.LS_MODE_LOCAL;
                }
            }
        } else {
            if (!remoteServer.equalsIgnoreCase(remoteServerOld)) {
                if(StringUtils.isNotEmpty(remoteServer)) {
                    mode = LicenseMode.Client;
                    logMessage = LogMessage.LS_MODE_CLIENT;
                } else {
                    mode = LicenseMode.Local;
                    logMessage = LogMessage.LS_MODE_LOCAL;
                }
            }
        }

        // Any current Client registration is dropped before a new one is made, so moving from one
        // remote server to another unregisters from the old one first. A registration failure
        // throws after the audit entry is written, before the callers here save settings.
        if (mode != null) {
            core.audit().logEvent(
                    logMessage,
                    SecurityContext.getCurrentUserId(),
                    SecurityContext.getCurrentUserIP(),
                    null,
                    remoteServer
            );
            LicenseProvider lp = LicenseProviderFactory.getInstance().getProvider();
            LicenseMode modeOld = lp.getMode();
            switch (mode) {
                case Local:
                case Master:
                    if(modeOld == LicenseMode.Client) {
                        unregisterLicenseServer();
                    }
                    break;
                case Client:
                    if(modeOld == LicenseMode.Client) {
                        unregisterLicenseServer();
                    }
                    registerLicenseServer(remoteServer);
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Switches between local and remote licensing without the mode logic of updateLicenseSource.
     * Choosing local always unregisters from a remote server first, then saves local mode and the
     * license-server flag if one is given. Choosing remote only changes the loaded copy, which is
     * not saved here, and reinitialises the provider with null settings when a remote server is
     * stored. A null isLocalLicense does nothing.
     */
    @AllowOnlyWith(Permission.ManageLicenses)
    public void changeLicenseType(Boolean isLocalLicense, Boolean isLicenseServer) {
        if (isLocalLicense != null && isLocalLicense) {
            // Server-source : unregister remote license server
            unregisterLicenseServer();

            CoreSettings coreSettings = getCoreSettings();
            coreSettings.setLocalLicense(true);
            if (isLicenseServer != null) {
                coreSettings.setLicenseServer(isLicenseServer);
            }
            saveCoreSettings(coreSettings);
        } else if (isLocalLicense != null && !isLocalLicense) {
            CoreSettings coreSettings = getCoreSettings();
            coreSettings.setLocalLicense(false);
            if (!StringUtils.isEmpty(coreSettings.getRemoteLicenseServer())) {
                LicenseProviderFactory.getInstance().init(true, null);
            }
        }
    }

    /**
     * Validates core settings before saving. When PAM prompts are marked as regular expressions,
     * each non-blank prompt must compile, and the compiler's message goes into the error.
     * Non-empty Server Manager and Dashboard base URLs must parse and pass
     * CoreUtils.isValidUrlPath. The welcome message body is limited to 500 characters.
     */
    private void validate(CoreSettings settings) {
        if (settings.getAuthType() == CoreSettings.AuthTypes.PAM && settings.isPamPasswordPromptRegexp()) {
            String regex;
            regex = settings.getPamPasswordPrompt();
            if (regex != null && regex.trim().length() != 0) {
                try {
                    Pattern.compile(regex);
                } catch (Exception e) {
                    throw ApiErrors.InvalidRegularExpression.throwBusiness(e.getMessage());
                }
            }
            regex = settings.getAuthPrompt();
            if (regex != null && regex.trim().length() != 0) {
                try {
                    Pattern.compile(regex);
                } catch (Exception e) {
                    throw ApiErrors.InvalidRegularExpression.throwBusiness(e.getMessage());
                }
            }
        }

        if (!StringUtils.isEmpty(settings.getServerManagerBaseURL())) {
            URL url = CoreUtils.parseURL(settings.getServerManagerBaseURL());
            if (url == null || !CoreUtils.isValidUrlPath(url)) {
                throw ApiErrors.InvalidServerManagerBaseUrl.throwBusiness(settings.getServerManagerBaseURL());
            }
        }
        if (!StringUtils.isEmpty(settings.getDashboardBaseURL())) {
            URL url = CoreUtils.parseURL(settings.getDashboardBaseURL());
            if (url == null || !CoreUtils.isValidUrlPath(url)) {
                throw ApiErrors.InvalidDashboardBaseUrl.throwBusiness(settings.getDashboardBaseURL());
            }
        }
        if (settings.getCustomWelcomeMessageBody() != null && settings.getCustomWelcomeMessageBody().length() > 500) {
            throw ApiErrors.MaxWelcomeMessageLength.throwBusiness(500);
        }
        // Each range check receives first the switch that governs its value. The launcher
        // detection timeout is passed true unconditionally, and the unlock delay depends on both
        // failed-login locking and automatic unlock. Ranges: DSCP 1 to 255, failed attempts 1 to
        // 99, unlock 1 to 600 minutes, inactivity limits 1 to 9999.
        checkValueRange(settings.isTerminateSuspended(), settings.getTerminateSuspendedDelay(), 1, Integer.MAX_VALUE, "terminateSuspendedDelayMinutes");
        checkValueRange(true, settings.getLaunchTimerSeconds(), 1, Integer.MAX_VALUE, "launcherDetectionTimeout");
        checkValueRange(settings.isQosEnabled(), settings.getDscpValue(), 1, 255, "dscpValue");
        checkValueRange(settings.isLockAfterFailedLogin(), settings.getLockAfterFailedLoginAttempts(), 1, 99, "lockAfterFailedLoginAttempts");
        checkValueRange(settings.isLockAfterFailedLogin() && settings.isAutomaticallyUnlock(), settings.getAutomaticallyUnlockAfterMinutes(), 1, 600, "automaticallyUnlockAfterMinutes");
        checkValueRange(settings.isLogoutAfterInactivity(), settings.getLogoutAfterInactivityMinutes(), 1, 9999, "logoutAfterInactivityMinutes");
        checkValueRange(settings.isDisableAfterInactivity(), settings.getDisableAfterInactivityDays(), 1, 9999, "disableAfterInactivityDays");
    }

    /**
     * Writes the settings bean as key/value rows, comparing against the marshalled baseline when
     * one is given, and returns whether anything was written. Without a baseline every non-null
     * property is written. For core settings the undoc flags are handled as one set after the
     * regular properties.
     */
    @Transactional
    public boolean saveSiteConfig(SettingsBase settings, SettingsBase oldSettings) {
        Map<String, String> data = BeanUtils.marshal(settings);
        Map<String, String> oldData = null;
        if (oldSettings != null) {
            oldData = BeanUtils.marshal(oldSettings);
        }
        boolean changed = false;
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (saveSiteConfig(data, oldData, entry)) {
                changed = true;
            }
        }
        if (settings instanceof CoreSettings) {
            Map<String, String> undocs = ((CoreSettings) settings).getUndocFlags();
            Map<String, String> oldUndocs = null;
            if (oldSettings != null) {
               oldUndocs = ((CoreSettings) oldSettings).getUndocFlags();
            }
            if (saveSiteConfigUndocs(undocs, oldUndocs)) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void saveSiteConfig(final String key, final String value) {
        Map.Entry<String,String> entry = new Map.Entry<String,String>() {
            public String getKey() {
                return key;
            }
            public String getValue() {
                return value;
            }
            public String setValue(String value) {
                return value;
            }
        };
        saveSiteConfig(entry);
    }

    /**
     * Replaces the stored undoc flags as a set. When the new map differs from the old, or there is
     * no old map, every row whose name matches "undoc%" is deleted and each new flag is written
     * again, so a flag dropped from the map disappears from the table. Returns false only when
     * both maps are non-null and equal. The new map must not be null when a rewrite happens.
     */
    private boolean saveSiteConfigUndocs(Map<String, String> undocs, Map<String, String> oldUndocs) {
        boolean undocsChanged = true;
        if(oldUndocs != null && undocs != null && undocs.equals(oldUndocs)){
            undocsChanged = false;
        }
        if(undocsChanged){
            siteMapper.deleteSiteConfigs("undoc%");
            for (Map.Entry<String, String> entry: undocs.entrySet()) {
                saveSiteConfig(entry);
            }
        }
        return undocsChanged;
    }

    /**
     * Upserts one row: an update is tried first, and an insert follows only when no row was
     * updated. Values longer than 512 characters are cut to 512, and the full value goes to the
     * warning log. A null value writes nothing, so an existing row is never cleared this way.
     */
    private void saveSiteConfig(Map.Entry<String, String> entry) {
        KeyValuePair tmp = new KeyValuePair(entry.getKey(), entry.getValue());
        if (tmp.getValue()!=null && tmp.getValue().length() > 512) {
            tmp.setValue(tmp.getValue().substring(0, 512));
            logger.warn("Setting " + tmp.getKey() + " too long and was truncated. Original value is " + entry.getValue());
        }
        if(tmp.getValue() != null) {
            if (siteMapper.updateSiteConfigKeyValuePair(tmp) == 0) {
                siteMapper.insertSiteConfigKeyValuePair(tmp);
            }
            // When a key has a parent in CoreSettings.AssociatedSettings and is being set to "1",
            // the parent key is upserted to "1" as well; setting the child to "0" leaves the
            // parent untouched.
            String parent = CoreSettings.AssociatedSettings.getParent(tmp.getKey());
            if (parent != null && "1".equalsIgnoreCase(tmp.getValue())) {
                tmp.setKey(parent);
                if (siteMapper.updateSiteConfigKeyValuePair(tmp) == 0) {
                    siteMapper.insertSiteConfigKeyValuePair(tmp);
                }
            }
        }else{
            logger.debug("ignored site config name {} value {}",tmp.getKey(),tmp.getValue());
        }
    }

    /**
     * Decides whether one marshalled property must be written. With no baseline it is always
     * written. Ordinary properties are written when the null-safe string comparison finds a
     * difference. The two encoded password properties are written only when the new value looks
     * encrypted and BeanUtils.equalEncryptedValue says it differs from the old one; they get their
     * own audit entry showing asterisks. Any other new value for them is skipped and counted as
     * unchanged.
     */
    private boolean saveSiteConfig(Map<String, String> data, Map<String, String> oldData, Map.Entry<String, String> entry) {
        if (oldData != null) {
            if (isEncodedProperty(entry.getKey())) {
                String name = entry.getKey();
                String value = data.get(name);
                String oldValue = oldData.get(name);
                if (BeanUtils.possibleEncryptedValue(value) && !BeanUtils.equalEncryptedValue(name, value, oldValue)) {
                    saveSiteConfig(entry);
                    core.audit().logEvent(LogMessage.SITE_SETTINGS_CHANGED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), null, BeanUtils.getAuditString(name, "******", "", true));
                    return true;
                }
            } else {
                if (!StringUtils.equals(data.get(entry.getKey()), oldData.get(entry.getKey()))) {
                    saveSiteConfig(entry);
                    return true;
                }
            }
        }  else {
            saveSiteConfig(entry);
            return true;
        }
        return false;
    }

    /**
     * Only the LDAP proxy password and SMTP password keys count as encoded.
     */
    private boolean isEncodedProperty(String key) {
        return "CoreSettings.ldapProxyUserPwd".equals(key)
                || "CoreSettings.smtpPwd".equals(key);
    }

    /**
     * Sends one test mail using the given, possibly unsaved, settings. Subject and body default to
     * "Test" and a fixed greeting, and the transport uses smtps when SSL is on. The transport is
     * closed even if sending fails. Any failure, including session or transport creation, is
     * logged with all nested messages and rethrown as IllegalArgumentException with the top
     * message.
     */
    @AllowOnlyWith(Permission.ManageCoreSettings)
    public void testEmailSettings(CoreSettings settings, String sendTo, String subject, String body) {
        try {
            subject = subject == null ? "Test" : subject;
            body = body == null ? "Hello! This is test email." : body;
            Session session = SmtpSender.createSession(settings);
            MailMessage message = new MailMessage(subject, body, sendTo);
            String protocol = settings.isSmtpSsl() ? "smtps" : "smtp";
            Transport transport = SmtpSender.getTransport(session, protocol, false);
            try {
                Message msg = message.toMessage(session, settings.getSmtpFrom());
                transport.sendMessage(msg, msg.getAllRecipients());
            } finally {
                transport.close();
            }
        } catch (Exception e) {
            logger.error("SMTP test failed: {}", ExceptionHelper.getAllMessages(e));
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public QueryResult<LogRecord> getAuditLog(Query query) {
        processLogFilter(query);
        int count = logMapper.countLogEvents(query);
        List<LogRecord> data;
        if (count == 0) {
            data = new ArrayList<>();
        }else {
            List<LogEvent> events = logMapper.loadLogEvents(query);
            data = new ArrayList<>(events.size());
            for (LogEvent event : events) {
                data.add(transform(event));
            }
        }
        return new QueryResult<>(count, data);
    }

    /**
     * Shared preparation for every audit-log query: text search, the language filter upper-cased
     * with EN as default, and the from_date/to_date range.
     */
    private void processLogFilter(Query query) {
        processTextFilters(query, LOG_TEXT_SEARCH);
        query.getQ().put("lang", query.getLang() == null ? "EN" : query.getLang().toUpperCase());
        parseDateRangeFilter(query,"from_date","to_date");
    }

    /**
     * load single audit log
     */
    @AllowOnlyWith(Permission.SMAccess)
    public LogRecord getAuditLogRecord(Query query) {
        processLogFilter(query);
        List<LogEvent> events = logMapper.loadLogEvents(query);
        return events.size()>0?transform(events.get(0)):null;
    }

    @Override
    public List<LogRecord> getAuditLogRecords(Query query) {
        processLogFilter(query);
        List<LogEvent> events = logMapper.loadLogEvents(query);
        List<LogRecord> data = new ArrayList<>(events.size());
        for (LogEvent event : events) {
            data.add(transform(event));
        }
        return data;
    }

    @AllowOnlyWith(Permission.SMAccess)
    public List<LogRecord> getAuditLogRecordsBatch(Query query) {
        processLogFilter(query);
        List<LogEvent> events = logMapper.loadLogEventsBatch(query);
        List<LogRecord> data = new ArrayList<>(events.size());
        for (LogEvent event : events) {
            data.add(transform(event));
        }
        return data;
    }

    @AllowOnlyWith(Permission.SMAccess)
    public int countAuditLogRecords(Query query) {
        processLogFilter(query);
        return logMapper.countLogEvents(query);
    }


    @AllowOnlyWith({Permission.Unrestricted,Permission.ManageLogEvents})
    public int deleteServerLogEvents(Query query) {
        processLogFilter(query);
        return logMapper.deleteServerLogEvents(query);
    }

    @AllowOnlyWith({Permission.Unrestricted,Permission.ManageLogEvents})
    public int deleteNodeLogEvents(Query query) {
        processLogFilter(query);
        return logMapper.deleteNodeLogEvents(query);
    }

    @Override
    public int deleteNodeLogEvents(Date endTime) {
        return logMapper.deleteAllLogEventsOlder(endTime,false);
    }


    /**
     * Streams audit log or session data as CSV and always closes the stream, even when the
     * permission check fails. An optional first line names the file. Page size and firstN are set
     * to 10000, and timestamps use the query's time zone, UTC by default. Columns are a
     * '|'-separated list, or all columns when null. Providers other than AuditLog and Sessions
     * write nothing beyond the optional line.
     */
    public void writeArchiveContent( Query query, String dataProvider, String columns, OutputStream os, String fileName) throws IOException {
        // Lines end with CR LF.
        final String EOL = "\r\n"; // EOL symbol for windows.
        int BUFFER_SIZE = 10000;

        if(fileName != null) {
            os.write(CsvSupport.escape("Saved to " + fileName + EOL).getBytes());
        }

        query.setPageSize(BUFFER_SIZE);
        query.setFirstN(BUFFER_SIZE);

        TimeZone tz = getTimeZone(query, "UTC");
        CoreConstants.GridProviderTypes type = CoreConstants.GridProviderTypes.valueOf(dataProvider);
        String[] cols = columns != null ? columns.split("\\|") : null;
        List<DataColumn> dataColumns = null;
        try {
            // Permission for the requested provider is checked against the caller's role after the
            // optional file line is written but before any data.
            if (!hasPermission(type, SecurityContext.get().getRole())) {
                throw ApiErrors.PermissionDenied.throwBusiness();
            }
            switch (type) {
                case AuditLog:
                    ETXID minId = null;
                    BeanAccessor accessor = null;
                    List<? extends Entity> data;
                    // Keyset paging: each batch is requested with minId set to the id of the last
                    // record written, starting from the string "null" because String.valueOf of a
                    // null id gives that. The loop ends on the first empty batch; with 25000 rows
                    // and batches of 10000 it writes three batches and stops on the fourth, empty
                    // one.
                    for (int i = 0; ; i++) {
                        query.setFilter("minId", String.valueOf(minId));
                        data = getAuditLogRecordsBatch(query);
                        if (data.size() == 0) {
                            break;
                        }
                        // The header comes from the first record of the first batch only. The
                        // column list and bean accessor are built once from the first record and
                        // reused for every later row, so all rows must share that record's type.
                        if (i == 0) {
                            // write column header
                            os.write(data.get(0).toColumnHeader(cols).getBytes());
                        }
                        for (Entity record : data) {
                            if (dataColumns == null) {
                                if (cols != null) {
                                    dataColumns = record.getDataColumns(cols);
                                } else {
                                    dataColumns = record.getDataColumns();
                                }
                            }
                            if (accessor == null) {
                                accessor = BeanUtils.createBeanAccessor(record);
                            }
                            os.write(BeanUtils.toCsvData(accessor, record, dataColumns, tz).getBytes());
                            minId = record.getId();
                        }
                        // Each batch is flushed before the next query, so output reaches the
                        // stream in step with the database reads.
                        os.flush();
                    }
                    break;
                // Sessions are exported from one getSessions call with the page size set above,
                // and formatted in UTC rather than the query's time zone.
                case Sessions:
                    List<? extends Entity> sdata = this.getSessions(query).getData();
                    flushColumnData(os,sdata,cols);
                default:;
            }
        } finally {
            if (os != null)
                os.close();
        }
    }

    /**
     * Writes a header and rows for a list already loaded; an empty list writes nothing, not even a
     * header. The column list and accessor come from the first record, and every row is formatted
     * in UTC.
     */
    private void flushColumnData(OutputStream os, List<? extends Entity> data, String[] columns) throws IOException {
        if(data.size() == 0){
            return;
        }
        BeanAccessor accessor = null;
        List<DataColumn> dataColumns = null;
        // write column header
        os.write(data.get(0).toColumnHeader(columns).getBytes());
        for (Entity record : data) {
            if (dataColumns == null) {
                if (columns != null) {
                    dataColumns = record.getDataColumns(columns);
                } else {
                    dataColumns = record.getDataColumns();
                }
            }
            if (accessor == null) {
                accessor = BeanUtils.createBeanAccessor(record);
            }
            os.write(BeanUtils.toCsvData(accessor, record, dataColumns, TimeZone.getTimeZone("UTC")).getBytes());
        }
        os.flush();
    }

    /**
     * Maps each audit record type code to its enum name for display; filled once by the static
     * block below.
     */
    private static Map<String, String> logTypeMessages = new HashMap<>();

    static {
        logTypeMessages.put(AuditRecordType.Debug.getCode(), AuditRecordType.Debug.name());
        logTypeMessages.put(AuditRecordType.Info.getCode(), AuditRecordType.Info.name());
        logTypeMessages.put(AuditRecordType.Warning.getCode(), AuditRecordType.Warning.name());
        logTypeMessages.put(AuditRecordType.Error.getCode(), AuditRecordType.Error.name());
        logTypeMessages.put(AuditRecordType.Fatal.getCode(), AuditRecordType.Fatal.name());
    }

    /**
     * Returns "-" for a null or empty code, the type name when the upper-cased code is a known
     * code, and the code unchanged otherwise, so an unrecognised type still shows.
     */
    private static String logTypeDecoder(String type) {
        if (type == null || type.length() == 0) {
            return "-";
        }
        String out = logTypeMessages.get(type.toUpperCase());
        return out == null ? type : out;
    }

    /**
     * Null, empty or whitespace-only text becomes "-", then Utils.removeDeleteFlag strips any
     * delete flag.
     */
    private String replaceBlank(String in) {
        in = in == null || in.length() == 0 || in.trim().length() == 0 ? "-" : in;
        // strip delete flags from the name
        in = Utils.removeDeleteFlag(in, true);
        return in;
    }

    /**
     * Turns a stored log event into a display record in which missing ids, names and numbers
     * become "-". The message is chosen in order. Message id 0 means a free-text event whose
     * message is used as is, or "" when null. Otherwise a missing meta message falls back to the
     * raw message, a meta message without '{' is used literally, and one with placeholders is
     * expanded by formatMessage.
     */
    private LogRecord transform(LogEvent event) {
        LogRecord record = new LogRecord();
        record.setId(event.getId());
        record.setDate(event.getEventTime());
        record.setType(logTypeDecoder(event.getType()));
        record.setTypeCode(event.getType());
        record.setSessionId(event.getSessionId() == null ? "-" : String.valueOf(event.getSessionId()));
        record.setUserId(event.getUserId() == null ? "-" : String.valueOf(event.getUserId()));
        record.setUserName(replaceBlank(event.getUserName()));
        record.setServerName(replaceBlank(event.getServerName()));
        record.setNodeName(replaceBlank(event.getNodeName()));
        record.setIp(replaceBlank(event.getIp()));
        record.setDisplayNumber(event.getDisplayNumber() == null ? "-" : String.valueOf(event.getDisplayNumber()));
        record.setSource(event.getSourceString());
        record.setObjectType(event.getLogObjectType());
        if ( event.getMessageId() == 0 ) {
            record.setMessageId("-");
            String message = event.getMessage();
            record.setMessage(message == null ? "" : message );
        } else {
            if (event.getMetaMessage() == null) {
                record.setMessageId(String.valueOf(event.getMessageId()));
                record.setMessage(event.getMessage());
            } else {
                record.setMessageId(String.valueOf(event.getMessageId()));
                if (event.getMetaMessage().indexOf('{') == -1) {
                    record.setMessage(event.getMetaMessage());
                } else {
                    record.setMessage(formatMessage(event));
                }
            }
        }
        // objectId is read after the message is formatted because getVar may fill a Node event's
        // missing object id from its node id; read earlier, such events would show "-".
        record.setObjectId(event.getObjectId() == null ? "-" : String.valueOf(event.getObjectId()));
        return record;
    }

    /**
     * Matches placeholders such as {1}, {12} or {3:2}: digits, then optionally a colon and at most
     * one digit. The captured group is the text inside the braces, for example "3:2".
     */
    private static final String PARAMETER_REPLACE_PATTERN = "\\{(\\d+:?\\d?)\\}";

    /**
     * Replaces every placeholder in the meta message with its value from getVar. quoteReplacement
     * keeps any '$' or '\' in a value literal instead of letting it be read as a group reference.
     * With no placeholder, or if formatting throws, the meta message is returned unchanged.
     */
    private String formatMessage(LogEvent event) {
        try {
            Matcher m = PatternFactory.get(PARAMETER_REPLACE_PATTERN).matcher(event.getMetaMessage());
            boolean result = m.find();
            StringBuffer sb = new StringBuffer();
            if (result) {
                do {
                    m.appendReplacement(sb, Matcher.quoteReplacement(getVar(event, m.group(1))));
                    result = m.find();
                } while (result);
                m.appendTail(sb);
                return sb.toString();
            } else {
                return event.getMetaMessage();
            }
        } catch (Exception e) {
            logger.warn("Can't format activity log message: {}", e);
            return event.getMetaMessage();
        }
    }

    /**
     * Resolves one placeholder. The part before a colon selects the source: 1 the numeric
     * parameter, 2 the string parameter, 3 the referenced object's name, 4 the object id, 5 the
     * free message, and 6 or more an entry of the params array at index minus 6, so {6} reads
     * params[0]. Missing values give "-" for 1, 2, 4 and 5 and "" for params, as does a
     * non-numeric or out-of-range index. decodeParamStr runs before any lookup.
     */
    private String getVar(LogEvent event, String varName) {
        event.decodeParamStr();
        String[] parts = PatternFactory.get(":").split(varName);
        if ( "1".equals(parts[0])) {
            return event.getParamLong() == null ? "-" : String.valueOf(event.getParamLong());
        } else if ( "2".equals(parts[0])) {
            return event.getParamStr() == null ? "-" : event.getParamStr();
        } else if ( "3".equals(parts[0])) {
            String objName = null;
            // For source 3 the name comes from the field matching the event's object type. A Node
            // event without an object id takes its node id as object id, as a side effect.
            LogObjectType logObjectType = event.getLogObjectType();
            if (logObjectType!=null){
                switch (logObjectType){
                    case Profile:
                        objName=event.getXappObjName();
                        break;
                    case Node:
                        objName=event.getNodeObjName();
                        if (event.getObjectId() == null) {
                            event.setObjectId(event.getNodeId());
                        }
                        break;
                    case User:
                        objName=event.getUserObjName();
                        break;
                    case Group:
                        objName=event.getGroupObjName();
                        break;
                    case NodeGroup:
                        objName = event.getNodeGroupObjName();
                        break;
                    case LicenseConsumer:
                        objName = event.getLicenseConsumerObjName();
                        break;
                }
            }
            // strip delete flags from the name
            objName = Utils.removeDeleteFlag(objName, true);
            // Without a typed name the alternative object name is used. If that is null too, the
            // part after the colon is resolved as another placeholder: {3:2} shows the string
            // parameter when the object name is unknown, and {3} shows "".
            if (objName==null){
                objName = event.getObjectNameAlt();
            }
            return objName == null ? (parts.length > 1 ? getVar(event, parts[1]) : "") : objName;
        } else if ( "4".equals(parts[0])) {
            return event.getObjectId() == null? "-" : String.valueOf(event.getObjectId());
        } else if ( "5".equals(parts[0])) {
            return event.getMessage() == null? "-" : event.getMessage();
        } else {
            try {
                if (event.getParams() == null) {
                    return "";
                }
                int index = Integer.valueOf(parts[0]);
                return event.getParams()[index - 6];
            } catch (Exception e) {
                return "";
            }
        }
    }

    /**
     * Returns a sorted, paged copy of the provider's licenses; count and daysLeft sort as numbers
     * rather than strings. The "total" summary is the number of licenses before paging, or 0 when
     * the provider returns null. The list is copied, so sorting leaves the provider's list in its
     * order.
     */
    @Override
    @AllowOnlyWith( {Permission.SMAccess,Permission.ManageLicenses})
    public QueryResult<LicenseData> getLicenses(Query query) {
        if (query!=null && ("count".equalsIgnoreCase(query.getSortColumn()) || "daysLeft".equalsIgnoreCase(query.getSortColumn()))) {
            query.setSortAsString(false);
        }
        List<LicenseData> licenses = LicenseProviderFactory.getInstance().getProvider().getLicenses();
        int total = 0;
        if (licenses != null) {
            total= licenses.size();
        }
        QueryResult<LicenseData> result = createGridData(query, GridsConfig.Licenses, licenses, true);
        result.addSummary("total", total);
        return result;
    }

    /**
     * The non-greedy pattern removes each signature element of the license text separately; a null
     * result stays null.
     */
    @AllowOnlyWith(Permission.ManageLicenses)
    public LicenseData getLicenseInfo(ETXID licenseId) {
        LicenseData ld = LicenseProviderFactory.getInstance().getProvider().getLicenseInfo(licenseId);
        if(ld != null) {
            ld.setLicense(ld.getLicense().replaceAll("<signature>(.+?)</signature>", ""));
        }
        return ld;
    }

    /**
     * Adds a license from its XML text and refreshes the cached license type from the provider's
     * getLicense summary. Malformed XML gives InvalidLicense. Errors that are already business API
     * errors are rethrown unchanged by rethrowBusinessApiError, a database integrity violation
     * means the license already exists, and anything else gives InvalidLicense. The
     * settings-changed event is published whether or not adding succeeded.
     */
    @Override
    @AllowOnlyWith(Permission.ManageLicenses)
    public LicenseData addLicense(String licenseXml) {
        LicenseData licenseData;
        try {
            licenseData = LicenseProviderFactory.getInstance().getProvider().addLocalLicense(licenseXml);
            LicenseData.Type licenseType = LicenseProviderFactory.getInstance().getProvider().getLicense().getType();
            core.getSettings().setLicenseType(licenseType);
        } catch (UnmarshalException ue) {
            logger.error("Can't add license, invalid license format");
            throw ApiErrors.InvalidLicense.throwBusiness((Object) ue);
        } catch (Exception e) {
            ApiErrors.rethrowBusinessApiError(e);
            if (ExceptionHelper.isIntegrity(e)) {
                logger.error("Can't add license, license already exist");
                throw ApiErrors.LicenseExist.throwBusiness((Object) e);
            } else {
                logger.error("Can't add license", e);
                throw ApiErrors.InvalidLicense.throwBusiness((Object) e);
            }
        } finally {
            core.coreEventsService().publishEvent("/user", new CoreUserEvent(EventType.CoreSettingsChanged));
        }
        return licenseData;
    }

    /**
     * Switches to a remote license server. The URL must give scheme, host and an explicit port
     * with nothing after the port; a URL without a port or with a path is rejected. The mode
     * change and registration happen before the settings are saved, so a failed registration
     * leaves the stored settings as they were.
     */
    @AllowOnlyWith(Permission.ManageLicenses)
    public void addLicenseServer(String licenseServer) {
        URL url = CoreUtils.parseURL(licenseServer);
        if (url == null || StringUtils.isNotEmpty(url.getPath()) || url.getPort() == -1) {
            throw ApiErrors.LicenseServerInvalidUrl.throwBusiness(licenseServer);
        }
        CoreSettings settings = getCoreSettings();
        settings.setRemoteLicenseServer(licenseServer);
        settings.setLocalLicense(false);
        boolean changed = updateLicenseSource(settings.isLocalLicense(), settings.isLicenseServer(), licenseServer);
        settings.setLicenseSourceChanged(changed);
        saveCoreSettings(settings);
    }

    /**
     * Registration steps run in order, and each can abort. Building the client checks the URL and
     * resolves the host. The remote core version must be readable and not older than this core.
     * The provider must then accept the registration, with an AlreadyRegistered result counting as
     * success. On success the remote version is stored under CoreSettings.licenseServerVersion.
     */
    private void registerLicenseServer(String licenseServer) {
        LicenseClient licenseClient = createLicenseClient(licenseServer);

        VersionNumber version = getVersionNumberRemote(licenseClient.getLicenseServer());
        if (version == null) {
            throw ApiErrors.LicenseServerNotReachable.throwBusiness(licenseClient.getLicenseServer());
        }
        checkVersionCompatability(version);

        logger.debug("Try to register to License server {}", licenseClient.getLicenseServer());
        Result result = LicenseProviderFactory.getInstance().getProvider().registerRemote(licenseClient);
        if (result.isError() && result.getError() != Result.Error.AlreadyRegistered) {
            logger.warn("Switch to License server {} fail - {} {}", licenseClient.getLicenseServer(), result.getError(), result.getMessage());
            throw ApiErrors.LicenseServerNotAvailable.throwBusiness(result.getError());
        }
        logger.debug("Registered to License server {}", licenseClient.getLicenseServer());
        saveSiteConfig("CoreSettings.licenseServerVersion", version.toString());
    }

    /**
     * Only a client-mode provider has a remote registration, and its first license's host names
     * the server to unregister from. A failed unregister is only logged, and the stored license
     * server version is cleared in every case.
     */
    private void unregisterLicenseServer() {
        // Client-source : unregister from the remote license server
        LicenseProvider lp = LicenseProviderFactory.getInstance().getProvider();
        if (lp instanceof ClientLicenseProvider) {
            LicenseData licenseData = lp.getFirstLicense();
            if (licenseData != null) {
                LicenseClient licenseClient = createLicenseClient(licenseData.getHost());
                licenseClient.setLicenseDataId(licenseData.getId());
                Result result = LicenseProviderFactory.getInstance().getProvider().unregisterRemote(licenseClient);
                if (!result.isError()) {
                    logger.debug("Unregistered from License server {}", licenseClient.getLicenseServer());
                } else {
                    logger.warn("Unregistered from License server {} fail - {} {}", licenseClient.getLicenseServer(), result.getError(), result.getMessage());
                }
            }
        }
        saveSiteConfig("CoreSettings.licenseServerVersion", "");
    }

    /**
     * Builds the registration record after the same URL rule as addLicenseServer; the host must
     * resolve through DNS, otherwise LicenseServerNotReachable is thrown. The record describes
     * this site: its https base URL for /admin trimmed by CoreUtils.trimUrl, the cluster hosts,
     * the site id and this server's name in the cluster.
     */
    private LicenseClient createLicenseClient(String licenseServer) {
        URL url = CoreUtils.parseURL(licenseServer);
        if (url == null || StringUtils.isNotEmpty(url.getPath()) || url.getPort() == -1) {
            throw ApiErrors.LicenseServerInvalidUrl.throwBusiness(licenseServer);
        }
        InetAddress address = null;
        try {
            address = InetAddress.getByName(url.getHost());
        } catch (UnknownHostException e) {
            //  handled below
        }
        if (address == null) {
            throw ApiErrors.LicenseServerNotReachable.throwBusiness(licenseServer);
        }
        String host = ServerURL.getBaseURL(ServerFactory.getInstance().getServerSettings(), "/admin",
                CoreConstants.SCHEME.https);
        host = CoreUtils.trimUrl(host);
        LicenseClient licenseClient = new LicenseClient();
        licenseClient.setHost(host);
        licenseClient.setLicenseServer(licenseServer.trim());
        licenseClient.setClusterHosts(CoreUtils.getClusterHosts());
        licenseClient.setSiteId(getSiteId());
        licenseClient.setNameInCluster(ServerMain.getInstance().getServerNameInCluster());
        return licenseClient;
    }

    /**
     * Compares versions with the beta and build parts cleared on both objects, in place. The
     * remote server must be at least as new as this core: a 13.1 core against a 12.5 server
     * throws, reporting "13.1" and "12.5", while a 13.1 or newer server passes.
     */
    private void checkVersionCompatability(VersionNumber targetVersion) {
        VersionNumber ourVersionNumber = CoreUtils.getCoreVersion();

        ourVersionNumber.clearBeta();
        ourVersionNumber.clearBuild();

        if (targetVersion != null) {
            targetVersion.clearBeta();
            targetVersion.clearBuild();
        }

        if (ourVersionNumber.compare(targetVersion) > 0) {
            throw ApiErrors.IncompatiableSiteLicenseServerVersion
                    .throwBusiness(ourVersionNumber.getMajor() + "." + ourVersionNumber.getMinor(),
                            targetVersion.getMajor() + "." + targetVersion.getMinor());
        }
    }

    /**
     * Any failure to fetch the remote version is logged and returned as null, which
     * registerLicenseServer treats as unreachable.
     */
    private VersionNumber getVersionNumberRemote(String serverUrl) {
        VersionNumber version = null;
        try {
            version = TransportFactory.get().getCoreVersion(serverUrl);
        } catch (Exception e) {
            logger.error("error", e);
        }
        return version;
    }

    /**
     * Clears the remote license server and saves. When licensing is remote, updateLicenseSource
     * moves the mode to Local and unregisters from the old server first.
     */
    @AllowOnlyWith(Permission.ManageLicenses)
    public void removeLicenseServer(String licenseServer) {
        CoreSettings settings = getCoreSettings();
        settings.setRemoteLicenseServer(null);
        boolean changed = updateLicenseSource(settings.isLocalLicense(), settings.isLicenseServer(), null);
        settings.setLicenseSourceChanged(changed);
        saveCoreSettings(settings);
    }

    /**
     * Returns the provider's first license; in client mode its version is replaced by the remote
     * server's version cut to two parts by CoreUtils.trimVersion.
     */
    @AllowOnlyWith(Permission.APICoreSettingRead)
    public LicenseData getLicenseInfo(CoreConstants.LicenseProvider provider) {
        LicenseProvider lp = LicenseProviderFactory.getInstance().getProvider();
        LicenseData licenseData = lp.getFirstLicense();
        if (lp instanceof ClientLicenseProvider) {
            String version = lp.obtainLicenseServerVesion();
            version = CoreUtils.trimVersion(version, 2);
            licenseData.setVersion(version);
        }
        return licenseData;
    }

    /**
     * Returns the id of the first license on the default-sorted first page, or null when there is
     * none.
     */
    @AllowOnlyWith(Permission.APICoreSettingRead)
    public ETXID getLicenseId(String licenseServer) {
        Query query = new Query();
        QueryResult<LicenseData> licenses = getLicenses(query);
        if (licenses != null) {
            List<LicenseData> licenseDataList = licenses.getData();
            if (licenseDataList != null && licenseDataList.size() > 0) {
                for (LicenseData licenseData : licenseDataList) {
                    return licenseData.getId();
                }
            }
        }
        return null;
    }

    /**
     * After removal the cached license type is refreshed; the settings-changed event is published
     * even when removal fails.
     */
    @Override
    @AllowOnlyWith(Permission.ManageLicenses)
    public void removeLicense(ETXID licenseId) {
        try {
            LicenseProviderFactory.getInstance().getProvider().removeLicense(licenseId);
            LicenseData.Type licenseType = LicenseProviderFactory.getInstance().getProvider().getLicense().getType();
            core.getSettings().setLicenseType(licenseType);
        } finally {
            core.coreEventsService().publishEvent("/user", new CoreUserEvent(EventType.CoreSettingsChanged));
        }
    }

    /**
     * Available count of the provider's dynamic-allocation license.
     */
    @Override
    public int getLicenseAvailable() {
        return LicenseProviderFactory.getInstance().getProvider().getLicense(AllocationType.Dynamic).getAvailable();
    }

    /**
     * Available count of the installed license.
     */
    public int getLocalLicenseAvailable() {
        return LicenseProviderFactory.getInstance().getProvider().getInstalledLicense().getAvailable();
    }

    /**
     * Returns license consumers sorted and paged in memory. The "static" summary is the sum of
     * allocations of Static consumers over all consumers, not only the page. When
     * showClusterMembers is "1", the mapper expands the list into cluster members. The list is
     * sorted in place, without a copy.
     */
    public QueryResult<LicenseConsumer> getLicenseConsumer(Query query) {
        List<LicenseConsumer> consumers = LicenseProviderFactory.getInstance().getProvider().getLicenseConsumers();
        String showClusterMembers = query.getFilter("showClusterMembers");
        List<LicenseConsumer> expandedConsumers = null;
        int allocated = 0;
        if (consumers != null) {
            for (LicenseConsumer consumer : consumers) {
                if (consumer.getType() == AllocationType.Static) {
                    allocated += consumer.getAllocated();
                }
            }
            if("1".equals(showClusterMembers)) {
                expandedConsumers = adminMapper.expandClusterConsumers(consumers);
            }
        }

        if (expandedConsumers == null) {
            expandedConsumers = consumers;
        }

        QueryResult<LicenseConsumer> result = createGridData(query, GridsConfig.Consumer, expandedConsumers, false);
        result.addSummary("static", allocated);
        return result;
    }

    @AllowOnlyWith(Permission.ManageLicenses)
    public LicenseConsumer getLicenseConsumer(ETXID id) {
        return LicenseProviderFactory.getInstance().getProvider().getLicenseConsumer(id);
    }

    @Override
    public void untouchLicenseConsumer(LicenseClient licenseClient) {
        adminMapper.untouchLicenseConsumer(licenseClient.getHost(), licenseClient.getSiteId());
    }

    @AllowOnlyWith(Permission.ManageLicenses)
    public void updateLicenseConsumer(LicenseConsumer consumer) {
        LicenseProviderFactory.getInstance().getProvider().updateLicenseConsumer(consumer);
    }

    @Override
    public void allocateLicenses(LicenseConsumer licenseConsumer) {
        LicenseProviderFactory.getInstance().getProvider().allocateLicenses(licenseConsumer);
    }

    @AllowOnlyWith(Permission.ManageLicenses)
    public void removeLicenseConsumer(ETXID id) {
        LicenseProviderFactory.getInstance().getProvider().removeLicenseConsumer(id);
    }

    /**
     * The default runtime version from core settings is passed to the runtime list query as extra
     * parameter 1, and the result is paged in memory.
     */
    @AllowOnlyWith({Permission.SMAccess, Permission.ManageNode})
    public QueryResult<RuntimeGuiItem> getPackages(Query q) {
        processSortColumn(q);
        q.setExtraQueryStringParam1(core.admin().getCoreSettings().getDefaultRunTimeVersion());
        return InMemoryPager.getPage(q,rtmapper.getRuntimeGUIList(q));
    }

    /**
     * Returns the database properties held by DatabaseModule.
     */
    @AllowOnlyWith (Permission.SMAccess)
    public Properties getDBSettings() {
        return DatabaseModule.getDbProperties();
    }

    /**
     * A ReportingEngine is obtained from the injector on each call rather than kept in a field;
     * the same holds for the raw-data methods below.
     */
    @Override
    @AllowOnlyWith({Permission.SMAccess, Permission.APIReportsRead })
    public Report loadReport(ReportQuery query) {
        ReportingEngine engine = GuiceInjector.get().getInstance(ReportingEngine.class);
        return engine.loadReport(query);

    }
    @AllowOnlyWith({Permission.SMAccess, Permission.APIReportsRead})
    public int countReportRawData(ReportQuery query) {
        ReportingEngine engine = GuiceInjector.get().getInstance(ReportingEngine.class);
        return engine.countRawData(query);
    }

    @Override
    @AllowOnlyWith({Permission.SMAccess, Permission.APIReportsRead})
    public List<SessionEvent> loadReportRawData(ReportQuery query, int pageSize, ETXID firstSessionId) {
        ReportingEngine engine = GuiceInjector.get().getInstance(ReportingEngine.class);
        return engine.loadRawData(query, pageSize, firstSessionId);
    }

    /**
     * The isPremium filter follows the current license type, and deleted users are excluded. Total
     * hours over the adjusted date range are computed first and passed as the totalHours filter,
     * so the list query depends on that order. The count uses the same filters.
     */
    @Override
    public QueryResult<TopUser> getReportTopUsers(Query query) {
        LicenseSummary licenseSummary = LicenseProviderFactory.getInstance().getProvider().getLicense();
        LicenseData.Type licenseType = licenseSummary.getType();

        if (licenseType.isPremium()) {
            query.setFilter("isPremium", "true");
        } else {
            query.setFilter("isPremium", "false");
        }
        adjustDateRangeFilter(query);
        query.setFilter("excludeDeleted", "true");
        Integer totalHours = rMapper.getReportTotalHours(query);
        query.setFilter("totalHours", String.valueOf(totalHours));
        List<TopUser> topUsers = rMapper.getReportTopUsers(query);
        return new QueryResult<TopUser>(rMapper.countReportTopUsers(query), topUsers);
    }

    /**
     * Builds a status report for one node. An unknown or disabled node returns early with a text
     * message, and a disconnected one with TXPM's status and connection error. Otherwise a
     * ServerReport request is sent with a 30-second reply timeout, but the wait here is at most 10
     * seconds. A report reply becomes report data and header, and any other reply gives
     * Reconnecting with its reply code. A timeout gives Disconnected with ": request timed out"
     * added to the TXPM status, or "Request timed out" when there is none.
     */
    public NodeStatusReport getNodeReport (ETXID nodeId){
        Node node = core.nodes().getNode(nodeId);

        if(node == null) {
            return new NodeStatusReport("Cannot find node with id "+ nodeId);
        }

        if(!node.isEnabled()){
            return new NodeStatusReport("This node is disabled");
        }

        if(!TXPMService.getInstance().isConnected(node)){
            String status =  TXPMService.getInstance().getStatusString(node);
            NodeStatusReport ret = new NodeStatusReport(NodeStatusReport.ConnectionState.Disconnected, status);
            ret.setConnectionError(TXPMService.getInstance().getConnectionError(node));
            return  ret;
        }

        TXPMReplyFuture<TXPMReply> future = core.getCoreNodesApi().executeTXPM(QueryType.ServerReport, node).setReplyTimeout(30000L).run();
        try{
            TXPMReply r = future.getOrFail(10, TimeUnit.SECONDS);
            if (r instanceof TXPMReportReply) {
                TXPMReportReply report = (TXPMReportReply)r;
                NodeStatusReport ret = new NodeStatusReport();
                ret.setReportData(report.getReportData());
                ret.setReportHead(report.getReportHeader());
                return ret;
            }else{
                return new NodeStatusReport(NodeStatusReport.ConnectionState.Reconnecting, r.getReplyCode().toString());
            }
        }catch( TXPMTimeoutException t){
            String status =  TXPMService.getInstance().getStatusString(node);
            if(status == null){
                status = "Request timed out";
            }else{
                status = status + ": request timed out";
            }
            NodeStatusReport ret = new NodeStatusReport(NodeStatusReport.ConnectionState.Disconnected, status);
            ret.setConnectionError(TXPMService.getInstance().getConnectionError(node));
            return ret;
        }
    }

    /**
     * Reports whether the JAAS configuration loaded and, if so, the keytab and principal of the
     * Krb5LoginModule entry under ETXKerberosLogin, with the last such entry winning. The
     * configuration is read inside doPrivileged; errors are logged and the result keeps only the
     * configured flag.
     */
    @AllowOnlyWith(Permission.SMAccess)
    public KerberosSettings getKerberosSettings() {
        KerberosSettings kerberosSettings = new KerberosSettings();
        JAASConfig js = new JAASConfig();
        kerberosSettings.setConfigured(js.load(true));
        if (kerberosSettings.isConfigured()) {
            try {
                Configuration config = AccessController.doPrivileged(new PrivilegedAction<Configuration>() {
                    @Override
                    public Configuration run() {
                        return Configuration.getConfiguration();
                    }
                });
                AppConfigurationEntry [] entries = config.getAppConfigurationEntry("ETXKerberosLogin");
                for (AppConfigurationEntry entry: entries) {
                    if (entry.getLoginModuleName().contains("Krb5LoginModule")) {
                        kerberosSettings.setKeyTabFileLocation((String)entry.getOptions().get("keyTab"));
                        kerberosSettings.setKerberosServiceName((String)entry.getOptions().get("principal"));
                    }
                }
            } catch (Exception e) {
                logger.error("Can't load JAAS configuration", e);
            }
        }
        return kerberosSettings;
    }

    /**
     * First stored value for the name, or "" when there is none.
     */
    public String readSiteConfig(String name) {
        List<String> values = siteMapper.readSiteConfigValues(name);
        return values.size()>0 ? values.get(0):"";
    }

    /**
     * Site id cache shared by all instances. The first call reads it and later calls return the
     * cached value, including "" when the row was missing; nothing in this class resets it.
     */
    private static String siteId = null;

    @Override
    public String getSiteId() {
        if (siteId == null) {
            siteId = readSiteConfig("SiteId");
        }
        return siteId;
    }

    /**
     * Any SCP failure, checked or not, is wrapped as SshGeneral.
     */
    @Override
    @AllowOnlyWith(Permission.ManageNode)
    public void scpUpload(String login, String password, String host, int port, String src, String dst, ScpOption... options){
        try {
            Scp.upload(login, password, host, port, src, dst, options);
        } catch(Exception e) {
            throw ApiErrors.SshGeneral.throwBusiness(e);
        }
    }

    /**
     * Same wrapping as scpUpload, for downloads.
     */
    @Override
    @AllowOnlyWith(Permission.ManageNode)
    public void scpDownload(String login, String password, String host, int port, String src, String dst, ScpOption... options){
        try {
            Scp.download(login, password, host, port, src, dst, options);
        } catch(Exception e) {
            throw ApiErrors.SshGeneral.throwBusiness(e);
        }
    }

    /**
     * Creates a session for the connection and clears the password on the returned object, so the
     * credential is not sent back to the caller.
     */
    @Override
    @AllowOnlyWith(Permission.ManageNode)
    public TtyConnection sshOpen(TtyConnection connection) {
        SshSessionFactory.getInstance().createSession(connection);
        connection.setPassword(null);
        return connection;
    }

    /**
     * Returns the live connection for the id, or null when no session is open.
     */
    @AllowOnlyWith(Permission.ManageNode)
    public TtyConnection sshGetActive(ETXID connectionId) {
        SshSession session = SshSessionFactory.getInstance().getSession(connectionId);
        return session==null?null:session.getConnection();
    }

    /**
     * Sends input to an open session; a missing session raises SshSessionClosed.
     */
    @Override
    @AllowOnlyWith(Permission.ManageNode)
    public void sshCommand(ETXID connectionId, String input) {
        SshSession session = SshSessionFactory.getInstance().getSession(connectionId);
        if(session!=null){
            session.command(input);
        } else {
            throw ApiErrors.SshSessionClosed.throwBusiness();
        }
    }

    /**
     * Returns the session's update for updateId; a missing session raises SshSessionClosed.
     */
    @Override
    @AllowOnlyWith(Permission.ManageNode)
    public TtyData sshGetUpdate(ETXID connectionId, long updateId) {
        SshSession session = SshSessionFactory.getInstance().getSession(connectionId);
        if(session!=null){
            return session.getUpdate(updateId);
        } else {
            throw ApiErrors.SshSessionClosed.throwBusiness();
        }
    }

    @Override
    @AllowOnlyWith(Permission.ManageNode)
    public void sshClose(ETXID connectionId) {
        SshSessionFactory.getInstance().closeSession(connectionId);
    }

    /**
     * Rewrites the custom CSS file from its template, line by line. For each key found in a line,
     * everything from the key's first occurrence to the end of the line is replaced by the mapped
     * value followed by ';', and several keys may change the same line in map order. Example: the
     * line "  a: b;" with key "a" and value "c" becomes "  c;". Each line is flushed as it is
     * written.
     */
    public void generateCustomCss(Map<String, String> csspropval){
        String customCssTemplate = core.fileDepot().getCustomCssPath("etx_custom.template");
        String customCss = core.fileDepot().getCustomCssPath("etx_custom.css");

        try(BufferedReader bufferedReader = new BufferedReader(new FileReader(customCssTemplate)); BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(customCss));) {
            logger.debug("Reading etx_custom.template : {}", customCssTemplate);
            String s = "";
            while((s=bufferedReader.readLine())!=null){
                for (Map.Entry<String, String> entry : csspropval.entrySet()) {
                    if (s.contains(entry.getKey())) {
                        s = s.replace(s.substring(s.indexOf(entry.getKey())), entry.getValue() + ";");
                        logger.debug("New custom css property: [{}]", s);
                    }
                }
                bufferedWriter.write(s);
                bufferedWriter.newLine();
                bufferedWriter.flush();
            }
        }catch (FileNotFoundException e){
            logger.error("Fail to open etx_custom.template file for reading.");
            e.printStackTrace();
        }catch (IOException e) {
            logger.error("Fail to open {} or {} for reading.", customCssTemplate, customCss);
            e.printStackTrace();
        }finally {
            logger.info("Custom CSS file created/updated: {}", customCss);
        }
    }

    /**
     * Copies colors from the map into core settings, comparing each case-insensitively with the
     * stored value, and saves only if at least one differs. Saving with customCSSChanged set makes
     * the follow-up step of saveCoreSettings write the CSS file and notify the cluster. A color
     * missing from the map counts as a change to null unless the stored value is also null.
     */
    public void saveCustomCssToCoreSettings(Map<String, String> customCss){
        try {
            CoreSettings coreSettings = getCoreSettings();

            String primaryColor = customCss.get(CoreConstants.CUSTOMCSS.primaryColor.getPrefix());
            if (!StringUtils.equalsIgnoreCase(primaryColor, coreSettings.getPrimaryColor())) {
                coreSettings.setPrimaryColor(primaryColor);
                coreSettings.setCustomCSSChanged(true);
            }

            String selectedItemColor = customCss.get(CoreConstants.CUSTOMCSS.selectedItemColor.getPrefix());
            if (!StringUtils.equalsIgnoreCase(selectedItemColor, coreSettings.getSelectedItemColor())) {
                coreSettings.setSelectedItemColor(selectedItemColor);
                coreSettings.setCustomCSSChanged(true);
            }

            String selectedItemMarkerColor = customCss.get(CoreConstants.CUSTOMCSS.selectedItemMarkerColor.getPrefix());
            if (!StringUtils.equalsIgnoreCase(selectedItemMarkerColor, coreSettings.getSelectedItemMarkerColor())) {
                coreSettings.setSelectedItemMarkerColor(selectedItemMarkerColor);
                coreSettings.setCustomCSSChanged(true);
            }

            String hoverMarkerColor = customCss.get(CoreConstants.CUSTOMCSS.hoverMarkerColor.getPrefix());
            if (!StringUtils.equalsIgnoreCase(hoverMarkerColor, coreSettings.getHoverMarkerColor())) {
                coreSettings.setHoverMarkerColor(hoverMarkerColor);
                coreSettings.setCustomCSSChanged(true);
            }

            String textColor = customCss.get(CoreConstants.CUSTOMCSS.textColor.getPrefix());
            if (!StringUtils.equalsIgnoreCase(textColor, coreSettings.getTextColor())) {
                coreSettings.setTextColor(textColor);
                coreSettings.setCustomCSSChanged(true);
            }

            String buttonPrimaryColor = customCss.get(CoreConstants.CUSTOMCSS.buttonPrimaryColor.getPrefix());
            if (!StringUtils.equalsIgnoreCase(buttonPrimaryColor, coreSettings.getButtonPrimaryColor())) {
                coreSettings.setButtonPrimaryColor(buttonPrimaryColor);
                coreSettings.setCustomCSSChanged(true);
            }

            String buttonHoverColor = customCss.get(CoreConstants.CUSTOMCSS.buttonHoverColor.getPrefix());
            if (!StringUtils.equalsIgnoreCase(buttonHoverColor, coreSettings.getButtonHoverColor())) {
                coreSettings.setButtonHoverColor(buttonHoverColor);
                coreSettings.setCustomCSSChanged(true);
            }

            String buttonTextColor = customCss.get(CoreConstants.CUSTOMCSS.buttonTextColor.getPrefix());
            if (!StringUtils.equalsIgnoreCase(buttonTextColor, coreSettings.getButtonTextColor())) {
                coreSettings.setButtonTextColor(buttonTextColor);
                coreSettings.setCustomCSSChanged(true);
            }
            if(coreSettings.isCustomCSSChanged()){
                saveCoreSettings(coreSettings);
            }
        }catch(Exception e){
            logger.error("error", e);
            throw e;
        }
    }

    /**
     * Fills every color, using the default RGB value for any unset one, then regenerates the CSS
     * file; errors are logged and not rethrown.
     */
    @Override
    public void saveCustomCssToFile(CoreSettings settings){
        try {
            HashMap <String, String> customCss = new HashMap<>();//save custom css prop in key:value pair
            customCss.put(CoreConstants.CUSTOMCSS.primaryColor.getPrefix(), settings.getPrimaryColor() != null ? settings.getPrimaryColor() : CoreConstants.CUSTOMCSS.primaryColor.getDefaultRGBValue());
            customCss.put(CoreConstants.CUSTOMCSS.selectedItemColor.getPrefix(), settings.getSelectedItemColor()!=null?settings.getSelectedItemColor(): CoreConstants.CUSTOMCSS.selectedItemColor.getDefaultRGBValue());
            customCss.put(CoreConstants.CUSTOMCSS.selectedItemMarkerColor.getPrefix(), settings.getSelectedItemMarkerColor()!=null?settings.getSelectedItemMarkerColor(): CoreConstants.CUSTOMCSS.selectedItemMarkerColor.getDefaultRGBValue());
            customCss.put(CoreConstants.CUSTOMCSS.hoverMarkerColor.getPrefix(), settings.getHoverMarkerColor()!=null?settings.getHoverMarkerColor(): CoreConstants.CUSTOMCSS.hoverMarkerColor.getDefaultRGBValue());
            customCss.put(CoreConstants.CUSTOMCSS.textColor.getPrefix(), settings.getTextColor()!=null?settings.getTextColor(): CoreConstants.CUSTOMCSS.textColor.getDefaultRGBValue());
            customCss.put(CoreConstants.CUSTOMCSS.buttonPrimaryColor.getPrefix(), settings.getButtonPrimaryColor()!=null?settings.getButtonPrimaryColor(): CoreConstants.CUSTOMCSS.buttonPrimaryColor.getDefaultRGBValue());
            customCss.put(CoreConstants.CUSTOMCSS.buttonHoverColor.getPrefix(), settings.getButtonHoverColor()!=null?settings.getButtonHoverColor(): CoreConstants.CUSTOMCSS.buttonHoverColor.getDefaultRGBValue());
            customCss.put(CoreConstants.CUSTOMCSS.buttonTextColor.getPrefix(), settings.getButtonTextColor()!=null?settings.getButtonTextColor(): CoreConstants.CUSTOMCSS.buttonTextColor.getDefaultRGBValue());
            generateCustomCss(customCss);
        }catch (Exception e){
            logger.error("error", e);
        }
    }

    /**
     * The manager is initialised before the static export runs.
     */
    public String exportAppearance() throws  IOException {
        AppearanceExportImportManager exportImportManager = AppearanceExportImportManager.getInstance();
        exportImportManager.init();
        return AppearanceExportImportManager.doExport(null);
    }

    /**
     * Same initialisation before the outgoing directory is cleaned; IO errors are printed and not
     * rethrown.
     */
    public void cleanUpOutgoingDirectory() {
        AppearanceExportImportManager exportImportManager = AppearanceExportImportManager.getInstance();
        exportImportManager.init();
        try {
            AppearanceExportImportManager.cleanupOutgoingDirectory(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public long getDatabaseSize(String databaseName) {
        return adminMapper.getDatabaseSize(databaseName);
    }

    @AllowOnlyWith(Permission.SMAccess)
    public List<Node> getAuthenticatorNodes() {
        return adminMapper.getAuthenticatorNodes();
    }

    /**
     * Each test first initialises the shared AuthService with the supplied unsaved settings, so
     * the authenticator it then returns uses those values instead of the stored ones. The three
     * test methods differ only in TestMode.
     */
    @AllowOnlyWith(Permission.BuiltinAdmin)
    public CoreAuthEvent testUserSearchFilter(AuthContext authContext, CoreSettings testSettings) {
        AuthService.get().init(testSettings);//init auth using auth settings in memory instead of db values
        return AuthService.get().getAuthenticator().testSettings(IAuthenticator.TestMode.TEST_USER_FILTER, authContext, testSettings);
    }


    @AllowOnlyWith(Permission.BuiltinAdmin)
    public CoreAuthEvent testGroupSearchFilter(AuthContext authContext, CoreSettings testSettings) {
        AuthService.get().init(testSettings);//init auth using auth settings in memory instead of db values
        return AuthService.get().getAuthenticator().testSettings(IAuthenticator.TestMode.TEST_GROUP_FILTER, authContext, testSettings);
    }

    @AllowOnlyWith(Permission.BuiltinAdmin)
    public CoreAuthEvent testLogin(AuthContext authContext, CoreSettings testSettings) {
        AuthService.get().init(testSettings);//init auth using auth settings in memory instead of db values
        return AuthService.get().getAuthenticator().testSettings(IAuthenticator.TestMode.TEST_LOGIN, authContext, testSettings);
    }

    /**
     * Writes the keytab and principal through JAASConfig, passing the test flag on.
     */
    @AllowOnlyWith(Permission.ManageCoreSettings)
    public void saveKerberosSettings(String keyTab,String principal, boolean test) throws IllegalArgumentException {
        JAASConfig.save(keyTab,principal,test);
    }

    /**
     * Creates or promotes an administrator. A new user gets the full-access admin role, joins the
     * All users group, has its last login origin recorded and is audited as newly registered with
     * no acting user. On an integrity violation, the existing user with that login is re-enabled,
     * given the new name, email and admin role, added to All users if missing, and updated. A role
     * change is audited when the role id differed. Other runtime errors propagate, and the result
     * is reloaded from the database.
     */
    @AllowOnlyWith(Permission.ManageUsers)
    public User addAdminUser(User adminUser) {
        Role root = core.roles().getRole(Role.Type.AdminFullAccess.getId());
        try {
            adminUser.setRole(root);
            ugMapper.insertUser(adminUser);
            ugMapper.addUserToGroup(adminUser.getId(), getAllUsersGroup().getId());
            ugMapper.updateUserLastLogin(adminUser.getId(), adminUser.getLastLoginFrom());
            core.audit().logEvent(
                    LogMessage.NEW_USER_REGISTERED,
                    null,
                    SecurityContext.getCurrentUserIP(),
                    adminUser.getId()
            );
        } catch (RuntimeException e) {
            if (ExceptionHelper.isIntegrity(e)) {
                User existingUser = core.users().getUser(adminUser.getLogin());
                existingUser.setDisabled(false);
                existingUser.setName(adminUser.getName());
                existingUser.setEmail(adminUser.getEmail());
                Role oldRole = existingUser.getRole();
                existingUser.setRole(root);
                adminUser = existingUser;
                boolean isInAllUsers = false;
                for (SimpleUser s : ugMapper.getUsersInGroup(getAllUsersGroup().getId(), false, false)) {
                    if (s.getId().equals(adminUser.getId())) {
                        isInAllUsers = true;
                        break;
                    }
                }
                if (!isInAllUsers) {
                    ugMapper.addUserToGroup(adminUser.getId(), getAllUsersGroup().getId());
                }
                ugMapper.updateUser(adminUser);
                if (!oldRole.getId().equals(adminUser.getRoleId())) {
                    String param = oldRole.getName() + " > " + adminUser.getRole().getName();
                    core.audit().logEvent(
                            LogMessage.USER_ROLE_CHANGED,
                            SecurityContext.getCurrentUserId(),
                            SecurityContext.getCurrentUserIP(),
                            param,
                            adminUser.getId());
                }
            } else {
                throw e;
            }
        }

        adminUser = ugMapper.getUserById(adminUser.getId());
        return adminUser;
    }

    /**
     * All users group cache shared by all instances; getAllUsersGroup loads it once and throws a
     * RuntimeException when the group row is missing.
     */
    private static Group allUsers=null;

    public Group getAllUsersGroup() {
        if (allUsers==null) {
            allUsers = ugMapper.getGroupById(CoreConstants.ALL_USERS_GROUP_ID);
            if (allUsers==null){
                throw new RuntimeException("Database configuration problem, 'All users' group does not exists.");
            }
        }
        return allUsers;
    }

    public User getUser(String login) {
        return core.users().getUser(login);
    }

    /**
     * The password update goes through the static AuthBuiltinAccount.updatePassword.
     */
    public void updateInstallUser(String password) {
        AuthBuiltinAccount auth = GuiceInjector.get().getInstance(AuthBuiltinAccount.class);
        AuthBuiltinAccount.updatePassword(password);
    }

    public CorePlatform getCorePlatform() {
        return EtxCorePlatform.getCorePlatform();
    }

    /**
     * Number of users holding the full-access admin role, counted from the list the mapper
     * returns.
     */
    public int getAdminCount() {
        return ugMapper.getUsersByRole(Role.Type.AdminFullAccess.getId(), false, 0).size();
    }

    /**
     * Going local applies the server flag and clears the remote server; going remote keeps the
     * stored remote server. The mode change is worked out against the stored settings and saved
     * with licenseSourceChanged.
     */
    @AllowOnlyWith(Permission.ManageLicenses)
    public void updateLicenseSource(boolean localLicense, boolean asLicenseServer) {
        CoreSettings settings = getCoreSettings();
        settings.setLocalLicense(localLicense);
        if (localLicense) {
            settings.setLicenseServer(asLicenseServer);
            settings.setRemoteLicenseServer(null);
        }
        boolean changed = updateLicenseSource(settings.isLocalLicense(), settings.isLicenseServer(), settings.getRemoteLicenseServer());
        settings.setLicenseSourceChanged(changed);
        saveCoreSettings(settings);
    }

    /**
     * Stores the date as the last activity-log date only if it is not earlier than the stored one;
     * an unparseable stored date counts as absent. The date is written in UTC with
     * DATEFORMAT_YYYYMMDDHHMMSS through saveSiteConfig, against freshly loaded settings as
     * baseline. Only changed keys are written, with no audit entry, cluster notice or event.
     */
    public void updateLastActivityLogDate(Date date) {
        if (date == null ){
            return;
        }
        CoreSettings settings = getCoreSettings();
        String lastActivityLogDate = settings.getLastActivityLogDate();
        if(!StringUtils.isEmpty(lastActivityLogDate)){
            Date oldDate = null;
            try {
                oldDate = CoreUtils.parseDate(lastActivityLogDate, TimeZone.getTimeZone("UTC"), TimeZone.getDefault());
            } catch (DateTimeParseException e) {}
            if(oldDate != null && oldDate.after(date)){
                return;
            }
        }
        String newLastActivytyLogDate = CoreUtils.formatDate(CoreUtils.DATEFORMAT_YYYYMMDDHHMMSS, date, TimeZone.getTimeZone("UTC"));
        settings.setLastActivityLogDate(newLastActivytyLogDate);
        CoreSettings oldSettings = getCoreSettings();
        this.saveSiteConfig(settings, oldSettings);
    }

    /**
     * Passes the SQL text straight to the site mapper and returns its result.
     */
    @Override
    public int executeDDL(String sql){
        return siteMapper.executeDDL(sql);
    }

    @Override
    public List executeSELECT(String sql){
        return siteMapper.executeSELECT(sql);
    }

    @Override
    public void insertSiteConfig(String name, String value){
        siteMapper.insertSiteConfig(name,value);
    }

    /**
     * Creates the MASTER cluster host row once and changes nothing when it exists. A new row gets
     * the current time in milliseconds as history, the database identifier as server id, and
     * "BLANK" in the other fields.
     */
    @Override
    public void initMasterHostEntry() {
        ClusterHost current = siteMapper.getHost("MASTER");
        if (current == null) {
            ClusterHost tmp = new ClusterHost();
            tmp.setHost("MASTER");
            tmp.setHistory(String.valueOf(System.currentTimeMillis()));
            tmp.setServerId(Etxdb.getDatabaseIdentifier());
            tmp.setLockId("BLANK");
            tmp.setName("BLANK");
            tmp.setUrl("BLANK");
            tmp.setVersion("BLANK");
            siteMapper.insertHost(tmp);
        }
    }

    /**
     * Looks up an id in the mapping file of the given IDMappings type in the custom directory.
     * Lines have the form "number=value", and the value of the first line whose number equals id
     * is returned. Unparseable lines are skipped, and a missing file or no match returns "".
     * Example: the line "42=abc" with id 42 returns "abc". An unknown type name throws from
     * valueOf before the file is opened.
     */
    public String lookupMappingETXID(String type, Long id) {
        CoreConstants.IDMappings idMappings = CoreConstants.IDMappings.valueOf(type);
        String mappingFile = ServerDir.getCustomPath(idMappings.getMappingFile());
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(mappingFile))){
            String line = "";
            while((line = bufferedReader.readLine())!= null){
                try {
                    String[] ids = line.split("=");
                    if (ids !=null && ids.length >= 2 && Long.valueOf(ids[0]).longValue() ==id.longValue()) {
                        return ids[1];
                    }
                }catch (Exception ignore) {
                }
            }
        }catch (Exception e){
            logger.error("error: {}", e);
        }
        return "";
    }

    @Override
    public int countProfilesQuickly(Query query) {
        return adminMapper.countProfilesQuickly(query);
    }

    /**
     * Sorts and pages a list in memory. With needCopy a new list is sorted and the source keeps
     * its order; otherwise the source list itself is reordered. Null data gives an empty page, and
     * a sort failure is logged and the unsorted list paged.
     */
    private <T extends Entity> QueryResult<T> createGridData(Query query, GridsConfig config, List<T> data, boolean needCopy) {
        List<T> tmp;
        if (data != null) {
            if (needCopy) {
                tmp = new ArrayList<>();
                tmp.addAll(data);
            } else {
                tmp = data;
            }
        } else {
            tmp = new ArrayList<>();
        }
        try {
            InMemoryPager.sort(config.getAccessor(), config.getSortConfig(), query, tmp);
        } catch (Exception e) {
            logger.error("Sort failed", e);
        }
        return InMemoryPager.getPage(query, tmp);
    }

    /**
     * Deletes activity logs older than the retention threshold; a null threshold means retention
     * is off and nothing happens. Server logs (true) and node logs (false) are deleted separately.
     * The threshold is then recorded as the last activity-log date, which only moves forward.
     */
    @Override
    public void clearActivityLog() {
        int days = getCoreSettings().getRetentionActivityLogDays();
        Date threshold = DatabaseModule.getRetentionThreshold(days);
        if (threshold == null) { // not configured to delete
            return;
        }
        long serverLogDeleted = logMapper.deleteAllLogEventsOlder(threshold, true);
        long nodeLogDeleted = logMapper.deleteAllLogEventsOlder(threshold, false);
        if (serverLogDeleted > 0 || nodeLogDeleted > 0) {
            logger.debug("Deleted old activity logs ({} server logs, {} node logs, retention policy {} days up to {})", serverLogDeleted, nodeLogDeleted,
                    days, threshold);
        }
        updateLastActivityLogDate(threshold);
    }

    /**
     * Removes reporting data past retention, reading settings through the API from CoreFactory
     * rather than through this instance. Each old report row is removed with its detail, then old
     * license data and license allocation history, then the session event archive in batches of
     * DatabaseModule.getDeleteBatchSize until a batch deletes nothing. Any error is logged and
     * stops the remaining steps, keeping earlier deletions.
     */
    @Override
    public void cleanReport() {
        EtxApi api = CoreFactory.getInstance();
        int days = api.admin().getCoreSettings().getRetentionReportingDays();
        Date threshold = DatabaseModule.getRetentionThreshold(days);
        if (threshold == null) { // not configured to delete
            return;
        }
        try {
            logger.debug("Removing old reporting data (retention policy {} days) up to {}", days, threshold);
            List<ETXID> ids = rMapper.selectReportDataIdsOlder(threshold);
            for (ETXID id : ids) {
                rMapper.deleteReportData(id);
                rMapper.deleteReportDataDetail(id);
            }
            rMapper.deleteReportDataLicenseOlder(threshold);
            int deleted = core.xSession().deleteLicenseAllocHistory(null, null, null, threshold);
            logger.debug("Removed {} old license alloc history", deleted);
            int batch = 1;
            while (rMapper.deleteSessionEventArchiveOlder(threshold, DatabaseModule.getDeleteBatchSize()) != 0) {
                logger.debug("Session_event_archive batch {} deleted", batch);
                batch++;
            }

        } catch (Exception e) {
            logger.error("Can't remove old report data", e);
        }
    }

    /**
     * Deletes archived sessions older than the endTime filter, one page at a time, and returns how
     * many were removed; a null query or no threshold returns 0. Each fetch restarts from the
     * first remaining matches, so progress depends on the previous page having been deleted.
     * maxRemove is checked after each full page: with page size 100 and maxRemove 250 the loop
     * stops at 300. Errors are logged and the count so far is returned.
     */
    @Override
    public int cleanXsessionArchiveOlder(Query q) {
        if (q == null) {
            return 0;
        }
        Date threshold = q.getDateFilter("endTime");
        int totalRemoved = 0;
        try {
            if (threshold != null) {
                Integer maxRemove = q.getIq().get("maxRemove");
                int pageSize = q.getPageSize();
                List<SessionEvent> sessionEvents = reportingMapper.selectRawSessionDataArchive(threshold, pageSize);
                while ((sessionEvents != null && sessionEvents.size() > 0)) {
                    cleanXsessionArchiveOlder(sessionEvents);
                    totalRemoved += sessionEvents.size();
                    sessionEvents = reportingMapper.selectRawSessionDataArchive(threshold, pageSize);
                    if (maxRemove != null) {
                        if (totalRemoved >= maxRemove) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("error:", e);
        }
        return totalRemoved;
    }

    /**
     * Deletes one page of archived sessions, one session at a time.
     */
    @Transactional
    private void cleanXsessionArchiveOlder(List<SessionEvent> sessionEvents) {
        for (SessionEvent sessionEvent : sessionEvents) {
            cleanXSessionArchive(sessionEvent.getXsessionId());
        }
    }

    /**
     * Removes an archived session's raw data, history and sharing rows; access, invite and
     * attribute rows are removed only on the cluster master.
     */
    public void cleanXSessionArchive(ETXID xsessionId) {
        reportingMapper.deleteRawSessionDataArchive(xsessionId);
        reportingMapper.deleteSessionHistory(xsessionId);
        reportingMapper.deleteSessionSharing(xsessionId);
        if (ClusterManager.getInstance().isMaster()) {
            reportingMapper.deleteSessionAccess(xsessionId);
            reportingMapper.deleteSessionInvite(xsessionId);
            reportingMapper.deleteSessionAttr(xsessionId);
        }
    }

    /**
     * Masks personal data table by table in a fixed order and logs each count. Users and nodes are
     * processed in pages of pageSize, and the other steps run as single updates.
     */
    @Override
    public void maskAllEtxdata(Integer pageSize) {
        logger.trace("Masking BEGIN");
        int total = maskUsers(pageSize);
        logger.debug("Masked total {} users", total);
        total = maskNodes(pageSize);
        logger.debug("Masked total {} nodes", total);
        total = maskSiteConfigs();
        logger.debug("Masked total {} site config settings", total);
        total = maskXsessions();
        logger.debug("Masked total {} xsessions", total);
        total = maskXsessionArchives();
        logger.debug("Masked total {} xsessions archive", total);
        total = maskXstarts();
        logger.debug("Masked total {} xstarts", total);
        total = maskLicenseAllocHistory();
        logger.debug("Masked total {} license_alloc_history", total);
        total = maskLogDataNode();
        logger.debug("Masked total {} log_data_node", total);
        total = maskLogDataServer();
        logger.debug("Masked total {} log_data_server", total);
        logger.trace("Masking END");
    }

    /**
     * Replaces the user name and IP address in every license allocation history row.
     */
    private int maskLicenseAllocHistory() {
        return siteMapper.executeDDL("update license_alloc_history set username='Unknown', ip_addr='192.168.1.1'");
    }

    /**
     * Overwrites attr_value rows for three attribute meta ids, the third only where the value
     * starts with "Single", and returns the total rows updated.
     */
    private int maskXstarts() {
        int total = 0;

        total += siteMapper.executeDDL("UPDATE attr_value SET value='mypassword' WHERE attr_meta_id=379");
        total += siteMapper.executeDDL("UPDATE attr_value SET value='Unknown' WHERE attr_meta_id=378");
        total += siteMapper.executeDDL("UPDATE attr_value SET value='Single>192.168.1.1' WHERE attr_meta_id=326 and value like 'Single%'");

        return total;
    }

    /**
     * Replaces the owner, suspend user and IP columns in every live xsession row.
     */
    private int maskXsessions() {
        return siteMapper.executeDDL("UPDATE xsession SET owner_name='unknown',suspend_username='unknown',suspend_remote_ip='192.168.1.1',client_ip='192.168.1.1'");
    }

    /**
     * Same replacement as maskXsessions, for archived sessions.
     */
    private int maskXsessionArchives() {
        return siteMapper.executeDDL("UPDATE xsession_archive SET owner_name='unknown',suspend_username='unknown',suspend_remote_ip='192.168.1.1',client_ip='192.168.1.1'");
    }

    /**
     * Only node log rows that have an IP address are changed.
     */
    private int maskLogDataNode() {
        return siteMapper.executeDDL("UPDATE log_data_node SET ip_addr ='192.168.1.1' WHERE ip_addr is not null");
    }

    /**
     * Each of the three columns is replaced only where it is not null, and only rows with at least
     * one non-null column are touched.
     */
    private int maskLogDataServer() {
       return siteMapper.executeDDL("UPDATE log_data_server SET ip_addr = CASE WHEN ip_addr IS NULL THEN NULL ELSE '192.168.1.1' END,message=CASE WHEN message IS NULL THEN NULL ELSE 'Unknown' END,parm_varchar=CASE WHEN parm_varchar IS NULL THEN NULL ELSE 'Unknown' END WHERE ip_addr is not null or message is not null or parm_varchar is not null");
    }

    /**
     * Masks thirteen sensitive site settings and counts the rows updated; a setting with no row or
     * a null value adds 0.
     */
    private int maskSiteConfigs() {
        int counter = 0;
        counter += maskSiteConfig("CoreSettings.smtpFrom", "smtpFrom@example.com");
        counter += maskSiteConfig("CoreSettings.smtpUser", "smtpFrom");
        counter += maskSiteConfig("CoreSettings.smtpPwd", "mypassword");
        counter += maskSiteConfig("CoreSettings.ldapProxyUser", "ldapProxyUser");
        counter += maskSiteConfig("CoreSettings.ldapProxyUserPwd", "mypassword");
        counter += maskSiteConfig("CoreSettings.smtpServer", "smtpServer.example.com");
        counter += maskSiteConfig("CoreSettings.ldapServer", "ldapServer.example.com");
        counter += maskSiteConfig("CoreSettings.otdsServerURL", "https://example.com/otdsServerURL");
        counter += maskSiteConfig("CoreSettings.otdsServerSignInUrl", "https://example.com/otdsServerSignInUrl");
        counter += maskSiteConfig("CoreSettings.otdsResourceId", "otdsResourceId");
        counter += maskSiteConfig("CoreSettings.otdsOauthClientId", "otdsOauthClientId");
        counter += maskSiteConfig("CoreSettings.otdsOauthClientSecret", "mypassword");
        counter += maskSiteConfig("CoreSettings.wamOFCEncryptionkey", "mypassword");
        return counter;
    }

    /**
     * Builds one update for the named setting; rows with a null value are left as they are.
     */
    private int maskSiteConfig(String name, String value) {
        String sql = String.format("update site_config set value='%s' where name='%s' and value is not null", value, name);
        return siteMapper.executeDDL(sql);
    }

    /**
     * Renames users page by page using offsets, numbering them across pages: with page size 50,
     * the first user of the second page becomes number 51. The built-in admin keeps its login but
     * still gets a new name and email. Rows are saved with updateUserForMasking, and the total is
     * returned.
     */
    private int maskUsers(Integer pageSize) {
        Query q = new Query();
        q.setPageSize(pageSize);
        q.setOffset(0);
        List<User> users = ugMapper.getUsers(q);
        int counter = 0;
        while (users != null && users.size() > 0) {
            logger.debug("Masking users {}...{}", q.getOffset() + 1, q.getOffset() + users.size());
            int counter1 = counter;
            for (User u : users) {
                counter1++;
                if (!u.getId().equals(CoreConstants.BUILTIN_ADMIN_USER_ID)) {
                    u.setLogin("user" + counter1);
                }
                u.setName("User " + counter1);
                u.setEmail("user" + counter1 + "@example.com");
                u.setLastLoginFrom("192.168.1.1");
                u.setLastLoginFailedFrom("192.168.1.1");
                ugMapper.updateUserForMasking(u);
            }
            counter = counter1;
            q.setOffset(q.getOffset() + pageSize);
            users = ugMapper.getUsers(q);
        }
        return counter;
    }

    /**
     * Same offset paging as maskUsers: each node's host name becomes the prefix, a running number
     * and a fixed domain.
     */
    private int maskNodes(Integer pageSize) {
        Query q = new Query();
        q.setPageSize(pageSize);
        q.setOffset(0);
        List<Node> nodes = nodeMapper.getNodes(q);
        String prefix = "etxcn-";
        int counter = 0;
        while (nodes != null && nodes.size() > 0) {
            logger.debug("Masking nodes {}...{}", q.getOffset() + 1, q.getOffset() + nodes.size());
            int counter1 = counter;
            for(Node n : nodes) {
                counter1++;
                n.setHostname(prefix + counter1 +".example.com");
                nodeMapper.updateNode(n);
            }
            counter = counter1;
            q.setOffset(q.getOffset() + pageSize);
            nodes = nodeMapper.getNodes(q);
        }
        return counter;
    }

    /**
     * Sets the preferred cluster master, doing nothing when the name equals the stored one. Every
     * cluster server must be connected, otherwise notAllClusterServerHealthy is thrown before
     * anything is saved. Saving goes through saveCoreSettings, so the change is audited and
     * announced to the cluster.
     */
    public void updatePreferredMaster(String serverName) {
        CoreSettings coreSettings = getCoreSettings();
        if (serverName.equals(coreSettings.getPreferredMaster())) {
            // ignore
            return;
        }
        // check if all servers are healthy
        ArrayList<ClusterServer> clusterServers = ServerFactory.getInstance().getClusterServers();
        for (ClusterServer server: clusterServers) {
            if (!server.isConnected()){
                throw ApiErrors.notAllClusterServerHealthy.throwBusiness();
            }
        }
        coreSettings.setPreferredMaster(serverName);
        saveCoreSettings(coreSettings);
    }
}
