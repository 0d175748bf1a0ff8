/*
 * Binds a BaseAd to a listener that reacts to the network's callbacks. Each callback is forwarded
 * to the caller's IAdListener by AdType string and reported through reportAdAction. The listener
 * also works with other managers: it schedules retries, toggles banner visibility, restarts
 * interstitial intervals and updates native and in-out counters. The static helpers are plain
 * field reads and writes used by the anonymous listener.
 */
package com.ey.sdk.base.ad.auto;

import android.app.Activity;
import android.text.TextUtils;

import com.ey.sdk.base.ad.auto.core.NativeAdManager;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.listener.IAdListener;
import com.ey.sdk.base.listener.ITargetListener;
import com.ey.sdk.base.plugins.ad.cons.AdInstType;
import com.ey.sdk.base.plugins.ad.cons.AdType;

import org.json.JSONObject;

public class ManagedAd extends BaseAd {
    public ManagedAd(
            Activity activity,
            String channel,
            AdType adType,
            AdInstType instType,
            String posId,
            JSONObject adParams,
            IAdListener adListener) {
        this.posId = posId;

        // The listener captures the constructor's adType and adListener; adListener may be null,
        // so each forward is guarded.
        super.init(activity, channel, instType, posId, adParams, new ITargetListener() {
            @Override
            public void onAdReady() {
                Log.d(instType.getAdInstType() + " ============================= onAdReady" + " index:" + getIndex(ManagedAd.this) + ", posId:" + posId
                        + (TextUtils.isEmpty(channel) ? "" : ", channel:" + channel));
                if (adListener != null) {
                    adListener.onAdReady(adType.getAdType());
                }
                reportLoadSuccess(ManagedAd.this, adType.getAdType(), "load_success", "");
                setFailCount(ManagedAd.this, 0);
            }

            @Override
            public void onAdFailed(String error) {
                Log.d(instType.getAdInstType() + " ============================= load fail count:" + (getFailCount(ManagedAd.this) + 1));
                Log.e(instType.getAdInstType() + " ============================= onAdFailed" + " msg:" + error);
                AutoAdManager.getInstance().updateNetworkState(error);
                if (adListener != null) {
                    adListener.onAdFailed(adType.getAdType(), error);
                }
                incrementFailCount(ManagedAd.this);
                // retry later, with a delay growing with the fail count
                if (AdManager.getInstance().getBidding()) {
                    // Bidding retries have no cap: index 2 on the third failure waits 200 + 2000 +
                    // 900 = 3100 ms.
                    scheduleRetry((getIndexForReport(ManagedAd.this) * 100L) + 2000L + getFailCountForRetry(ManagedAd.this) * 300L, true);
                } else {
                    // Without bidding, retries stop at six failures: the first waits 2000 ms, the
                    // fifth 6000 ms, and the sixth gets none, leaving isStale to requeue banners.
                    if (getFailCountLimit(ManagedAd.this) < 6) {
                        scheduleRetry(2000L + (getFailCountDelay(ManagedAd.this) - 1) * 1000L, true);
                    }
                }
                reportLoadFailed(ManagedAd.this, adType.getAdType(), "load_failed", "");
            }

            @Override
            public void onAdShow() {
                Log.d(instType.getAdInstType() + " ============================= onAdShow" + (TextUtils.isEmpty(channel) ? "" : " channel:" + channel));
                if (adListener != null) {
                    adListener.onAdShow((isRewarded(ManagedAd.this) ? AdType.Reward : adType).getAdType());
                }
                incrementShowCount();
                if (isInOut(ManagedAd.this)) {
                    NativeAdManager.getInstance().increaseInoutShowNum();
                } else {
                    InterstitialManager.getInstance().onInterShown();
                }

                if (isOldNative(ManagedAd.this)) {
                    NativeAdManager.getInstance().increaseInterOldShowNum();
                }
                // Hides the banner slot while this ad is up; onAdClose shows it again.
                BannerManager.getInstance().setVisible(false);
                reportPlay(ManagedAd.this, adType.getAdType(), "play", "");
            }

            @Override
            public void onAdRevenue(Object value, Object extra) {
                Log.d(instType.getAdInstType() + " ============================= onAdRevenue" + (TextUtils.isEmpty(channel) ? "" : " channel:" + channel));
                reportRevenue(ManagedAd.this, adType.getAdType(), "revenue", "");
                reportRevenueData(ManagedAd.this, value, extra);
                AutoAdManager.getInstance().onAdShow(getRevenue());
                InterstitialManager.getInstance().cancelSetTaskIntersInterval();
                if (getAdChannel().contains("Pangle")) {
                    NativeAdManager.getInstance().addPangleCount("revenue");
                }
            }

            @Override
            public void onAdReward() {
                Log.d(instType.getAdInstType() + " ============================= onAdReward" + (TextUtils.isEmpty(channel) ? "" : " channel:" + channel));
                if (adListener != null) {
                    adListener.onAdReward(adType.getAdType());
                }
            }

            @Override
            public void onAdClick() {
                Log.d(instType.getAdInstType() + " ============================= onAdClick" + (TextUtils.isEmpty(channel) ? "" : " channel:" + channel));
                if (adListener != null) {
                    adListener.onAdClick(adType.getAdType());
                }
                reportClick(ManagedAd.this, adType.getAdType(), "click", "");
                // Stays set until onAdClose clears it.
                AdManager.getInstance().setInOutSkip(true);

                if (getAdChannel().contains("Pangle")) {
                    NativeAdManager.getInstance().addPangleCount("click");
                }
            }

            @Override
            public void onAdClose() {
                Log.d(instType.getAdInstType() + " ============================= onAdClose" + (TextUtils.isEmpty(channel) ? "" : " channel:" + channel));
                if (adListener != null) {
                    if (isRewardShown(ManagedAd.this)) {
                        adListener.onAdReward(AdType.Reward.getAdType());
                    }
                    adListener.onAdClose((isRewardClosed(ManagedAd.this) ? AdType.Reward : (isNative(ManagedAd.this) ? AdType.Native : adType)).getAdType());
                }
                reportHide(ManagedAd.this, adType.getAdType(), "hide", "");
                if (isRewardReady(ManagedAd.this)) {
                    InterstitialManager.getInstance().markVideoReward();
                }
                setNative(ManagedAd.this, false);
                setRewarded(ManagedAd.this, false);
                setOldNative(ManagedAd.this, false);

                // Requeues the ad 1.5 s later with flag false so it reloads after being used.
                scheduleRetry(1500, false);
                BannerManager.getInstance().setVisible(true);
                InterstitialManager.getInstance().restartTaskInterval();
                AdManager.getInstance().setInOutSkip(false);
            }
        });
    }

