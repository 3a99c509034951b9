/*
 * Answers questions about the running server: version, base URLs, settings, memory stats,
 * maintenance and service mode, cluster nodes and the CSRF flag. Most answers are read from the
 * ServerMain singleton or the core settings. Changes also go back through ServerMain.
 * saveServerSettings validates port and heap changes and publishes user events before handing the
 * new settings to ServerMain. cleanScreenshots empties the screenshots tree while keeping chosen
 * session folders. One static REST client is shared by every instance.
 */
package com.weldero.connectivity.etx.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.weldero.connectivity.etx.config.EtxCorePlatform;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.config.ServerDir;
import com.weldero.connectivity.etx.core.CoreFactory;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.api.RESTClientApi;
import com.weldero.connectivity.etx.core.api.RESTClientImpl;
import com.weldero.connectivity.etx.core.api.ServerApi;
import com.weldero.connectivity.etx.core.auth.AuthBuiltinAccount;
import com.weldero.connectivity.etx.core.events.CoreEvent;
import com.weldero.connectivity.etx.core.events.CoreUserEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.BdrNode;
import com.weldero.connectivity.etx.core.model.ClusterServer;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.Permission;
import com.weldero.connectivity.etx.core.model.ServerMainStats;
import com.weldero.connectivity.etx.core.model.ServerSettings;
import com.weldero.connectivity.etx.ds.Etxdb;
import com.weldero.connectivity.etx.ds.Replication;
import com.weldero.connectivity.etx.ds.Watcher;
import com.weldero.connectivity.etx.rest.log.LogApi;
import com.weldero.connectivity.etx.security.AllowOnlyWith;
import com.weldero.connectivity.etx.utils.BeanUtils;
import com.weldero.connectivity.etx.utils.ServerUtil;

