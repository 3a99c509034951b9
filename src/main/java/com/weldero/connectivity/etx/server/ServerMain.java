/*
 * Runs either the long-lived server process or one of its short-lived command-line administration
 * commands, chosen by main from the first argument. The start path brings components up in a fixed
 * order: PID file with a fresh auth token, settings and logging, certificates, datastore check,
 * the embedded Jetty server with its connectors and web app, first-run initialisation or pending
 * schema fixes, the etxdb process, Guice modules and finally the core services. Most other
 * commands either work directly on a stopped etxdb data directory or, while the server is up, call
 * its REST API or state endpoint. The run-directory PID file (PID, action and token lines) is how
 * later command invocations detect a running server and authenticate to it. A single shared
 * instance holds the current settings, the Jetty server, the core handle and cached identifiers.
 */
package com.weldero.connectivity.etx.server;

import com.google.inject.AbstractModule;
import com.weldero.connectivity.etx.config.DatabaseModule;
import com.weldero.connectivity.etx.config.EtxCoreModule;
import com.weldero.connectivity.etx.config.EtxCorePlatform;
import com.weldero.connectivity.etx.config.GuiceInjector;
import com.weldero.connectivity.etx.config.MaintainenceServlet;
import com.weldero.connectivity.etx.config.MaintenanceFilter;
import com.weldero.connectivity.etx.config.PatchMaintainer;
import com.weldero.connectivity.etx.config.ServerDir;
import com.weldero.connectivity.etx.config.ServerHomeDir;
import com.weldero.connectivity.etx.config.WebAppConfig;
import com.weldero.connectivity.etx.core.CoreUtils;
import com.weldero.connectivity.etx.core.EtxCore;
import com.weldero.connectivity.etx.core.api.AbstractRESTClient;
import com.weldero.connectivity.etx.core.api.RESTClientApi;
import com.weldero.connectivity.etx.core.api.ServerApi;
import com.weldero.connectivity.etx.core.auth.AuthBuiltinAccount;
import com.weldero.connectivity.etx.core.daemons.DatastoreCleaner;
import com.weldero.connectivity.etx.core.daemons.RuntimeDeployer;
import com.weldero.connectivity.etx.core.events.CoreUserEvent;
import com.weldero.connectivity.etx.core.events.EventType;
import com.weldero.connectivity.etx.core.model.ApiErrors;
import com.weldero.connectivity.etx.core.model.BdrNode;
import com.weldero.connectivity.etx.core.model.CoreConstants;
import com.weldero.connectivity.etx.core.model.LogMessage;
import com.weldero.connectivity.etx.core.model.NotificationType;
import com.weldero.connectivity.etx.core.model.Result;
import com.weldero.connectivity.etx.core.model.SecurityContext;
import com.weldero.connectivity.etx.core.model.ServerSettings;
import com.weldero.connectivity.etx.core.model.TaskResult;
import com.weldero.connectivity.etx.core.model.VersionNumber;
import com.weldero.connectivity.etx.core.utils.Crypto;
import com.weldero.connectivity.etx.core.utils.ExceptionHelper;
import com.weldero.connectivity.etx.core.utils.LogPackageFilter;
import com.weldero.connectivity.etx.core.utils.Utils;
import com.weldero.connectivity.etx.ds.DataStore;
import com.weldero.connectivity.etx.ds.Etxdb;
import com.weldero.connectivity.etx.ds.Replication;
import com.weldero.connectivity.etx.ds.Watcher;
import com.weldero.connectivity.etx.utils.BeanUtils;
import com.weldero.connectivity.etx.utils.PEMCertificateCreate;
import com.weldero.connectivity.etx.utils.PEMImporter;
import com.weldero.connectivity.etx.utils.ProcUtil;
import com.weldero.connectivity.etx.utils.ServerUtil;
import com.weldero.connectivity.etx.utils.TextDevice;
import com.weldero.connectivity.etx.utils.TextDevices;
import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.management.OperatingSystemMXBean;

import io.netty.handler.codec.http.HttpVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.security.Security;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;

import javax.servlet.DispatcherType;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.rewrite.handler.RedirectRegexRule;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.RequestLogWriter;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.MovedContextHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.server.session.DefaultSessionIdManager;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.MultiException;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The major role of this class is hosting a war file. It starts embedded web
 * server (jetty) and host a war project/file. It also starts all required
 * threads and modules in correct order.
 */
public class ServerMain
{
    /**
     * Created during class initialisation, so the constructor's JVM-wide TLS, Kerberos and Netty
     * properties are in place before main does anything else, including before any command touches
     * the network or the database.
     */
    private static final ServerMain instance = new ServerMain();
    /**
     * Service-mode state is used while the server is not serving normally: startupMessage writes
     * into its journal, cmd_start starts it at boot and ends it once ready, and the etxdb exit
     * watcher starts it again when the database process dies unexpectedly.
     */
    private final ServiceMode serviceMode = new ServiceMode();

    /**
     * Console device used only to read the built-in admin password without echo; it can be null,
     * which cmd_etxadmin checks before prompting.
     */
    private final static TextDevice consoleOut = TextDevices.defaultTextDevice();
    /**
     * Output helper whose info methods return 0 and error methods return 1, so command handlers
     * can write "return print.error(...)" and hand the exit code straight back to main.
     */
    private final Print print = new Print();
    /**
     * Cached result of getServerHostnameFQDN; filled on the first call and never cleared.
     */
    private String serverName;

    private final Logger logger;
    /**
     * Created only by cmd_start and stays null in command-line invocations, which is why
     * stopJettyServer checks for null. applyServerSettings uses it to rebuild connectors at
     * runtime.
     */
    private Server jettyServer;
    /**
     * Cached database identifier from Etxdb; it also becomes the session-cookie suffix or Jetty
     * worker name in setSessionIdManager and the host key used by the changeserverurl utility.
     */
    private String serverID;
    /**
     * Cached cluster node name: an empty string means no cluster or no node matching this server,
     * and null means not looked up yet, which is why cluster removal resets it to null.
     */
    private String serverNameInCluster;
    private String serverSessionCookieName;
    /**
     * Settings currently in effect. applyServerSettings compares new settings against it, writes
     * them, then replaces it; the connector builders read from it, and readServerSettings never
     * updates it on its own.
     */
    private ServerSettings serverSettings;
    /**
     * Handle to the running core services, assigned only at the very end of a successful
     * cmd_start. It is null throughout startup and in most command-line paths, so code that audits
     * or publishes events checks it first.
     */
    private EtxCore core;
    /**
     * Ports whose connectors were added (and, after a restart, started); an empty set means no
     * HTTP or HTTPS listener is up, which both startup and settings changes log.
     */
    private HashSet<Integer> activeServerPorts;

    /**
     * SSL material lives under the data directory; the certificate and key PEMs are generated here
     * when missing and read back by addConnector to build every HTTPS keystore.
     */
    private final String sslPath = ServerDir.getDataPath("ssl");
    private final File certificatePem = Paths.get(sslPath, "server.crt").toFile();
    private final File privateKeyPem = Paths.get(sslPath, "server.key").toFile();
    /**
     * Lifecycle label reported by getRunningState: cmd_start sets STARTING, INITIALIZING during
     * first-run setup, then STARTING again and finally RUNNING once ready.
     */
    private String runningState = "STARTING";
    private String version;

    /**
     * Random token created at each start and written as the third line of the PID file;
     * command-line tools read it back with readAuthToken and send it as "CLI <token>" to
     * authenticate REST calls.
     */
    private String authToken;

    /**
     * Header limits of 65536 bytes (64 KiB) for requests and responses, applied to the
     * HttpConfiguration of every connector that addConnector builds.
     */
    private int maxRequestHeaderSize = 65536;
    private int maxResponseHeaderSize = 65536;


    /**
     * Sets process-wide properties once, before any TLS, Kerberos or Netty code runs: client TLS
     * limited to 1.2 and 1.3, 2048-bit ephemeral DH keys, no unsafe or client-initiated
     * renegotiation, extra disabled cipher suites, Kerberos referrals off unless explicitly
     * re-enabled, and Netty pooled heap arenas set to zero.
     */
    private ServerMain()
    {
        System.setProperty("etxserver.home", ServerHomeDir.get());
        logger = LoggerFactory.getLogger(getClass());
        System.setProperty("jdk.tls.client.protocols", "TLSv1.2,TLSv1.3");
        System.setProperty("jdk.tls.ephemeralDHKeySize", "2048");
        System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");
        System.setProperty("jdk.tls.rejectClientInitiatedRenegotiation", "true");
        // Appends four CBC-mode suites to whatever the JVM already disables: a list "SSLv3, RC4"
        // becomes "SSLv3, RC4, TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384, ...", while a null or blank
        // list becomes just the four suites, with no leading comma.
        String defaultDisabledAlgorithms = Security.getProperty("jdk.tls.disabledAlgorithms");
        Security.setProperty("jdk.tls.disabledAlgorithms", (defaultDisabledAlgorithms == null || defaultDisabledAlgorithms.trim().isEmpty() ? "" : defaultDisabledAlgorithms + ", ") + "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384, TLS_DHE_RSA_WITH_AES_256_CBC_SHA256, TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256, TLS_DHE_RSA_WITH_AES_128_CBC_SHA256");

        // Disable Kerberos referrals unless explicitly enabled
        final String disableReferrals = System.getProperty("sun.security.krb5.disableReferrals");
        // Only an explicit "false" in any letter case keeps referrals enabled; an unset property
        // or any other value is overwritten with "true".
        if (!"false".equalsIgnoreCase(disableReferrals))
            System.setProperty("sun.security.krb5.disableReferrals", "true");

        // Disable Netty pooled heap arenas
        System.setProperty("io.netty.allocator.numHeapArenas", "0");
    }

    /**
     * Returns the unique instance of this type.
     */
    public static ServerMain getInstance()
    {
        return instance;
    }

    /**
     * Provides the implementation of ServiceMode.
     */
    public ServiceMode getServiceMode() {
        return serviceMode;
    }

    /**
     * Returns the version string.
     */
    public  String getVersionString () {
        // Lazily reads build_version from the web app configuration; if the property is missing
        // the field stays null and the lookup is repeated on the next call.
        if (version == null) {
            WebAppConfig webAppConfig = new WebAppConfig();
            version = webAppConfig.getConfig().getProperty("build_version");
        }
        return version;
    }

    /**
     * Parses the version string; cmd_datastore_restore uses it to compare this installation with
     * the version recorded in a backup.
     */
    public VersionNumber getVersionNumber() {
        return VersionNumber.toVersion(getVersionString());
    }

    /**
     * Gives you access to the authentication token.
     */
    public String getAuthToken() {
        return authToken;
    }

    /**
     * Handles user provided commands.
     */
    public static void main(String[] args) {
        // Directory checks run before argument parsing, so even "help" fails on a broken
        // installation. Command.valueOf is case-sensitive and throws for unknown text, which the
        // catch turns into the usage text; "Start" or an empty string therefore print help.
        ServerMain instance = ServerMain.getInstance();
        if (!instance.verifyDirectories())
            return;
        if (args == null || args.length < 1) {
            instance.showHelp();
            return;
        }

        Command command;
        try {
            command = Command.valueOf(args[0]);
        } catch (Exception e) {
            instance.showHelp();
            return;
        }
        // Commands other than start read the log level straight from the properties file here;
        // start skips this because serverMainInit applies both level and filter after cmd_start
        // loads the settings. restart still takes this branch before running the same start
        // routine.
        if (command != Command.start) {
            ServerSettings settings = instance.readServerSettings();
            String serverLogLevel = settings.getLogLevel();
            if (serverLogLevel != null)
                LogPackageFilter.setLoggingLevel(serverLogLevel);
        }
        // start and restart return normally and leave the JVM alive on Jetty's threads; help
        // returns too, and every other command calls System.exit with its return code so shutdown
        // hooks and deleteOnExit entries run. export exists in Command but reaches the default
        // branch and only prints NOT_IMPLEMENTED.
        switch (command) {
            case start :
            case restart :
                instance.cmd_start();
                break;
            case stop :
                System.exit(instance.cmd_stop(args));
                break;
            case etxadmin:
                System.exit(instance.cmd_etxadmin(args));
                break;
            case runtime:
                System.exit(instance.cmd_runtime(args));
                break;
            case config :
                System.exit(instance.cmd_config(args));
                break;
            case datastore :
                System.exit(instance.cmd_datastore(args));
                break;
            case cluster :
                System.exit(instance.cmd_cluster(args));
                break;
            case gencert :
                System.exit(instance.cmd_gencert(args));
                break;
            case util :
               System.exit(instance.cmd_util(args));
               break;
            case patch :
               System.exit(instance.cmd_patch(args));
               break;
            case help :
                instance.showHelp();
                break;
            default :
                System.err.println("Command " + command + " NOT_IMPLEMENTED");
        }
    }

    /**
     * Builds the database connection properties.
     */
    public Properties loadDbProperties() {
        int port = Etxdb.getPort(Etxdb.getActiveEtxdataDir() != null ? Etxdb.getActiveEtxdataDir() : Etxdb.getDeafultEtxdataDir());
        if (port == 0)
            throw new RuntimeException("INTERNAL ERROR: Cannot determine etxdb port number. Is etxdb running?");
        Properties p = new Properties();
        p.setProperty("db.url", "jdbc:postgresql://127.0.0.1:" + port + "/etxdata");
        p.setProperty("db.driver", "org.postgresql.Driver");
        p.setProperty("db.port", String.valueOf(port));
        p.setProperty("db.opt", "");
        p.setProperty("db.user", EtxCorePlatform.getJavaSystemUserNameOrEquivalent());
        p.setProperty("db.pass", "");
        return p;
    }

    /**
     * Returns the id of the server.
     */
    public String getServerID() {
        // Fetched once from the database and cached; a null result means the database is not
        // ready, and the method throws instead of caching null, so a later call can still succeed.
        if (serverID == null) {
            serverID = Etxdb.getDatabaseIdentifier();
        }
        if (serverID == null)
            throw new RuntimeException("INTERNAL ERROR: getServerID() called where database is not ready");
        return serverID;
    }

    /**
     * Lets other code set or clear the cached name; passing null makes the next
     * getServerNameInCluster query the cluster again.
     */
    public void setServerNameInCluster(String serverNameInCluster) {
        this.serverNameInCluster = serverNameInCluster;
    }

    public String getServerNameInCluster() {
        // Looks up all replication nodes and picks the one whose sysid equals getServerID(); a
        // null or empty node list, or no match, caches "" so later calls skip the query.
        if (serverNameInCluster == null) {
            ArrayList<BdrNode> nodes = Replication.bdrGetAllNodes();
            if (nodes == null || nodes.size() == 0) {
                serverNameInCluster = "";
            } else {
                BdrNode node = Replication.bdrGetNodeBySysid(nodes, getServerID());
                if (node == null)
                    serverNameInCluster = "";
                else
                    serverNameInCluster = node.getName();
            }
        }
        return serverNameInCluster;
    }

    public String getServerHostnameFQDN() {
        // Tries HOSTNAME, then COMPUTERNAME, then the local host name from InetAddress with any
        // exception ignored, and finally a fixed placeholder; the first non-null value is cached
        // for the life of the process.
        if (serverName == null) {
            serverName = System.getenv("HOSTNAME");
            if (serverName == null)
                serverName = System.getenv("COMPUTERNAME");
            if (serverName == null) {
                try {
                    serverName = InetAddress.getLocalHost().getHostName();
                } catch (Exception ignored) {
                }
            }
            if (serverName == null)
                serverName = "unknown_server_name";
        }
        return serverName;
    }

    public String getServerHostname() {
        // Cuts at the first dot: "alpha.beta.gamma" gives "alpha", and a name without dots is
        // returned whole. Generated certificates are issued for this short name.
        String hostname = getServerHostnameFQDN();
        if (hostname.contains("."))
            return hostname.substring(0, hostname.indexOf('.'));
        else
            return hostname;
    }

