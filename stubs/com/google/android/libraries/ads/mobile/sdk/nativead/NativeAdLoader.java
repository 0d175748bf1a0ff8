/* Stand-in for the Google Mobile Ads next-gen SDK's NativeAdLoader: loads one native ad. */
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public final class NativeAdLoader {
    private NativeAdLoader() {}

    /**
     * The request's ad types and AdChoices corner are never read here, and the NativeAd is built
     * even when the load fails.
     */
    public static void load(NativeAdRequest request, NativeAdLoaderCallback callback) {
        LoadAdError error = MobileAds.loadFailure(request.getAdUnitId());
        NativeAd ad = new NativeAd(MobileAds.response(request.getAdUnitId()));
        MobileAds.post(() -> {
            if (error != null) callback.onAdFailedToLoad(error);
            else callback.onNativeAdLoaded(ad);
        });
    }
}
