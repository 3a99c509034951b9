/*
 * Runs as a periodic daemon that elects one master among servers sharing a cluster hosts table
 * reached through ccMapper. Each wake-up takes a local lock and runs checkHosts, which writes this
 * server's heartbeat history, compares every remote row with the previous snapshot in hosts, and
 * sends admin notifications for stalled or recovered servers. It then decides whether to keep,
 * take or hand over the special MASTER row, whose lockId shows which process last wrote it.
 * checkHosts relies on the fields set in init and on the first snapshot loaded in start. Role
 * changes publish a CoreSettingsChanged event.
 */
package com.weldero.connectivity.etx.core.daemons;

import com.google.inject.Inject;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.api.ServerApi;
import com.weldero.connectivity.etx.core.events.CoreUserEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.mappers.SiteMapper;
import com.weldero.connectivity.etx.core.model.BdrNode;
import com.weldero.connectivity.etx.core.model.ClusterHost;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.NotificationType;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.core.utils.ExceptionHelper;
import com.weldero.connectivity.etx.ds.Replication;
import com.weldero.connectivity.etx.server.ServerFactory;
import com.weldero.connectivity.etx.server.ServerMain;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterManager extends DaemonBase {
    private static final Logger logger = LoggerFactory.getLogger(ClusterManager.class);

    /**
     * Used as both the initial delay and the repeat delay passed to the daemon base in start.
     */
    private static final int WAKE_UP_DELAY        = 10;
    /**
     * After a burst of rapid history changes from a remote host, elections are suspended and the
     * local server steps down until this many seconds pass with no new burst.
     */
    private static final int REPLICATION_STABLE_SECONDS = 25;
    private static final int HEART_BEAT_TIMEOUT = 60; // interval of updating server new/updated/status table
    /**
     * More new history entries than this from one remote host between two checks counts as a
     * replay burst; each row's history is also capped at three times this value (6 entries).
     */
    private static final int MAX_ACCEPTABLE_HISTORY_CHANGES_PER_ITERATION = 2;
    /**
     * Once the first unreachable notification for a host is sent, it is repeated at most once per
     * this many minutes while the host stays stalled.
     */
    private static final int REPEAT_NOTIFICATION_INTERVAL_MINUTES = 60;

    /**
     * Normalized through VersionNumber so it compares in the same form as the version stored on
     * the local row.
     */
    private final String serverVersion;

    /**
     * Replaced in start by an undocumented setting, raised to at least 20 seconds.
     */
    private int heartBeatTimeout = HEART_BEAT_TIMEOUT; // interval of waiting for new/updated timestamp

    private static final int DEBUG_MAX_EXECUTION_DELAY_MILLIS = 1000;
    /**
     * Per-thread checkpoint for WARNexecutionDelay, which advances it on every call.
     */
    private ThreadLocal<Long> startTime = ThreadLocal.withInitial(() -> System.currentTimeMillis());

    /**
     * Set by the constructor; a second construction throws, so the injector must create exactly
     * one.
     */
    private static ClusterManager instance;

    @Inject private SiteMapper ccMapper;
    @Inject private EtxCore core;

    private List<ClusterHost> hosts;

    /**
     * Changed only by becomeMaster and becomeSlave, which publish an event only when the value
     * actually flips.
     */
    private boolean master = false;
    /**
     * Serializes checkHosts runs within this process.
     */
    private final Lock dbLock = new ReentrantLock();

    /**
     * Random id this process writes into the MASTER row while it holds it; a match with the row's
     * stored lockId shows this process made the last write.
     */
    private String lockId;
    private String serverName; // server name in cluster; falls back to the server hostname when not set
    private String masterHostName;
    private String masterServerId;

    private String myServerId;

    /**
     * Last time any remote host showed a changed updated timestamp; start sets it to startup time.
     */
    private Date lastAnyRemoteHostActive;
    /**
     * Time of the last replay burst; cleared once a check runs more than
     * REPLICATION_STABLE_SECONDS after it.
     */
    private Date lastReplayDate;
    private Date startDate;
    /**
     * The preferred-master setting seen in the previous check, used to detect a change.
     */
    private String cachedPreferredMaster;
    /**
     * First check of the current streak in which the preferred host made progress; null as soon as
     * one check shows none.
     */
    private Date preferredRemoteReachableSince;
    /**
     * Last time a remote host flagged as master made progress; a fallback when no remote is
     * flagged as master.
     */
    private Date lastRemoteMasterActive;

    /** Private constructor. Per singleton pattern to have easy access to the instance */
    @Inject
    private ClusterManager() {
        if (instance != null) {
            throw new RuntimeException("More then one instance of ClusterManager created");
        }
        instance = this;
        // Parsing and re-formatting gives a canonical version string for comparisons with stored
        // rows.
        serverVersion = VersionNumber.toVersion(ServerMain.getInstance().getVersionString()).toString();
    }

    public static ClusterManager getInstance() {
        return instance;
    }

    @SuppressWarnings("checkstyle:FinalLocalVariable")
    public void init() {
        // A fresh id for each process start means a MASTER row left by an earlier run never
        // matches, so retaking it goes through the restart branch of checkHosts.
        lockId = generateNewLockId();
        myServerId = ServerMain.getInstance().getServerID();
        serverName = ServerMain.getInstance().getServerNameInCluster();
        if (StringUtils.isEmpty(serverName)) {
            serverName = ServerMain.getInstance().getServerHostname();
        }

        // Seeding the cache keeps the first checkHosts from treating the current setting as a
        // change.
        cachedPreferredMaster = core.getSettings().getPreferredMaster();

        // The local row must exist before updateURL, which returns early when it cannot find it.
        verifyClusterHostByType(HOST_TYPE.LOCAL);
        updateURL();
    }

    /**
     * Deletes cluster rows whose host value matches no replication node sysid, but only when the
     * node list is non-empty and there are more rows than nodes; with 3 rows and 2 nodes every
     * unmatched row is removed, while 2 rows and 2 nodes are left untouched even if they differ.
     */
    public void validate(ArrayList<BdrNode> nodes) {
        List<ClusterHost> hosts = ccMapper.getHostsExcludingMaster();

        if (nodes != null && nodes.size() > 0 && hosts.size() > nodes.size()) {
            logger.warn("Cluster hosts doesn't match to replication hosts: hosts=[{}]", hosts);
            for (ClusterHost host: hosts) {
                BdrNode node = Replication.bdrGetNodeBySysid(nodes, host.getHost());
                if (node == null) {
                    ccMapper.deleteHost(host.getHost());
                    logger.warn("Invalid host: {} ({}) removed from the Cluster hosts", host.getName(), host.getHost());
                }
            }
        }
    }

    @Override
    public void start() {
        super.start();

        // The wake-up cadence is set before any processing starts.
        setInitialDelay(WAKE_UP_DELAY);
        setWakeUpDelay(WAKE_UP_DELAY);

        CoreSettings settings = core.getSettings();
        heartBeatTimeout = settings.getUndocFlagInt(CoreConstants.ServerUndoc.HAHeartBeatTimeout, HEART_BEAT_TIMEOUT);
        // A flag of 10 gives 10 < 20, so 20 is used and a warning is logged; values of 20 or more
        // are kept.
        if (heartBeatTimeout < HEART_BEAT_TIMEOUT/3) {
            int tmp = heartBeatTimeout;
            heartBeatTimeout = HEART_BEAT_TIMEOUT/3;
            logger.warn("Host update period {} s is too short. {}s value assigned", tmp, heartBeatTimeout);
        }

        verifyClusterHostByType(HOST_TYPE.MASTER);
        // The MASTER row decides which loaded row gets the master flag; this snapshot is the
        // baseline the first checkHosts compares against.
        ClusterHost masterHost = verifyClusterHostByType(HOST_TYPE.MASTER);
        hosts = getHostsExcludingMaster(masterHost);

        // Startup counts as remote activity, so forced promotion waits at least promoteDelay after
        // start.
        lastAnyRemoteHostActive = new Date();
        startDate = new Date();

        logger.debug("ClusterManager. heartBeatTimeout={}", heartBeatTimeout);
    }

    private String generateNewLockId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Execution process SHOULD NOT take long.
     * Method calculates execution time and writes warning to log, allows to tune overall java timers
     * Can write to log nonsense if system date changed.
     * Logging method and line number as filename info is appended
     * @param action that should not be time consuming
     */
    private void WARNexecutionDelay(String action){
        // Index 2 of the stack trace is the method that called this one (0 is getStackTrace, 1 is
        // this method); a 2345 ms gap is logged as 2.345s.
        long now = System.currentTimeMillis();
        long duration = now - startTime.get();
        startTime.set(now);

        if (duration > DEBUG_MAX_EXECUTION_DELAY_MILLIS) {
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            logger.warn("Delayed execution of '{}' by {}.{}s in {}:{}", action,
                    TimeUnit.MILLISECONDS.toSeconds(duration), duration % 1000,
                    stackTraceElements[2].getFileName(), stackTraceElements[2].getLineNumber());
        }
    }

    @Override
    protected void processFromAnyHost() {
        // Resetting the checkpoint makes the first measurement cover only this run and not the
        // time since the previous wake-up.
        startTime.set(System.currentTimeMillis());
        WARNexecutionDelay("log");
        // Unlocked in finally so a failing checkHosts does not block later runs.
        dbLock.lock();
        WARNexecutionDelay("lock");
        try {
            checkHosts();
            WARNexecutionDelay("checkHosts");
        } finally {
            dbLock.unlock();
            WARNexecutionDelay("unlock");
        }
        WARNexecutionDelay("processFromAnyHost finish");
    }

    @Override
    protected void processFromMasterOnly() {}

    /**
     * Appends the current time to the comma-separated history and drops the oldest entry once
     * there are more than 6; with 6 stored entries the append makes 7 and the first one is
     * removed. Only one entry is removed per call, and only the history string on the row changes.
     */
    private void appendHistory(ClusterHost host) {
        long now = System.currentTimeMillis();
        String oldHistory = host.getHistory(); 

        // The split tolerates spaces around commas; Arrays.asList gives a fixed-size list, so it
        // is copied before add and remove.
        List<String> times = new ArrayList<>(Arrays.asList(oldHistory.split("\\s*,\\s*"))); // make modifiable
        times.add(String.valueOf(now));
        if (times.size() > MAX_ACCEPTABLE_HISTORY_CHANGES_PER_ITERATION * 3) {
            times.remove(0);
        }

        String newHistory = StringUtils.join(times, ",");
        host.setHistory(newHistory);
    }

    /**
     * Linear search on the host column; returns null for a null list or no match.
     */
    private ClusterHost findHostByHost(List<ClusterHost> hosts, String hostId) {
        if (hosts == null) {
            return null;
        }
        for(ClusterHost host: hosts) {
            if (host.getHost().equals(hostId)) {
                return host;
            }
        }
        return null;
    }

    /**
     * Same search as findHostByHost, matching the name column.
     */
    private ClusterHost findHostByName(List<ClusterHost> hosts, String name) {
        if (hosts == null) {
            return null;
        }
        for(ClusterHost host: hosts) {
            if (host.getName().equals(name)) {
                return host;
            }
        }
        return null;
    }

    /**
     * Loads every non-MASTER row, parses its history into a list and flags as master the row whose
     * serverId equals the MASTER row's. Stall-tracking fields are copied from the matching row in
     * the previous snapshot, so a stall keeps its start time and notification time across reloads.
     */
    private List<ClusterHost> getHostsExcludingMaster(ClusterHost masterHost) {
        List<ClusterHost> hosts = ccMapper.getHostsExcludingMaster();
        for(ClusterHost host: hosts) {
            host.setHistoryList(new ArrayList<>(Arrays.asList(host.getHistory().split("\\s*,\\s*"))));
            if (host.getServerId().equals(masterHost.getServerId())) {
                host.setMaster(true);
            }

            ClusterHost hostOld = findHostByHost(this.hosts, host.getHost());
            if (hostOld != null) {
                host.setUnreachableNotificationSent(hostOld.getUnreachableNotificationSent());
                host.setUpdateStopDate(hostOld.getUpdateStopDate());
            }
        }
        return hosts;
    }

    /**
     * Returns the row whose host and serverId both equal this server's id, or null.
     */
    private ClusterHost getLocalClusterHost() {
        List<ClusterHost> hosts = ccMapper.getHostsExcludingMaster();
        for(ClusterHost host: hosts) {
            if (host.getHost().equals(myServerId) && host.getServerId().equals(myServerId)) {
                return host;
            }
        }
        return null;
    }

    /**
     * Returns the first row flagged master by getHostsExcludingMaster, or null.
     */
    private ClusterHost getMaster(List<ClusterHost> hosts) {
        if (hosts == null) {
            return null;
        }
        for(ClusterHost host: hosts) {
            if (host.isMaster()) {
                return host;
            }
        }
        return null;
    }

    /**
     * Runs one election cycle: heartbeat the local row, track remote progress and stalls, follow
     * master changes seen in the table, then keep, take or hand over the MASTER row. Each
     * WARNexecutionDelay call logs a step that took longer than one second.
     */
    private void checkHosts() {
        // Also refreshes masterHostName and masterServerId from the MASTER row.
        ClusterHost masterHost = verifyClusterHostByType(HOST_TYPE.MASTER);
        WARNexecutionDelay("verifyClusterHostByType");
        List<ClusterHost> hostsNew = getHostsExcludingMaster(masterHost);
        WARNexecutionDelay("getHostsExcludingMaster");

        String preferredMaster = core.getSettings().getPreferredMaster();
        // An empty setting never triggers a change; the cache is updated every cycle, so clearing
        // the setting and then setting the same name again counts as a change.
        if (!StringUtils.isEmpty(preferredMaster) && !preferredMaster.equals(cachedPreferredMaster)) {
            preferredMasterChanged(preferredMaster, masterHost);
        }
        cachedPreferredMaster = preferredMaster;

        // Minutes of stall before the first notification, never less than 1.
        long sendFirstNotificationDelayInMinutes = Math.max(EtxCore.get().getNtfSettings().getServerUnreachableLimit(), 1);
        boolean localHostMissed = true;
        boolean preferredRemoteReachable = false;

        for(ClusterHost hostNew: hostsNew) {
            // Writing the local row each cycle is this server's heartbeat, and it marks the local
            // host as present for the re-registration check.
            if (hostNew.getHost().equals(myServerId) ) {
                appendHistory(hostNew);
                hostNew.setHistoryList(hostNew.getHistoryList());
                ccMapper.updateHost(hostNew);
                WARNexecutionDelay("updateHost[local:" + hostNew.getName() + "]");
                localHostMissed = false;
                hostNew.setActive(true);
            } else {
                ClusterHost hostOld = findHostByHost(hosts, hostNew.getHost());
                // On first sighting there is nothing to compare yet, so the host is not marked
                // active this cycle.
                if (hostOld == null) {
                    logger.info("New host detected: {}", hostNew);
                } else if (hostNew.getUpdated().equals(hostOld.getUpdated())) {
                    // server don't run updates
                    if (hostNew.getUpdateStopDate() == null) {
                        // The first check with an unchanged timestamp only records when the stall
                        // began.
                        hostNew.setUpdateStopDate(new Date());
                    } else {
                        // With a 5-minute threshold and a stall that began 7 minutes ago, 7 >= 5
                        // sends the first notification; later ones need 60 minutes since the
                        // previous send.
                        long updateDelayedInSeconds = Duration.between(hostNew.getUpdateStopDate().toInstant(), Instant.now()).getSeconds();
                        logger.error("no update from {} for last {} seconds",hostNew.getName(), updateDelayedInSeconds);
                        boolean sendNotification = false;
                        if (hostNew.getUnreachableNotificationSent() == null) {
                            // send ntf at first time
                            if (TimeUnit.SECONDS.toMinutes(updateDelayedInSeconds) >= sendFirstNotificationDelayInMinutes) {
                                sendNotification = true;
                            }
                        } else {
                            // send ntfs as every hour
                            long diffNotification = Duration.between(hostNew.getUnreachableNotificationSent().toInstant(), Instant.now()).toMinutes();
                            if (diffNotification >= REPEAT_NOTIFICATION_INTERVAL_MINUTES) {
                                sendNotification = true;
                            }
                        }

                        if (sendNotification) {
                            core.getCoreMessagesApi().sendAdminNotification(NotificationType.ClusterServerUnreachable, hostNew.getName(), serverName, String.valueOf(TimeUnit.SECONDS.toMinutes(updateDelayedInSeconds)));
                            // Recording the send time switches later checks to the hourly repeat
                            // rule.
                            hostNew.setUnreachableNotificationSent(new Date());
                        }
                    }
                } else {
                    // A changed updated timestamp is treated as progress from that host.
                    lastAnyRemoteHostActive = new Date();
                    hostNew.setActive(true);

                    Date updateStopDate = hostNew.getUpdateStopDate();
                    // When a stall ends, its tracking is cleared; the reconnect notice is sent
                    // only if the stall lasted the first-notification threshold, so with a
                    // 5-minute threshold a 3-minute stall clears silently.
                    if (updateStopDate != null) {
                        hostNew.setUpdateStopDate(null);
                        hostNew.setUnreachableNotificationSent(null);

                        long updateStopped = Duration.between(updateStopDate.toInstant(), Instant.now()).getSeconds();
                        if (TimeUnit.SECONDS.toMinutes(updateStopped) >= sendFirstNotificationDelayInMinutes) {
                            core.getCoreMessagesApi().sendAdminNotification(NotificationType.ClusterServerConnectionReEstablished, hostNew.getName(),serverName);
                        }
                    }

                    List<String> historyDiff = new ArrayList<>(hostNew.getHistoryList());

                    logger.trace("{} list changed: OLD: {} -> {} UPDATED {} ({})", hostOld.getName(), hostOld.getHistoryList(), hostNew.getHistoryList(), historyDiff.size(), historyDiff);
                    // What remains are history entries not present in the previous snapshot: none
                    // is only logged, and more than 2 marks a replay burst that suspends
                    // elections.
                    historyDiff.removeAll(hostOld.getHistoryList());
                    if (historyDiff.size() == 0) {
                        logger.warn("FIXME: {} timestamp of updated changed for {}ms but no history changed: history = {}", hostOld.getName(), Duration.between(hostOld.getUpdated().toInstant(), hostNew.getUpdated().toInstant()).toMillis(), hostNew.getHistoryList());
                    } else if (historyDiff.size() > MAX_ACCEPTABLE_HISTORY_CHANGES_PER_ITERATION) {
                        lastReplayDate = new Date();
                        logger.warn("Rapid history changes from {} ignored: {}", hostOld.getName(), hostNew.getHistoryList());
                    }

                    // The preferred host counts as reachable only when it made progress in this
                    // cycle.
                    if (!StringUtils.isEmpty(preferredMaster) && hostNew.getName().equals(preferredMaster)) {
                        preferredRemoteReachable = true;
                    }

                    // Only a remote host that made progress this cycle updates this time.
                    if (hostNew.isMaster()) {
                        lastRemoteMasterActive = new Date();
                    }
                }
                WARNexecutionDelay("updateHost[remote:" + hostNew.getName() + "]");
            }
        }

        // A single cycle without progress from the preferred host restarts its reachable streak.
        if (!preferredRemoteReachable) {
            preferredRemoteReachableSince = null;
        } else {
            if (preferredRemoteReachableSince == null) {
                preferredRemoteReachableSince = new Date();
            }
        }

        // Logging only; a changed member list does not alter the election.
        if (hosts.size() != hostsNew.size()) {
            logger.info("Hosts changed (count): {} -> {}", hosts, hostsNew);
        } else {
            for(ClusterHost hostOld: hosts) {
                if (!hostsNew.contains(hostOld)) {
                    logger.info("Hosts changed (serverid): {} -> {}", hosts, hostsNew );
                    }
            }
        }

        // Comparing master flags between the old and new snapshots shows master changes made by
        // other servers.
        ClusterHost oldMaster = getMaster(hosts),
                newMaster = getMaster(hostsNew);

        if (newMaster == null) {
            if (oldMaster != null) { // old is slave -> null == master is disabled ( moved to other server or removed
                logger.info("Previous master removed from the Cluster: {}", oldMaster);
            }
        } else if (oldMaster != null && !oldMaster.getServerId().equals(newMaster.getServerId())) {
            logger.info("New master elected: {} -> {}", oldMaster, newMaster);
            // The local role follows the server named in the MASTER row.
            if (!newMaster.getServerId().equals(myServerId)) {
                becomeSlave();
                logger.info("New remote master {} elected. Local becoming slave", newMaster.getName());
            } else {
                becomeMaster();
                logger.info("Local promoted to new master. Fail-back from remote master {}", oldMaster.getName());
            }
        }

        // From here on, hosts holds this cycle's rows, which is what becomeSlave and the
        // preferred-master lookup read.
        hosts = hostsNew;

        // The local row was not in the table, so it is recreated with current name and version.
        if (localHostMissed) {
            verifyClusterHostByType(HOST_TYPE.LOCAL);
            logger.warn("Localhost re-registered");
        }

        // A burst within the last 25 seconds blocks election, and the local server steps down,
        // unless it sees at most one host.
        if (lastReplayDate != null && Duration.between(lastReplayDate.toInstant(), Instant.now()).getSeconds() < REPLICATION_STABLE_SECONDS) {
            logger.warn("No master election will be performed: replay detected {}s ago. requires {} stable seconds", Duration.between(lastReplayDate.toInstant(), Instant.now()).getSeconds(), REPLICATION_STABLE_SECONDS);

            becomeSlave();
        } else {
            lastReplayDate = null;

            // With heartBeatTimeout 60 the preferred master waits 60 seconds and any other server
            // waits 90 to 119 (60 + 30 + 0..29), so competing servers rarely promote together; the
            // 20-second floor keeps nextInt's bound positive.
            int promoteDelay = heartBeatTimeout;
            if (!serverName.equals(preferredMaster)) {
                Random random = new Random();
                promoteDelay += heartBeatTimeout/2 + random.nextInt(heartBeatTimeout/2);
            }

            // The MASTER row names this server, either held by this process or left from before a
            // restart.
            if (masterHost.getServerId().equals(myServerId)) {
                // The local name goes into whichever update below writes the row.
                masterHost.setName(serverName); // set correct

                // The row's current lockId is recorded as the initial value, as getLock does
                // before lockMasterHost.
                masterHost.setInitialLockId(masterHost.getLockId());
                // A matching lockId means this process wrote the MASTER row last, so it is still
                // master.
                if (masterHost.getLockId().equals(lockId)) {
                    // this server locking the Master record
                    long minPreferredAlive = heartBeatTimeout/2;

                    // With heartBeatTimeout 60, the preferred host must make progress in every
                    // check for more than 30 seconds before this server hands it the master role.
                    if (preferredRemoteReachableSince != null && Duration.between(preferredRemoteReachableSince.toInstant(), Instant.now()).getSeconds() > minPreferredAlive) {
                        logger.info("Preferred Master {} alive for {} seconds. Localhost {} becoming non-master", preferredMaster, minPreferredAlive, serverName);
                        ClusterHost candidateHost = findHostByName(hosts, preferredMaster);
                        becomeSlaveInstant(masterHost, candidateHost);
                    } else {
                        // update time stamp
                        logger.trace("Updated master timestamp. localhost {} continues to be master", serverName);
                        // A new id each cycle keeps the match proof current for the next check.
                        lockId = generateNewLockId();
                        masterHost.setLockId(lockId);

                        ccMapper.updateMasterHost(masterHost);
                        becomeMaster();
                    }
                } else if (core.isStandAlone() || Duration.between(startDate.toInstant(), Instant.now()).getSeconds() > promoteDelay) {
                    // cleared after restart
                    logger.info("Updated master timestamp after (re)start. localhost {} assuming master (promoteDelay={})", serverName, promoteDelay);
                    masterHost.setInitialServerId(myServerId);
                    masterHost.setLockId(lockId);
                    ccMapper.lockMasterHost(masterHost);
                    becomeMaster();
                }
            } else {
                // other server locking the Master record

                long allHostsUpdateStopped = Duration.between(lastAnyRemoteHostActive.toInstant() , Instant.now()).getSeconds();
                // A stand-alone server takes the master role at once.
                if (core.isStandAlone()) {
                    logger.info("Becoming stand-alone master (first time)");
                    forceMaster();
                } else if (allHostsUpdateStopped > promoteDelay) {
                    logger.info("Becoming new master: no remote updates for {} seconds (promoteDelay={})" , allHostsUpdateStopped, promoteDelay);
                    forceMaster();
                } else {
                    // remote master active, check remote master state

                    Date remoteMasterUpdateStopDate;
                    // With no remote flagged master, silence is measured from its last seen
                    // progress or from startup; otherwise from the flagged master's stall start,
                    // which is null while it makes progress.
                    if (newMaster == null) {
                        remoteMasterUpdateStopDate = lastRemoteMasterActive != null ? lastRemoteMasterActive : startDate;
                    } else {
                        remoteMasterUpdateStopDate = newMaster.getUpdateStopDate();
                    }

                    if (remoteMasterUpdateStopDate != null) {
                        long masterUpdateStopped = Duration.between(remoteMasterUpdateStopDate.toInstant(), Instant.now()).getSeconds();
                        if (masterUpdateStopped > promoteDelay) {
                            logger.info("Becoming new master: current remote master stopped updates for {} seconds (promoteDelay={})", masterUpdateStopped, promoteDelay);
                            forceMaster();
                        }
                    }
                }
            }
        }
        WARNexecutionDelay("checkHosts finish");
    }

    /**
     * Returns true if this server is master in the cluster.
     * @return if this server is a master in the cluster, or not
     */
    public boolean isMaster() {
        return master;
    }

    /**
     * Holds the values last read from the MASTER row by verifyClusterHostByType; forceMaster and
     * becomeSlaveInstant do not change them.
     */
    public String getCurrentMasterHostName() {
        return masterHostName;
    }

    public String getCurrentMasterServerId() {
        return masterServerId;
    }

    /**
     * Never null: before start this returns a new empty list, afterwards the current snapshot
     * itself.
     */
    public List<ClusterHost> getHosts() {
        return hosts == null ? new ArrayList<>() : hosts;
    }

    /** Constants for sql queries */
    enum HOST_TYPE {
        LOCAL,
        MASTER
    }

    /**
     * Reads the local or MASTER row, inserting a new one when missing, and loops until a read
     * succeeds. An integrity error means another server inserted the same row first, so it reads
     * again, and any other error propagates. The MASTER row starts with BLANK fields and the
     * literal name MASTER; the local row starts with this server's id, name, version and URL.
     */
    private ClusterHost verifyClusterHostByType(HOST_TYPE type) {
        String host = type == HOST_TYPE.LOCAL ?  myServerId : "MASTER";
        ClusterHost current;
        while ((current = ccMapper.getHost(host) /* exists */) == null) {
            try {
                ClusterHost tmp = new ClusterHost();
                tmp.setHost(host);
                tmp.setHistory(String.valueOf(System.currentTimeMillis()));
                if (type == HOST_TYPE.MASTER) {
                    tmp.setServerId("BLANK");
                    tmp.setLockId("BLANK");
                    tmp.setName(host);
                    tmp.setUrl("BLANK");
                    tmp.setVersion("BLANK");
                } else {
                    tmp.setServerId(host);
                    tmp.setLockId(null);
                    tmp.setName(serverName);
                    tmp.setVersion(serverVersion);
                    final ServerApi server = ServerFactory.getInstance();
                    String url = server.getBaseURL("/admin", CoreConstants.SCHEME.https);
                    if (url != null) {
                        url = url.replaceAll("/etx/admin$", "");
                    }
                    tmp.setUrl(url);
                }
                ccMapper.insertHost(tmp);
            }
            catch (Exception e) {
                if (!ExceptionHelper.isIntegrity(e)) {
                    throw e;
                }
                // concurrent insert, ignore and select again
            }
        }

        // The current master's name and id are cached each time the MASTER row is read.
        if (type == HOST_TYPE.MASTER) {
            masterHostName = current.getName();
            masterServerId = current.getServerId();
        }

        // Keeps the local row's name and version in step with this server, writing only fields
        // that differ.
        if (type == HOST_TYPE.LOCAL ) {
            if (!current.getName().equals(serverName)) {
                current.setName(serverName);
                ccMapper.updateHostName(current);
            }
            if (!serverVersion.equals(current.getVersion())) {
                current.setVersion(serverVersion);
                ccMapper.updateHostVersion(current);
            }
        }
        return current;
    }

    /**
     * Writes the local row's URL only when it differs; Objects.equals also covers a null stored or
     * computed URL.
     */
    public void updateURL() {
        ClusterHost local = getLocalClusterHost();
        if (local == null) {
            logger.error("Failed to update Server URL: Cannot find local ClusterHost");
            return;
        }

        final ServerApi server = ServerFactory.getInstance();
        String url = server.getBaseURL("/admin", CoreConstants.SCHEME.https);
        if (url != null) {
            url = url.replaceAll("/etx/admin$", "");
        }

        if (!Objects.equals(local.getUrl(), url)) {
            ClusterHost tmp = new ClusterHost();
            tmp.setHost(myServerId);
            tmp.setServerId(myServerId);
            tmp.setUrl(url);
            ccMapper.updateURL(tmp);
        }

    }

    @SuppressWarnings("checkstyle:FinalLocalVariable")
    private boolean getLock(ClusterHost host) {
        host.setInitialServerId(host.getServerId());
        host.setInitialLockId(host.getLockId());
        host.setServerId(myServerId);
        host.setName(serverName);
        lockId = generateNewLockId();
        host.setLockId(lockId);
        return ccMapper.lockMasterHost(host) == 1;
    }

    /**
     * Re-reads the MASTER row and tries getLock with no pause until the row names this server or a
     * lock succeeds; getMasterHost must return a row.
     */
    private void forceMaster() {
        if (master) return;

        logger.info("Forcing localhost to master");
        ClusterHost host;

        while(true) {
            host = ccMapper.getMasterHost();
            if (host.getServerId().equals(myServerId)) {
                logger.info("Localhost successfully switched to master");
                break;
            }
            if (getLock(host)) {
                break;
            }
        }
        becomeMaster();
    }

    /**
     * Does nothing when already master; otherwise sets the flag and publishes one
     * CoreSettingsChanged event.
     */
    private void becomeMaster() {
        if (master) {
            return;
        }
        master = true;
        logger.info("Localhost {} switching to master.", serverName);

        core.coreEventsService().publishEvent("/user", new CoreUserEvent(EventType.CoreSettingsChanged));
    }

    /**
     * Refuses to step down when the snapshot holds one host or none; otherwise only a real change
     * from master publishes the event.
     */
    private void becomeSlave() {
        if (hosts.size() <= 1) {
            logger.warn("Localhost {} not switching to slave: no member servers available.", serverName);
        } else if (master) {
            master = false;
            logger.info("Localhost {} switching to slave.", serverName);

            core.coreEventsService().publishEvent("/user", new CoreUserEvent(EventType.CoreSettingsChanged));
        }
    }

    /**
     * Writes the candidate's serverId into the MASTER row with BLANK name and lockId; the
     * candidate's lockId then fails to match, so it takes the restart branch and promotes itself
     * once its uptime exceeds its promoteDelay. candidateHost must not be null.
     */
    private void becomeSlaveInstant(ClusterHost masterHost, ClusterHost candidateHost) {
        masterHost.setInitialServerId(myServerId);
        masterHost.setInitialLockId(masterHost.getLockId());
        masterHost.setName("BLANK");
        masterHost.setLockId("BLANK");
        masterHost.setServerId(candidateHost.getServerId());
        ccMapper.lockMasterHost(masterHost);
        becomeSlave();
    }

    /**
     * Hands the role over at once only when the named host exists, is not this server, and this
     * server holds the MASTER row. When this server is the one named, it waits for the next
     * election, and an unknown name is only logged.
     */
    public void preferredMasterChanged(String preferredMaster, ClusterHost masterHost) {
        if (hosts == null) {
            logger.warn("Preferred master changed to {}: cluster not ready.", preferredMaster);
            return;
        }

        if (StringUtils.isEmpty(preferredMaster)) {
            logger.info("Preferred master changed to {}: preferred master cleared.", preferredMaster);
            return;
        }

        ClusterHost candidateHost = findHostByName(hosts, preferredMaster);
        if (candidateHost == null) {
            logger.warn("Preferred master changed to {}: host not found.", preferredMaster);
        } else if (!candidateHost.getName().equals(serverName) && masterHost.getServerId().equals(myServerId)) {
            becomeSlaveInstant(masterHost, candidateHost);

            logger.info("Preferred master changed to {}. Preferred master will become a new master during the next election.", preferredMaster);
        } else if (candidateHost.getName().equals(serverName) && !master) {
            logger.info("Preferred master changed to {}. Localhost will become a new master during the next election.", preferredMaster);
        } else {
            logger.info("Preferred master changed to {}", preferredMaster);
        }
    }

}
