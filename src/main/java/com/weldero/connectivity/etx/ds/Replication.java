/*
 * Adds and removes BDR multi-master replication for the local etxdata database. It edits
 * etxdb.conf, gathers local and remote settings from command-line options or console prompts,
 * fetches a join DSN from a remote server over HTTP, and runs BDR SQL to create, join, part and
 * list nodes. The shared replicationSettings map drives prepare, unprepare and isPrepared, so all
 * three agree on which config keys belong to replication. The create and join calls read the
 * Properties keys localnode, localhost, localport and localpass. They advertise a DSN that logs in
 * as etxdbsync with localpass, which is the user and password bdrCommonPrepare sets up, so
 * bdrCommonPrepare must run first. Most methods print errors themselves and report failure as
 * false or null rather than throwing.
 */
package com.weldero.connectivity.etx.ds;

import static com.weldero.connectivity.etx.core.CoreUtils.getResponseMessage;

import static com.weldero.connectivity.etx.utils.ProcUtil.isTcpPortAvailable;
import static com.weldero.connectivity.etx.utils.ServerUtil.errf;
import static com.weldero.connectivity.etx.utils.ServerUtil.outf;

import com.weldero.connectivity.etx.core.daemons.ClusterManager;
import com.weldero.connectivity.etx.core.model.BdrNode;
import com.weldero.connectivity.etx.server.ServerMain;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Console;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;

/**
 * All members are static and callers use the class name; the only mutable state is the shared
 * console Scanner.
 */
public class Replication {

    /**
     * Tables that bdrAdjustAllReplicationSet gives an empty replication set, one SQL call per
     * table in this order.
     */
    private static final List<String> listLocalTables = Arrays.asList(
        "log_data_node",
        "node_info",
        "xsession",
        "xsession_archive",
        "xsession_history",
        "xsession_sharing"
    );

    /**
     * Returns the shared list itself, not a copy; the Arrays.asList list rejects add and remove,
     * but set would change it for every caller.
     */
    public static List<String> getListLocalTables() {
        return listLocalTables;
    }

    /**
     * Keys are what prepare appends as "key = value" lines and what isPrepared and unprepare
     * match. Values are written verbatim, quotes included, except port, whose empty value prepare
     * replaces with its port argument. Collectors.toMap gives no iteration order, so the written
     * order may differ from this listing, and a duplicate key would throw IllegalStateException
     * when the class loads.
     */
    private static final Map<String, String> replicationSettings = Stream.of(new String[][] {
        {"shared_preload_libraries", "'bdr'"},
        {"wal_level", "'logical'"},
        {"track_commit_timestamp", "on"},
        {"max_wal_senders", "10"},
        {"max_replication_slots", "10"},
        {"port", ""},
    }).collect(Collectors.toMap(data -> data[0], data -> data[1]));

