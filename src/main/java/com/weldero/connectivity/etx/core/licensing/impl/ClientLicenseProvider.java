/*
 * Keeps this host licensed in client mode by fetching its allocation from a remote license server,
 * and falls back to a locally cached copy when that server cannot be reached. initialize sets up
 * the REST transport, builds a LicenseClient descriptor and a ClientState, then starts a heartbeat
 * timer and the inherited license-watcher timer; cleanup stops both. On heartbeat ticks the server
 * is asked for the license, and the reply is recorded in ClientState, copied into the first
 * license record, stored as XML and fed into the summary. When that request fails, the connected
 * flag flips, audit events and admin notifications go out, and the cache is used. The watcher
 * pushes usage to the server when usage, the cluster name or the host count changes, and the
 * shared ready flag gates remote calls after a failed heartbeat.
 */
package com.weldero.connectivity.etx.core.licensing.impl;

import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.licensing.LicenseMode;
import com.weldero.connectivity.etx.core.licensing.LicenseSummary;
import com.weldero.connectivity.etx.core.licensing.impl.transport.RestTransport;
import com.weldero.connectivity.etx.core.licensing.impl.transport.TransportFactory;
import com.weldero.connectivity.etx.core.model.AllocationType;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.LicenseClient;
import com.weldero.connectivity.etx.core.model.LicenseData;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.NotificationType;
import com.weldero.connectivity.etx.core.model.NtfSettings;
import com.weldero.connectivity.etx.core.model.Result;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.core.utils.Utils;
import com.weldero.connectivity.etx.rest.license.LicenseAllocHistoryV2;
import com.weldero.connectivity.etx.server.ServerFactory;
import com.weldero.connectivity.etx.server.ServerMain;
import com.weldero.connectivity.etx.server.ServerURL;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;

public class ClientLicenseProvider extends LocalLicenseProvider {
    private static final int LICENSE_RESERVE_PERIOD = 15;
    /**
     * Seconds; isUsageChanged recounts local usage at most once per this period.
     */
    private static final int LICENSE_USAGE_UPDATE_PERIOD = 31;

    /**
     * Seconds; loadSettings converts the configured value to milliseconds.
     */
    private static final int LICENSE_HEARTBEAT_TIMEOUT_DEFAULT = 60;

    /**
     * Milliseconds a received allocation is treated as current by ClientState.
     */
    public static final int LICENSE_DATA_TTL_DEFAULT = 1000;

    /**
     * Milliseconds; while the last successful heartbeat is younger than this, a failed request
     * still counts as available.
     */
    private static long LICENSE_HEARTBEAT_TIMEOUT = LICENSE_HEARTBEAT_TIMEOUT_DEFAULT * 1000;
    /**
     * Milliseconds before an unreachable notice is sent; any value of zero or less disables the
     * check in connectionErrorHandler.
     */
    private static long UNREACHABLE_LIMIT = -1L;

    /**
     * Passed to RestTransport.initClient each time the transport is rebuilt.
     */
    private boolean TRUST_ANY = true;
    private static long LICENSE_DATA_TTL = LICENSE_DATA_TTL_DEFAULT;
    private static String LICENSE_SERVER;
    private static String LICENSE_RESOURCE_PATH;

    /**
     * Together with the TTL below, makes the cluster name get refreshed at most every 60 s.
     */
    private static long NAME_IN_CLUSTER_LAST_REFRESH = 0L;
    private static long NAME_IN_CLUSTER_TTL = 60000L;

    /**
     * Cluster size seen on the previous check, compared by isHostInClusterRemoved.
     */
    private static int TOTAL_HOSTS_IN_CLUSTER = 1;

    protected LicenseClient licenseClient;
    private ClientState clientState;
    /**
     * Seconds between heartbeat ticks, and also the age the last successful reply must exceed
     * before a tick contacts the server.
     */
    protected static final int HEARTBEAT_PERIOD = 11;

