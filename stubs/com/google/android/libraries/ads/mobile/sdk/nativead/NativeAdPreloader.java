/* Stand-in for the Google Mobile Ads next-gen SDK's NativeAdPreloader: a buffer of native ads per ad unit id. */
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration;

/**
 * Unlike the SDK, no network load happens: MobileAds.preload fills a local buffer of
 * NativeAdSuccess results, keyed by ad unit id.
 */
public final class NativeAdPreloader {
    private NativeAdPreloader() {}

    public static void start(String adUnitId, PreloadConfiguration config, PreloadCallback callback) {
        MobileAds.preload("native:" + adUnitId, adUnitId, config, callback, info -> new NativeAdLoadResult.NativeAdSuccess(new NativeAd(info)));
    }

    public static boolean isAdAvailable(String adUnitId) {
        return MobileAds.available("native:" + adUnitId);
    }

    public static NativeAdLoadResult.NativeAdLoadSuccessResult pollAd(String adUnitId) {
        return (NativeAdLoadResult.NativeAdLoadSuccessResult) MobileAds.poll("native:" + adUnitId);
    }
}
