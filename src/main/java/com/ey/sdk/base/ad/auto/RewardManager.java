/*
 * Picks, shows and reloads reward ads from the AdManager reward loaders, with an optional fallback
 * to interstitials. showReward selects an ad through selectRewardAd, shows it, then triggerLoad
 * reschedules stale loaders. hasReadyAd starts a background task on first use; every 3 seconds it
 * takes the next ad from rewardQueue and reloads it, and addAd puts ads back. handleConfig applies
 * settings, and the frequency counter, preload switch and preload count are persisted so the
 * constructor restores them on the next launch.
 */
package com.ey.sdk.base.ad.auto;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.StoreUtils;
import com.ey.sdk.base.plugins.ad.cons.AdInstType;
import com.ey.sdk.base.service.SDKManager;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class RewardManager {

    public static volatile RewardManager instance;

    // 全局缓存频控奖励次数，及配置项
    public int numRewardFlag;
    /**
     * Cap from config, held only in memory. While it is 0, shouldShowReward answers false until
     * handleConfig raises it above numRewardFlag.
     */
    public int numRewardShowUser = 0;
    public int numRewardPreload;
    public final ScheduledExecutorService executor;
    /**
     * Set once by startPreload and never cleared, so the preload task is scheduled at most once
     * per instance.
     */
    public boolean preload = false;
    public boolean isOpenPreload = false;

    /**
     * Starts with every reward loader. loadIdleAd removes ads from the front and addAd puts them
     * back, both under this deque's lock.
     */
    public final Deque<BaseAd> rewardQueue = new ArrayDeque<>();
    public final List<BaseAd> rewardList = AdManager.getInstance().getLoaders(AdInstType.Reward);

    public RewardManager(){
        rewardQueue.addAll(rewardList);
        executor = Executors.newScheduledThreadPool(2);

        // 获取缓存的频控奖励次数及预加载配置
        numRewardFlag = StoreUtils.getInt(SDKManager.getInstance().getMainActivity(),"NUM_REWARD_FLAG", 0);
        // Defaults are counter 0, preload count 2, and AdManager's global preload switch. Stored
        // values win, so settings survive a restart; the count is at least 1, as setPreloadCount keeps it.
        numRewardPreload = Math.max(1, StoreUtils.getInt(SDKManager.getInstance().getMainActivity(),"NUM_REWARD_PRELOAD", 2));
        isOpenPreload = StoreUtils.getBoolean(SDKManager.getInstance().getMainActivity(),"OPEN_REWARD_PRELOAD", AdManager.getInstance().isPreloadingOpen());
        Log.d("reward control init ==================== size:"+rewardList.size()+", prelaod:"+isOpenPreload);
    }

    public static RewardManager getInstance() {
        if (instance == null) {
            synchronized (RewardManager.class) {
                if (instance == null) {
                    instance = new RewardManager();
                }
            }
        }
        return instance;
    }

    public void handleConfig(JSONObject conf, JSONObject extConf)
    {
        boolean configChanged = false;
        try {
            // Keys are matched by substring, so any key containing one of the names counts.
            // Matched keys are copied into extConf as strings; unmatched ones are left out. An
            // exception stops processing of the remaining keys.
            Iterator<String> keys = conf.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                configChanged = true;
                if (key.contains("num_rewardshow_user")) {
                    numRewardShowUser = conf.optInt(key);
                }
                else if (key.contains("open_reward_preload")) {
                    setPreloadOpen(conf.optBoolean(key,false));
                } else if (key.contains("num_reward_preload")) {
                    setPreloadCount(conf.optInt(key));
                } else {
                    configChanged = false;
                }
                if (configChanged){
                    extConf.put(key, conf.getString(key));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 选择可展示的奖励广告
    public final BaseAd selectRewardAd() {
        if (!AdManager.getInstance().getBidding()) {
            for (int i=0;i < rewardList.size(); i++) {
                BaseAd ad = rewardList.get(i);
                if (ad.isIdle()) {
                    Log.d("reward select ==================== index:"+i+", posId:" + ad.getPosId());
                    return ad;
                }
            }
        } else {
            // With bidding, the idle loader with the highest revenue wins, and ties keep the
            // earlier one. Example: idle revenues 0.02 and 0.05 pick 0.05; if reward turn is on
            // and the interstitial choice has 0.06, that interstitial is returned instead. With no
            // idle reward ad, revenue stays -1, so any interstitial choice above -1 wins.
            BaseAd selectAd = null;
            double revenue = -1;
            for (int i=0;i < rewardList.size(); i++) {
                BaseAd ad = rewardList.get(i);
                Log.i("reward bidding ad ==================== revenue:"+ String.format("%.10f", ad.getRevenue()) +", posId:"+ad.getPosId()+", type:"+ad.getInstType()+", channel:"+ad.getChannel());
                if (ad.isIdle()) {
                    if (ad.getRevenue() > revenue){
                        revenue = ad.getRevenue();
                        selectAd = ad;
                    }
                }
            }
            if (AdManager.getInstance().getRewardTurn()) {
                BaseAd interstitialAd = InterstitialManager.getInstance().selectAd();
                if (interstitialAd != null && interstitialAd.getRevenue() > revenue){
                    return interstitialAd;
                }
            }
            return selectAd;
        }
        // 有奖券与插屏同出的情况下，奖励无缓存，优选插屏广告
        if (AdManager.getInstance().getRewardTurn()) {
            return InterstitialManager.getInstance().selectAd();
        }
        return null;
    }

    public int getPreloadCount()
    {
        return numRewardPreload;
    }

    public boolean shouldShowReward()
    {
        Log.d("reward enable ================================ begin");
        Log.d("reward handler numRewardFlag: " + numRewardFlag + ";numRewardShowUser: " + numRewardShowUser);
        // Example: numRewardFlag 1 and numRewardShowUser 3 answer true and raise the stored
        // counter to 2. Once the counter reaches the cap, every call answers false.
        if (numRewardFlag < numRewardShowUser) {
            increaseRewardFlag();
            return true;
        }
        Log.d("reward enable ================================ true");
        return false;
    }

    public boolean isPreloadOpen(){
        return this.isOpenPreload;
    }

    public boolean hasReadyAd(){
        // The first readiness check starts the background preload, whatever isOpenPreload holds.
        if (!this.preload){
            startPreload();
        }
        boolean hasReady = false;
        for (int i=0; i < rewardList.size(); i++) {
            if (rewardList.get(i).isIdle()){
                hasReady = true;
            }
        }
        if (AdManager.getInstance().getRewardTurn()) {
            return hasReady || InterstitialManager.getInstance().hasReadyPriorityAd();
        }
        return hasReady;
    }

    public final void loadIdleAd() {
        Log.d("idle reward ============================== load size:"+rewardQueue.size());
        // Polling removes the ad from the queue. It comes back only through addAd, which takes the
        // same lock.
        if (!rewardQueue.isEmpty()) {
            BaseAd ad;
            synchronized (rewardQueue) {
                ad = rewardQueue.pollFirst();
            }
            // The emptiness check ran outside the lock, so another thread may have emptied the
            // queue first, and poll then yields null.
            if (ad != null) {
                ad.reload();
            }
        }
    }

    public void shutdown() {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
            try {
                // Waits up to one second for running tasks before forcing a stop. On interruption
                // it forces the stop and restores the thread's interrupt flag.
                if (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    public void startPreload(){
        if (!this.preload && !executor.isShutdown()) {
            this.preload = true;
            // The task starts after 3000 ms and repeats 3000 ms after each run ends. Exceptions
            // are caught because a periodic task that throws is not run again.
            executor.scheduleWithFixedDelay(() -> {
                try {
                    if (!rewardQueue.isEmpty()) {
                        loadIdleAd();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, 3000, 3000, TimeUnit.MILLISECONDS);  // 每3秒执行一次
        }
    }

    // 累计奖励广告频控次数
    public final void increaseRewardFlag()
    {
        numRewardFlag += 1;
        StoreUtils.putInt(SDKManager.getInstance().getMainActivity(),"NUM_REWARD_FLAG", numRewardFlag);
    }

    public final void setPreloadOpen(boolean isOpen) {
        // 开关只允许在预加载启动前生效
        if (!this.preload) {
            this.isOpenPreload = isOpen;
        }
        // The value is stored even when it is ignored, so it takes effect on the next launch
        // through the constructor.
        StoreUtils.putBoolean(SDKManager.getInstance().getMainActivity(),"OPEN_REWARD_PRELOAD", isOpen);
    }

    public final void setPreloadCount(int preloadCount) {
        numRewardPreload = Math.max(1, preloadCount);
        // The field keeps at least 1 while the raw value is stored; the constructor clamps it
        // again on load.
        StoreUtils.putInt(SDKManager.getInstance().getMainActivity(),"NUM_REWARD_PRELOAD", preloadCount);
    }

    /**
     * 重新加载未就绪且可重试的广告
     */
    public final void triggerLoad(boolean trigger) {
        Log.d("idle reward ============================== trigger load");
        if (trigger) {
            InterstitialManager.getInstance().trigger();
        }
        for (int i=0; i < rewardList.size(); i++) {
            BaseAd ad = rewardList.get(i);
            // Only loaders that are not idle and are stale get a retry, spaced by index: index 0
            // gets 2000 and index 3 gets 2300.
            if (!ad.isIdle() && ad.isStale()){
                ad.scheduleRetry(2000+i*100L, true);
            }
        }
    }

    // region 公有方法

    public void addAd(BaseAd ad, boolean tail) {
        synchronized (rewardQueue) {
            // An ad that is already queued is not added again, so the queue holds each ad once.
            if (!rewardQueue.contains(ad)) {
                if (tail) {
                    rewardQueue.addLast(ad);
                }else{
                    rewardQueue.addFirst(ad);
                }
            }
        }
    }

    // 展示奖励广告
    public void showReward(String scene) {
        BaseAd ad = selectRewardAd();
        boolean turn = false;
        if (ad != null){
            // A non-reward instance type means selectRewardAd fell back to an interstitial.
            if (!ad.getInstType().equals(AdInstType.Reward)){
                // 选中的是插屏广告，按奖励方式展示
               ad.setRewarded(true);
                turn = true;
                Log.d("reward turn ==================== type:"+ad.getInstType()+", posId:"+ad.getPosId());
                AutoAdManager.getInstance().onTryShow();
            }
            ad.setScene(scene);
            ad.showAd();
        }
        // Runs even when nothing was selected. When an interstitial was shown as a reward, turn is
        // true and also triggers interstitial reloads.
        triggerLoad(turn);
    }
    // endregion
}
