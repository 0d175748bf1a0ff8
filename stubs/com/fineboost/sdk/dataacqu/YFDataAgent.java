/*
 * Stand-in for the fineboost data agent (YFDataAgent). init opens the outbox, the file named by the system
 * property stubs.eas.out (default <filesDir>/eas_outbox.jsonl of the app), then reports onFinish on the main
 * looper. Every call is recorded there as one JSON line:
 * {"event":name,"props":{...super properties, ...event props},"time":ms}, {"user_set":{...},"time":ms} and
 * {"user_add":{...},"time":ms}; calls made before init are kept and written when init opens the outbox.
 * getRegion answers, on the main looper, with the country of the device's locale in lower case, and fails
 * when the locale has no country.
 */
package com.fineboost.sdk.dataacqu;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fineboost.sdk.dataacqu.listener.RegionCallback;
import com.fineboost.sdk.dataacqu.listener.ReportCallback;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class YFDataAgent {
    public static final String OUTBOX = "eas_outbox.jsonl";
    private static boolean logSwitch;
    private static Application app;
    private static File outbox;
    private static JSONObject superProperties = new JSONObject();
    private static final List<JSONObject> pending = new ArrayList<>();

    private YFDataAgent() {
    }

    public static void setLogSwitch(boolean on) {
        logSwitch = on;
    }

    public static void init(Application application, ReportCallback callback) {
        synchronized (YFDataAgent.class) {
            app = application;
            String path = System.getProperty("stubs.eas.out");
            outbox = path != null ? new File(path) : new File(application.getFilesDir(), OUTBOX);
            for (JSONObject line : pending) {
                write(line);
            }
            pending.clear();
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method onFinish = ReportCallback.class.getDeclaredMethod("onFinish");
                onFinish.setAccessible(true);
                onFinish.invoke(callback);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static void getRegion(RegionCallback callback) {
        Locale locale = app != null ? app.getResources().getConfiguration().getLocales().get(0) : Locale.getDefault();
        String country = locale.getCountry().toLowerCase(Locale.ROOT);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (country.isEmpty()) {
                callback.onRegFailed("the device's locale has no region");
            } else {
                callback.onRegSuccess(country);
            }
        });
    }

    public static synchronized void setSuperProperties(JSONObject properties) {
        superProperties = properties != null ? properties : new JSONObject();
    }

    public static void trackEvents(String event, String properties) {
        try {
            JSONObject props = new JSONObject();
            synchronized (YFDataAgent.class) {
                copy(superProperties, props);
            }
            copy(new JSONObject(properties), props);
            record(new JSONObject().put("event", event).put("props", props));
        } catch (JSONException e) {
            log("trackEvents dropped, properties are not JSON: " + properties);
        }
    }

    public static void trackUserAdd(Map<String, Object> properties) {
        try {
            record(new JSONObject().put("user_add", new JSONObject(properties)));
        } catch (JSONException e) {
            log("trackUserAdd dropped: " + e.getMessage());
        }
    }

    public static void trackUserSet(String properties) {
        try {
            record(new JSONObject().put("user_set", new JSONObject(properties)));
        } catch (JSONException e) {
            log("trackUserSet dropped, properties are not JSON: " + properties);
        }
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    private static synchronized void record(JSONObject line) throws JSONException {
        line.put("time", System.currentTimeMillis());
        log(line.toString());
        if (outbox == null) {
            pending.add(line);
        } else {
            write(line);
        }
    }

    private static void write(JSONObject line) {
        try (Writer writer = new FileWriter(outbox, true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            log("outbox write failed: " + e.getMessage());
        }
    }

    private static void log(String message) {
        if (logSwitch) {
            Log.d("YFDataAgent", message);
        }
    }
}
