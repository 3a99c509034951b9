/*
 * Declares the administration operations. Grid queries take a Query and return a paged
 * QueryResult. Other operations load and save settings, manage licenses, read the audit log and
 * reports, perform maintenance deletes, execute raw SQL and run SCP/SSH against remote hosts.
 * EtxCoreModule binds it to AdminApiImpl, and callers reach it through EtxApi.admin().
 */
package com.weldero.connectivity.etx.core.api;

import com.weldero.connectivity.etx.core.model.ScpOption;
import com.weldero.connectivity.etx.core.model.TtyConnection;
import com.weldero.connectivity.etx.core.model.TtyData;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LdapSettings;
import com.weldero.connectivity.etx.core.model.LicenseClient;
import com.weldero.connectivity.etx.core.model.LicenseConsumer;
import com.weldero.connectivity.etx.core.model.LicenseData;
import com.weldero.connectivity.etx.core.model.LogRecord;
import com.weldero.connectivity.etx.core.model.NtfSettings;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.QueryResult;
import com.weldero.connectivity.etx.core.model.SessionEvent;
import com.weldero.connectivity.etx.core.model.SettingsBase;
import com.weldero.connectivity.etx.core.model.grids.GroupRecord;
import com.weldero.connectivity.etx.core.model.grids.NodeGroupRecord;
import com.weldero.connectivity.etx.core.model.grids.NodeRecord;
import com.weldero.connectivity.etx.core.model.grids.ProfileRecord;
import com.weldero.connectivity.etx.core.model.grids.SessionRecord;
import com.weldero.connectivity.etx.core.model.grids.UserRecord;
import com.weldero.connectivity.etx.core.model.reporting.Report;
import com.weldero.connectivity.etx.core.model.reporting.ReportQuery;
import com.weldero.connectivity.etx.core.model.reporting.TopUser;

import java.util.Date;
import java.util.List;

/**
 * Administration: grids of nodes, sessions, users and profiles, site settings, licenses, audit log,
 * reports and data store maintenance.
 */
public interface AdminApi {

    QueryResult<NodeRecord> getNodes(Query q);

    QueryResult<NodeRecord> unauth_selectNodes(Query q);

    QueryResult<NodeGroupRecord> unauth_selectNodeGroups(Query q);

    QueryResult<SessionRecord> getSessions(Query q);

    QueryResult<NodeGroupRecord> getNodeGroup(Query query);

    QueryResult<GroupRecord> getGroups(Query q);

    QueryResult<UserRecord> getUsers(Query q);

    QueryResult<ProfileRecord> getProfiles(Query q);

    CoreSettings getCoreSettings();

    LdapSettings parseLdapSettings(CoreSettings settings);

    NtfSettings getNtfSettings();

    /**
     * Overload with an explicit flag for loading recipients; the no-argument form above chooses on
     * its own.
     */
    NtfSettings getNtfSettings(boolean loadRecipients);

    void saveCoreSettings(SettingsBase settings);

    boolean updateLicenseSource(Boolean local, Boolean server, String licenseServer);

    void saveSiteConfig(String key, String value);

    QueryResult<LogRecord> getAuditLog(Query query);

    /**
     * Same Query input as getAuditLog, but returns a plain List without the QueryResult wrapper.
     */
    List<LogRecord> getAuditLogRecords(Query query);

    /**
     * Takes a cutoff Date and returns an int result.
     */
    int deleteNodeLogEvents(Date endTime);

    QueryResult<LicenseData> getLicenses(Query query);

    LicenseData addLicense(String licenseXml);

    void removeLicense(ETXID licenseId);

    int getLicenseAvailable();

    void untouchLicenseConsumer(LicenseClient licenseClient);

    void allocateLicenses(LicenseConsumer licenseConsumer);

    Report loadReport(ReportQuery query);

    /**
     * Paged retrieval: a page size plus the session id to start from.
     */
    List<SessionEvent> loadReportRawData(ReportQuery query, int pageSize, ETXID firstSessionId);

    QueryResult<TopUser> getReportTopUsers(Query query);

    String getSiteId();

    void saveCustomCssToFile(CoreSettings settings);

    /**
     * The SQL text is passed through as given.
     */
    int executeDDL(String sql);

    /**
     * Returns a raw, untyped List, so callers must cast the rows themselves.
     */
    List executeSELECT(String sql);

    void insertSiteConfig(String name, String value);

    void initMasterHostEntry();

    int countProfilesQuickly(Query query);

    void clearActivityLog();

    void cleanReport();

    int cleanXsessionArchiveOlder(Query q);

    /**
     * The page size is a boxed Integer, so callers can pass null.
     */
    void maskAllEtxdata(Integer pageSize);

    /**
     * ScpOption is varargs, so callers may omit options entirely.
     */
    void scpUpload(String login, String password, String host, int port, String src, String dst, ScpOption... options);

    void scpDownload(String login, String password, String host, int port, String src, String dst, ScpOption... options);

    /**
     * Opens a terminal connection; the ETXID-keyed calls below refer to the connection returned
     * here.
     */
    TtyConnection sshOpen(TtyConnection connection);

    void sshCommand(ETXID connectionId, String input);

    /**
     * Polled with an update id, so a caller passes the last id it has seen to fetch newer output.
     */
    TtyData sshGetUpdate(ETXID connectionId, long updateId);

    /**
     * Ends the connection that the ETXID identifies.
     */
    void sshClose(ETXID connectionId);
}
