// A stand-in node for the server's TXPM client (libs/txpm/**), written from that client's encoders and decoders: it listens on
// 127.0.0.1:PORT, switches to TLS on StartSsl, hands out a registration token, checks ServerAuth against it, keeps the config
// SetConfig sends, the event subscriptions and its sessions, and answers from that state.
// Run: java stubs/StandinNode.java PORT [DIR]. DIR (default: the temp dir's standin-node-PORT) holds node.p12, its key made with
// keytool at first start, and trust.p12, its certificate, which the server must trust:
// ETX_JAVA_OPTS="-Djavax.net.ssl.trustStore=DIR/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit".
// DIR is also the node's home (reported as /opt/standin-node): logs/ (its own log), crashreports/, runtime/packages/ (deployed
// runtimes), apps (what ScanLaunch finds: "name,path,arguments,workDir" lines), users (PAM/Native sign-in: "login:password" lines).
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class StandinNode {
    // reply codes (TXPMConstants.ReplyCode ordinals)
    static final int SUCCESS = 0, UNKNOWN_MESSAGE = 1, INVALID_AUTH_DATA = 22, ALREADY_REGISTERED = 40, NOT_REGISTERED = 41;
    static final int AUTH_FAILED = 14, INVALID_PATH = 27, DEPLOY_FAILED = 28, PACKAGE_EXIST = 29;
    static final String PASS = "changeit";
    /** Columns of the xsession table this node reports (TXPMNodeDataAdapter.populateXSession reads them by name). */
    static final List<String> XSESSION_COLUMNS = List.of("XSESSION_ID", "OWNER_ID", "OWNER_NAME", "XAPP_ID", "XAPP_NAME",
            "DISPLAY_NUMBER", "STATE", "VERSION", "SHARING_STATE", "SHARING_CONTROL", "SUSPEND_DESC", "SUSPEND_USERNAME",
            "SUSPEND_REMOTE_IP", "END_STATE", "TIME_START", "TIME_END", "TIME_LAST_SUSPEND", "UPDATED");

    static SSLContext tls;
    /** The node's own files (DIR), seen by the server under home_dir HOME: logs/, crashreports/, runtime/packages/, apps, users. */
    static Path dir;
    static final String HOME = "/opt/standin-node";
    static final String ALL_USERS = "1e8dc82a-596f-623c-8bc5-a00200000001";
    static volatile String siteId;
    static volatile String token;
    static final Map<String, String> config = new ConcurrentHashMap<>();
    /** Open connections by the event types they subscribed to (SubscribeEvents flag: 1 xsession, 2 health, 3 log). */
    static final Map<Conn, Set<Integer>> subscriptions = new ConcurrentHashMap<>();
    /** Sessions by id, each a map of XSESSION_COLUMNS to values. */
    static final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        dir = Path.of(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir") + "/standin-node-" + port).toAbsolutePath().normalize();
        tls = tlsContext(dir);
        for (String d : List.of("logs", "crashreports", "runtime/packages")) {
            Files.createDirectories(dir.resolve(d));
        }
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            log("listening on 127.0.0.1:" + port + ", trust store " + dir.resolve("trust.p12"));
            while (true) {
                Conn c = new Conn(server.accept());
                new Thread(c::run).start();
            }
        }
    }

    /** Makes node.p12 (key) and trust.p12 (its certificate) with keytool when missing. */
    static SSLContext tlsContext(Path dir) throws Exception {
        Path ks = dir.resolve("node.p12"), ts = dir.resolve("trust.p12"), crt = dir.resolve("node.crt");
        if (!Files.exists(ts)) {
            Files.createDirectories(dir);
            String kt = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            keytool(kt, "-genkeypair", "-alias", "node", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", ks.toString(),
                    "-storetype", "PKCS12", "-storepass", PASS);
            keytool(kt, "-exportcert", "-alias", "node", "-keystore", ks.toString(), "-storepass", PASS, "-file", crt.toString());
            keytool(kt, "-importcert", "-noprompt", "-alias", "node", "-file", crt.toString(), "-keystore", ts.toString(),
                    "-storetype", "PKCS12", "-storepass", PASS);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks.toFile())) {
            store.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static void keytool(String... cmd) throws Exception {
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
            throw new IOException("keytool failed: " + Arrays.toString(cmd));
        }
    }

    /** Prints the line and appends it to the node's log file DIR/logs/standin-node.log. */
    static synchronized void log(String s) {
        System.out.println("[standin-node] " + s);
        System.out.flush();
        try {
            Files.createDirectories(dir.resolve("logs"));
            Files.writeString(dir.resolve("logs/standin-node.log"), Conn.now() + " " + s + "\n", StandardCharsets.UTF_8,
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.out.println("[standin-node] log file: " + e);
        }
    }

    /** One server connection: reads 'T' 'Q' requests and answers them through dispatch. */
    static class Conn {
        Socket socket;
        DataInputStream in;
        OutputStream out;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        void run() {
            log("connection from " + socket.getRemoteSocketAddress());
            try {
                while (true) {
                    byte[] head = in.readNBytes(12);
                    if (head.length < 12) {
                        break;
                    }
                    DataInputStream h = new DataInputStream(new ByteArrayInputStream(head));
                    int magic = h.readByte(), type = h.readByte(), op = h.readByte() & 0xFF, flag = h.readByte() & 0xFF;
                    int reqId = h.readInt(), len = h.readInt() - 12;
                    if (magic != 'T' || type != 'Q') {
                        throw new IOException("bad prologue " + magic + "," + type);
                    }
                    dispatch(op, flag, reqId, new DataInputStream(new ByteArrayInputStream(in.readNBytes(len))));
                }
            } catch (Exception e) {
                log("connection error: " + e);
            } finally {
                subscriptions.remove(this);
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                log("connection closed");
            }
        }

        /** One method per command (op numbers as the client's TXPM* command classes write them). */
        void dispatch(int op, int flag, int reqId, DataInputStream p) throws Exception {
            switch (op) {
                case 16: reply(reqId, SUCCESS, null); break; // NOP
                case 27: startSsl(reqId); break;
                case 42: register(reqId, p); break;
                case 26: serverAuth(reqId, p); break;
                case 39: setConfig(reqId, p); break;
                case 32: serverReport(reqId, flag); break;
                case 41: subscribeEvents(reqId, flag, p); break;
                case 29: getDirectoryList(reqId, flag, p); break;
                case 43: getFile(reqId, flag, p); break;
                case 28: deployPackage(reqId, flag, p); break;
                case 37: undeployPackage(reqId, flag, p); break;
                case 40: scanLaunch(reqId, flag, p); break;
                case 20: authenticate(reqId, flag, p); break;
                case 17: launchXApp(reqId, flag, p); break;
                case 19: launchXStart(reqId, flag, p); break;
                case 24: suspend(reqId, flag, p); break;
                case 25: terminate(reqId, flag, p); break;
                case 22: getScreenshot(reqId, flag, p); break;
                case 23: proxyAddToken(reqId, flag, p); break;
                case 33: shareControl(reqId, flag, p); break;
                case 34: joinConfirm(reqId, flag, p); break;
                case 35: sendMessage(reqId, flag, p); break;
                case 36: changeSettings(reqId, flag, p); break;
                default:
                    log("unknown op " + op + " (flag " + flag + ")");
                    reply(reqId, UNKNOWN_MESSAGE, payload(o -> pstring(o, "unknown op " + op)));
            }
        }

        void startSsl(int reqId) throws IOException {
            reply(reqId, SUCCESS, null);
            SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, true);
            ssl.setUseClientMode(false);
            ssl.startHandshake();
            socket = ssl;
            in = new DataInputStream(ssl.getInputStream());
            out = ssl.getOutputStream();
            log("TLS started: " + ssl.getSession().getProtocol() + " " + ssl.getSession().getCipherSuite());
        }

        /** Register: PString siteId -> token; a node registered with another site refuses. */
        void register(int reqId, DataInputStream p) throws IOException {
            String site = readPString(p);
            if (token != null && !site.equals(siteId)) {
                log("Register from site " + site + " refused: registered with " + siteId);
                reply(reqId, ALREADY_REGISTERED, null);
                return;
            }
            siteId = site;
            token = UUID.randomUUID().toString();
            log("Register: site " + site + ", token " + token);
            reply(reqId, SUCCESS, payload(o -> pstring(o, token)));
        }

        /** ServerAuth: PBinary SHA-256(token + the salt text the client appends), PString siteId. */
        void serverAuth(int reqId, DataInputStream p) throws Exception {
            byte[] digest = p.readNBytes(p.readInt());
            String site = readPString(p);
            if (token == null) {
                log("ServerAuth: not registered");
                reply(reqId, NOT_REGISTERED, null);
                return;
            }
            byte[] expected = MessageDigest.getInstance("SHA-256").digest((token + "<AUTH_SALT>").getBytes(StandardCharsets.UTF_8));
            boolean ok = site.equals(siteId) && MessageDigest.isEqual(expected, digest);
            log("ServerAuth from site " + site + (ok ? ": accepted" : ": refused"));
            reply(reqId, ok ? SUCCESS : INVALID_AUTH_DATA, null);
        }

        /** SetConfig: int n, PString header "Key,Value", n PString lines "key,value". */
        void setConfig(int reqId, DataInputStream p) throws IOException {
            int n = p.readInt();
            readPString(p);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < n; i++) {
                List<String> kv = csvSplit(readPString(p));
                String value = kv.size() > 1 ? kv.get(1) : "";
                config.put(kv.get(0), value);
                sb.append(' ').append(kv.get(0)).append('=').append(value);
            }
            log("SetConfig:" + sb);
            reply(reqId, SUCCESS, null);
        }

        /** ServerReport (flag 3, node): int n, PString "Key,Value", n rows "key,value". */
        void serverReport(int reqId, int flag) throws IOException {
            Map<String, String> r = new LinkedHashMap<>();
            r.put("platform", "linux-x64");
            r.put("os", "Stand-in Linux");
            r.put("home_dir", HOME);
            r.put("version_etxpm", "99.0.0");
            r.put("version_etxscan", "99.0.0");
            r.put("version_etxauth", "99.0.0");
            r.put("pm_apilevel", "4");
            r.put("proxy_apilevel", "0");
            r.put("ConnectionNodeID", token);
            log("ServerReport flag " + flag);
            reply(reqId, SUCCESS, payload(o -> {
                o.writeInt(r.size());
                pstring(o, "Key,Value");
                for (Map.Entry<String, String> e : r.entrySet()) {
                    pstring(o, csv(List.of(e.getKey(), e.getValue())));
                }
            }));
        }

        /** SubscribeEvents: flag = type, PString lastId, PString purge date; replies long table count then the tables. */
        void subscribeEvents(int reqId, int flag, DataInputStream p) throws IOException {
            String lastId = readPString(p);
            subscriptions.computeIfAbsent(this, k -> ConcurrentHashMap.newKeySet()).add(flag);
            log("SubscribeEvents " + flag + " after " + lastId);
            reply(reqId, SUCCESS, payload(o -> {
                if (flag == 1) {
                    o.writeLong(1);
                    dbData(o, "xsession", XSESSION_COLUMNS, new ArrayList<>(sessions.values()));
                } else {
                    o.writeLong(0);
                }
            }));
        }

        /** LaunchXApp: PString runtime version, PString "userId/login", PBinary profile JSON, PString session id; starts the session. */
        void launchXApp(int reqId, int flag, DataInputStream p) throws IOException {
            String version = readPString(p), owner = readPString(p);
            String json = new String(p.readNBytes(p.readInt()), StandardCharsets.UTF_8);
            String sid = readPString(p);
            Map<String, String> s = new ConcurrentHashMap<>();
            s.put("XSESSION_ID", sid);
            s.put("OWNER_ID", owner.substring(0, owner.indexOf('/')));
            s.put("OWNER_NAME", owner.substring(owner.indexOf('/') + 1));
            s.put("XAPP_ID", jsonString(json, "XAppID"));
            s.put("XAPP_NAME", jsonString(json, "XAppName"));
            s.put("DISPLAY_NUMBER", "" + freeDisplay());
            s.put("STATE", "1");
            s.put("VERSION", version);
            s.put("SHARING_STATE", "0");
            s.put("TIME_START", now());
            s.put("UPDATED", s.get("TIME_START"));
            sessions.put(sid, s);
            log("LaunchXApp " + sid + " for " + owner + " on display " + s.get("DISPLAY_NUMBER"));
            reply(reqId, SUCCESS, null);
            sessionEvent(2, s, XSESSION_COLUMNS);
        }

        /** LaunchXStart: PString session id, PString file name, PBinary xstart config, kept with the session. */
        void launchXStart(int reqId, int flag, DataInputStream p) throws IOException {
            Map<String, String> s = session(reqId, readPString(p));
            String file = readPString(p);
            String config = new String(p.readNBytes(p.readInt()), StandardCharsets.UTF_8);
            if (s != null) {
                s.put("XSTART " + file, config);
                log("LaunchXStart " + file + " in " + s.get("XSESSION_ID"));
                reply(reqId, SUCCESS, null);
            }
        }

        /** Suspend: PString session id, byte (0 by the owner), PString user, PString ip, PString description. */
        void suspend(int reqId, int flag, DataInputStream p) throws IOException {
            Map<String, String> s = session(reqId, readPString(p));
            p.readByte();
            String user = readPString(p), ip = readPString(p), desc = readPString(p);
            if (s != null) {
                s.put("STATE", "3");
                s.put("SUSPEND_DESC", desc);
                s.put("SUSPEND_USERNAME", user);
                s.put("SUSPEND_REMOTE_IP", ip);
                s.put("TIME_LAST_SUSPEND", now());
                s.put("UPDATED", s.get("TIME_LAST_SUSPEND"));
                log("Suspend " + s.get("XSESSION_ID") + " by " + user);
                reply(reqId, SUCCESS, null);
                sessionEvent(4, s, List.of("XSESSION_ID", "STATE", "SUSPEND_DESC", "SUSPEND_USERNAME", "SUSPEND_REMOTE_IP",
                        "TIME_LAST_SUSPEND", "UPDATED"));
            }
        }

        /** Terminate: PString session id, byte reason, PString user; the session ends and leaves the table. */
        void terminate(int reqId, int flag, DataInputStream p) throws IOException {
            Map<String, String> s = session(reqId, readPString(p));
            int reason = p.readByte();
            String user = readPString(p);
            if (s != null) {
                sessions.remove(s.get("XSESSION_ID"));
                s.put("END_STATE", "" + reason);
                s.put("TIME_END", now());
                s.put("UPDATED", s.get("TIME_END"));
                log("Terminate " + s.get("XSESSION_ID") + " by " + user);
                reply(reqId, SUCCESS, null);
                sessionEvent(6, s, List.of("XSESSION_ID", "END_STATE", "TIME_END", "UPDATED"));
            }
        }

        /** GetScreenshot: PString session id; replies, then sends event 1 (payload type 3) with PNG images of the display. */
        void getScreenshot(int reqId, int flag, DataInputStream p) throws IOException {
            Map<String, String> s = session(reqId, readPString(p));
            if (s != null) {
                reply(reqId, SUCCESS, null);
                byte[][] images = {png(s, 64, 48), png(s, 320, 240), png(s, 1024, 768)};
                log("GetScreenshot " + s.get("XSESSION_ID"));
                broadcast(1, 1, 3, payload(o -> {
                    pstring(o, s.get("XSESSION_ID"));
                    for (byte[] i : images) {
                        o.writeInt(i.length);
                    }
                    for (byte[] i : images) {
                        o.write(i);
                    }
                }));
            }
        }

        /** ProxyAddToken: PString session id, PString token, byte token type; the session accepts that token from a client. */
        void proxyAddToken(int reqId, int flag, DataInputStream p) throws IOException {
            Map<String, String> s = session(reqId, readPString(p));
            String token = readPString(p);
            int type = p.readByte();
            if (s != null) {
                s.put("TOKEN " + type, token);
                log("ProxyAddToken type " + type + " for " + s.get("XSESSION_ID"));
                reply(reqId, SUCCESS, null);
            }
        }

        /** ShareControl: flag = operation (1 pass control, 2/6 disconnect a participant, 3 start, 4 pause, 5 stop), PString session id, PString token. */
        void shareControl(int reqId, int flag, DataInputStream p) throws IOException {
            Map<String, String> s = session(reqId, readPString(p));
            String token = readPString(p);
            if (s == null) {
                return;
            }
            switch (flag) {
                case 1: s.put("SHARING_CONTROL", token); break;
                case 3: s.put("SHARING_STATE", "1"); break;
                case 4: s.put("SHARING_STATE", "2"); break;
                case 5: s.put("SHARING_STATE", "0"); s.put("SHARING_CONTROL", ""); break;
                default: break;
            }
            s.put("UPDATED", now());
            log("ShareControl " + flag + " on " + s.get("XSESSION_ID") + ": sharing state " + s.get("SHARING_STATE"));
            reply(reqId, SUCCESS, null);
            sessionEvent(53, s, List.of("XSESSION_ID", "SHARING_STATE", "SHARING_CONTROL", "UPDATED"));
        }

        /** JoinConfirm: PString session id, PString user name, PString request token (a leading '-' cancels). */
        void joinConfirm(int reqId, int flag, DataInputStream p) throws IOException {
            Map<String, String> s = session(reqId, readPString(p));
            String user = readPString(p), token = readPString(p);
            if (s != null) {
                s.put("JOIN " + user, token);
                log("JoinConfirm " + token + " from " + user);
                reply(reqId, SUCCESS, null);
            }
        }

        /**
         * SendMessage: PString session id, int flags, PString message, shown in the session (here: logged); the server's
         * All Users group id instead of a session id (a message to the node) goes to every session.
         */
        void sendMessage(int reqId, int flag, DataInputStream p) throws IOException {
            String sid = readPString(p);
            Map<String, String> s = ALL_USERS.equals(sid) ? Map.of("XSESSION_ID", "all sessions") : session(reqId, sid);
            int flags = p.readInt();
            String msg = readPString(p);
            if (s != null) {
                log("SendMessage to " + s.get("XSESSION_ID") + " (flags " + flags + "): " + msg);
                reply(reqId, SUCCESS, null);
            }
        }

        /** ChangeSettings: PString session id, PBinary JSON of changed dynamic settings, kept with the session. */
        void changeSettings(int reqId, int flag, DataInputStream p) throws IOException {
            Map<String, String> s = session(reqId, readPString(p));
            String json = new String(p.readNBytes(p.readInt()), StandardCharsets.UTF_8);
            if (s != null) {
                s.put("SETTINGS", json);
                log("ChangeSettings " + s.get("XSESSION_ID") + ": " + json.replaceAll("\\s+", " "));
                reply(reqId, SUCCESS, null);
            }
        }

        /** The session of that id, or null after replying SESSION_NOT_FOUND (9). */
        Map<String, String> session(int reqId, String sid) throws IOException {
            Map<String, String> s = sessions.get(sid);
            if (s == null) {
                log("session " + sid + " not found");
                reply(reqId, 9, null);
            }
            return s;
        }

        /**
         * Sends the session's row to the xsession subscribers as event type 2 Started, 4 Suspended, 6 Terminated, 53
         * ShareStateChanged, with the columns that changed (the server picks its update by them, e.g. SUSPEND_DESC: suspend info).
         */
        static void sessionEvent(int type, Map<String, String> s, List<String> columns) throws IOException {
            broadcast(1, type, 2, payload(o -> {
                pstring(o, s.get("XSESSION_ID"));
                dbData(o, "xsession", columns, List.of(s));
            }));
        }

        /** The lowest display number from FirstDisplayNumber (SetConfig) on that no session uses. */
        static int freeDisplay() {
            String first = config.getOrDefault("FirstDisplayNumber", "");
            int d = first.matches("\\d+") ? Integer.parseInt(first) : 1;
            while (true) {
                String n = "" + d;
                if (sessions.values().stream().noneMatch(s -> n.equals(s.get("DISPLAY_NUMBER")))) {
                    return d;
                }
                d++;
            }
        }

        static String now() {
            return java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        }

        static String jsonString(String json, String name) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
            return m.find() ? m.group(1) : "";
        }

        /** A PNG of the session's (empty) display at that size, shaded by its display number. */
        static byte[] png(Map<String, String> s, int w, int h) throws IOException {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(new java.awt.Color(Integer.parseInt(s.get("DISPLAY_NUMBER")) * 40 % 256, 80, 120));
            g.fillRect(0, 0, w, h);
            g.dispose();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", bos);
            return bos.toByteArray();
        }

        /** GetDirectoryList: PString path; per entry int 0, byte 0 directory / 1 file, long size, PString name. */
        void getDirectoryList(int reqId, int flag, DataInputStream p) throws IOException {
            String path = readPString(p);
            Path d = file(path);
            if (d == null || !Files.isDirectory(d)) {
                log("GetDirectoryList " + path + ": no such directory");
                reply(reqId, INVALID_PATH, null);
                return;
            }
            List<Path> entries;
            try (java.util.stream.Stream<Path> s = Files.list(d)) {
                entries = s.sorted().collect(java.util.stream.Collectors.toList());
            }
            log("GetDirectoryList " + path + ": " + entries.size() + " entries");
            reply(reqId, SUCCESS, payload(o -> {
                o.writeInt(entries.size());
                for (Path e : entries) {
                    o.writeInt(0);
                    o.writeByte(Files.isDirectory(e) ? 0 : 1);
                    o.writeLong(Files.isDirectory(e) ? 0 : Files.size(e));
                    pstring(o, e.getFileName().toString());
                }
            }));
        }

        /** GetFile: flag 1 a log file (DIR/logs), 2 a crash report (DIR/crashreports), PString name; long length, the bytes. */
        void getFile(int reqId, int flag, DataInputStream p) throws IOException {
            String name = readPString(p);
            Path f = file(HOME + (flag == 2 ? "/crashreports/" : "/logs/") + name);
            if (f == null || !Files.isRegularFile(f)) {
                log("GetFile " + flag + " " + name + ": not found");
                reply(reqId, INVALID_PATH, null);
                return;
            }
            byte[] data = Files.readAllBytes(f);
            log("GetFile " + flag + " " + name + ": " + data.length + " bytes");
            reply(reqId, SUCCESS, payload(o -> {
                o.writeLong(data.length);
                o.write(data);
            }));
        }

        /** DeployPackage: flag target, PString version, PBinary zip, unpacked into DIR/runtime/packages/etxproxy-VERSION. */
        void deployPackage(int reqId, int flag, DataInputStream p) throws IOException {
            String version = readPString(p);
            byte[] zip = p.readNBytes(p.readInt());
            Path pkg = file(HOME + "/runtime/packages/etxproxy-" + version);
            if (pkg != null && Files.exists(pkg)) {
                log("DeployPackage " + version + ": already there");
                reply(reqId, PACKAGE_EXIST, null);
                return;
            }
            try (java.util.zip.ZipInputStream z = new java.util.zip.ZipInputStream(new ByteArrayInputStream(zip))) {
                Files.createDirectories(pkg);
                for (java.util.zip.ZipEntry e; (e = z.getNextEntry()) != null; ) {
                    Path f = pkg.resolve(e.getName());
                    Files.createDirectories(e.isDirectory() ? f : f.getParent());
                    if (!e.isDirectory()) {
                        Files.copy(z, f);
                    }
                }
            } catch (IOException | RuntimeException e) {
                log("DeployPackage " + version + ": " + e);
                reply(reqId, DEPLOY_FAILED, null);
                return;
            }
            log("DeployPackage " + version + ": deployed " + zip.length + " bytes");
            reply(reqId, SUCCESS, null);
        }

        /** UndeployPackage: flag target, PString package id (a folder of DIR/runtime/packages), removed with its files. */
        void undeployPackage(int reqId, int flag, DataInputStream p) throws IOException {
            String id = readPString(p);
            Path pkg = file(HOME + "/runtime/packages/" + id);
            if (pkg == null || !pkg.getParent().equals(dir.resolve("runtime/packages")) || !Files.isDirectory(pkg)) {
                log("UndeployPackage " + id + ": no such package");
                reply(reqId, INVALID_PATH, null);
                return;
            }
            try (java.util.stream.Stream<Path> s = Files.walk(pkg)) {
                s.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
            log("UndeployPackage " + id + ": removed");
            reply(reqId, SUCCESS, null);
        }

        /** ScanLaunch: the applications of DIR/apps, one CSV line "name,path,arguments,workDir" each; a hash of the list. */
        void scanLaunch(int reqId, int flag, DataInputStream p) throws Exception {
            Path f = dir.resolve("apps");
            List<List<String>> apps = new ArrayList<>();
            for (String line : Files.exists(f) ? Files.readAllLines(f) : List.<String>of()) {
                if (!line.isBlank()) {
                    apps.add(csvSplit(line));
                }
            }
            String hash = java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apps.toString().getBytes(StandardCharsets.UTF_8)));
            log("ScanLaunch: " + apps.size() + " applications");
            reply(reqId, SUCCESS, payload(o -> {
                pstring(o, hash);
                o.writeInt(apps.size());
                o.writeInt(4);
                for (List<String> a : apps) {
                    for (int i = 0; i < 4; i++) {
                        pstring(o, i < a.size() ? a.get(i) : "");
                    }
                }
            }));
        }

        /** Authenticate: PBinary JSON {AuthenticationMethod, UserName, Password, ...}, checked against DIR/users ("login:password" lines). */
        void authenticate(int reqId, int flag, DataInputStream p) throws IOException {
            String json = new String(p.readNBytes(p.readInt()), StandardCharsets.UTF_8);
            String user = jsonString(json, "UserName");
            Path users = dir.resolve("users");
            boolean ok = Files.exists(users) && Files.readAllLines(users).contains(user + ":" + jsonString(json, "Password"));
            log("Authenticate " + jsonString(json, "AuthenticationMethod") + " " + user + (ok ? ": signed in" : ": wrong user or password"));
            if (ok) {
                reply(reqId, SUCCESS, payload(o -> {
                    pstring(o, user);
                    pstring(o, "");
                }));
            } else {
                reply(reqId, AUTH_FAILED, payload(o -> pstring(o, "Authentication failure")));
            }
        }

        void reply(int reqId, int code, byte[] payload) throws IOException {
            send('P', code, 0, reqId, payload);
        }

        /** Sends an event to this connection: byte 2 = EventType code, byte 3 = payload type (2 DB, 3 screenshot). */
        void event(int eventType, int payloadType, byte[] payload) throws IOException {
            send('E', eventType, payloadType, 0, payload);
        }

        synchronized void send(char type, int b2, int b3, int reqId, byte[] payload) throws IOException {
            byte[] data = payload == null ? new byte[0] : payload;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bos);
            o.writeByte('T');
            o.writeByte(type);
            o.writeByte(b2);
            o.writeByte(b3);
            o.writeInt(reqId);
            o.writeInt(12 + data.length);
            o.write(data);
            out.write(bos.toByteArray());
            out.flush();
        }
    }

    /** The file under DIR for a path on the node (under HOME), or null for one outside it. */
    static Path file(String nodePath) {
        Path f = dir.resolve(nodePath.startsWith(HOME) ? nodePath.substring(HOME.length()).replaceFirst("^/+", "") : "..").normalize();
        return f.startsWith(dir) ? f : null;
    }

    /** Sends an event to every connection subscribed to the given type (1 xsession). */
    static void broadcast(int subscription, int eventType, int payloadType, byte[] payload) {
        for (Map.Entry<Conn, Set<Integer>> e : subscriptions.entrySet()) {
            if (e.getValue().contains(subscription)) {
                try {
                    e.getKey().event(eventType, payloadType, payload);
                } catch (IOException ex) {
                    log("event not sent: " + ex);
                }
            }
        }
    }

    interface Writer {
        void write(DataOutputStream o) throws IOException;
    }

    static byte[] payload(Writer w) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        w.write(new DataOutputStream(bos));
        return bos.toByteArray();
    }

    /** A DbData table (TXPMDbData): PString name, int rows, PString CSV header, one PString CSV line per row. */
    static void dbData(DataOutputStream o, String table, List<String> columns, List<Map<String, String>> rows) throws IOException {
        pstring(o, table);
        o.writeInt(rows.size());
        pstring(o, csv(columns));
        for (Map<String, String> row : rows) {
            List<String> fields = new ArrayList<>();
            for (String c : columns) {
                fields.add(row.getOrDefault(c, ""));
            }
            pstring(o, csv(fields));
        }
    }

    /** PString: int32 (UTF-8 length + 1), the bytes, a 0 byte. */
    static void pstring(DataOutputStream o, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        o.writeInt(b.length + 1);
        o.write(b);
        o.write(0);
    }

    static String readPString(DataInputStream p) throws IOException {
        int len = p.readInt() - 1;
        if (len < 0) {
            return "";
        }
        String s = new String(p.readNBytes(len), StandardCharsets.UTF_8);
        p.readByte();
        return s;
    }

    static String csv(List<String> fields) {
        StringBuilder sb = new StringBuilder();
        for (String f : fields) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(f.matches(".*[,\"\\r\\n].*") ? '"' + f.replace("\"", "\"\"") + '"' : f);
        }
        return sb.toString();
    }

    static List<String> csvSplit(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder f = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted && c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                f.append('"');
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                out.add(f.toString());
                f.setLength(0);
            } else {
                f.append(c);
            }
        }
        out.add(f.toString());
        return out;
    }
}
