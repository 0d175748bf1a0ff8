/*
 * Stand-in for Firebase Analytics (FirebaseAnalytics). Records every logged event and user property as
 * one JSON line each in the file named by the system property stubs.firebase.analytics.out (default
 * <filesDir>/firebase_analytics.jsonl of the app):
 * {"event":name,"params":{...},"time":ms} and {"user_property":name,"value":value,"time":ms}.
 * Bundle values keep their types in the params object (numbers stay numbers).
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

public final class FirebaseAnalytics {
    public static final String FILE_NAME = "firebase_analytics.jsonl";
    private final File out;

    public static final class Param {
        public static final String VALUE = "value";
        public static final String CURRENCY = "currency";
    }

    private FirebaseAnalytics(Context context) {
        String path = System.getProperty("stubs.firebase.analytics.out");
        out = path != null ? new File(path) : new File(context.getApplicationContext().getFilesDir(), FILE_NAME);
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics(context);
    }

    public void logEvent(String name, Bundle params) {
        try {
            JSONObject values = new JSONObject();
            if (params != null) {
                for (String key : params.keySet()) {
                    values.put(key, JSONObject.wrap(params.get(key)));
                }
            }
            append(new JSONObject().put("event", name).put("params", values));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setUserProperty(String name, String value) {
        try {
            append(new JSONObject().put("user_property", name).put("value", value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void append(JSONObject line) throws JSONException {
        line.put("time", System.currentTimeMillis());
        synchronized (FirebaseAnalytics.class) {
            try (Writer writer = new FileWriter(out, true)) {
                writer.write(line + "\n");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