    private static final String sqlCreateGist = "CREATE EXTENSION IF NOT EXISTS btree_gist";
    private static final String sqlCreateBdr = "CREATE EXTENSION IF NOT EXISTS bdr";
    private static final String sqlDropEtxdbsync = "DROP USER IF EXISTS etxdbsync";
    /**
     * The password is placed verbatim inside the single-quoted literal.
     */
    private static final String fmtCreateEtxdbsync = "CREATE USER etxdbsync WITH SUPERUSER PASSWORD '%s'";
    /**
     * Placeholders in order: node name, host, port, password. The resulting DSN is what other
     * nodes use to reach this one, as user etxdbsync on database etxdata.
     */
    private static final String fmtBdrCreate = "SELECT bdr.bdr_group_create"
            + "(local_node_name := '%s',"
            + " node_external_dsn := 'host=%s port=%s user=etxdbsync dbname=etxdata password=%s')";
    private static final String sqlBdrWait = "SELECT bdr.bdr_node_join_wait_for_ready()";
    /**
     * Same four placeholders as fmtBdrCreate, plus a fifth: the DSN of the existing node to join
     * through, taken from the remotedsn property.
     */
    private static final String fmtBdrJoin = "SELECT bdr.bdr_group_join"
            + "(local_node_name := '%s',"
            + " node_external_dsn := 'host=%s port=%s user=etxdbsync dbname=etxdata password=%s',"
            + " join_using_dsn := '%s')";
    private static final String fmtBdrPartByName = "SELECT bdr.bdr_part_by_node_names(ARRAY['%s'])";
    /**
     * The placeholder receives the bare SQL literal true or false, not a quoted string.
     */
    private static final String fmtBdrRemoveLocal = "SELECT bdr.remove_bdr_from_local_node(%s)";
    private static final String fmtBdrDeleteNode = "DELETE FROM bdr.bdr_nodes WHERE node_name='%s'";
    private static final String sqlBdrDropBdr = "DROP EXTENSION IF EXISTS bdr";
    private static final String sqlBdrDropGist = "DROP EXTENSION IF EXISTS btree_gist";
    /**
     * One row per BDR node. The slot and the walsender row are matched when the node sysid appears
     * anywhere in the slot name or application name, and the LEFT JOINs keep nodes that have
     * neither, with NULLs. LSN differences are divided by 1024 to give KiB; total_lag casts to
     * BIGINT before dividing, so it is integer division, e.g. 5000 bytes gives 4.
     */
    private static final String sqlSelectNodes = "SELECT n.node_sysid, n.node_timeline, n.node_dboid, n.node_status,"
        + " n.node_name, n.node_local_dsn, n.node_init_from_dsn, n.node_read_only, n.node_seq_id, "
        + "     slot.active, stat.state, stat.backend_start, stat.client_addr, stat.client_port, stat.pid, "
        + "     (pg_wal_lsn_diff(pg_current_wal_insert_lsn(), slot.restart_lsn) / 1024)::BIGINT AS retained, "
        + "     (pg_wal_lsn_diff(pg_current_wal_lsn(), stat.sent_lsn) / 1024)::BIGINT AS pending, "
        + "     (pg_wal_lsn_diff(stat.sent_lsn, stat.write_lsn) / 1024)::BIGINT AS write, "
        + "     (pg_wal_lsn_diff(stat.write_lsn, stat.flush_lsn) / 1024)::BIGINT AS flush, "
        + "     (pg_wal_lsn_diff(stat.flush_lsn, stat.replay_lsn) / 1024)::BIGINT AS replay, "
        + "     (pg_wal_lsn_diff(pg_current_wal_lsn(), stat.replay_lsn))::BIGINT / 1024 AS total_lag, "
        + "     ch.updated, ch.url, ch.version "
        + "     FROM bdr.bdr_nodes AS n "
        + "     LEFT JOIN pg_replication_slots AS slot ON POSITION(n.node_sysid IN slot.slot_name) <> 0 "
        + "     LEFT JOIN pg_stat_replication AS stat ON POSITION(n.node_sysid IN stat.application_name) <> 0"
        + "     LEFT JOIN cluster_host AS ch ON n.node_sysid = ch.host";
    private static final String fmtClusterDeleteHost = "DELETE FROM cluster_host WHERE host='%s'";
    private static final String sqlBdrWaitResync = "SELECT bdr.wait_slot_confirm_lsn(NULL, NULL)";
    /**
     * After String.format, %s becomes the sysid and %% becomes a literal %. For sysid 123 the
     * pattern is 'bdr_123_%', and every matching replication origin is dropped. In LIKE, each _
     * also matches any single character.
     */
    private static final String fmtBdrDeleteRi = "SELECT pg_replication_origin_drop(s.roname) FROM"
            + " (SELECT roname from pg_replication_origin "
            + "     WHERE roname LIKE 'bdr_%s_%%') s";
    /**
     * The '{}' literal is an empty array of set names for the table named by %s.
     */
    private static final String fmtBdrReplicationSet = "SELECT bdr.table_set_replication_sets('%s', '{}')";

    /**
     * Connects on the localport property; a missing or non-numeric value throws
     * NumberFormatException, which is not caught here. btree_gist is created before bdr. The
     * etxdbsync user is dropped and recreated so a repeat run resets its password to localpass.
     * Returns false on the first SQL failure, after printing it.
     */
    public static boolean bdrCommonPrepare(Properties properties) {

        try (Connection conn = Etxdb.getConnection(Integer.parseInt(properties.getProperty("localport")))) {
            try (Statement statement = conn.createStatement()) {
                statement.execute(sqlCreateGist);
                statement.execute(sqlCreateBdr);
                statement.execute(sqlDropEtxdbsync);
                String sqlCreateEtxdbsync = String.format(fmtCreateEtxdbsync, properties.getProperty("localpass"));
                statement.execute(sqlCreateEtxdbsync);
            }
        } catch (SQLException e) {
            errf("%s", Etxdb.getJdbcError(e));
            return false;
        }

        return true;
    }

    /**
     * Formats fmtBdrCreate from localnode, localhost, localport and localpass, and runs it on the
     * localport connection. Returns false and prints the JDBC error on failure.
     */
    public static boolean bdrCreate(Properties properties) {

        try (Connection conn = Etxdb.getConnection(Integer.parseInt(properties.getProperty("localport")))) {
            try (Statement statement = conn.createStatement()) {
                String sqlBdrCreate = String.format(fmtBdrCreate,
                        properties.getProperty("localnode"),
                        properties.getProperty("localhost"),
                        properties.getProperty("localport"),
                        properties.getProperty("localpass")
                );
                statement.execute(sqlBdrCreate);
            }
        } catch (SQLException e) {
            errf("%s", Etxdb.getJdbcError(e));
            return false;
        }

        return true;
    }

    /**
     * Returns 1 when the wait query finishes, -1 when it is cancelled by the query timeout, and 0
     * on any other SQL error. The timeout is in seconds, as JDBC setQueryTimeout defines it, and 0
     * means no limit.
     */
    public static int bdrWaitForReady(Properties properties, int timeout) {

        try (Connection conn = Etxdb.getConnection(Integer.parseInt(properties.getProperty("localport")))) {
            try (Statement statement = conn.createStatement()) {
                statement.setQueryTimeout(timeout);
                statement.execute(sqlBdrWait);
            }
        } catch (SQLException e) {
            // query cancelled because the timeout expired
            if ("57014".equals(e.getSQLState())) {
                return -1;
            }
            errf("\n%s", Etxdb.getJdbcError(e));
            return 0;
        }

        return 1;
    }

