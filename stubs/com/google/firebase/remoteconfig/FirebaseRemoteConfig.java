/*
 * Stand-in for Firebase Remote Config (FirebaseRemoteConfig). In-app defaults plus values fetched from a
 * local Remote Config template: the file named by the system property stubs.firebase.rc.template, in the
 * template format {"parameters":{"key":{"defaultValue":{"value":"..."}}}} (conditions are ignored). A fetch
 * fails when the setting is unset or the file can't be read, as the real one does offline. A fetch within
 * the minimum interval of the last one keeps the last values; fetch(0) always reads the template again.
 * Fetched values take effect on activate(). Listeners run on the main looper (see the Task stand-in).
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private long minimumFetchIntervalInSeconds = new FirebaseRemoteConfigSettings.Builder().build().getMinimumFetchIntervalInSeconds();
    private long lastFetchMillis;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        minimumFetchIntervalInSeconds = settings.getMinimumFetchIntervalInSeconds();
        return done(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : defaultsMap.entrySet()) {
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return done(null);
    }

    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (fetched != null && System.currentTimeMillis() - lastFetchMillis < minimumFetchIntervalInSeconds * 1000) {
            source.setResult(null);
            return source.getTask();
        }
        try {
            fetched = readTemplate();
            lastFetchMillis = System.currentTimeMillis();
            source.setResult(null);
        } catch (Exception e) {
            source.setException(new IOException("Remote Config fetch failed: " + e.getMessage(), e));
        }
        return source.getTask();
    }

    public synchronized Task<Boolean> activate() {
        boolean changed = fetched != null && !fetched.equals(active);
        if (changed) {
            active.clear();
            active.putAll(fetched);
        }
        return done(changed);
    }

    public synchronized Task<Boolean> fetchAndActivate() {
        Task<Void> fetchTask = fetch(minimumFetchIntervalInSeconds);
        if (!fetchTask.isSuccessful()) {
            TaskCompletionSource<Boolean> failed = new TaskCompletionSource<>();
            failed.setException(fetchTask.getException());
            return failed.getTask();
        }
        return activate();
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, String> merged = new HashMap<>(defaults);
        merged.putAll(active);
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (Map.Entry<String, String> entry : merged.entrySet()) {
            String value = entry.getValue();
            all.put(entry.getKey(), () -> value);
        }
        return all;
    }

    private static Map<String, String> readTemplate() throws Exception {
        String path = System.getProperty("stubs.firebase.rc.template");
        if (path == null || path.isEmpty()) {
            throw new IOException("no template (stubs.firebase.rc.template unset)");
        }
        JSONObject parameters = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8))
                .optJSONObject("parameters");
        Map<String, String> values = new HashMap<>();
        if (parameters != null) {
            Iterator<String> keys = parameters.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject defaultValue = parameters.getJSONObject(key).optJSONObject("defaultValue");
                if (defaultValue != null && defaultValue.has("value")) {
                    values.put(key, defaultValue.getString("value"));
                }
            }
        }
        return values;
    }

    private static <T> Task<T> done(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }
}
