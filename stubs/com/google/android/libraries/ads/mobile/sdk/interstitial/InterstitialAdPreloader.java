/* Stand-in for the Google Mobile Ads next-gen SDK's InterstitialAdPreloader: a buffer of ads per ad unit id. */
package com.google.android.libraries.ads.mobile.sdk.interstitial;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration;

/**
 * Unlike the SDK, nothing is fetched over the network: MobileAds.preload fills a local buffer,
 * keyed by ad unit id.
 */
public final class InterstitialAdPreloader {
    private InterstitialAdPreloader() {}

    public static void start(String adUnitId, PreloadConfiguration config, PreloadCallback callback) {
        MobileAds.preload("interstitial:" + adUnitId, adUnitId, config, callback, InterstitialAd::new);
    }

    public static boolean isAdAvailable(String adUnitId) {
        return MobileAds.available("interstitial:" + adUnitId);
    }

    public static InterstitialAd pollAd(String adUnitId) {
        return (InterstitialAd) MobileAds.poll("interstitial:" + adUnitId);
    }
}