    /**
     * Runs on the default connection rather than the localport one, and returns only once the wait
     * query returns or fails.
     */
    public static boolean bdrWaitResync() {

        try (Connection conn = Etxdb.getConnection()) {
            try (Statement statement = conn.createStatement()) {
                statement.execute(sqlBdrWaitResync);
            }
        } catch (SQLException e) {
            errf("%s", Etxdb.getJdbcError(e));
            return false;
        }

        return true;
    }

    /**
     * Like bdrCreate, but also passes the remotedsn property so the local node initializes from
     * that existing node.
     */
    public static boolean bdrJoin(Properties properties) {

        try (Connection conn = Etxdb.getConnection(Integer.parseInt(properties.getProperty("localport")))) {
            try (Statement statement = conn.createStatement()) {
                String sqlBdrJoin = String.format(fmtBdrJoin,
                        properties.getProperty("localnode"),
                        properties.getProperty("localhost"),
                        properties.getProperty("localport"),
                        properties.getProperty("localpass"),
                        properties.getProperty("remotedsn")
                );
                statement.execute(sqlBdrJoin);
            }
        } catch (SQLException e) {
            errf("%s", Etxdb.getJdbcError(e));
            return false;
        }

        return true;
    }

    /**
     * Undoes bdrCommonPrepare in reverse: bdr is dropped before btree_gist, then the etxdbsync
     * user. Uses the caller's Statement and lets SQLException propagate.
     */
    public static void bdrDropAllPrepared(Statement statement) throws SQLException {
        statement.execute(sqlBdrDropBdr);
        statement.execute(sqlBdrDropGist);
        statement.execute(sqlDropEtxdbsync);
    }

    /**
     * Removes BDR from the local node, passing flagForce as the function argument, then drops the
     * extensions and the sync user on the same statement. If the removal call fails, the drops do
     * not run.
     */
    public static boolean bdrRemoveLocalNode(boolean flagForce) {

        try (Connection conn = Etxdb.getConnection()) {
            try (Statement statement = conn.createStatement()) {
                String sqlBdrRemoveLocal = String.format(fmtBdrRemoveLocal, flagForce ? "true" : "false");
                statement.execute(sqlBdrRemoveLocal);
                bdrDropAllPrepared(statement);
            }
        } catch (SQLException e) {
            // P0001 is the SQLSTATE for an error raised from a PL/pgSQL function. This check turns
            // BDR's message about a possibly active node into a hint about --force; any other
            // error is printed as is.
            if (e.getSQLState().equals("P0001") && e.getMessage().contains("ERROR: this BDR node might still be active, not removing")) {
                errf("This ETX Server might still be active, not removing. Use --force option to force removal.");
            } else {
                errf("%s", Etxdb.getJdbcError(e));
            }
            return false;
        }

        return true;
    }

    /**
     * Shared by the name-based wrappers below. It substitutes one value into fmt with quotes
     * doubled, e.g. O'Brien becomes O''Brien, and runs it on the default connection. A null name
     * is passed to String.format, which prints it as the text null. Returns false after printing
     * the error.
     */
    private static boolean sqlExecuteWithName(String fmt, String name) {
        try (Connection conn = Etxdb.getConnection()) {
            try (Statement statement = conn.createStatement()) {
                // escape single quotes so the name stays inside its SQL string literal
                String sql = String.format(fmt, name == null ? null : name.replace("'", "''"));
                statement.execute(sql);
            }
        } catch (SQLException e) {
            errf("%s", Etxdb.getJdbcError(e));
            return false;
        }

        return true;
    }

    public static boolean bdrRemoveRemoteNodeByName(String name) {
        return sqlExecuteWithName(fmtBdrPartByName, name);
    }

    public static boolean bdrDeletePartedNode(String name) {
        return sqlExecuteWithName(fmtBdrDeleteNode, name);
    }

    /**
     * Stops at the first failing table and returns false; tables earlier in the list keep their
     * new replication set.
     */
    public static boolean bdrAdjustAllReplicationSet() {
        for (String table : getListLocalTables()) {
            if (!sqlExecuteWithName(fmtBdrReplicationSet, table)) {
                return false;
            }
        }

        return true;
    }

    public static boolean clusterDeletePartedHost(String sysid) {
        return sqlExecuteWithName(fmtClusterDeleteHost, sysid);
    }

    public static boolean bdrDeleteRplicationIdentifier(String sysid) {
        return sqlExecuteWithName(fmtBdrDeleteRi, sysid);
    }

    /**
     * Linear search returning the first node whose name equals name. Returns null for a null list,
     * no match, or a null name.
     */
    public static BdrNode bdrGetNodeByName(ArrayList<BdrNode> nodes, String name) {
        if (nodes == null) return null;
        for (BdrNode node : nodes) {
            if (node.getName().equals(name)) return node;
        }

        return null;
    }

