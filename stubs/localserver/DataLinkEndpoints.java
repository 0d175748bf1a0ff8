/*
 * Stand-in for DataLink's collector: its endpoints on the LocalServer.
 *   GET  /api/user/gen-id?app_id=N            a new user id, a decimal long
 *   GET  /api/location/country-alpha2?app_id=N "CC|ip": CC from the system property
 *        stubs.datalink.country, else the machine's locale country, else "ZZ" (unknown region);
 *        ip is the caller's address
 *   POST /api/event/upload                    a JSON array of events; kept in uploads
 * Test hooks: failNext(path, n) makes the next n requests to that path answer 500; hits(path); uploads.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class DataLinkEndpoints {
    public static final String USER_ID = "/api/user/gen-id";
    public static final String COUNTRY = "/api/location/country-alpha2";
    public static final String UPLOAD = "/api/event/upload";

    /** Every upload body received, in order. */
    public static final List<String> uploads = new CopyOnWriteArrayList<>();
    private static final Map<String, AtomicInteger> failures = new ConcurrentHashMap<>();
    private static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private static final AtomicLong lastUserId = new AtomicLong(100000000000L);

    private DataLinkEndpoints() {
    }

    public static void failNext(String path, int times) {
        failures.computeIfAbsent(path, p -> new AtomicInteger()).set(times);
    }

    /** How many requests reached that path. */
    public static int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    static void register(HttpServer server) {
        server.createContext(USER_ID, ex -> handle(ex, "GET", () -> String.valueOf(lastUserId.incrementAndGet())));
        server.createContext(COUNTRY, ex -> handle(ex, "GET", () -> {
            String country = System.getProperty("stubs.datalink.country", Locale.getDefault().getCountry());
            return (country.isEmpty() ? "ZZ" : country) + "|" + ex.getRemoteAddress().getAddress().getHostAddress();
        }));
        server.createContext(UPLOAD, ex -> handle(ex, "POST", () -> {
            String body = LocalServer.body(ex).trim();
            if (!body.startsWith("[") || !body.endsWith("]")) return null;
            uploads.add(body);
            return "{\"code\":0}";
        }));
    }

    private interface Answer {
        String get() throws IOException;
    }

    private static void handle(HttpExchange ex, String method, Answer answer) throws IOException {
        String path = ex.getRequestURI().getPath();
        hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        AtomicInteger fail = failures.get(path);
        if (!method.equals(ex.getRequestMethod())) {
            LocalServer.send(ex, 405, "");
        } else if (fail != null && fail.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            LocalServer.send(ex, 500, "{\"code\":500}");
        } else if ("GET".equals(method) && !hasAppId(ex.getRequestURI().getQuery())) {
            LocalServer.send(ex, 400, "{\"code\":400,\"msg\":\"app_id\"}");
        } else {
            String body = answer.get();
            LocalServer.send(ex, body == null ? 400 : 200, body == null ? "{\"code\":400}" : body);
        }
    }

    private static boolean hasAppId(String query) {
        if (query == null) return false;
        for (String pair : query.split("&")) {
            if (pair.matches("app_id=[1-9][0-9]*")) return true;
        }
        return false;
    }
}
