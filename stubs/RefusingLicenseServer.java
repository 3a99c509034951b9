// STAND-IN, not the product: a licence server for tests that ALWAYS refuses. Every licence call
// (register, heartbeat, usage, allocate, history upload) gets 403; only the core version query is
// answered, with the version given on the command line, so a client gets as far as registering.
// Run: java stubs/RefusingLicenseServer.java PORT VERSION   (listens on 127.0.0.1 only)

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RefusingLicenseServer {
    public static void main(String[] args) throws Exception {
        byte[] version = args[1].getBytes(StandardCharsets.UTF_8);
        byte[] refused = "Forbidden.".getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            boolean versionQuery = "GET".equals(exchange.getRequestMethod())
                    && "/etx/api/v2/site/compatibility/core".equals(exchange.getRequestURI().getPath());
            byte[] body = versionQuery ? version : refused;
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(versionQuery ? 200 : 403, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("refusing licence server stand-in on 127.0.0.1:" + args[0]);
    }
}