    /**
     * Same as bdrGetNodeByName but matches on sysid.
     */
    public static BdrNode bdrGetNodeBySysid(ArrayList<BdrNode> nodes, String sysid) {
        if (nodes == null) return null;
        for (BdrNode node : nodes) {
            if (node.getSysid().equals(sysid)) return node;
        }

        return null;
    }

    /**
     * Returns null for a null or empty list, or when no node has that sysid; otherwise returns the
     * node's url, which may itself be null.
     */
    public static String getUrlBySysid(ArrayList<BdrNode> nodes, String sysid) {
        if (nodes == null || nodes.size() == 0) {
            return null;
        }

        BdrNode node = bdrGetNodeBySysid(nodes, sysid);
        if (node == null) {
            return null;
        }

        return node.getUrl();
    }

    /**
     * Queries the database on every call through bdrGetAllNodes; a null list from a query error
     * yields null.
     */
    public static String getUrlBySysid(String sysid) {
        ArrayList<BdrNode> nodes = bdrGetAllNodes();
        return getUrlBySysid(nodes, sysid);
    }

    /**
     * Compares against the identifier of the default data directory, which is looked up again on
     * every call.
     */
    public static boolean bdrIsLocalNode(BdrNode node) {
        return node.getSysid().equals(Etxdb.getDatabaseIdentifier(Etxdb.getDeafultEtxdataDir()));
    }

    /**
     * clientAddr is only filled for nodes whose slot is active, so a remote node counts as
     * connected only with an active slot and a known client address.
     */
    public static boolean bdrIsRemoteAndConnected(BdrNode node) {
        return !node.isLocal() && node.getClientAddr() != null;
    }

    /**
     * Returns true when every other node, matched by sysid, has status "removed". An empty list,
     * or one holding only this node, returns true. "removed" is the status bdrGetAllNodes maps
     * from code k.
     */
    public static boolean bdrIsLastNode(ArrayList<BdrNode> nodes, BdrNode node) {
        int active = 0;

        for (BdrNode n : nodes) {
            if (n.getSysid().equals(node.getSysid())) continue;
            if ("removed".equals(n.getStatus())) continue;
            return false;
        }

        return true;
    }

    /**
     * Scans in list order, which is local first and then by name when the list comes from
     * bdrGetAllNodes. Returns the first remote node that is neither removed nor active; nodes
     * whose status was cleared to null also qualify. Returns null if none is found.
     */
    public static BdrNode bdrGetFirstInactiveNode(ArrayList<BdrNode> nodes) {
        for (BdrNode n : nodes) {
            if (bdrIsLocalNode(n)) continue;
            if ("removed".equals(n.getStatus())) continue;
            if (n.isActive()) continue;
            return n;
        }

        return null;
    }

    public static boolean bdrIsPartedNode(BdrNode node) {
        return "removed".equals(node.getStatus());
    }

    public static ArrayList<BdrNode> bdrGetAllNodes() {
        return bdrGetAllNodes(Etxdb.getDeafultEtxdataDir());
    }

