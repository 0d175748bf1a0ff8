/* Stand-in for the Google Mobile Ads next-gen SDK's InterstitialAd: loaded, then shown once. */
package com.google.android.libraries.ads.mobile.sdk.interstitial;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

public final class InterstitialAd {
    private final ResponseInfo responseInfo;
    private InterstitialAdEventCallback adEventCallback;

    public InterstitialAd(ResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
    }

    public static void load(AdRequest request, AdLoadCallback<InterstitialAd> callback) {
        LoadAdError error = MobileAds.loadFailure(request.getAdUnitId());
        InterstitialAd ad = new InterstitialAd(MobileAds.response(request.getAdUnitId()));
        MobileAds.post(() -> {
            if (error != null) callback.onAdFailedToLoad(error);
            else callback.onAdLoaded(ad);
        });
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setAdEventCallback(InterstitialAdEventCallback adEventCallback) {
        this.adEventCallback = adEventCallback;
    }

    /**
     * The activity is ignored here; the SDK presents the ad full screen over it, while this stub
     * only hands MobileAds.present the callback, or a do-nothing one when none is set.
     */
    public void show(Activity activity) {
        MobileAds.present(adEventCallback != null ? adEventCallback : new InterstitialAdEventCallback() {}, null);
    }
}