    /**
     * Prints the usage information from the 'usage.txt' file.
     */
    private void showHelp() {
        // Prints lib/scripts/usage.txt line by line; if the file cannot be read only a stack trace
        // is printed, and callers still return their own exit codes.
        try (BufferedReader br = new BufferedReader(new FileReader(ServerDir.getLibPath("scripts","usage.txt")))) {
            String line;
            while ((line = br.readLine()) != null)
                System.out.println(line);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles "etxadmin <setpasswd|enable|disable|status|anyapikeys>". A successful action returns
     * 0, while wrong arguments, validation failures and an AuthBuiltinAccount call returning false
     * all end in 1.
     */
    private int cmd_etxadmin(String[] args) {
        String password;

        if (args.length < 2) {
            showHelp();
            return 1;
        }

        if (args[1].equals("setpasswd")) {
            // Two forms are accepted: "etxadmin setpasswd -p <password>" takes the password from
            // the command line, and plain "etxadmin setpasswd" prompts twice; any other argument
            // count prints usage.
            if (args.length == 4 && args[2].equals("-p")) {
                password = args[3];
            } else if (args.length == 2) {
                if (consoleOut == null) {
                    this.print.error("Couldn't get Console instance.");
                    return 1;
                }

     		    // Both entries are read without echo and compared with Arrays.equals, so any
     		    // difference in length or characters rejects the input before it reaches the
     		    // minimum-length check.
     		    char[] passwordChar = consoleOut.
                        readPassword("Please enter the password for built-in ETX Server administration account: ");
     		    char[] passwordChar2 = consoleOut.
                        readPassword("Please re-enter the password to confirm: ");
     		    if (!Arrays.equals(passwordChar, passwordChar2)) {
     		        this.print.info("Error: Passwords do not match.");
                    return 1;
     		    }
     		    password = new String(passwordChar);
            } else {
                showHelp();
                return 1;
            }

            // The 8-character minimum applies to both forms; a 7-character password returns 1
            // without touching the account file.
            if (password.length() < 8) {
                this.print.error("Password must be minimum %d characters.", 8);
                return 1;
            }

            if (AuthBuiltinAccount.updatePassword(password)) {
                this.print.info("The password for the built-in ETX Server administration account has been set successfully.");
                return 0;
            }
        } else if (args[1].equals("enable")) {
            // Enabling needs the account file created by setpasswd; the message shows the exact
            // command path built from the bin directory.
            if (!AuthBuiltinAccount.isAccountFileExist()) {
                this.print.error(
                    "The built-in ETX Server administration account has not been initialized.\n"
                        + "Run \"%s etxadmin setpasswd\" command to initialize the account.",
                    Paths.get(ServerDir.getBinPath(), "etxsvr").toString()
                );
                return 1;
            }

            if (AuthBuiltinAccount.enableAccount()) {
                this.print.info("The built-in ETX Server administration account has been enabled successfully.");
                return 0;
            }
        } else if (args[1].equals("disable")) {
            if (!AuthBuiltinAccount.isAccountFileExist()) {
                this.print.error(
                    "The built-in ETX Server administration account has not been initialized yet. "
                        + "There's no account to disable."
                );
                return 1;
            }

            if (AuthBuiltinAccount.disableAccount()) {
                this.print.info("The built-in ETX Server administration account has been disabled successfully.");
                return 0;
            }
        } else if (args[1].equals("status")) {
            if (!AuthBuiltinAccount.isAccountFileExist()) {
                System.out.println("The built-in ETX Server administration account has not been initialized.");
            } else {
                System.out.printf("The built-in ETX Server administration account is %s.\n",
                    AuthBuiltinAccount.isAccountEnabled() ? "enabled" : "disabled");
            }
            return 0;
        } else if (args[1].equals("anyapikeys") && args.length == 3) {
            if (args[2].equals("enable") || args[2].equals("disable")) {
                if (!AuthBuiltinAccount.isAccountFileExist()) {
                    this.print.error("The built-in ETX Server administration account has not been initialized yet.");
                    return 1;
                }

                boolean enable = args[2].equals("enable");
                if (AuthBuiltinAccount.enableAnyApiKeys(enable)) {
                    this.print.info("The anyapikeys setting for the built-in ETX Server administration account has been %s successfully.%s",
                        enable ? "enabled" : "disabled",
                        isServerMainRunning() ? "\nPlease restart ETX Server to apply the change." : "");
                    return 0;
                }
            } else if (args[2].equals("status")) {
                if (!AuthBuiltinAccount.isAccountFileExist()) {
                    System.out.println("The built-in ETX Server administration account has not been initialized.");
                } else {
                    System.out.printf(
                        "The anyapikeys setting for the built-in ETX Server administration account is %s.\n",
                        AuthBuiltinAccount.anyApiKeysEnabled() ? "enabled" : "disabled"
                    );
                }
                return 0;
            } else {
                showHelp();
                return 1;
            }
        } else {
            showHelp();
            return 1;
        }

        // Reached when setpasswd, enable, disable or anyapikeys enable/disable called
        // AuthBuiltinAccount and got false back.
        return 1;
    }

    private void loadDatabaseModules(String reason) {
        // Load modules
        if (!Etxdb.isDatabaseRunning(Etxdb.getDeafultEtxdataDir())) {
            startupMessage("Starting etxdb for " + reason);
            Process processEtxdb = Etxdb.start(Etxdb.getDeafultEtxdataDir());
            if (processEtxdb == null) {
                abortStartupFailed("Failed to start etxdb for " + reason);
            }
        }
        loadDatabaseModules();
    }

    /**
     * Manages runtimes through the running server's REST API rather than locally: "runtime
     * <setdefault|add|remove> <name>". Settings are read to build the HTTPS /api base URL, and the
     * token from the PID file authenticates the call, so this works only while this installation's
     * server is up. A null Result or one carrying an error both count as failure and return 1.
     */
    private int cmd_runtime(String[] args) {
        int ret = 1;

        if (args.length < 3) {
            showHelp();
            return 1;
        }

        ServerApi serverApi = new ServerMainApi();
        serverSettings = readServerSettings();
        String baseUrl = serverApi.getBaseURL("/api", CoreConstants.SCHEME.https);
        AbstractRESTClient restClient = (AbstractRESTClient)serverApi.initRESTClient();
        restClient.setAuthToken("CLI " + readAuthToken());
        restClient.setBaseUrl(baseUrl);

        String runtime = args[2];
        if (args[1].equals("setdefault")) {
            Result result = restClient.setDefaultRuntime(runtime);
            if (result != null && result.getError() == null) {
                this.print.info("Default runtime is changed to " + runtime + " successfully.");
                ret = 0;
            }
            else {
                this.print.error("Changing default runtime to " + runtime + " failed: " + (result != null ? result.getError() : null));
            }
        } else if (args[1].equals("add")) {
            // When the launcher exported its working directory, it is published as the
            // user.currentDir system property before addRuntime runs in this JVM.
            String currentDir = System.getenv("ETX_LAUNCH_DIR");
            if (currentDir != null)
                System.setProperty("user.currentDir", currentDir);
            Result result = restClient.addRuntime(runtime, false);
            if (result != null && result.getError() == null) {
                this.print.info("Runtime " + runtime + " added successfully.");
                ret = 0;
            }
            else {
                this.print.error("Adding " + runtime + " runtime failed: " + (result != null ? result.getError() : null));
            }
        } else if (args[1].equals("remove")) {
            Result result = restClient.removeRuntime(runtime);
            if (result != null && result.getError() == null) {
                this.print.info("Runtime " + runtime + " removed successfully.");
                ret = 0;
            }
            else {
                this.print.error("Runtime " + runtime + " removing failed: " + (result != null ? result.getError() : null));
            }
        } else
            showHelp();
        return ret;
    }

    /**
     * Terminates the process with status 1 after printing and logging the reason; callers rely on
     * it never returning. System.exit still runs shutdown hooks and deleteOnExit, so the PID file
     * created at startup is removed.
     */
    private void abortStartupFailed(Object reason) {
        System.err.println("Starting ETX Server failed: " + reason);
        logger.error("### Starting ETX Server failed: {}", reason);
        System.exit(1);
    }

    public ServerSettings getServerSettings() {
        return serverSettings;
    }

    /**
     * Builds a fresh settings bean from the properties file without touching the serverSettings
     * field; keys the bean cannot take are logged one by one and otherwise ignored.
     */
    private ServerSettings readServerSettings() {
        Properties p = ServerPropertiesFile.read();
        ServerSettings settings = new ServerSettings();
        Map<String, String> map = new HashMap<>();
        for (String name : p.stringPropertyNames()) {
            map.put(name, p.getProperty(name));
        }
        Map<String, String> unconverted = BeanUtils.unMarshal(settings, map, false);
        if (unconverted != null) {
            for (Map.Entry<String, String> entry : unconverted.entrySet()) {
                logger.error("Unknown setting ignored: {}={}", entry.getKey(), entry.getValue());
            }
        }

        return settings;
    }

    /**
     * Persists only known, non-default settings: a key unknown to ServerProps, a value equal to
     * its default, or eulaAccepted=0 is skipped, so setting logLevel back to its default removes
     * it from the file. The return value is the number of differences from the current
     * serverSettings, which must still hold the old settings when this runs; each difference is
     * also audited once core is up.
     */
    private int writeServerSettings(ServerSettings settings) throws IOException {
        Properties p = new Properties();
        Map<String, String> data = BeanUtils.marshal(settings, false, false);
        int migrationCount = 0;
        for (Map.Entry<String, String> entry : data.entrySet()) {
            CoreConstants.ServerProps props;
            try {
                props = CoreConstants.ServerProps.fromString(entry.getKey());
            } catch (IllegalArgumentException e) {
                logger.warn("Unknown setting ignored: {}={}", entry.getKey(), entry.getValue());
                continue;
            }
            if (entry.getValue().equals(props.getPropDefaultValue())) {
                logger.trace("Default setting ignored: {}={}", entry.getKey(), entry.getValue());
                continue;
            }
            if ((entry.getKey().equals(CoreConstants.ServerProps.eulaAccepted.getPropName()) && entry.getValue().equals("0"))) {
                logger.warn("Ignoring {}={}: EULA cannot be unaccepted.", entry.getKey(), entry.getValue());
                continue;
            }
            p.put(entry.getKey(), entry.getValue());
            ++migrationCount;
        }
        ServerPropertiesFile.write(p);
        if (core != null) {
            for (String m : BeanUtils.getDiffForAudit(settings, serverSettings, false)) {
                logger.info("Server setting updated: {}", m);
                core.audit().logEvent(LogMessage.SERVER_SETTINGS_CHANGED, SecurityContext.getCurrentUserId(), SecurityContext.getCurrentUserIP(), null, m);
            }
        }
        return BeanUtils.getDiffForAudit(settings, serverSettings, false).size();
    }

    /**
     * Change flags are computed against the old settings first, because serverSettings is replaced
     * after the write and the comparisons would otherwise see no change. Bind-address validation
     * throws a business error instead of returning false. Port validity is checked only when the
     * change forces a connector restart, while the heap-size value is always checked.
     */
    boolean applyServerSettings(ServerSettings settings) {
        boolean restartServer = serverSettings.isRestartServer(settings);
        boolean anyPortChanged = serverSettings.anyPortChanged(settings);
        boolean logLevelChanged = !serverSettings.getLogLevel().equals(settings.getLogLevel());
        boolean logFilterChanged = !serverSettings.getLogFilter().equals(settings.getLogFilter());

        boolean maintenanceModeChanged = serverSettings.isMaintenanceMode() != settings.isMaintenanceMode();

        validateServerSettings(settings);

        if (restartServer) {
            String invalidReason = settings.portsSettingsInvalid();
            if (invalidReason != null) {
                logger.error("Cannot apply server settings {}: {}", settings, invalidReason);
                return false;
            }
        }
        String invalidReason = ServerSettings.javaHeapSizeSettingInvalid(settings.getMaxJavaHeapSize());
        if (invalidReason != null) {
            logger.error("Cannot apply server settings {}: {}", settings, invalidReason);
            return false;
        }

        try {
            // The write and the field update happen before connectors are restarted, because
            // addServerConnectors reads ports and bind addresses from serverSettings. An event
            // goes out only when at least one setting differs and core exists: turning maintenance
            // on publishes ServerMaintenanceOn, and every other change, including turning it off,
            // publishes ServerSettingsChanged.
            int changed = writeServerSettings(settings);
            serverSettings = settings;
            if (changed > 0 && core != null) {
                if (maintenanceModeChanged && serverSettings.isMaintenanceMode())
                    core.coreEventsService().publishEvent("/user", new CoreUserEvent(EventType.ServerMaintenanceOn));
                else
                    core.coreEventsService().publishEvent("/user", new CoreUserEvent(EventType.ServerSettingsChanged));
            }
        } catch (IOException e) {
            logger.error("Cannot apply server settings {}: {}", settings, e);
            return false;
        }
        // When connectors must be rebuilt, the method waits one second after the event and then
        // replaces all listeners; an empty port set is logged as an error but still returns true,
        // since the settings were saved.
        if (restartServer) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logger.error("error", e);
            }
            activeServerPorts = restartServerConnectors(jettyServer);
            if (activeServerPorts.size() == 0)
                logger.error("No http or https ports are enabled.");
        }
        // Logging changes are applied from the new settings after the write, and a port change
        // makes the cluster manager refresh its URL.
        if (logLevelChanged)
            LogPackageFilter.setLoggingLevel(serverSettings.getLogLevel());

        if (logFilterChanged)
            LogPackageFilter.updateFilter(serverSettings.getLogFilter());

        if (anyPortChanged)
            core.getClusterManager().updateURL();
        return true;
    }

    /**
     * Only the four bind-address settings are validated here; the first invalid one throws, so
     * later ones are not checked.
     */
    private void validateServerSettings(ServerSettings settings) {
        validateServerProp(CoreConstants.ServerProps.adminHttpBindAddr, settings.getAdminHttpBindAddr());
        validateServerProp(CoreConstants.ServerProps.adminHttpsBindAddr, settings.getAdminHttpsBindAddr());
        validateServerProp(CoreConstants.ServerProps.dashboardHttpBindAddr, settings.getDashboardHttpBindAddr());
        validateServerProp(CoreConstants.ServerProps.dashboardHttpsBindAddr, settings.getDashboardHttpsBindAddr());
    }

    private void validateServerProp(CoreConstants.ServerProps prop, String propValue) {
        if (!CoreConstants.ServerProps.isValidValue(prop.getPropName(), propValue))
            throw ApiErrors.GeneralError.throwBusiness(propValue);
    }

    /**
     * Starts from the file rather than the in-memory settings, sets the flag and goes through
     * applyServerSettings, so validation, persistence and event publishing are the same as for any
     * other settings change.
     */
    boolean setEulaAccepted() {
        ServerSettings settings = readServerSettings();
        settings.setEulaAccepted(true);
        if (applyServerSettings(settings)) {
            logger.info("EULA accepted");
            return true;
        }
        return false;
    }

    /**
     * The message is stored alongside the flag; the audit entry is written only after
     * applyServerSettings succeeded, so a failed save leaves no audit trace.
     */
    boolean setMaintenanceMode(String reason) {
        ServerSettings settings = readServerSettings();
        settings.setMaintenanceModeMessage(reason);
        settings.setMaintenanceMode(true);
        if (!applyServerSettings(settings))
            return false;
        if (core != null) {
            core.audit().logEvent(LogMessage.SERVER_MAINTENANCE_SET, SecurityContext.getCurrentUserId(),
                    SecurityContext.getCurrentUserIP(), null, core.getServerHostname());
        }
        logger.info("Entering maintenance mode: {}", reason);
        return true;
    }

    boolean endMaintenanceMode() {
        ServerSettings settings = readServerSettings();
        settings.setMaintenanceMode(false);
        if (!applyServerSettings(settings))
            return false;
        if (core != null) {
            core.audit().logEvent(LogMessage.SERVER_MAINTENANCE_END, SecurityContext.getCurrentUserId(),
                    SecurityContext.getCurrentUserIP(), null, core.getServerHostname());
        }
        logger.info("Ending maintenance mode");
        return true;
    }

    private void setRunningState(String state) {
        runningState = state;
    }

    /**
     * Maintenance mode from the settings overrides the stored state, so a RUNNING server in
     * maintenance reports MAINTENANCE; serverSettings must already be loaded.
     */
    String getRunningState() {
        if (serverSettings.isMaintenanceMode())
            return "MAINTENANCE";
        else
            return runningState;
    }

    /**
     * Only for first-time setup: refuses whenever the account file already exists, so it cannot
     * overwrite an existing password.
     */
    boolean setInitialBuiltinAccountPassword(String password) {
        if (AuthBuiltinAccount.isAccountFileExist()) {
            logger.error("Cannot set an initial password for the built-in administration account. The password file already exists.");
            return false;
        }
        if (!AuthBuiltinAccount.updatePassword(password)) {
            logger.error("Failed to create built-in ETX Server administration account");
            return false;
        }
        logger.info("A built-in ETX Server administration account created.");
        return true;
    }

    /**
     * Every startup message goes to the log with a "===" prefix and into the service-mode journal.
     */
    public void startupMessage(String msg) {
        logger.info("=== {}", msg);
        serviceMode.journal.out(msg);
    }

    private void startupTitle(String title) {
        serviceMode.setTitle(title);
    }

    /**
     * True when either file exists, so generation only runs when both certificate and key are
     * missing; a key without a certificate is not regenerated here.
     */
    private boolean isSSLCertificatesExist() {
        return certificatePem.exists() || privateKeyPem.exists();
    }

    /**
     * Issues a self-signed pair for the short host name into the two PEM files; a non-null return
     * is an error text that callers report or abort with.
     */
    private String generateSSLCertificates() {
        return PEMCertificateCreate.generatePEMs(getServerHostname(), certificatePem, privateKeyPem);
    }