    /**
     * Returns an empty list when BDR is not in shared_preload_libraries, or when the BDR schema or
     * table does not exist. Returns null on any other SQL error. The enabled check reads the
     * default data directory, while the connection port comes from etxdataDir.
     */
    public static ArrayList<BdrNode> bdrGetAllNodes(String etxdataDir) {

        ArrayList<BdrNode> nodes = new ArrayList<BdrNode>();

        if (!isBdrEnabled(Etxdb.getDeafultEtxdataDir())) {
            return nodes;
        }

        try (Connection conn = Etxdb.getConnection(Etxdb.getPort(etxdataDir))) {
            try (Statement statement = conn.createStatement()) {
                statement.execute(sqlSelectNodes);
                try (ResultSet rs = statement.getResultSet()) {
                    while (rs.next()) {
                        BdrNode node = new BdrNode();
                        node.setSysid(rs.getString("node_sysid"));
                        // The local database identifier is looked up again for each row.
                        node.setLocal(Etxdb.getDatabaseIdentifier(Etxdb.getDeafultEtxdataDir()).equals(node.getSysid()));
                        node.setTimeline(rs.getInt("node_timeline"));
                        node.setDboid(rs.getInt("node_dboid"));
                        String status = rs.getString("node_status");
                        // Maps BDR's one-letter node_status codes to readable words; an unexpected
                        // code is kept, e.g. x becomes "unknown (x)".
                        switch (status) {
                            case "r":
                                node.setStatus("ready");
                                break;
                            case "b":
                                node.setStatus("starting");
                                break;
                            case "i":
                                node.setStatus("initializing");
                                break;
                            case "c":
                                node.setStatus("updating");
                                break;
                            case "o":
                                node.setStatus("waiting");
                                break;
                            case "k":
                                node.setStatus("removed");
                                break;
                            default:
                                node.setStatus("unknown (" + status + ")");
                                break;
                        }
                        node.setName(rs.getString("node_name"));
                        node.setLocalDsn(rs.getString("node_local_dsn"));
                        node.setInitFromDsn(rs.getString("node_init_from_dsn"));
                        node.setReadOnly(rs.getBoolean("node_read_only"));
                        node.setSeqId(rs.getInt("node_seq_id"));
                        // BIGINT KiB values are read with getInt; a SQL NULL, such as a missing
                        // slot, reads as 0 under JDBC.
                        node.setRetained(rs.getInt("retained"));
                        node.setActive(rs.getBoolean("active"));
                        // The connection columns come from the pg_stat_replication join and are
                        // only read when the slot is active; otherwise they keep BdrNode's
                        // defaults.
                        if (node.isActive()) {
                            node.setState(rs.getString("state"));
                            node.setPid(rs.getInt("pid"));
                            node.setBackendStart(rs.getTimestamp("backend_start"));
                            node.setClientAddr(rs.getString("client_addr"));
                            node.setClientPort(rs.getInt("client_port"));
                            node.setPending(rs.getInt("pending"));
                            node.setWrite(rs.getInt("write"));
                            node.setFlush(rs.getInt("flush"));
                            node.setReplay(rs.getInt("replay"));
                            node.setTotalLag(rs.getInt("total_lag"));
                        } else {
                            if (!node.isLocal()) {
                                if ("ready".equals(node.getStatus())) {
                                    // inactive remote node reported as ready: clear its status
                                    node.setStatus(null);
                                }
                            }
                        }
                        node.setUpdated(rs.getTimestamp("updated"));
                        node.setUrl(rs.getString("url"));
                        node.setVersion(rs.getString("version"));

                        String[] parts = node.getLocalDsn().split(" ");
                        if (parts.length > 2) {
                            node.setLocalAddr(parts[0].split("=")[1]);
                            node.setLocalPort(Integer.valueOf(parts[1].split("=")[1]));
                        }

                        // The master flag is set only when a ClusterManager instance exists;
                        // otherwise it keeps its default.
                        ClusterManager clusterManager = ClusterManager.getInstance();
                        if (clusterManager != null) {
                            node.setMaster(node.getSysid().equals(clusterManager.getCurrentMasterServerId()));
                        }

                        nodes.add(node);
                    }
                }
            }
        } catch (SQLException e) {
            // 42P01 (undefined_table) and 3F000 (invalid_schema_name) mean the BDR catalog is not
            // there, which is reported as no nodes rather than as an error.
            if (!e.getSQLState().equals("42P01") && !e.getSQLState().equals("3F000")) {
                errf("%s", Etxdb.getJdbcError(e));
                return null;
            } else {
                return nodes;
            }
        }

        // Puts the local node first, then sorts the rest by name.
        Collections.sort(nodes, (a, b) -> {
            if (a.isLocal()) return -1;
            if (b.isLocal()) return 1;
            return a.getName().compareTo(b.getName());
        });

        return nodes;
    }

    /**
     * A single Scanner on System.in is shared by every prompt, because separate Scanners would
     * each buffer input away from the others.
     */
    private static final Scanner inputScanner = new Scanner(System.in);

    /**
     * The default is shown in brackets only on the first attempt (retry 0) and only when it is
     * non-empty, but an empty answer returns def on every attempt. For example, getInput("Port",
     * "5610", 0) prints "Port [5610]: ", and pressing Enter returns "5610". nextLine throws
     * NoSuchElementException when input has ended.
     */
    private static String getInput(String prompt, String def, int retry) {
        Scanner scanner = inputScanner;
        if (!def.isEmpty() && retry == 0) {
            System.out.format("%s [%s]: ", prompt, def);
        } else {
            System.out.format("%s: ", prompt);
        }
        String ans = scanner.nextLine();
        return ans.isEmpty() ? def: ans;
    }

    /**
     * Returns the address the local host name resolves to, or an empty string when resolution
     * fails.
     */
    public static String getLocalIP() {
        String ip = null;
        try {
            ip = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
        }

        if (StringUtils.isEmpty(ip)) {
            return "";
        }

        return ip;
    }

    /**
     * 20 random characters, letters only with no digits, drawn with SecureRandom.
     */
    public static String generatePassword() {
        return RandomStringUtils.random(20, 0, 0, true, false, null, new SecureRandom());
    }

    /**
     * Prompts for host, then port, then node name, repeating each prompt until validateOptions
     * accepts the whole property set. Because each check validates every field, the fields not yet
     * prompted for must already hold acceptable values, as parseOptions sets in interactive mode.
     */
    public static void inputLocalSettings(Properties properties) {

        String port = properties.getProperty("localport");
        String host = getLocalIP();
        int host_retry = 0;
        int port_retry = 0;
        int node_retry = 0;
        String error;

        while (true) {
            host = getInput("Enter IP address of this ETX server in ETX Server cluster", host, host_retry++);
            properties.setProperty("localhost", host);
            error = validateOptions(properties);
            if (error == null) break;
            errf("%s. Please try again.", error);
        }

        while (true) {
            port = getInput("Enter TCP listen port number of this ETX server in ETX Server cluster", port, port_retry++);
            properties.setProperty("localport", port);
            error = validateOptions(properties);
            if (error == null) break;
            errf("%s. Please try again.", error);
        }

        // The suggested name is built from the port just chosen, e.g. host name srv1 and port 5610
        // give srv1_5610.
        String node = ServerMain.getInstance().getServerHostname() + "_" + port;

        while (true) {
            node = getInput("Enter name of this ETX server in ETX Server cluster", node, node_retry++);
            properties.setProperty("localnode", node);
            error = validateOptions(properties);
            if (error == null) break;
            errf("%s. Please try again.", error);
        }
    }

