/*
 * Wraps one ad placement on top of BaseAd. The constructor hands the activity, channel, instance
 * type, placement id and JSON config to init, together with an ITargetListener. That listener
 * turns each network callback into a call on the caller's IAdListener, keyed by adType's string,
 * plus a reportAdAction event, and for close and failure also a scheduleRetry. Two fields tie the
 * callbacks together: failCount is cleared on ready and raised on each failure to space or stop
 * retries, and rewardGranted is set on reward and then read and cleared on close.
 */
package com.ey.sdk.base.ad.auto;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.listener.IAdListener;
import com.ey.sdk.base.listener.ITargetListener;
import com.ey.sdk.base.plugins.ad.cons.AdInstType;
import com.ey.sdk.base.plugins.ad.cons.AdType;
import com.ey.sdk.base.service.SDKManager;

import org.json.JSONObject;

public class AdTask extends BaseAd {

    /**
     * True between an onAdReward and the next onAdClose; onAdClose reads it to decide whether to
     * deliver a reward itself, then resets it for the next showing.
     */
    public boolean rewardGranted = false;

    public AdTask(Activity activity, final String channel, final AdType adType, final AdInstType instType, String posID, JSONObject jsonObject, IAdListener listener) {
        this.posId = posID;
        init(activity, channel, instType, posID, jsonObject, new ITargetListener() {
            @Override
            public void onAdReady() {
                Log.d(instType.getAdInstType() + " ============================= onAdReady index:" + index + ", posId:" + posID + (TextUtils.isEmpty(channel) ? "" : ", channel:" + channel));
                if (listener != null) {
                    listener.onAdReady(adType.getAdType());
                }
                reportAdAction(adType.getAdType(), "load_success", "");
                // A successful load resets the failure streak, so the next failure starts the
                // retry spacing and the non-bidding limit from one again.
                failCount = 0;
            }

            @Override
            public void onAdShow() {
                Log.d(instType.getAdInstType() + " ============================= onAdShow" + (TextUtils.isEmpty(channel) ? "" : " channel:" + channel));
                if (listener != null) {
                    listener.onAdShow(adType.getAdType());
                }
                incrementShowCount();
                reportAdAction(adType.getAdType(), "play", "");
            }

            @Override
            public void onAdClick() {
                Log.d(instType.getAdInstType() + " ============================= onAdClick" + (TextUtils.isEmpty(channel) ? "" : " channel:" + channel));
                if (listener != null) {
                    listener.onAdClick(adType.getAdType());
                }
                reportAdAction(adType.getAdType(), "click", "");
                // When the click-close flag is on for this instance type, setInOutSkip(true) is
                // applied and the ad activity is finished 500 ms later on the main thread.
                if (SDKManager.getInstance().getClickCloseFlag(instType)) {
                    AdManager.getInstance().setInOutSkip(true);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> AdManager.getInstance().finishAdActivity(), 500);
                }
            }

            @Override
            public void onAdReward() {
                Log.d(instType.getAdInstType() + " ============================= onAdReward" + (TextUtils.isEmpty(channel) ? "" : " channel:" + channel));
                if (listener != null) {
                    listener.onAdReward(adType.getAdType());
                }
                rewardGranted = true;
            }

            @Override
            public void onAdClose() {
                Log.d(instType.getAdInstType() + " ============================= onAdClose" + (TextUtils.isEmpty(channel) ? "" : " channel:" + channel));
                if (listener != null) {
                    // A reward is delivered on close only when onAdReward never fired for this
                    // showing and AdManager's reward turn is on; it is sent before onAdClose, so
                    // the listener sees the reward and then the close.
                    if (!rewardGranted && AdManager.getInstance().getRewardTurn()) {
                        listener.onAdReward(adType.getAdType());
                    }
                    listener.onAdClose(adType.getAdType());
                }
                rewardGranted = false;
                scheduleRetry(2000, false);
                reportAdAction(adType.getAdType(), "hide", "");
                InterstitialManager.getInstance().markVideoReward();
            }

            @Override
            public void onAdRevenue(Object value, Object extra) {
                Log.d(instType.getAdInstType() + " ============================= onAdRevenue" + (TextUtils.isEmpty(channel) ? "" : " channel:" + channel));
                reportAdAction(adType.getAdType(), "revenue", "");
                reportRevenue(value, extra);
                AdManager.getInstance().setInOutSkip(false);
                AppLifecycleHelper.enterBackground();
            }

            @Override
            public void onAdFailed(String code) {
                // failCount has not been raised yet at this point, so the log adds one to show the
                // count that includes this failure.
                Log.d(instType.getAdInstType() + " ============================= load fail count:" + (failCount + 1));
                Log.e(instType.getAdInstType() + " ============================= onAdFailed msg:" + code);
                if (listener != null) {
                    listener.onAdFailed(adType.getAdType(), "");
                }
                failCount += 1;

                // With bidding, the delay grows with the slot index and the streak: index 2 on the
                // third failure gives 2*100 + 3000 + 3*500 = 4700.
                if (AdManager.getInstance().getBidding()) {
                    scheduleRetry(index * 100L + 3000L + failCount * 500L, true);//不做重试限制
                } else {//加载失败中断
                    // failCount was raised above, so failures 1 through 5 each schedule a 3000
                    // retry; the sixth stops retrying until a later onAdReady resets the count.
                    if (failCount < 6) {
                        scheduleRetry(3000, true);
                    }
                }
                reportAdAction(adType.getAdType(), "load_failed", code);
            }
        });
    }
}
