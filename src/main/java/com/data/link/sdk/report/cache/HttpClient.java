package com.data.link.sdk.report.cache;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Requests to the DataLink collector, each on its own pool thread. Results come back through
 * ResponseCallback on that thread.
 */
public abstract class HttpClient {

    /** The collector address the SDK's URLs are written with. */
    public static final String DEFAULT_BASE_URL = "https://api.example";

    /** Where requests to the collector go; URLs starting with DEFAULT_BASE_URL are rewritten to it. */
    public static volatile String baseUrl = DEFAULT_BASE_URL;

    private static final int TIMEOUT_MS = 10000;

    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "datalink-http");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * GET url?app_id=appId. A 2xx reply passes its trimmed body, or its "data" field when the body
     * is a JSON object that has one; anything else is a failure.
     */
    public static void requestGetAsync(boolean regionRequest, String url, long appId, ResponseCallback callback) {
        final String fullUrl = resolve(url) + "?app_id=" + appId;
        Logger.logIfEnabled(Log.DEBUG, "[sdk] http GET " + fullUrl + ", region=" + regionRequest);
        pool.execute(() -> request("GET", fullUrl, null, callback));
    }

    public static void postJsonAsync(String url, String body, ResponseCallback callback) {
        final String fullUrl = resolve(url);
        Logger.logIfEnabled(Log.DEBUG, "[sdk] http POST " + fullUrl + ", bodyLen=" + body.length());
        pool.execute(() -> request("POST", fullUrl, body, callback));
    }

    public static String resolve(String url) {
        return url.startsWith(DEFAULT_BASE_URL) ? baseUrl + url.substring(DEFAULT_BASE_URL.length()) : url;
    }

    private static void request(String method, String url, String body, ResponseCallback callback) {
        HttpURLConnection connection = null;
        String result;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                callback.onFailure("HTTP " + code + " " + url);
                return;
            }
            result = read(connection.getInputStream()).trim();
        } catch (Exception e) {
            callback.onFailure(e.getClass().getSimpleName() + ": " + e.getMessage());
            return;
        } finally {
            if (connection != null) connection.disconnect();
        }
        if (result.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(result);
                if (json.has("data")) result = json.optString("data");
            } catch (Exception ignored) {
                // not JSON: the body is passed as it is
            }
        }
        callback.onSuccess(result);
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = input.read(buf)) != -1) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