    /**
     * Implementation to start the server.
     */
    private void cmd_start() {
        // A live process named in the PID file blocks a second start; a stale file whose process
        // has exited does not.
        if (isServerMainRunning())
            abortStartupFailed("Exceed TurboX Server is already running with PID " + getServerMainPid() + ".");
        setRunningState("STARTING");
        serviceMode.start();
        // A new token every start; it is written into the PID file together with the action START,
        // and the file is set to be deleted when the JVM exits.
        authToken =Crypto.buildRestToken();
        createServerMainPidFileOrFail("START", authToken);
        startupTitle("ETX Server Starting...");
        startupMessage("Starting ETX Server.");

        // Settings are loaded and port settings validated before any listener exists; invalid
        // ports abort the start before Jetty is created.
        serverSettings = readServerSettings();
        String invalidReason = serverSettings.portsSettingsInvalid();
        if (invalidReason != null)
            abortStartupFailed("Invalid server settings (" + invalidReason + ").");

        serverMainInit();

        try {
            // Certificates must exist before connectors are built, because each HTTPS connector
            // loads its keystore from these PEM files.
            if (!isSSLCertificatesExist()) {
                startupMessage("Generating SSL certificates...");
                this.print.info("Generating self-signed certificates for https...");
                String error = generateSSLCertificates();
                if (error != null)
                    abortStartupFailed("Failed to create self-signed certificates: " + error);
                logger.info("New Self-signed SSL certificates are created.");
            }

            startupMessage("Verifying datastore...");
            if (!DataStore.validateDatastore())
                abortStartupFailed("Invalid data directory: " + ServerDir.getDataPath());

            startupMessage("Starting web server...");
            // Jetty's home and base and the JVM temp directory are set before the Server object is
            // created, so Jetty and the web app place their files under the installation and run
            // directories.
            System.setProperty("jetty.home", ServerHomeDir.get());
            System.setProperty("jetty.base", ServerHomeDir.get());
            System.setProperty("java.io.tmpdir", ServerDir.getRunPath());

            QueuedThreadPool threadPool =createQueuedThreadPool();
            jettyServer = new Server(threadPool);

            // The handler chain is Gzip wrapping a HandlerCollection that holds an empty
            // ContextHandlerCollection, the /etx web app and the rewrite handler, in that order.
            // addRequestLogHandler adds no handler; it only sets the server's request log.
            HandlerCollection handlerCollection = new HandlerCollection();
            ArrayList<Handler> handlers = new ArrayList<>();
            ContextHandlerCollection contexts = new ContextHandlerCollection();
            handlers.add(contexts);

            MBeanContainer mbContainer = new MBeanContainer(ManagementFactory.getPlatformMBeanServer());
            jettyServer.addBean(mbContainer);

            // Connectors are added before start so Jetty opens them when it starts; an empty port
            // set only warns, since listeners can be added later through a settings change.
            activeServerPorts = addServerConnectors(jettyServer);
            if (activeServerPorts.size() == 0)
                logger.warn("No http or https ports are enabled.");

            addRequestLogHandler(handlers);
            WebAppContext webapp = addWebApps(handlers);
            addRewriteHandler(handlers);

            CustomErrorHandler customErrorHandler = new CustomErrorHandler();
            jettyServer.setErrorHandler(customErrorHandler);

            Handler[] totalHandlers = handlers.toArray(new Handler[0]);
            handlerCollection.setHandlers(totalHandlers);
            GzipHandler serverHandler = createGzipHandler();
            serverHandler.setHandler(handlerCollection);
            jettyServer.setHandler(serverHandler);

            // The custom session cookie needs the database identifier, so on a first run it is
            // skipped here and set later, after initialisation, by stopping and restarting Jetty.
            setSessionIdManager(jettyServer, webapp);
            startJettyServer();


            // Check for the first run
            boolean etxdataInitialized = false;
            // First run: signals the launcher early so the URLs are shown while the datastore is
            // being built, then initialises etxdata; afterwards the web server is restarted so the
            // session cookie is configured with the new server ID.
            if (!Etxdb.isEtxdataDirExists(Etxdb.getDeafultEtxdataDir())) {
                signalCallerServerStarted();
                setRunningState("INITIALIZING");
                startupTitle("Preparing first run...");
                String error = initializeEtxdata(false);
                if (error != null)
                    abortStartupFailed(error);

                // Enable session manager cookie
                startupMessage("Restarting web service...");
                jettyServer.stop();
                setSessionIdManager(jettyServer, webapp);
                jettyServer.start();
                etxdataInitialized = true;
            } else {
                // Data directories marked "joined" came from a cluster join and skip these fixes.
                // Each fix refuses while etxdb is running, so they all run here, before the
                // database process is started below.
                if (!Etxdb.isDatabaseFixed(Etxdb.getDeafultEtxdataDir(), "joined")) {
                    if (!Etxdb.isDatabaseFixed(Etxdb.getDeafultEtxdataDir(), "sharing_list_user")) {
                        startupMessage("Fixing datastore (sharing_list_user)...");
                        cmd_util_fix_sharing_list_user(false);
                    }
                    if (!Etxdb.isDatabaseFixed(Etxdb.getDeafultEtxdataDir(), "v12sp4_schema")) {
                        startupMessage("Fixing datastore (12.0.4 etxdb schema)...");
                        cmd_util_fix_v12sp4_schema(false);
                        cmd_util_fix_v12_5_data(false);
                    }
                    if (!Etxdb.isDatabaseFixed(Etxdb.getDeafultEtxdataDir(), "v12_5_data")) {
                        startupMessage("Fixing datastore (12.5 etxdb data)...");
                        cmd_util_fix_v12_5_data(false);
                    }
                    if (!Etxdb.isDatabaseFixed(Etxdb.getDeafultEtxdataDir(), "v12_5_0_1_data")) {
                        startupMessage("Fixing datastore (12.5.0.1 etxdb data)...");
                        cmd_util_fix_v12_5_0_1_data(false);
                    }
                }
            }
            // Records every fix as applied, whether it ran in this start, came with a freshly
            // initialised or joined data directory, or was not needed, so later starts skip them.
            if (!Etxdb.isDatabaseFixed(Etxdb.getDeafultEtxdataDir(), "sharing_list_user")) {
                Etxdb.noteDatabaseFixed(Etxdb.getDeafultEtxdataDir(), "sharing_list_user");
            }
            if (!Etxdb.isDatabaseFixed(Etxdb.getDeafultEtxdataDir(), "v12sp4_schema")) {
                Etxdb.noteDatabaseFixed(Etxdb.getDeafultEtxdataDir(), "v12sp4_schema");
            }
            if (!Etxdb.isDatabaseFixed(Etxdb.getDeafultEtxdataDir(), "v12_5_data")) {
                Etxdb.noteDatabaseFixed(Etxdb.getDeafultEtxdataDir(), "v12_5_data");
            }
            if (!Etxdb.isDatabaseFixed(Etxdb.getDeafultEtxdataDir(), "v12_5_0_1_data")) {
                Etxdb.noteDatabaseFixed(Etxdb.getDeafultEtxdataDir(), "v12_5_0_1_data");
            }
            // Unlike the fixes above, the lock-logging settings are applied to joined data
            // directories as well; the marker is written right after.
            if (!Etxdb.isDatabaseFixed(Etxdb.getDeafultEtxdataDir(), "log_dblocks_3s")) {
                startupMessage("Fixing datastore (log_dblocks)...");
                cmd_util_fix_log_dblocks_3s(false);
                Etxdb.noteDatabaseFixed(Etxdb.getDeafultEtxdataDir(), "log_dblocks_3s");
            }

            setRunningState("STARTING");

            // Start database
            startupMessage("Starting etxdb.....");
            // The three resource settings are stored as text and parsed here; a non-numeric value
            // throws and ends in the catch below, aborting the start.
            Process processEtxdb = Etxdb.start(Etxdb.getDeafultEtxdataDir(),
                    Integer.valueOf(serverSettings.getEtxdbShmSize()),
                    Integer.valueOf(serverSettings.getEtxdbMaxWorkerProcess()),
                    Integer.valueOf(serverSettings.getEtxdbWorkMemory()));
            if (processEtxdb == null) {
                abortStartupFailed("Failed to start etxdb.");
            }

            // Watches the etxdb process: an exit during core shutdown is only logged, but any
            // other exit switches the server into service mode with an explanation and shuts the
            // core services down.
            processEtxdb.onExit().whenComplete((p, e) -> {
                if (core.isShuttingDown()) {
                    logger.info("etxdb process {} has terminated", p.pid());
                } else {
                    logger.error("etxdb process {} has terminated abnormally", p.pid());
                    this.serviceMode.start();
                    startupTitle("ETX Server in service mode.");
                    startupMessage("ETX Server switched to the service mode due to a critical error.");
                    startupMessage("Please check the server logs for additional information.");
                    startupMessage("ETXDB terminated abnormally. Cannot continue...");

                    EtxCore.shutdown();
                }
            });

            // For an existing datastore the launcher is signalled only after etxdb is up; a first
            // run already signalled before initialisation.
            if (!etxdataInitialized)
                signalCallerServerStarted();

            // Load and init the database
            loadDatabaseModules();

            // Update etxdata
            if (!etxdataInitialized) {
                // Only an existing datastore is updated; a freshly initialised one skips this
                // step.
                startupMessage("Updating etxdata...");
                Etxdb.updateData();
            }
            startupMessage("Starting core services...");
            // core is assigned only here, once everything else has succeeded; the final
            // notification and the etxdb watcher depend on it.
            core = EtxCore.startup();
        } catch (InterruptedException e) {
            System.err.println("TODO: InterruptedException");
            e.printStackTrace();
            abortStartupFailed(e);
        } catch (Exception e) {
            // Any failure aborts the start; when a BindException is anywhere in the cause chain,
            // the reason is reworded with all nested messages so the port conflict is visible.
            Object error = e;
            if (ExceptionHelper.hasCause(e, BindException.class)) {
                error = "Unable to bind socket: " + ExceptionHelper.getAllMessages(e);
            }
            logger.error("Starting Server failed: {}", error);
            abortStartupFailed(error);
        }

        // The shutdown hook is registered only after a successful start, so a failed start exits
        // without running shutdownServer. Service mode ends and the state becomes RUNNING before
        // the administrators are notified with the admin URL.
        startupMessage("ETX Server is ready.");
        // Add shutdown hook to stop all services, etc.
        Runtime.getRuntime().addShutdownHook(new shutDownThread());

        serviceMode.end();
        setRunningState("RUNNING");
        if (core != null) {
            String server = CoreUtils.trimUrl(ServerFactory.getInstance().getBaseURL("/admin", CoreConstants.SCHEME.https));
            core.getCoreMessagesApi().sendAdminNotification(NotificationType.EtxServerStarted, server);
        }
    }

    /**
     * If start fails because an address could not be bound, bind addresses are switched off in
     * memory only (the file is unchanged), connectors are rebuilt to listen on all interfaces, and
     * start is tried once more; a second failure, or any other MultiException, propagates to
     * cmd_start.
     */
    private void startJettyServer() throws Exception {
        try {
            jettyServer.start();
        } catch (MultiException e) {
            if (ExceptionHelper.hasCause(e, BindException.class)) {
                Object error = "Unable to bind address: " + ExceptionHelper.getAllMessages(e);
                this.print.error("Starting Server failed: %s", error);
                this.print.info("Restarting Server without binding address");
                serverSettings.setBindAddresses(false);
                restartServerConnectors(jettyServer);
                jettyServer.start();
            } else {
                throw e;
            }
        }
    }

    /**
     * Signals to the caller that the server is started.
     */
    private void signalCallerServerStarted() {
        // Only when the launcher set ETX_FIFO_PATH: prints the admin URLs, the first after a label
        // and the rest indented under it, or "Not enabled" when there are none, then the marker
        // line ETX_SERVER_STARTED on stdout.
        if (System.getenv("ETX_FIFO_PATH") != null) {
            ArrayList<String> urls = ServerURL.getBaseURLAdminList(serverSettings);
            if (urls.size() <= 0) {
                System.out.format("ETX Server Manager URL: %s\n", "Not enabled");
            } else {
                System.out.format("ETX Server Manager URL: %s\n", urls.get(0));
                for (int i=1; i < urls.size(); i++)
                    System.out.format("                        %s\n", urls.get(i));
            }
            System.out.println("ETX_SERVER_STARTED");
        }
    }

    private void loadDatabaseModules() {
        startupMessage("Loading modules...");
        // Builds the Guice injector from an inline module that makes EtxCore an eager singleton
        // plus the core and database modules, so EtxCore is constructed while the injector is
        // created; every caller starts etxdb before calling this.
        GuiceInjector.init(new AbstractModule() {
                @Override
                protected void configure() {
                    bind(EtxCore.class).asEagerSingleton();
                }
            }, new EtxCoreModule(), new DatabaseModule());
    }

    /**
     * Counterpart of loadDatabaseModules: releases the injector and shuts down the database
     * module; initializeEtxdata calls it in a finally block before stopping its temporary etxdb.
     */
    private void unloadDatabaseModules() {
        startupMessage("Unloading modules...");
        GuiceInjector.getInstance().release();
        DatabaseModule.shutdown();
    }

    /**
     * Does nothing until etxdata exists, because the server ID comes from the database. With
     * USE_JSESSIONID_COOKIE_NAME=1 the standard JSESSIONID cookie is kept and the server ID
     * becomes Jetty's worker name, which Jetty appends to session IDs; otherwise the cookie is
     * named per server, for example "ETX_JSESSIONID_abc" for ID abc, with path "/" and a 24-hour
     * lifetime.
     */
    private void setSessionIdManager(Server jettyServer, WebAppContext webapp) {
        if (Etxdb.isEtxdataDirExists(Etxdb.getDeafultEtxdataDir())) {
            String serverID;
            try {
                serverID = getServerID();
            } catch (RuntimeException e) {
                throw e;
            }

            if ("1".equals(System.getenv("USE_JSESSIONID_COOKIE_NAME"))) {
                logger.info("USE_JSESSIONID_COOKIE_NAME enabled. ROUTEID={}", serverID);
                DefaultSessionIdManager sessionIdManager = new DefaultSessionIdManager(jettyServer);
                sessionIdManager.setWorkerName(serverID);
                jettyServer.setSessionIdManager(sessionIdManager);
                serverSessionCookieName = "JSESSIONID";
            } else {
                SessionHandler handler = webapp.getSessionHandler();
                serverSessionCookieName = "ETX_JSESSIONID_" + serverID;
                handler.getSessionCookieConfig().setName(serverSessionCookieName);
                handler.getSessionCookieConfig().setPath("/");
                handler.getSessionCookieConfig().setMaxAge(86400); // 24 hours
                logger.info("Session management cookie name = {}", serverSessionCookieName);
            }
        } else {
            logger.info("Using default session manager cookie name: etxdata not initialized yet");
        }
    }

    public String getServerSessionCookieName() {
        return serverSessionCookieName;
    }

    /**
     * Consider, that server can be in service mode. Then use startupMessage.
     * If normal mode is used, System.out.println() is ok.
     * @param msg to print
     */
    public void initializePrintln(String msg) {
        // During a service-mode start the message goes to the journal shown there; from a command
        // line such as "datastore init" it goes to stdout.
        if (getServiceMode().isActive())
            startupMessage(msg);
        else
            System.out.println(msg);
    }

    /**
     * Builds etxdata in a temporary directory and renames it to the default location only as the
     * final step, so the default directory appears only when complete; a leftover temporary
     * directory from an earlier attempt is deleted first. Returns null on success or a message
     * describing the first failed step.
     */
    private String initializeEtxdata(boolean stripDataMode) {
        if (Etxdb.isEtxdataDirExists(Etxdb.getDeafultEtxdataDir()))
            return "Etxdata already initialized.";

        String tempEtxdataDir = Etxdb.getTempEtxdataDir();
        if (Etxdb.isEtxdataDirExists(tempEtxdataDir)) {
            initializePrintln("Removing existing incomplete temp etxdata...");
            if (!Etxdb.delete(tempEtxdataDir))
                return "Failed to delete existing incomplete temp etxdata";
        }
        initializePrintln("Creating etxdata...");
        if (Etxdb.create(tempEtxdataDir, "initialize") != 0)
            return "Failed to create etxdata";

        if (!isSSLCertificatesExist()) {
            initializePrintln("Generating self-signed certificates for etxdb startup...");
            String error = generateSSLCertificates();
            if (error != null)
                return "Failed to create self-signed certificates: " + error;
            initializePrintln("New Self-signed SSL certificates are created.");
        }

        // Certificates are created before this temporary etxdb starts because the database start
        // needs them, even though the web server may not have generated them yet.
        initializePrintln("Starting etxdb for initialization...");
        Process processTempEtxdb = Etxdb.start(tempEtxdataDir);
        if (processTempEtxdb == null)
            return "Failed to start etxdb.";

        initializePrintln("Initializing etxdata...");
        String initError = null;
        try {
            // Modules are loaded against the temporary database and always unloaded in the finally
            // block. On an init failure the temporary etxdb is stopped and the error returned,
            // leaving the temporary directory for the next attempt to delete.
            try {
                loadDatabaseModules();
                if (!Etxdb.init(tempEtxdataDir, stripDataMode))
                    initError = "Failed to initialize etxdata";
            } catch (IOException e) {
                initError = "Failed to initialize etxdata: " + e.getMessage();
            }
        } finally {
            unloadDatabaseModules();
        }
        if (initError != null) {
            Etxdb.stop(tempEtxdataDir, processTempEtxdb);
            return initError;
        }

        initializePrintln("Stopping etxdb...");
        if (!Etxdb.stop(tempEtxdataDir, processTempEtxdb))
            return "Cannot terminate etxdb";

        // Fix markers are written into the new directory so startup treats it as already carrying
        // every schema and data fix.
        initializePrintln("Finalizing etxdata...");
        try {
            Etxdb.noteDatabaseFixed(tempEtxdataDir, "sharing_list_user");
            Etxdb.noteDatabaseFixed(tempEtxdataDir, "v12sp4_schema");
            Etxdb.noteDatabaseFixed(tempEtxdataDir, "log_dblocks_3s");
            Etxdb.noteDatabaseFixed(tempEtxdataDir, "v12_5_data");
            Etxdb.noteDatabaseFixed(tempEtxdataDir, "v12_5_0_1_data");
        } catch (IOException e) {
            return "Cannot update fixed file(s): " + ExceptionHelper.getAllMessages(e);
        }
        File fileEtxdataDir = new File(tempEtxdataDir);
        if (!fileEtxdataDir.renameTo(new File(Etxdb.getDeafultEtxdataDir())))
            return "Cannot rename etxdata";

        return null;
    }

    /**
     * Builds the request thread pool: between 10 and 300 threads, raised to cores + 1 on hosts
     * with more than 300 processors (512 cores give 513), idle threads released after the timeout,
     * and a bounded queue of 20000 jobs so overload is refused instead of growing memory.
     */
    private QueuedThreadPool createQueuedThreadPool() {
        final int cores = Runtime.getRuntime().availableProcessors();
        final int minThreads = 10;
        int maxThreads = 300;

        // Max thread should be more than the number of CPU cores
        if (maxThreads < cores)
            maxThreads = cores + 1;
        final int idleTimeout = 900000;  //15 * 60 * 1000;

        // Capacity of the thread pool's job queue
        final int maxConnections = 20000;

        logger.info("Web server thread pool: minThreads: {}, maxThreads: {}, maxConnections: {}, idleTimeout: {}ms",
                minThreads, maxThreads, maxConnections, idleTimeout);

        QueuedThreadPool threadPool = new QueuedThreadPool(maxThreads, minThreads, idleTimeout, new ArrayBlockingQueue<>(maxConnections));
        threadPool.setName("http(s)");

        return threadPool;
    }

    /**
     * Runs shutdownServer from a JVM shutdown hook, for example when cmd_stop sends signal 15.
     */
    class shutDownThread extends Thread {
        @Override
        public void run() {
            shutdownServer();
        }
    }

    /**
     * Logs a thread dump first so the log shows what was running, then stops Jetty so no new
     * requests arrive, and only then shuts down the core services.
     */
    private void shutdownServer() {
        logger.info("### ETX Server shutting down...");

        logger.info(ServerUtil.getServerThreadsDumpInfo());

        stopJettyServer();

        EtxCore.shutdown();

        logger.info("### ETX Server shut down completed.");
    }

    /**
     * Constant names are the exact command words accepted on the command line.
     */
    public enum Command {
        start, restart, stop, etxadmin, help, config, util, datastore, cluster, gencert, patch, export, runtime
    }

    /**
     * Writes basic system information to the log.
     */
    private void logSystemBasicInfo() {

        // Casts to the com.sun extension to read physical memory and swap sizes. Disk space is
        // logged for each file-system root that prefixes the home directory: on Unix "/" always
        // matches, on Windows only the drive holding the installation, such as "C:\".
        OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        logger.info("OS:         {}, Arch {}, Version {}", osBean.getName(), osBean.getArch(), osBean.getVersion());
        logger.info("CPU(s):     {}", osBean.getAvailableProcessors());
        logger.info("Memory:     {} free / {}", ServerUtil.humanReadableByteCount(osBean.getFreePhysicalMemorySize()), ServerUtil.humanReadableByteCount(osBean.getTotalPhysicalMemorySize()));
        logger.info("Swap:       {} free / {}", ServerUtil.humanReadableByteCount(osBean.getFreeSwapSpaceSize()), ServerUtil.humanReadableByteCount(osBean.getTotalSwapSpaceSize()));
        logger.info("Hostname:   {}", getServerHostnameFQDN());
        logger.info("IP Address: {}", Replication.getLocalIP());

        File[] roots = File.listRoots();
        for (File root : roots) {
            if (ServerHomeDir.get().startsWith(root.getPath())) {
                logger.info("Disk({}):    {} free / {}", root.getAbsolutePath(),    ServerUtil.humanReadableByteCount(root.getFreeSpace()), ServerUtil.humanReadableByteCount(root.getTotalSpace()));
            }
        }
    }

