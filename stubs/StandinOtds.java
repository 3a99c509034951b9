// STAND-IN, not the product: a small directory sign-in service answering the calls the server's OTDS
// transport makes (token, token info, resource activation, user, version, groups, member-of) from the
// clients, resources, users and groups of a file read at start, one per line ("#" starts a comment):
//   client ID SECRET | resource ID | user LOGIN PASSWORD EMAIL FULL NAME | group NAME MEMBER[,MEMBER...]
// A group's members are users or groups; member-of follows nested groups. Tokens live in memory.
// Run: java stubs/StandinOtds.java PORT FILE   (listens on 127.0.0.1 only)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers each REST call one request at a time, since handle is synchronized, from the maps that
 * main fills from the file. Issued tokens never expire: the token grant reports expires_in 3600,
 * but nothing ever removes an entry from tokens, unlike an OAuth server, whose tokens stop working
 * once that lifetime ends. The version call always returns the same fixed productVersion, and each
 * group's location and description are built from its name rather than read from a directory.
 */
public class StandinOtds {
    static final Map<String, String> clients = new HashMap<>();
    static final Map<String, Boolean> resources = new HashMap<>();
    static final Map<String, String[]> users = new LinkedHashMap<>();
    static final Map<String, List<String>> groups = new LinkedHashMap<>();
    /** Token to the user login or client id it was issued to. */
    static final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            String[] f = line.trim().split("\\s+", 5);
            switch (f[0]) {
                case "client" -> clients.put(f[1], f[2]);
                case "resource" -> resources.put(f[1], false);
                case "user" -> users.put(f[1], new String[] {f[2], f[3], f.length > 4 ? f[4] : f[1]});
                case "group" -> groups.put(f[1], List.of(f.length > 2 ? f[2].split(",") : new String[0]));
                default -> { }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/otdsws/", StandinOtds::handle);
        server.start();
        System.out.println("OTDS stand-in on 127.0.0.1:" + args[0]);
    }

    static synchronized void handle(HttpExchange x) {
        try (x) {
            String path = x.getRequestURI().getPath();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = x.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            Matcher m;
            if (path.equals("/otdsws/oauth2/token")) {
                token(x, form(body), auth);
            } else if (path.equals("/otdsws/rest/authentication/oauth/tokeninfo")) {
                String resource = field(body, "resourceId");
                String user = tokens.get(String.valueOf(field(body, "token")));
                if (!client(auth) || !resources.containsKey(resource)) {
                    send(x, 401, error(401, "Invalid client or resource"));
                } else if (user == null || !users.containsKey(user)) {
                    send(x, 401, error(401, "Invalid or expired token"));
                } else {
                    send(x, 200, "{\"user\":" + user(user) + "}");
                }
            } else if ((m = Pattern.compile("/otdsws/rest/resources/([^/]+)/activate").matcher(path)).matches()) {
                Boolean active = resources.get(m.group(1));
                if (active == null) {
                    send(x, 404, error(404, "Resource does not exist"));
                } else if (active) {
                    send(x, 400, error(1003, "Resource is already activated"));
                } else {
                    resources.put(m.group(1), true);
                    send(x, 200, "{\"resourceID\":" + q(m.group(1)) + ",\"activated\":true}");
                }
            } else if (path.equals("/otdsws/rest/systemconfig/version")) {
                send(x, 200, "{\"productVersion\":\"1.0 stand-in\"}");
            } else if (bearer == null) {
                send(x, 401, error(401, "Not authenticated"));
            } else if (path.equals("/otdsws/rest/groups")) {
                send(x, 200, groupList(new ArrayList<>(groups.keySet())));
            } else if ((m = Pattern.compile("/otdsws/rest/users/([^/]+)(/memberof)?").matcher(path)).matches()) {
                String user = m.group(1);
                if (!users.containsKey(user)) {
                    send(x, 404, error(404, "User " + user + " not found"));
                } else if (m.group(2) == null) {
                    send(x, 200, user(user));
                } else {
                    send(x, 200, groupList(memberOf(user, x.getRequestURI().getQuery().contains("recurse=true"))));
                }
            } else {
                send(x, 404, error(404, "No such call: " + path));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Password and client-credential grants; the client is checked from the form or the Basic header. */
    static void token(HttpExchange x, Map<String, String> f, String auth) throws Exception {
        boolean client = clients.containsKey(f.get("client_id")) && clients.get(f.get("client_id")).equals(f.get("client_secret"))
                || client(auth);
        String[] user = users.get(f.get("username"));
        String subject;
        if (!client) {
            send(x, 401, error(401, "Invalid client credentials"));
            return;
        } else if ("client_credentials".equals(f.get("grant_type"))) {
            subject = f.get("client_id");
        } else if ("password".equals(f.get("grant_type")) && user != null && user[0].equals(f.get("password"))) {
            subject = f.get("username");
        } else {
            send(x, 401, error(401, "Invalid username or password"));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, subject);
        send(x, 200, "{\"access_token\":" + q(token) + ",\"token_type\":\"Bearer\",\"expires_in\":3600}");
    }

    static boolean client(String auth) {
        if (auth == null || !auth.startsWith("Basic ")) {
            return false;
        }
        String[] idSecret = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.ISO_8859_1).split(":", 2);
        return idSecret.length == 2 && idSecret[1].equals(clients.get(idSecret[0]));
    }

    static List<String> memberOf(String member, boolean recurse) {
        List<String> found = new ArrayList<>();
        for (int i = -1; i < found.size(); i++) {
            String m = i < 0 ? member : found.get(i);
            groups.forEach((g, members) -> {
                if (members.contains(m) && !found.contains(g)) {
                    found.add(g);
                }
            });
            if (!recurse) {
                break;
            }
        }
        return found;
    }

    static String user(String login) {
        String[] u = users.get(login);
        return "{\"id\":" + q(login) + ",\"name\":" + q(login) + ",\"values\":[" + attr("cn", login) + "," + attr("mail", u[1]) + ","
                + attr("displayName", u[2]) + "]}";
    }

    static String attr(String name, String value) {
        return "{\"name\":" + q(name) + ",\"values\":[" + q(value) + "]}";
    }

    static String groupList(List<String> names) {
        List<String> out = new ArrayList<>();
        for (String g : names) {
            out.add("{\"id\":" + q(g) + ",\"name\":" + q(g) + ",\"location\":" + q("cn=" + g + ",ou=groups,dc=example,dc=com")
                    + ",\"description\":" + q("Group " + g) + "}");
        }
        return "{\"groups\":[" + String.join(",", out) + "]}";
    }

    static String error(int status, String text) {
        return "{\"status\":" + status + ",\"error\":" + q(text) + ",\"error_description\":" + q(text) + "}";
    }

    static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            f.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return f;
    }

    /** A string member of a flat JSON object. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange x, int status, String json) throws Exception {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, b.length);
        x.getResponseBody().write(b);
    }
}
