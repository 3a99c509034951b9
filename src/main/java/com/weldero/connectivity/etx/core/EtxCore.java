/*
 * Boots, runs and stops the server core as a single Guice-managed object. startup() obtains the
 * instance from the injector and runs coreInit, which loads settings from the database, registers
 * this object as a listener on the core event router, initializes JAAS, authentication, the
 * cluster manager, content managers, the TXPM service, scheduled daemons and the license provider,
 * and then announces the start. shutdown() reverses this and releases the injector and database
 * module. While running, onEvent turns replication notifications from other cluster nodes into
 * local event topics and reacts to saved settings. Static lifecycle flags, a map of HTTP sessions
 * to users, three executors and a per-type, per-locale resource bundle cache are shared by all
 * callers; most API accessors simply ask the injector on each call.
 */
package com.weldero.connectivity.etx.core;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.weldero.connectivity.etx.config.DatabaseModule;
import com.weldero.connectivity.etx.config.DatastoreConfig;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.config.JAASConfig;
import com.weldero.connectivity.etx.config.ResourceBundleUTF8Control;
import com.weldero.connectivity.etx.config.ServerDir;
import com.weldero.connectivity.etx.config.ServerHomeDir;
import com.weldero.connectivity.etx.core.api.AdminApi;
import com.weldero.connectivity.etx.core.api.AdminApiImpl;
import com.weldero.connectivity.etx.core.api.AppDiscoveryApi;
import com.weldero.connectivity.etx.core.api.AuditApi;
import com.weldero.connectivity.etx.core.api.AuthenticateApi;
import com.weldero.connectivity.etx.core.api.CoreEventsApi;
import com.weldero.connectivity.etx.core.api.CoreMessagesApi;
import com.weldero.connectivity.etx.core.api.CoreNodesApi;
import com.weldero.connectivity.etx.core.api.CoreXAppProfileApi;
import com.weldero.connectivity.etx.core.api.CoreXSessionApi;
import com.weldero.connectivity.etx.core.api.EtxApi;
import com.weldero.connectivity.etx.core.api.FileDepotApiImpl;
import com.weldero.connectivity.etx.core.api.GroupsApi;
import com.weldero.connectivity.etx.core.api.LauncherApi;
import com.weldero.connectivity.etx.core.api.MessagesApi;
import com.weldero.connectivity.etx.core.api.NamedListApi;
import com.weldero.connectivity.etx.core.api.NodeGroupsApi;
import com.weldero.connectivity.etx.core.api.NodesApi;
import com.weldero.connectivity.etx.core.api.OtdsApi;
import com.weldero.connectivity.etx.core.api.OtdsApiImpl;
import com.weldero.connectivity.etx.core.api.RolesApi;
import com.weldero.connectivity.etx.core.api.RuntimeApi;
import com.weldero.connectivity.etx.core.api.RuntimePackageApi;
import com.weldero.connectivity.etx.core.api.SharingApi;
import com.weldero.connectivity.etx.core.api.SharingApiImpl;
import com.weldero.connectivity.etx.core.api.UsersApi;
import com.weldero.connectivity.etx.core.api.UsersApiImpl;
import com.weldero.connectivity.etx.core.api.XAppProfileApi;
import com.weldero.connectivity.etx.core.api.XAppProfilesApi;
import com.weldero.connectivity.etx.core.api.XSessionApi;
import com.weldero.connectivity.etx.core.api.XSessionsApi;
import com.weldero.connectivity.etx.core.api.XStartApi;
import com.weldero.connectivity.etx.core.api.XStartsApi;
import com.weldero.connectivity.etx.core.auth.AuthService;
import com.weldero.connectivity.etx.core.auth.IAuthenticator;
import com.weldero.connectivity.etx.core.cache.CacheService;
import com.weldero.connectivity.etx.core.daemons.ClusterManager;
import com.weldero.connectivity.etx.core.daemons.Daemon;
import com.weldero.connectivity.etx.core.daemons.DataReplication;
import com.weldero.connectivity.etx.core.daemons.DatastoreCleaner;
import com.weldero.connectivity.etx.core.daemons.DbMaintenance;
import com.weldero.connectivity.etx.core.daemons.DiskspaceManager;
import com.weldero.connectivity.etx.core.daemons.Mail;
import com.weldero.connectivity.etx.core.daemons.MessageCleaner;
import com.weldero.connectivity.etx.core.daemons.Notification;
import com.weldero.connectivity.etx.core.daemons.Report;
import com.weldero.connectivity.etx.core.daemons.RuntimeDeployer;
import com.weldero.connectivity.etx.core.daemons.UsersManager;
import com.weldero.connectivity.etx.core.events.CoreAdminEvent;
import com.weldero.connectivity.etx.core.events.CoreEvent;
import com.weldero.connectivity.etx.core.events.CoreSettingsChanged;
import com.weldero.connectivity.etx.core.events.CoreUserEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.events.ReplicationEvent;
import com.weldero.connectivity.etx.core.events.UserSettingsChanged;
import com.weldero.connectivity.etx.core.licensing.InitializationResult;
import com.weldero.connectivity.etx.core.licensing.LicenseMode;
import com.weldero.connectivity.etx.core.licensing.LicenseProvider;
import com.weldero.connectivity.etx.core.licensing.LicenseProviderFactory;
import com.weldero.connectivity.etx.core.licensing.LicenseSummary;
import com.weldero.connectivity.etx.core.model.AllocationType;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.BdrNode;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.CoreSettings;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.LicenseData;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.NotificationType;
import com.weldero.connectivity.etx.core.model.NtfSettings;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.ServerStats;
import com.weldero.connectivity.etx.core.model.SettingsBase;
import com.weldero.connectivity.etx.core.model.SimpleUser;
import com.weldero.connectivity.etx.core.model.User;
import com.weldero.connectivity.etx.core.model.UserNtfSettings;
import com.weldero.connectivity.etx.core.model.UserPrefSettings;
import com.weldero.connectivity.etx.core.model.UserSettings;
import com.weldero.connectivity.etx.core.model.XAppLicenseContext;
import com.weldero.connectivity.etx.core.model.notification.NotificationHistory;
import com.weldero.connectivity.etx.core.utils.Crypto;
import com.weldero.connectivity.etx.core.utils.DateFormat;
import com.weldero.connectivity.etx.core.utils.Utils;
import com.weldero.connectivity.etx.ds.DataStore;
import com.weldero.connectivity.etx.ds.Etxdb;
import com.weldero.connectivity.etx.ds.Replication;
import com.weldero.connectivity.etx.install.data.ActiveFiledepotManager;
import com.weldero.connectivity.etx.install.data.ActiveLauncherManager;
import com.weldero.connectivity.etx.install.data.ActiveRuntimeManager;
import com.weldero.connectivity.etx.libs.txpm.TXPMService;
import com.weldero.connectivity.etx.libs.txpm.nio.client.TXPMHandshakeWorkflow;
import com.weldero.connectivity.etx.security.XSecurityConfig;
import com.weldero.connectivity.etx.server.ServerMain;
import com.weldero.connectivity.etx.utils.csv.CsvIn;
import com.weldero.connectivity.etx.utils.SmtpSender;
import com.sun.security.auth.UserPrincipal;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.security.auth.login.Configuration;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.security.DefaultUserIdentity;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.UserIdentity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice creates one instance, and the constructor registers it with CoreFactory so get() can reach
 * it. As a CoreEventsApi.Listener it receives events on the topics registered in coreInit and
 * routes them through onEvent.
 */
@Singleton
public class EtxCore implements EtxApi, CoreEventsApi.Listener {
    private static final Logger logger = LoggerFactory.getLogger(EtxCore.class);
    /**
     * Captured when the class is loaded; getServerStats reports it and derives uptime from it.
     */
    private static final Date timeOfLaunch = new Date();
    /**
     * Set by startup() once the injector has built the instance and cleared by shutdown(); the
     * session branches of onEvent publish through it rather than through this.
     */
    private static EtxCore core;
    /**
     * These lifecycle flags are plain static fields read and written without locking; startup()
     * refuses to run while starting or initialized is true, and shutdown() does nothing unless
     * initialized is true.
     */
    private static boolean starting;
    private static boolean initialized;
    private static boolean shuttingDown;
    // resource type -> locale -> bundle
    private static Map<CoreConstants.ResourceType, Map<Locale, ResourceBundle>> resourceBundleMap = new HashMap<CoreConstants.ResourceType, Map<Locale, ResourceBundle>>();

