/* Stand-in for the Google Mobile Ads next-gen SDK's BannerAdEventCallback: a banner's events. */
package com.google.android.libraries.ads.mobile.sdk.banner;

import com.google.android.libraries.ads.mobile.sdk.common.AdValue;

public interface BannerAdEventCallback {
    default void onAdImpression() {}

    default void onAdClicked() {}

    default void onAdPaid(AdValue adValue) {}
}
