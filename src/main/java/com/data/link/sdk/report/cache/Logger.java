/*
 * Writes SDK logs to logcat, prefixing each message with the thread, source file, line and method
 * of the first caller outside Logger. logIfEnabled and logException do nothing until enabled is
 * set, while printLog always writes. Messages over 3000 characters are split into consecutive
 * pieces.
 */
package com.data.link.sdk.report.cache;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * 日志工具
 */
public abstract class Logger {

    /**
     * Off by default, so the guarded methods print nothing until a caller sets it.
     */
    public static boolean enabled = false;

    public static void logIfEnabled(int type, String msg) {
        if (!enabled) {
            return;
        }
        printLog(type, msg);
    }

    public static void logException(String msg, Exception e) {
        if (!enabled) {
            return;
        }
        if (msg == null) {
            msg = "null";
        }
        // The stack trace is appended after a newline, and the whole text goes out at ERROR level.
        msg += "\n" + Log.getStackTraceString(e);
        printLog(Log.ERROR, msg);
    }

    public static void printLog(int type, String msg) {
        if (msg == null) {
            msg = "null";
        }
        final StackTraceElement[] st = Thread.currentThread().getStackTrace();
        final String className = Logger.class.getName();
        // The first loop finds the earliest Logger frame, and the second skips every consecutive
        // Logger frame to land on the calling method. If no Logger frame is found, the last stack
        // element is used.
        int i = 0;
        while (i < st.length) {
            if (className.equals(st[i].getClassName())) {
                break;
            }
            i++;
        }
        while (i < st.length) {
            if (className.equals(st[i].getClassName())) {
                i++;
            } else {
                break;
            }
        }

        final StackTraceElement target = i < st.length ? st[i] : st[st.length - 1];
        String tag = null;
        // tag starts as null, so it always resolves to DataLink.
        tag = TextUtils.isEmpty(tag) ? "DataLink" : tag;
        final String elementName = String.format(Locale.US, "[%s] (%s:%d) %s: ",
                Thread.currentThread().getName(), target.getFileName(),
                target.getLineNumber(), target.getMethodName());
        msg = elementName.concat(msg);

        // Level values other than the five handled here, such as Log.ASSERT, print nothing in this
        // branch or in the chunked one.
        if (msg.length() <= 3000) {
            if (type == Log.VERBOSE) {
                Log.v(tag, msg);
            } else if (type == Log.DEBUG) {
                Log.d(tag, msg);
            } else if (type == Log.INFO) {
                Log.i(tag, msg);
            } else if (type == Log.WARN) {
                Log.w(tag, msg);
            } else if (type == Log.ERROR) {
                Log.e(tag, msg);
            }

            return;
        }

        // 超过了最大限度，只能分行打印
        int start = 0;
        int total = msg.length();
        while (start < total) {
            // Example: a 7,000-character message goes out as pieces of 3,000, 3,000 and 1,000
            // characters, and only the first carries the caller prefix.
            int end = start + 3000;
            end = Math.min(end, total);
            final String sub = msg.substring(start, end);
            if (type == Log.VERBOSE) {
                Log.v(tag, sub);
            } else if (type == Log.DEBUG) {
                Log.d(tag, sub);
            } else if (type == Log.INFO) {
                Log.i(tag, sub);
            } else if (type == Log.WARN) {
                Log.w(tag, sub);
            } else if (type == Log.ERROR) {
                Log.e(tag, sub);
            }
            start = end;
        }
    }
}
