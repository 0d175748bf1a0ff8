/*
 * Wraps one ad instance, relays each platform callback to an optional IAdListener and schedules
 * reloads through scheduleRetry. A failure raises failCount and retries with a growing delay, and
 * a ready ad resets it to 0. After a show, the next load is scheduled at a random delay based on
 * the banner refresh interval, and after a close one second later. Ready and failed events are
 * also reported to BannerManager.
 */
package com.ey.sdk.base.ad.auto;

import android.app.Activity;
import android.text.TextUtils;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.listener.IAdListener;
import com.ey.sdk.base.listener.ITargetListener;
import com.ey.sdk.base.plugins.ad.cons.AdInstType;
import com.ey.sdk.base.plugins.ad.cons.AdType;

import java.util.Random;

import org.json.JSONObject;

// 自动重试广告
public class AutoRetryAd extends BaseAd {

    public AutoRetryAd(Activity activity, String channel, AdType adType, AdInstType instType, String posId, JSONObject temp, IAdListener adListener) {
        this.posId = posId;
        // The listener reads and updates failCount, and reads index, both inherited from BaseAd,
        // so retry timing depends on this instance's state.
        this.init(activity, channel, instType, posId, temp, new ITargetListener() {
            @Override
            public void onAdReady() {
                Log.d(instType.getAdInstType() + " ============================= onAdReady" + (TextUtils.isEmpty(channel) ? "" : " channel:" + channel));
                if (adListener != null) {
                    adListener.onAdReady(adType.getAdType());
                }
                // Resetting the counter here makes the next failure start from the shortest delay
                // again.
                failCount = 0;
                BannerManager.getInstance().onBannerChanged(AutoRetryAd.this);
            }

            @Override
            public void onAdFailed(String message) {
                Log.d(instType.getAdInstType() + " ============================= load fail count:" + (failCount + 1));
                Log.e(instType.getAdInstType() + " ============================= onAdFailed msg:" + message);
                if (adListener != null) {
                    adListener.onAdFailed(adType.getAdType(), "");
                }
                failCount += 1;
                // With bidding the delay grows with no retry cap, for example index 2 and
                // failCount 3 give 4700 ms. Without bidding, failCount 1 gives 4000 ms, and
                // retries stop once failCount reaches 6.
                boolean bidding = AdManager.getInstance().getBidding();
                if (bidding) {
                    long delay = 3000 + 100L * index + 500L * failCount;
                    scheduleRetry(delay, true);
                } else {
                    if (failCount < 6) {
                        long delay = 3000 + 1000L * failCount;
                        scheduleRetry(delay, true);
                    }
                }
                BannerManager.getInstance().onBannerLoadFailed(AutoRetryAd.this);
            }

            @Override
            public void onAdShow() {
                Log.d(instType.getAdInstType() + " ============================= onAdShow" + (TextUtils.isEmpty(channel) ? "" : " channel:" + channel));
                if (adListener != null) {
                    adListener.onAdShow(adType.getAdType());
                }
                // A banner that is the only one has no other banner to rotate with, so no refresh
                // is scheduled.
                int onlyBanner = BannerManager.getInstance().getBannerCount();
                if (onlyBanner == 1 && instType.equals(AdInstType.Banner)) {
                    return;
                }
                int delay;
                if (instType.equals(AdInstType.Banner)) {
                    // Adds a random whole number of seconds below the refresh interval to a 5 s
                    // base for banners; other types below use a 10 s base.
                    delay = new Random().nextInt(BannerManager.getInstance().getRefreshInterval());
                    scheduleRetry(5000 + delay * 1000L, true);
                } else  {
                    delay = new Random().nextInt(BannerManager.getInstance().getRefreshInterval());
                    scheduleRetry(10000 + delay * 1000L, true);
                }
            }

            @Override
            public void onAdClick() {
                Log.d(instType.getAdInstType() + " ============================= onAdClick" + (TextUtils.isEmpty(channel) ? "" : " channel:" + channel));
                if (adListener != null) {
                    adListener.onAdClick(adType.getAdType());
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
            public void onAdClose() {
                Log.d(instType.getAdInstType() + " ============================= onAdClose" + (TextUtils.isEmpty(channel) ? "" : " channel:" + channel));
                if (adListener != null) {
                    adListener.onAdClose(adType.getAdType());
                }
                // Preloads the next ad one second after a close, so it can be shown again.
                scheduleRetry(1000L, true);
            }

            @Override
            public void onAdRevenue(Object adUnitId, Object revenue) {
                Log.d(instType.getAdInstType() + " ============================= onAdRevenue" + (TextUtils.isEmpty(channel) ? "" : " channel:" + channel));
                reportAdAction(adType.getAdType(), "revenue", "");
                reportRevenue(adUnitId, revenue);
            }
        });
    }
}
