/*
 * Static helpers for device, network, memory and app state, unit conversion and JSON keys. Memory
 * figures are scaled with MB, and getDeviceInfo gathers several of the others into one JSON
 * string. readAsset, getAppVersionCode and getDeviceInfo catch their failures and still return a
 * value.
 */
package com.ey.sdk.base.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Device, network, memory and asset helpers. Each takes the context first.
 */
public class BaseUtils {
    /**
     * 1,048,576 bytes; it is also scaled by 1024 for GB.
     */
    private static final long MB = 1024L * 1024L;

    /**
     * The text of an asset file, "" when it cannot be read.
     */
    public static String readAsset(Context context, String name) {
        // The stream closes even on failure; a missing asset or a read error returns "".
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Heap the runtime may still grow into, in MB. */
    public static long getAvailRuntimeMemory(Context context) {
        Runtime runtime = Runtime.getRuntime();
        // Max heap minus used heap: max 512 MB, total 256 MB and free 56 MB leave 312 MB. Integer
        // division drops the fraction.
        return (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())) / MB;
    }

    /** The device's available memory, in GB. */
    public static double getAvailableMemory(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        // Bytes to GB, rounded to two places: 1,000,000,000 bytes gives 93 hundredths, so 0.93.
        return Math.round(info.availMem * 100.0 / (MB * 1024L)) / 100.0;
    }

    /** The runtime's heap limit, in MB. */
    public static long getTotalRuntimeMemory(Context context) {
        return Runtime.getRuntime().maxMemory() / MB;
    }

    public static String getDeviceInfo(Context context) {
        JSONObject info = new JSONObject();
        // One try covers all the puts: a failure drops that key and every later one, yet the
        // partial object is still returned.
        try {
            info.put("brand", Build.BRAND);
            info.put("model", Build.MODEL);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("os_version", Build.VERSION.RELEASE);
            info.put("sdk_int", Build.VERSION.SDK_INT);
            info.put("language", Locale.getDefault().getLanguage());
            info.put("country", Locale.getDefault().getCountry());
            info.put("app_version_code", getAppVersionCode(context));
            info.put("network", getNetWorkTypeName(context));
            info.put("total_runtime_memory", getTotalRuntimeMemory(context));
            info.put("available_memory", getAvailableMemory(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info.toString();
    }

    /** "wifi", "mobile", "ethernet", "other", or "none" without a connection. */
    public static String getNetWorkTypeName(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No manager or no active network gives "none".
        NetworkCapabilities caps = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (caps == null) {
            return "none";
        }
        // Wi-Fi is tested first, so a network with both Wi-Fi and cellular reports "wifi".
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "mobile";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ethernet";
        }
        return "other";
    }

    public static boolean getIsNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only a connected active network counts; no manager gives false.
        android.net.NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int getAppVersionCode(Context context) {
        try {
            // The int cast keeps the low 32 bits, dropping any major version; any failure returns
            // 0.
            return (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int px2dip(Context context, int px) {
        // The +0.5 rounds to the nearest value: density 2.75 turns 100 px into 36 dp and 10 dp
        // into 28 px.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** A new object with every top-level key lower-cased. */
    public static JSONObject toLowerKeyJson(JSONObject json) {
        // A null input gives an empty object. Only top-level keys change. Locale.ROOT keeps case
        // mapping independent of the device language. Keys that differ only in case collide, and
        // the one iterated last wins.
        JSONObject lower = new JSONObject();
        if (json == null) {
            return lower;
        }
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                lower.put(key.toLowerCase(Locale.ROOT), json.opt(key));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return lower;
    }
}