    private ScheduledFuture heartbeatTimer;
    /**
     * Time of the last successful cache write, used by backup to throttle writes.
     */
    private AtomicLong lastSaved = new AtomicLong();
    /**
     * Cleared after a failed heartbeat; loadSummary and licenseWatcher skip the server while it is
     * false.
     */
    private boolean ready = true;

    @Override
    public void initialize() {
        // The transport and clientState must exist before the timers start, because the heartbeat
        // runs with no initial delay and dereferences clientState.
        initRestClient();
        licenseClient = initLicenseClient();
        initClientState();
        startHeartbeatTimer();
        startLicenseWatcherTimer();
        logger.debug("ClientLicenseProvider initialized");
    }

    @Override
    public void cleanup() {
        stopHeartbeatTimer();
        stopLicenseWatcherTimer();
        // Cleared only after both timers are cancelled, since their handlers dereference
        // clientState.
        clientState = null;
        logger.debug("ClientLicenseProvider stopped");
    }

    @Override
    protected void loadSettings() {
        super.loadSettings();
        CoreSettings settings = core.admin().getCoreSettings();
        int tmp = settings.getUndocFlagInt(CoreConstants.ServerUndoc.LicenseHeartbeatTimeout, LICENSE_HEARTBEAT_TIMEOUT_DEFAULT);
        // For example, a configured 60 becomes 60000 ms.
        LICENSE_HEARTBEAT_TIMEOUT = tmp * 1000;

        tmp = settings.getUndocFlagInt(CoreConstants.ServerUndoc.LicenseDataTTL, LICENSE_DATA_TTL_DEFAULT);
        // Zero or negative values fall back to 1000 ms.
        if (tmp <= 0) tmp = LICENSE_DATA_TTL_DEFAULT;
        LICENSE_DATA_TTL = tmp;

        NtfSettings ntfSettings = core.admin().getNtfSettings();
        if (ntfSettings.isLicenseServerUnreachable()) {
            int minutes = ntfSettings.getLicenseServerUnreachableLimit();
            // For example, 5 minutes gives 300000 ms.
            UNREACHABLE_LIMIT = minutes * 60000;
        } else {
            UNREACHABLE_LIMIT = -1;
        }

        LICENSE_SERVER = settings.getRemoteLicenseServer();
        if (StringUtils.isNotEmpty(LICENSE_SERVER)) {
            // Null or empty stays as is, and every remote call then skips the server because each
            // one tests for a non-empty address.
            LICENSE_SERVER = LICENSE_SERVER.trim();
        }

        TRUST_ANY = settings.getUndocFlagBoolean(CoreConstants.ServerUndoc.LicenseSslTrustAny, true);

        LICENSE_RESOURCE_PATH = settings.getUndocFlag(CoreConstants.ServerUndoc.LicenseResourcePath);
    }

    @Override
    protected void coreSettingsChangedHandler() {
        // The transport is rebuilt because the trust flag may have changed, and the new TTL is
        // pushed into the existing state rather than recreating it.
        loadSettings();
        initRestClient();
        if (clientState != null) {
            clientState.setLicenseDataTtl(LICENSE_DATA_TTL);
        }
    }

    @Override
    protected void installedLicensesChangedHandler() {
    }

    @Override
    protected void loadSummary() {
        // After the base summary loads, a live reply is used only if it reports the master online;
        // exceptions are logged, and both failure and an offline master lead to the cached copy.
        super.loadSummary();

        HostLicense hostLicense = null;
        try {
            if (ready) {
                hostLicense = getLicenseRemote();
            }
        } catch (Exception e) {
            Utils.logResponseException(COMPRESS_LOGS, "loadLicenses", licenseClient
                .getLicenseServer(), e);
        }

        if (hostLicense != null && hostLicense.isMasterOnline()) {
            updateLicenseData(hostLicense);
        } else {
            hostLicense = restore();
        }

        updateSummary(hostLicense);
    }