    /**
     * Asks a remote server for its cluster DSN and returns the first line of a text/plain reply.
     * Returns null on a bad URL, a non-200 status, another content type, or an I/O error; every
     * error path prints a message first.
     */
    public static String getRemoteDsn(String baseUrl, String pass, String localnode) {
        String remoteDsn = null;
        HttpURLConnection http_conn = null;
        URI uri = null;
        int port = -1;

        try {

            uri = new URI(baseUrl);
            if (uri.getPath() == null || !uri.getPath().isEmpty()) {
                throw new MalformedURLException();
            }
            String fullUrl = uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort() + "/etx/control.cmd?action=clusterdsn&localnode=" + localnode + "&version=" + ServerMain.getInstance().getVersionString();
            URL request_url = new URL(fullUrl);

            // The port is only used in error messages: the explicit port, or the scheme's default
            // when none is given, e.g. 443 for https.
            port = uri.getPort() == -1 ? request_url.getDefaultPort() : uri.getPort();

            outf("Connecting to %s...", baseUrl);
            http_conn = (HttpURLConnection) request_url.openConnection();
            http_conn.setConnectTimeout(10000);
            http_conn.setReadTimeout(10000);
            // Redirects are not followed, so a 3xx reply fails the 200 check below.
            http_conn.setInstanceFollowRedirects(false);
            // Basic authentication with the fixed account name etxadmin and the given password;
            // the credentials are encoded with the platform charset.
            String userCredentials = "etxadmin:" + pass;
            String basicAuth = "Basic " + new String(Base64.getEncoder().encode(userCredentials.getBytes()));
            http_conn.setRequestProperty("Authorization", basicAuth);
            if (http_conn.getResponseCode() != 200) {
                errf("Remote ETX Server returned error: %d: %s", http_conn.getResponseCode(), getResponseMessage(http_conn));
                return null;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(http_conn.getInputStream()));
            String contentType = http_conn.getContentType();
            if (contentType != null && contentType.contains("text/plain")) {
                remoteDsn = in.readLine();
            }
            in.close();
        } catch (URISyntaxException | MalformedURLException e) {
            errf("Invalid URL entered. Please enter a correct base URL (Example: https://hostname:port)");
            return null;
        } catch (IOException e) {
            String message = e.getMessage();
            String error = message;
            // Only connection failures get friendlier wording; other I/O errors are printed with
            // their own message. The path then falls through and returns null.
            if (e instanceof ConnectException) {
                if (message == null) {
                    error = "Connection error";
                } else if (message.contains("refused")) {
                    error = "Connection refused: Is ETX Server running on port " + port + " from " + uri.getHost() + "?";
                } else if (message.contains("time")) {
                    error = "Connection timeout";
                }
            }
            errf("Cannot read cluster setup info from the remote ETX Server: %s", error);
        } finally {
            if (http_conn != null) {
                http_conn.disconnect();
            }
        }

        return remoteDsn;
    }

    /**
     * Loops until getRemoteDsn returns a non-empty DSN and returns it; there is no other way out
     * of the loop. The password is read without echo when a console is present; otherwise it is
     * read as a plain line. The URL is stored in properties, but the password is not.
     */
    public static String inputAndGetRemoteSettings(Properties properties) {
        String baseUrl = "";
        String pass = "";
        int baseUrl_retry = 0;
        int pass_retry = 0;
        Console console = System.console();
        String reply;

        while (true) {
            baseUrl = getInput("Enter remote ETX Server URL", baseUrl, baseUrl_retry++);
            properties.setProperty("remoteurl", baseUrl);
            if (console == null) {
                pass = getInput("Enter the password of the built-in ETX Server administration account of the remote ETX Server", pass, pass_retry++);
            } else {
                char[] password = console.readPassword("Enter the password of the built-in ETX Server administration account of the remote ETX Server: ");
                pass = String.valueOf(password);
            }
            reply = getRemoteDsn(baseUrl, pass, properties.getProperty("localnode"));
            if (!(reply == null || reply.isEmpty())) break;
        }

        return reply;
    }

    /**
     * True as soon as any line splits on " = " into exactly two parts whose key is in
     * replicationSettings, port included. Lines spaced differently, such as port=5610, do not
     * count. A missing or unreadable file prints a message and returns false.
     */
    public static boolean isPrepared(String etxdataDir) {
        String confFile = Paths.get(etxdataDir, "etxdb.conf").toString();
        String line;
        boolean found = false;

        try (BufferedReader br = new BufferedReader(new FileReader(confFile))) {
            while ((line = br.readLine()) != null) {
                String[] splitted = line.split(" = ");
                if (splitted.length != 2) continue;
                if (replicationSettings.containsKey(splitted[0])) {
                    found = true;
                    break;
                }
            }
        } catch (IOException e) {
            outf("Failed to check replication settings. %s\n", e.getMessage());
            return false;
        }

        return found;
    }