    /**
     * Static accessors for the listener above; each reads or writes one field directly, with no
     * checks.
     */
    public static void setFailCount(ManagedAd managedAd, int value) {
        managedAd.failCount = value;
    }

    public static void reportPlay(ManagedAd managedAd, String adType, String action, String errorCode) {
        managedAd.reportAdAction(adType, action, errorCode);
    }

    public static void reportClick(ManagedAd managedAd, String adType, String action, String errorCode) {
        managedAd.reportAdAction(adType, action, errorCode);
    }

    public static void reportHide(ManagedAd managedAd, String adType, String action, String errorCode) {
        managedAd.reportAdAction(adType, action, errorCode);
    }

    public static void reportRevenue(ManagedAd managedAd, String adType, String action, String errorCode) {
        managedAd.reportAdAction(adType, action, errorCode);
    }

    public static void reportLoadSuccess(ManagedAd managedAd, String adType, String action, String errorCode) {
        managedAd.reportAdAction(adType, action, errorCode);
    }

    public static void reportLoadFailed(ManagedAd managedAd, String adType, String action, String errorCode) {
        managedAd.reportAdAction(adType, action, errorCode);
    }

    /**
     * getFailCountDelay, getFailCountLimit, getFailCountForRetry and getFailCount all return the
     * same failCount.
     */
    public static int getFailCountDelay(ManagedAd managedAd) {
        return managedAd.failCount;
    }

    public static int getFailCountLimit(ManagedAd managedAd) {
        return managedAd.failCount;
    }

    public static int getFailCountForRetry(ManagedAd managedAd) {
        return managedAd.failCount;
    }

    public static int getIndexForReport(ManagedAd managedAd) {
        return managedAd.index;
    }

    public static boolean isOldNative(ManagedAd managedAd) {
        return managedAd.oldNative;
    }

    public static boolean isRewardReady(ManagedAd managedAd) {
        return managedAd.rewarded;
    }

    public static boolean isNative(ManagedAd managedAd) {
        return managedAd.nativeAd;
    }

    public static boolean isRewardClosed(ManagedAd managedAd) {
        return managedAd.rewarded;
    }

    public static boolean isRewardShown(ManagedAd managedAd) {
        return managedAd.rewarded;
    }

    /**
     * The setters return the value they were given.
     */
    public static boolean setRewarded(ManagedAd managedAd, boolean value) {
        managedAd.rewarded = value;
        return value;
    }

    public static boolean setNative(ManagedAd managedAd, boolean value) {
        managedAd.nativeAd = value;
        return value;
    }

    public static int getIndex(ManagedAd managedAd) {
        return managedAd.index;
    }

    public static boolean setOldNative(ManagedAd managedAd, boolean value) {
        managedAd.oldNative = value;
        return value;
    }

    /**
     * Returns the count from before the increment.
     */
    public static int incrementFailCount(ManagedAd managedAd) {
        int i = managedAd.failCount;
        managedAd.failCount++;
        return i;
    }

    public static int getFailCount(ManagedAd managedAd) {
        return managedAd.failCount;
    }

    public static boolean isInOut(ManagedAd managedAd) {
        return managedAd.inOut;
    }

    public static boolean isRewarded(ManagedAd managedAd) {
        return managedAd.rewarded;
    }

    public static void reportRevenueData(ManagedAd managedAd, Object value, Object extra) {
        managedAd.reportRevenue(value, extra);
    }
}