    /**
     * Runs when the connection is lost: rebuilds the summary from the cache and marks the first
     * license's master offline.
     */
    private void useLocalCachedLicense() {
        HostLicense backup = restore();
        updateSummary(backup);
        LicenseData licenseData = getFirstLicense();
        licenseData.setMasterOnline(false);
    }

    private void initClientState() {
        // An existing state is kept, so its timestamps such as the creation time survive
        // re-initialization.
        if (clientState == null) {
            clientState = new ClientState(false);
        }
        clientState.setLicenseDataTtl(LICENSE_DATA_TTL);
    }

    private void initRestClient() {
        RestTransport.initClient(TRUST_ANY);
    }

    protected LicenseClient initLicenseClient() {
        // Describes this host to the license server: its admin URL, site, core version, cluster
        // name, cluster hosts and the configured server address.
        String baseURL = ServerFactory.getInstance().getBaseURL("/admin", CoreConstants.SCHEME.https);
        LicenseClient licenseClient = new LicenseClient();
        licenseClient.setHost(CoreUtils.trimUrl(baseURL));
        licenseClient.setSiteId(CoreFactory.getCore().getSiteId());
        licenseClient.setCoreVersion(core.getCoreVersion());
        licenseClient.setNameInCluster(getServerNameInCluster());
        licenseClient.setLicenseServer(LICENSE_SERVER);
        licenseClient.setClusterHosts(CoreUtils.getClusterHosts());
        return licenseClient;
    }

    @Override
    public LicenseMode getMode() {
        return LicenseMode.Client;
    }

    @Override
    public void updateUsage(int usage) {
        // Stored first because updateLicenseUsageRemote reads the usage from clientState; send
        // failures are logged, not thrown.
        clientState.setUsage(usage);
        try {
            updateLicenseUsageRemote();
        } catch (Exception e) {
            Utils.logResponseException(COMPRESS_LOGS, "updateUsage", licenseClient.getLicenseServer(), e);
        }
    }

    @Override
    public String obtainLicenseServerVesion() {
        // The version comes from settings; when empty, it is queried from the server and saved so
        // later calls skip the network, and a null reply leaves the empty value to be returned.
        String version = core.getSettings().getLicenseServerVersion();
        if (StringUtils.isEmpty(version)) {
            VersionNumber versionNumber = TransportFactory.get().getCoreVersion(LICENSE_SERVER);
            if (versionNumber != null) {
                version = versionNumber.toString();
                core.admin().saveSiteConfig("CoreSettings.licenseServerVersion", version);
            }
        }
        return version;
    }
    
    @Override
    public List<LicenseData> getLicenses() {
        List<LicenseData> result = new ArrayList<LicenseData>();
        for (LicenseData d: allLicenses) {
            // Only licenses whose type is a server type are reported in client mode.
            if (d.getType().isServer()) {  
                result.add(d);
            }
        }
        return result;
    }

    private HostLicense getLicenseRemote() {
        HostLicense hostLicense = null;
        // Returns null when there is no client descriptor or no server address.
        if (licenseClient != null && StringUtils.isNotEmpty(licenseClient.getLicenseServer())) {
            hostLicense = TransportFactory.get().getLicense(licenseClient);
        }
        return hostLicense;
    }

