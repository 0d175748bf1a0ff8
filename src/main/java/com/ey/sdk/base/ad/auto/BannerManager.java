/*
 * Rotates banner ads through one shared instance that holds every Banner and NativeBanner loader,
 * a queue of loaders waiting to reload, and two repeating tasks on a two-thread scheduler. The
 * first onBannerPlay starts both tasks. One task reloads the head of the queue every 3 seconds.
 * The other checks refreshPending every 500 ms and, when nothing blocks it, shows the best idle
 * banner. Load callbacks and BaseAd retries feed the queue and set refreshPending, while
 * setVisible and hideAll gate what is on screen.
 */
package com.ey.sdk.base.ad.auto;

import android.view.View;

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

public class BannerManager {
    /**
     * Starts true, is cleared by onBannerPlay and set again by hideAll; while true, setVisible
     * leaves views alone and the refresh task does not run playBestBanner.
     */
    public boolean idle = true;
    /**
     * Mirrors the last setVisible call; it blocks refreshes but not the idle reload task.
     */
    public boolean hidden = false;
    public boolean tasksStarted = false;
    /**
     * Starts true so the first refresh tick after the tasks start shows a banner without waiting
     * for a load callback.
     */
    public boolean refreshPending = true;

    /**
     * Set by parseConfig from a banner_refresh_time key and returned by getRefreshInterval; the
     * scheduled tasks below use their own fixed delays.
     */
    public int refreshInterval = 15;

    /**
     * Guarded by synchronizing on the deque itself; it starts with every loader, so the first idle
     * ticks load each one in list order.
     */
    public final Deque<BaseAd> idleQueue = new ArrayDeque<>();
    /**
     * The constructor appends the NativeBanner loaders to this list, so Banner loaders come first
     * whenever the list is scanned in order.
     */
    public final List<BaseAd> banners = AdManager.getInstance().getLoaders(AdInstType.Banner);

    public final ScheduledExecutorService scheduler;
    public String bannerPos;

    /**
     * Double-checked locking in getInstance; volatile makes the fully constructed manager visible
     * to other threads.
     */
    public static volatile BannerManager instance;

    public BannerManager() {
        banners.addAll(AdManager.getInstance().getLoaders(AdInstType.NativeBanner));
        idleQueue.addAll(banners);
        // Two threads, one for the idle-load task and one for the refresh task.
        scheduler = Executors.newScheduledThreadPool(2);
        // Restores the position saved by an earlier parseConfig.
        bannerPos = StoreUtils.getString(SDKManager.getInstance().getMainActivity(), "AD_BANNER_POS");
        Log.d("banner control init ==================== size:" + banners.size() + ", banner pos:" + bannerPos);
    }

