/*
 * Stand-in for the project's own servers (the purchase-verify server, DataLink's collector and the
 * Galdelia attribution server): one small HTTP server on 127.0.0.1. Each server's endpoints are in
 * their own class. Port: the argument, else the system property stubs.server.port (default 18080).
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public final class LocalServer {
    public static final int DEFAULT_PORT = Integer.getInteger("stubs.server.port", 18080);
    private static HttpServer server;

    private LocalServer() {
    }

    /** Starts the server once; returns the port it listens on. */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            PayVerifyEndpoints.register(s);
            DataLinkEndpoints.register(s);
            GaldeliaEndpoints.register(s);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
            server = s;
        }
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("local server on 127.0.0.1:" + port);
    }
}