    private HostLicense restore() {
        HostLicense hostLicense = null;
        LicenseData licenseData = getFirstLicense();
        if (licenseData != null) {
            // Cutoff time: a master last seen before it means the cache has expired. For example,
            // with a 7-day TTL the cutoff is now minus 7 days.
            long serverObsolete = System.currentTimeMillis() - getServerTtl();
            // Provisional end date, replaced only when the cache turns out to be valid.
            licenseData.setLocalCacheEndDate(new Date(serverObsolete));

            HostLicense backup = restore(licenseData);

            if (backup == null) {
                licenseData.setLocalCacheUsed(false);
                licenseData.setDaysLeft(-1);

                // No usable cache, so an empty license for the local host is used.
                hostLicense = new HostLicense(licenseData.getLocalHost());
            } else if ((backup.getMasterAvailable() == null) || (backup.getMasterAvailable().getTime() < serverObsolete)) {

                licenseData.setLocalCacheUsed(false);
                licenseData.setDaysLeft(-1);

                hostLicense = backup;
                hostLicense.setAvailable(0);
            } else {
                hostLicense = backup;

                // Trace with a 7-day TTL and the master last seen 5 days ago: expire = 2 days in
                // ms, daysLeft = 2, and the end date is master time plus TTL, which is now plus 2
                // days.
                long expire = backup.getMasterAvailable().getTime() - serverObsolete;
                int daysLeft = (int) (expire / (1000 * 60 * 60 * 24));
                // Under a day left rounds down to 0 and is shown as 1, so a still-valid cache
                // never reports zero days.
                if (daysLeft == 0) daysLeft = 1;

                licenseData.setDaysLeft(daysLeft);

                licenseData.setLocalCacheEndDate(new Date(backup.getMasterAvailable().getTime() + getServerTtl()));
                licenseData.setLocalCacheUsed(true);
            }

            // Copies the allocation back so the record matches the license actually in use.
            licenseData.setAllocationType(hostLicense.getAllocationType());
            licenseData.setCount(hostLicense.getAllocated());
        }

        if (hostLicense == null) {
            // With no first license, an empty HostLicense is returned so callers always get a
            // non-null value.
            hostLicense = new HostLicense();
        }
        return hostLicense;
    }

    @Override
    public LicenseSummary getLicense() {
        // An expiry date is exposed only while the local cache is in use and has an end date;
        // otherwise it is cleared.
        if (license == null) return getDefaultLicense();

        LicenseData licenseData = getFirstLicense();

        if (licenseData != null) {
            if (licenseData.isLocalCacheUsed() && licenseData.getLocalCacheEndDate() != null) {
                license.setExpire(licenseData.getLocalCacheEndDate());
            } else {
                license.setExpire(null);
            }
        }

        return license;
    }

    private void updateLicenseData(HostLicense hostLicense) {
        if (hostLicense == null) {
            return;
        }

        LicenseData licenseData = getFirstLicense();
        if (licenseData == null) {
            return;
        }

        // The end date is set to the cutoff, so it never shows a future date while live data is in
        // use.
        long serverObsolete = System.currentTimeMillis() - getServerTtl();
        licenseData.setLocalCacheEndDate(new Date(serverObsolete));
        licenseData.setMasterOnline(hostLicense.isMasterOnline());
        licenseData.setMasterAvailable(hostLicense.getMasterAvailable());
        licenseData.setVersion(hostLicense.getVersion());

        // True when the allocation type or count changed, or when the server allocated nothing to
        // a record already in request state; this forces an immediate cache write.
        boolean updated = (licenseData.getAllocationType() != hostLicense.getAllocationType())
                || (licenseData.getCount() != hostLicense.getAllocated())
                || (hostLicense.getAllocationType() == AllocationType.None  && licenseData.getType() == LicenseData.Type.LicenseServerRequest);

        licenseData.setAllocationType(hostLicense.getAllocationType());
        licenseData.setCount(hostLicense.getAllocated());
        // A None allocation marks the record as a pending request; any other allocation marks it
        // as server-licensed.
        if (hostLicense.getAllocationType() == AllocationType.None) {
            licenseData.setType(LicenseData.Type.LicenseServerRequest);
        } else {
            licenseData.setType(LicenseData.Type.LicenseServer);
        }

        // Must run after the record is updated, because backup stores the XML on that record.
        backup(hostLicense, licenseData, updated);

        // Data is live, so the cache is not in use.
        licenseData.setLocalCacheUsed(false);
    }

