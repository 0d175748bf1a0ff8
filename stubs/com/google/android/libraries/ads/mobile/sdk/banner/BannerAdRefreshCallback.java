/* Stand-in for the Google Mobile Ads next-gen SDK's BannerAdRefreshCallback: a banner's refreshes. */
package com.google.android.libraries.ads.mobile.sdk.banner;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public interface BannerAdRefreshCallback {
    default void onAdRefreshed() {}

    default void onAdFailedToRefresh(LoadAdError loadAdError) {}
}
