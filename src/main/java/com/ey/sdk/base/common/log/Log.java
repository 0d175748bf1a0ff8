/*
 * Sends SDK messages to android.util.Log, under the EYSDK tag unless one is given. Each call
 * checks the enabled flag first, and w and e always use EYSDK.
 */
package com.ey.sdk.base.common.log;

import android.content.Context;

/**
 * SDK logger over android.util.Log under one tag. Logs from init until destroy.
 */
public class Log {
    public static final String TAG = "EYSDK";
    /**
     * Volatile so destroy on one thread silences logging on others.
     */
    public static volatile boolean enabled = true;

    public static void init(Context context) {
        enabled = true;
    }

    public static void destroy() {
        enabled = false;
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into "null".
        if (enabled) android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (enabled) android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String msg) {
        if (enabled) android.util.Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        if (enabled) android.util.Log.e(TAG, String.valueOf(msg));
    }
}