    private void backup(HostLicense hostLicense, LicenseData server, boolean updated) {
        // Writes when something changed, when the backup period is zero or less (every call), or
        // when the last save is older than the period. Example: period 3600000 and last save 2 h
        // ago gives a write.
        if (updated
                || (licenseBackupPeriod <= 0L)
                || (lastSaved.get() < (System.currentTimeMillis() - licenseBackupPeriod))) {
            try {
                server.setLicense(hostLicense.toXml());
                adminMapper.updateLicense(server);
                // Set only after a successful write, so a failed write is retried on the next
                // call.
                lastSaved.set(System.currentTimeMillis());
            } catch (Exception e) {
                logger.error("Cannot write license to cache", e);
            }
        }
    }

    private HostLicense restore(LicenseData server) {
        // A null or blank stored value returns null, which restore treats as no cache.
        if (server.getLicense() == null || server.getLicense().trim().length() == 0) {
            // empty
            return null;
        }

        try {
            return HostLicense.fromXml(server.getLicense());
        } catch (Exception e) {
            logger.error("Broken license in cache '{}' cleared, parsing exception {}", server.getLicense(), e);
            // Only the in-memory record is cleared, so later restores of this record see no cache.
            server.setLicense(null);
            return null;
        }
    }

    @Override
    public Map<String, List<String[]>> createStats() {
        // Builds one row for the server connection: address, license type, available, allocation
        // type, allocated, server version, connection state, usage and master time.
        Map<String, List<String[]>> stats = initStats("OFF");

        List<String[]> licenses = new ArrayList<String[]>();
        if (clientState != null) {
            HostLicense hostLicense = clientState.getLastAllocation();
            if (hostLicense == null) {
                // A placeholder row is shown before any allocation has been received.
                hostLicense = new HostLicense(licenseClient.getLicenseServer());
            }
            String[] value = new String[]{licenseClient.getLicenseServer(), "-", String.valueOf(hostLicense.getLicenseType()), String
                    .valueOf(hostLicense.getAvailable()), String.valueOf(hostLicense
                    .getAllocationType()), String.valueOf(hostLicense.getAllocated()), CoreUtils.trimVersion(obtainLicenseServerVesion(), 2), clientState
                    .isConnected() ? "Connected" : "Disconnected", String
                    .valueOf(clientState == null ? 0 : clientState.getUsage()), hostLicense
                    .getMasterAvailable() == null ? "-" : DF_STATS.format(hostLicense
                    .getMasterAvailable())};

            licenses.add(value);
        }

        stats.put("Licenses", licenses);
        return stats;
    }

    private boolean isUsageChanged() {
        long currentTime = System.currentTimeMillis();
        // Recounts at most once per 31 s. The timestamp moves only when the count differs, so
        // unchanged usage is recounted on every call after the period until it changes.
        if (currentTime - clientState.getLastUpdateUsage() > LICENSE_USAGE_UPDATE_PERIOD * 1000) {
            int usage = getLocalLicensesUsage();
            if (usage != clientState.getUsage()) {
                clientState.setUsage(usage);
                clientState.setLastUpdateUsage(currentTime);
                return true;
            }
        }

        return false;
    }

    private void updateLicenseUsageRemote() {
        if (licenseClient != null && StringUtils.isNotEmpty(licenseClient.getLicenseServer())) {
            // Cluster hosts and name are refreshed so each push carries current cluster
            // membership.
            licenseClient.setClusterHosts(CoreUtils.getClusterHosts());
            licenseClient.setNameInCluster(getServerNameInCluster());
            TransportFactory.get().update(licenseClient, clientState.getUsage());
        }
    }

    private void updateClientState(HostLicense allocation) {
        if (allocation != null) {
            // A non-null reply marks the state connected and stamps the heartbeat time, which
            // resets both the tick throttle and the unreachable timer.
            clientState.connected.getAndSet(true);
            clientState.setLastAllocation(allocation);
            clientState.update();
        }
    }

