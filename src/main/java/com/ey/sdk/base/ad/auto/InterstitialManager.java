/*
 * Manages two lists of ad slots from AdManager, interstitial and native-interstitial, plus a queue
 * of slots waiting to reload. It restores counters and flags from StoreUtils and takes pacing
 * values from default config, from server JSON through applyConfig, or from a login-day table.
 * startIdleLoad must run first: until then showInter only starts loading and reports a failure.
 * Once started, a two-thread scheduler reloads queued slots every 1.5 s, and showInter picks a
 * slot with selectAd, falls back to HwebManager or a failure notice, then retries stale slots.
 * tryAcquireShow and canShowInter test the same count and time gates, and only tryAcquireShow
 * advances the counters.
 */
package com.ey.sdk.base.ad.auto;

import android.os.Handler;
import android.text.TextUtils;

import com.ey.sdk.base.ad.auto.core.NativeAdManager;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.StoreUtils;
import com.ey.sdk.base.plugins.ad.cons.AdInstType;
import com.ey.sdk.base.plugins.ad.cons.AdType;
import com.ey.sdk.base.service.SDKManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class InterstitialManager {

    /**
     * Created lazily by getInstance with double-checked locking; volatile makes the fully built
     * instance visible to other threads.
     */
    public static volatile InterstitialManager instance;

    /**
     * Wall-clock milliseconds of the last onInterShown call. It stays 0 until then, so the time
     * gates measure from the epoch and fail for any positive window.
     */
    public long lastInterShowTime = 0;
    /**
     * Time windows in milliseconds. Default config, applyConfig and setInterShowInterval all set
     * them as seconds * 1000, so a value of 30 becomes 30000.
     */
    public int timeIntersShowAfterNewUser = 45 * 1000;
    public int timeIntersShowAfterOldUser = 45 * 1000;

    /**
     * Set by markVideoReward. While it is nonzero, both gates pass for 10 s after it.
     */
    public long lastVideoRewardTime = 0;

    /**
     * Persisted as "NUM_INTERS_FLAG" and compared with numIntersShowNewUser. tryAcquireShow raises
     * it each time the first new-user gate passes.
     */
    public int intersFlagCount = 0;
    /**
     * Set only by applyConfig. With its default 0 and a count that only grows from 0, the
     * first-show branch of selectAd never runs.
     */
    public int numInterFirstNewUser = 0;
    public int firstShowCount = 0;
    public int numIntersShowNewUser = 2;
    public int numIntersShowOldUser = 2;

    /**
     * onInterShown resets these to 1 when the matching numShowAfter value is positive, and
     * tryAcquireShow raises them each time that gate passes. Example with
     * numShowAfterIntersNewUser = 2: after a show the counter is 1, so the gate passes and it
     * becomes 2; it passes again and becomes 3; then it fails until the next show.
     */
    public int intersIntervalNumNewUser = 0;
    public int intersIntervalNumOldUser = 0;
    public int numShowAfterIntersNewUser = 0;
    public int numShowAfterIntersOldUser = 0;

    /**
     * Always at least 1 in memory; see setPreloadCount.
     */
    public int preloadCount;
    public boolean preloadEnabled;
    /**
     * Persisted. When set for a new user, selectAd takes the first idle slot from priorityAds
     * instead of interleaving the lists.
     */
    public boolean priorityShow;
    /**
     * Persisted as "NUM_INTERS_OLD". It is the old-user counterpart of intersFlagCount and is
     * compared with numIntersShowOldUser.
     */
    public int oldUserShowCount;

    /**
     * Delay in seconds for the Handler task that runTaskLoad drives. 0 means no task is armed.
     */
    public int taskIntersInterval = 0;
    public Runnable taskRunnable;
    public Handler handler;

    /**
     * Slots waiting to reload. addAd and loadNextIdle lock on this deque, but the isEmpty checks
     * run outside the lock.
     */
    public final Deque<BaseAd> loadQueue = new ArrayDeque<>(); // idle
    /**
     * Runs the idle-load poll. After release shuts it down, startIdleLoad returns without doing
     * anything.
     */
    public final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    /**
     * Both lists come from AdManager at construction. selectAd and hasReadyAd walk them together
     * by index.
     */
    public final List<BaseAd> intersAds;
    public final List<BaseAd> nativeIntersAds;
    /**
     * A separate list: all interstitial slots first, then all native ones. This fixed order is the
     * order used by priority selection, hasReadyPriorityAd and trigger.
     */
    public final List<BaseAd> priorityAds;

    public boolean started = false;

    public InterstitialManager() {
        intersAds = AdManager.getInstance().getLoaders(AdInstType.IntersVideo);
        nativeIntersAds = AdManager.getInstance().getLoaders(AdInstType.NativeInters);

        // Copying into a new list keeps priorityAds independent of the list objects AdManager
        // returned.
        priorityAds = new ArrayList<>(intersAds);
        priorityAds.addAll(nativeIntersAds);

        // The initial load order follows AdManager's reverse flag. Only interstitial slots are
        // queued here; native slots reach the queue only through addAd.
        if (AdManager.getInstance().getLoadReverse()) {
            List<BaseAd> reversed = new ArrayList<>(intersAds);
            Collections.reverse(reversed);
            loadQueue.addAll(reversed);
        } else {
            loadQueue.addAll(intersAds);
        }

        // Restores persisted counters and flags. Each key falls back to its default when nothing
        // was stored yet.
        firstShowCount = StoreUtils.getInt(SDKManager.getInstance().getMainActivity(), "NUM_INTERS_FIRST", 0);
        intersFlagCount = StoreUtils.getInt(SDKManager.getInstance().getMainActivity(), "NUM_INTERS_FLAG", 0);
        oldUserShowCount = StoreUtils.getInt(SDKManager.getInstance().getMainActivity(), "NUM_INTERS_OLD", 0);
        priorityShow = StoreUtils.getBoolean(SDKManager.getInstance().getMainActivity(), "INTERS_PRIORITY_SHOW", false);
        // When nothing is stored, preloading defaults to AdManager's global preload setting.
        preloadEnabled = StoreUtils.getBoolean(SDKManager.getInstance().getMainActivity(), "OPEN_INTERS_PRELOAD", AdManager.getInstance().isPreloadingOpen());
        // The stored count may be raw, for example 0, so the floor of 1 is applied again on read.
        preloadCount = Math.max(1, StoreUtils.getInt(SDKManager.getInstance().getMainActivity(), "NUM_INTERS_PRELOAD", 2));

        Log.d("inters init ==================== size:" + intersAds.size() + ", prelaod:" + preloadEnabled);

        // Default config runs last, so it overrides the field defaults above. A later applyConfig
        // can override it in turn.
        if (SDKManager.getInstance().isHaveDefConfig())
            loadDefConfig();
    }

    /**
     * Each value is read as whole seconds and turned into milliseconds or used as a count. Empty
     * values keep the current field. A non-numeric value throws NumberFormatException, which this
     * method does not catch.
     */
    public final void loadDefConfig() {
        String time = SDKManager.getInstance().getDefConfig("time_intersshow_after_inters_newuser");
        if(!TextUtils.isEmpty(time)){
            timeIntersShowAfterNewUser = Integer.parseInt(time) * 1000;
        }

        time = SDKManager.getInstance().getDefConfig("time_intersshow_after_inters_olduser");
        if(!TextUtils.isEmpty(time)){
            timeIntersShowAfterOldUser = Integer.parseInt(time) * 1000;
        }

        String countStr = SDKManager.getInstance().getDefConfig("num_intersshow_newuser");
        if(!TextUtils.isEmpty(countStr)){
            numIntersShowNewUser = Integer.parseInt(countStr);
        }

        countStr = SDKManager.getInstance().getDefConfig("num_intersshow_olduser");
        if(!TextUtils.isEmpty(countStr)){
            numIntersShowOldUser = Integer.parseInt(countStr);
        }
    }

    public boolean isEnabled() {
        return true;
    }

    public static InterstitialManager getInstance() {
        if (instance == null) {
            synchronized (InterstitialManager.class) {
                if (instance == null) {
                    instance = new InterstitialManager();
                }
            }
        }
        return instance;
    }

    /**
     * Idempotent: the started flag blocks a second start, and the isShutdown check blocks a start
     * after release.
     */
    public void startIdleLoad() {
        if (started || scheduler.isShutdown()) return;

        started = true;
        Log.d("idle inters and native ============================== load start");
        // Native slots have their own load timer in NativeAdManager. This manager only polls its
        // own queue.
        NativeAdManager.getInstance().startLoadTimer();

        // In both modes the poll runs first after 500 ms and then 1500 ms after each run ends.
        // Only the non-bidding mode also pauses while more than three interstitial slots are
        // loading. The try/catch matters because a task that threw would stop
        // scheduleWithFixedDelay from running it again.
        if (AdManager.getInstance().getBidding()) {
            scheduler.scheduleWithFixedDelay(() -> {
                try {
                    if (!loadQueue.isEmpty()) {
                        loadNextIdle();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }, 500, 1500, TimeUnit.MILLISECONDS);
        } else {
            scheduler.scheduleWithFixedDelay(() -> {
                try {
                    if (!loadQueue.isEmpty() && !isLoadLimitReached()) {
                        loadNextIdle();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }, 500, 1500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Expects "flag;seconds". Example: "1;60" arms a 60 s task, while "0;60", "60" or "1;2;3"
     * leave it unchanged. Parse errors are caught and logged.
     */
    public final void setTaskIntersInterval(String interval) {
        try {
            Log.d("setTaskIntersInterval ================================ " + interval);

            if (TextUtils.isEmpty(interval))
                return;

            String[] arr = interval.split(";");
            if (arr.length != 2 || Integer.parseInt(arr[0]) == 0)
                return;

            taskIntersInterval = Integer.parseInt(arr[1]);
            Log.d("setTaskIntersInterval ================================ time: " + taskIntersInterval);
            if (taskIntersInterval > 0)
                initTaskInterval();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread making the first call. Later calls
     * reuse it.
     */
    public final void initTaskInterval() {
        try {
            Log.d("setTaskIntersInterval ================================ init");
            if (handler == null) {
                handler = new Handler();
            }
            // Removing the old callback first keeps at most one task pending. The long multiply
            // prevents int overflow for large second values.
            handler.removeCallbacks(taskRunnable);
            taskRunnable = this::runTaskLoad;
            handler.postDelayed(taskRunnable, taskIntersInterval * 1000L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Setting taskRunnable to null marks the task as cancelled, and restartTaskInterval checks for
     * exactly that.
     */
    public void cancelSetTaskIntersInterval() {
        if (handler != null) {
            Log.d("setTaskIntersInterval ================================ remove");
            if (handler != null && taskRunnable != null) {
                handler.removeCallbacks(taskRunnable);
                taskRunnable = null;
            }
        }
    }

    /**
     * Re-arms only after a cancel, and only if a Handler was created earlier. If no task was ever
     * set up, nothing happens.
     */
    public void restartTaskInterval() {
        if (handler != null) {
            Log.d("setTaskIntersInterval ================================ restart");
            if (taskRunnable == null) {
                initTaskInterval();
            }
        }
    }

    /**
     * Reopens the after-show count windows and starts the time window from now.
     */
    public void onInterShown()
    {
        Log.d("inters update ================================ show");

        if(numShowAfterIntersNewUser > 0)
            intersIntervalNumNewUser = 1;

        if(numShowAfterIntersOldUser > 0)
            intersIntervalNumOldUser = 1;

        lastInterShowTime = System.currentTimeMillis();
    }

    /**
     * Matches keys by substring, so a key that merely contains a known name is treated as that
     * name, and the first matching branch wins. Each recognized key is also copied as a string
     * into map; unknown keys are skipped and not copied.
     */
    public void applyConfig(JSONObject json, JSONObject map) {
        try {
            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if (key.contains("time_intersshow_after_inters_newuser")) {
                    timeIntersShowAfterNewUser = json.optInt(key) * 1000;
                } else if (key.contains("time_intersshow_after_inters_olduser")) {
                    timeIntersShowAfterOldUser = json.optInt(key) * 1000;
                } else if (key.contains("num_inter_first_newuser")) {
                    numInterFirstNewUser = json.optInt(key);
                } else if (key.contains("num_intersshow_newuser")) {
                    numIntersShowNewUser = json.optInt(key);
                } else if (key.contains("num_intersshow_olduser")) {
                    numIntersShowOldUser = json.optInt(key);
                } else if (key.contains("num_intersshow_after_inters_newuser")) {
                    numShowAfterIntersNewUser = json.optInt(key);
                } else if (key.contains("num_intersshow_after_inters_olduser")) {
                    numShowAfterIntersOldUser = json.optInt(key);
                } else if (key.contains("task_inters_interval_style")) {
                    setTaskIntersInterval(json.optString(key));
                } else if (key.contains("inter_priority_show")) {
                    setPriorityShow(json.optBoolean(key));
                } else if(key.contains("inter_time_active_interval")) {
                    // 放到最后处理
                } else if(key.contains("open_inters_preload")) {
                    setPreloadEnabled(json.optBoolean(key, AdManager.getInstance().isPreloadingOpen()));
                } else if(key.contains("num_inters_preload")) {
                    setPreloadCount(json.optInt(key));
                } else {
                    continue;
                }

                map.put(key, json.getString(key));
            }

            // Handled after the loop so the login-day table overrides any time values set by other
            // keys, whatever order the keys came in. It is read from map, so a value placed there
            // earlier also applies.
            if (map.has("inter_time_active_interval")) {
                setInterShowInterval(map.optString("inter_time_active_interval"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same condition as the first-show branch of selectAd, without the side effects.
     */
    public boolean isFirstShowPending() {
        return firstShowCount < numInterFirstNewUser && SDKManager.getInstance().isNewUser();
    }

    public final void setPriorityShow(boolean priorityShow) {
        this.priorityShow = priorityShow;
        StoreUtils.putBoolean(SDKManager.getInstance().getMainActivity(), "INTERS_PRIORITY_SHOW", priorityShow);
    }

    /**
     * 老用户展示计数
     */
    public final void increaseOldUserShowCount() {
        oldUserShowCount++;
        StoreUtils.putInt(SDKManager.getInstance().getMainActivity(), "NUM_INTERS_OLD", oldUserShowCount);
    }

    /**
     * After startIdleLoad, only the stored value changes. The in-memory flag keeps the value read
     * at construction.
     */
    public final void setPreloadEnabled(boolean enabled) {
        if(!started) {
            this.preloadEnabled = enabled;
        }

        StoreUtils.putBoolean(SDKManager.getInstance().getMainActivity(), "OPEN_INTERS_PRELOAD", enabled);
    }

    /**
     * In memory the count is at least 1. The stored value is the raw count, which the constructor
     * reads back with the same minimum.
     */
    public final void setPreloadCount(int count) {
        this.preloadCount = Math.max(1, count);
        StoreUtils.putInt(SDKManager.getInstance().getMainActivity(), "NUM_INTERS_PRELOAD", count);
    }

    /**
     * Expects entries such as "1,30;2-7,60", meaning day or day range, then seconds. Example with
     * loginDay 3: "1,30" doesn't match, "2-7,60" does, so timeIntersShowAfterOldUser becomes
     * 60000. Login day 1 writes the new-user window instead. A later matching entry overwrites an
     * earlier one.
     */
    public final void setInterShowInterval(String data) {
        try {
            double loginDay = SDKManager.getInstance().getLoginDay();
            Log.d("inters setInterShowInterval ================================ data:" + data + ", loginDay:" + loginDay);
            // Data without any ';' is ignored, even a single valid entry. Malformed entries throw,
            // and the catch below stops all parsing that follows.
            if (!TextUtils.isEmpty(data) && data.contains(";")) {
                String[] lines = data.split(";");
                for (String text : lines) {
                    if (text.contains("-")) {
                        String[] dayTexts = text.split(",")[0].split("-");
                        int byDay = Integer.parseInt(dayTexts[0]);
                        int endDay = Integer.parseInt(dayTexts[1]);
                        if (loginDay >= byDay && loginDay <= endDay) {
                            int number = Integer.parseInt(text.split(",")[1]);
                            if (loginDay == 1)
                                timeIntersShowAfterNewUser = number * 1000;
                            else
                                timeIntersShowAfterOldUser = number * 1000;
                            Log.d("inters setInterShowInterval ================================  time1:" + timeIntersShowAfterNewUser + ", time2:" + timeIntersShowAfterOldUser);
                        }
                    } else {
                        int byDay = Integer.parseInt(text.split(",")[0]);
                        if (byDay == loginDay) {
                            int number = Integer.parseInt(text.split(",")[1]);
                            if (loginDay == 1)
                                timeIntersShowAfterNewUser = number * 1000;
                            else
                                timeIntersShowAfterOldUser = number * 1000;
                            Log.d("inters setInterShowInterval ================================  time1:" + timeIntersShowAfterNewUser + ", time2:" + timeIntersShowAfterOldUser);
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 新用户首次展示计数，对应“num_inter_first_newuser”
     */
    public final void increaseFirstShowCount() {
        firstShowCount++;
        StoreUtils.putInt(SDKManager.getInstance().getMainActivity(), "NUM_INTERS_FIRST", firstShowCount);
    }

    /**
     * A slot already queued is not added twice. newEnd false puts it at the front, so the next
     * poll reloads it first.
     */
    public void addAd(BaseAd ad, boolean newEnd) {
        synchronized (loadQueue) {
            if (!loadQueue.contains(ad)) {
                if (newEnd) loadQueue.addLast(ad);
                else loadQueue.addFirst(ad);
            }
        }
    }

    /**
     * Returns the slot to show, or null when none qualifies. Side effect: the first-show branch
     * raises firstShowCount when it returns a slot.
     */
    public BaseAd selectAd() {
        boolean isNativeShowFirst = NativeAdManager.getInstance().isFirstShow();
        Log.i("select ==================== =================== native first flag：" + isNativeShowFirst + ", priority:" + priorityShow);

        // Bidding mode picks the highest getRevenue among ready interstitial slots and idle native
        // slots. The comparison is strict and starts at -1, so zero revenue still qualifies, and
        // on equal revenue the slot examined first wins. The native-first flag therefore decides
        // ties at each index.
        if (AdManager.getInstance().getBidding()) {
            double highestPrice = -1;
            BaseAd bidAd = null;
            int maxSize = Math.max(intersAds.size(), nativeIntersAds.size());
            for (int i = 0; i < maxSize; i++) {
                if (isNativeShowFirst) {
                    if (i < nativeIntersAds.size()) {
                        BaseAd ad = nativeIntersAds.get(i);
                        Log.i("native bidding ad ==================== revenue:" + String.format("%.10f", ad.getRevenue()) + ", posId:" + ad.getPosId() + ", type:" + ad.getInstType() + ", channel:" + ad.getChannel());
                        if (ad.isIdle() && ad.getRevenue() > highestPrice) {
                            highestPrice = ad.getRevenue();
                            bidAd = ad;
                        }
                    }
                    if (i < intersAds.size()) {
                        BaseAd ad = intersAds.get(i);
                        Log.i("inters bidding ad ==================== revenue:" + String.format("%.10f", ad.getRevenue()) + ", posId:" + ad.getPosId() + ", type:" + ad.getInstType() + ", channel:" + ad.getChannel());
                        if (ad.isReady() && ad.getRevenue() > highestPrice) {
                            highestPrice = ad.getRevenue();
                            bidAd = ad;
                        }
                    }
                } else {
                    if (i < intersAds.size()) {
                        BaseAd ad = intersAds.get(i);
                        Log.i("inters bidding ad ==================== revenue:" + String.format("%.10f", ad.getRevenue()) + ", posId:" + ad.getPosId() + ", type:" + ad.getInstType() + ", channel:" + ad.getChannel());
                        if (ad.isReady() && ad.getRevenue() > highestPrice) {
                            highestPrice = ad.getRevenue();
                            bidAd = ad;
                        }
                    }
                    if (i < nativeIntersAds.size()) {
                        BaseAd ad = nativeIntersAds.get(i);
                        Log.i("native bidding ad ==================== revenue:" + String.format("%.10f", ad.getRevenue()) + ", posId:" + ad.getPosId() + ", type:" + ad.getInstType() + ", channel:" + ad.getChannel());
                        if (ad.isIdle() && ad.getRevenue() > highestPrice) {
                            highestPrice = ad.getRevenue();
                            bidAd = ad;
                        }
                    }
                }
            }

            return bidAd;
        }

        // First-show mode scans by index, checking the native slot before the interstitial slot at
        // each index whatever the native-first flag says. A slot is taken only if it is idle and
        // its channel string contains one of two fixed names. The break ends the whole scan at the
        // first match.
        if (firstShowCount < numInterFirstNewUser && SDKManager.getInstance().isNewUser()) {
            Log.d("inter first ======================================== first:" + numInterFirstNewUser + ", show first:" + firstShowCount);
            int maxSize = Math.max(intersAds.size(), nativeIntersAds.size());
            BaseAd firstAd = null;
            for (int i = 0; i < maxSize; i++) {
                if (i < nativeIntersAds.size()) {
                    BaseAd ad = nativeIntersAds.get(i);
                    String adSource = ad.getAdChannel();
                    if (ad.isIdle() && !TextUtils.isEmpty(adSource) && (adSource.contains("AdMob") || adSource.contains("Meta"))) {
                        Log.i("inter first ==================== index:" + i + ", posId:" + ad.getPosId() + ", type:" + ad.getInstType() + ", adSource:" + adSource);
                        firstAd = ad;
                        break;
                    }
                }
                if (i < intersAds.size()) {
                    BaseAd ad = intersAds.get(i);
                    String adSource = ad.getAdChannel();
                    if (ad.isIdle() && !TextUtils.isEmpty(adSource)  && (adSource.contains("AdMob") || adSource.contains("Meta"))) {
                        Log.i("inter first ==================== index:" + i + ", posId:" + ad.getPosId() + ", type:" + ad.getInstType() + ", adSource:" + adSource);
                        firstAd = ad;
                        break;
                    }
                }
            }
            if (firstAd != null) {
                increaseFirstShowCount();
                return firstAd;
            }
        }

        // Priority mode returns the first idle slot in priorityAds. Interstitial slots come first,
        // so a native slot is chosen only when no interstitial slot is idle.
        if(priorityShow && SDKManager.getInstance().isNewUser()) {
            Log.d("priority ==================== size:" + priorityAds.size());
            // 优先广告
            for (int i = 0; i < priorityAds.size(); i++) {
                BaseAd ad = priorityAds.get(i);
                if (ad.isIdle()) {
                    Log.i("priority select ==================== index:" + i + ", posId:" + ad.getPosId() + ", type:" + ad.getInstType());
                    return ad;
                }
            }
        } else {
            // Interleaves by index. Example with interstitial slots [A, B] and native [N]:
            // native-first checks N, A, B; otherwise A, N, B. The first idle slot is returned.
            int maxSize = Math.max(intersAds.size(), nativeIntersAds.size());
            for (int i = 0; i < maxSize; i++) {
                if (isNativeShowFirst) {
                    if (i < nativeIntersAds.size()) {
                        BaseAd ad = nativeIntersAds.get(i);
                        if (ad.isIdle()) {
                            Log.i("native select ==================== index:" + i + ", posId:" + ad.getPosId() + ", type:" + ad.getInstType());
                            return ad;
                        }
                    }
                    if (i < intersAds.size()) {
                        BaseAd ad = intersAds.get(i);
                        if (ad.isIdle()) {
                            Log.i("inter select ==================== index:" + i + ", posId:" + ad.getPosId() + ", type:" + ad.getInstType());
                            return ad;
                        }
                    }
                } else {
                    if (i < intersAds.size()) {
                        BaseAd ad = intersAds.get(i);
                        if (ad.isIdle()) {
                            Log.i("inter select ==================== index:" + i + ", posId:" + ad.getPosId() + ", type:" + ad.getInstType());
                            return ad;
                        }
                    }
                    if (i < nativeIntersAds.size()) {
                        BaseAd ad = nativeIntersAds.get(i);
                        if (ad.isIdle()) {
                            Log.i("native select ==================== index:" + i + ", posId:" + ad.getPosId() + ", type:" + ad.getInstType());
                            return ad;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * The negation of canShowInter.
     */
    public boolean isCapped() {
        return !canShowInter();
    }

    /**
     * True if any priority slot is idle. The loop doesn't stop early, but the result is the same.
     */
    public boolean hasReadyPriorityAd() {
        boolean hasReady = false;
        for (int i = 0; i < priorityAds.size(); i++) {
            BaseAd ad = priorityAds.get(i);
            if (ad.isIdle()) {
                hasReady = true;
            }
        }

        return hasReady;
    }

    /**
     * Returns true right away when no slot is idle. Otherwise it runs the same checks, in the same
     * order, as tryAcquireShow without changing any counter, and returns false only when every
     * check fails. Math.abs keeps the elapsed time positive if the clock moves backward.
     */
    public final boolean canShowInter() {
        if (!hasReadyPriorityAd()) return true;

        Log.d("inters canshow ================================ begin");
        long time = System.currentTimeMillis();
        if (SDKManager.getInstance().isNewUser()) {
            Log.d("inters canshow numInterFlag: " + intersFlagCount + ";numIntersshowNewuser: " + numIntersShowNewUser);
            if(intersFlagCount < numIntersShowNewUser)
                return true;

            Log.d("inters canshow intersIntervalNumNewUser: " + intersIntervalNumNewUser + ";numShowAfterIntersNewUser: " + numShowAfterIntersNewUser);
            if (numShowAfterIntersNewUser > 0 && intersIntervalNumNewUser > 0 && intersIntervalNumNewUser <= numShowAfterIntersNewUser)
                return true;

            Log.d("inters canshow numInterFlag time: " + Math.abs(time - lastInterShowTime) + ";timeIntersShowAfterNewUser: " + timeIntersShowAfterNewUser);
            if (timeIntersShowAfterNewUser > 0 && Math.abs(time - lastInterShowTime) < timeIntersShowAfterNewUser)
                return true;
        } else {
            Log.d("inters canshow intersShowNum: " + oldUserShowCount + ";numIntersShowOldUser: " + numIntersShowOldUser);
            if(oldUserShowCount < numIntersShowOldUser)
                return true;

            Log.d("inters canshow intersIntervalNumOldUser: " + intersIntervalNumOldUser + ";numShowAfterIntersOldUser: " + numShowAfterIntersOldUser);
            if (numShowAfterIntersOldUser > 0 && intersIntervalNumOldUser > 0 && intersIntervalNumOldUser <= numShowAfterIntersOldUser)
                return true;

            Log.d("inters canshow numInterFlag time: " + Math.abs(time - lastInterShowTime) + ";timeIntersShowAfterOldUser: " + timeIntersShowAfterOldUser);
            if (timeIntersShowAfterOldUser > 0 && Math.abs(time - lastInterShowTime) < timeIntersShowAfterOldUser)
                return true;
        }

        if (lastVideoRewardTime > 0) {
            Log.d("inters canshow numVideoInterFlag time: " + Math.abs(time - lastVideoRewardTime) + ";timeIntersShowAfterReward: " + 10 * 1000);
            if (Math.abs(time - lastVideoRewardTime) < 10 * 1000)
                return true;
        }

        Log.d("inters canshow ================================ true");

        return false;
    }

    /**
     * True if any slot in either list is idle. The break leaves the loop at the first idle slot
     * found.
     */
    public final boolean hasReadyAd() {
        boolean hasReady = false;

        int maxSize = Math.max(intersAds.size(), nativeIntersAds.size());
        for (int i = 0; i < maxSize; i++) {
            if (i < nativeIntersAds.size()) {
                BaseAd ad = nativeIntersAds.get(i);
                if (ad.isIdle()) {
                    hasReady = true;
                    break;
                }
            }
            if (i < intersAds.size()) {
                BaseAd ad = intersAds.get(i);
                if (ad.isIdle()) {
                    hasReady = true;
                    break;
                }
            }
        }

        return hasReady;
    }

    /**
     * All three must hold: AppLifecycleHelper reports a first start, a slot is idle, and
     * NativeAdManager has not shown an ad.
     */
    public final boolean canIdleLoad() {
        return  AppLifecycleHelper.isFirstStart() &&
                hasReadyAd() &&
                !NativeAdManager.getInstance().hasShownAd();
    }

    public void markVideoReward() {
        lastVideoRewardTime = System.currentTimeMillis();
    }

    public int getPreloadCount() {
        return preloadCount;
    }

    public boolean isPreloadEnabled() {
        return preloadEnabled;
    }

    /**
     * Idle slots are skipped. Stale ones retry with a delay staggered by position; the slot at
     * index 3, for example, waits 2000 + 300 = 2300 ms.
     */
    public void trigger() {
        Log.d("idle inters ============================== trigger load");

        for (int i = 0; i < priorityAds.size(); i++) {

            BaseAd ad = priorityAds.get(i);

            if (ad.isIdle()) {
                continue;
            }

            // 只处理 stale
            if (ad.isStale()) {
                ad.scheduleRetry(2000 + i * 100L, true);
            }
        }
    }

    /**
     * Counts only interstitial slots that are loading and stops counting at four. The limit is
     * reached when four or more are loading.
     */
    public final boolean isLoadLimitReached() {
        int loading = 0;
        for (BaseAd ad : intersAds) {
            if (ad == null) continue;
            if (ad.isLoading()) {
                loading++;
                if (loading > 3)
                    break;
            }
        }
        boolean reached = loading > 3;
        if (reached) {
            Log.d("idle inters ============================== load limit");
        }

        return reached;
    }

    /**
     * Polling removes the ad from the queue; it comes back only through addAd, which takes the
     * same lock.
     */
    public final void loadNextIdle() {
        Log.d("idle inters ============================== load size:" + loadQueue.size());

        // This check runs without the lock, so another thread may empty the queue in between;
        // pollFirst then gives null, which the null check covers.
        if (loadQueue.isEmpty())
            return;

        BaseAd ad;
        synchronized (loadQueue) {
            ad = loadQueue.pollFirst();
        }
        if(ad != null) {
            ad.reload();
        }
    }

    /**
     * When a show is possible, the task calls showInter and does not re-arm the timer itself.
     * Otherwise it waits another full interval through initTaskInterval.
     */
    public final void runTaskLoad() {
        if(canIdleLoad()) { //空闲广告继续
            showInter("task");
        } else {  //没有广告可以加载，不直接（再次）执行该方法，而是走自己的定时器
            initTaskInterval();
        }
    }

    /**
     * Saves the count as well, so it survives a restart and the constructor restores it.
     */
    public final void increaseFlagCount() {
        intersFlagCount++;
        StoreUtils.putInt(SDKManager.getInstance().getMainActivity(), "NUM_INTERS_FLAG", intersFlagCount);
    }

    /**
     * Checks gates in order and returns true at the first one that passes. The new-user count,
     * old-user count and after-show gates also advance their counters. Time gate example: with a
     * 45000 ms window and the last show 20 s ago, it returns true. It returns false only when
     * every gate fails.
     */
    public boolean tryAcquireShow() {
        Log.d("inters enable ================================ begin");
        long time = System.currentTimeMillis();
        if (SDKManager.getInstance().isNewUser()) {
            Log.d("inters handler numInterFlag: " + intersFlagCount + ";numIntersshowNewuser: " + numIntersShowNewUser);
            if (intersFlagCount < numIntersShowNewUser) {
                increaseFlagCount();
                return true;
            }

            Log.d("inters intersIntervalNumNewUser: " + intersIntervalNumNewUser + ";numShowAfterIntersNewUser: " + numShowAfterIntersNewUser);
            if (numShowAfterIntersNewUser > 0 && intersIntervalNumNewUser > 0 && intersIntervalNumNewUser <= numShowAfterIntersNewUser) {
                intersIntervalNumNewUser++;
                return true;
            }

            Log.d("inters numInterFlag time: " + Math.abs(time - lastInterShowTime) + ";timeIntersShowAfterNewUser: " + timeIntersShowAfterNewUser);
            if (timeIntersShowAfterNewUser > 0 && Math.abs(time - lastInterShowTime) < timeIntersShowAfterNewUser) {
                return true;
            }
        } else {
            Log.d("inters intersShowNum: " + oldUserShowCount + ";numIntersShowOldUser: " + numIntersShowOldUser);
            if (oldUserShowCount < numIntersShowOldUser) {
                increaseOldUserShowCount();
                return true;
            }

            Log.d("inters intersIntervalNumOldUser: " + intersIntervalNumOldUser + ";numShowAfterIntersOldUser: " + numShowAfterIntersOldUser);
            if (numShowAfterIntersOldUser > 0 && intersIntervalNumOldUser > 0 && intersIntervalNumOldUser <= numShowAfterIntersOldUser) {
                intersIntervalNumOldUser++;
                return true;
            }

            Log.d("inters numInterFlag time: " + Math.abs(time - lastInterShowTime) + ";timeIntersShowAfterOldUser: " + timeIntersShowAfterOldUser);
            if (timeIntersShowAfterOldUser > 0 && Math.abs(time - lastInterShowTime) < timeIntersShowAfterOldUser) {
                return true;
            }
        }

        if (lastVideoRewardTime > 0) {
            Log.d("numVideoInterFlag time: " + Math.abs(time - lastVideoRewardTime) + ";timeIntersShowAfterReward: " + 10 * 1000);
            if (Math.abs(time - lastVideoRewardTime) < 10 * 1000)
                return true;
        }

        Log.d("inters enable ================================ true");

        return false;
    }

    /**
     * Before startIdleLoad has run, this call only starts loading and reports a failed show.
     */
    public void showInter(String scene) {
        if (!started) {
            startIdleLoad();
            AdManager.getInstance().notifyShowFailed(AdType.Inters);
            return;
        }

        // Selection happens after AutoAdManager is told about the attempt. With no slot available,
        // the web fallback is tried before reporting failure.
        AutoAdManager.getInstance().onTryShow();
        BaseAd ad = selectAd();
        if (ad != null) {
            ad.setScene(scene);
            ad.showAd();
        } else {
            if (HwebManager.getInstance().isCanShow()) {
                HwebManager.getInstance().showWeb();
            } else {
                AdManager.getInstance().notifyShowFailed(AdType.Inters);
            }
        }

        // Runs on every started call, whether or not an ad was shown, so stale slots are retried
        // right after each show attempt.
        trigger();
    }

    /**
     * Waits up to one second for running loads, then forces shutdown. If interrupted, it also
     * forces shutdown and restores the thread's interrupt flag. It removes the pending task but
     * leaves taskRunnable set.
     */
    public void release() {
        if (scheduler != null && !scheduler.isShutdown()) {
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

        if (handler != null && taskRunnable != null) {
            handler.removeCallbacks(taskRunnable);
        }
    }
}
