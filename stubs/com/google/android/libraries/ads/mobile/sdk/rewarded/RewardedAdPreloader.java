/* Stand-in for the Google Mobile Ads next-gen SDK's RewardedAdPreloader: a buffer of ads per ad unit id. */
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.PreloadConfiguration;

public final class RewardedAdPreloader {
    private RewardedAdPreloader() {}

    public static void start(String adUnitId, PreloadConfiguration config, PreloadCallback callback) {
        MobileAds.preload("rewarded:" + adUnitId, adUnitId, config, callback, RewardedAd::new);
    }

    public static boolean isAdAvailable(String adUnitId) {
        return MobileAds.available("rewarded:" + adUnitId);
    }

    public static RewardedAd pollAd(String adUnitId) {
        return (RewardedAd) MobileAds.poll("rewarded:" + adUnitId);
    }
}
