/*
 * Stand-in for the Google Mobile Ads next-gen SDK's entry point (MobileAds), with the shared
 * working parts of the stand-in SDK and its test hooks. No network: every load of a non-empty ad
 * unit id succeeds with an ad from the ad source named by sourceName, unless loadError is set.
 * Callbacks are posted to the main looper, except initialize (on the caller's thread) and
 * openAdInspector (at once).
 */
package com.google.android.libraries.ads.mobile.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.libraries.ads.mobile.sdk.common.AdSourceResponseInfo;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentCallback;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;
import com.google.android.libraries.ads.mobile.sdk.initialization.AdapterStatus;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class MobileAds {
    public interface OnAdapterInitializationCompleteListener {
        void onAdapterInitializationComplete(InitializationStatus status);
    }

    public interface OnAdInspectorClosedListener {
        void onAdInspectorClosed(AdInspectorError error);
    }

    public static final class AdInspectorError {
        private final int code;

        public AdInspectorError(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    // Test hooks; reset() restores the defaults.
    /** Non-null: every load and preload fails with this message. */
    public static String loadError;
    /** The loaded ad source's name, e.g. "AdMob Network", "Meta Audience Network", "Pangle". */
    public static String sourceName;
    /** The value of every paid event. */
    public static long paidMicros;
    /** True: showing a full-screen ad fails. */
    public static boolean failShow;
    /** False: a shown full-screen ad stays until dismissShown(). */
    public static boolean autoDismiss;
    /** True: a preloader loads a new ad for each one polled. */
    public static boolean refill;
    /** The adapters initialize reports. */
    public static Map<String, AdapterStatus> adapters;
    /** Non-null: the ad inspector closes with this error code. */
    public static Integer inspectorError;
    /** The assets of loaded native ads; starRating may be null, aspectRatio 0. */
    public static String headline, body, callToAction;
    public static Double starRating;
    public static float aspectRatio;
    public static boolean icon, video;

    private static final Map<String, Preloader> preloaders = new HashMap<>();
    private static final List<FullScreenContentCallback> showing = new ArrayList<>();

    static {
        reset();
    }

    private MobileAds() {}

    public static void reset() {
        loadError = null;
        sourceName = "AdMob Network";
        paidMicros = 10000;
        failShow = false;
        autoDismiss = true;
        refill = false;
        adapters = new LinkedHashMap<>();
        adapters.put("com.google.android.gms.ads.MobileAds", new AdapterStatus("Ready", 0));
        inspectorError = null;
        headline = "Headline";
        body = "Body";
        callToAction = "Install";
        starRating = 4.5;
        aspectRatio = 16f / 9f;
        icon = true;
        video = false;
        synchronized (preloaders) {
            preloaders.clear();
        }
        showing.clear();
    }

    public static void initialize(Context context, InitializationConfig config, OnAdapterInitializationCompleteListener listener) {
        listener.onAdapterInitializationComplete(new InitializationStatus(new LinkedHashMap<>(adapters)));
    }

    public static void openAdInspector(OnAdInspectorClosedListener listener) {
        listener.onAdInspectorClosed(inspectorError == null ? null : new AdInspectorError(inspectorError));
    }

    /** Test hook: clicks the full-screen ads on screen. */
    public static void clickShown() {
        for (FullScreenContentCallback cb : showing) post(cb::onAdClicked);
    }

    /** Test hook: closes the full-screen ads on screen. */
    public static void dismissShown() {
        for (FullScreenContentCallback cb : showing) post(cb::onAdDismissedFullScreenContent);
        showing.clear();
    }

    // The stand-in's own working parts, used by its other classes.

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** The error of a load of this ad unit id, or null when it succeeds. */
    public static LoadAdError loadFailure(String adUnitId) {
        if (loadError != null) return new LoadAdError(loadError);
        return TextUtils.isEmpty(adUnitId) ? new LoadAdError("Ad unit id is empty") : null;
    }

    public static ResponseInfo response(String adUnitId) {
        return new ResponseInfo(new AdSourceResponseInfo(sourceName, adUnitId, sourceName + " " + adUnitId));
    }

    public static AdValue paid() {
        return new AdValue(paidMicros, "USD");
    }

    /** Shows a full-screen ad: showed, impression, paid, the reward, dismissed; or failed to show. */
    public static void present(FullScreenContentCallback cb, Runnable reward) {
        if (failShow) {
            post(() -> cb.onAdFailedToShowFullScreenContent(new FullScreenContentError()));
            return;
        }
        AdValue value = paid();
        post(cb::onAdShowedFullScreenContent);
        post(cb::onAdImpression);
        post(() -> cb.onAdPaid(value));
        if (reward != null) post(reward);
        if (autoDismiss) post(cb::onAdDismissedFullScreenContent);
        else showing.add(cb);
    }

    /** Starts a preloader: bufferSize ads for this ad unit id, each announced by onAdPreloaded. */
    public static void preload(String key, String adUnitId, PreloadConfiguration config, PreloadCallback cb,
                               Function<ResponseInfo, Object> make) {
        Preloader preloader = new Preloader(adUnitId, cb, make);
        synchronized (preloaders) {
            preloaders.put(key, preloader);
        }
        for (int i = 0; i < config.getBufferSize(); i++) {
            preloader.fill();
        }
    }

    public static boolean available(String key) {
        synchronized (preloaders) {
            Preloader preloader = preloaders.get(key);
            return preloader != null && !preloader.buffer.isEmpty();
        }
    }

    /** Takes the head of a preloader's buffer, or null; an emptied buffer reports exhaustion. */
    public static Object poll(String key) {
        Preloader preloader;
        Object ad;
        synchronized (preloaders) {
            preloader = preloaders.get(key);
            ad = preloader == null ? null : preloader.buffer.poll();
        }
        if (ad == null) return null;
        if (refill) {
            preloader.fill();
        } else if (preloader.buffer.isEmpty()) {
            post(() -> preloader.cb.onAdsExhausted(preloader.adUnitId));
        }
        return ad;
    }

    private static final class Preloader {
        final ArrayDeque<Object> buffer = new ArrayDeque<>();
        final String adUnitId;
        final PreloadCallback cb;
        final Function<ResponseInfo, Object> make;

        Preloader(String adUnitId, PreloadCallback cb, Function<ResponseInfo, Object> make) {
            this.adUnitId = adUnitId;
            this.cb = cb;
            this.make = make;
        }

        void fill() {
            LoadAdError error = loadFailure(adUnitId);
            ResponseInfo info = response(adUnitId);
            post(() -> {
                if (error != null) {
                    cb.onAdFailedToPreload(adUnitId, error);
                    return;
                }
                synchronized (preloaders) {
                    buffer.add(make.apply(info));
                }
                cb.onAdPreloaded(adUnitId, info);
            });
        }
    }
}