    private String getServerNameInCluster() {
        long current = System.currentTimeMillis();
        // Every 60 s, the name held by ServerMain is set to null before it is read again.
        if (current - NAME_IN_CLUSTER_LAST_REFRESH > NAME_IN_CLUSTER_TTL) {
            ServerMain.getInstance().setServerNameInCluster(null);
            NAME_IN_CLUSTER_LAST_REFRESH = current;
        }

        return ServerMain.getInstance().getServerNameInCluster();
    }

    private boolean isServerNameInClusterChanged(String name) {
        // Compares against the name last sent in licenseClient.
        return !StringUtils.equals(getServerNameInCluster(), name);
    }

    private boolean isHostInClusterRemoved() {
        int total = core.getClusterManager().getHosts().size();
        // Returns true only when the host count drops to exactly 1 (2→1 gives true, 3→2 gives
        // false); growth just records the new count.
        if (TOTAL_HOSTS_IN_CLUSTER > total) {
            TOTAL_HOSTS_IN_CLUSTER = total;
            if (total == 1) {
                return true;
            }
        } else {
            TOTAL_HOSTS_IN_CLUSTER = total;
        }
        return false;
    }

    private boolean isNotifyLicenseServer(String name) {
        // Short-circuit: if the name changed, the host count is not checked on this call.
        return isServerNameInClusterChanged(name) || isHostInClusterRemoved();
    }

    @Override
    protected void licenseWatcher() {
        if (ready) {
            try {
                // Pushes usage when local usage changed, when a retry is pending, or when the
                // cluster changed. The inherited start flag is cleared after success and set again
                // on failure, so the next tick retries even without a change.
                if (isUsageChanged() || licenseWatcherStart.get() || isNotifyLicenseServer(licenseClient.getNameInCluster())) {
                    updateLicenseUsageRemote();
                    licenseWatcherStart.getAndSet(false);
                }
            } catch (Exception e) {
                licenseWatcherStart.getAndSet(true);
                Utils.logResponseException(COMPRESS_LOGS, "licenseUsageWatcherTimer", licenseClient.getLicenseServer(), e);
            }
        }
    }

    protected void heartBeatTimerHandler() {
        // Contacts the server only when the last successful reply is more than one period old.
        if (System.currentTimeMillis() - clientState.getLastHeartBeat() > HEARTBEAT_PERIOD * 1000) {
            autoRecoverHeartBeatHandler();
        }
    }

    private void autoRecoverHeartBeatHandler() {
        // try to recover connection
        try {
            licenseClient.setClusterHosts(CoreUtils.getClusterHosts());
            HostLicense hostLicense = getLicenseRemote();
            // A null reply leaves the state unchanged and sets ready to false, so loadSummary and
            // the watcher skip the server.
            updateClientState(hostLicense);
            if (hostLicense != null) {
                updateLicenseData(hostLicense);
                boolean changed = updateSummary(hostLicense);
                if (changed) {
                    // The stats event is raised only when the summary actually changed.
                    commitLicenseStatsEvent();
                }
                ready = true;
            } else {
                ready = false;
            }
        } catch (Exception e) {
            // Any failure blocks remote calls and runs the connection-state bookkeeping before the
            // error is logged.
            ready = false;
            connectionErrorHandler();
            Utils.logResponseException(COMPRESS_LOGS, "heartbeat", licenseClient.getLicenseServer(), e);
            // if permission error
            if (ApiErrors.isApiError(e, ApiErrors.PermissionDenied)) {
                try {
                    // try to register
                    registerRemote(licenseClient);
                    ready = true;
                    // try to allocate
                    try {
                        LicenseData licenseData = getFirstLicense();
                        if (licenseData != null) {
                            allocateRemote(licenseClient, licenseData.getAllocationType(), licenseData.getCount());
                        }
                    } catch (Exception e1) {
                        // allocation failure is ignored
                    }
                } catch (Exception ex) {
                    Utils.logResponseException(COMPRESS_LOGS, "register", licenseClient.getLicenseServer(), ex);
                }
            }
        }
    }

