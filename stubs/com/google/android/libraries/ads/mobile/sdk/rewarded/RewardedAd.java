/* Stand-in for the Google Mobile Ads next-gen SDK's RewardedAd: loaded, then shown once with a reward. */
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import android.app.Activity;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

public final class RewardedAd {
    public interface OnUserEarnedRewardListener {
        void onUserEarnedReward(RewardItem rewardItem);
    }

    /**
     * The SDK's reward item carries a type and an amount; this one carries nothing.
     */
    public static final class RewardItem {
    }

    private final ResponseInfo responseInfo;
    private RewardedAdEventCallback adEventCallback;

    public RewardedAd(ResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
    }

    public static void load(AdRequest request, AdLoadCallback<RewardedAd> callback) {
        LoadAdError error = MobileAds.loadFailure(request.getAdUnitId());
        RewardedAd ad = new RewardedAd(MobileAds.response(request.getAdUnitId()));
        MobileAds.post(() -> {
            if (error != null) callback.onAdFailedToLoad(error);
            else callback.onAdLoaded(ad);
        });
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setAdEventCallback(RewardedAdEventCallback adEventCallback) {
        this.adEventCallback = adEventCallback;
    }

    /**
     * The activity is ignored and nothing is shown; the reward listener is passed to
     * MobileAds.present to call.
     */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        MobileAds.present(adEventCallback != null ? adEventCallback : new RewardedAdEventCallback() {},
                () -> listener.onUserEarnedReward(new RewardItem()));
    }
}