    public static BannerManager getInstance() {
        if (instance == null) {
            synchronized (BannerManager.class) {
                if (instance == null) {
                    instance = new BannerManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only the banner that currently has a container view is toggled, and INVISIBLE keeps its
     * layout space; hidden is updated even while idle, so it still gates the next refresh.
     */
    public void setVisible(boolean flag) {
        Log.d("idle banner visible ==================== flag:" + flag);
        hidden = !flag;
        if (!idle) {
            BaseAd loaded = findLoadedBanner();
            if (loaded != null) {
                loaded.getContainerView().setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * The tasks are started only on the first call; every call then requeues each loader that
     * isStale reports, for example a non-bidding banner whose last load began over a minute ago.
     */
    public void onBannerPlay(String adType) {
        idle = false;
        if (!tasksStarted) {
            tasksStarted = true;
            startIdleLoadTask();
            startRefreshTask();
        }

        for (int i = 0; i < banners.size(); i++) {
            BaseAd banner = banners.get(i);
            if (banner.isStale()) {
                enqueueIdle(banner);
            }
        }
    }

    /**
     * Skips loaders already queued or already ready, so the queue holds no duplicates and a loader
     * holding an ad is not reloaded from here.
     */
    public void enqueueIdle(BaseAd banner) {
        synchronized (idleQueue) {
            if (!idleQueue.contains(banner)) {
                if (!banner.isReady()) {
                    idleQueue.addLast(banner);
                    Log.d("idle banner ============================== size:" + idleQueue.size() + ", posId:" + banner.getPosId() + ", flag:" + banner.isReady());
                }
            }
        }
    }

    /**
     * If the banner already has a container view it is the one on screen, and only a NativeBanner
     * is shown again. Otherwise it competes with the banner on screen: the higher revenue wins
     * under bidding, the lower index wins otherwise. The loser is hidden and a refresh is
     * requested. Example: index 0 loads while index 2 shows; 0 < 2, so index 2 is hidden and the
     * next tick shows the first idle loader.
     */
    public void onBannerChanged(BaseAd loadedBanner) {
        if (loadedBanner.getContainerView() != null) {
            Log.d("banner refresh ====================================== last type:" + loadedBanner.getInstType());
            if (loadedBanner.getInstType().equals(AdInstType.NativeBanner)) {
                loadedBanner.showAd();
            }
        } else {
            BaseAd otherLoaded = findLoadedBanner();
            if (otherLoaded != null) {
                if (AdManager.getInstance().getBidding()) {
                    Log.d("banner refresh ====================================== loaded bidding b1:" + loadedBanner.getRevenue() + ", b2:" + otherLoaded.getRevenue());
                    if (loadedBanner.getRevenue() > otherLoaded.getRevenue()) {
                        otherLoaded.hideAd();
                        refreshPending = true;
                    }
                } else {
                    Log.d("banner refresh ====================================== loaded index b1:" + loadedBanner.getIndex() + ", b2:" + otherLoaded.getIndex());
                    if (loadedBanner.getIndex() < otherLoaded.getIndex()) {
                        otherLoaded.hideAd();
                        refreshPending = true;
                    }
                }
            } else {
                refreshPending = true;
            }
        }
    }

    /**
     * Acts only on the banner on screen and only if another loader is idle (ready with no view),
     * so the slot is not emptied with nothing to replace it; the failed banner has a view, so it
     * is never counted.
     */
    public void onBannerLoadFailed(BaseAd targetBanner) {
        if (targetBanner.getContainerView() != null && banners.size() > 1) {
            if (countReadyBanners() > 0) {
                targetBanner.hideAd();
                refreshPending = true;
                Log.d("banner refresh ====================================== failed");
            }
        }
    }

    /**
     * Setting idle first stops refreshes until the next onBannerPlay.
     */
    public void hideAll() {
        idle = true;
        for (int i = 0; i < banners.size(); i++) {
            BaseAd bannerItem = banners.get(i);
            bannerItem.hideAd();
        }
    }

    /**
     * Running tasks get up to one second before being forced; the interrupt flag is restored.
     * After this, both start methods return early.
     */
    public void shutdown() {
        if (scheduler == null || scheduler.isShutdown()) {
            return;
        }

        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(1, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    public void startIdleLoadTask() {
        if (scheduler.isShutdown()) {
            return;
        }
        Log.d("banner load ====================================== start");
        // Runs first after 500 ms, then 3 s after each run ends; the catch keeps one failure from
        // cancelling later runs.
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                if (!idleQueue.isEmpty()) {
                    loadNextIdle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 500, 3000, TimeUnit.MILLISECONDS);
    }

    public String getBannerPos() {
        return bannerPos;
    }

    public final boolean isRefreshBlocked() {
        // Refresh also waits while AppLifecycleHelper.isFirstStart() returns false.
        return idle || hidden || !AppLifecycleHelper.isFirstStart();
    }

    public final void loadNextIdle() {
        if (!idleQueue.isEmpty()) {
            // enqueueIdle adds under the same lock.
            BaseAd nextBanner;
            synchronized (idleQueue) {
                nextBanner = idleQueue.pollFirst();
            }
            // The isEmpty check is made outside the lock, so pollFirst can still return null.
            if (nextBanner != null) {
                Log.d("idle banner ============================== load posId:" + nextBanner.getPosId());
                nextBanner.reload();
            }
        }
    }

    /**
     * Does nothing while a banner has a view. Without bidding it shows the first idle loader in
     * list order. With bidding it shows the idle loader with the highest revenue, starting from -1
     * so a revenue of 0 still qualifies; on a tie the earlier loader is kept. Example: revenues
     * 0.2, 0.5, 0.5 select the second.
     */
    public final void playBestBanner() {
        if (findLoadedBanner() == null) {
            BaseAd bestBanner = null;
            if (!AdManager.getInstance().getBidding()) {
                for (int i = 0; i < banners.size(); i++) {
                    BaseAd banner = banners.get(i);
                    if (banner.isIdle()) {
                        bestBanner = banner;
                        break;
                    }
                }
            } else {
                double highRevenue = -1.0D;
                for (int i = 0; i < banners.size(); i++) {
                    BaseAd banner = banners.get(i);
                    if (banner.isIdle()) {
                        if (banner.getRevenue() > highRevenue) {
                            highRevenue = banner.getRevenue();
                            bestBanner = banner;
                        }
                    }
                }
            }

            if (bestBanner != null) {
                Log.i("banner high ======================================= type:" + bestBanner.getInstType() + ", posId:" + bestBanner.getPosId());
                bestBanner.showAd();
            }
        } else {
            Log.d("banner ====================================== is playing");
        }
    }

    /**
     * A non-null container view marks the banner on screen; if several have one, the first in list
     * order is returned.
     */
    public final BaseAd findLoadedBanner() {
        for (int i = 0; i < banners.size(); i++) {
            BaseAd baseAd = banners.get(i);
            if (baseAd.getContainerView() != null) {
                return baseAd;
            }
        }
        return null;
    }

    public final int countReadyBanners() {
        int count = 0;
        for (int i = 0; i < banners.size(); i++) {
            if (banners.get(i).isIdle()) {
                count++;
            }
        }
        return count;
    }

    public final void startRefreshTask() {
        if (scheduler.isShutdown()) {
            return;
        }
        Log.d("banner refresh ======================================== start");
        // First check after 500 ms, then every 500 ms after each run ends.
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                // refreshPending is cleared only when a refresh actually runs, so a pending refresh
                // waits out idle or hidden periods. It is cleared before the play, so a request set
                // meanwhile is served on the next tick, and even if no idle banner was found to show.
                if (refreshPending) {
                    if (!isRefreshBlocked()) {
                        refreshPending = false;
                        playBestBanner();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 500, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * Keys are matched by substring, and only matched keys are copied into reportObj. The whole
     * loop shares one try, so an exception skips any remaining keys. The position is persisted for
     * the next construction, and optInt yields 0 for a non-numeric refresh value.
     */
    public void parseConfig(JSONObject jsonObject, JSONObject reportObj) {
        try {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.contains("ad_banner_pos")) {
                    bannerPos = jsonObject.optString(key);
                    StoreUtils.putString(SDKManager.getInstance().getMainActivity(), "AD_BANNER_POS", bannerPos);
                } else if (key.contains("banner_refresh_time")) {
                    refreshInterval = jsonObject.optInt(key);
                    Log.d("banner ==================== refresh time:" + refreshInterval);
                } else {
                    continue;
                }

                reportObj.put(key, jsonObject.getString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public int getBannerCount() {
        return banners.size();
    }
}