    /**
     * True when a "shared_preload_libraries = ..." line has a value containing bdr anywhere. It
     * uses the same " = " splitting and the same false-on-IOException rule as isPrepared.
     */
    public static boolean isBdrEnabled(String etxdataDir) {
        String confFile = Paths.get(etxdataDir, "etxdb.conf").toString();
        String line;
        boolean found = false;

        try (BufferedReader br = new BufferedReader(new FileReader(confFile))) {
            while ((line = br.readLine()) != null) {
                String[] splitted = line.split(" = ");
                if (splitted.length != 2) continue;
                if ("shared_preload_libraries".equals(splitted[0]) && splitted[1].contains("bdr")) {
                    found = true;
                    break;
                }
            }
        } catch (IOException e) {
            outf("Failed to check replication settings. %s\n", e.getMessage());
            return false;
        }

        return found;
    }

    /**
     * Returns the message for the first failed check, or null when every check passes. The order
     * is: host, port, node name, then remote settings.
     */
    public static String validateOptions(Properties properties) {
        String localhost = properties.getProperty("localhost");
        String localport = properties.getProperty("localport");
        String localnode = properties.getProperty("localnode");

        // InetAddressValidator accepts only IPv4 or IPv6 literals, so host names are rejected
        // before the lookup; the lookup then rejects loopback addresses such as 127.0.0.1.
        if (!InetAddressValidator.getInstance().isValid(localhost)) {
            return "Invalid IP address";
        } else {
            try {
                InetAddress inetAddress = InetAddress.getByName(localhost);
                if (inetAddress.isLoopbackAddress()) {
                    return "Loopback address is not supported";
                }
            } catch (UnknownHostException e) {
                return "Invalid IP address (" + e.getMessage() + ")";
            }
        }

        try {
            // A null or non-numeric port throws NumberFormatException, which is reported like an
            // out-of-range port; only 1 to 65535 passes.
            int portNumber = Integer.valueOf(localport);
            if (portNumber < 1 || portNumber > 65535) {
                return "Invalid TCP port number";
            }
        } catch (NumberFormatException e) {
            return "Invalid TCP port number";
        }

        if (StringUtils.isEmpty(localnode)) {
            return "Invalid server name";
        }

        if (!localnode.matches("^[a-zA-Z0-9_-]+$")) {
            return "Invalid server name (Only letters, digits, '-' and '_' characters are allowed)";
        }

        // The remote URL and password are required only for a non-interactive join; in interactive
        // mode they are prompted for later.
        if (properties.getProperty("dsn_required") != null) {
            if (properties.getProperty("interactive") == null) {
                String remoteurl = properties.getProperty("remoteurl");
                String remotepass = properties.getProperty("remotepass");
                if (StringUtils.isEmpty(remoteurl)) {
                    return "Invalid remote ETX Server base URL";
                } else if (StringUtils.isEmpty(remotepass)) {
                    return "Password is empty";
                }
            }
        }

        return null;
    }

    /**
     * args[1] must be create or join, and args[0] is not read; fewer than two arguments throws
     * ArrayIndexOutOfBoundsException. Each flag consumes the next argument, a repeated flag
     * overwrites the earlier value, and -r and -a are accepted only for join. Any unknown flag or
     * missing value returns null.
     */
    public static Properties parseOptions(String[] args) {
        Properties properties = new Properties();
        boolean dsn_required;

        if (args[1].equals("create")) {
            dsn_required = false;
        } else if (args[1].equals("join")) {
            dsn_required = true;
            properties.setProperty("dsn_required", "1");
        } else {
            return null;
        }

        for (int i = 2; i < args.length; i++) {
            switch (args[i]) {
                case "-h":
                    if (i + 1 >= args.length) return null;
                    properties.setProperty("localhost", args[++i]);
                    break;
                case "-p":
                    if (i + 1 >= args.length) return null;
                    properties.setProperty("localport", args[++i]);
                    break;
                case "-n":
                    if (i + 1 >= args.length) return null;
                    properties.setProperty("localnode", args[++i]);
                    break;
                case "-r":
                    if (i + 1 >= args.length || !dsn_required) return null;
                    properties.setProperty("remoteurl", args[++i]);
                    break;
                case "-a":
                    if (i + 1 >= args.length || !dsn_required) return null;
                    properties.setProperty("remotepass", args[++i]);
                    break;
                default:
                    return null;
            }
        }

        if (properties.getProperty("localhost") == null &&
            properties.getProperty("localport") == null &&
            properties.getProperty("localnode") == null &&
            properties.getProperty("remoteurl") == null &&
            properties.getProperty("remotepass") == null
        ) {
            // no options provided: use default values and switch to interactive mode
            properties.setProperty("localhost", getLocalIP());
            properties.setProperty("localport", "5610");
            properties.setProperty("localnode", ServerMain.getInstance().getServerHostname() + "_" + properties.getProperty("localport"));
            if (dsn_required) {
                properties.setProperty("remoteurl", "");
                properties.setProperty("remotepass", "");
            }
            properties.setProperty("interactive", "1");
        } else if (properties.getProperty("localhost") != null &&
                   properties.getProperty("localport") != null &&
                   properties.getProperty("localnode") != null
        ) {
            // For join, both remote options are required; for create, neither may appear.
            if (dsn_required) {
                if (properties.getProperty("remoteurl") == null || properties.getProperty("remotepass") == null) return null;
            } else {
                if (properties.getProperty("remoteurl") != null || properties.getProperty("remotepass") != null) return null;
            }
        } else {
            return null;
        }

        return properties;
    }

