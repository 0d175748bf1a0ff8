/*
 * Reads device facts from Build, the resource Configuration, DisplayMetrics and
 * ConnectivityManager. Every method is static and reads current values on each call, with no
 * caching.
 */
package com.data.link.sdk.report.cache;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.DisplayMetrics;

public abstract class DeviceInfo {

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static boolean isTablet(Context context) {
        // Masks screenLayout down to its size bits. LARGE and XLARGE count as a tablet; SMALL,
        // NORMAL and UNDEFINED do not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels from the current display metrics, which follow the current orientation, so width
        // and height swap when the device rotates.
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * "WIFI", "MOBILE", "NONE" (no active network) or "UNKNOWN".
     */
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "UNKNOWN";
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            // Having no active network leaves caps null, which is reported as NONE.
            if (caps == null) return "NONE";
            // WIFI is checked first, so a network with both transports reports WIFI; ethernet or
            // other transports fall through to UNKNOWN.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "WIFI";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "MOBILE";
            return "UNKNOWN";
        } catch (SecurityException e) {
            return "UNKNOWN";
        }
    }
}
