/*
 * Takes AdManager's native interstitial loaders, queues them, and has one scheduler thread reload
 * one queued loader per tick, while showNative shows an idle loader and restarts stale ones.
 * Loaders re-enter the queue only through addToQueue. Settings are read from StoreUtils at
 * construction, then replaced and persisted by parseCloudConfig. The in-out show count lives only
 * in StoreUtils.
 */
package com.ey.sdk.base.ad.auto.core;

import android.content.Context;
import android.text.TextUtils;

import com.ey.sdk.base.ad.auto.AdManager;
import com.ey.sdk.base.ad.auto.BaseAd;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.StoreUtils;
import com.ey.sdk.base.plugins.ad.cons.AdInstType;
import com.ey.sdk.base.plugins.ad.cons.AdType;
import com.ey.sdk.base.service.SDKManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Loads and shows the native interstitial ads (InterstitialManager only selects among them), and
 * keeps the native style, the native preload settings and the in-out limits. Create it only after
 * AdManager has built its loaders.
 */
public class NativeAdManager {
    /**
     * Volatile so the double-checked getInstance never hands out a half-built object.
     */
    public static volatile NativeAdManager instance;

    /**
     * Keeps AdManager's order; showNative's choice and its retry delays follow this order, not the
     * queue's.
     */
    public final List<BaseAd> nativeAds;
    /**
     * Every access locks on the deque, since the timer thread polls it while addToQueue may run on
     * other threads.
     */
    public final Deque<BaseAd> loadQueue = new ArrayDeque<>();
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public boolean started = false;

    public String nativeInterStyle;
    public boolean firstShow;
    /**
     * "open;awaySeconds;maxPerDay": the in-out callback switch, the time away before it fires and
     * the most in-out shows a day (0: no limit).
     */
    public String inoutCtrl;
    public boolean preloadEnabled;
    /**
     * Never below 1: the constructor and parseCloudConfig both clamp it, so a stored 0 reads as 1.
     */
    public int preloadCount;

    public static NativeAdManager getInstance() {
        if (instance == null) {
            synchronized (NativeAdManager.class) {
                // The inner null test stops two threads that both saw null from each creating one.
                if (instance == null) {
                    instance = new NativeAdManager();
                }
            }
        }
        return instance;
    }

    public NativeAdManager() {
        nativeAds = AdManager.getInstance().getLoaders(AdInstType.NativeInters);
        // A copy, so reversing it leaves nativeAds in AdManager's order: loaders A, B, C with load
        // reverse on queue as C, B, A.
        List<BaseAd> ordered = new ArrayList<>(nativeAds);
        if (AdManager.getInstance().getLoadReverse()) {
            Collections.reverse(ordered);
        }
        loadQueue.addAll(ordered);

        // With no main activity, each read below yields its default, e.g. a preload count of 2.
        Context context = SDKManager.getInstance().getMainActivity();
        nativeInterStyle = StoreUtils.getString(context, "AD_NATIVE_INTERS_STYLE");
        firstShow = StoreUtils.getBoolean(context, "NATIVE_FIRST_SHOW", false);
        inoutCtrl = StoreUtils.getString(context, "NATIVE_INOUT_CTRL");
        preloadEnabled = StoreUtils.getBoolean(context, "OPEN_NATIVE_PRELOAD", AdManager.getInstance().isPreloadingOpen());
        preloadCount = Math.max(1, StoreUtils.getInt(context, "NUM_NATIVE_PRELOAD", 2));
    }