import java.io.IOException;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerMainApi extends ServerApi {
    private static Logger logger = LoggerFactory.getLogger(ServerMainApi.class);

    /**
     * Created once per class, and initRESTClient hands out this same object on every call.
     */
    private static RESTClientApi client = new RESTClientImpl();

    public String getVersionString() {
        return ServerMain.getInstance().getVersionString();
    }

    public String getBaseURL(String serverName, String servletPath, CoreConstants.SCHEME preferred) {
        ServerSettings settings = ServerMain.getInstance().getServerSettings();
        return ServerURL.getBaseURL(serverName, settings, servletPath, preferred);
    }

    public String getBaseURL(String servletPath, CoreConstants.SCHEME preferred) {
        ServerSettings settings = ServerMain.getInstance().getServerSettings();
        return ServerURL.getBaseURL(settings, servletPath, preferred);
    }

    public String getBaseURL(CoreConstants.SCHEME preferred) {
        String baseUrl = getBaseURL("/", preferred);
        baseUrl = baseUrl.substring(0, baseUrl.length() - "/etx".length());
        return baseUrl;
    }

    private String getConfigedBaseUrl(String servletPath) {
        String baseUrl;
        // The match ignores case, so "/ADMIN" also selects the server manager URL. Any other path,
        // including null, selects the dashboard URL.
        if ("/admin".equalsIgnoreCase(servletPath)) {
            baseUrl = CoreFactory.getInstance().getSettings().getServerManagerBaseURL();
        } else {
            baseUrl = CoreFactory.getInstance().getSettings().getDashboardBaseURL();
        }
        return baseUrl;
    }

    public String getSiteBaseURL(String servletPath, CoreConstants.SCHEME preferred) {
        String baseUrl = getConfigedBaseUrl(servletPath);
        
        java.net.URL url = CoreUtils.parseURL(baseUrl);
        if (url != null) {
            return String.format("%s://%s:%d%s", url.getProtocol(), url.getHost(), (url.getPort() == -1) ? url.getDefaultPort() : url.getPort(), url.getPath());
        } else if (!StringUtils.isEmpty(baseUrl)) {
            return baseUrl;
        } else {
            ServerSettings settings = ServerMain.getInstance().getServerSettings();
            return ServerURL.getBaseURL(settings, servletPath, preferred);
        }
    }

    public String getSiteBaseURN(String servletPath, CoreConstants.SCHEME preferred) {
        String baseUrl = getSiteBaseURL(servletPath, preferred);
        return CoreUtils.trimUrl(baseUrl);
    }

    public ServerSettings getServerSettings() {
        return ServerMain.getInstance().getServerSettings();
    }

    public ServerMainStats getServerMainStats() {
        // Builds a new snapshot on each call. The memory figures come from the current JVM's
        // Runtime and are in bytes. Password change is reported as required whenever the built-in
        // account file exists.
        ServerMainStats stats = new ServerMainStats();
        ServerSettings settings = ServerMain.getInstance().getServerSettings();
        stats.setEulaAccepted(settings.isEulaAccepted());
        stats.setMaintenanceMode(settings.isMaintenanceMode());
        stats.setMaintenanceModeMessage(settings.getMaintenanceModeMessage());
        stats.setPasswordChangeRequired(AuthBuiltinAccount.isAccountFileExist());
        stats.setServiceMode(ServerMain.getInstance().getServiceMode().isActive());
        stats.setTotalMemory(Runtime.getRuntime().totalMemory());
        stats.setFreeMemory(Runtime.getRuntime().freeMemory());
        stats.setMaxMemory(Runtime.getRuntime().maxMemory());
        stats.setEtxdbShmSize(Etxdb.getCurrentShmSize());
        stats.setEtxdbMaxWorkerProcess(Etxdb.getCurrentMaxWorkerProcess());
        stats.setEtxdbWorkMemory(Etxdb.getCurrentWorkMemory());
        stats.setHttpsCipherSuites(settings.getHttpsCipherSuites());
        return stats;
    }

    public boolean isServiceMode() {
        return ServerMain.getInstance().getServiceMode().isActive();
    }

    public String getServiceModeJournal() {
        return ServerMain.getInstance().getServiceMode().journal.read();
    }

    public boolean isEulaAccepted() {
        return ServerMain.getInstance().getServerSettings().isEulaAccepted();
    }

    public boolean setEulaAccepted() {
        return ServerMain.getInstance().setEulaAccepted();
    }

    @AllowOnlyWith({ Permission.Unrestricted, Permission.ManageServer })
    public boolean saveServerSettings(ServerSettings newSettings) {
        // A null argument is rejected by returning false, not by throwing.
        if (newSettings == null) {
            return false;
        }
        ServerSettings serverSettings = ServerMain.getInstance().getServerSettings();
        // The cluster check, port validation and ports-changed event apply only when the new
        // settings would need a server restart.
        if (serverSettings.isRestartServer(newSettings)) {
            // invalid dashboard ports in App Server Cluster
            if (Replication.isPrepared(Etxdb.getDeafultEtxdataDir())) {
                // Once replication is prepared on the default data directory, any
                // restart-requiring change is refused, whatever the new port values are.
                throw ApiErrors.InvalidServerSetting.throwBusiness(ServerSettings.I18N_INVALID_PORT_CLUSTER_CONFIGURED);
            }

            String portsInvalid = newSettings.portsSettingsInvalid();
            if (portsInvalid != null) {
                throw ApiErrors.InvalidServerSetting.throwBusiness(portsInvalid);
            }

            CoreEvent coreEvent = new CoreUserEvent(EventType.ServerPortsChanged);
            // Produces data such as
            // "adminHttp=80,adminHttps=443,dashboardHttp=8080,dashboardHttps=8443", with keys
            // taken from the enum constant names.
            StringBuffer eventData = new StringBuffer();
            eventData.append(CoreConstants.ServerPortsType.adminHttp.name() + "=" + newSettings.getAdminHttpPort() + ",");
            eventData.append(CoreConstants.ServerPortsType.adminHttps.name() + "=" + newSettings.getAdminHttpsPort() + ",");
            eventData.append(CoreConstants.ServerPortsType.dashboardHttp.name() + "=" + newSettings.getDashboardHttpPort() + ",");
            eventData.append(CoreConstants.ServerPortsType.dashboardHttps.name() + "=" + newSettings.getDashboardHttpsPort());
            coreEvent.setEventData(eventData.toString());

            // Without a running core the event is silently skipped, and the settings are still
            // applied.
            if (EtxCore.get() != null) {
                EtxCore.get().coreEventsService().publishEvent("/user", coreEvent);
            }
        }

        // check max java heap size setting
        if (!serverSettings.getMaxJavaHeapSize().equals(newSettings.getMaxJavaHeapSize())) {
            String invalidReason = ServerSettings.javaHeapSizeSettingInvalid(newSettings.getMaxJavaHeapSize());
            if (invalidReason != null) {
                throw ApiErrors.InvalidServerSetting.throwBusiness(invalidReason);
            }
        }

        // Turning off both dashboard ports only publishes a warning event; it does not stop the
        // save. The same holds for the server manager ports below.
        if (!newSettings.isDashboardHttpEnable() && !newSettings.isDashboardHttpsEnable()) {
            if (EtxCore.get() != null) {
                EtxCore.get().coreEventsService().publishEvent("/user", new CoreUserEvent(EventType.DashboardPortsDisabled));
            }
        }

        if (!newSettings.isAdminHttpEnable() && !newSettings.isAdminHttpsEnable()) {
            if (EtxCore.get() != null) {
                EtxCore.get().coreEventsService().publishEvent("/user", new CoreUserEvent(EventType.SMPortsDisabled));
            }
        }

        // Reached only when no validation above has thrown. The boolean result is whatever
        // applying the settings reports.
        return ServerMain.getInstance().applyServerSettings(newSettings);
    }

    public boolean isMaintenanceMode() {
        return ServerMain.getInstance().getServerSettings().isMaintenanceMode();
    }

    @AllowOnlyWith({ Permission.Unrestricted, Permission.ManageServer })
    public boolean setMaintenanceMode(String reason) {
        return ServerMain.getInstance().setMaintenanceMode(reason);
    }

    @AllowOnlyWith({ Permission.Unrestricted, Permission.ManageServer })
    public boolean endMaintenanceMode() {
        return ServerMain.getInstance().endMaintenanceMode();
    }

    public boolean isBuiltinAccountExist() {
        return AuthBuiltinAccount.isAccountFileExist();
    }

    public boolean setInitialBuiltinAccountPassword(String password) {
        return ServerMain.getInstance().setInitialBuiltinAccountPassword(password);
    }

    public ArrayList<ClusterServer> getClusterServers() {
        // Each replication node is copied field by field into a new ClusterServer, with the target
        // as the first argument. A null node list yields an empty result.
        ArrayList<ClusterServer> servers = new ArrayList<>();
        ArrayList<BdrNode> nodes = Replication.bdrGetAllNodes();
        if (nodes != null) {
            for (BdrNode node : nodes) {
                ClusterServer target = new ClusterServer();
                BeanUtils.copyProperties(target, node, true);
                servers.add(target);
            }
        }

        // The sample entries are added only when no real node exists, and only on this one
        // development setup. Everywhere else the list may be empty.
        if (nodes == null || nodes.size() == 0) {
            if (ServerUtil.runningFromIntelliJ()) {
                if (EtxCorePlatform.isWindows()) {
                    // return static data for test on Windows IntelliJ
                    ClusterServer target = new ClusterServer(); 
                    target.setLocal(true);
                    target.setSysid("6652860879568387033");
                    target.setName("fakename_5555");
                    target.setVersion("12.1.2.1234");
                    target.setUrl("http://10.3.13.86:8080");
                    servers.add(target);
    
                    target = new ClusterServer(); 
                    target.setLocal(false);
                    target.setBackendStart(Timestamp.from(Instant.EPOCH));
                    target.setClientAddr("10.1.2.3");
                    target.setClientPort(5611);
                    target.setSysid("6652860879568387031");
                    target.setVersion("12.1.2.1234");
                    target.setUrl("testnode.example:12008");
                    target.setDboid(1);
                    target.setInitFromDsn("host=10.3.13.217 port=5612 user=etxdbsync dbname=etxdata password=<PASSWORD>");
                    target.setState("streaming");
                    target.setStatus("ready");
                    target.setName("fakename_1234");
                    servers.add(target);
                }
            }
        }
        return servers;
    }

    public String getRunningState() {
        return ServerMain.getInstance().getRunningState();
    }

    public String getRunningStateJsonReport() {
        // The stats entity's toString must be JSON text. The parser throws on anything else, and
        // that exception propagates to the caller.
        LogApi restApi = GuiceInjector.get().getInstance(LogApi.class);
        Response response = restApi.getStats();
        String s = response.getEntity().toString();
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        JsonParser jp = new JsonParser();
        return gson.toJson(jp.parse(s));
    }

    public int getUnregisteredNodeApplyWorkerCount() {
        return Watcher.getUnregisteredNodeApplyWorkerCount();
    }

    /**
     * Walks the screenshots directory depth-first and deletes every file and subdirectory. It
     * skips any session folder whose id is in exceptFolders, and always keeps the root itself.
     * Each failure is logged and the walk goes on, so a partial cleanup is possible.
     */
    public void cleanScreenshots(HashSet<String> exceptFolders) {
        try {
            final Path theSceenshotPath = Paths.get(ServerDir.getScreenshotsPath());
            Files.walkFileTree(theSceenshotPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    logger.error("Could not enumerate {}", file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    try {
                        // The name is the directory path relative to the root and starts with a
                        // separator, so the root itself gives "" and is walked normally.
                        String folderName = dir.toString().substring(theSceenshotPath.toString().length());
                        if (!StringUtils.isEmpty(folderName) && folderName.substring(1).startsWith("xsession")) {
                            // Drops the separator, the eight letters of "xsession" and one more
                            // character. For example, "/xsession-42" becomes "42", which is then
                            // looked up in exceptFolders.
                            folderName = folderName.substring(10);
                            if (exceptFolders != null && exceptFolders.contains(folderName)) {
                                // A skipped folder's files are never visited and the folder is not
                                // post-visited, so it and everything in it survive.
                                return FileVisitResult.SKIP_SUBTREE;
                            }
                        }
                    } catch (Exception e) {
                        // A name of exactly "/xsession" makes the substring call throw. That is
                        // logged here, and the folder is then walked and emptied like any other.
                        logger.error("error", e);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    try {
                        // Files directly in the root are deleted too; only excepted session
                        // folders protect their files.
                        Files.delete(file);
                    } catch (Exception e) {
                        logger.error("error", e);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    try {
                        // A compare result of 0 means this directory is the root, which is kept so
                        // that only its contents are removed. A directory still holding anything
                        // fails to delete, and that failure is logged.
                        if (theSceenshotPath.compareTo(dir) != 0) {
                            Files.delete(dir);
                        }
                    } catch (Exception e) {
                        logger.error("error", e);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (Exception e) {
            logger.error("error", e);
        }
    }

    public boolean isEnabledCsrfPrevention() {
        // Null stands for an unset or empty flag, which ends up as true below.
        Boolean isEnabled = null;
        try {
            // CSRF prevention is on when the flag is unset or empty, and on for any case of
            // "true". It is off for any other value. It stays on if reading the flag throws, for
            // example when the core is not available.
            String undocValue = EtxCore.get().getSettings().getUndocFlag(CoreConstants.ServerUndoc.EnableCSRFProtection);
            if (!StringUtils.isEmpty(undocValue)) {
                isEnabled = Boolean.valueOf(undocValue);
            }
        } catch (Exception e) {
            isEnabled = true;
        }

        if (isEnabled == null) {
            return true;
        }
        return isEnabled;
    }

    public String getAuthToken() {
        return ServerMain.getInstance().getAuthToken();
    }
    
    @Override
    public RESTClientApi initRESTClient() {
        // Returns the shared static client rather than building a new one for each caller.
        return client;
    }

    public String getServerHostnameFQDN() {
        return ServerMain.getInstance().getServerHostnameFQDN();
    }
}