    /**
     * Appends the replication settings through a copy of etxdb.conf. The steps are: check that the
     * port is free, copy the file to .tmp, append to the copy, copy it back over the original,
     * then delete .tmp. Files.copy without REPLACE_EXISTING fails if a .tmp file is already there.
     * This method does not check whether the settings are already present.
     */
    public static boolean prepare(String etxdataDir, int port) {
        String confFile = Paths.get(etxdataDir, "etxdb.conf").toString();
        String confFileTmp = confFile + ".tmp";

        outf("Updating etxdb configuration settings for replication...");

        if (!isTcpPortAvailable(port)) {
            errf("TCP port '" + port + "' is not available");
            return false;
        }

        try {
            Files.copy(new File(confFile).toPath(), new File(confFileTmp).toPath());
        } catch (IOException e) {
            errf("Failed to create a temporary configuration file. %s", e.getMessage());
            return false;
        }

        // FileWriter's true flag opens the copy for appending, so the existing settings stay and
        // the new lines go after them.
        try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(confFileTmp, true)))) {
            for (Map.Entry<String, String> entry : replicationSettings.entrySet()) {
                String value = entry.getValue();
                if (entry.getKey().equals("port")) {
                    value = String.valueOf(port);
                }
                out.println(entry.getKey() + " = " + value);
            }
        } catch (IOException e) {
            // If the append fails, the original file is untouched; only the temporary copy is
            // removed.
            errf("Failed to add replication settings. %s", e.getMessage());
            try {
                Files.delete(new File(confFileTmp).toPath());
            } catch (IOException e2) {
                errf("Failed remove temporary configuration file %s. %s", confFileTmp, e2.getMessage());
            }
            return false;
        }

        try {
            // If this copy fails, the original may be unchanged or partly replaced, and the .tmp
            // file is left in place.
            Files.copy(new File(confFileTmp).toPath(), new File(confFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            errf("Failed to create a new configuration file %s. %s", confFileTmp, e.getMessage());
            return false;
        }

        try {
            Files.delete(new File(confFileTmp).toPath());
        } catch (IOException e) {
            errf("Failed remove temporary configuration file %s. %s", confFileTmp, e.getMessage());
        }

        return true;
    }

    /**
     * Removes every "key = value" line whose key is in replicationSettings, including any port
     * line, whether or not prepare wrote it. The original is first copied to .tmp as a backup,
     * then rewritten from that backup. Refuses to run unless isPrepared finds at least one such
     * line.
     */
    public static boolean unprepare(String etxdataDir) {
        String confFile = Paths.get(etxdataDir, "etxdb.conf").toString();
        String confFileTmp = confFile + ".tmp";

        outf("Removing replication settings from etxdb configuration settings...\n");

        if (!isPrepared(etxdataDir)) {
            errf("Replication settings is not enabled or failed to read.");
            return false;
        }

        try {
            Files.copy(new File(confFile).toPath(), new File(confFileTmp).toPath());
        } catch (IOException e) {
            errf("Failed to create a temporary configuration file. %s", e.getMessage());
            return false;
        }

        String line;

        // The writer truncates etxdb.conf while the reader reads the backup, so the backup must
        // exist before this block.
        try (
            BufferedReader br = new BufferedReader(new FileReader(confFileTmp));
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(confFile, false)))
        ) {
            while ((line = br.readLine()) != null) {
                String[] splitted = line.split(" = ");
                if (splitted.length == 2) {
                    if (replicationSettings.containsKey(splitted[0])) {
                        continue;
                    }
                }
                out.println(line);
            }
        } catch (IOException e) {
            // On a write failure, etxdb.conf is restored from the backup. If the restore fails,
            // the backup is kept and false is returned, so the original content survives in the
            // .tmp file.
            errf("Failed to remove replication settings. %s", e.getMessage());
            try {
                Files.copy(new File(confFileTmp).toPath(), new File(confFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e2) {
                errf("Failed to restore configuration file %s from %s. %s", confFile, confFileTmp, e2.getMessage());
                return false;
            }
            try {
                Files.delete(new File(confFileTmp).toPath());
            } catch (IOException e2) {
                errf("Failed remove temporary configuration file %s. %s", confFileTmp, e2.getMessage());
            }
            return false;
        }

        try {
            Files.delete(new File(confFileTmp).toPath());
        } catch (IOException e) {
            errf("Failed remove temporary configuration file %s. %s", confFileTmp, e.getMessage());
        }

        return true;
    }

}