    /**
     * Keys are matched with contains; each matched key is applied, stored and copied into track
     * as a string.
     */
    public void parseCloudConfig(JSONObject json, JSONObject track) {
        Context context = SDKManager.getInstance().getMainActivity();
        // The first exception ends the loop: later keys are neither applied nor tracked, and
        // earlier ones stay stored.
        try {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The first matching branch wins, so a key containing two of these names is
                // handled once; keys matching none skip the track.
                if (key.contains("ad_native_inters_style")) {
                    nativeInterStyle = json.optString(key);
                    StoreUtils.putString(context, "AD_NATIVE_INTERS_STYLE", nativeInterStyle);
                } else if (key.contains("native_first_show")) {
                    firstShow = json.optBoolean(key);
                    StoreUtils.putBoolean(context, "NATIVE_FIRST_SHOW", firstShow);
                } else if (key.contains("native_inout_ctrl")) {
                    inoutCtrl = json.optString(key);
                    StoreUtils.putString(context, "NATIVE_INOUT_CTRL", inoutCtrl);
                } else if (key.contains("native_inout_style")) {
                    // tracked only
                } else if (key.contains("open_native_preload")) {
                    // A value that cannot be read as a boolean falls back to AdManager's switch,
                    // and that fallback is then stored.
                    preloadEnabled = json.optBoolean(key, AdManager.getInstance().isPreloadingOpen());
                    StoreUtils.putBoolean(context, "OPEN_NATIVE_PRELOAD", preloadEnabled);
                } else if (key.contains("num_native_preload")) {
                    // The field is clamped but the raw value is stored; the constructor clamps
                    // again on the next start.
                    preloadCount = Math.max(1, json.optInt(key));
                    StoreUtils.putInt(context, "NUM_NATIVE_PRELOAD", json.optInt(key));
                } else {
                    continue;
                }
                // Reached only by matched keys, including native_inout_style.
                track.put(key, json.getString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "delay;size;position;adSize": the stored style, else the default config's, else "3;1;1;0".
     */
    public String getNativeInterStyle() {
        if (!TextUtils.isEmpty(nativeInterStyle)) {
            return nativeInterStyle;
        }
        String style = SDKManager.getInstance().getDefConfig("ad_native_inters_style");
        return TextUtils.isEmpty(style) ? "3;1;1;0" : style;
    }

    /**
     * The close countdown of the style, in seconds.
     */
    public int getNativeDis() {
        // "5;1;1;0" gives 5, " 7 ;2" gives 7, and "abc;1" throws and yields 3.
        try {
            return Integer.parseInt(getNativeInterStyle().split(";")[0].trim());
        } catch (Exception e) {
            return 3;
        }
    }

    public boolean isNativeDisabled(String type) {
        return false;
    }

    public boolean getPangleActionFlag() {
        return false;
    }

    public void addPangleCount(String action) {
    }

    public boolean isPreloadEnabled() {
        return preloadEnabled;
    }

    public int getPreloadNum() {
        return preloadCount;
    }

    public boolean alwaysTrue() {
        return true;
    }

    public boolean isFirstShow() {
        return firstShow;
    }

    /**
     * True while a native interstitial is on screen.
     */
    public boolean hasShownAd() {
        for (BaseAd ad : nativeAds) {
            if (ad.getContainerView() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts once: after 500 ms, then every 1500 ms, one queued ad is loaded, unless more than three
     * are loading and bidding is off.
     */
    public synchronized void startLoadTimer() {
        // After shutdown the timer never starts and started stays false.
        if (started || scheduler.isShutdown()) return;
        started = true;
        // With a fixed delay, each 1500 ms gap starts when the last tick ends, so a slow reload
        // delays later ticks instead of stacking them.
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                // With bidding on, the limit is ignored; otherwise four loaders loading makes the
                // tick skip without polling.
                if (AdManager.getInstance().getBidding() || !isLoadLimitReached()) {
                    BaseAd ad;
                    synchronized (loadQueue) {
                        // reload runs outside the lock so it cannot block addToQueue; an empty
                        // queue yields null and the tick does nothing.
                        ad = loadQueue.pollFirst();
                    }
                    if (ad != null) {
                        ad.reload();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 500, 1500, TimeUnit.MILLISECONDS);
    }

    public final boolean isLoadLimitReached() {
        int loading = 0;
        for (BaseAd ad : nativeAds) {
            if (ad.isLoading()) {
                loading++;
            }
        }
        return loading > 3;
    }

    /**
     * A loader already queued keeps its place: with [A, B], addToQueue(B, false) leaves [A, B].
     */
    public void addToQueue(BaseAd ad, boolean tail) {
        synchronized (loadQueue) {
            if (!loadQueue.contains(ad)) {
                if (tail) loadQueue.addLast(ad);
                else loadQueue.addFirst(ad);
            }
        }
    }

    /**
     * Shows an idle native interstitial (with bidding the best paying one), or reports the show as
     * failed; then retries the stale ones.
     */
    public void showNative(String scene) {
        BaseAd selected = null;
        for (BaseAd ad : nativeAds) {
            // && binds tighter than ||, so an idle loader wins if none is chosen yet or, with
            // bidding, its revenue is strictly higher. Idle revenues 0.2, 0.5, 0.5 pick the
            // second.
            if (ad.isIdle() && (selected == null || AdManager.getInstance().getBidding() && ad.getRevenue() > selected.getRevenue())) {
                selected = ad;
                if (!AdManager.getInstance().getBidding()) break;
            }
        }
        if (selected != null) {
            selected.setScene(scene);
            selected.setNative(true);
            selected.setOldNative(true);
            selected.showAd();
        } else {
            // The retry pass below runs even after a failed show.
            AdManager.getInstance().notifyShowFailed(AdType.Native);
        }

        // Delays are staggered by list position: index 0 waits 2000 ms and index 3 waits 2300 ms.
        for (int i = 0; i < nativeAds.size(); i++) {
            BaseAd ad = nativeAds.get(i);
            if (!ad.isIdle() && ad.isStale()) {
                ad.scheduleRetry(2000 + i * 100L, true);
            }
        }
    }

    private String inoutField(int index) {
        // With "1;30;5", field 0 is "1", field 1 is "30" and field 2 is "5"; a missing field or an
        // empty setting gives "", which inoutInt turns into 0.
        String[] fields = TextUtils.isEmpty(inoutCtrl) ? new String[0] : inoutCtrl.split(";");
        return index < fields.length ? fields[index].trim() : "";
    }

    private int inoutInt(int index) {
        try {
            return Integer.parseInt(inoutField(index));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The time away, in ms, after which a return from the background may show an in-out ad.
     */
    public long getInoutShowLimitTime() {
        // "1;30;5" gives 30000 ms.
        return inoutInt(1) * 1000L;
    }

    /**
     * Whether the in-out callback is on.
     */
    public boolean needLoad() {
        // On for "1" or for "true" in any case.
        return inoutInt(0) == 1 || "true".equalsIgnoreCase(inoutField(0));
    }

    public boolean isInOutLimit() {
        // A limit of 0 or less means no limit. "1;30;5" with a stored count of 5 returns true.
        int max = inoutInt(2);
        return max > 0 && StoreUtils.getInt(SDKManager.getInstance().getMainActivity(), "NUM_INOUT_FLAG", 0) >= max;
    }

    public void increaseInoutShowNum() {
        Context context = SDKManager.getInstance().getMainActivity();
        StoreUtils.putInt(context, "NUM_INOUT_FLAG", StoreUtils.getInt(context, "NUM_INOUT_FLAG", 0) + 1);
    }

    public void increaseInterOldShowNum() {
        Context context = SDKManager.getInstance().getMainActivity();
        StoreUtils.putInt(context, "INTERS_OLD_SHOW_NUM", StoreUtils.getInt(context, "INTERS_OLD_SHOW_NUM", 0) + 1);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void shutdown() {
        // The executor cannot restart, so startLoadTimer returns at once after this.
        scheduler.shutdownNow();
    }
}
