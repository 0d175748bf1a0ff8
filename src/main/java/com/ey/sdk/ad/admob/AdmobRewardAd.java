/*
 * Shows AdMob rewarded ads for the base ad plugin. Each call chooses, by SDKManager's preload flag
 * for the Reward instance type, between the shared AdmobPreload buffer and a direct one-shot load.
 * load must run before show or isReady because it sets adPosId. In direct mode, the loading and
 * ready flags and the held ad track that single load; in preload mode, readiness comes from the
 * buffer and show polls an ad from it. Show, click, close, reward and paid events go to
 * targetListener when one is set.
 */
package com.ey.sdk.ad.admob;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.plugins.ad.base.IBBaseAd;
import com.ey.sdk.base.plugins.ad.cons.AdInstType;
import com.ey.sdk.base.service.SDKManager;
import com.google.android.gms.ads.AdFormat;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAd;
import com.google.android.libraries.ads.mobile.sdk.rewarded.RewardedAdEventCallback;

import org.json.JSONObject;

public class AdmobRewardAd extends IBBaseAd {

    /**
     * The ad that show will display. It is set by a direct load or a poll, and cleared when a
     * direct load fails or the shown ad is dismissed or fails to show.
     */
    private RewardedAd rewardedAd;
    /**
     * Response of the held ad, read by getAdInfo. It is set on load and again in show, and cleared
     * on a failed direct load.
     */
    private ResponseInfo responseInfo;

    /**
     * Reuses one JSON object across calls and overwrites the same keys each time. Source name, id
     * and instance name are added only once a response is known; if the loaded source info is
     * missing, the exception is printed and the string keeps whatever keys were put before it.
     */
    @Override
    public String getAdInfo() {
        try {
            if (adInfoJson == null) {
                adInfoJson = new JSONObject();
            }
            adInfoJson.putOpt("ad_plug_name", "admob");
            adInfoJson.putOpt("ad_revenue", revenue);
            adInfoJson.putOpt("ad_idea", adPosId);
            if (responseInfo != null) {
                adInfoJson.putOpt("ad_channel", responseInfo.getLoadedAdSourceResponseInfo().getName());
                adInfoJson.putOpt("ad_channel_idea_pos", responseInfo.getLoadedAdSourceResponseInfo().getId());
                adInfoJson.putOpt("ad_display_name", responseInfo.getLoadedAdSourceResponseInfo().getInstanceName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adInfoJson.toString();
    }

    @Override
    public boolean isReady() {
        // In preload mode the ready flag is ignored and the buffer decides, so this is false until
        // pushLoadId has registered adPosId and an ad is buffered.
        if (SDKManager.getInstance().getPreloadFlag(AdInstType.Reward.getAdInstType())) {
            return AdmobPreload.getInstance().isReady(AdFormat.REWARDED, adPosId);
        }
        return ready;
    }

    @Override
    public void load(String adPosId) {
        this.adPosId = adPosId;
        if (SDKManager.getInstance().getPreloadFlag(AdInstType.Reward.getAdInstType())) {
            // Preload mode passes no callback, so this path never calls targetListener.onAdReady
            // and leaves the loading and ready flags unchanged.
            AdmobPreload.getInstance().pushLoadId(AdFormat.REWARDED, this.adPosId, null);
        } else {
            Log.d("RewardAd load begin. admob posId:" + this.adPosId);
            loading = true;
            // ready is cleared before the request, so isReady reports false while the new ad is
            // loading.
            ready = false;
            AdRequest adRequest = new AdRequest.Builder(this.adPosId).build();
            RewardedAd.load(adRequest, new AdLoadCallback<RewardedAd>() {
                @Override
                public void onAdLoaded(RewardedAd rewardAd) {
                    Log.i("RewardedAd load platform ============================= " +
                            rewardAd.getResponseInfo().getLoadedAdSourceResponseInfo().getName());
                    loading = false;
                    ready = true;
                    rewardedAd = rewardAd;
                    responseInfo = rewardedAd.getResponseInfo();
                    if (targetListener != null) {
                        targetListener.onAdReady();
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    loading = false;
                    ready = false;
                    // Dropping the held ad and response means show does nothing and getAdInfo
                    // omits source fields until a later load succeeds.
                    rewardedAd = null;
                    responseInfo = null;
                    if (targetListener != null) {
                        targetListener.onAdFailed("RewardAd ad is load fail msg : " + loadAdError.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void show() {
        // cache复用
        if (SDKManager.getInstance().getPreloadFlag(AdInstType.Reward.getAdInstType())) {
            // A polled ad replaces the held one. If none is buffered, the ad held from an earlier
            // load or poll, if any, is shown; a shown ad is no longer held.
            RewardedAd ad = AdmobPreload.getInstance().pollRewardedAd(adPosId);
            if (ad != null) {
                rewardedAd = ad;
            }
        }
        // With no held ad, nothing is shown and no listener event fires.
        if (rewardedAd != null) {
            // Refreshes the response so getAdInfo describes the ad being shown, which may have
            // come from the buffer.
            responseInfo = rewardedAd.getResponseInfo();
            rewardedAd.setAdEventCallback(new RewardedAdEventCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // Ad was shown.
                    ready = false;
                    if (targetListener != null) {
                        targetListener.onAdShow();
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(FullScreenContentError fullScreenContentError) {
                    // Ad failed to show.
                    ready = false;
                    // Failure and dismissal both report onAdClose and drop the held ad, so the
                    // next show needs a fresh load or poll.
                    rewardedAd = null;
                    if (targetListener != null) {
                        targetListener.onAdClose();
                    }
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Ad dismissed.
                    ready = false;
                    rewardedAd = null;
                    if (targetListener != null) {
                        targetListener.onAdClose();
                    }
                }

                @Override
                public void onAdClicked() {
                    // Ad clicked.
                    if (targetListener != null) {
                        targetListener.onAdClick();
                    }
                }

                @Override
                public void onAdPaid(AdValue adValue) {
                    // Ad paid
                    revenue = adValue.getValueMicros() / 1000000.0d;
                    if (targetListener != null) {
                        targetListener.onAdRevenue(adValue, null);
                    }
                    Log.i("RewardAd revenue ============================= value:" + String.format("%.10f", revenue) + " code:" + adValue.getCurrencyCode());
                }
            });

            // onAdReward comes from the earned-reward listener passed to show, not from the event
            // callback set above.
            rewardedAd.show(mActivity, rewardItem -> {
                Log.d("The user earned the reward.");
                if (targetListener != null) {
                    targetListener.onAdReward();
                }
            });
        }
    }
}