    /**
     * Stops at the first entry that is missing or not a directory and returns false; a missing
     * webapp directory when run from IntelliJ also prints setup guidance.
     */
    private boolean ensureDirsExists(String... dirs) {
        for (String dir : dirs) {
            File d = new File(dir);
            if (!d.exists()) {
                System.err.println(dir + " does not exist");

                if (dir.endsWith("webapp") && ServerUtil.runningFromIntelliJ()) {
                    System.err.println("======================================================================================");
                    System.err.println("                           IntelliJ IDE detected.");
                    System.err.println("======================================================================================");
                    System.err.println("If this is a first time starting etxcore configuration from a fresh clone of the repo,");
                    System.err.println("run etxui configuration at least once before attempting to run/debug the etxcore.");
                    System.err.println("This will ensure that a base directory structure of the webapp directory which is");
                    System.err.println("required by etxcore startup is created when running/debugging etxui configuration.");
                    System.err.println("======================================================================================");
                }
                return false;
            }
            if (!d.isDirectory()) {
                System.err.println(dir + " is not a directory.");
                return false;
            }
        }
        return true;
    }

    /**
     * Fails when the home directory is unknown or blank, or when any required subdirectory is
     * missing; main then returns without running the command.
     */
    private boolean verifyDirectories() {
        String rootDir = ServerHomeDir.get();
        if (rootDir == null || rootDir.trim().isEmpty()) {
            System.err.println("Cannot detect installation directory");
            return false;
        }

        if (!ensureDirsExists(
                rootDir,
                ServerDir.getConfPath(),
                ServerDir.getBinPath(),
                ServerDir.getBinPath(),
                ServerDir.getLogsPath(),
                ServerDir.getRunPath(),
                ServerDir.getLibPath(),
                ServerDir.getWebappPath())) {
            System.err.println("Invalid installation detected");
            return false;
        }
        return true;
    }

    // ETXServer Initialization
    private void serverMainInit() {
        // Applies the configured level and filter before system information is logged, so those
        // lines follow the configured level; getLogFilter must not be null here. The HotSpot
        // option makes the JVM write a heap dump on OutOfMemoryError, and the ServerFactory
        // instance set last is what cmd_start later uses to build the admin URL.
        String serverLogLevel = serverSettings.getLogLevel();
        String serverLogFilter = serverSettings.getLogFilter();
        logger.info("Log level:  {}", serverLogLevel);
        if (!serverLogFilter.isEmpty())
            logger.info("Log filter: {}", serverLogFilter);

        LogPackageFilter.setLoggingLevel(serverLogLevel);
        LogPackageFilter.updateFilter(serverLogFilter);
        logSystemBasicInfo();

        HotSpotDiagnosticMXBean hotSpotBean = ServerUtil.getHotSpotDiagnosticMXBean();
        hotSpotBean.setVMOption("HeapDumpOnOutOfMemoryError", "true");
        ServerFactory.setInstance(new ServerMainApi());
    }

    /**
     * Only when access logging is enabled. The default line has client address, user, a
     * millisecond timestamp in the default time zone, request line, status and bytes sent; a
     * custom format replaces it, and if that format throws, the error is logged and the default
     * stays. Files are named access-yyyy_MM_dd.log with the date filled in, appended to, and kept
     * for the configured number of days.
     */
    private void addRequestLogHandler(ArrayList<Handler> handlers) {
        if (serverSettings.isAccessLogEnable()) {
            RequestLogWriter logWriter = new RequestLogWriter();
            CustomRequestLog log = new CustomRequestLog(logWriter,
                    "%{client}a - %u %{yyyy-MM-dd HH:mm:ss.SSSZ|" + TimeZone.getDefault().getID() + "}t \"%r\" %s %O");

            String logFormat = serverSettings.getAccessLogFormat();
            if (logFormat != null && !logFormat.trim().isEmpty()) {
                try {
                    log = new CustomRequestLog(logWriter, logFormat);
                } catch (Exception e) {
                    logger.error("Invalid log format {}", logFormat);
                }
            }
            logWriter.setFilename(ServerDir.getLogsPath("access-yyyy_MM_dd.log"));
            logWriter.setFilenameDateFormat("yyyy_MM_dd");
            logWriter.setRetainDays(serverSettings.getAccessLogRetainDays());
            logWriter.setAppend(true);
            jettyServer.setRequestLog(log);
        }
    }

    private WebAppContext addWebApps(ArrayList<Handler> handlers) {
        // Serves the web app from the webapp directory under /etx; with null path info disallowed,
        // a request for "/etx" is redirected to "/etx/". File-mapped buffers and directory
        // listings are turned off, and JSP support needs the jar pattern, initializers and
        // instance manager set before start.
        File webAppsDescriptor = new File(ServerDir.getWebappPath() + "/WEB-INF/web.xml");
        WebAppContext webapp = new WebAppContext();
        logger.info("Adding webapp root directory: {}", ServerDir.getWebappPath());
        webapp.setContextPath("/etx");
        webapp.setAllowNullPathInfo(false); // redirect /context to /context/
        webapp.setInitParameter("org.eclipse.jetty.servlet.Default.useFileMappedBuffer", "false");
        webapp.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
        webapp.setResourceBase(ServerDir.getWebappPath());
        webapp.setDescriptor(webAppsDescriptor.toString());
        webapp.setAttribute("org.eclipse.jetty.jettyServer.webapp.ContainerIncludeJarPattern", ".*/[^/]*jsp.*\\.jar$|.*/[^/]*jstl.*\\.jar$");
        webapp.setAttribute("org.eclipse.jetty.containerInitializers", ServerUtil.jspInitializers());
        webapp.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        webapp.setTempDirectory(new File(ServerDir.getRunPath("webui.dir")));
        webapp.addBean(new ServletContainerInitializersStarter(webapp), true);

        // Four download areas are mapped to directories outside the web app, with the custom file
        // depot reachable under two paths.
        addServlet(webapp, "filedepot", ServerDir.getCustomFileDepotPath(), "/data/filedepot/*");
        addServlet(webapp, "depot", ServerDir.getCustomFileDepotPath(), "/depot/*");
        addServlet(webapp, "runtimes", ServerDir.getRuntimePath(), "/data/runtimes/*");
        addServlet(webapp, "clientlaunchers", ServerDir.getLauncherPath(), "/data/clientlaunchers/*");
        
        ServletHolder holderMaintain = new ServletHolder("maintenance", new MaintainenceServlet());
        webapp.addServlet(holderMaintain, "/maintenance/*");
        webapp.addServlet(new ServletHolder("control", new ControlServlet()), "/control.cmd");
        FilterHolder holderRoot = new FilterHolder(new MaintenanceFilter());
        webapp.addFilter(holderRoot, "/*", EnumSet.of(DispatcherType.REQUEST));
        
        // Session cookies are not marked secure-only, so sessions also work over the plain HTTP
        // connectors.
        webapp.getSessionHandler().setSecureRequestOnly(false);
        handlers.add(webapp);

        // An override-web.xml in the conf directory, when present, is layered over the built-in
        // descriptor.
        String overridedescriptor = ServerDir.getConfPath("override-web.xml");
        if(Files.exists(Paths.get(overridedescriptor))) {
            logger.info("Found override descriptor:{}",overridedescriptor);
            webapp.setOverrideDescriptor(overridedescriptor);
        } else {
            logger.info("No override descriptor:{}",overridedescriptor);
        }
        return webapp;
    }

    /**
     * Each mapping serves one directory: resourceBase names it, and dirAllowed=false and
     * pathInfoOnly=true are the parameter names Jetty's DefaultServlet uses to refuse directory
     * listings and to look files up using only the part of the path after the mapping.
     */
    private void addServlet(WebAppContext webapp, String name, String base, String pathSpec)
    {
        ServletHolder holderData = new ServletHolder(name, new EtxDefaultServelet());
        holderData.setInitParameter("resourceBase", base);
        holderData.setInitParameter("dirAllowed", "false");
        holderData.setInitParameter("pathInfoOnly", "true");
        webapp.addServlet(holderData, pathSpec);
    }

    private void addMovedContextHandler(ArrayList<Handler> handlers) {
        MovedContextHandler movedContextHandler = new MovedContextHandler();
        movedContextHandler.setContextPath("/");
        movedContextHandler.setDiscardPathInfo(true);
        movedContextHandler.setNewContextURL("/etx");
        handlers.add(movedContextHandler);
    }

    /**
     * Redirects requests that miss the /etx context: "/" goes to "/etx/", "/js/app.js" to
     * "/etx/js/app.js" by copying both captured groups, and "/favicon.ico" to "/etx/favicon.ico".
     * The rules are redirects, so the browser is sent to the new URL rather than served in place.
     */
    private void addRewriteHandler(ArrayList<Handler> handlers) {

        RewriteHandler rewriteHandler = new RewriteHandler();
        rewriteHandler.setRewriteRequestURI(true);
        rewriteHandler.setRewritePathInfo(true);

        RedirectRegexRule redirectRule = new RedirectRegexRule();
        redirectRule.setRegex("^/$");
        redirectRule.setLocation("/etx/");
        rewriteHandler.addRule(redirectRule);

        RedirectRegexRule redirectRuleResourceFolders = new RedirectRegexRule();
        String regexFolders = "^/(images|depot|data|js|css)/(.*)";
        redirectRuleResourceFolders.setRegex(regexFolders);
        redirectRuleResourceFolders.setLocation("/etx/$1/$2");
        rewriteHandler.addRule(redirectRuleResourceFolders);

        RedirectRegexRule redirectRuleResourceFiles = new RedirectRegexRule();
        String regexFiles = "^/(bootstrap.js|favicon.ico|favicon.png)";
        redirectRuleResourceFiles.setRegex(regexFiles);
        redirectRuleResourceFiles.setLocation("/etx/$1");
        rewriteHandler.addRule(redirectRuleResourceFiles);

        handlers.add(rewriteHandler);
    }

    /**
     * Compresses only GET responses of at least 256 bytes, and never the listed binary and archive
     * types, which are usually already compressed.
     */
    private GzipHandler createGzipHandler() {
        GzipHandler gzipHandler = new GzipHandler();
        gzipHandler.setMinGzipSize(256);
        gzipHandler.setIncludedMethods("GET");
        gzipHandler.addExcludedMimeTypes("application/octet-stream");
        gzipHandler.addExcludedMimeTypes("application/x-gtar");
        gzipHandler.addExcludedMimeTypes("application/x-zip-compressed");
        return gzipHandler;
    }

    private void stopJettyServer() {
        // Only a server that is started, starting or running is stopped; Jetty gets five seconds
        // to finish open requests, and any stop error is logged instead of thrown so core shutdown
        // still follows.
        if (jettyServer != null && (jettyServer.isStarted() || jettyServer.isStarting() || jettyServer.isRunning())) {
            logger.info("### ETX Server stopping web server...");
            try {
                // Wait max 5sec for jetty shut down
                jettyServer.setStopTimeout(5 * 1000);
                jettyServer.stop();
            } catch (Exception e) {
                logger.error("### Error stopping web server", e);
            }
            logger.info("### Web server has been shut down successfully");
        }
    }

    /**
     * Dashboard ports are added first and admin ports only when their port is not already taken,
     * so an admin port equal to a dashboard port shares that connector: dashboardHttp 8080 and
     * adminHttp 8080 yield one listener on 8080 and an info message. An empty bind address, used
     * whenever bindAddresses is off, listens on all interfaces. A port is recorded only when
     * addConnector succeeded.
     */
    private HashSet<Integer> addServerConnectors(Server server) {
        logger.info("### Starting all server connectors");
        HashSet<Integer> ports = new HashSet<>();

        final int dashboardHttpPort = serverSettings.getDashboardHttpPort();
        final int dashboardHttpsPort = serverSettings.getDashboardHttpsPort();
        final int adminHttpPort = serverSettings.getAdminHttpPort();
        final int adminHttpsPort = serverSettings.getAdminHttpsPort();

        if (serverSettings.isDashboardHttpEnable() &&
                addConnector(server, CoreConstants.ServerPortsType.dashboardHttp.toString(), false,
                        dashboardHttpPort, !serverSettings.isBindAddresses() ? "" : serverSettings.getDashboardHttpBindAddr()))
            ports.add(dashboardHttpPort);

        if (serverSettings.isDashboardHttpsEnable() && !ports.contains(dashboardHttpsPort)) {
            if (addConnector(server, CoreConstants.ServerPortsType.dashboardHttps.toString(), true,
                    dashboardHttpsPort, !serverSettings.isBindAddresses() ? "" : serverSettings.getDashboardHttpsBindAddr()))
                ports.add(dashboardHttpsPort);
        } else {
            logger.warn("Skipping {} connector on port {}: Invalid settings",
                    CoreConstants.ServerPortsType.dashboardHttps.toString(), dashboardHttpsPort);
        }

        if (serverSettings.isAdminHttpEnable() && !ports.contains(adminHttpPort)) {
            if (addConnector(server, CoreConstants.ServerPortsType.adminHttp.toString(), false,
                    adminHttpPort, !serverSettings.isBindAddresses() ? "" : serverSettings.getAdminHttpBindAddr()))
                ports.add(adminHttpPort);
        } else {
            logger.info("{} shares {} connector port {}",
                    CoreConstants.ServerPortsType.adminHttp.toString(),
                    CoreConstants.ServerPortsType.dashboardHttp.toString(), adminHttpPort);
        }

        if (serverSettings.isAdminHttpsEnable() && !ports.contains(adminHttpsPort)) {
            if (addConnector(server, CoreConstants.ServerPortsType.adminHttps.toString(), true,
                    adminHttpsPort, !serverSettings.isBindAddresses() ? "" : serverSettings.getAdminHttpsBindAddr()))
                ports.add(adminHttpsPort);
        } else {
            logger.info("{} shares {} connector port {}",
                    CoreConstants.ServerPortsType.adminHttps.toString(),
                    CoreConstants.ServerPortsType.dashboardHttps.toString(), adminHttpsPort);
        }

        return ports;
    }

    /**
     * Stops and removes every connector, builds new ones from the current settings, then starts
     * those still stopped; a port whose new connector fails to start is dropped from the returned
     * set. getConnectors returns an array, so removals during the loop do not disturb the
     * iteration.
     */
    private HashSet<Integer> restartServerConnectors(Server server) {
        logger.info("### Restarting all server connectors");
        for (Connector connector : server.getConnectors()) {
            logger.info("Stopping {} connector on port {} ", connector.getName(), ((ServerConnector) connector).getPort());
            try {
                connector.stop();
            } catch (Exception e) {
                logger.error("Failed to stop {} connector on port {}. {}", connector.getName(), ((ServerConnector) connector).getPort(), e);
            }
            server.removeConnector(connector);
        }

        HashSet<Integer> ports = addServerConnectors(server);
        Connector[] finalConnectors = server.getConnectors();
        for (Connector connector : finalConnectors) {
            if (connector.isStopped()) {
                logger.info("Starting {} connector on port {} ", connector.getName(), ((ServerConnector) connector).getPort());
                try {
                    connector.start();
                } catch (Exception ex) {
                    logger.error("Failed to start {} connector on port {}. {}", connector.getName(), ((ServerConnector) connector).getPort(), ex);
                    ports.remove(((ServerConnector) connector).getPort());
                }
            }
        }

        return ports;
    }

