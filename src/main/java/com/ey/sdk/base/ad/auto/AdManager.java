/*
 * Keeps one process-wide AdManager that connects an ad plugin to the game and sends each ad
 * request to the right sub-manager. initPlugin stores the plugin and its JSON params, and the
 * plugin's init callback marks the manager initialized and schedules the first interstitial and
 * reward loads. init then caches flags from those params and builds loaderMap, a list of loaders
 * for each ad instance type, from the pos id strings in the params. Show, readiness and hide
 * requests go by AdType to the banner, interstitial, native and reward managers, while pause,
 * resume and destroy reach every stored loader and then those managers. Loaders receive params and
 * adListener when they are built, so initPlugin has to run before init, and the listener has to be
 * set before init to reach them.
 */
package com.ey.sdk.base.ad.auto;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ey.sdk.base.ad.auto.core.NativeAdManager;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.listener.IAdListener;
import com.ey.sdk.base.plugins.ad.IBAd;
import com.ey.sdk.base.plugins.ad.base.IBBaseAd;
import com.ey.sdk.base.plugins.ad.cons.AdInstType;
import com.ey.sdk.base.plugins.ad.cons.AdType;
import com.ey.sdk.base.service.SDKManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {
    /**
     * Being volatile is what lets the double-checked creation in getInstance hand other threads a
     * fully built AdManager; the field stays null until the first getInstance call.
     */
    public static volatile AdManager instance;

    /**
     * Set only by initPlugin, and only when the holder's plugin is an IBAd.
     */
    public IBAd adPlugin;
    /**
     * Assigned in initPlugin before the plugin is initialised. getPosId reads it without a null
     * check, so it relies on buildLoaders having checked first.
     */
    public JSONObject params;
    /**
     * Becomes true when the plugin's init callback runs, whatever flag that callback passes;
     * nothing in this class sets it back to false.
     */
    public boolean initialized = false;
    /**
     * This field and the three below keep their defaults unless readParams finds their key, so an
     * empty params object leaves bidding and mainThread false and rewardTurn and loadReverse true.
     */
    public boolean bidding = false;
    // 广告是否在主线程里操作
    public boolean mainThread = false;
    // 激励视频是否轮播模式
    public boolean rewardTurn = true;
    // 广告是否逆序请求
    public boolean loadReverse = true;

    /**
     * A one-shot flag: handleInOutCallback clears it and returns early, so setInOutSkip(true)
     * suppresses only the next in-out callback.
     */
    public boolean inOutSkip = false;

    /**
     * Passed by value into every loader when buildLoaders runs, so a listener set after init
     * reaches notifyShowFailed and show but not the loaders that already exist.
     */
    public IAdListener adListener;

    /**
     * A type with no usable pos id has no entry.
     * The lists are built in request order, which setIndex records.
     */
    public final Map<AdInstType, List<BaseAd>> loaderMap = new HashMap<>();

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }

        return instance;
    }

    /**
     * The plugin must be an IBAd. Otherwise nothing is stored, adPlugin stays null and
     * getBaseAd returns null.
     */
    public void initPlugin(Context context, AdPluginHolder pluginHolder) {
        if (!(pluginHolder.getPlugin() instanceof IBAd)) {
            Log.w("init plugin in AdManager failed. plugin is not implement IAd");
            return;
        }

        try {
            // The init listener is registered before adPlugin.init, so a callback fired during
            // init itself is still caught. It calls scheduleLoadAfterLogin, which reads rewardTurn
            // as it stands at that moment; if readParams has not run yet, the default true applies
            // and no reward preload timer starts.
            adPlugin = (IBAd) pluginHolder.getPlugin();
            adPlugin.setInitListener((flag)->{
                Log.d("IAd ============================= init flag:" + flag);
                this.initialized = true;
                this.scheduleLoadAfterLogin();
            });
            // params is stored before adPlugin.init, so it is already in place for init(activity)
            // even if the plugin throws; such an exception is only logged.
            params = pluginHolder.getParams();
            adPlugin.init(context, params);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("ad initPlugin error:" + e.getMessage());
        }
    }

    /**
     * Must follow initPlugin. While params is still null, AutoAdManager receives null, and
     * readParams and buildLoaders only log and return, which leaves loaderMap empty.
     */
    public void init(Activity activity) {
        Log.i("init ads ============================= all");

        // AutoAdManager gets params before the loaders are built, because getPosId asks its
        // isEnabled when it chooses the interstitial ids.
        AutoAdManager.getInstance().onRemoteConfig(params);
        readParams();

        buildLoaders(activity);
    }

    /**
     * A different manager answers for each AdType: Inters by InterstitialManager.isEnabled, Native
     * by NativeAdManager.alwaysTrue, Reward by RewardManager.hasReadyAd. Banner and any other type
     * return false.
     */
    public boolean isReady(AdType adType) {
        Log.d(adType + " ======================== call isReady");
        boolean flag = false;

        if (adType.equals(AdType.Inters)) {
            flag = InterstitialManager.getInstance().isEnabled();
        } else if (adType.equals(AdType.Native)) {
            flag = NativeAdManager.getInstance().alwaysTrue();
        } else if (adType.equals(AdType.Reward)) {
            flag = RewardManager.getInstance().hasReadyAd();
        }

        return flag;
    }

    /**
     * optBoolean gives true only for a boolean true or the string "true" in any case, so a key
     * that is present with any other value sets its flag to false instead of keeping the default.
     */
    public final void readParams() {
        if (params == null) {
            Log.w("init ============================= no params");
            return;
        }

        if (params.has("ad_bidding")) {
            bidding = params.optBoolean("ad_bidding");
        }

        if (params.has("ad_main_thread")) {
            mainThread = params.optBoolean("ad_main_thread");
        }

        if (params.has("ad_reward_turn")) {
            rewardTurn = params.optBoolean("ad_reward_turn");
        }

        if (params.has("ad_load_reverse")) {
            loadReverse = params.optBoolean("ad_load_reverse");
        }

        Log.d("init ad ============================= bidding:" + bidding
                + ", thread:" + mainThread
                + ", isRewardTurn:" + rewardTurn
                + ", reverse:" + loadReverse
        );
    }

    public boolean getBidding() {
        return bidding;
    }

    public boolean getInitialized() {
        return initialized;
    }

    public boolean getMainThread() {
        return mainThread;
    }

    /**
     * Unlike the cached flags, this reads params on every call; a null params, a missing key or a
     * non-boolean value all give false.
     */
    public boolean isPreloadingOpen() {
        if (params == null) return false;
        return params.optBoolean("ad_preloading_open");
    }

    public boolean getLoadReverse() {
        return loadReverse;
    }

    public boolean getRewardTurn() {
        return rewardTurn;
    }

    /**
     * Destroys every loader of every type first, then shuts down the banner, interstitial, native
     * and reward managers in that order.
     */
    public void destroy() {
        Log.i("AdManager ================================================================ onDestroy");

        // Entries are only read here, so loaders are reached in HashMap order, not in the order
        // buildLoaders created the types.
        Iterator<Map.Entry<AdInstType, List<BaseAd>>> it = loaderMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<AdInstType, List<BaseAd>> entry = it.next();

            List<BaseAd> adTasks = entry.getValue();
            for (int i = 0; i < adTasks.size(); i++) {
                adTasks.get(i).destroy();
            }
        }

        BannerManager.getInstance().shutdown();
        InterstitialManager.getInstance().release();

        NativeAdManager.getInstance().shutdown();
        RewardManager.getInstance().shutdown();
    }

    /**
     * Pauses every loader; NativeAdManager is the only sub-manager paused here.
     */
    public void pause() {
        Iterator<Map.Entry<AdInstType, List<BaseAd>>> it = loaderMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<AdInstType, List<BaseAd>> entry = it.next();

            List<BaseAd> adTasks = entry.getValue();
            for (int i = 0; i < adTasks.size(); i++) {
                adTasks.get(i).pause();
            }
        }

        NativeAdManager.getInstance().pause();
    }

    /**
     * Mirrors pause: each loader is resumed, then NativeAdManager.
     */
    public void resume() {
        Iterator<Map.Entry<AdInstType, List<BaseAd>>> it = loaderMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<AdInstType, List<BaseAd>> entry = it.next();

            List<BaseAd> adTasks = entry.getValue();
            for (int i = 0; i < adTasks.size(); i++) {
                adTasks.get(i).resume();
            }
        }

        NativeAdManager.getInstance().resume();
    }



    /**
     * Starts interstitial idle loading based on the last login time. Example: if login was 2000 ms
     * ago, the 6000 ms test fails and loading starts 3000 ms from now, 5000 ms after login. If
     * login was 7000 ms ago, it starts at once on the caller's thread. A returned login time of 0
     * also makes the gap large and starts loading at once.
     */
    public final void scheduleLoadAfterLogin() {
        long loginTime = SDKManager.getInstance().getLastLoginTime();
        long now = System.currentTimeMillis();
        long delayTime = 3000;
        if (now - loginTime > 6000) {
            InterstitialManager.getInstance().startIdleLoad();
        } else {
            // TimerTask runs on the Timer's own background thread, not the caller's or the main
            // thread. The one-shot timer is cancelled after its task, so its thread ends.
            Timer intersTimer = new Timer();
            intersTimer.schedule(new TimerTask() {
                public void run() {
                    InterstitialManager.getInstance().startIdleLoad();
                    intersTimer.cancel();
                }
            }, delayTime);
        }

        // Reward preloading is scheduled only when rewardTurn is false, 8000 ms after this call on
        // its own one-shot timer; in turn mode nothing is preloaded here.
        if (! rewardTurn) {
            Timer rewardTimer = new Timer();
            rewardTimer.schedule(new TimerTask() {
                public void run() {
                    RewardManager.getInstance().startPreload();
                    rewardTimer.cancel();
                }
            }, 8000);
        }
    }

    /**
     * Picks the pos id string for Banner, Reward, IntersVideo and NativeInters; any other type,
     * NativeBanner included, returns "". The value may be a single id, a ';'-separated list or a
     * JSON object, and buildLoaders tells these apart.
     */
    public final String getPosId(AdInstType adType) {
        String posId = "";

        switch (adType) {
            case Banner:
                // New users prefer the NEW_ key and fall back to the plain one; other users prefer
                // the plain key and fall back to NEW_. Example: for a new user with
                // NEW_BANNER_POS_ID empty and BANNER_POS_ID "b1", the result is "b1". optString
                // returns "" for a missing key, so if both keys are missing the result is "".
                if (SDKManager.getInstance().isNewUserId(adType)) {
                    Log.i("select posId ============================= on type:" + adType);
                    if (!TextUtils.isEmpty(params.optString("NEW_BANNER_POS_ID"))) {
                        posId = params.optString("NEW_BANNER_POS_ID");
                    } else {
                        posId = params.optString("BANNER_POS_ID");
                    }
                } else {
                    if (!TextUtils.isEmpty(params.optString("BANNER_POS_ID"))) {
                        posId = params.optString("BANNER_POS_ID");
                    } else {
                        posId = params.optString("NEW_BANNER_POS_ID");
                    }
                }
                break;
            case Reward:
                if (SDKManager.getInstance().isNewUserId(adType)) {
                    Log.i("select posId ============================= on type:" + adType);
                    if (!TextUtils.isEmpty(params.optString("NEW_REWARD_POS_ID"))) {
                        posId = params.optString("NEW_REWARD_POS_ID");
                    } else {
                        posId = params.optString("REWARD_POS_ID");
                    }
                } else {
                    if (!TextUtils.isEmpty(params.optString("REWARD_POS_ID"))) {
                        posId = params.optString("REWARD_POS_ID");
                    } else {
                        posId = params.optString("NEW_REWARD_POS_ID");
                    }
                }
                break;
            case IntersVideo:
                // When AutoAdManager is enabled, a non-empty AUTO_ key wins outright. Otherwise
                // the NEW_ key is tried before the plain one, and whether the user is new is never
                // checked.
                if (AutoAdManager.getInstance().isEnabled()) {
                    if (params.has("AUTO_INTER_VIDEO_POS_ID") && !TextUtils.isEmpty(params.optString("AUTO_INTER_VIDEO_POS_ID"))) {
                        Log.i("select posId ============================= auto old type:" + adType);
                        posId = params.optString("AUTO_INTER_VIDEO_POS_ID");
                    } else {
                        Log.i("select posId ============================= auto new type:" + adType);
                        if (!TextUtils.isEmpty(params.optString("NEW_INTER_VIDEO_POS_ID"))) {
                            posId = params.optString("NEW_INTER_VIDEO_POS_ID");
                        } else {
                            posId = params.optString("INTER_VIDEO_POS_ID");
                        }
                    }
                } else {
                    // Outside auto mode, the same new-user rule as for Banner and Reward applies.
                    if (SDKManager.getInstance().isNewUserId(adType)) {
                        Log.i("select posId ============================= on type:" + adType);
                        if (!TextUtils.isEmpty(params.optString("NEW_INTER_VIDEO_POS_ID"))) {
                            posId = params.optString("NEW_INTER_VIDEO_POS_ID");
                        } else {
                            posId = params.optString("INTER_VIDEO_POS_ID");
                        }
                    } else {
                        if (!TextUtils.isEmpty(params.optString("INTER_VIDEO_POS_ID"))) {
                            posId = params.optString("INTER_VIDEO_POS_ID");
                        } else {
                            posId = params.optString("NEW_INTER_VIDEO_POS_ID");
                        }
                    }
                }
                break;
            // NativeInters follows the IntersVideo rules, using the NATIVE_INTERS keys.
            case NativeInters:
                if (AutoAdManager.getInstance().isEnabled()) {
                    if (params.has("AUTO_NATIVE_INTERS_POS_ID") && !TextUtils.isEmpty(params.optString("AUTO_NATIVE_INTERS_POS_ID"))) {
                        Log.i("select posId ============================= auto old type:" + adType);
                        posId = params.optString("AUTO_NATIVE_INTERS_POS_ID");
                    } else {
                        Log.i("select posId ============================= auto new type:" + adType);
                        if (!TextUtils.isEmpty(params.optString("NEW_NATIVE_INTERS_POS_ID"))) {
                            posId = params.optString("NEW_NATIVE_INTERS_POS_ID");
                        } else {
                            posId = params.optString("NATIVE_INTERS_POS_ID");
                        }
                    }
                } else {
                    if (SDKManager.getInstance().isNewUserId(adType)) {
                        Log.i("select posId ============================= on type:" + adType);
                        if (!TextUtils.isEmpty(params.optString("NEW_NATIVE_INTERS_POS_ID"))) {
                            posId = params.optString("NEW_NATIVE_INTERS_POS_ID");
                        } else {
                            posId = params.optString("NATIVE_INTERS_POS_ID");
                        }
                    } else {
                        if (!TextUtils.isEmpty(params.optString("NATIVE_INTERS_POS_ID"))) {
                            posId = params.optString("NATIVE_INTERS_POS_ID");
                        } else {
                            posId = params.optString("NEW_NATIVE_INTERS_POS_ID");
                        }
                    }
                }
                break;
        }

        return posId;
    }

    public long getNativeLoadTime() {
        return NativeAdManager.getInstance().getInoutShowLimitTime();
    }

    /**
     * The game receives onAdClose for this type in place of a show; with no listener set, the call
     * only logs.
     */
    public void notifyShowFailed(AdType adType) {
        Log.w("inters show ================================ type:" + adType + " is not have any ad ready");
        if (adListener != null) {
            adListener.onAdClose(adType.getAdType());
        }
    }

    public void setAdListener(IAdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * An empty or null posId picks the plugin's per-type overload; any other id is passed through
     * unchanged. Returns null when no IBAd plugin was stored.
     */
    public IBBaseAd getBaseAd(AdInstType adInstType, String posId) {
        if (adPlugin != null) {
            if (TextUtils.isEmpty(posId)) {
                return adPlugin.getBaseAd(adInstType);
            }
            return adPlugin.getBaseAd(adInstType, posId);
        }

        return null;
    }

    /**
     * Builds loaderMap entries for five types in a fixed order: Banner, NativeBanner, IntersVideo,
     * NativeInters, Reward. Banner and NativeBanner get AutoRetryAd with AdType.Banner, the two
     * interstitial types get ManagedAd with AdType.Inters, and Reward gets AdTask. A type whose id
     * is empty gets no entry, and an existing entry for a type is replaced.
     */
    public final void buildLoaders(Activity activity) {
        if (params == null) {
            Log.w("init ads ============================= no params");
            return;
        }

        // posIds and loaders are scratch lists shared by all five blocks. Each put stores a copy,
        // which is why clearing loaders between blocks leaves the stored lists intact.
        String posId = "";
        List<String> posIds = new ArrayList<>();
        List<BaseAd> loaders = new ArrayList<>();

        AdInstType adInstType = AdInstType.Banner;
        posId = getPosId(adInstType);
        if (!TextUtils.isEmpty(posId)) {
            // The ';' test runs before the '{' test, so a JSON value containing a semicolon is
            // split as a list, not parsed.
            if (posId.contains(";")) {
                // String.split drops trailing empty pieces, so "a;b;" gives two loaders, and a
                // value of just ";" gives none, which leaves Banner without an entry. Each piece
                // is trimmed and its position becomes the loader index: "a; b" makes loader "a" at
                // 0 and "b" at 1.
                posIds.addAll(Arrays.asList(posId.split(";")));

                if (!posIds.isEmpty()) {
                    for (int i = 0; i < posIds.size(); i++) {
                        BaseAd loader = new AutoRetryAd(activity, "", AdType.Banner, AdInstType.Banner, posIds.get(i).trim(), params, adListener);
                        loader.setIndex(i);
                        loaders.add(loader);
                    }

                    loaderMap.put(AdInstType.Banner, new ArrayList<>(loaders));
                }
            } else if (posId.contains("{")) {
                try {
                    JSONObject jsObj = new JSONObject(posId);
                    // A missing key or a non-array value leaves its array null, and an empty array
                    // adds nothing. If both arrays contribute nothing, maxCount stays 0 and no
                    // loader is made.
                    int maxCount = 0;

                    JSONArray maxArr = null;
                    JSONArray toponArr = null;
                    if (jsObj.has("maxIds")) {
                        maxArr = jsObj.optJSONArray("maxIds");
                        if (maxArr != null && maxArr.length() > 0) {
                            maxCount = maxArr.length();
                        }
                    }
                    if (jsObj.has("toponIds")) {
                        toponArr = jsObj.optJSONArray("toponIds");
                        if (toponArr != null && toponArr.length() > 0) {
                            maxCount = Math.max(maxCount, toponArr.length());
                        }
                    }

                    Log.d("combine banner ============================= max:" + maxCount);
                    int loaderIndex = 0;
                    for (int i = 0; i < maxCount; i++) {
                        if (toponArr != null && i < toponArr.length()) {
                            // String.valueOf also turns numeric array entries into ids, so [123]
                            // gives the id "123".
                            BaseAd loader = new AutoRetryAd(activity, "Topon", AdType.Banner, AdInstType.Banner, String.valueOf(toponArr.get(i)).trim(), params, adListener);
                            loader.setIndex(loaderIndex++);
                            loaders.add(loader);
                        }

                        if (maxArr != null && i < maxArr.length()) {
                            BaseAd loader = new AutoRetryAd(activity, "Max", AdType.Banner, AdInstType.Banner, String.valueOf(maxArr.get(i)).trim(), params, adListener);
                            loader.setIndex(loaderIndex++);
                            loaders.add(loader);
                        }
                    }

                    // Unlike the single-id branch, the JSON branch stores an entry only when at
                    // least one loader was made.
                    if (!loaders.isEmpty()) {
                        loaderMap.put(adInstType, new ArrayList<>(loaders));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A single plain id gets one loader and no setIndex call, so its index is whatever
                // the loader class starts with.
                BaseAd loader = new AutoRetryAd(activity, "", AdType.Banner, adInstType, posId.trim(), params, adListener);
                loaders.add(loader);
                loaderMap.put(adInstType, new ArrayList<>(loaders));
            }
        }
        // Required because loaders carries over into the next type's block.
        loaders.clear();

        adInstType = AdInstType.NativeBanner;
        // NativeBanner has no new-user or auto selection: it always uses NATIVE_BANNER_POS_ID as
        // it is, then handles the same three formats as Banner.
        posId = params.optString("NATIVE_BANNER_POS_ID");
        if (!TextUtils.isEmpty(posId)) {
            if (posId.contains(";")) {
                // posIds is cleared before it is filled again, since the previous block may have
                // left ids in it.
                posIds.clear();
                posIds.addAll(Arrays.asList(posId.split(";")));

                if (!posIds.isEmpty()) {
                    for (int i = 0; i < posIds.size(); i++) {
                        BaseAd loader = new AutoRetryAd(activity, "", AdType.Banner, AdInstType.NativeBanner, posIds.get(i).trim(), params, adListener);
                        loader.setIndex(i);
                        loaders.add(loader);
                    }

                    loaderMap.put(AdInstType.NativeBanner, new ArrayList<>(loaders));
                }
            } else if (posId.contains("{")) {
                try {
                    JSONObject jsObj = new JSONObject(posId);
                    int maxCount = 0;

                    JSONArray maxArr = null;
                    JSONArray toponArr = null;
                    if (jsObj.has("maxIds")) {
                        maxArr = jsObj.optJSONArray("maxIds");
                        if (maxArr != null && maxArr.length() > 0) {
                            maxCount = maxArr.length();
                        }
                    }
                    if (jsObj.has("toponIds")) {
                        toponArr = jsObj.optJSONArray("toponIds");
                        if (toponArr != null && toponArr.length() > 0) {
                            maxCount = Math.max(maxCount, toponArr.length());
                        }
                    }

                    Log.d("combine banner native ============================= max:" + maxCount);
                    int loaderIndex = 0;
                    for (int i = 0; i < maxCount; i++) {
                        if (toponArr != null && i < toponArr.length()) {
                            BaseAd loader = new AutoRetryAd(activity, "Topon", AdType.Banner, AdInstType.NativeBanner, String.valueOf(toponArr.get(i)).trim(), params, adListener);
                            loader.setIndex(loaderIndex++);
                            loaders.add(loader);
                        }

                        if (maxArr != null && i < maxArr.length()) {
                            BaseAd loader = new AutoRetryAd(activity, "Max", AdType.Banner, AdInstType.NativeBanner, String.valueOf(maxArr.get(i)).trim(), params, adListener);
                            loader.setIndex(loaderIndex++);
                            loaders.add(loader);
                        }
                    }

                    if (!loaders.isEmpty()) {
                        loaderMap.put(adInstType, new ArrayList<>(loaders));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                BaseAd loader = new AutoRetryAd(activity, "", AdType.Banner, adInstType, posId.trim(), params, adListener);
                loaders.add(loader);
                loaderMap.put(adInstType, new ArrayList<>(loaders));
            }
        }
        loaders.clear();

        // Interstitial video ids come from getPosId, so AutoAdManager's state and the new-user
        // check decide which key is read; every format here gets ManagedAd.
        adInstType = AdInstType.IntersVideo;
        posId = getPosId(adInstType);
        if (!TextUtils.isEmpty(posId)) {
            if (posId.contains(";")) {
                posIds.clear();
                posIds.addAll(Arrays.asList(posId.split(";")));

                if (!posIds.isEmpty()) {
                    for (int i = 0; i < posIds.size(); i++) {
                        BaseAd loader = new ManagedAd(activity, "", AdType.Inters, AdInstType.IntersVideo, posIds.get(i).trim(), params, adListener);
                        loader.setIndex(i);
                        loaders.add(loader);
                    }

                    loaderMap.put(AdInstType.IntersVideo, new ArrayList<>(loaders));
                }
            } else if (posId.contains("{")) {
                try {
                    JSONObject jsObj = new JSONObject(posId);
                    int maxCount = 0;

                    JSONArray maxArr = null;
                    JSONArray toponArr = null;
                    if (jsObj.has("maxIds")) {
                        maxArr = jsObj.optJSONArray("maxIds");
                        if (maxArr != null && maxArr.length() > 0) {
                            maxCount = maxArr.length();
                        }
                    }
                    if (jsObj.has("toponIds")) {
                        toponArr = jsObj.optJSONArray("toponIds");
                        if (toponArr != null && toponArr.length() > 0) {
                            maxCount = Math.max(maxCount, toponArr.length());
                        }
                    }

                    Log.d("combine inters ============================= max:" + maxCount);
                    int loaderIndex = 0;
                    for (int i = 0; i < maxCount; i++) {
                        if (toponArr != null && i < toponArr.length()) {
                            BaseAd loader = new ManagedAd(activity, "Topon", AdType.Inters, AdInstType.IntersVideo, String.valueOf(toponArr.get(i)).trim(), params, adListener);
                            loader.setIndex(loaderIndex++);
                            loaders.add(loader);
                        }

                        if (maxArr != null && i < maxArr.length()) {
                            BaseAd loader = new ManagedAd(activity, "Max", AdType.Inters, AdInstType.IntersVideo, String.valueOf(maxArr.get(i)).trim(), params, adListener);
                            loader.setIndex(loaderIndex++);
                            loaders.add(loader);
                        }
                    }

                    if (!loaders.isEmpty()) {
                        loaderMap.put(adInstType, new ArrayList<>(loaders));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                BaseAd loader = new ManagedAd(activity, "", AdType.Inters, adInstType, posId.trim(), params, adListener);
                loaders.add(loader);
                loaderMap.put(adInstType, new ArrayList<>(loaders));
            }
        }
        loaders.clear();

        // Built the same way as IntersVideo, into its own entry.
        adInstType = AdInstType.NativeInters;
        posId = getPosId(adInstType);
        if (!TextUtils.isEmpty(posId)) {
            if (posId.contains(";")) {
                posIds.clear();
                posIds.addAll(Arrays.asList(posId.split(";")));

                if (!posIds.isEmpty()) {
                    for (int i = 0; i < posIds.size(); i++) {
                        BaseAd loader = new ManagedAd(activity, "", AdType.Inters, AdInstType.NativeInters, posIds.get(i).trim(), params, adListener);
                        loader.setIndex(i);
                        loaders.add(loader);
                    }

                    loaderMap.put(AdInstType.NativeInters, new ArrayList<>(loaders));
                }
            } else if (posId.contains("{")) {
                try {
                    JSONObject jsObj = new JSONObject(posId);
                    int maxCount = 0;

                    JSONArray maxArr = null;
                    JSONArray toponArr = null;
                    if (jsObj.has("maxIds")) {
                        maxArr = jsObj.optJSONArray("maxIds");
                        if (maxArr != null && maxArr.length() > 0) {
                            maxCount = maxArr.length();
                        }
                    }
                    if (jsObj.has("toponIds")) {
                        toponArr = jsObj.optJSONArray("toponIds");
                        if (toponArr != null && toponArr.length() > 0) {
                            maxCount = Math.max(maxCount, toponArr.length());
                        }
                    }

                    Log.d("combine native inters ============================= max:" + maxCount);
                    int loaderIndex = 0;
                    for (int i = 0; i < maxCount; i++) {
                        if (toponArr != null && i < toponArr.length()) {
                            BaseAd loader = new ManagedAd(activity, "Topon", AdType.Inters, AdInstType.NativeInters, String.valueOf(toponArr.get(i)).trim(), params, adListener);
                            loader.setIndex(loaderIndex++);
                            loaders.add(loader);
                        }

                        if (maxArr != null && i < maxArr.length()) {
                            BaseAd loader = new ManagedAd(activity, "Max", AdType.Inters, AdInstType.NativeInters, String.valueOf(maxArr.get(i)).trim(), params, adListener);
                            loader.setIndex(loaderIndex++);
                            loaders.add(loader);
                        }
                    }

                    if (!loaders.isEmpty()) {
                        loaderMap.put(adInstType, new ArrayList<>(loaders));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                BaseAd loader = new ManagedAd(activity, "", AdType.Inters, adInstType, posId.trim(), params, adListener);
                loaders.add(loader);
                loaderMap.put(adInstType, new ArrayList<>(loaders));
            }
        }
        loaders.clear();

        // Reward ids become AdTask loaders with AdType.Reward, in any of the three formats.
        adInstType = AdInstType.Reward;
        posId = getPosId(adInstType);
        if (!TextUtils.isEmpty(posId)) {
            if (posId.contains(";")) {
                posIds.clear();
                posIds.addAll(Arrays.asList(posId.split(";")));

                if (!posIds.isEmpty()) {
                    for (int i = 0; i < posIds.size(); i++) {
                        BaseAd loader = new AdTask(activity, "", AdType.Reward, AdInstType.Reward, posIds.get(i).trim(), params, adListener);
                        loader.setIndex(i);
                        loaders.add(loader);
                    }

                    loaderMap.put(AdInstType.Reward, new ArrayList<>(loaders));
                }
            } else if (posId.contains("{")) {
                try {
                    JSONObject jsObj = new JSONObject(posId);
                    int maxCount = 0;

                    JSONArray maxArr = null;
                    JSONArray toponArr = null;
                    if (jsObj.has("maxIds")) {
                        maxArr = jsObj.optJSONArray("maxIds");
                        if (maxArr != null && maxArr.length() > 0) {
                            maxCount = maxArr.length();
                        }
                    }
                    if (jsObj.has("toponIds")) {
                        toponArr = jsObj.optJSONArray("toponIds");
                        if (toponArr != null && toponArr.length() > 0) {
                            maxCount = Math.max(maxCount, toponArr.length());
                        }
                    }

                    Log.d("combine reward ============================= max:" + maxCount);
                    int loaderIndex = 0;
                    for (int i = 0; i < maxCount; i++) {
                        if (toponArr != null && i < toponArr.length()) {
                            BaseAd loader = new AdTask(activity, "Topon", AdType.Reward, AdInstType.Reward, String.valueOf(toponArr.get(i)).trim(), params, adListener);
                            loader.setIndex(loaderIndex++);
                            loaders.add(loader);
                        }

                        if (maxArr != null && i < maxArr.length()) {
                            BaseAd loader = new AdTask(activity, "Max", AdType.Reward, AdInstType.Reward, String.valueOf(maxArr.get(i)).trim(), params, adListener);
                            loader.setIndex(loaderIndex++);
                            loaders.add(loader);
                        }
                    }

                    if (!loaders.isEmpty()) {
                        loaderMap.put(adInstType, new ArrayList<>(loaders));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                BaseAd loader = new AdTask(activity, "", AdType.Reward, adInstType, posId.trim(), params, adListener);
                loaders.add(loader);
                loaderMap.put(adInstType, new ArrayList<>(loaders));
            }
        }
        // Both scratch lists end empty; only the copies stored in loaderMap remain.
        posIds.clear();
        loaders.clear();
    }

    /**
     * Only Inters is checked, through InterstitialManager.isCapped; every other type returns
     * false.
     */
    public boolean isCanShow(AdType adType) {
        Log.d(adType + " ======================== call isCanShow");
        boolean flag = false;

        if (adType.equals(AdType.Inters)) {
            flag = InterstitialManager.getInstance().isCapped();
        }

        return flag;
    }

    public void setInOutSkip(boolean skip) {
        inOutSkip = skip;
    }

    /**
     * Finishes the current foreground activity unless one of three guards stops it: there is no
     * current activity, fewer than two activities are running (so the last one is never closed),
     * or the class name matches an excluded fragment.
     */
    public void finishAdActivity() {
        Log.d("game ===================================== close begin");

        Activity activity= AppLifecycleHelper.getCurrentActivity();
        if (activity == null) {
            Log.w("game ===================================== close activity is null");
            return;
        }

        if (AppLifecycleHelper.getRunningActivityCount() < 2) {
            Log.w("game ===================================== close activity is not much");
            return;
        }

        Log.d("game ===================================== ad activity class name : " + activity.getClass());
        // The class name is lowercased before matching, so the fragments match regardless of case;
        // a match with any of the four leaves the activity open.
        if (activity.getClass().getName().toLowerCase().contains("com.google.android.gms.ads")
                || activity.getClass().getName().toLowerCase().contains("com.facebook.ads")
                || activity.getClass().getName().toLowerCase().contains("cocos")
                || activity.getClass().getName().toLowerCase().contains("com.dalrevex.sdk.unity.helper")
        ) {
            Log.w("game ===================================== close limit");

            return;
        }

        Log.d("game ===================================== close finsh");
        activity.finish();
    }

    /**
     * Banner requests go straight to BannerManager with the position id. Inters and Native share
     * one gate in InterstitialManager, and Reward has its own gate in RewardManager; when a gate
     * takes the limit branch, the listener gets onAdClose for that type instead of a show. Any
     * other type does nothing.
     */
    public void show(AdType adType, String positionId) {
        Log.d(adType + " ======================== call show");

        if (adType.equals(AdType.Banner)) {
            BannerManager.getInstance().onBannerPlay(positionId);
        } else if (adType.equals(AdType.Inters) || adType.equals(AdType.Native)) {
            boolean skip = false;
            // The position id "inout" bypasses the gate, and because || short-circuits,
            // tryAcquireShow is not called at all for it.
            if (!TextUtils.isEmpty(positionId) && positionId.equals("inout")) {
                skip = true;
            }

            // On the show branch, Inters goes to showInter and Native to showNative with the same
            // position id, which may be null.
            if (skip || !InterstitialManager.getInstance().tryAcquireShow()) {
                if (adType.equals(AdType.Inters)) {
                    InterstitialManager.getInstance().showInter(positionId);
                } else {
                    NativeAdManager.getInstance().showNative(positionId);
                }
            } else {
                Log.d(adType + " ======================== show limit");

                if (adListener != null) {
                    adListener.onAdClose(adType.getAdType());
                }
            }
        } else if (adType.equals(AdType.Reward)) {
            if (! RewardManager.getInstance().shouldShowReward()) {
                RewardManager.getInstance().showReward(positionId);
            } else {
                Log.d(adType + " ======================== show limit");

                if (adListener != null) {
                    adListener.onAdClose(adType.getAdType());
                }
            }
        }
    }

    /**
     * Only banners can be hidden; for any other type this only logs.
     */
    public void hide(AdType adType) {
        Log.d(adType + " ======================== call hide");
        if (adType.equals(AdType.Banner)) {
            BannerManager.getInstance().hideAll();
        }
    }

    /**
     * Sends an in-out result through the SDK listener, not adListener, when the call is not
     * skipped, params exists, NativeAdManager reports no in-out limit and needs a load.
     */
    public void handleInOutCallback() {
        if (inOutSkip) {
            // The skip flag is used up by this call even though nothing is sent.
            inOutSkip = false;
            return;
        }

        boolean inOutLimit = NativeAdManager.getInstance().isInOutLimit();
        if (params != null && ! inOutLimit && NativeAdManager.getInstance().needLoad()) {
            SDKManager.getInstance().getListener().onInOutResult("");
            Log.d("InOut ======================== callback");
        }
    }

    /**
     * Returns the stored list itself, so changing it changes loaderMap; a type with no entry gets
     * a new empty list that is not stored.
     */
    public List<BaseAd> getLoaders(AdInstType adInstType) {
        if (loaderMap.containsKey(adInstType)) {
            return loaderMap.get(adInstType);
        }
        return new ArrayList<>();
    }
}
