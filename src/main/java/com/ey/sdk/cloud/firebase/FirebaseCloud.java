/*
 * Fetches Firebase Remote Config values and hands them to cloud listeners as one JSON object. init
 * stores the context, the init JSON and the isDebug and is_referrer_enable flags. onCreate then
 * either fetches at once, or first asks ReferrerHelper for the install source, which reportSource
 * writes into the defaults as fb_user_refurl before it fetches. Fetch results replace
 * remoteValues, and buildConfigJson turns them into JSON and saves it in local storage, falling
 * back to the saved copy or to the defaults when nothing has been fetched. Listeners that arrive
 * before the first fetch ends are queued and answered when it ends; refetchRemoteConfig later
 * pushes fresh values to them on the main thread.
 */
package com.ey.sdk.cloud.firebase;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.StoreUtils;
import com.ey.sdk.base.listener.ICloudListener;
import com.ey.sdk.base.plugins.cloud.IBCloud;
import com.ey.sdk.base.service.SDKManager;
import com.ey.sdk.install.ReferrerHelper;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseCloud extends IBCloud {

    // 在 init 中赋值的单例引用
    public static volatile FirebaseCloud instance;

    /**
     * Set when the first fetch completes or fails; once true, reqCloudConfig answers at once
     * instead of queuing.
     */
    public boolean fetchDone = false;
    /**
     * Lets the first-fetch answer to pendingListeners happen at most once; refetches notify
     * through notifyListeners without checking it.
     */
    public boolean listenersNotified = false;
    public boolean isDebug = false;
    public boolean referrerEnabled = false;
    /**
     * Latest activated values by key. Each fetch replaces the whole map rather than editing it,
     * and it stays empty until a fetch or refetch succeeds.
     */
    public Map<String, FirebaseRemoteConfigValue> remoteValues = new HashMap<>();
    /**
     * Copy-on-write, so the loops in notifyListeners can iterate while reqCloudConfig adds from
     * another thread. Nothing in this class removes entries, so each refetch reaches every
     * listener ever queued.
     */
    public final CopyOnWriteArrayList<ICloudListener> pendingListeners = new CopyOnWriteArrayList<>();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Defaults shared with SDKManager, set in onCreate. reportSource and loadDefaults add to it,
     * and the fetch registers it as the Firebase defaults.
     */
    public Map<String, Object> defaultConfig;
    public Context context;
    public JSONObject initConfig;

    @Override
    public void init(Context context, JSONObject initConfig) {
        instance = this;
        Log.d("firebase cloud ================================ begin");
        this.context = context;
        this.initConfig = initConfig;
        // Each flag changes only when its key is present, so a missing key or a null config keeps
        // it false.
        if (initConfig != null && initConfig.has("isDebug")) {
            isDebug = initConfig.optBoolean("isDebug");
        }
        if (initConfig != null && initConfig.has("is_referrer_enable")) {
            referrerEnabled = initConfig.optBoolean("is_referrer_enable");
        }
        Log.d("firebase cloud referrer enable: " + referrerEnabled);
    }

    /**
     * Merges the JSON object in defaultJson into map and skips empty keys. An empty string leaves
     * map unchanged, and a parse error is only logged.
     */
    public final void loadDefaults(Map<String, Object> map, String defaultJson) {
        try {
            if (TextUtils.isEmpty(defaultJson)) {
                return;
            }
            JSONObject object = new JSONObject(defaultJson);
            SDKManager.getInstance().setDefConfig(context, object);
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                // Later writes overwrite existing entries, so a key in the JSON defaults replaces
                // a value already in map, for example an fb_user_refurl set by reportSource.
                map.put(key, object.get(key));
            }
            Log.d("firebase cloud ================================ def:" + map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Activity activity) {
        Log.i("google ============================= install source");
        // Must run before reportSource or fetchRemoteConfig, because both write into this map.
        defaultConfig = SDKManager.getInstance().getDefConfig();

        // Without the referrer lookup the fetch starts here. Otherwise it starts only from
        // reportSource, once the referrer callback fires.
        if (!referrerEnabled) {
            Log.i("google ------------------------------ referrer disabled, skip attribution");
            fetchRemoteConfig();
            return;
        }

        ReferrerHelper.getInstance(activity).getReferrer(isDebug, new ReferrerHelper.ReferrerCallback() {
            @Override
            public void onSuccess(String referrerString, boolean isOrganic) {
                Log.i("google ------------------------------ request begin");
                Log.i("google ------------------------------ 原始字符串: " + referrerString);
                // The referrer result picks the source value: organic, paid, or error on failure.
                // Each path starts exactly one fetch through reportSource.
                if (isOrganic) {
                    Log.i("google ------------------------------ 判定结果: 【自然量用户】");
                    reportSource("organic");
                } else {
                    Log.i("google ------------------------------ 判定结果: 【买量用户】");
                    reportSource("paid");
                }

            }

            @Override
            public void onFailed(String errorMsg) {
                Log.e("google ------------------------------ 获取失败: " + errorMsg);
                reportSource("error");
            }
        });
    }


    public final void fetchRemoteConfig() {
        // Runs on a new background thread. The Task listeners below are then called on the main
        // thread, which is their default when no executor is given.
        new Thread(() -> {
            try {
                // Defaults are merged before setDefaultsAsync, so the fetch carries fb_user_refurl
                // whenever reportSource set it. A null init config has no defaults to merge.
                loadDefaults(defaultConfig, initConfig == null ? "" : initConfig.optString("firebase_default_config", ""));

                // Start time for the elapsed-seconds log; integer division turns, for example,
                // 2500 ms into 2.
                final long startTime = System.currentTimeMillis();
                final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

                // fetchAndActivate reuses cached values younger than 3600 seconds (one hour)
                // instead of asking the server; refetchRemoteConfig bypasses this with fetch(0).
                FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(3600)
                        .build();
                firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
                firebaseRemoteConfig.setDefaultsAsync(defaultConfig);

                // On success only onFetchComplete acts. On failure the completion listener sees an
                // unsuccessful task and does nothing, so onFetchFailed answers the queue.
                firebaseRemoteConfig.fetchAndActivate()
                        .addOnCompleteListener(task -> onFetchComplete(startTime, firebaseRemoteConfig, task))
                        .addOnFailureListener(this::onFetchFailed);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("firebase cloud ================================ error msg:" + e.getMessage());
            }
        }).start();
    }

    public void reportSource(String source) {
        try {
            // An empty source neither changes the defaults nor fetches. If defaultConfig is still
            // null because onCreate has not run, the put throws and the error is only logged.
            if (!TextUtils.isEmpty(source)) {
                defaultConfig.put("fb_user_refurl", source);
                fetchRemoteConfig();
            }
        } catch (Exception e) {
            Log.e("firebase source error:" + e.getMessage());
        }
    }

    public final void onFetchComplete(long startTime, FirebaseRemoteConfig firebaseRemoteConfig, Task<Boolean> task) {
        if (task.isSuccessful()) {
            Log.i("firebase cloud ==================================== fetch time:" + (System.currentTimeMillis() - startTime) / 1000);
            fetchDone = true;
            Log.d("firebase Config params updated flag: " + task.getResult());
            remoteValues = firebaseRemoteConfig.getAll();
            // Only the first finished fetch answers queued listeners. Each listener gets its own
            // buildConfigJson result, and each such call also rewrites the local cache.
            if (!listenersNotified) {
                listenersNotified = true;
                for (ICloudListener listener : pendingListeners) {
                    listener.onResult(buildConfigJson());
                }
            }
        }
    }

    public final void onFetchFailed(Exception e) {
        Log.d("firebase Config params onFailure: " + e.getMessage());
        // A failure still counts as done, so later requests get the cached or default config
        // through buildConfigJson.
        fetchDone = true;
        if (!listenersNotified) {
            listenersNotified = true;
            for (ICloudListener listener : pendingListeners) {
                listener.onResult(buildConfigJson());
            }
        }
    }

    @Override
    public String getCloudConfig(String key) {
        // Reads fetched values only and never the cache. It returns null while remoteValues is
        // empty, for example before any fetch finishes, and for keys the map lacks.
        FirebaseRemoteConfigValue value = remoteValues.get(key);
        return value != null ? value.asString() : null;
    }

    public void refetchRemoteConfig() {
        // Does nothing until init has set the context.
        if (context == null) return;
        new Thread(() -> {
            try {
                Thread.sleep(500);
                final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
                // fetch(0) ignores the one-hour minimum interval and forces a server request. The
                // new values take effect only after activate completes below.
                remoteConfig.fetch(0).addOnCompleteListener(fetchTask -> {
                    if (!fetchTask.isSuccessful()) {
                        Log.d("firebase cloud refetch fetch failed "
                                + (fetchTask.getException() != null ? fetchTask.getException().getMessage() : ""));
                        return;
                    }
                    remoteConfig.activate().addOnCompleteListener(activateTask -> {
                        try {
                            // Unlike the first fetch, this path leaves fetchDone and
                            // listenersNotified unchanged and always notifies through the
                            // main-thread handler.
                            remoteValues = remoteConfig.getAll();
                            JSONObject configJson = buildConfigJson();
                            Log.d("firebase cloud refetch ok, cached keys:" + remoteValues.size());
                            notifyListeners(configJson);
                        } catch (Exception e) {
                            Log.e("firebase cloud refetch activate post error:" + e.getMessage());
                        }
                    });
                });
            } catch (Exception e) {
                Log.e("firebase cloud refetch error:" + e.getMessage());
            }
        }).start();
    }

    public final void notifyListeners(JSONObject configJson) {
        // Skips posting when no listener is queued. The same JSON object goes to every listener,
        // and one listener throwing does not stop the rest.
        if (pendingListeners.isEmpty()) return;
        mainHandler.post(() -> {
            for (ICloudListener listener : pendingListeners) {
                try {
                    listener.onResult(configJson);
                } catch (Exception e) {
                    Log.e("firebase cloud RemoteConfig listener error:" + e.getMessage());
                }
            }
        });
    }

    public final JSONObject buildConfigJson() {
        JSONObject result = new JSONObject();
        try {
            // With no fetched values the result is the saved JSON, or else defaultConfig, and
            // nothing is saved. A malformed saved string falls to the outer catch, so an empty
            // object is returned.
            if (remoteValues.isEmpty()) {
                String config = loadCache();
                if (!TextUtils.isEmpty(config)) {
                    return new JSONObject(config);
                }
                return new JSONObject(defaultConfig);
            }
            Iterator<String> iterator = remoteValues.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                FirebaseRemoteConfigValue value = remoteValues.get(key);
                if (value == null) {
                    continue;
                }
                try {
                    // Values that look like JSON become nested structures: {"a":1} becomes an
                    // object, [1,2] becomes an array, and 5 stays the string "5". A value that
                    // starts with { but fails to parse is skipped by the inner catch.
                    if (value.asString().startsWith("{")) {
                        result.put(key, new JSONObject(value.asString()));
                    } else if (value.asString().startsWith("[")) {
                        result.put(key, new JSONArray(value.asString()));
                    } else {
                        result.put(key, value.asString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Only a non-empty fetch result overwrites the cache that loadCache reads.
            saveCache(result.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void reqCloudConfig(ICloudListener cloudListener) {
        // After the first fetch ends, the listener is answered at once on the caller's thread.
        // Before that it is queued for onFetchComplete or onFetchFailed.
        if (fetchDone) {
            cloudListener.onResult(buildConfigJson());
        } else {
            pendingListeners.add(cloudListener);
        }
    }

    public String loadCache() {
        // Returns the string saved under FIREBASE_REMOTE only while remoteValues is empty.
        // Otherwise, or when nothing is saved, it returns an empty string.
        if (remoteValues.isEmpty()) {
            String config = StoreUtils.getString(context, "FIREBASE_REMOTE");
            if (!TextUtils.isEmpty(config)) {
                return config;
            }
        }
        return "";
    }

    public void saveCache(String remote) {
        StoreUtils.putString(context, "FIREBASE_REMOTE", remote);
    }

    // 尚未 init 时返回 null
    public static FirebaseCloud getInstanceOrNull() {
        return instance;
    }

}