    private void connectionErrorHandler() {
        try {
            long current = System.currentTimeMillis();
            long lastHeartbeat = clientState.getLastHeartBeat();
            // Example: timeout 60000 ms and last heartbeat 45 s ago, so still available despite
            // this failure. The compare-and-set below fires events once per transition.
            boolean available = (current - lastHeartbeat) < LICENSE_HEARTBEAT_TIMEOUT;
            if (clientState.isConnectedChanged(available)) {
                String server = CoreUtils.trimUrl(ServerURL.getBaseURL(ServerFactory.getInstance()
                    .getServerSettings(), "/admin", CoreConstants.SCHEME.https));
                if (available) {
                    // The first connection is only audited; later reconnects also notify admins.
                    if (clientState.isFirstConnection()) {
                        core.audit().logEvent(LogMessage.LS_CONNECT_CLIENT, null, 0L, licenseClient.getLicenseServer());
                        clientState.setFirstConnection(false);
                    } else {
                        core.audit().logEvent(LogMessage.LS_RECONNECT_CLIENT, null, 0L, licenseClient.getLicenseServer());
                        core.getCoreMessagesApi().sendAdminNotification(NotificationType.LicenseServerConnectionReEstablished, server, licenseClient
                            .getLicenseServer());
                    }
                } else {
                    core.audit().logEvent(LogMessage.LS_DISCONNECT_CLIENT, null, 0L, licenseClient.getLicenseServer());

                    if (core.getNtfSettings().isLicenseMemberRegistered()) {
                        // TTL in whole hours, at least 1; for example, 1800000 ms gives 0 and is
                        // shown as 1.
                        long hour = BaseLicenseProvider.getServerTtl() / 3600000;
                        if (hour == 0) hour = 1;

                        core.getCoreMessagesApi().sendAdminNotification(NotificationType.LicenseServerConnectionLost, String.valueOf(hour), server, licenseClient
                            .getLicenseServer());
                    }

                    useLocalCachedLicense();
                }
            }

            if (UNREACHABLE_LIMIT > 0L) {
                long lastNotification = clientState.getLastUnreachableNotification();
                // With no heartbeat yet, time is counted from the state's creation. A notice
                // repeats only after a heartbeat has succeeded since the previous one, so each
                // outage gets one notice. Example: limit 300000, last heartbeat 6 min ago, never
                // notified, so a notice is sent.
                long timediff = lastHeartbeat == 0 ? current - clientState.getCreate() : current - lastHeartbeat;
                if (timediff >= UNREACHABLE_LIMIT && core.getNtfSettings().isLicenseServerUnreachable()
                        && ((lastNotification == 0) || (lastHeartbeat > lastNotification))) {
                    long minutes = core.getNtfSettings().getLicenseServerUnreachableLimit();
                    String server = CoreUtils
                        .trimUrl(ServerURL.getBaseURL(ServerFactory.getInstance().getServerSettings(), "/admin", CoreConstants.SCHEME.https));
                    core.getCoreMessagesApi().sendAdminNotification(NotificationType.LicenseServerNotReachable, String.valueOf(minutes), server, licenseClient
                        .getLicenseServer());

                    clientState.setLastUnreachableNotification(System.currentTimeMillis());
                }
            }
        } catch (Exception e) {
            // Errors are swallowed so the heartbeat path continues.
            logger.error("error", e);
        }
    }

