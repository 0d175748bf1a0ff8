/*
 * Wraps one ad-network instance, looked up in AdManager by inst type and channel, and forwards
 * load, show, hide and lifecycle calls to it, posting view work to the UI thread. init must run
 * first: it stores the activity and params, creates the instance, wires it to the listener, and
 * creates the Timer that scheduleRetry uses. A retry hands the ad back to the manager for its
 * type. Fields such as failCount, lastLoadTime, rewarded and scene feed BannerManager's staleness
 * and readiness checks. They also feed reportAdAction, which builds tracking events from the
 * instance's JSON ad info.
 */
package com.ey.sdk.base.ad.auto;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.ey.sdk.base.ad.auto.core.NativeAdManager;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.StoreUtils;
import com.ey.sdk.base.listener.ITargetListener;
import com.ey.sdk.base.plugins.ad.base.IBBaseAd;
import com.ey.sdk.base.plugins.ad.cons.AdInstType;
import com.ey.sdk.base.plugins.ad.cons.AdType;
import com.ey.sdk.base.service.SDKManager;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAd {
    public IBBaseAd adInstance;
    public Activity activity;
    public AdInstType instType;

    public String posId;
    public String channel;
    public String scene;

    public JSONObject adParams;

    /**
     * Created by init and cancelled by destroy; its single thread runs retries one after another.
     */
    public Timer timer;

    /**
     * Priority rank: without bidding, the lower index wins in BannerManager.
     */
    public int index = 0;
    /**
     * Incremented on each failed load by ManagedAd and reset to 0 when an ad is ready.
     */
    public int failCount = 0;
    public final int maxFailCount = 6;
    /**
     * 0 means no load has started, which isStale treats as not stale by age.
     */
    public long lastLoadTime = 0L;

    public boolean rewarded = false;
    public boolean nativeAd = false;
    public boolean oldNative = false;
    public boolean inOut = false;

    public BaseAd() {
        scene = "";
    }


    public void init(Activity activity, String channel, AdInstType instType, String posId, JSONObject params, ITargetListener targetListener) {
        Log.d("create base ad ============================= type:" + instType + ", posId:" + posId + (TextUtils.isEmpty(channel) ? "" : ", channel:" + channel));

        this.activity = activity;
        this.channel = channel;
        this.instType = instType;
        this.posId = posId;
        this.adParams = params;

        // When AdManager has no instance for this type and channel, adInstance stays null and
        // every forwarding method does nothing or returns its default (null, 0, false).
        adInstance = AdManager.getInstance().getBaseAd(instType, channel);
        if (adInstance != null) {
            adInstance.init(activity, params);
            adInstance.setAdListener(targetListener);
        }
        createAd(activity);

        // Created last, so scheduleRetry returns early until init has run.
        timer = new Timer();
    }

    /**
     * lastLoadTime is stamped only when an instance exists; the load runs on the UI thread when
     * AdManager asks for the main thread, otherwise on the caller's thread, such as
     * BannerManager's scheduler.
     */
    public void load(String posId) {
        if (adInstance != null) {
            lastLoadTime = System.currentTimeMillis();
            if (AdManager.getInstance().getMainThread()) {
                activity.runOnUiThread(() -> adInstance.load(posId));
            } else {
                adInstance.load(posId);
            }
        }
    }

    /**
     * Bringing a visible view to front keeps it above its siblings.
     */
    public void setContainerVisibility(int visibility) {
        activity.runOnUiThread(() -> {
            if (getContainerView() != null) {
                getContainerView().setVisibility(visibility);
                if (visibility == View.VISIBLE) {
                    getContainerView().bringToFront();
                }
            }
        });
    }

    /**
     * Unlike showAd, this posts to a main-looper Handler and waits delay ms first.
     */
    public void showDelayed(int delay) {
        Log.d("base ============================== show delay type: " + instType + ", time:" + delay);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adInstance != null) {
                    adInstance.show();
                }
            }
        }, delay);
    }

    public View getContainerView() {
        if (adInstance != null) {
            return adInstance.getContainer();
        }
        return null;
    }

    public String getPosId() {
        return posId;
    }

    public int getIndex() {
        return index;
    }

    public double getRevenue() {
        if (adInstance != null) {
            return adInstance.getRevenue();
        }
        return 0D;
    }

    public AdInstType getInstType() {
        return instType;
    }

    public void hideAd() {
        activity.runOnUiThread(() -> {
            if (adInstance != null) {
                adInstance.hide();
            }
        });
    }

    /**
     * Ready but not on screen: the candidates playBestBanner chooses from.
     */
    public boolean isIdle() {
        return getContainerView() == null && isReady();
    }

    public boolean isLoading() {
        if (adInstance != null) {
            return adInstance.isLoading();
        }
        return false;
    }

    /**
     * Never stale under bidding. Banner types go stale after 6 failures or once their last load
     * began more than 60,000 ms ago, so a load started 61 s ago returns true; other types go stale
     * only by failures.
     */
    public boolean isStale() {
        if (AdManager.getInstance().getBidding()) {
            return false;
        }

        if (instType.equals(AdInstType.Banner) || instType.equals(AdInstType.NativeBanner)) {
            return failCount >= maxFailCount
                    || lastLoadTime > 0L && System.currentTimeMillis() - lastLoadTime > 1 * 60 * 1000;
        } else {
            return failCount >= maxFailCount;
        }
    }

    public boolean isReady() {
        if (adInstance != null) {
            return adInstance.isReady();
        }
        return false;
    }

    public void reload() {
        load(posId);
    }

    /**
     * Setting timer to null makes later scheduleRetry calls return early.
     */
    public void destroy() {
        if (adInstance != null) {
            adInstance.onDestroy();
        }
        // Stops the retry thread; scheduleRetry does nothing after this.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void pause() {
        if (adInstance != null) {
            adInstance.onPause();
        }
    }

    public void resume() {
        if (adInstance != null) {
            adInstance.onResume();
        }
    }

    public void showAd() {
        activity.runOnUiThread(() -> {
            if (adInstance != null) {
                adInstance.show();
            }
        });
    }

    /**
     * inOut is recomputed on every call, so a later scene without "inout" clears it.
     */
    public void setScene(String scene) {
        this.scene = scene;

        inOut = false;
        if (!TextUtils.isEmpty(scene) && scene.contains("inout")) {
            inOut = true;
        }
    }

    public String getChannel() {
        return channel;
    }

    public String getAdInfo() {
        if (adInstance != null) {
            return adInstance.getAdInfo();
        }
        return null;
    }

    public void setRewarded(boolean rewarded) {
        this.rewarded = rewarded;
    }

    /**
     * Returns "" when the info lacks ad_channel or cannot be parsed, since the parse error is
     * caught.
     */
    public String getAdChannel() {
        try {
            JSONObject json = new JSONObject(getAdInfo());
            if (json.has("ad_channel")) {
                return json.optString("ad_channel");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setNative(boolean nativeAd) {
        this.nativeAd = nativeAd;
    }

    /**
     * After delay ms the ad goes back to the manager for its type. Banners enter BannerManager's
     * reload queue, where flag is not used; other managers receive flag. Any other type is
     * dropped.
     */
    public void scheduleRetry(long delay, boolean flag) {
        if (timer == null) {
            return;
        }

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (instType.equals(AdInstType.Banner) || instType.equals(AdInstType.NativeBanner)) {
                    BannerManager.getInstance().enqueueIdle(BaseAd.this);
                } else if (instType.equals(AdInstType.IntersVideo)) {
                    InterstitialManager.getInstance().addAd(BaseAd.this, flag);
                } else if (instType.equals(AdInstType.NativeInters)) {
                    NativeAdManager.getInstance().addToQueue(BaseAd.this, flag);
                } else if (instType.equals(AdInstType.Reward)) {
                    RewardManager.getInstance().addAd(BaseAd.this, flag);
                }
            }
        }, delay);
    }

    public void setOldNative(boolean oldNative) {
        this.oldNative = oldNative;
    }

    /**
     * Counts shows per inst type in preferences under "<type>_count".
     */
    public void incrementShowCount() {
        int count = StoreUtils.getInt(activity, instType.getAdInstType() + "_count", 0);
        StoreUtils.putInt(activity, instType.getAdInstType() + "_count", count + 1);
    }

    /**
     * Revenue is forwarded only when the ad info has an ad_plug_name.
     */
    public void reportRevenue(Object value, Object extra) {
        try {
            JSONObject jsonObj = new JSONObject(getAdInfo());

            String pluginName = "";
            if (jsonObj.has("ad_plug_name")) {
                pluginName = jsonObj.optString("ad_plug_name");
                ImputeManager.getInstance().reportData(pluginName, value, extra);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "play" is always passed to ImputeManager, even when the action flag is off. Only the listed
     * actions are tracked.
     */
    public void reportAdAction(String adType, String action, String errorCode) {
        try {
            if ("play".equals(action)) {
                ImputeManager.getInstance().onAdShow(this.activity, adType);
            }
            if (SDKManager.getInstance().getAdActionFlag(action)) {
                // ManagedAd increments failCount before reporting a failure, so the first failure
                // (count 1) is reported and later ones (2, 3, ...) are not; a success after two
                // failures is dropped too, because it is reported before the count resets.
                switch (action) {
                    case "load_failed":
                    case "load_success":
                        // load results are not reported once the ad has failed repeatedly
                        if (failCount > 1) {
                            Log.d("ad action ======================================================= fail report limit");
                            return;
                        }
                        break;
                    case "play":
                    case "click":
                    case "hide":
                    case "revenue":
                        break;
                    default:
                        return;
                }
                JSONObject detailObj = new JSONObject(getAdInfo());
                detailObj.putOpt("ad_action", action);
                detailObj.putOpt("ad_type", adType);
                detailObj.putOpt("ad_inst_type", instType.getAdInstType());

                // A scene that looks like a JSON object is merged key by key, overwriting fields
                // with the same name; plain text, or JSON that fails to parse, goes in as
                // ad_scene.
                if (!TextUtils.isEmpty(scene) && scene.trim().startsWith("{")) {
                    try {
                        JSONObject sceneJson = new JSONObject(scene);
                        Iterator<String> keys = sceneJson.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Object value = sceneJson.get(key);
                            detailObj.put(key, value);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        detailObj.putOpt("ad_scene", scene);
                    }
                } else {
                    detailObj.putOpt("ad_scene", scene);
                }

                detailObj.putOpt("ad_num", "1");
                detailObj.putOpt("ad_old_native", oldNative ? "1" : "0");
                // "1" when the rewarded flag is set or the inst type is Reward.
                detailObj.putOpt("ad_reward", rewarded ? "1" : instType.equals(AdInstType.Reward) ? "1" : "0");
                // Banner ad types go to a separate event name.
                ReportManager.getInstance().track(10, adType.equals(AdType.Banner.getAdType()) ? "sdk_ad_banner" : "sdk_ad", detailObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createAd(Activity activity) {
        if (adInstance != null) {
            adInstance.onCreate(activity);
        }
    }
}
