/* Stand-in for the Google Mobile Ads next-gen SDK's PreloadCallback: a preloader's events. */
package com.google.android.libraries.ads.mobile.sdk.common;

public interface PreloadCallback {
    default void onAdPreloaded(String preloadId, ResponseInfo responseInfo) {}

    default void onAdFailedToPreload(String preloadId, LoadAdError adError) {}

    default void onAdsExhausted(String preloadId) {}
}