    protected final void startHeartbeatTimer() {
        // Fixed-delay schedule with no initial delay; ticks do nothing until the inherited
        // initialized flag is set. Throwable is caught because a task that throws is not run again
        // by a scheduled executor.
        heartbeatTimer = core.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    return;
                }
                try {
                    heartBeatTimerHandler();
                } catch (Throwable t) {
                    logger.warn("", t);
                }
            }
        }, 0l, HEARTBEAT_PERIOD, TimeUnit.SECONDS);
    }

    protected final void stopHeartbeatTimer() {
        if (heartbeatTimer != null && !heartbeatTimer.isCancelled()) {
            // Cancels with interruption, and the reference is cleared either way.
            heartbeatTimer.cancel(true);
        }
        heartbeatTimer = null;
    }

    /**
     * Mutable connection bookkeeping shared by the heartbeat and watcher paths; all times are
     * epoch milliseconds, and only the connected flag is atomic.
     */
    private class ClientState {
        private int usage;
        private long lastHeartBeat;
        private long lastReserveUsage;
        private long lastUpdateUsage;
        private long lastUnreachableNotification;
        private long create;

        private AtomicBoolean connected = new AtomicBoolean(false);
        private HostLicense lastAllocation;
        private long lastLicenseCall;

        private long licenseDataTtl = LICENSE_DATA_TTL_DEFAULT;
        private boolean firstConnection = true;

        public long getCreate() {
            return create;
        }

        public long getLastReserveUsage() {
            return lastReserveUsage;
        }

        public void setLastReserveUsage(long lastReserveUsage) {
            this.lastReserveUsage = lastReserveUsage;
        }

        public long getLastUpdateUsage() {
            return lastUpdateUsage;
        }

        public void setLastUpdateUsage(long lastUpdateUsage) {
            this.lastUpdateUsage = lastUpdateUsage;
        }

        public long getLastUnreachableNotification() {
            return lastUnreachableNotification;
        }

        public void setLastUnreachableNotification(long lastUnreachableNotification) {
            this.lastUnreachableNotification = lastUnreachableNotification;
        }

        public boolean isFirstConnection() {
            return firstConnection;
        }

        public void setFirstConnection(boolean firstConnection) {
            this.firstConnection = firstConnection;
        }

        private ClientState(boolean connected) {
            this.connected.set(connected);
            // The creation time is the baseline for the unreachable check before any heartbeat
            // succeeds.
            create = System.currentTimeMillis();
        }

        private int getUsage() {
            return usage;
        }

        private void setUsage(int usage) {
            this.usage = usage;
        }

        private long getLastHeartBeat() {
            return lastHeartBeat;
        }

        private void update() {
            lastHeartBeat = System.currentTimeMillis();
        }

        private boolean isConnected() {
            return connected.get();
        }

        private boolean isConnectedChanged(boolean connected) {
            // Returns true only when the flag actually flips, for example from true to false;
            // passing the current value returns false and changes nothing.
            return this.connected.compareAndSet(!connected, connected);
        }

        private HostLicense getLastAllocation() {
            return lastAllocation;
        }

        private void setLastAllocation(HostLicense lastAllocation) {
            if (lastAllocation != null) {
                // Stamps the allocation with its receipt time; a null allocation is ignored and
                // the previous one is kept.
                lastAllocation.setLicenseAvailable(new Date(System.currentTimeMillis()));
                this.lastAllocation = lastAllocation;
                this.lastLicenseCall = System.currentTimeMillis();
            }
        }

        private boolean isLastAllocationCurrent() {
            // True only when an allocation exists and was received less than the TTL ago.
            return this.lastAllocation != null && (System.currentTimeMillis() - lastLicenseCall < licenseDataTtl);
        }

        public void setLicenseDataTtl(long licenseDataTtl) {
            this.licenseDataTtl = licenseDataTtl;
        }
    }
    
    @Override
    public LicenseAllocHistoryV2 getLastUploadedLicenseAllocHistory() {
        LicenseAllocHistoryV2 result = null;
        // Returns null when there is no client descriptor or no server address.
        if (licenseClient != null && StringUtils.isNotEmpty(licenseClient.getLicenseServer())) {
            result = TransportFactory.get().getLastUploadedLicenseAllocHistory(licenseClient);
        }
        return result;
    }

    @Override
    public Result pushLicenseAllocHistory(String filename) {
        Result result = null;
        // Returns null under the same conditions as the history lookup above.
        if (licenseClient != null && StringUtils.isNotEmpty(licenseClient.getLicenseServer())) {
            result = TransportFactory.get().pushLicenseAllocHistory(licenseClient, filename);
        }
        return result;
    }
}
