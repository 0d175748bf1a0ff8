/* Stand-in for the Google Mobile Ads next-gen SDK's full-screen ad events (interstitial, rewarded). */
package com.google.android.libraries.ads.mobile.sdk.common;

public interface FullScreenContentCallback {
    default void onAdShowedFullScreenContent() {}

    default void onAdImpression() {}

    default void onAdDismissedFullScreenContent() {}

    default void onAdFailedToShowFullScreenContent(FullScreenContentError fullScreenContentError) {}

    default void onAdClicked() {}

    default void onAdPaid(AdValue adValue) {}
}