    /**
     * Taken from GuiceInjector in the constructor; getInjector fetches it again if it is ever
     * null.
     */
    private Injector injector;
    /**
     * Replaced as a whole by loadCoreSettings on every reload, so a caller that kept the previous
     * reference still sees the old values; the CoreSettingsSaved branch of onEvent relies on this
     * to compare old and new values.
     */
    private CoreSettings settings;
    /**
     * Loaded in coreInit and replaced when Notification settings are saved; the old object is then
     * compared field by field to decide which notification histories to reset.
     */
    private NtfSettings ntfSettings;
    /**
     * Both daemon lists are cleared and refilled by startAllDaemons and walked by coreShutdown to
     * stop every daemon, including ones that were disabled and never started.
     */
    private final List<Daemon> daemonsFixDelay = new ArrayList<Daemon>();
    private final List<Daemon> daemonsFixRated = new ArrayList<Daemon>();
    private NotificationHistory notificationHistory;
    /**
     * Maps an HTTP session id to the user it belongs to; one user may appear under several session
     * ids, so counting code copies the values into a set first.
     */
    private final Map<String, ETXID> userSessions = new ConcurrentHashMap<String, ETXID>();
    private ClusterManager clusterManager;
    /**
     * Kept separately so applyCoreUndocSettings(true) can reschedule these two daemons when their
     * schedule flags change; both stay null until startAllDaemons runs.
     */
    private Daemon dbMaintenance;
    private Daemon reportDaemon;
    /**
     * Message IDs held as strings, compared with String.valueOf(messageId) in shouldLogEvent;
     * replaced by a new list when the flag is set and cleared when it is empty.
     */
    private List<String> midsDisabled = new ArrayList<String>();
    private DataStore dataStore = new DataStore();
    /**
     * Starts true and is recomputed in coreInit from the replication node list; while it is true
     * notifyCluster sends nothing.
     */
    private Boolean standAlone = true;
    /**
     * Created lazily in getExecutorService under a class lock; volatile lets the unlocked first
     * null check see a fully built pool.
     */
    private volatile ExecutorService executorServiceSmallPool;
    /**
     * Keeps 8 threads alive and has no practical upper bound; the SynchronousQueue holds no tasks,
     * so each submission either goes to an idle thread or starts a new one, and threads above the
     * core 8 end after 10 idle seconds. Its threads are named coreN1-001, coreN1-002 and so on.
     */
    private final ExecutorService executorService = new ThreadPoolExecutor(8, Integer.MAX_VALUE, 10,
            TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), getCoreThreadFactory("coreN"));
    /**
     * Runs every daemon and anything passed to schedule or scheduleWithFixedDelay on 12 core
     * threads named coreS2-001 onward.
     */
    private final ScheduledThreadPoolExecutor scheduledExecutorService = new ScheduledThreadPoolExecutor(12,
            getCoreThreadFactory("coreS"));
    /**
     * A separate single thread runs only the cluster manager, so its periodic checks do not wait
     * behind daemon tasks in the shared scheduled pool.
     */
    private final ScheduledExecutorService clusterManagerService = Executors
            .newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ClusterManager");
                    // Non-daemon, so this thread keeps the JVM alive until coreShutdown calls
                    // shutdownNow on this service.
                    t.setDaemon(false);
                    t.setPriority(Thread.MAX_PRIORITY);
                    return t;
                }
            });

    /**
     * Private and annotated for injection so only Guice builds the object; startup() is the entry
     * point that obtains it.
     */
    @Inject
    private EtxCore() {
        injector = GuiceInjector.get();
        // Register this instance in core factory before initialization,
        // so that calls made while the core initializes itself resolve to this instance
        CoreFactory.setInstance(this);
    }

    /**
     * Order matters: settings must be loaded before the undoc flags are applied, before
     * AuthService and TXPM get them, and before the license and notification checks. Listeners are
     * registered before the first events are published at the end, and daemons are started before
     * the cluster manager is scheduled.
     */
    private void coreInit() {
        logger.info("### Loading settings...");
        loadCoreSettings();
        applyCoreUndocSettings(false);
        // admin() resolves AdminApiImpl itself, so the cast always matches the injected type.
        AdminApiImpl admin = (AdminApiImpl) admin();// internal version
        ntfSettings = admin.getNtfSettings(true);
        // determine if first launch happened and fill-in the default site data
        if (settings.getStoredSettings() < 10) {
            logger.info("### populating default settings...");
            populateDefaultSettings();
        }
        // Obtained from the injector and initialized here; validate, start and the periodic
        // schedule below all need this object.
        clusterManager = getInjector().getInstance(ClusterManager.class);
        clusterManager.init();
        // initialize internal event router
        coreEventsService().registerListener("/core/settings", this);
        // service to listen for events from other cluster nodes
        coreEventsService().registerListener("/core/replication/site_config", this);
        coreEventsService().registerListener("/core/replication/cluster_host", this);
        // Initialize JAAS
        initJAAS();
        // Initialize authentication service
        AuthService.get().init(settings);
        // A null or empty list means no replication nodes and a standalone server. One node means
        // clustered but with no peer to copy from. Two or more trigger downloads of custom icons
        // and runtimes missing on this server.
        ArrayList<BdrNode> nodes = Replication.bdrGetAllNodes();
        clusterManager.validate(nodes);
        if (nodes == null || nodes.size() == 0) {
            standAlone = true;
        } else {
            standAlone = false;
            // there is more then one server in cluster
            if (nodes.size() > 1) {
                logger.debug("Checking and downloading any Custom icons & Runtimes is missing");
                dataStore.downloadAllMissingCustomIcons(nodes);
                dataStore.downloadAllMissingRuntimes(nodes);
            } else {
                logger.debug("No cluster server joined yet. Checking and downloading any Custom icons & Runtimes is not required");
            }
        }
        // Start runtime deployer & icon manager
        ActiveRuntimeManager.getInstance().init();
        ActiveFiledepotManager.getInstance().init();
        ActiveLauncherManager.getInstance().init();
        // Start TXPM service
        TXPMService.init(settings, executorService);
        // start embedded daemons
        startAllDaemons();
        // monitor and set current server as master and launch the daemons
        clusterManager.start();
        // Runs the cluster manager at a fixed rate on its own thread, using delays in seconds that
        // the cluster manager itself reports.
        clusterManagerService.scheduleAtFixedRate(clusterManager, clusterManager.getInitialDelay(), clusterManager.getWakeUpDelay(), TimeUnit.SECONDS);
        logger.info("[ClusterManager] service initial delay {} seconds and wakeup delay {} seconds", clusterManager.getInitialDelay(), clusterManager.getWakeUpDelay());
        // Start license service
        InitializationResult iResult = LicenseProviderFactory.getInstance().init();
        if (iResult.isServerFailed() && ntfSettings.isLicenseInitError()) {
            getCoreMessagesApi().sendAdminNotification(iResult.getConfiguredMode() == LicenseMode.Master ? NotificationType.LicenseInitErrorServer
                    : NotificationType.LicenseInitErrorClient);
        }
        // Refresh all clients if a new version deployed-started
        coreEventsService().publishEvent("/user", new CoreUserEvent(EventType.CoreSettingsChanged));
        // log server started event
        audit().logEvent(LogMessage.SERVER_STARTED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), null, getServerHostname());
        // Announces the settings on /core/settings; this object is registered there too, but a
        // CoreSettingsChanged event matches none of the onEvent branches, so nothing loops.
        coreEventsService().publishEvent("/core/settings", new CoreSettingsChanged(EventType.CoreSettingsChanged));

        // try to unlock built in accounts
        try {
            users().tryUnlockBuiltinAccount();
        } catch (Exception e) {
            logger.error("tryUnlockBuiltinAccount error: {}", e);
        }
    }

    /**
     * Runs only the settings part of coreInit: load core settings, read notification settings with
     * argument false instead of true, and write every default through populateDefaultSettings
     * without starting any service.
     */
    public void migrateInitializeDefaultSettings() {
        loadCoreSettings();
        AdminApiImpl admin = (AdminApiImpl) admin();// internal version
        ntfSettings = admin.getNtfSettings(false);
        populateDefaultSettings();
    }

    /**
     * Reads each settings object through the getters and saves it straight back, so whatever the
     * getters return for the global settings user becomes stored.
     */
    private void populateDefaultSettings() {
        // save default core settings
        AdminApiImpl admin = (AdminApiImpl) admin();// internal version
        admin.saveSiteConfig(settings, null);// we don't need to save undoc properties
        admin.saveSiteConfig(ntfSettings, null);// we don't need to save undoc properties

        // save default user settings
        UsersApiImpl users = (UsersApiImpl) users();
        // User, notification and preference settings are each saved separately under the global
        // settings user id; the null third argument matches the undoc-free saves above.
        UserSettings userSetting = users.getUserSettings(CoreConstants.GLOBAL_SETTINGS_USER_ID);
        users.saveUserSettings(CoreConstants.GLOBAL_SETTINGS_USER_ID, userSetting, null);
        UserNtfSettings userNtfSettings = users().getUserNtfSettings(CoreConstants.GLOBAL_SETTINGS_USER_ID);
        users.saveUserSettings(CoreConstants.GLOBAL_SETTINGS_USER_ID, userNtfSettings, null);
        UserPrefSettings userPrefSettings = users().getUserPrefSettings(CoreConstants.GLOBAL_SETTINGS_USER_ID);
        users.saveUserSettings(CoreConstants.GLOBAL_SETTINGS_USER_ID, userPrefSettings, null);

        // create default settings for all users
        users.populateUserSettings();
    }

    /**
     * Builds two fixed groups of daemons from the injector and schedules each enabled one on the
     * shared scheduled pool. Disabled daemons are skipped entirely, but the Report and
     * DbMaintenance references are recorded before the disabled check, so a later settings reload
     * can still reschedule them.
     */
    private void startAllDaemons() {
        // FIXED DELAY
        daemonsFixDelay.clear();
        daemonsFixDelay.add(getInjector().getInstance(Mail.class));
        daemonsFixDelay.add(getInjector().getInstance(Report.class));
        daemonsFixDelay.add(getInjector().getInstance(Notification.class));
        daemonsFixDelay.add(getInjector().getInstance(RuntimeDeployer.class));
        daemonsFixDelay.add(getInjector().getInstance(DataReplication.class));
        for (Daemon daemon : daemonsFixDelay) {
            // store daemons with dynamic enabled-disabled state
            if (daemon instanceof Report)
                reportDaemon = daemon;
            // A disabled daemon is neither started nor scheduled, yet it stays in the list, so
            // coreShutdown still calls stop on it.
            if (daemon.isDisabled()) {
                logger.info("Daemon fixedDelay [{}] is disabled", daemon.getSimpleName());
                continue;
            }
            // start() runs before the delay checks, so a daemon with a negative delay ends up
            // started but never scheduled.
            daemon.start();
            if (daemon.getWakeUpDelay() < 0) {
                logger.warn("Daemon fixedDelay [{}] wake up delay is negative, launch skipped", daemon.getSimpleName());
                continue;
            }
            // A zero delay is replaced by 30 seconds before scheduling; for example, a Mail daemon
            // reporting 0 then runs with a 30-second gap between the end of one run and the start
            // of the next.
            if (daemon.getWakeUpDelay() == 0) {
                logger.error("Daemon fixedDelay [{}] wake up delay is 0, 30 sec default delay used", daemon.getSimpleName());
                daemon.setWakeUpDelay(30);
            }
            daemon.applySchedule(scheduledExecutorService, Daemon.ScheduleType.fixedDelay);
            logger.info("Daemon fixedDelay [{}] initial delay {} seconds and wakeup fixed delay every {} seconds",
                    daemon.getSimpleName(), daemon.getInitialDelay(), daemon.getWakeUpDelay());
        }

        // FIXED RATED
        daemonsFixRated.clear();
        daemonsFixRated.add(getInjector().getInstance(DbMaintenance.class));
        daemonsFixRated.add(getInjector().getInstance(MessageCleaner.class));
        daemonsFixRated.add(getInjector().getInstance(DatastoreCleaner.class));
        daemonsFixRated.add(getInjector().getInstance(DiskspaceManager.class));
        daemonsFixRated.add(getInjector().getInstance(UsersManager.class));
        // The fixed-rate group skips the delay checks of the first group and passes each daemon's
        // values straight to applySchedule.
        for (Daemon daemon : daemonsFixRated) {
            // store daemons with dynamic enabled-disabled state
            if (daemon instanceof DbMaintenance)
                dbMaintenance = daemon;
            if (daemon.isDisabled()) {
                logger.info("Daemon fixedRate [{}] is disabled", daemon.getSimpleName());
                continue;
            }
            daemon.start();
            daemon.applySchedule(scheduledExecutorService, Daemon.ScheduleType.fixedRate);
            logger.info("Daemon fixedRate [{}] initial delay {} seconds and wakeup fixed rate every {} seconds",
                    daemon.getSimpleName(), daemon.getInitialDelay(), daemon.getWakeUpDelay());
        }
    }

    /**
     * Tears down in dependency order: audit the stop first, prepare TXPM, stop daemons, stop event
     * delivery, drain the executors, then stop license, TXPM and cluster services. Each
     * awaitTermination waits up to 30 seconds, so a stuck shutdown can take about two minutes; any
     * exception skips all remaining steps and is logged as a warning.
     */
    private void coreShutdown() {
        try {
            // Written first so the stop is recorded while the audit service is still usable; any
            // failure is swallowed so shutdown continues.
            audit().logEvent(LogMessage.SERVER_STOPPED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), 0L, getServerHostname());
        } catch (Exception ignore) {
        }
        try {
            logger.info("### ETX Core stopping...");
            // TXPM is checked for null because it is created only once coreInit reaches
            // TXPMService.init.
            if (TXPMService.getInstance() != null) {
                TXPMService.getInstance().preShutdown();
            }
            for (Daemon daemon : daemonsFixDelay) {
                daemon.stop();
            }
            for (Daemon daemon : daemonsFixRated) {
                daemon.stop();
            }
            coreEventsService().unRegisterListener("/core/settings", this);
            // The event service is taken from GuiceInjector directly, so it does not depend on
            // this object's cached injector.
            GuiceInjector.get().getInstance(CoreEventsServiceImpl.class).shutdown();
            // shutdownNow interrupts running daemon tasks and drops queued ones; the result of
            // awaitTermination only decides which message is logged.
            scheduledExecutorService.shutdownNow();
            boolean shutdownScheduleExecutors = scheduledExecutorService.awaitTermination(30, TimeUnit.SECONDS);
            if (!shutdownScheduleExecutors) {
                logger.info("### ETX Core can not shutdown scheduled executors in 30 seconds, some tasks still running!");
            } else {
                logger.info("### ETX Core shutdown scheduled executors successfully");
            }
            executorService.shutdownNow();
            boolean shutdownExecutors = executorService.awaitTermination(30, TimeUnit.SECONDS);
            if (!shutdownExecutors) {
                logger.info("### ETX Core can not shutdown executors in 30 seconds, some tasks still running!");
            } else {
                logger.info("### ETX Core shutdown executors successfully");
            }
            // The small pool exists only if a REST caller ever requested it through
            // getExecutorService.
            if (executorServiceSmallPool != null) {
                executorServiceSmallPool.shutdownNow();
                boolean shutdownExecutorsSmallPool = executorServiceSmallPool.awaitTermination(30, TimeUnit.SECONDS);
                if (!shutdownExecutorsSmallPool) {
                    logger.info("### ETX Core can not shutdown executors(small pool) in 30 seconds, some tasks still running!");
                } else {
                    logger.info("### ETX Core shutdown executors(small pool) successfully");
                }
            }
            logger.info("### ETX Core shutting down License Provider...");
            LicenseProviderFactory.getInstance().shutdown();
            if (TXPMService.getInstance() != null) {
                logger.info("### ETX Core shutting down TXPM Service...");
                TXPMService.getInstance().shutdown();
            }
            logger.info("### ETX Core shutting down clusterManager service...");
            // The cluster manager thread is stopped last, after license and TXPM have shut down.
            clusterManagerService.shutdownNow();
            boolean shutdownClusterManagerService = clusterManagerService.awaitTermination(30, TimeUnit.SECONDS);
            if (!shutdownClusterManagerService) {
                logger.info("### ETX Core can not shutdown clusterManager service in 30 seconds, some tasks still running!");
            } else {
                logger.info("### ETX Core shutdown clusterManager service successfully");
            }
            logger.info("### ETX Core stopped");
        } catch (Exception e) {
            logger.warn("### ETX Core instance shutdown failure {}", e);
        }
    }

    /**
     * Dispatches on event type: replication events from other nodes, CoreSettingsSaved and
     * UserSettingsSaved. Replication events are matched first on operation and table (a
     * cluster_host delete, a site_config update) and then on the cluster notification action
     * carried in the data. Most branches republish on /user, /user/<login>, /core/settings or
     * /core/stats so that clients and services connected to this node react.
     */
    @Override
    public void onEvent(CoreEvent event) {
        if (event.getType() == EventType.Replication && event instanceof ReplicationEvent) {
            ReplicationEvent replication = (ReplicationEvent) event;
            CoreConstants.ClusterNotification action = replication.getAction();
            ReplicationEvent.Operation operation = replication.getOperation();
            // A deleted cluster_host row names the removed server in its host column; the row
            // whose host is MASTER is ignored.
            if (operation == ReplicationEvent.Operation.DELETE && "cluster_host".equals(replication.getTable())) {
                String sysid = replication.getColumnValue("host");
                if ("MASTER".equals(sysid))
                    return;
                String name = replication.getColumnValue("name");
                logger.info("REPLICATION: Server {}({}) deleted", name, sysid);
                // delete replication identifier and stop replication
                if (!Replication.bdrDeleteRplicationIdentifier(sysid)) {
                    logger.error("REPLICATION: failed to delete replication identifier for {}({})", name, sysid);
                }
            } else if (operation == ReplicationEvent.Operation.UPDATE && "site_config".equals(replication.getTable())) {
                if (StringUtils.isNotBlank(replication.getValueForName("CoreSettings.lastActivityLogDate"))) {
                    String end_date = replication.getColumnValue("value");
                    logger.debug("REPLICATION: lastActivityLogDate: {}", end_date);
                    try {
                        DateFormat dateFormat = new DateFormat("yyyy-MM-dd HH:mm:ss");
                        Date endTime = dateFormat.parse(end_date, TimeZone.getTimeZone("UTC"), TimeZone.getDefault());
                        admin().deleteNodeLogEvents(endTime);
                        coreEventsService().publishEvent("/core/stats", new CoreAdminEvent(EventType.AuditLogPurged));
                    } catch (DateTimeParseException e) {
                        logger.warn("REPLICATION: invalid lastActivityLogDate: {}: ", end_date);
                    }
                }
            } else if (action == CoreConstants.ClusterNotification.CoreSettingsChanged) {
                logger.debug("Replication: Notification: CoreSettingsChanged");
                coreEventsService().publishEvent("/core/settings", new CoreSettingsChanged(EventType.CoreSettingsSaved,
                        SettingsBase.Service.valueOf(replication.getData())));
            } else if (action == CoreConstants.ClusterNotification.UserSettingsChanged) {
                logger.debug("Replication: Notification: UserSettingsChanged for {}", replication.getData());
                ETXID userId = ETXID.fromString(replication.getData());
                // The pseudo id for all users broadcasts on /user. The global settings id
                // publishes nothing. Any other id is looked up and, if the user exists, sent to
                // that user's login topic.
                if (CoreConstants.PSEUDO_UPDATE_ALL_USERS_USER_ID.equals(userId)) {
                    coreEventsService().publishEvent("/user", new CoreUserEvent(EventType.UserSettingsChanged, userId));
                } else if (!CoreConstants.GLOBAL_SETTINGS_USER_ID.equals(userId)) {
                    // assume that event happened on other node so we have to publish notification to clients on this node
                    SimpleUser u = users().getSimpleUser(userId);
                    if (u != null) {
                        coreEventsService().publishEvent("/user/" + u.getLogin(), new CoreUserEvent(EventType.UserSettingsChanged, userId));
                    }
                }
            } else if (action == CoreConstants.ClusterNotification.UserNtfSettingsChanged) {
                logger.debug("Replication: Notification: UserNtfSettingsChanged for {}", replication.getData());
                ETXID userId = ETXID.fromString(replication.getData());
                // A change to the global notification settings both refreshes all clients and is
                // fed back as a UserNotification save, which makes the CoreSettingsSaved branch
                // reload core settings and update node configuration.
                if (CoreConstants.GLOBAL_SETTINGS_USER_ID.equals(userId)) {
                    coreEventsService().publishEvent("/user", new CoreUserEvent(EventType.UserSettingsChanged, userId));
                    coreEventsService().publishEvent("/core/settings", new CoreSettingsChanged(EventType.CoreSettingsSaved, SettingsBase.Service.UserNotification));
                } else {
                    // assume that event happened on other node so we have to publish notification to clients on this node
                    SimpleUser u = users().getSimpleUser(userId);
                    if (u != null) {
                        coreEventsService().publishEvent("/user/" + u.getLogin(), new CoreUserEvent(EventType.UserSettingsChanged, userId));
                    }
                }
            } else if (action == CoreConstants.ClusterNotification.MessageArrived) {
                // Data is login/payload, split at the first slash only, so the payload may contain
                // further slashes; for example u1/42 publishes payload 42 on /user/u1. Data
                // without a slash is logged as unknown.
                String[] parts = replication.getData().split("/", 2);
                logger.debug("Replication: Notification: MessageArrived for {}", parts.length == 2 ? parts[0] : replication.getData());
                if (parts.length == 2) {
                    coreEventsService().publishEvent("/user/" + parts[0], new CoreUserEvent(EventType.MessageArrived, parts[1]));
                } else {
                    logger.error("Replication: Unknown notification: data={}", replication.getData());
                }
            } else if (action == CoreConstants.ClusterNotification.MessageRead) {
                logger.debug("Replication: Notification: MessageRead for {}", replication.getData());
                // in this case data is user login
                coreEventsService().publishEvent("/user/" + replication.getData(), new CoreUserEvent(EventType.MessageRead));
            } else if (action == CoreConstants.ClusterNotification.MessageDeleted) {
                // With a slash, the part after it names the deleted item for that login; without
                // one, the whole data is the login and the event carries no item.
                String[] parts = replication.getData().split("/", 2);
                logger.debug("Replication: Notification: MessageDeleted for {}", parts.length == 2 ? parts[0] : replication.getData());
                if (parts.length == 2) {
                    coreEventsService().publishEvent("/user/" + parts[0], new CoreUserEvent(EventType.MessageDeleted, parts[1]));
                } else {
                    // in this case data is user login
                    coreEventsService().publishEvent("/user/" + replication.getData(), new CoreUserEvent(EventType.MessageDeleted));
                }
            } else if (action == CoreConstants.ClusterNotification.UserPrefSettingsChanged) {
                logger.debug("Replication: Notification: UserPrefSettingsChanged for {}", replication.getData());
                // Broadcasts to all users and passes the raw data as the user value without
                // parsing it.
                coreEventsService().publishEvent("/user", new CoreUserEvent(EventType.UserSettingsChanged, replication.getData()));
            } else if (action == CoreConstants.ClusterNotification.UserDeleted) {
                // only login name as data is unsupported in new replication and will be ignored
                String[] parts = replication.getData().split("/");
                if (parts.length == 2) {
                    logger.debug("Replication: Notification: UserDeleted for {}", replication.getData());
                    coreEventsService().publishEvent("/user/" + parts[1], new CoreUserEvent(EventType.CurrentUserDeleted, parts[0]));
                    coreEventsService().publishEvent("/core/stats", new CoreAdminEvent(EventType.UserDeleted));
                } else {
                    logger.debug("Replication: Notification: UserDeleted for {} IGNORED (old/unknown format)", replication.getData());
                }
            } else if (action == CoreConstants.ClusterNotification.CustomCSSChanged) {
                logger.debug("Replication: Notification: CustomCSSChanged");
                // Settings are reloaded first so the CSS written to file comes from the replicated
                // values.
                loadCoreSettings();
                admin().saveCustomCssToFile(settings);
            } else if (action == CoreConstants.ClusterNotification.ClearCachedRoes) {
                CacheService.clearCachedRoes();
            } else if (action == CoreConstants.ClusterNotification.RestartAuthService) {
                logger.debug("Replication: Notification: RestartAuthService");
                // Each restart action reloads core settings before re-initializing, so the service
                // starts with the values another node saved.
                loadCoreSettings();
                // Re-init authentication service
                AuthService.get().init(settings);
            } else if (action == CoreConstants.ClusterNotification.RestartLicenseService) {
                logger.debug("Replication: Notification: RestartLicenseService");
                loadCoreSettings();
                LicenseProviderFactory.getInstance().init(true, settings);
            } else if (action == CoreConstants.ClusterNotification.RuntimeAdded) {
                // The origin names the node that holds the new runtime, and the data says what to
                // fetch from it.
                dataStore.downloadRuntimes(replication.getOrigin(), replication.getData());
            } else if (action == CoreConstants.ClusterNotification.CustomIconUpdated) {
                dataStore.downloadCustomIcons(replication.getOrigin(), replication.getData());
            } else if (action == CoreConstants.ClusterNotification.SessionReassigned) {
                // string data contains sessionId/oldOwnerId/newOwnerId/participantsIds comma separated
                String[] parts = replication.getData().split("/");
                if (parts.length == 4) {
                    logger.debug("Replication: Notification: SessionOwnerChanged: {}", replication.getData());
                    // publish event depending on user session on this node
                    if (!"-".equals(parts[1])) {
                        core.coreEventsService().publishEvent("/user/" + parts[1],
                                new CoreUserEvent(EventType.SessionTerminated, parts[0])); // oldUserId
                    }
                    core.coreEventsService().publishEvent("/user/" + parts[2], new CoreUserEvent(EventType.SessionChanged, parts[0])); // newId
                    List<String> participants = Arrays.asList(parts[3].split("\\s*,\\s*")); // participantsIds
                    for (String p : participants) {
                        core.coreEventsService().publishEvent("/user/" + p, new CoreUserEvent(EventType.ShareStateChanged, parts[0]));
                    }
                } else {
                    logger.debug("Replication: Notification: SessionReassigned for {} IGNORED (unknown format)", replication.getData());
                }
            } else if (action == CoreConstants.ClusterNotification.SessionRenamed) {
                // string data contains sessionId/participantsIds comma separated
                String[] parts = replication.getData().split("/");
                if (parts.length == 2) {
                    logger.debug("Replication: Notification: SessionRenamed: {}", replication.getData());
                    List<String> participants = Arrays.asList(parts[1].split("\\s*,\\s*")); // participantsIds
                    for (String p : participants) {
                        core.coreEventsService().publishEvent("/user/" + p, new CoreUserEvent(EventType.SessionChanged, parts[0]));
                    }
                } else {
                    logger.debug("Replication: Notification: SessionRenamed for {} IGNORED (unknown format)", replication.getData());
                }
            } else {
                // An unrecognized action is logged as an error and otherwise ignored.
                logger.error("FIXME: Replication: unknown action: {}", action);
            }
        } else if (event.getType() == EventType.CoreSettingsSaved) {
            // An empty services array would make EnumSet.copyOf throw IllegalArgumentException, so
            // each CoreSettingsSaved must name at least one service.
            SettingsBase.Service[] services = ((CoreSettingsChanged) event).getServices();
            Set<SettingsBase.Service> servicesSet = EnumSet.copyOf(Arrays.asList(services));
            // The old settings reference is kept before loadCoreSettings replaces the field, so
            // the keepSigned, auth type and "auth." undoc comparisons see both versions. Stored
            // sign-ins are cleared only when keepSigned changes from on to off.
            if (servicesSet.contains(SettingsBase.Service.Core)) {
                CoreSettings oldSettings = getSettings();
                loadCoreSettings();
                SmtpSender.closeTransport();
                if (!getSettings().isKeepSigned() && oldSettings.isKeepSigned()) {
                    CoreFactory.getInstance().authenticate().clearStoredUsers();
                }
                getCoreNodesApi().updateNodeConfiguration(settings, null);
                applyCoreUndocSettings(true);
                // Authentication is re-initialized only when the auth type changed or equalUndoc
                // reports a difference for the "auth." keys, so unrelated setting saves leave it
                // running.
                if (oldSettings.getAuthType() != settings.getAuthType() || !oldSettings.equalUndoc(settings, "auth."))
                    AuthService.get().init(settings);
                // notify allocated xsessions
                getCoreXSessionApi().onCoreSettingsChange(oldSettings, getSettings());
            }
            if (servicesSet.contains(SettingsBase.Service.UserNotification)) {
                loadCoreSettings();
                getCoreNodesApi().updateNodeConfiguration(settings, null);
            }
            if (servicesSet.contains(SettingsBase.Service.Notification)) {
                // Each notification kind whose switch, limit or duration changed has its history
                // reset; license usage and user sessions use reset, CPU usage and server CPU usage
                // use resetAll.
                NtfSettings oldNtfSettings = ntfSettings;
                ntfSettings = admin().getNtfSettings(true);
                // clear history on important notification settings changed
                if (oldNtfSettings.isLicenseUsage() != ntfSettings.isLicenseUsage()
                        || oldNtfSettings.getLicenseUsageLimit() != ntfSettings.getLicenseUsageLimit()) {
                    getNotificationHistory().reset(NotificationType.LicenseUsage);
                }
                if (oldNtfSettings.isUserSessions() != ntfSettings.isUserSessions()
                        || oldNtfSettings.getUserSessionsLimit() != ntfSettings.getUserSessionsLimit()) {
                    getNotificationHistory().reset(NotificationType.UserSessions);
                }
                if (oldNtfSettings.isCpuUsage() != ntfSettings.isCpuUsage()
                        || oldNtfSettings.getCpuUsageLimit() != ntfSettings.getCpuUsageLimit()
                        || oldNtfSettings.getCpuUsageDuration() != ntfSettings.getCpuUsageDuration()) {
                    getNotificationHistory().resetAll(NotificationType.CpuUsage);
                }
                if (oldNtfSettings.isServerCpuUsage() != ntfSettings.isServerCpuUsage()
                        || oldNtfSettings.getServerCpuUsageLimit() != ntfSettings.getServerCpuUsageLimit()
                        || oldNtfSettings.getServerCpuUsageDuration() != ntfSettings.getServerCpuUsageDuration()) {
                    getNotificationHistory().resetAll(NotificationType.ServerCpuUsage);
                }
            }
            // The same services are republished as CoreSettingsChanged, which no branch here
            // handles, so this object does not process its own announcement again.
            coreEventsService().publishEvent("/core/settings", new CoreSettingsChanged(EventType.CoreSettingsChanged, services));
            // Refresh all clients on settings changed
            coreEventsService().publishEvent("/user", new CoreUserEvent(EventType.CoreSettingsChanged));
        } else if (event.getType() == EventType.UserSettingsSaved && event instanceof UserSettingsChanged) {
            UserSettingsChanged tmp = (UserSettingsChanged) event;
            // Forwards both the previous and the new user settings so allocated sessions can
            // compare them.
            getCoreXSessionApi().onUserSettingsChange(tmp.getOldSettings(), tmp.getSettings());
        }
    }

    /**
     * Applies two undocumented flags on every settings load and, when reload is true, reschedules
     * two daemons. At startup reload is false because the daemons have not been created yet.
     */
    private void applyCoreUndocSettings(boolean reload) {
        // read undocumented parameter to disable logging messages with specific IDs, comma separated format
        // server.DisableActivityLogMID=20049,20048
        String undocFlag = settings.getUndocFlag(CoreConstants.ServerUndoc.DisableActivityLogMID);
        // A null or empty flag clears the list in place; otherwise CsvIn supplies a new list that
        // replaces the field.
        if (StringUtils.isEmpty(undocFlag)) {
            midsDisabled.clear();
        } else {
            CsvIn decoder = new CsvIn(undocFlag);
            midsDisabled = decoder.readAll();
        }

        // read undocumented parameter to limit maximum semaphore count for node patching
        try {
            String maxNodePatching = settings.getUndocFlag(CoreConstants.ServerUndoc.MaxNodePatching);
            // A missing flag sets the node patching semaphore to 0 maximum permits, but only when
            // it currently allows more than 0.
            if (maxNodePatching == null) {
                // set default value
                if (TXPMHandshakeWorkflow.MAXNNODEPATCHINGSEMAPHORE.getMaxPermits() > 0) {
                    TXPMHandshakeWorkflow.MAXNNODEPATCHINGSEMAPHORE.setMaxPermits(0);
                }
            } else {
                // A parsed value of 0 or more is used as is. A negative number, a non-number, or
                // an empty string (Integer.valueOf("") throws) falls back to 20; for example "5"
                // gives 5 and "-3" gives 20.
                int maxAllowed = 20;
                try {
                    maxAllowed = Integer.valueOf(maxNodePatching);
                    if (maxAllowed < 0) {
                        maxAllowed = 20;
                        logger.warn("server.MaxNodePatching {} was changed to default value {} ", maxNodePatching, 20);
                    }
                } catch (Exception e) {
                    logger.warn("invalid server.MaxNodePatching {},set default value 20", maxNodePatching);
                }
                TXPMHandshakeWorkflow.MAXNNODEPATCHINGSEMAPHORE.setMaxPermits(maxAllowed);
            }
        } catch (Exception e) {
            logger.error("error", e);
        }

        // Passes each daemon its schedule-at string, which may be null when the flag is absent,
        // and reuses the shared scheduled pool.
        if (reload) {
            // daemons schedule
            if (dbMaintenance != null) {
                String dbMaintScheduleAt = settings.getUndocFlag(CoreConstants.ServerUndoc.CleanupActivityLogScheduleAt);
                dbMaintenance.applySchedule(scheduledExecutorService, Daemon.ScheduleType.fixedRate, dbMaintScheduleAt, null, null);
            }
            if (reportDaemon != null) {
                String reportGenerationScheduleAt = settings.getUndocFlag(CoreConstants.ServerUndoc.ReportGenerationScheduleAt);
                reportDaemon.applySchedule(scheduledExecutorService, Daemon.ScheduleType.fixedRate, reportGenerationScheduleAt, null, null);
            }
        }
    }

    /**
     * Properties.setProperty rejects null values, so null and empty strings are both stored as "".
     */
    private void addProperty(Properties p, String key, String value) {
        if (!StringUtils.isEmpty(value)) {
            p.setProperty(key, value);
        } else {
            p.setProperty(key, "");
        }
    }

    /**
     * Creates and initializes the core at most once until shutdown. The caches are cleared on
     * every call, even a refused one. A second call while starting or initialized logs an error
     * and returns null. If coreInit throws, the throwable is rethrown, starting is reset in
     * finally and initialized stays false, so a later call can try again.
     */
    public static EtxCore startup() {
        CacheService.clearAllCaches();
        if (!starting && !initialized) {
            try {
                starting = true;
                logger.info("### ETX Core initializing...");
                // Call core instance creation by guice
                core = GuiceInjector.get().getInstance(EtxCore.class);
                // Initialize it
                core.coreInit();
                // Publish as initialized
                initialized = true;
                logger.info("### ETX Core Version {} (Git hash: {}, Build date: {}) initialized", core.getCoreVersion(),
                        core.getCoreBuildRevision(), core.getCoreBuildDate());
            } catch (Throwable e) {
                logger.error("### ETX Core initialization failed: {}", e);
                throw e;
            } finally {
                starting = false;
            }
            return core;
        } else {
            logger.error("### CORE STARTUP FAILED (Already {})", starting ? "starting" : "initialized");
            return null;
        }
    }

    /**
     * Replaces the settings reference with a fresh read; earlier references are not updated.
     */
    protected void loadCoreSettings() {
        // reading settings from db
        settings = admin().getCoreSettings();// internal version
    }

    /**
     * Runs only when startup() completed. shuttingDown is set and never cleared here, while
     * initialized and core are reset in finally even if teardown throws, so startup() can run
     * again afterwards.
     */
    public static void shutdown() {
        if (!initialized) {
            return;
        }
        try {
            shuttingDown = true;
            logger.info("### ETX Core Shutting down...");
            // The instance must be fetched and shut down before the injector is released on the
            // next line.
            GuiceInjector.get().getInstance(EtxCore.class).coreShutdown();
            GuiceInjector.getInstance().release();
            DatabaseModule.shutdown();
            logger.info("### ETX Core shut down successfully.");
        } finally {
            initialized = false;
            core = null;
        }
    }

    /**
     * Should be used when we need to notify both: local and remote instances that shares the same database <br>
     * For example: user logged in to the same node or to the other node
     */
    public void notifyCluster(CoreConstants.ClusterNotification value, String data) {
        // Standalone servers skip the message entirely. A null data becomes an empty trailing
        // field, so a notification always has four colon-separated fields, for example
        // UserSettingsChanged, a compact id, the database id and the data.
        if (!isStandAlone()) {
            // notification text format:
            // NOTIFICATION:COMPACT_ID:DATABASE_ID:data
            String notification = value.name() + ":" + ETXID.generateCompactId() + ":" + Etxdb.getDatabaseIdentifier()
                    + ":" + (data == null ? "" : data);
            AdminApiImpl admin = (AdminApiImpl) admin();
            // The message is stored under one site_config name; replication carries the change to
            // every node, including this one, which then handles it in onEvent.
            admin.saveSiteConfig("ClusterNotification", notification);// save to trigger replication and get OnEvent called
        }
    }

    public Boolean isStandAlone() {
        return standAlone;
    }

    /***************************************************************/
    // For convenience
    public final CoreSettings getSettings() {
        return settings;
    }

    public final NtfSettings getNtfSettings() {
        return ntfSettings;
    }

    /**
     * Recovers the injector from GuiceInjector if the field is null.
     */
    private Injector getInjector() {
        if (injector == null) {
            injector = GuiceInjector.get();
        }
        return injector;
    }

    /**
     * Every accessor asks the injector on each call, so whether callers share one instance depends
     * on the Guice binding of that type, not on this class.
     */
    public AppDiscoveryApi appdiscovery() {
        return getInjector().getInstance(AppDiscoveryApi.class);
    }

    public AuditApi audit() {
        return getInjector().getInstance(AuditApi.class);
    }

    public GroupsApi groups() {
        return getInjector().getInstance(GroupsApi.class);
    }

    public LauncherApi launcher() {
        return getInjector().getInstance(LauncherApi.class);
    }

    public NodeGroupsApi nodeGroups() {
        return getInjector().getInstance(NodeGroupsApi.class);
    }

    public AuthenticateApi authenticate() {
        return getInjector().getInstance(AuthenticateApi.class);
    }

    public UsersApi users() {
        return getInjector().getInstance(UsersApi.class);
    }

    public NodesApi nodes() {
        return getInjector().getInstance(NodesApi.class);
    }

    public RolesApi roles() {
        return getInjector().getInstance(RolesApi.class);
    }

    public XStartsApi xStarts() {
        return getInjector().getInstance(XStartsApi.class);
    }

    public XStartApi xStart() {
        return getInjector().getInstance(XStartApi.class);
    }

    public MessagesApi messages() {
        return getInjector().getInstance(MessagesApi.class);
    }

    public XSessionApi xSession() {
        return getInjector().getInstance(XSessionApi.class);
    }

    public XSessionsApi xSessions() {
        return getInjector().getInstance(XSessionsApi.class);
    }

    public XAppProfileApi xAppProfile() {
        return getInjector().getInstance(XAppProfileApi.class);
    }

    public XAppProfilesApi xAppProfiles() {
        return getInjector().getInstance(XAppProfilesApi.class);
    }

    public RuntimeApi runtime() {
        return getInjector().getInstance(RuntimeApi.class);
    }

    public RuntimePackageApi runtimePackages() {
        return getInjector().getInstance(RuntimePackageApi.class);
    }

    /**
     * fileDepot, otds, admin and sharing resolve implementation classes directly, which is why
     * this class can cast admin() to AdminApiImpl.
     */
    public FileDepotApiImpl fileDepot() {
        return getInjector().getInstance(FileDepotApiImpl.class);
    }

    public CoreEventsServiceImpl coreEventsService() {
        return getInjector().getInstance(CoreEventsServiceImpl.class);
    }

    public OtdsApi otds() {
        return getInjector().getInstance(OtdsApiImpl.class);
    }

    public NamedListApi namedLists() {
        return getInjector().getInstance(NamedListApi.class);
    }

    public AdminApi admin() {
        return getInjector().getInstance(AdminApiImpl.class);
    }

    public SharingApi sharing() {
        return getInjector().getInstance(SharingApiImpl.class);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    public CoreNodesApi getCoreNodesApi() {
        return getInjector().getInstance(CoreNodesApi.class);
    }

    public CoreMessagesApi getCoreMessagesApi() {
        return getInjector().getInstance(CoreMessagesApi.class);
    }

    public CoreXAppProfileApi getCoreXAppProfileApi() {
        return getInjector().getInstance(CoreXAppProfileApi.class);
    }

    public CoreXSessionApi getCoreXSessionApi() {
        return getInjector().getInstance(CoreXSessionApi.class);
    }

    /**
     * Created from the injector on first use and reused afterwards.
     */
    public NotificationHistory getNotificationHistory() {
        if (notificationHistory == null) {
            // late-initialized
            notificationHistory = getInjector().getInstance(NotificationHistory.class);
        }
        return notificationHistory;
    }

    public String getCoreVersion() {
        // Returns "" before settings are loaded and " ?" with a leading space when the build field
        // is empty; the two methods below follow the same rule.
        return settings == null ? "" : settings.getBuildName() == null ? " ?" : settings.getBuildName();
    }

    public String getCoreBuildRevision() {
        return settings == null ? "" : settings.getBuildRevision() == null ? " ?" : settings.getBuildRevision();
    }

    public String getCoreBuildDate() {
        return settings == null ? "" : settings.getBuildDate() == null ? " ?" : settings.getBuildDate();
    }

    public String getLicenseVersion() {
        // A fixed value that does not depend on settings or the license provider.
        return "12.0";
    }

    /*
     * Sets the given user on the request so that the server access log shows it
     */
    public void setAccessLogUser(HttpServletRequest req, String username) {
        if (req != null && !StringUtils.isEmpty(username)) {
            Request jettyRequest = (Request) req;
            if (!(jettyRequest.getAuthentication() instanceof UserAuthentication)) {
                UserPrincipal user = new UserPrincipal(username);
                UserIdentity userId = new DefaultUserIdentity(null, user, null);
                jettyRequest.setAuthentication(new UserAuthentication(null, userId));
            }
        }
    }

    public void clearUserContext() {
        SecurityContext.clearUserContext();
    }

    /**
     * Counts distinct user ids, so a user with three open sessions counts once.
     */
    private int activeUsersCount() {
        Set<ETXID> users = new HashSet<ETXID>(userSessions.values());
        int cnt = 0;
        for (ETXID id : users) {
            if (id != null) {
                cnt++;
            }
        }
        return cnt;
    }

    public void registerUserSession(String sessionId, ETXID userId) {
        // ConcurrentHashMap rejects null keys and values, so both the session id and the user id
        // must be non-null.
        userSessions.put(sessionId, userId);
    }

    public void unregisterUserSession(String sessionId) {
        userSessions.remove(sessionId);
    }

    public String getRegisteredUserSessionCookieKey() {
        return ServerMain.getInstance().getServerSessionCookieName();
    }

    /**
     * For static allocation the maximum is the allocated count. Otherwise it is the dynamic
     * maximum, and -1 means no dynamic limit, so all available licenses count. For example,
     * dynamic with -1 and 50 available gives a maximum of 50. After the expiry time, available is
     * reported as 0 while the maximum stays unchanged.
     */
    public ServerStats getServerStats() {
        LicenseProvider provider = LicenseProviderFactory.getInstance().getProvider();
        LicenseSummary license = provider.getLicense();
        int licenseInUse = provider.getLocalLicensesUsage();
        int licensMax = license.getMaxDynamic();
        if (AllocationType.Static == license.getAllocationType()) {
            licensMax = license.getAllocated();
        } else {
            // no dynamic limit: the limit is all available licenses
            if (licensMax == -1)
                licensMax = license.getAvailable();
        }
        int available = license.getAvailable();

        if (license.getExpire() != null) {
            if (System.currentTimeMillis() - license.getExpire().getTime() > 0)
                available = 0;
        }
        return new ServerStats(timeOfLaunch, System.currentTimeMillis() - timeOfLaunch.getTime(), activeUsersCount(),
                available, licensMax, license.getType(), license.getAllocationType(), licenseInUse,
                ServerHomeDir.get(), isCluster());
    }

    public String getServerHostname() {
        return ServerMain.getInstance().getServerHostname();
    }

    public String getServerNameInCluster() {
        return ServerMain.getInstance().getServerNameInCluster();
    }

    @Override
    public String getSiteId() {
        return admin().getSiteId();
    }

    /**
     * Based only on whether this server has a cluster name, independent of the replication node
     * check that sets standAlone.
     */
    public boolean isCluster() {
        return StringUtils.isNotEmpty(ServerMain.getInstance().getServerNameInCluster());
    }

    /**
     * Valid only after coreInit has assigned clusterManager.
     */
    public boolean isClusterMaster() {
        return clusterManager.isMaster();
    }

    public ClusterManager getClusterManager() {
        return clusterManager;
    }

    /**
     * A resume uses the provider's resume check and a launch uses its launch check with no
     * application context. A refusal is audited with the matching reason before the business error
     * is thrown.
     */
    public void ensureLicense(boolean resume) {
        if (!resume) {
            if (!LicenseProviderFactory.getInstance().getProvider()
                    .isCanLaunch(SecurityContext.getCurrentUserId(), null)) {
                audit().logEvent(LogMessage.LICENSE_USAGE_EXCEEDED, SecurityContext.getCurrentUserId(),
                        SecurityContext.getCurrentUserIP(), CoreConstants.AuditReason.LAUNCH_FAILED.name(), null);
                throw ApiErrors.LicenseUsageExceeded.throwBusiness();
            }
        } else {
            if (!LicenseProviderFactory.getInstance().getProvider()
                    .isCanResume(SecurityContext.getCurrentUserId())) {
                audit().logEvent(LogMessage.LICENSE_USAGE_EXCEEDED, SecurityContext.getCurrentUserId(),
                        SecurityContext.getCurrentUserIP(), CoreConstants.AuditReason.RESUME_FAILED.name(), null);
                throw ApiErrors.LicenseUsageExceeded.throwBusiness();
            }
        }
    }

    /**
     * Same as a launch check, but the provider receives the application license context.
     */
    public void ensureLicense(XAppLicenseContext ctx) {
        if (!LicenseProviderFactory.getInstance().getProvider()
                .isCanLaunch(SecurityContext.getCurrentUserId(), ctx)) {
            audit().logEvent(LogMessage.LICENSE_USAGE_EXCEEDED, SecurityContext.getCurrentUserId(),
                    SecurityContext.getCurrentUserIP(), CoreConstants.AuditReason.LAUNCH_FAILED.name(), null);
            throw ApiErrors.LicenseUsageExceeded.throwBusiness();
        }
    }

    public void execute(Runnable command) {
        // The core pool never queues tasks, and its maximum size is unbounded, so submissions are
        // rejected only after the pool has been shut down.
        executorService.execute(command);
    }

    public Future<?> executeFuture(Runnable r) {
        return executorService.submit(r);
    }

    public ScheduledFuture<?> schedule(final Runnable r, final long delay, final TimeUnit unit) {
        return scheduledExecutorService.schedule(r, delay, unit);
    }

    private ScheduledFuture<?> scheduleAtFixedRate(final Runnable r, final long initialDelay, final long period) {
        // Unlike the public scheduling methods, this always uses seconds.
        return scheduledExecutorService.scheduleAtFixedRate(r, initialDelay, period, TimeUnit.SECONDS);
    }

    public ScheduledFuture<?> scheduleWithFixedDelay(final Runnable r, final long initialDelay, final long period, TimeUnit unit) {
        return scheduledExecutorService.scheduleWithFixedDelay(r, initialDelay, period, unit);
    }

    private static ThreadFactory getCoreThreadFactory(String prefix) {
        return new CoreThreadFactory(prefix);
    }

    /**
     * Long counters are cast to int and wrap past Integer.MAX_VALUE. QueueLength is always 0 for
     * this pool because a SynchronousQueue reports size 0.
     */
    public Map<String, Integer> getServiceStats() {
        Map<String, Integer> p = new HashMap<String, Integer>();
        ThreadPoolExecutor tpe = (ThreadPoolExecutor) executorService;
        p.put("PoolSize", tpe.getPoolSize());
        p.put("CorePoolSize", tpe.getCorePoolSize());
        p.put("CompletedTasks", (int) tpe.getCompletedTaskCount());
        p.put("LargestPoolSize", tpe.getLargestPoolSize());
        p.put("ActiveCount", tpe.getActiveCount());
        p.put("TaskCount", (int) tpe.getTaskCount());
        p.put("QueueLength", tpe.getQueue().size());
        return p;
    }

    public Map<String, Integer> getScheduledStats() {
        Map<String, Integer> p = new HashMap<String, Integer>();
        ScheduledThreadPoolExecutor tpe = scheduledExecutorService;
        p.put("PoolSize", tpe.getPoolSize());
        p.put("CorePoolSize", tpe.getCorePoolSize());
        p.put("CompletedTasks", (int) tpe.getCompletedTaskCount());
        p.put("LargestPoolSize", tpe.getLargestPoolSize());
        p.put("ActiveCount", tpe.getActiveCount());
        // getTaskCount is the approximate number of tasks ever scheduled, including periodic
        // tasks.
        p.put("ScheduledTasks", (int) tpe.getTaskCount());
        p.put("QueueLength", tpe.getQueue().size());
        return p;
    }

    /**
     * Keeps the names whose user id has no registered session; each name must resolve to a user,
     * since the result of getUser is used without a null check.
     */
    public List<String> getAvailDemoUsers(List<String> theseUserNames) {
        ArrayList<String> resultUsers = new ArrayList<String>();
        for (String thisUserName : theseUserNames) {
            User thisUser = users().getUser(thisUserName);
            if (!userSessions.containsValue(thisUser.getId())) {
                resultUsers.add(thisUserName);
            }
        }
        return resultUsers;
    }

    public List<String> getDashboardUsersList() {
        // Distinct user ids with at least one registered session, mapped to display names; each id
        // must still resolve to a user.
        Set<ETXID> users = new HashSet<ETXID>(userSessions.values());
        ArrayList<String> resultUsers = new ArrayList<String>();
        for (ETXID thisUserId : users) {
            User thisUser = users().getUser(thisUserId);
            resultUsers.add(thisUser.getName());
        }
        return resultUsers;
    }

    public IAuthenticator getAuthenticator() {
        return AuthService.get().getAuthenticator();
    }

    /**
     * Gives each pool a number from a counter shared by all factories, and each thread a
     * three-digit sequence within its pool. The core pool, created first, gets coreN1-001,
     * coreN1-002 and so on; the scheduled pool gets coreS2-001; a later small pool gets
     * coreN3-001.
     */
    static class CoreThreadFactory implements ThreadFactory {
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;

        CoreThreadFactory(String prefix) {
            // With a security manager installed, new threads go into its thread group; otherwise
            // they join the creating thread's group.
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            namePrefix = prefix + poolNumber.getAndIncrement() + "-";
        }

        public Thread newThread(Runnable r) {
            Thread t = new Thread(group, r,
                    String.format("%s%03d", namePrefix, threadNumber.getAndIncrement()), 0);
            // Non-daemon threads keep the JVM alive until the pools are shut down; priority is
            // forced to normal even if the creating thread runs higher.
            t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }

    /*******************************************************************************************/
    // Utilities

    public static EtxCore get() {
        // Works as soon as the constructor has run, because the constructor registers the instance
        // before coreInit.
        return (EtxCore) CoreFactory.getInstance();
    }

    public String encryptPassword(String password) {
        // The result is Crypto.PREFIX followed by the password encrypted with the datastore crypto
        // pass.
        password = Crypto.PREFIX + Crypto.encryptDBPassword(password, DatastoreConfig.getCryptoPass());
        return password;
    }

    public String getHomeDir() {
        return ServerHomeDir.get();
    }

    public String trimDomain(String value) {
        // LDAP trims the domain only when the trim setting is on, OTDS always trims, and other
        // auth types return the value unchanged.
        if (getSettings().getAuthType() == CoreSettings.AuthTypes.LDAP) {
            if (getSettings().isTrimDomainFromUsername()) {
                return Utils.trimDomain(value);
            }
        } else if (getSettings().getAuthType() == CoreSettings.AuthTypes.OTDS) {
            return Utils.trimDomain(value);
        }
        return value;
    }

    public boolean isTrimDomain() {
        // Reads only the setting, regardless of auth type, so it can be true even when trimDomain
        // would not trim.
        if (getSettings().isTrimDomainFromUsername()) {
            return true;
        }
        return false;
    }

    public LicenseData.Type getLicenseType() {
        // Returns null before settings are loaded. A missing or evaluation type is refreshed from
        // the license provider and written into the CoreFactory instance's settings, which the
        // constructor set to this core, and the stored value is returned.
        if (settings == null) {
            return null;
        } else if ((settings.getLicenseType() == null) || (settings.getLicenseType() == LicenseData.Type.Evaluation_Standard) || (settings.getLicenseType() == LicenseData.Type.Evaluation_Premium)) {
            LicenseData.Type licenseType = LicenseProviderFactory.getInstance().getProvider().getLicense().getType();
            CoreFactory.getInstance().getSettings().setLicenseType(licenseType);
        }

        return settings.getLicenseType();
    }

    @Override
    public boolean shouldLogEvent(int messageId) {
        // Compares the string form of the id, so the disabled list must hold plain decimal ids.
        return !midsDisabled.contains(String.valueOf(messageId));
    }

    /**
     * Returns the shared executor, or for REST application types a lazily created bounded pool.
     */
    public ExecutorService getExecutorService(String appType) {
        // An empty name means UI. An unknown name is logged and treated as UI, which gets the
        // shared core pool, as does any type not listed.
        CoreConstants.ETX type = CoreConstants.ETX.UI;
        if (!StringUtils.isEmpty(appType)) {
            try {
                type = CoreConstants.ETX.valueOf(appType);
            } catch (Exception e) {
                logger.error("error", e);
            }
        }
        switch (type) {
            case UI:
            case SM:
                return executorService;
            case REST:
            case REST_CLIENT:
                // Double-checked locking on the class: only the first REST caller builds the pool,
                // and later callers skip the lock once the volatile field is set.
                if (executorServiceSmallPool == null) {
                    synchronized (EtxCore.class) {
                        if (executorServiceSmallPool == null) {
                            final int cores = Runtime.getRuntime().availableProcessors();
                            int corePoolSize = 2;
                            int maxPoolSize = 10;
                            // The maximum is 10, or the processor count plus one when there are
                            // more than 10 processors; for example 16 processors give 17 and 8
                            // give 10.
                            if (maxPoolSize < cores) {
                                maxPoolSize = cores + 1;
                            }
                            int queueSize = 20000;
                            long idleTimeout = 300;
                            logger.info("ETX Server executorServiceSmallPool : processors: {} corePoolSize: {} maxPoolSize: {} queueSize: {} idleTimeout: {} seconds",
                                    cores, corePoolSize, maxPoolSize, queueSize, idleTimeout);
                            // Two threads run normally. Extra threads, up to the maximum, start
                            // only once 20000 tasks are queued, and a submission beyond that is
                            // rejected by the pool's default policy. Threads above the core count
                            // end after 300 idle seconds.
                            executorServiceSmallPool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, idleTimeout,
                                    TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(queueSize),
                                    getCoreThreadFactory("coreN"));
                        }
                    }
                }
                return executorServiceSmallPool;
            default:
                return executorService;
        }
    }

    /**
     * Any failure, including a missing bundle or key, returns "". Otherwise the text is formatted
     * with MessageFormat, so "Hello {0}" with "x" gives "Hello x", and single quotes in the text
     * follow MessageFormat's quoting rules.
     */
    public String getResourceText(Locale locale, CoreConstants.ResourceType resourceType, String name, Object... vars) {
        try {
            String text = getResourceBundle(locale, resourceType).getString(name);
            return MessageFormat.format(text, vars);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Class-wide synchronization guards the static cache. A bundle is cached per type and locale
     * only after it loads, so a failed load is retried on the next call, and the method can return
     * null.
     */
    public static synchronized ResourceBundle getResourceBundle(Locale locale, CoreConstants.ResourceType resourceType) {
        if (resourceBundleMap == null) {
            resourceBundleMap = new HashMap<CoreConstants.ResourceType, Map<Locale, ResourceBundle>>();
        }
        Map<Locale, ResourceBundle> theResourceBundleLocaleMap = null;
        if (resourceBundleMap.containsKey(resourceType)) {
            theResourceBundleLocaleMap = resourceBundleMap.get(resourceType);
        }
        if (theResourceBundleLocaleMap == null) {
            theResourceBundleLocaleMap = new HashMap<Locale, ResourceBundle>();
        }
        ResourceBundle resourceBundle = theResourceBundleLocaleMap.get(locale);
        if (resourceBundle == null) {
            // UI and UI_MESSAGES bundles come from the webapp's WEB-INF/classes through a new
            // class loader; every other type loads "resources/i18n/" plus the type name with the
            // UTF-8 control.
            switch (resourceType) {
                case UI:
                case UI_MESSAGES:
                    try {
                        String webDir = ServerDir.getWebappPath();
                        String filename = webDir + "/WEB-INF/classes";
                        File file = new File(filename);
                        URL[] urls = new URL[1];
                        urls[0] = file.toURI().toURL();
                        // class loader over the webapp classes directory
                        ClassLoader loader = new URLClassLoader(urls);
                        if (resourceType == CoreConstants.ResourceType.UI) {
                            resourceBundle = ResourceBundle.getBundle("com.weldero.connectivity.uicommon.client.ui.res.i18n.EtxUiConstants",
                                    locale, loader);
                        } else {
                            resourceBundle = ResourceBundle.getBundle("com.weldero.connectivity.uicommon.client.ui.res.i18n.EtxUiMessages", locale, loader);
                        }
                    } catch (Exception e) {
                        logger.error("error load resource bundle EtxUiConstants-*.properties", e);
                    }
                    break;
                default:
                    try {
                        ResourceBundleUTF8Control control = new ResourceBundleUTF8Control();
                        resourceBundle = ResourceBundle.getBundle("resources/i18n/" + resourceType, locale, control);
                    } catch (Exception e) {
                        logger.error("error load resource bundle {}-*.properties", resourceType);
                    }
                    break;
            }
            // The locale map is stored back into the outer map here, because a new locale map
            // created above is not yet in the cache.
            if (resourceBundle != null) {
                theResourceBundleLocaleMap.put(locale, resourceBundle);
                resourceBundleMap.put(resourceType, theResourceBundleLocaleMap);
            }
        }
        return resourceBundle;
    }

    /**
     * Writes a default JAAS file when load(true) finds none, ignoring any save failure, then wraps
     * the JVM-wide JAAS configuration in XSecurityConfig. Any error is logged without stopping
     * startup.
     */
    private void initJAAS() {
        try {
            JAASConfig cfg = new JAASConfig();
            boolean exists = cfg.load(true);
            if (!exists) {
                try {
                    cfg.setDefaults();
                    cfg.save();
                } catch (Exception e) {
                }
            }

            // Setting the global Configuration is a privileged operation when a security manager
            // is installed, so it runs inside doPrivileged.
            AccessController.doPrivileged(new PrivilegedAction<Object>() {
                @Override
                public Object run() {
                    try {
                        Configuration.setConfiguration(new XSecurityConfig(Configuration.getConfiguration()));
                    } catch (Exception e) {
                        logger.info("Could not update JAAS config " + e.getMessage());
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            logger.error("Error configuring JAAS for ETX Core", e);
        }
    }
}
