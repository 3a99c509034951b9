package com.weldero.connectivity.etx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** A server run from a temporary home in a child JVM, for the tests that drive it over HTTP. */
public final class TestServer {

    public static final String PASSWORD = "Secret123";
    public static final ObjectMapper JSON = new ObjectMapper();
    public static final HttpClient HTTP = HttpClient.newHttpClient();

    public final Path home;
    /** Dashboard HTTP, admin HTTP, dashboard HTTPS, admin HTTPS, then the extra free ports asked for. */
    public final int[] ports;
    /** The REST API root on the dashboard HTTP port. */
    public final String base;
    private Process server;

    /** Makes a datastore-only home and configures it: the EULA, four free ports and the etxadmin password. */
    public TestServer(String prefix, int extraPorts) throws Exception {
        ports = new int[4 + extraPorts];
        List<ServerSocket> held = new ArrayList<>();
        for (int i = 0; i < ports.length; i++) {
            held.add(new ServerSocket(0));
            ports[i] = held.get(i).getLocalPort();
        }
        for (ServerSocket s : held) {
            s.close();
        }
        home = Files.createTempDirectory(prefix);
        assertEquals(0, new ProcessBuilder("bash", "dist/make-home.sh", home.toString(), "--datastore-only")
                .inheritIO().start().waitFor());
        for (String arg : new String[] {"eulaAccepted=1", "dashboardHttpPort=" + ports[0], "adminHttpPort=" + ports[1],
                "dashboardHttpsPort=" + ports[2], "adminHttpsPort=" + ports[3]}) {
            assertEquals(0, etx("config", arg).inheritIO().start().waitFor());
        }
        assertEquals(0, etx("etxadmin", "setpasswd", "-p", PASSWORD).inheritIO().start().waitFor());
        base = "http://127.0.0.1:" + ports[0] + "/etx/api";
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** ServerMain with args in a child JVM on this home. */
    public ProcessBuilder etx(String... args) {
        return etx(home, args);
    }

    /** ServerMain with args in a child JVM on a home. */
    public static ProcessBuilder etx(Path home, String... args) {
        String jgss = "java.security.jgss/sun.security.";
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "--add-exports", jgss + "krb5=ALL-UNNAMED", "--add-exports", jgss + "krb5.internal=ALL-UNNAMED",
                "--add-exports", jgss + "krb5.internal.ccache=ALL-UNNAMED", "--add-exports", jgss + "jgss.krb5=ALL-UNNAMED",
                "--add-opens", jgss + "jgss=ALL-UNNAMED", "--add-opens", jgss + "jgss.krb5=ALL-UNNAMED",
                "--add-opens", jgss + "jgss.spnego=ALL-UNNAMED", "--add-opens", jgss + "krb5=ALL-UNNAMED",
                "--add-opens", jgss + "krb5.internal=ALL-UNNAMED", "--add-opens", jgss + "krb5.internal.util=ALL-UNNAMED",
                "--add-opens", "java.security.jgss/org.ietf.jgss=ALL-UNNAMED",
                "--add-opens", "java.security.jgss/javax.security.auth.kerberos=ALL-UNNAMED",
                "--add-opens", "java.base/sun.security.util=ALL-UNNAMED",
                "-Detx.home=" + home, "-cp", System.getProperty("java.class.path"),
                "com.weldero.connectivity.etx.server.ServerMain"));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).directory(new File(System.getProperty("user.dir")));
    }

    /** Starts the server and waits until it is ready; returns the file its output goes to. */
    public Path start() throws Exception {
        return startWith();
    }

    /** Like start(), with JVM options (such as -Duser.timezone=GMT-04:30) before the server's main class. */
    public Path startWith(String... jvmOptions) throws Exception {
        Path out = home.resolve("start.out");
        ProcessBuilder pb = etx("start");
        pb.command().addAll(1, Arrays.asList(jvmOptions));
        server = pb.redirectErrorStream(true).redirectOutput(out.toFile()).start();
        for (int i = 0; !Files.readString(out).contains("ETX Server is ready"); i++) {
            if (i > 240 || !server.isAlive()) {
                fail("server did not start: " + Files.readString(out));
            }
            Thread.sleep(500);
        }
        return out;
    }

    /** Stops the server, if started, and keeps the home (start() runs it again). */
    public void shutdown() throws Exception {
        if (server != null) {
            etx("stop").inheritIO().start().waitFor();
            if (!server.waitFor(30, TimeUnit.SECONDS)) {
                server.destroyForcibly();
            }
            server = null;
        }
    }

    /** Waits until the started server has promoted itself to master, when daemons begin their master-only work. */
    public void awaitMaster() throws Exception {
        for (int i = 0; !Files.readString(home.resolve("start.out")).contains("switching to master"); i++) {
            if (i > 120) {
                fail("server did not become master");
            }
            Thread.sleep(500);
        }
    }

    /** Stops the server, if started, and deletes the home. */
    public void stop() throws Exception {
        if (server != null) {
            etx("stop").inheritIO().start().waitFor();
            if (!server.waitFor(30, TimeUnit.SECONDS)) {
                server.destroyForcibly();
            }
        }
        for (int i = 0; i < 3; i++) {
            try (Stream<Path> files = Files.walk(home)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                return;
            } catch (java.io.UncheckedIOException e) {
                Thread.sleep(1000);
            }
        }
    }

    /** A connection, as this user, to the home's datastore (whose own port initdb wrote into postgresql.conf). */
    public Connection datastore() throws Exception {
        String port = Files.readString(home.resolve("data/etxdata/postgresql.conf")).replaceAll("(?s).*port = (\\d+).*", "$1");
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + port + "/etxdata", System.getProperty("user.name"), "");
    }

    /** A REST call with a session cookie (none if null); a body starting with "{" goes as JSON, any other as XML. */
    public HttpResponse<String> call(String method, String path, String body, String cookie) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path));
        if (cookie != null) {
            b.header("Cookie", cookie);
        }
        if (body != null) {
            b.header("Content-Type", body.startsWith("{") ? "application/json" : "application/xml");
        }
        return HTTP.send(b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    public static JsonNode json(HttpResponse<String> r, int status) throws Exception {
        assertEquals(r.body(), status, r.statusCode());
        return JSON.readTree(r.body());
    }

    /** POST /v2/users/login with Basic credentials; the session cookie it sets. */
    public String signIn(String login, String password) throws Exception {
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/v2/users/login"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":" + password)
                        .getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{}")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(r.body(), 200, r.statusCode());
        String c = r.headers().firstValue("Set-Cookie").orElseThrow();
        return c.substring(0, c.indexOf(';'));
    }
}
