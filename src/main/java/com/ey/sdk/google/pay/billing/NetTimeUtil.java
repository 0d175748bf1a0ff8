/*
 * Fetches the current time from the Date header of well-known websites, independent of the device
 * clock. fetchNetworkTime sends a HEAD request, set up by configure, to each server in
 * timeServerUrls in order. It returns the first positive parsed timestamp in epoch milliseconds.
 * It returns 0 when called on the main thread or when every server fails.
 */
package com.ey.sdk.google.pay.billing;

import static com.ey.sdk.google.pay.billing.LogUtil.log;

import android.os.Looper;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class NetTimeUtil {

    public static final String[] timeServerUrls = {
            "https://www.google.com",
            "https://www.facebook.com",
            "https://www.baidu.com",
            "https://www.bing.com"
    };

    public static long fetchNetworkTime() {
        // Android forbids network access on the main thread (NetworkOnMainThreadException), so 0
        // is returned at once; callers must run this on a background thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return 0;
        }

        long timestampMs = 0;
        // Matches the HTTP Date header format in GMT; Locale.US lets English day and month names
        // parse on any device.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        for (String url : timeServerUrls) {
            HttpURLConnection connection = null;
            // Reset for each server; a non-200 reply or a missing header leaves it empty, and the
            // server is skipped.
            String GMTDate = "";
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                configure(connection);
                connection.connect();

                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    GMTDate = connection.getHeaderField("Date");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            if (!TextUtils.isEmpty(GMTDate)) {
                try {
                    Date date = sdf.parse(GMTDate);
                    if (date != null) {
                        timestampMs = date.getTime();
                    }
                    log("url=" + url + " ,GMTDate=" + GMTDate + " ,TimestampMs=" + timestampMs);

                    if (timestampMs > 0) {
                        return timestampMs;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return timestampMs;
    }

    public static void configure(HttpURLConnection connection) throws ProtocolException {
        connection.setRequestMethod("HEAD");
        // Allows 4 s to connect plus 4 s to read per server, so if all four servers fail, one call
        // can block for roughly 32 s.
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(4000);

        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; GoogleTimeFetcher/1.0)");
        connection.setRequestProperty("Accept", "*/*");

        connection.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
        // No-cache headers ask for a fresh reply so the Date header is not a stored one.
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Pragma", "no-cache");

        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(false);
    }
}