    private boolean addConnector(Server server, String name, boolean isSecure, int port, String bindAddr) {
        logger.info("Adding {} connector on port {}", name,  port);

        // Every connector hides the Server version header and accepts Forwarded or X-Forwarded-*
        // headers from proxies, so the request scheme and client address reflect the original
        // client.
        HttpConfiguration config = new HttpConfiguration();
        config.setRequestHeaderSize(maxRequestHeaderSize);
        config.setResponseHeaderSize(maxResponseHeaderSize);
        config.setSendServerVersion(false);
        config.addCustomizer(new ForwardedRequestCustomizer());
        try {
            ServerConnector connector;
            // HTTPS connectors build a new in-memory keystore from the PEM files with a random
            // password that exists only for this connector; replaced PEM files therefore take
            // effect the next time connectors are built.
            if (isSecure) {
                config.addCustomizer(new SecureRequestCustomizer());
                HttpConnectionFactory connectionFactory = new HttpConnectionFactory(config);

                String password = Crypto.buildRandomHexToken(16);
                KeyStore keyStore = PEMImporter.createKeyStore(privateKeyPem, certificatePem, password);
                SslContextFactory sslContextFactory = new SslContextFactory.Server();
                // A non-empty cipher-suite setting is split on commas and replaces Jetty's
                // included list; "A,B" includes exactly suites A and B.
                String includedCipherSuites = getServerSettings().getHttpsCipherSuites();
                if (!includedCipherSuites.isEmpty()) {
                    logger.info("Overriding HTTPS Cipher Suites to \"{}\"", includedCipherSuites);
                    sslContextFactory.setIncludeCipherSuites(includedCipherSuites.split(","));
                    if (logger.isTraceEnabled())
                        logger.trace("SSL dump: {}", sslContextFactory.dump());
                }
                sslContextFactory.setKeyStore(keyStore);
                sslContextFactory.setKeyStorePassword(password);

                connector = new ServerConnector(server,
                        new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.toString()), connectionFactory);
            } else {
                HttpConnectionFactory connectionFactory = new HttpConnectionFactory(config);
                connector = new ServerConnector(server, connectionFactory);
            }
            connector.setPort(port);
            connector.setName(name);
            if (bindAddr != null && !"".equals(bindAddr)) {
                if (bindAddr.trim().matches("^((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)$"))
                    bindAddr = "[" + bindAddr.trim() + "]";
                connector.setHost(bindAddr);
                logger.info("Set connection host {}", bindAddr);
            }
            server.addConnector(connector);
        } catch (Exception e) {
            // Any failure while building the connector leaves it out and returns false, so callers
            // simply do not record its port.
            logger.warn("failed to add {} connector on port {}: {}", name, port, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Accepts only "gencert" or "gencert -f"; without -f the existing files are kept if either
     * exists. Old files are deleted before generating, and each failure returns 1 through
     * print.error.
     */
    private int cmd_gencert(String[] args) {
        // gencert {-f}
        boolean flagForce = false;
        if (args.length == 2 && args[1].equals("-f")) {
            flagForce = true;
        } else if (args.length != 1) {
            showHelp();
            return 1;
        }
        if (isSSLCertificatesExist() && !flagForce)
            return this.print.error("Certificate files exist in %s directory. Use -f option to overwrite files", sslPath);

        this.print.info("Generating self-signed certificates for https...");
        if (certificatePem.exists() && !certificatePem.delete())
            return this.print.error("Cannot delete old certificate file in %s directory.", sslPath);
        if (privateKeyPem.exists() && !privateKeyPem.delete())
            return this.print.error("Cannot delete old private key file in %s directory.", sslPath);

        String error = generateSSLCertificates();
        if (error != null)
            return this.print.error("Cannot generate self-signed certificates. %s", error);
        else
            this.print.info("Self-signed certificates are generated successfully.");
        return 0;
    }

    private void createServerMainPidFileOrFail(String action, String authToken) {
        Path path = Paths.get(ServerDir.getRunPath(), "etxsvr.pid");
        try {
            Files.write(path, (ProcUtil.getPID() + System.lineSeparator() + action + System.lineSeparator() + authToken).getBytes());
            if (!EtxCorePlatform.isWindows()) {
                try {
                    Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"));
                }
                catch (IOException e) {
                    Files.delete(path);
                    abortStartupFailed("Cannot chmod " + path + ": " + e.getMessage());
                }
            }
            path.toFile().deleteOnExit();
        } catch (IOException e) {
            abortStartupFailed("Cannot create PID file: " + e.getMessage());
        }
    }

    /**
     * Used by cmd_stop on Windows after the main process is gone; the file is deleted only when
     * its recorded PID is no longer running, and a missing, unreadable or empty file is left
     * alone.
     */
    private void delelteServerMainPidFile() {
        Path pathServerPid = Paths.get(ServerDir.getRunPath(), "etxsvr.pid");
        if (!Files.exists(pathServerPid))
            return;
        List<String> lines;
        try {
            lines = Files.readAllLines(pathServerPid);
        } catch (IOException e) {
            return;
        }
        if (lines.size() < 1)
            return;
        int pid = Integer.valueOf(lines.get(0));
        if (pid <= 0)
            return;
        try {
            if(ProcUtil.isProcessRunning(pid)) {
                logger.warn("Cannot remote pid file for PID {} because it is running.", ProcUtil.getPID(), pid);
                return;
            }
            Files.delete(pathServerPid);
        } catch (IOException | InterruptedException e) {
        }
    }

    private boolean updateServerMainPidFile(String action) {
        Integer pid = getServerMainPid();
        if (pid.intValue() != ProcUtil.getPID()) {
            logger.warn("Cannot update action for PID {}: Current: {}", ProcUtil.getPID(), pid);
            return false;
        }
        Path path = Paths.get(ServerDir.getRunPath(), "etxsvr.pid");
        if (!Files.exists(path)) {
            logger.warn("Cannot update action for PID {}: File {} doesn't exist", ProcUtil.getPID(), path);
            return false;
        }
        try {
            List<String> allLines = Files.readAllLines(path);
            Files.write(path, (pid + System.lineSeparator() + action + System.lineSeparator() + allLines.get(2)).getBytes());
        } catch (IOException e) {
            logger.warn("Cannot read/update PID file: ", e);
            return false;
        }
        return true;
    }

    /**
     * Returns null when the file is missing, unreadable, empty, holds a PID of zero or less, or
     * names a process that is no longer running; a stale file left by a crash therefore reads as
     * "not running".
     */
    private static Integer getServerMainPid() {
        Path pathServerPid = Paths.get(ServerDir.getRunPath(), "etxsvr.pid");
        if (!Files.exists(pathServerPid))
            return null;
        List<String> lines;
        try {
            lines = Files.readAllLines(pathServerPid);
        } catch (IOException e) {
            return null;
        }
        if (lines.size() < 1)
            return null;
        int pid = Integer.valueOf(lines.get(0));
        if (pid <= 0)
            return null;
        try {
            if(! ProcUtil.isProcessRunning(pid))
                return null;
        } catch (IOException | InterruptedException e) {
            return null;
        }
        return pid;
    }

    /**
     * Returns the third line, or null when the file is missing, shorter than three lines, or holds
     * the literal "null" that a token-less PID file (the resync action) contains.
     */
    public static String readAuthToken() {
        Path pathServerPid = Paths.get(ServerDir.getRunPath(), "etxsvr.pid");
        if (!Files.exists(pathServerPid))
            return null;
        List<String> lines;
        try {
            lines = Files.readAllLines(pathServerPid);
        } catch (IOException e) {
            return null;
        }
        if (lines.size() < 3)
            return null;
        if("null".equals(lines.get(2)))
            return null;
        return lines.get(2);
    }

    private static boolean isServerMainRunning() {
        return getServerMainPid() != null;
    }

    /**
     * Same validation and EULA rule as cmd_config without heap-size conversion or restart hint:
     * unknown names fail, an empty value removes the key so its default applies, a non-empty value
     * must be valid, and eulaAccepted cannot go back to 0 once it reads as 1. With only a name it
     * prints "name=value", and with no name every setting.
     */
    public int migrateServerProperty(String propName, String propValue) {
        if (propName != null && !CoreConstants.ServerProps.isValidName(propName))
            return this.print.error("Unknown server configuration setting '%s'.", propName);

        if(propName != null && propValue != null) {
            Properties p = ServerPropertiesFile.read();

            if (propValue.isEmpty())
                p.remove(propName);
            else if (!CoreConstants.ServerProps.isValidValue(propName, propValue))
                return this.print.error("Invalid value '%s' for server setting '%s'.", propValue, propName);

            if (propName.equals(CoreConstants.ServerProps.eulaAccepted.getPropName()) && propValue.equals("0")) {
                String eulaAccepted = getServerPropertiesSetting(propName);
                if (eulaAccepted.equals(CoreConstants.ServerProps.eulaAccepted.getPropName() + "=1"))
                    return this.print.error("Cannot update '%s' setting. EULA has already been accepted.", propName);
            }

            if (!propValue.isEmpty())
                p.setProperty(propName, propValue);

            try {
                ServerPropertiesFile.write(p);
            } catch (IOException e) {
                return this.print.error("Cannot save server setting: %s", e.getMessage());
            }
            this.print.info("Server setting '%s' has updated to '%s' successfully.", propName, propValue);
        } else {
            System.out.println(getServerPropertiesSetting(propName));
        }
        return 0;
    }

    /**
     * Takes at most one argument: none prints every setting, "name" prints one, "name=" removes it
     * so its default applies, and "name=value" validates and stores it. The split is at the first
     * "=", so "opt=a=b" takes "a=b" as the value.
     */
    private int cmd_config(String[] args) {
        if (args.length > 2) {
            showHelp();
            return 1;
        }

        // Getting the property name and value from input arguments
        String propName = null;
        String propValue = null;
        if (args.length == 2) {
            String params = args[1];
            int idx = params.indexOf("=");
            if (idx < 0) {
                propName = params;
            } else {
                propName = params.substring(0, idx);
                // An "=" as the last character means an empty value: "logLevel=" gives idx equal
                // to length - 1.
                if (idx >= ((params.length()) -1))
                    propValue = "";
                else
                    propValue = params.substring(idx+1);
            }
        }

        if (propName != null && !CoreConstants.ServerProps.isValidName(propName))
            return this.print.error("Unknown server configuration setting '%s'.", propName);


        if(propName != null && propValue != null){

            Properties p = ServerPropertiesFile.read();

            if (propValue.isEmpty())
                p.remove(propName);
            else if (!CoreConstants.ServerProps.isValidValue(propName, propValue))
                return this.print.error("Invalid value '%s' for server setting '%s'.", propValue, propName);

            // eulaAccepted cannot be reset to 0 once the file, or its default, already reads 1.
            if (propName.equals(CoreConstants.ServerProps.eulaAccepted.getPropName()) && propValue.equals("0")) {
                String eulaAccepted = getServerPropertiesSetting(propName);
                if (eulaAccepted.equals(CoreConstants.ServerProps.eulaAccepted.getPropName() + "=1"))
                    return this.print.error("Cannot update '%s' setting. EULA has already been accepted.", propName);
            }

            // The heap size is validated in the form the user typed and then stored converted to
            // megabytes.
            if (propName.equals(CoreConstants.ServerProps.maxJavaHeapSize.getPropName())) {
                propValue = Utils.convertMemoryToMegaByte(propValue, false);
            }
            if (!propValue.isEmpty())
                p.setProperty(propName, propValue);

            try {
                ServerPropertiesFile.write(p);
            } catch (IOException e) {
                return this.print.error("Cannot save server setting: %s", e.getMessage());
            }
            if (isServerMainRunning())
                this.print.info("Server setting '%s' has updated to '%s' successfully.\nPlease restart ETX Server to apply the change.", propName, propValue);
            else
                this.print.info("Server setting '%s' has updated to '%s' successfully.", propName, propValue);

        } else {
            System.out.println(getServerPropertiesSetting(propName));
        }

        return 0;
    }

    /**
     * Dispatches "patch <status|apply|clean|schedule>", each first parsing its options through
     * PatchMaintainer; an option error prints usage and returns 1. status also needs the running
     * minimum application version check to pass.
     */
    private int cmd_patch(String[] args) {
        if (args.length < 2){
            showHelp();
            return 1;
        }

        PatchMaintainer patchMaintainer = new PatchMaintainer();
        TaskResult result;

        if (args[1].equals("status")) {

            logger.info("Patch status requested");

            // Parse options
            result = patchMaintainer.parseOptions(args);
            if (!result.isResult()) {
                logger.error(result.getError());
                showHelp();
                return 1;
            }

            result = patchMaintainer.runningMinimumApplicationVersion();
            if (!result.isResult()) {
                logger.error(result.getError());
                System.out.format("%s", result.getError());
                return 1;
            }
            result = patchMaintainer.printStatus();
            if (result.isResult()) {
                if (result.getResultString() != null && !result.getResultString().isEmpty())
                    System.out.format("%s", result.getResultString());

                return 0;
            } else {
                if (result.getError() != null)
                    System.out.format("%s", result.getError());
                return 1;
            }

        } else if (args[1].equals("apply")) {
            
            logger.info("Patch apply requested");

            // Parse options
            result = patchMaintainer.parseOptions(args);
            if (!result.isResult()) {
                logger.error(result.getError());
                showHelp();
                return 1;
            }

            // apply refuses while the server runs unless the parsed options allow it.
            if (patchMaintainer.allowRunningServer() == false && isServerMainRunning())
                return this.print.error("Cannot apply patch while ETX Server is running.\n\tPlease stop the ETX Server and try again.");
            
            
            result = patchMaintainer.apply();
            if (result.isResult()) {
                if (result.getResultString() != null && !result.getResultString().isEmpty())
                    System.out.println(result.getResultString());

                // Print patch post message
                try {
                    // A postpatch-note.txt in the patch stage is printed and logged once and
                    // deleted at exit; any problem reading it is ignored because the patch itself
                    // has already succeeded.
                    Path postPatchMessagePath = Paths.get(patchMaintainer.getPatchStage().toString(), "postpatch-note.txt");
                    File postPatchMessage = postPatchMessagePath.toFile();

                    if (postPatchMessage.exists()) {
                        final String content = FileUtils.readFileToString(postPatchMessage, "UTF-8");
                        if (content.length() > 0) {
                            System.out.format("%s", content);
                            System.out.println();
                            logger.info("---- Post Patch Message -----\n" + content);
                        }
                        postPatchMessage.deleteOnExit();
                    }
                } catch (Exception e) {

                }

                return 0;
            } else {

                if (result.getError() != null)
                    System.out.format("%s", result.getError());
                return 1;
            }

        } else if (args[1].equals("clean")) {

            logger.info("Patch clean requested");

            // Parse options
            result = patchMaintainer.parseOptions(args);
            if (!result.isResult()) {
                logger.error(result.getError());
                showHelp();
                return 1;
            }
            result = patchMaintainer.clean();
            if (result.isResult()) {
                if (result.getResultString() != null && !result.getResultString().isEmpty())
                    System.out.println(result.getResultString());

                return 0;
            } else {
                if (result.getError() != null)
                    System.out.format("%s", result.getError());
                return 1;
            }
        } else if (args[1].equals("schedule")) {
            // Parse options
            result = patchMaintainer.parseOptions(args);
            if (!result.isResult()) {
                logger.error(result.getError());
                showHelp();
                return 1;
            }
            // After valid options, schedule only prints usage and falls through to return 1.
            showHelp();
        } else {
            showHelp();
            return 1;
        }
        return 1;
    }

    /**
     * Prints each backup property with the key and colon padded to 14 characters, so "version: "
     * becomes "version:      " before the value; a null set prints just the closing rule.
     */
    private void printBackupInfo(Properties p) {
        if (p != null) {
            this.print.info("============= Backup info ================");
            p.forEach((key, value) -> {
                this.print.info("%-14s%s", key + ": ", value);
            });
        }
        this.print.info("==========================================");
    }

    private int cmd_datastore_backup(String[] args) {
        if (args.length < 3) {
            showHelp();
            return 1;
        }

        String target;
        if (ServerUtil.isAbsolute(args[2]))
            target = args[2];
        else {
            final String launchDir = System.getenv("ETX_LAUNCH_DIR");
            target = launchDir != null ? Paths.get(launchDir, args[2]).toString(): args[2];
        }

        if (Files.exists(Paths.get(target)))
            return this.print.error("Backup file: %s already exists.", target);

        if (!isServerMainRunning())
            return this.print.error("Cannot start backup while ETX Server is not running.\n\tPlease start the ETX Server and try again.");

        if (!Etxdb.isEtxdataDirExists(Etxdb.getDeafultEtxdataDir()))
            return this.print.error("ETX datastore hasn't been initialized.\n\tPlease start the ETX Server and complete initial setup first.");

        if (!Etxdb.isDatabaseRunning(Etxdb.getDeafultEtxdataDir()))
            return this.print.error("Etxdb is not running.\n\tPlease start the ETX Server and complete initial setup first.");

        // The dump is written to the run directory under a PID-specific name, and a shutdown hook
        // deletes it when this command's JVM exits, whether the backup succeeded or not.
        final String etxdataDumpTmpName = "etxdb_dump_" + ProcUtil.getPID() + ".tmp";
        final String etxdbDumpPath = ServerDir.getRunPath(etxdataDumpTmpName);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                Files.deleteIfExists(Paths.get(etxdbDumpPath));
            } catch (IOException ex) {
                this.print.error("Cannot delete %s: %s", etxdbDumpPath, ex.getMessage());
            }
        }));

        this.print.info("Starting backup...");

        // Dump etxdata
        this.print.info("Preparing data/etxdata backup...");
        try {
            Etxdb.backup(etxdbDumpPath, Etxdb.getDeafultEtxdataDir(), "custom");
        } catch (Exception e) {
            return this.print.error("Failed to dump data/etxdata: %s.", e);
        }

        // Create backup tar.gz file
        try {
            // DataStore.createTarGzFile packs the archive, given the dump file name, and returns
            // the properties that printBackupInfo shows.
            Properties p = DataStore.createTarGzFile(target, etxdataDumpTmpName);
            printBackupInfo(p);
        } catch (Exception e) {
            return this.print.error("Failed to create datastore backup: %s.", e);
        }
        this.print.info("ETX datastore backup created successfully.");
        return 0;
    }

    /**
     * Restores only into a stopped installation whose etxdata was never initialised; source
     * existence and readability are checked first, and a relative path resolves against
     * ETX_LAUNCH_DIR when set.
     */
    private int cmd_datastore_restore(String[] args) {
        if (args.length < 3) {
            showHelp();
            return 1;
        }

        String source;
        if (ServerUtil.isAbsolute(args[2]))
            source = args[2];
        else {
            final String launchDir = System.getenv("ETX_LAUNCH_DIR");
            source = launchDir != null ? Paths.get(launchDir, args[2]).toString(): args[2];
        }

        // Check source file
        if (!Files.exists(Paths.get(source)))
            return this.print.error("Backup file: %s doesn't exist.", source);

        if (!Files.isReadable(Paths.get(source)))
            return this.print.error("Cannot read backup file: %s.", source);

        if (isServerMainRunning())
            return this.print.error("Cannot restore backup while ETX Server is running. Please stop the ETX Server and try again.");

        if (Etxdb.isDatabaseRunning(Etxdb.getDeafultEtxdataDir()))
            return this.print.error("Etxdb is still running. Please stop the ETX Server and try again.");

        if (Etxdb.isEtxdataDirExists(Etxdb.getDeafultEtxdataDir()))
            return this.print.error("Cannot restore backup to this ETX Server where etxdata has been already initialized.\n\tRefer product guide for more information.");

        try {
            // Read info from backup
            this.print.info("Verifying backup file '%s'...", source);
            Properties p = DataStore.readInfoFromTarGz(source);
            if (p == null)
                return this.print.error("Failed to read backup information from backup file.");

            printBackupInfo(p);
            // Verify version number and platform
            final VersionNumber versionOur = getVersionNumber();
            // Versions are compared after clearing the build part, so only the first three
            // components must match, as the error message shows; the platform string must be
            // identical.
            final VersionNumber versionBackup = VersionNumber.toVersion(p.getProperty("version"));
            versionOur.clearBuild();
            versionBackup.clearBuild();
            if (versionOur.compare(versionBackup) != 0)
                return print.error("Cannot restore backup file: version mismatch (can only restore backup from ETX Server version %d.%d.%d.x)",
                    versionOur.getMajor(), versionOur.getMinor(), versionOur.getBeta());

            if (!EtxCorePlatform.getOsNameArch().equals(p.getProperty("platform")))
                return print.error("Cannot restore backup file: platform mismatch");

            // Extraction happens in a PID-named directory under the run path, which a shutdown
            // hook removes at exit if it still exists.
            final String targetDir = ServerDir.getRunPath("datastore_restore_" + ProcUtil.getPID() + ".tmp");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    if (Files.exists(Paths.get(targetDir)))
                        FileUtils.deleteDirectory(new File(targetDir));
                } catch (IOException ex) {
                    this.print.error("Cannot delete %s: %s", targetDir, ex.getMessage());
                }
            }));

            // Extract backup files
            Files.createDirectory(Paths.get(targetDir));
            DataStore.extractTarGz(source, targetDir);

            // Create etxdata
            String tempEtxdataDir = Paths.get(targetDir, "etxdata").toString();
            // A new etxdata is created, started and filled from the dump; if restoring throws, the
            // temporary etxdb is stopped before the exception reaches the outer catch.
            this.print.info("Initializing etxdata...");
            if (Etxdb.create(tempEtxdataDir, "restore") != 0)
                return print.error("Failed to create etxdata");

            // Start etdxb
            this.print.info("Starting etxdb for restoring etxdata from backup...");
            Process processEtxdb = Etxdb.start(tempEtxdataDir);
            if (processEtxdb == null)
                return print.error("Failed to start etxdb.");

            // Restore etxdata
            this.print.info("Restoring etxdata from backup (this may take a while)...");
            final Path etxdataDumpFile = Paths.get(targetDir, "etxdata.dump");
            try {
                Etxdb.restore(tempEtxdataDir, etxdataDumpFile.toString());
            } catch (Exception e) {
                Etxdb.stop(tempEtxdataDir, processEtxdb);
                throw e;
            }

            // Stop etxdb
            this.print.info("Stopping etxdb to complete restoring etxdata...");
            if (!Etxdb.stop(tempEtxdataDir, processEtxdb))
                return print.error("Cannot stop etxdb.");

            // Adjust and postfix etxdata
            this.print.info("Adjusting data from etxdata backup for new etxdata created...");
            // The restored data still names the backed-up server, so cluster hosts other than
            // MASTER are deleted, MASTER gets the new database identifier, and log rows move from
            // the backup's serverid to the new one. These statements run in standalone mode after
            // etxdb was stopped.
            final String fmtPostFixStatements = "DELETE FROM cluster_host WHERE host != 'MASTER';\nUPDATE cluster_host SET serverId='%s' WHERE host = 'MASTER';\nUPDATE log_data_server SET server_id='%s' WHERE server_id = '%s';\n";
            String postFixStatements = String.format(fmtPostFixStatements,
                Etxdb.getDatabaseIdentifier(tempEtxdataDir),
                Etxdb.getDatabaseIdentifier(tempEtxdataDir),
                p.getProperty("serverid"));
            final String error = Etxdb.processStatementsInStandalone(tempEtxdataDir, false, postFixStatements);
            if (error != null)
                return this.print.error("Failed to postfix etxdata: %s", error);

            // Move etxdata dir to real target
            Files.delete(etxdataDumpFile);
            // The dump was deleted just before, and INFO and etxdata_fixed are moved into the new
            // etxdata (INFO renamed to etxdata_restored), so the following copy of the remaining
            // extracted files into the data directory does not carry them.
            this.print.info("Moving etxdata created to the datastore directory...");
            FileUtils.moveDirectory(new File(tempEtxdataDir), new File(Etxdb.getDeafultEtxdataDir()));
            Files.move(Paths.get(targetDir, "INFO"), Paths.get(Etxdb.getDeafultEtxdataDir(), "etxdata_restored"));
            Files.move(Paths.get(targetDir, "etxdata_fixed"), Paths.get(Etxdb.getDeafultEtxdataDir(), "etxdata_fixed"));

            // Restore data files from backup
            this.print.info("Restoring data files from the backup...");
            ServerUtil.copyFolder(Paths.get(targetDir), Paths.get(ServerDir.getDataPath()));

            // cleaning up
            this.print.info("Cleaning up temporary files...");
            FileUtils.deleteDirectory(new File(targetDir));
        } catch (Exception e) {
            return this.print.error("Failed to restore datastore backup: %s", e);
        }
        this.print.info("ETX datastore backup has been restored successfully.");
        return 0;
    }

    /**
     * Works either way: with etxdb stopped it starts the database, modules and core in this
     * process, cleans unused runtime files directly and shuts everything down again; with etxdb
     * running it asks the server over REST using the PID-file token. Removed runtimes are listed
     * and counted, and the method returns 0 in both paths.
     */
    private int cmd_datastore_clean(String[] args) {
        new DatastoreCleaner();
        List<String> removedRuntimes = null;

        Process processEtxdb = null;
        if (!Etxdb.isDatabaseRunning(Etxdb.getDeafultEtxdataDir())) {
            processEtxdb = Etxdb.start(Etxdb.getDeafultEtxdataDir());
            loadDatabaseModules();
            serverSettings = readServerSettings();
            serverMainInit();
            EtxCore.startup();

            // Work on the database
            this.print.info("Cleaning up data store...");
            this.print.info("Cleaning up unused runtimes...");
            RuntimeDeployer runtimeDeployer = new RuntimeDeployer();
            removedRuntimes = runtimeDeployer.cleanUnusedRuntimeFiles();
        } else {
            ServerApi serverApi = new ServerMainApi();
            serverSettings = readServerSettings();
            String baseUrl = serverApi.getBaseURL("/api", CoreConstants.SCHEME.https);
            AbstractRESTClient restClient = (AbstractRESTClient)serverApi.initRESTClient();
            restClient.setAuthToken("CLI " + readAuthToken());
            restClient.setBaseUrl(baseUrl);
            this.print.info("Cleaning up data store...");
            this.print.info("Cleaning up unused runtimes...");
            var result = restClient.sendRequest(RESTClientApi.HTTP_METHOD.POST, "/v2/site/internals/cleanDataStore/runtime",
                    null, RESTClientApi.MEDDIA_TYPE.JSON, RESTClientApi.MEDDIA_TYPE.JSON, List.class);
            // Only a non-empty list result replaces the null default, so a failed request reports
            // zero removed runtimes.
            if (result != null && result.getResult() != null && ((List)result.getResult()).size() > 0) {
                removedRuntimes = (List)result.getResult();
            }
        }

        int total = 0;
        if (removedRuntimes != null && removedRuntimes.size() > 0) {
            total = removedRuntimes.size();
            for (String runtime : removedRuntimes) {
                this.print.info("Removed unused runtime:" + runtime);
            }
        }
        this.print.info("Removed total " + total + " unused runtime(s)");

        if (processEtxdb != null) {
            EtxCore.shutdown();
            if (!Etxdb.stop(Etxdb.getDeafultEtxdataDir(), processEtxdb))
                print.error("Cannot stop etxdb.");
        }

        return 0;
    }

    /**
     * Dispatches "datastore <init|clean|backup|restore>"; init builds etxdata exactly as a first
     * start would.
     */
    private int cmd_datastore(String[] args) {
        if (args.length < 2) {
            showHelp();
            return 1;
        }

        if (args[1].equals("init")) {
            final String error = initializeEtxdata(false);
            if (error != null) {
                this.print.error("Failed to initialize ETX datastore: %s", error);
                return 1;
            }
            this.print.info("ETX datastore initialized successfully.");
            return 0;
        } else if (args[1].equals("clean")) {
            return cmd_datastore_clean(args);
        } else if (args[1].equals("backup")) {
            return cmd_datastore_backup(args);
        } else if (args[1].equals("restore")) {
            return cmd_datastore_restore(args);
        } else {
            showHelp();
            return 1;
        }
    }

    /**
     * Every message is both logged and printed; info returns 0 and error returns 1 for use as exit
     * codes. In the log copy, newlines become a literal "\n" so each message stays on one line,
     * and error also drops tabs there; on stderr, errors get an "ERROR: " prefix and each tab
     * becomes seven spaces, so "a\n\tb" logs as "a\nb" but prints as two lines.
     */
    public class Print {

        private int infoNonl(String format, Object... args) {
            final String message = String.format(format, args);
            logger.info("=== {}", message.trim().replaceAll("\n", "\\\\n"));
            System.out.format("%s", message);
            return 0;
        }

        private int info(String format, Object... args) {
            return infoNonl(format + "\n", args);
        }

        private int errorNonl(String format, Object... args) {
            final String message = String.format(format, args);
            logger.error("=== {}", message.trim().replaceAll("\n", "\\\\n").replaceAll("\t", ""));
            System.err.format("ERROR: %s", message.replaceAll("\t", "       "));
            return 1;
        }

        private int error(String format, Object... args) {
            return errorNonl(format + "\n", args);
        }
    }

    /**
     * Accepts "stop" or "stop --fast". Fast mode sends signal 2 to etxdb right away instead of
     * first waiting for it.
     */
    private int cmd_stop(String[] args) {
        boolean fast_mode = false;
        if (args.length == 2 && args[1].equals("--fast"))
            fast_mode = true;
        else if (args.length != 1) {
            showHelp();
            return 1;
        }

        Integer pidServerMain = getServerMainPid();
        Integer pidEtxdb = Etxdb.getDatabasePid(Etxdb.getDeafultEtxdataDir());
        if (pidServerMain == null && pidEtxdb == null)
            return this.print.info("Exceed TurboX Server is not running.");

        this.print.info("Stopping Exceed TurboX Server.");
        try {
            if (fast_mode && pidEtxdb != null) {
                this.print.info("Terminating (fast shutdown mode) etxdb process with PID %d...", pidEtxdb);
                ProcUtil.kill(pidEtxdb, 2);
            }

            // Sends signal 15 to the main process and polls once a second; after ten waits with
            // the process still alive it sends signal 3 and gives up with an error. On Windows the
            // PID file is removed here once the process has exited.
            if (pidServerMain != null) {
                int retryCnt = 10;
                this.print.infoNonl("Stopping ETX Server main process with PID %d...", pidServerMain);
                if (!ProcUtil.kill(pidServerMain, 15)) {
                    System.out.print("\n");
                    return this.print.error("Cannot stop Exceed TurboX Server: Failed to send signal.");
                }
                while (isServerMainRunning()) {
                    if (retryCnt-- <= 0) {
                        ProcUtil.kill(pidServerMain, 3);
                        System.out.print("\n");
                        return this.print.error("The server may be busy. Please try again later.");
                    }
                    this.print.infoNonl(".");
                    Thread.sleep(1000);
                }
                System.out.print("\n");

                if (EtxCorePlatform.isWindows())
                    delelteServerMainPidFile();
            }

            // In normal mode etxdb gets up to ten seconds to exit on its own, then signal 2 and up
            // to twenty more seconds. Both modes end with signal 3 if it is still alive, waiting
            // until the counter reaches 30: in fast mode that allows 29 seconds, but after the
            // full normal-mode wait the counter stands at 21, leaving only 8.
            if (Etxdb.isDatabaseRunning(Etxdb.getDeafultEtxdataDir())) {
                int etxdbWaitCnt = 0;
                if (!fast_mode) {
                    this.print.infoNonl("Stopping etxdb process with PID %d...", pidEtxdb);
                    while (etxdbWaitCnt++ < 10) {
                        this.print.infoNonl(".");
                        Thread.sleep(1000);
                        if (!Etxdb.isDatabaseRunning(Etxdb.getDeafultEtxdataDir()))
                            break;
                    }

                    etxdbWaitCnt = 0;
                    if (Etxdb.isDatabaseRunning(Etxdb.getDeafultEtxdataDir())) {
                        System.out.print("\n");
                        this.print.infoNonl("Stopping etxdb with PID %d...", pidEtxdb);
                        if (!ProcUtil.kill(pidEtxdb, 2)) {
                            System.out.print("\n");
                            return this.print.error("Cannot stop Exceed TurboX Server: Failed to send signal SIGINT.");
                        }
                        while (Etxdb.isDatabaseRunning(Etxdb.getDeafultEtxdataDir()) && etxdbWaitCnt++ < 20) {
                            this.print.infoNonl(".");
                            Thread.sleep(1000);
                        }
                    }
                }
                if (Etxdb.isDatabaseRunning(Etxdb.getDeafultEtxdataDir())) {
                    if (!ProcUtil.kill(pidEtxdb, 3)) {
                        System.out.print("\n");
                        return this.print.error("Cannot stop Exceed TurboX Server: Failed to send signal SIGQUIT.");
                    }

                    while (Etxdb.isDatabaseRunning(Etxdb.getDeafultEtxdataDir())) {
                        if(++etxdbWaitCnt >= 30) {
                            System.out.print("\n");
                            return this.print.error("The server may be busy. Please try again later.");
                        }
                        this.print.infoNonl(".");
                        Thread.sleep(1000);
                    };
                }
                System.out.print("\n");
            }
        } catch (InterruptedException ignored) {
            this.print.info("Stopping Exceed TurboX Server interrupted.");
            return 1;
        }
        this.print.info("Exceed TurboX Server has been stopped.");
        return 0;
    }

    /**
     * Builds a new temporary etxdata that joins an existing cluster and copies its data. The
     * remote reply is "<epochSeconds>|<dsn>" with exactly two parts and a clock difference of at
     * most 5 seconds, so 1000 remote against 1007 local fails. After the temporary etxdb starts,
     * every failed step stops it before returning; the caller renames the directory on success.
     */
    private int cluster_join(String tempEtxdataDir, Properties properties) {
        String reply;
        if (properties.getProperty("interactive") != null) {
            Replication.inputLocalSettings(properties);
            reply = Replication.inputAndGetRemoteSettings(properties);
        } else {
            reply = Replication.getRemoteDsn(properties.getProperty("remoteurl"), properties.getProperty("remotepass"), properties.getProperty("localnode"));
        }

        if (reply == null)
            return this.print.error("Cannot join ETX Server cluster.\n\tFailed to negotiate with the remote ETX server for joining.");

        final String[] data = reply.split("\\|");
        if (data.length != 2)
            return this.print.error("Cannot join ETX Server cluster.\n\tInvalid reply '%s' from the remote ETX server.", reply);

        long diffTime = Math.abs(Long.valueOf(data[0]) - Instant.now().getEpochSecond());
        if (diffTime > 5L)
            return this.print.error("Cannot join ETX Server cluster.\n\tRemote server time is out of sync (%d secs > max %d secs) or replied too slow.", diffTime, 5);

        properties.setProperty("remotedsn", data[1]);
        final String localHost= properties.getProperty("localhost");
        final int localPort = Integer.valueOf(properties.getProperty("localport"));

        if(!ProcUtil.isTcpPortAvailable(localPort))
            return this.print.error("Failed to setup etxdb settings for joining ETX Server cluster. TCP port '" + localPort + "' is not available");

        this.print.info("Creating temporary etxdata for a replication setup...");
        if (Etxdb.isEtxdataDirExists(tempEtxdataDir)) {
            this.print.info("WARN: Removing existing incomplete temp etxdata: %s.", tempEtxdataDir);
            if (!Etxdb.delete(tempEtxdataDir))
                return this.print.error("Failed to delete incomplete temp etxdata.");
        }

        if (Etxdb.create(tempEtxdataDir, "join") != 0)
            return this.print.error("Failed to create a temporary etxdata.");

        if (!Replication.prepare(tempEtxdataDir, localPort))
            return this.print.error("Cannot prepare etxdb settings for ETX Server cluster setup.");

        this.print.info("Starting etxdb for joining ETX Server cluster...");
        Process processEtxdb = Etxdb.start(tempEtxdataDir);
        if (processEtxdb == null)
            return this.print.error("Failed to start etxdb.");

        this.print.info("Preparing etxdb for cluster joining...");
        if (!Replication.bdrCommonPrepare(properties)) {
            Etxdb.stop(tempEtxdataDir, processEtxdb);
            return this.print.error("Failed to prepare etxdb for cluster joining.");
        }

        this.print.info("Validating etxdb for cluster joining...");
        if (!Etxdb.isReachableFromRemote(localHost, localPort, "etxdbsync", properties.getProperty("localpass"))) {
            Etxdb.stop(tempEtxdataDir, processEtxdb);
            return this.print.error("IP address '" + localHost + "' or TCP port '" + localPort + "' specified is not valid or incorrect.");
        }

        this.print.info("Joining ETX Server cluster and cloning remote etxdata (name=%s, local address=%s, local port=%d, remote URL=%s)...", properties.getProperty("localnode"), localHost, localPort, properties.getProperty("remoteurl"));
        if (!Replication.bdrJoin(properties)) {
            Etxdb.stop(tempEtxdataDir, processEtxdb);
            return this.print.error("Failed to join to the ETX Server cluster or copying initial etxdata from remote.");
        }

        this.print.infoNonl("Waiting for this ETX Server to complete joining and copying etxdata (This may take a while)...");
        // Polls until the wait no longer reports -1 or the watcher reports a failed
        // initialisation; anything but 1 afterwards means the join did not complete.
        while(Replication.bdrWaitForReady(properties, 1) == -1 && !Watcher.isInitFailed()) {
            this.print.infoNonl(".");
        }
        this.print.info("");

        if (Replication.bdrWaitForReady(properties, 1) != 1) {
            Etxdb.stop(tempEtxdataDir, processEtxdb);
            return this.print.error("Failed to complete cluster joining.");
        }

        if (Etxdb.anyTransactionAborted()) {
            Etxdb.stop(tempEtxdataDir, processEtxdb);
            return this.print.error("Failed to join to the ETX Server cluster due to aborted transactions.");
        }

        if (!Etxdb.isBdrReady()) {
            Etxdb.stop(tempEtxdataDir, processEtxdb);
            return this.print.error("Failed to join to the ETX Server cluster due to a replication failure.");
        }

        this.print.info("Stopping etxdb to complete joining ETX Server cluster...");
        if (!Etxdb.stop(tempEtxdataDir, processEtxdb))
            return this.print.error("Cannot stop etxdb.");
        return 0;
    }

    /**
     * Turns the existing, initialised etxdata into the first cluster node. Each failure from
     * starting etxdb up to the create call stops the database and reverts the replication
     * settings, leaving a stand-alone server.
     */
    private int cluster_create(Properties properties) {
        if (properties.getProperty("interactive") != null) {
            Replication.inputLocalSettings(properties);
        }

        final String localHost= properties.getProperty("localhost");
        final int localPort = Integer.valueOf(properties.getProperty("localport"));
        if (!Replication.prepare(Etxdb.getDeafultEtxdataDir(), localPort))
            return this.print.error("Cannot update etxdb settings for ETX Server cluster setup.");

        this.print.info("Starting etxdb for creating ETX Server cluster...");
        Process processEtxdb = Etxdb.start(Etxdb.getDeafultEtxdataDir());
        if (processEtxdb == null) {
            this.print.error("Failed to start etxdb.");
            this.print.info("Removing replication settings.");
            Replication.unprepare(Etxdb.getDeafultEtxdataDir());
            return 1;
        }

        this.print.info("Preparing etxdb for cluster setup...");
        if (!Replication.bdrCommonPrepare(properties)) {
            this.print.error("Failed to prepare etxdb for cluster setup.");
            Etxdb.stop(Etxdb.getDeafultEtxdataDir(), processEtxdb);
            this.print.info("Removing replication settings.");
            Replication.unprepare(Etxdb.getDeafultEtxdataDir());
            return 1;
        }

        this.print.info("Validating etxdb for cluster setup...");
        if (!Etxdb.isReachableFromRemote(localHost, localPort, "etxdbsync", properties.getProperty("localpass"))) {
            this.print.error("IP address '" + localHost + "' or TCP port '" + localPort + "' specified is not valid or incorrect.");
            Etxdb.stop(Etxdb.getDeafultEtxdataDir(), processEtxdb);
            this.print.info("Removing replication settings.");
            Replication.unprepare(Etxdb.getDeafultEtxdataDir());
            return 1;
        }

        if (!Replication.bdrAdjustAllReplicationSet()) {
            this.print.error("Failed to adjust replication set for cluster setup.");
            Etxdb.stop(Etxdb.getDeafultEtxdataDir(), processEtxdb);
            this.print.info("Removing replication settings.");
            Replication.unprepare(Etxdb.getDeafultEtxdataDir());
            return 1;
        }

        this.print.info("Creating ETX Server cluster (name=%s, local address=%s, local port=%d)...", properties.getProperty("localnode"), localHost, localPort);
        if (!Replication.bdrCreate(properties)) {
            this.print.error("Failed to create ETX Server cluster.");
            Etxdb.stop(Etxdb.getDeafultEtxdataDir(), processEtxdb);
            this.print.info("Removing replication settings.");
            Replication.unprepare(Etxdb.getDeafultEtxdataDir());
            return 1;
        }

        this.print.infoNonl("Waiting for ETX Server to complete creating of ETX Server cluster (NOT TO BE INTERRUPTED)...");
        while(Replication.bdrWaitForReady(properties, 1) == -1 && !Watcher.isInitFailed()) {
            this.print.infoNonl(".");
        }
        this.print.info("");

        if (Replication.bdrWaitForReady(properties, 1) != 1) {
            Etxdb.stop(Etxdb.getDeafultEtxdataDir(), processEtxdb);
            return this.print.error("Failed to complete cluster creation.");
        }

        this.print.info("Stopping etxdb to complete creating ETX Server cluster...");
        if (!Etxdb.stop(Etxdb.getDeafultEtxdataDir(), processEtxdb))
            return this.print.error("Cannot stop etxdb.");
        return 0;
    }

    private int cmd_cluster(String[] args) {
        if (args.length < 2) {
            showHelp();
            return 1;
        }

        // The generated local password is added before validation, so validateOptions sees the
        // full option set for both create and join.
        if (args[1].equals("create") || args[1].equals("join")) {
            final Properties properties = Replication.parseOptions(args);
            if (properties == null) {
                showHelp();
                return 1;
            }
            properties.setProperty("localpass", Replication.generatePassword());
            String error = Replication.validateOptions(properties);

            if (args[1].equals("create")) {
                if (error != null)
                    return this.print.error("Cannot create ETX Server cluster: %s", error);

                // create needs an initialised datastore that is not yet clustered and a stopped
                // server; a running server without etxdata means first-run initialisation is still
                // going on.
                if (!Etxdb.isEtxdataDirExists(Etxdb.getDeafultEtxdataDir())) {
                    if (isServerMainRunning())
                        return this.print.error("ETX datastore initialization in progress.\n\tPlease wait for the ETX Server to complete the initialization and try again.");
                    else
                        return this.print.error("ETX datastore hasn't been initialized.\n\tPlease start the ETX Server and complete initial setup first.");
                }

                if (Replication.isBdrEnabled(Etxdb.getDeafultEtxdataDir()))
                    return this.print.error("Cannot create ETX Server cluster.\n\tETX Server cluster is already created.");

                if (isServerMainRunning())
                    return this.print.error("Cannot create ETX Server cluster while ETX Server is running.\n\tPlease stop ETX Server and try again.");


                if (cluster_create(properties) == 0) {
                    this.print.info("Creating ETX Server cluster is completed successfully.");
                    this.print.info("Please start ETX Server to allow a remote ETX Server to join this ETX Server cluster.");
                    return 0;
                } else {
                    return this.print.error("Creating ETX Server cluster failed.\n\tSee ETX Server log file or refer product guide for more information.");
                }
            } else if (args[1].equals("join")) {
                if (error != null)
                    return this.print.error("Cannot join ETX Server cluster: %s.", error);

                // join needs a datastore that does not exist yet, since the joined copy becomes
                // it, and a stopped server; certificates are generated if missing.
                if (Etxdb.isEtxdataDirExists(Etxdb.getDeafultEtxdataDir())) {
                    if (Replication.isPrepared(Etxdb.getDeafultEtxdataDir()))
                        return this.print.error("Cannot join ETX Server cluster.\n\tThis ETX Server is already member of ETX Server cluster.");
                    else
                        return this.print.error("Cannot join ETX Server cluster.\n\tThis ETX Server has been already initialized as a stand-alone server.");
                }

                if (isServerMainRunning())
                    return this.print.error("Cannot join ETX Server cluster while ETX Server is running.\n\tPlease stop ETX Server and try again.");

                if (!isSSLCertificatesExist()) {
                    this.print.info("Generating self-signed certificates for cluster joining...");
                    error = generateSSLCertificates();
                    if (error != null)
                        return this.print.error("Cannot join ETX Server cluster.\n\tFailed to create self-signed certificates: " + error);
                    logger.info("New Self-signed SSL certificates are created.");
                }

                String tempEtxdataDir = Etxdb.getTempEtxdataDir();
                // On success the temporary directory is marked "joined", which makes startup skip
                // its schema fixes, and renamed to the default location; on failure it is deleted.
                if (cluster_join(tempEtxdataDir, properties) == 0) {
                    try {
                        Etxdb.noteDatabaseFixed(tempEtxdataDir, "joined");
                    } catch (IOException e) {
                        return this.print.error("Cannot update etxdata fixed file: %s", e.getMessage());
                    }

                    File fileEtxdataDir = new File(tempEtxdataDir);
                    if (!fileEtxdataDir.renameTo(new File(Etxdb.getDeafultEtxdataDir())))
                        return this.print.error("Cannot rename etxdata.");

                    this.print.info("Joining ETX Server cluster is completed successfully.");
                    this.print.info("Please start ETX Server to keep all ETX Servers in the ETX Server cluster synchronized.");
                    return 0;
                } else {
                    if (Files.exists(Paths.get(tempEtxdataDir)) && !Etxdb.delete(tempEtxdataDir))
                        this.print.error("Failed to delete temporary etxdata.");

                    return this.print.error("Joining the ETX Server cluster failed.\n\tSee ETX Server log file or refer product guide for more information.");
                }
            }
        } else if (args[1].equals("remove") && (args.length == 3 || args.length == 4)) {
            // "cluster remove <name> [--force]" needs a running server, because progress is read
            // from its state endpoint. The count of unregistered apply workers is taken before
            // removal, and a remote removal counts as complete once that count rises above it.
            final String name = args[2];
            boolean flagForce = false;
            if (args.length == 4) {
                if (args[3].equals("--force"))
                    flagForce = true;
                else {
                    showHelp();
                    return 1;
                }
            }

            if (!isServerMainRunning())
                return this.print.error("Cannot remove '%s' from the cluster while ETX Server is not running.\n\tPlease start the ETX Server and try again.", name);

            ArrayList<BdrNode> nodes = Replication.bdrGetAllNodes();
            if (nodes == null)
                return this.print.error("Cannot remove '%s' from the ETX Server cluster.\n\tFailed to check current cluster settings.", name);
            if (nodes.size() == 0)
                return this.print.error("Cannot remove '%s' from the ETX Server cluster.\n\tETX Server cluster is not configured.", name);

            BdrNode node = Replication.bdrGetNodeByName(nodes, name);
            if (node == null)
                return this.print.error("Cannot remove '%s' from the ETX Server cluster.\n\tETX Server '%s' not found in the ETX Server cluster.", name, name);

            if (Replication.bdrIsPartedNode(node))
                return this.print.error("Cannot remove '%s' from the ETX Server cluster.\n\tETX Server '%s' is already removed.", name, name);

            int oldUnregisteredCount = getUnregisteredNodeApplyWorkerCount();
            if (oldUnregisteredCount == -1)
                return this.print.error("Cannot remove '%s' from the ETX Server cluster.\n\tFailed to check current cluster state.", name);

            boolean lastNode = Replication.bdrIsLastNode(nodes, node);
            // Without --force, removing the local node requires it to be the last node and already
            // parted. Removing a remote node that bdrIsLastNode reports as last also removes the
            // local node.
            if (Replication.bdrIsLocalNode(node)) {
                if (!flagForce) {
                    if (!lastNode)
                        return this.print.error("Cannot remove this ETX Server '%s' from the ETX Server cluster where another ETX Cluster server exists.\n\tRefer product guide for more information.", name);
                    if (!Replication.bdrIsPartedNode(node))
                        return this.print.error("Cannot remove this active ETX Server '%s' from the ETX Server cluster.\n\tRefer product guide for more information.", name);
                }
                if (!Replication.bdrRemoveLocalNode(flagForce))
                    return this.print.error("Cannot remove '%s' from the ETX Server cluster.\n\tSee ETX Server log file or refer product guide for more information.", name);
            } else {
                if (!Replication.bdrRemoveRemoteNodeByName(name))
                    return this.print.error("Cannot remove '%s' from the ETX Server cluster.\n\tSee ETX Server log file or refer product guide for more information.", name);

                if (lastNode && !Replication.bdrRemoveLocalNode(false))
                    return this.print.error("Cannot remove '%s' from the ETX Server cluster.\n\tSee ETX Server log file or refer product guide for more information.", name);
            }

            // When no nodes remain, the replication settings are removed from the local etxdata.
            nodes = Replication.bdrGetAllNodes();
            if (nodes == null || nodes.size() == 0)
                Replication.unprepare(Etxdb.getDeafultEtxdataDir());

            try {
                this.print.infoNonl("Removing '%s' from the ETX Server cluster...", name);
                if (!Replication.bdrIsLocalNode(node)) {
                    while (true) {
                        int curUnregisteredCount = getUnregisteredNodeApplyWorkerCount();
                        if (curUnregisteredCount == -1)
                            return this.print.error("Cannot determine the removal state.\n\tSee ETX Server log file or refer product guide for more information.");
                        if (curUnregisteredCount > oldUnregisteredCount)
                            break;
                        this.print.infoNonl(".");
                        Thread.sleep(1000);
                    }
                }
                System.out.print("\n");
            } catch (InterruptedException ignored) {
                this.print.info("\nRemoving '%s' from the ETX Server cluster interrupted.\n\tSee ETX Server log file or refer product guide for more information.", name);
                return 1;
            }

            // The cached cluster name is cleared when the server has become stand-alone, so
            // getServerNameInCluster looks it up again.
            nodes = Replication.bdrGetAllNodes();
            if (nodes == null || nodes.size() == 0) {
                serverNameInCluster = null;
                return this.print.info("ETX Server '%s' has been removed successfully from the ETX Server cluster and this ETX Server has been converted to a stand-alone ETX Server.", name);
            } else {
                return this.print.info("ETX Server '%s' has been removed successfully from the ETX Server cluster.", name);
            }
        } else if (args[1].equals("delete") && args.length == 3) {
            // "cluster delete <name>" only removes nodes that are already parted, then deletes the
            // node record, its cluster host entry and its replication identifier, stopping at the
            // first failure.
            final String name = args[2];

            if (!isServerMainRunning())
                return this.print.error("Cannot delete '%s' from the cluster while ETX Server is not running.\n\tPlease start the ETX Server and try again.", name);

            ArrayList<BdrNode> nodes = Replication.bdrGetAllNodes();
            if (nodes == null)
                return this.print.error("Cannot delete '%s' from the ETX Server cluster.\n\tFailed to check current cluster settings.", name);
            if (nodes.size() == 0)
                return this.print.error("Cannot delete '%s' from the ETX Server cluster.\n\tETX Server cluster is not configured.", name);

            BdrNode node = Replication.bdrGetNodeByName(nodes, name);
            if (node == null)
                return this.print.error("Cannot delete '%s' from the ETX Server cluster.\n\tETX Server '%s' not found in the ETX Server cluster.", name, name);

            if (!Replication.bdrIsPartedNode(node))
                return this.print.error("Cannot delete '%s' from the ETX Server cluster.\n\tThis ETX Server may still be in use in ETX Server cluster.\n\tRemove the server from the ETX Server cluster first and try again.", name);

            if (!Replication.bdrDeletePartedNode(name))
                return this.print.error("Cannot delete '%s' from the ETX Server cluster.\n\tSee ETX Server log file or refer product guide for more information.", name);

            if (!Replication.clusterDeletePartedHost(node.getSysid()))
                return this.print.error("Cannot delete '%s' from the ETX Server cluster.\n\tSee ETX Server log file or refer product guide for more information.", name);

            if (!Replication.bdrDeleteRplicationIdentifier(node.getSysid()))
                return this.print.error("Cannot delete replication identifier for '%s' .\n\tSee ETX Server log file or refer product guide for more information.", name);

            return this.print.info("ETX Server '%s' has been deleted successfully from the ETX Server cluster.", name);
        } else if (args[1].equals("status") ) {
            // Prints a header and one comma-separated line per node with the columns in the
            // header's order; a null node list returns 1 without a message.
            if (!Etxdb.isDatabaseRunning(Etxdb.getDeafultEtxdataDir()))
                return ServerUtil.errf("Failed to check ETX Server cluster status: ETX Server is not running.");

            ArrayList<BdrNode> nodes = Replication.bdrGetAllNodes();
            if (nodes == null)
                return 1;
            if (nodes.size() == 0)
                return ServerUtil.outf("ETX Server cluster is not configured.");

            ServerUtil.outf("name, id, local_ip, local_port, server_version, server_url, last_heartbeat, timeline, dboid, local, status, readonly, state, sender_pid, sender_start_time, remote_addr, remote_port, resync_journal_kb, pending_kb, write_kb, flush_kb, replay_kb, total_backlog_kb");
            for (BdrNode node : nodes) {
                ServerUtil.outf("%s, %s, %s, %d, %s, %s, %s, %d, %d, %s, %s, %s, %s, %d, %s, %s, %d, %d, %d, %d, %d, %d, %d",
                    node.getName(),
                    node.getSysid(),
                    node.getLocalAddr(),
                    node.getLocalPort(),
                    node.getVersion(),
                    node.getUrl(),
                    String.valueOf(node.getUpdated()),
                    node.getTimeline(),
                    node.getDboid(),
                    (node.isLocal() ? "yes" : "no"),
                    node.getStatus(),
                    (node.isReadOnly() ? "yes" : "no"),
                    node.getState(),
                    node.getPid(),
                    String.valueOf(node.getBackendStart()),
                    node.getClientAddr(),
                    node.getClientPort(),
                    node.getRetained(),
                    node.getPending(),
                    node.getWrite(),
                    node.getFlush(),
                    node.getReplay(),
                    node.getTotalLag()
                );
            }
            return 0;
        } else if (args[1].equals("resync")) {
            // Resync runs with the server stopped; a PID file with action RESYNC and no token is
            // written so a concurrent start sees a running process. etxdb is stopped early when
            // fewer than two nodes are known, because there is nothing to resync.
            if (!Replication.isPrepared(Etxdb.getDeafultEtxdataDir()))
                return this.print.error("ETX Server cluster is not configured.");

            if (isServerMainRunning())
                return this.print.error("Cannot resync data while ETX Server is running.\n\tPlease stop ETX Server and try again.");
            createServerMainPidFileOrFail("RESYNC", null);
            this.print.info("Starting etxdb for resyncing data to remote ETX Cluster servers...");
            Process processEtxdb = Etxdb.start(Etxdb.getDeafultEtxdataDir());
            if (processEtxdb == null) {
                this.print.error("Failed to start etxdb for resyncing data to remote ETX Cluster servers.");
                return 1;
            }

            ArrayList<BdrNode> nodes = Replication.bdrGetAllNodes();
            if (nodes == null || nodes.size() <= 1)
                Etxdb.stop(Etxdb.getDeafultEtxdataDir(), processEtxdb);
            if (nodes == null)
                return this.print.error("Cannot resync data to remote ETX Cluster servers.\n\tFailed to check current cluster settings.");
            if (nodes.size() == 0)
                return this.print.error("Cannot resync data to remote ETX Cluster servers.\n\tETX Server cluster is not configured.");
            if (nodes.size() == 1)
                return this.print.error("Cannot resync data to remote ETX Cluster servers.\n\tNo remote ETX Cluster Server is joined.");

            this.print.info("Resyncing data to all remote ETX Cluster servers...");
            if (!Replication.bdrWaitResync()) {
                Etxdb.stop(Etxdb.getDeafultEtxdataDir(), processEtxdb);
                return this.print.error("Failed to wait resync to be completed.");
            }

            this.print.info("Finalizing data resync to all remote ETX Cluster servers...");
            if (!Etxdb.stop(Etxdb.getDeafultEtxdataDir(), processEtxdb))
                return this.print.error("Cannot stop etxdb.");

            this.print.info("All data from this Server is resynced to all remote ETX Cluster servers successfully.");
            return 0;
        } else {
            showHelp();
            return 1;
        }

        showHelp();
        return 1;
    }

    /**
     * With a name returns "name=value", using the ServerProps default when the file lacks it; with
     * null returns every ServerProps entry in declaration order, one "name=value" per line. A null
     * property set yields only defaults.
     */
    private String getServerPropertiesSetting(String propName) {
        Properties p = ServerPropertiesFile.read();
        StringBuilder output = new StringBuilder();
        if(propName != null) {
            String defaultValue = CoreConstants.ServerProps.getPropDefaultValue(propName);
            String value = p==null?defaultValue:p.getProperty(propName,defaultValue);
            return propName+"="+value;
        }

        for (CoreConstants.ServerProps prop : CoreConstants.ServerProps.values()) {
            if (output.length() > 0)
                output.append("\n");
            String name = prop.getPropName();
            String value = p==null?prop.getPropDefaultValue():p.getProperty(name,prop.getPropDefaultValue());
            output.append(name).append("=").append(value);
        }
        return output.toString();
    }

    /**
     * Prints the JSON state from the server's base URL; getUrlConnectionTrustAll is used so the
     * server's self-signed certificate does not block this local request.
     */
    public void dumpServerStatus() {
        String url = ServerURL.getBaseURL(readServerSettings(), "", CoreConstants.SCHEME.any) + "/state?detail=json";
        try (InputStream in = CoreUtils.getUrlConnectionTrustAll(new URL(url), "SSL").getInputStream()) {
            System.out.println(IOUtils.toString(in, Charset.defaultCharset()));
        } catch (IOException e) {
            System.err.println(e);
        }
    }

    /**
     * Reads the count as plain text from the state endpoint; any I/O error, including a stopped
     * server, prints the exception and returns -1, which cluster removal treats as failure.
     */
    public int getUnregisteredNodeApplyWorkerCount() {
        String url = ServerURL.getBaseURL(readServerSettings(), "", CoreConstants.SCHEME.any) + "/state?detail=unregisterednodeapplyworkercount";
        int count;
        try (InputStream in = CoreUtils.getUrlConnectionTrustAll(new URL(url), "SSL").getInputStream()) {
            count = Integer.valueOf(IOUtils.toString(in, Charset.defaultCharset()));
        } catch (IOException e) {
            System.err.println(e);
            return -1;
        }
        return count;
    }

    /**
     * Applies the sharing_list_user schema changes to a stopped etxdb; each util fix refuses while
     * etxdb runs because statements are executed in standalone mode against the data directory.
     * Empty emails are filled in before NOT NULL is set, and the old key is dropped before the new
     * three-column key is added. console only controls the progress lines.
     */
    public int cmd_util_fix_sharing_list_user(boolean console) {
        if (Etxdb.isDatabaseRunning(Etxdb.getDeafultEtxdataDir())) {
            return this.print.error("ETXDB is currently running. Please stop the ETX Server and try again.");
        }
        if (console) this.print.info("UTIL: fixing sharing_list_user schema...");
        String error = Etxdb.processStatementsInStandalone(Etxdb.getDeafultEtxdataDir(), console,
            "ALTER TABLE xsession ADD COLUMN bandwidth INTEGER;",
            "ALTER TABLE xsession_archive ADD COLUMN bandwidth INTEGER;",
            "ALTER TABLE xsession_access ADD COLUMN permission CHAR(1);",
            "ALTER TABLE xsession_invite ADD COLUMN permission CHAR(1);",
            "ALTER TABLE sharing_list_user ADD COLUMN view_only CHAR(1);",
            "ALTER TABLE sharing_list_user ADD COLUMN email TEXT;",
            "UPDATE sharing_list_user SET email = '' WHERE email IS NULL;",
            "ALTER TABLE sharing_list_user ALTER COLUMN email SET NOT NULL;",
            "ALTER TABLE sharing_list_user DROP CONSTRAINT sharing_list_user_pkey;",
            "ALTER TABLE sharing_list_user DROP CONSTRAINT sharing_list_user_list_id_user_id_email;",
            "ALTER TABLE sharing_list_user ADD PRIMARY KEY (sharing_list_id, user_id, email);"
        );
        if (error != null) {
            return this.print.error("UTIL: Failed to fix sharing_list_user: %s", error);
        }
        if (console) this.print.info("UTIL: fixing sharing_list_user schema completed.");
        return 0;
    }

    /**
     * Three separate ALTER SYSTEM calls so each failure names its setting: lock waits are logged,
     * statements taking 3000 ms or longer are logged, and deadlock checks start after 6000 ms.
     */
    public int cmd_util_fix_log_dblocks_3s(boolean console) {
        if (Etxdb.isDatabaseRunning(Etxdb.getDeafultEtxdataDir())) {
            return this.print.error("ETXDB is currently running. Please stop the ETX Server and try again.");
        }
        if (console) this.print.info("UTIL: fixing log_dblocks_3s...");
        String error = Etxdb.processStatementsInStandalone(Etxdb.getDeafultEtxdataDir(), console,
            "ALTER SYSTEM SET log_lock_waits = on;"
        );
        if (error != null) {
            return this.print.error("UTIL: Failed to fix log_dblocks_3s for log_lock_waits: %s", error);
        }
        error = Etxdb.processStatementsInStandalone(Etxdb.getDeafultEtxdataDir(), console,
            "ALTER SYSTEM SET log_min_duration_statement = 3000;"
        );
        if (error != null) {
            return this.print.error("UTIL: Failed to fix log_dblocks_3s for log_min_duration_statement: %s", error);
        }
        error = Etxdb.processStatementsInStandalone(Etxdb.getDeafultEtxdataDir(), console,
            "ALTER SYSTEM SET deadlock_timeout = 6000;"
        );
        if (error != null) {
            return this.print.error("UTIL: Failed to fix log_dblocks_3s for deadlock_timeout: %s", error);
        }
        if (console) this.print.info("UTIL: fixing log_dblocks_3s completed.");
        return 0;
    }

    /**
     * Drops four session-event indexes if present, adds the web-adaptor column to node, and
     * creates license_alloc_history keyed by a generated UUID and unique per site, user and time.
     */
    public int cmd_util_fix_v12sp4_schema(boolean console) {
        if (Etxdb.isDatabaseRunning(Etxdb.getDeafultEtxdataDir())) {
            return this.print.error("ETXDB is currently running. Please stop the ETX Server and try again.");
        }
        if (console) this.print.info("UTIL: fixing 12.0.4 etxdb schema...");
        String error = Etxdb.processStatementsInStandalone(Etxdb.getDeafultEtxdataDir(), console,
            "DROP INDEX IF EXISTS ix5_session_event, ix6_session_event, ix7_session_event, ix8_session_event;",
            "ALTER TABLE node ADD COLUMN feature_web_adaptor CHAR(1);",
            "CREATE TABLE license_alloc_history(" +
                "   id UUID DEFAULT uuid_generate_etx() NOT NULL," +
                "   site_id UUID," +
                "   session_id UUID," +
                "   user_id UUID," +
                "   node_id UUID," +
                "   xapp_id UUID," +
                "   sitename TEXT," +
                "   username TEXT," +
                "   ip_addr TEXT," +
                "   allocated INTEGER," +
                "   date_time TIMESTAMPTZ," +
                "   PRIMARY KEY (id)," +
                "   UNIQUE (site_id, user_id, date_time));"
        );
        if (error != null) {
            return this.print.error("UTIL: Failed to fix 12.0.4 etxdb schema");
        }
        if (console) this.print.info("UTIL: fixing 12.0.4 etxdb schema completed.");
        return 0;
    }

    /**
     * Copies one user setting into site_config as a site-wide email setting; the NOT EXISTS clause
     * keeps a second run from inserting it twice.
     */
    public int cmd_util_fix_v12_5_data(boolean console) {
        if (Etxdb.isDatabaseRunning(Etxdb.getDeafultEtxdataDir())) {
            return this.print.error("ETXDB is currently running. Please stop the ETX Server and try again.");
        }
        if (console) this.print.info("UTIL: fixing 12.5 etxdb data...");
        String error = Etxdb.processStatementsInStandalone(Etxdb.getDeafultEtxdataDir(), console,
            "INSERT INTO site_config(name,value) SELECT 'CoreSettings.enableEmailServer', us.value FROM user_settings us" +
                "    WHERE name = 'UserNtfSettings.sendEmailCopy' AND user_id='1e8dc82a-596f-623c-8bc5-a00000000000'" +
                "    AND NOT EXISTS (SELECT 1 FROM site_config WHERE name = 'CoreSettings.enableEmailServer');"
        );
        if (error != null) {
            return this.print.error("UTIL: Failed to fix 12.5 etxdb data");
        }
        if (console) this.print.info("UTIL: fixing 12.5 etxdb data completed.");
        return 0;
    }

    public int cmd_util_fix_v12_5_0_1_data(boolean console) {
        if (Etxdb.isDatabaseRunning(Etxdb.getDeafultEtxdataDir())) {
            return this.print.error("ETXDB is currently running. Please stop the ETX Server and try again.");
        }
        if (console) this.print.info("UTIL: fixing 12.5.0.1 etxdb data...");
        String error = Etxdb.processStatementsInStandalone(Etxdb.getDeafultEtxdataDir(), console,
            "UPDATE role_permission set permission_name = 'ManageAppearance' where permission_name = 'ManageApperance'"
        );
        if (error != null) {
            return this.print.error("UTIL: Failed to fix 12.5.0.1 etxdb data");
        }
        if (console) this.print.info("UTIL: fixing 12.5.0.1 etxdb data completed.");
        return 0;
    }

    /**
     * Loads a dump into a throwaway etxdb, masks it through the core admin API and exports plain
     * SQL to output. Extra configuration is appended before the first start; if appending fails it
     * is ignored and the defaults apply. Import and export failures stop the database before
     * returning 1.
     */
    private int maskDumpFile(String tempEtxdataDir, String input, String output) {
        // Create etxdata
        this.print.info("Creating temporary etxdata...");
        if (Etxdb.create(tempEtxdataDir, "restore") != 0)
            return this.print.error("Failed to create temporary etxdata");
        // Increase the WAL between checkpoints before import (PostgreSQL 15 has max_wal_size, not checkpoint_segments)
        try {
            Files.write(Paths.get(Paths.get(tempEtxdataDir, "etxdb.conf").toString()),
                "max_wal_size = 6GB\nssl = off\n".getBytes(), StandardOpenOption.APPEND);
        } catch (IOException e) {
        }

        // Start etdxb
        this.print.info("Starting temporary etxdata...");
        Process processEtxdb = Etxdb.start(tempEtxdataDir);
        if (processEtxdb == null)
            return this.print.error("Failed to start temporary etxdata.");

        // Import etxdata
        this.print.info("Importing dump file (this may take a while)...");
        try {
            Etxdb.restore(tempEtxdataDir, input);
        } catch (Exception e) {
            Etxdb.stop(tempEtxdataDir, processEtxdb);
            return this.print.error("Failed to import: %s", e.getMessage());
        }

        // Load modules
        loadDatabaseModules();

        // Mask data
        this.print.info("Masking imported etxdata...");
        EtxCore.get().admin().maskAllEtxdata(10000);

        // Export masked data
        this.print.info("Exporting masked etxdata to %s...", output);
        try {
            Etxdb.backup(output, tempEtxdataDir, "plain");
        } catch (Exception e) {
            Etxdb.stop(tempEtxdataDir, processEtxdb);
            return this.print.error("Failed to export masked etxdata: %s.", e.getMessage());
        }

        // Stop etdxb
        Etxdb.stop(tempEtxdataDir, processEtxdb);
        return 0;
    }

    /**
     * Expects "util mask <input.dump> <output>", both relative to ETX_LAUNCH_DIR when set. The
     * first five bytes of the input must match a fixed signature before anything else runs. The
     * output must not exist; the temporary etxdata is removed before and always after, and a
     * failed masking deletes any partial output.
     */
    public int cmd_util_mask_dump(String[] args) {
        String output;
        String input;
        if (ServerUtil.isAbsolute(args[2]))
            input = args[2];
        else {
            final String launchDir = System.getenv("ETX_LAUNCH_DIR");
            input = launchDir != null ? Paths.get(launchDir, args[2]).toString(): args[2];
        }
        try (FileInputStream fileInputStream = new FileInputStream(input)) {
            byte[] MAGIC = {0x50, 0x47, 0x44, 0x4D, 0x50};
            byte[] header = new byte[5];
            if (fileInputStream.read(header) != header.length)
                return this.print.error("Failed to check file type of '%s", input);

            if (!Arrays.equals(header, MAGIC))
                return this.print.error("'%s' is not ETX Server .dump file", input);
        } catch (FileNotFoundException e) {
            return this.print.error("File '%s' not found", input);
        } catch (IOException e) {
            return this.print.error("Exception: %s", e.getMessage());
        }

        if (ServerUtil.isAbsolute(args[3]))
            output = args[3];
        else {
            final String launchDir = System.getenv("ETX_LAUNCH_DIR");
            output = launchDir != null ? Paths.get(launchDir, args[3]).toString(): args[3];
        }

        if (Files.exists(Paths.get(output)))
            return this.print.error("Output file: %s already exists.", output);

        final String tempEtxdataDir = Etxdb.getTempEtxdataDir();

        this.print.info("=============================================");
        this.print.info("ETXDATA Masking utility (requires .dump file)");
        this.print.info("=============================================");
        this.print.info("  Input file: %s", input);
        this.print.info(" Output file: %s", output);
        this.print.info("Temp etxdata: %s", tempEtxdataDir);
        this.print.info("=============================================");

        try {
            try {
                if (Etxdb.isEtxdataDirExists(tempEtxdataDir)) {
                    this.print.info("Removing temporary etxdata...", tempEtxdataDir);
                    if (!Etxdb.delete(tempEtxdataDir))
                        return this.print.error("Failed to delete incomplete temp etxdata: %s", tempEtxdataDir);
                }
                if (maskDumpFile(tempEtxdataDir, input, output) != 0) {
                    Files.deleteIfExists(Paths.get(output));
                    return 1;
                }
            } finally {
                try { FileUtils.deleteDirectory(new File(tempEtxdataDir)); } catch (Exception ignored) { }
            }
        } catch (Exception e) {
            this.print.error("Failed to mask dump: %s", e);
            return 1;
        }
        this.print.info("Created masked etxdata dump file %s successfully.", output);
        return 0;
    }

    /**
     * Dispatches util subcommands; an unknown word or wrong argument count ends in usage and 1.
     * xmx prints only the heap value with no newline and returns 1 with no output when it is
     * invalid, while baseurl prints the base URL with "/etx" removed.
     */
    private int cmd_util(String[] args) {
        if (args.length >= 2) {
            if (args[1].equals("xmx") && args.length == 2) {
                String str = getServerPropertiesSetting("maxJavaHeapSize");
                str = str.substring(str.indexOf("=") + 1);
                if (ServerSettings.javaHeapSizeSettingInvalid(str) != null)
                    return 1;
                System.out.format("%s", str);
                return 0;
            } else if (args[1].equals("baseurl") && args.length == 2) {
                String baseUrl = ServerURL.getBaseURL(readServerSettings(), "", CoreConstants.SCHEME.any);
                System.out.format("%s", baseUrl.replace("/etx",""));
                return 0;
            } else if (args[1].equals("dbshell") && args.length == 2) {
                logger.info("UTIL: dbshell");
                Etxdb.startStandalone(Etxdb.getDeafultEtxdataDir());
                return 0;
            } else if (args[1].equals("collect.etxdb") && args.length == 2) {
                if (!Etxdb.isDatabaseRunning(Etxdb.getDeafultEtxdataDir())) {
                    return ServerUtil.errf("Failed to dump etxdb size info: ETX Server is not running.");
                }

                List<Etxdb.TableSizeInfo> results = Etxdb.dumpTableSizeInfo(Etxdb.getDeafultEtxdataDir());

                ServerUtil.outf(Etxdb.TableSizeInfo.getHeader());
                for (Etxdb.TableSizeInfo table: results) {
                    ServerUtil.outf(table.getDumpStr());
                }
                return 0;
            } else if (args[1].equals("collect.serverstatus") && args.length == 2) {
                dumpServerStatus();
                return 0;
            } else if (args[1].equals("changeserverurl") && args.length == 3) {
                if (isServerMainRunning())
                    return this.print.error("Cannot change Server URL while ETX Server is running. Please stop the ETX Server and try again.");
                final String url = args[2].trim();
                if ((!url.startsWith("http://") && !url.startsWith("https://"))
                    || url.contains("'") || url.endsWith("/"))
                    return this.print.error("Invalid Server URL: %s", url);

                System.out.format("Changing Server URL to '%s'\n", url);
                final String sql = String.format("UPDATE cluster_host SET url='%s' WHERE host='%s'",
                    url, getServerID());
                final String error = Etxdb.processStatementsInStandalone(
                    Etxdb.getDeafultEtxdataDir(), false, sql);
                if (error != null)
                    return this.print.error("Failed to change Server URL: %s", error);
                System.out.format("Server URL changed to '%s' successfully\n", url);
                logger.info("UTIL: Server URL changed to '{}'", url);
                return 0;
            } else if (args[1].equals("changeserveraddress") && args.length == 4) {
                if (isServerMainRunning())
                    return this.print.error("Cannot change Server address while ETX Server is running. Please stop the ETX Server and try again.");
                String error;
                String sql;
                // Both statements replace everything up to " port=" in the stored connection
                // string, so "host=A port=5433 dbname=x" becomes "host=B port=5433 dbname=x".
                // Single quotes are doubled so the values stay inside their SQL literals, and a
                // failure in either statement stops with an error.
                final String serverName = args[2].trim();
                final String ipAddress = args[3].trim();
                final String newAddress = String.format("host=%s", ipAddress);
                // Escape single quotes for the SQL string literals
                final String sqlAddress = newAddress.replace("'", "''");
                final String sqlServerName = serverName.replace("'", "''");
                System.out.format("Changing Server address to '%s'\n", newAddress);
                sql = String.format(
                    "UPDATE bdr.bdr_nodes SET node_local_dsn=regexp_replace(node_local_dsn, '.* port=', '%s port=') WHERE node_name='%s';",
                    sqlAddress, sqlServerName);
                error = Etxdb.processStatementsInStandalone(
                    Etxdb.getDeafultEtxdataDir(), false, sql);
                if (error != null)
                    return this.print.error("Failed to change Server address.\n\tSee ETX Server log file or refer product guide for more information.");
                sql = String.format(
                    "UPDATE bdr.bdr_connections SET conn_dsn=regexp_replace(conn_dsn, '.* port=', '%s port=') WHERE conn_sysid=(SELECT node_sysid FROM bdr.bdr_nodes WHERE node_name='%s');",
                    sqlAddress, sqlServerName);
                error = Etxdb.processStatementsInStandalone(
                    Etxdb.getDeafultEtxdataDir(), false, sql);
                if (error != null)
                    return this.print.error("Failed to change Server address.\n\tSee ETX Server log file or refer product guide for more information.");
                System.out.format("Server address changed to '%s' for Server '%s' successfully\n", newAddress, serverName);
                logger.info("UTIL: Server address changed to '{}' for Server '{}'", newAddress, serverName);
                return 0;
            } else if (args[1].equals("fix") && args.length == 3) {
                // sharing_list_user is the only fix name accepted here; any other name falls
                // through to usage.
                if (args[2].equals("sharing_list_user")) {
                    if (isServerMainRunning())
                        return this.print.error("This fix cannot be applied while ETX Server is running. Please stop the ETX Server and try again.");
                    return cmd_util_fix_sharing_list_user(true);
                }
            } else if (args[1].equals("mask") && args.length == 4) {
                return cmd_util_mask_dump(args);
            }
        }
        showHelp();
        return 1;
    }
}
