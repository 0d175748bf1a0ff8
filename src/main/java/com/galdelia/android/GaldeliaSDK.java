package com.galdelia.android;

import android.content.Context;
import android.util.Log;

import com.galdelia.android.config.GaldeliaConsts;
import com.galdelia.android.store.GaldeliaDatasource;
import com.galdelia.android.userprofile.UserProfileManager;
import com.galdelia.android.utils.adnetwork.AdMobHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Galdelia SDK: sessions, ad-impression and custom events sent to the Galdelia server (queued in
 * {@link GaldeliaDatasource} while it can't be reached, and sent again with the next event),
 * attribution queries, and the user profile kept by {@link UserProfileManager}.
 * <p>
 * Server (see {@link GaldeliaConsts#serverUrl()}): {@code POST /events} with
 * {app_key, install_id, metadata, events}, and {@code GET /attribution?app_key=&install_id=},
 * which answers 200 with the attribution map, or 204 while there is none. All network work and
 * the attribution callback run on the SDK's own thread.
 */
public final class GaldeliaSDK {

    private static final String TAG = "Galdelia";
    private static GaldeliaSDK instance;

    private final Context context;
    private final String appKey;
    private final GaldeliaDatasource datasource;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile UserProfileManager profileManager;

    private GaldeliaSDK(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
        this.datasource = new GaldeliaDatasource(context);
    }

    public static synchronized GaldeliaSDK getInstance(Context context, String appKey) {
        if (instance == null) {
            instance = new GaldeliaSDK(context.getApplicationContext(), appKey);
        }
        return instance;
    }

    /** Starts the user profile (sessions follow the activities from now on) and sends a session event. */
    public void connect() {
        profileManager = UserProfileManager.getInstance(context, datasource);
        track(event("session_start"));
    }

    /** Asks the server for this install's attribution; the listener is called only when there is one. */
    public void getAttributionInfo(Consumer<Map<String, String>> listener) {
        executor.execute(() -> {
            try {
                String query = "?app_key=" + URLEncoder.encode(appKey, "UTF-8")
                        + "&install_id=" + URLEncoder.encode(datasource.getInstallId(), "UTF-8");
                String body = request("GET", "/attribution" + query, null);
                if (body == null || body.isEmpty()) {
                    return;
                }
                JSONObject json = new JSONObject(body);
                Map<String, String> info = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    info.put(key, json.optString(key));
                }
                listener.accept(info);
            } catch (IOException | JSONException e) {
                Log.w(TAG, "attribution query failed: " + e);
            }
        });
    }

    public void eventAdImpressionAppLovin(Object adInfo) {
        adImpression("AppLovin", adInfo);
    }

    public void eventAdImpressionTradPlus(Object adInfo) {
        adImpression("TradPlus", adInfo);
    }

    public void eventAdImpressionTopOn(Object adInfo) {
        adImpression("TopOn", adInfo);
    }

    /** An AdMob paid event: its AdValue and the impression time. */
    public void eventAdImpressionAdMob(Object adValue, Object timestamp) {
        try {
            eventAdImpressionAdMob(AdMobHelper.convertToJsonObject(adValue, timestamp));
        } catch (JSONException e) {
            Log.w(TAG, "AdMob impression dropped: " + e.getMessage());
        }
    }

    /** An AdMob paid event as {value_micros, currency_code, timestamp}. */
    public void eventAdImpressionAdMob(JSONObject adValue) {
        adImpression("AdMob", adValue.optLong("value_micros") / 1e6,
                adValue.optString("currency_code", "USD"), adValue.optString("ad_unit_id"));
    }

    public void eventWithName(String name) {
        track(event(name));
    }

    public void eventWithNameAndValue(String name, double value) {
        JSONObject event = event(name);
        try {
            event.put("value", value);
        } catch (JSONException ignored) {
            // a finite double always goes in
        }
        track(event);
    }

    /** The mediation networks' impression data: a JSONObject or Map with revenue, currency and ad_unit_id. */
    private void adImpression(String network, Object adInfo) {
        JSONObject info;
        if (adInfo instanceof JSONObject) {
            info = (JSONObject) adInfo;
        } else if (adInfo instanceof Map) {
            info = new JSONObject((Map<?, ?>) adInfo);
        } else {
            Log.w(TAG, network + " impression dropped, unknown data: " + adInfo);
            return;
        }
        adImpression(network, info.optDouble("revenue", 0), info.optString("currency", "USD"),
                info.optString("ad_unit_id"));
    }

    private void adImpression(String network, double revenue, String currency, String adUnitId) {
        JSONObject event = event("ad_impression");
        try {
            event.put("network", network).put("revenue", revenue).put("currency", currency).put("ad_unit_id", adUnitId);
        } catch (JSONException e) {
            Log.w(TAG, network + " impression dropped: " + e.getMessage());
            return;
        }
        UserProfileManager profile = profileManager;
        if (profile != null && "USD".equalsIgnoreCase(currency)) {
            profile.recordILRDRevenue(network, revenue);
        }
        track(event);
    }

    private static JSONObject event(String name) {
        JSONObject event = new JSONObject();
        try {
            event.put("name", name).put("time", System.currentTimeMillis());
        } catch (JSONException ignored) {
            // string and long values always go in
        }
        return event;
    }

    /** Queues the event, then sends the whole queue; what fails to go stays queued for the next try. */
    private void track(JSONObject event) {
        datasource.addEvent(event);
        executor.execute(this::flush);
    }

    private void flush() {
        JSONArray events = datasource.getEventQueue();
        if (events.length() == 0) {
            return;
        }
        try {
            JSONObject body = new JSONObject();
            body.put("app_key", appKey);
            body.put("install_id", datasource.getInstallId());
            UserProfileManager profile = profileManager;
            if (profile != null) {
                body.put("metadata", new JSONObject(profile.getScalarProfileMap()));
            }
            body.put("events", events);
            request("POST", "/events", body.toString());
            datasource.removeEvents(events.length());
        } catch (IOException | JSONException e) {
            Log.w(TAG, events.length() + " events kept for later: " + e);
        }
    }

    /** @return the body of a 2xx answer ("" for 204); an IOException for any other outcome */
    private static String request(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(GaldeliaConsts.serverUrl() + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " from " + path);
            }
            if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                return "";
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
