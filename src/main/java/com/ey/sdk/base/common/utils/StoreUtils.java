/*
 * Reads and writes typed values in one private SharedPreferences file; every getter returns its
 * default and every setter does nothing when the context is null. Writes use apply, which updates
 * memory at once and saves to disk in the background.
 */
package com.ey.sdk.base.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored values, all in one SharedPreferences file. A null context reads the default and
 * writes nothing.
 */
public class StoreUtils {
    public static final String NAME = "ey_sdk_store";

    private static SharedPreferences prefs(Context context) {
        // Looked up on each call; the platform caches the instance per file name.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int def) {
        return context == null ? def : prefs(context).getInt(key, def);
    }

    public static void putInt(Context context, String key, int value) {
        if (context != null) prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long def) {
        return context == null ? def : prefs(context).getLong(key, def);
    }

    public static void putLong(Context context, String key, long value) {
        if (context != null) prefs(context).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String key) {
        // The default is "", so a missing key, a null context and a stored "" look alike.
        return context == null ? "" : prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        if (context != null) prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return context == null ? def : prefs(context).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        if (context != null) prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Returns a boxed Float. As with every getter here, reading a key saved as another type throws
     * ClassCastException.
     */
    public static Float getFloat(Context context, String key, float def) {
        return context == null ? def : prefs(context).getFloat(key, def);
    }

    public static void putFloat(Context context, String key, float value) {
        if (context != null) prefs(context).edit().putFloat(key, value).apply();
    }
}
