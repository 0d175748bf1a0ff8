/*
 * Holds process-wide SDK state for one host activity. It starts the plugin and ad managers, counts
 * login days in persistent storage, and turns cloud JSON into reporting, close-style and impute
 * settings. initSDK must run first: it stores the activity and listener, forwards onCreate to the
 * plugins, reloads cached values into the public fields, updates the login-day counter, starts the
 * ad managers, and requests cloud config that is handled by applyCloudConfig. The other lifecycle
 * methods forward to each registered plugin that has a non-null plugin object, and some of them
 * also pause, resume, release or destroy ad managers. Most setters write the same StoreUtils keys
 * that the getters and loadStoredState read back.
 */
package com.ey.sdk.base.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.BaseUtils;
import com.ey.sdk.base.common.utils.StoreUtils;
import com.ey.sdk.base.ad.auto.AdManager;
import com.ey.sdk.base.ad.auto.InterstitialManager;
import com.ey.sdk.base.ad.auto.AutoAdManager;
import com.ey.sdk.base.ad.auto.BannerManager;
import com.ey.sdk.base.ad.auto.core.NativeAdManager;
import com.ey.sdk.base.ad.auto.AdPluginHolder;
import com.ey.sdk.base.ad.auto.CloudManager;
import com.ey.sdk.base.ad.auto.PluginLoader;
import com.ey.sdk.base.ad.auto.ReportManager;
import com.ey.sdk.base.ad.auto.RewardManager;
import com.ey.sdk.base.ad.auto.ImputeManager;
import com.ey.sdk.base.listener.IEasyListener;
import com.ey.sdk.base.plugins.ad.cons.AdInstType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * 描述 : sdk 管理类
 */
public class SDKManager {
    /**
     * Lazily created by getInstance; the public field can also be read or assigned directly, which
     * bypasses that check.
     */
    public static SDKManager instance;

    /**
     * Holders that lifecycle callbacks fan out to. addPlugins only appends, so a holder added
     * twice receives each callback twice. Holders added after initSDK miss its onCreate.
     */
    public final List<AdPluginHolder> plugins = new ArrayList<>();
    public Activity activity;
    public IEasyListener listener;
    /**
     * Semicolon-separated country codes that isCanReport matches by substring. loadStoredState
     * replaces it with the stored value, and the cloud key containing "event_country" replaces it
     * in lowercase.
     */
    public String reportCountries = "br;mx;us;cn";
    /**
     * Empty until setCountryCode or loadStoredState fills it. While empty, isCanReport skips the
     * country check.
     */
    public String countryCode = "";
    public int reportMinVersion = 0;
    public String gaid = "";
    /**
     * Semicolon-separated rule;limit pairs per ad type, read by isNewUserId. It stays null until
     * loadStoredState runs inside initSDK.
     */
    public String userChangeInfo;
    /**
     * Two integers, "intersvideo;reward", read by getClickCloseFlag. A nonzero part turns the flag
     * on for that type.
     */
    public String adCloseStyle = "0;0";
    /**
     * Six positions, matched in order to load_success, load_failed, play, revenue, click and hide
     * by getAdActionFlag. Only "1" enables a position, so this default enables revenue, click and
     * hide.
     */
    public String adReportCtrl = "0;0;0;1;1;1";
    public int unityAgeLimit = 1;
    /**
     * The last object passed to setDefConfig. isHaveDefConfig tests only whether it is non-null.
     */
    public JSONObject defConfig;

    public static SDKManager getInstance() {
        // The second check inside the class lock stops two threads that both saw null from
        // creating two instances.
        if (instance == null) {
            synchronized (SDKManager.class) {
                if (instance == null) {
                    instance = new SDKManager();
                }
            }
        }
        return instance;
    }

    public final void fitWindowToSystem(Activity activity) {
        try {
            // Reflection lets this run without a compile-time androidx dependency. If the class or
            // method is missing, the exception is caught, the failure is logged and the window is
            // left unchanged.
            Class<?> windowCompatClass = Class.forName("androidx.core.view.WindowCompat");

            Method setDecorFitsSystemWindowsMethod = windowCompatClass.getMethod("setDecorFitsSystemWindows", Window.class, boolean.class);

            // Passing false to setDecorFitsSystemWindows lets the content lay out behind the
            // system bars.
            setDecorFitsSystemWindowsMethod.invoke(null, activity.getWindow(), false);
            Log.d("init window =================================== true");
        } catch (Exception e) {
            Log.e("init window =================================== false");
        }
    }

    /**
     * 添加插件
     *
     * @param plugins
     */
    public void addPlugins(List<AdPluginHolder> plugins) {
        this.plugins.addAll(plugins);
    }

    /**
     * 初始化广告
     *
     * @param activity
     * @param listener
     */
    public void initSDK(Activity activity, IEasyListener listener) {
        fitWindowToSystem(activity);

        // The activity field must be set before loadStoredState and updateLoginDays, because both
        // read StoreUtils through this.activity.
        this.activity = activity;
        this.listener = listener;

        // Only plugins already added through addPlugins receive this onCreate.
        onCreate(activity);
        loadStoredState();
        updateLoginDays();

        PluginLoader.getInstance().startActivityPlugins(activity);

        AutoAdManager.getInstance().init(activity);

        AdManager.getInstance().init(activity);

        // The cloud reply goes to applyCloudConfig, which does nothing when activity is null.
        CloudManager.getInstance().requestCloudConfig(this::applyCloudConfig);

        Log.i("memory ==================================== all size:" + BaseUtils.getAvailRuntimeMemory(activity) + "MB, availible:" + BaseUtils.getAvailableMemory(activity) + "GB");
    }

    public final void updateLoginDays() {
        long currentTimeMillis = System.currentTimeMillis();
        // On first launch the stored time is 0. That falls on a different day from now, so the
        // first call always counts day 1.
        long loginTime = StoreUtils.getLong(activity, "USER_LAST_LOGIN_TIME", 0L);
        int loginDays = StoreUtils.getInt(activity, "USER_LOGIN_DAY", 0);
        int resetDays = StoreUtils.getInt(activity, "PANGLE_RESET_DAY", 0);

        // Counts distinct calendar days, not elapsed days. Launches on Monday and then Thursday
        // add only one. A new day also zeroes the per-day counters below and bumps
        // PANGLE_RESET_DAY.
        if (!isSameDay(loginTime, currentTimeMillis)) {
            loginDays++;
            StoreUtils.putInt(activity, "USER_LOGIN_DAY", loginDays);
            StoreUtils.putInt(activity, "INTERS_OLD_SHOW_NUM", 0);
            StoreUtils.putInt(activity, "NUM_INTERS_OLD", 0);
            StoreUtils.putInt(activity, "NUM_INOUT_FLAG", 0);
            StoreUtils.putInt(activity, "NATIVE_ACH_CLICK_NUM", 0);
            StoreUtils.putInt(activity, "NATIVE_MCH_CLICK_NUM", 0);
            StoreUtils.putInt(activity, "NATIVE_YCH_CLICK_NUM", 0);
            StoreUtils.putInt(activity, "NATIVE_OCH_CLICK_NUM", 0);
            resetDays++;
            StoreUtils.putInt(activity, "PANGLE_RESET_DAY", resetDays);

            // Only days 1 to 15 are reported. reportLoginDay names the event with the day minus
            // one, so day 1 becomes game_event_loginday0.
            if (loginDays < 16) {
                reportLoginDay(loginDays);
            }
        }

        // The time is written on every call, even on the same day, so the next comparison is
        // against the latest launch.
        StoreUtils.putLong(activity, "USER_LAST_LOGIN_TIME", currentTimeMillis);
        Log.i("user ========================================= active day:" + loginDays);
    }

    public final String getUserChangeInfo(Context context) {
        String changeInfo = StoreUtils.getString(context, "USER_CHANGE_INFO");
        if (TextUtils.isEmpty(changeInfo)) {
            // The default is eight "2" parts. setUserChangeInfo never stores a value containing
            // that text, so it is only ever seen here as the fallback.
            changeInfo = "2;2;2;2;2;2;2;2";
        }
        return changeInfo;
    }

    /**
     * ad report flag
     *
     * @return
     */
    public boolean getAdActionFlag(String action) {
        // Returns false for an empty or unknown action, or when adReportCtrl does not split into
        // exactly six parts. String.split drops trailing empty parts, so "1;1;1;1;1;" has five
        // parts and disables every action. With "0;0;0;1;1;1", "click" reads arrays[4] = "1" and
        // returns true, while "play" returns false.
        if (!TextUtils.isEmpty(action) && adReportCtrl.split(";").length == 6) {
            String[] arrays = adReportCtrl.split(";");
            switch (action) {
                case "load_success":
                    return arrays[0].equals("1");
                case "load_failed":
                    return arrays[1].equals("1");
                case "play":
                    return arrays[2].equals("1");
                case "revenue":
                    return arrays[3].equals("1");
                case "click":
                    return arrays[4].equals("1");
                case "hide":
                    return arrays[5].equals("1");
            }
        }
        return false;
    }

    /**
     * 获取原生插屏广告样式
     *
     * @return
     */
    public String getAdNativeInterStyle() {
        return NativeAdManager.getInstance().getNativeInterStyle();
    }

    public String getBannerPos() {
        return BannerManager.getInstance().getBannerPos();
    }

    /**
     * 是否点击跳过广告
     *
     * @param type
     * @return
     */
    public boolean getClickCloseFlag(AdInstType type) {
        try {
            Log.d("click ================================== style:" + adCloseStyle);
            // Only IntersVideo and Reward are read, and every other type returns false. Bad input
            // falls to false: "1" has no ';', and "0;" splits to one part, so Reward hits an index
            // error that is caught.
            if (!TextUtils.isEmpty(adCloseStyle) && adCloseStyle.contains(";")) {
                String[] arrays = adCloseStyle.split(";");
                if (type.equals(AdInstType.IntersVideo)) {
                    return Integer.parseInt(arrays[0]) != 0;
                } else if (type.equals(AdInstType.Reward)) {
                    return Integer.parseInt(arrays[1]) != 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取国家代码
     *
     * @param context
     * @return
     */
    public String getCountryCode(Context context) {
        return StoreUtils.getString(context, "USER_REGION");
    }

    /**
     * 获取默认参数
     *
     * @return
     */
    public Map<String, Object> getDefConfig() {
        // Builds a new map on each call. It is independent of the defConfig field and of anything
        // cloud config sets.
        Map<String, Object> param = new HashMap<>();
        param.put("ad_user_change_control", "2;2;2;2;2;2;2;2");
        param.put("time_intersshow_after_inters_newuser", 45);
        param.put("time_intersshow_after_inters_olduser", 45);
        param.put("num_intersshow_newuser", 2);
        param.put("num_intersshow_olduser", 2);
        param.put("event_report_level", 5);
        param.put("ad_native_inters_style", "3;1;1;0");
        param.put("auto_user_change", "1;3;0;0;0;0");
        return param;
    }

    public String getDeviceInfo() {
        return BaseUtils.getDeviceInfo(activity);
    }

    public String getGaid(Context context) {
        return StoreUtils.getString(context, "USER_GAID");
    }

    public int getImputeFlag(Context context) {
        return StoreUtils.getInt(context, "IMPUTE_INIT_FLAG", 0);
    }

    /**
     * 最后登录时间
     *
     * @return
     */
    public long getLastLoginTime() {
        // Returns the current time when there is no activity or no stored value, so callers then
        // see "now".
        if (activity == null) {
            return System.currentTimeMillis();
        }
        return StoreUtils.getLong(activity, "USER_LAST_LOGIN_TIME", System.currentTimeMillis());
    }

    public IEasyListener getListener() {
        return listener;
    }

    /**
     * 登录天数
     *
     * @return
     */
    public int getLoginDay() {
        // Returns 1 without an activity and before the first store. After updateLoginDays has run
        // once, the stored value is at least 1.
        if (activity == null) {
            return 1;
        }
        return StoreUtils.getInt(activity, "USER_LOGIN_DAY", 1);
    }

    /**
     * 初始化广告在登录天数
     *
     * @param context
     * @return
     */
    public int getLoginDayForInit(Context context) {
        // Predicts what updateLoginDays will produce without writing anything, so it works with
        // any Context before initSDK. First launch gives 0 + 1 = 1. A second call on the same day
        // returns the stored value unchanged.
        int loginDay = StoreUtils.getInt(context, "USER_LOGIN_DAY", 0);
        long currentTime = System.currentTimeMillis();
        if (!isSameDay(StoreUtils.getLong(context, "USER_LAST_LOGIN_TIME", 0L), currentTime)) {
            loginDay++;
        }
        Log.i("init ad ========================================= active day:" + loginDay);
        return loginDay;
    }

    public Activity getMainActivity() {
        return activity;
    }

    public int getNativeDis() {
        return NativeAdManager.getInstance().getNativeDis();
    }

    public boolean getNativeEnable(String type) {
        return !NativeAdManager.getInstance().isNativeDisabled(type);
    }

    public String getNetWorkType() {
        return BaseUtils.getNetWorkTypeName(activity);
    }

    public boolean getPangleActionFlag() {
        return NativeAdManager.getInstance().getPangleActionFlag();
    }

    public boolean getPreloadFlag(String type) {
        // The type string is compared with each AdInstType's string form. Unmatched types return
        // false.
        if (type.equals(AdInstType.IntersVideo.getAdInstType())) {
            return InterstitialManager.getInstance().isPreloadEnabled();
        } else if (type.equals(AdInstType.Reward.getAdInstType())) {
            return RewardManager.getInstance().isPreloadOpen();
        } else if (type.equals(AdInstType.Native.getAdInstType())) {
            return NativeAdManager.getInstance().isPreloadEnabled();
        }
        return false;
    }

    public int getPreloadNum(String type) {
        if (type.equals(AdInstType.IntersVideo.getAdInstType())) {
            return InterstitialManager.getInstance().getPreloadCount();
        } else if (type.equals(AdInstType.Reward.getAdInstType())) {
            return RewardManager.getInstance().getPreloadCount();
        } else if (type.equals(AdInstType.Native.getAdInstType())) {
            return NativeAdManager.getInstance().getPreloadNum();
        }
        // Unmatched types default to two preloads.
        return 2;
    }

    public String getRewardMessage(String type) {
        // getIntent is read again on each use, so it reflects whatever intent the activity holds
        // at the time of the call.
        if (activity == null || activity.getIntent() == null) {
            return "";
        }

        // An explicit key returns only that extra, or "" when it is absent. The fallback keys are
        // not tried.
        if (!TextUtils.isEmpty(type)) {
            if (activity.getIntent().hasExtra(type)) {
                return activity.getIntent().getStringExtra(type);
            } else {
                return "";
            }
        }

        // Without a key, push data takes priority over cross data.
        if (activity.getIntent().hasExtra("REWARD_PUSH_DATA")) {
            return activity.getIntent().getStringExtra("REWARD_PUSH_DATA");
        } else if (activity.getIntent().hasExtra("REWARD_CROSS_DATA")) {
            return activity.getIntent().getStringExtra("REWARD_CROSS_DATA");
        } else {
            return "";
        }
    }

    public int getUnityAgeLimit() {
        return unityAgeLimit;
    }

    /**
     * 是否有云控
     *
     * @return
     */
    public boolean isHaveDefConfig() {
        return defConfig != null;
    }

    public boolean isIntersFirst() {
        return InterstitialManager.getInstance().isFirstShowPending();
    }

    /**
     * 判断网络连接是否可用
     *
     * @return
     */
    public boolean isNetworkConnected() {
        boolean isNetworkAvailable = BaseUtils.getIsNetworkAvailable(activity);
        Log.d("open ================================== isNetworkConnected:" + isNetworkAvailable);
        return isNetworkAvailable;
    }

    /**
     * 是否新用户
     *
     * @return
     */
    public boolean isNewUser() {
        // When AutoAdManager is enabled, a user is new while the login day is below its target
        // day; a target of 3 makes days 1 and 2 new. Otherwise only day 1 counts as new.
        if (AutoAdManager.getInstance().isEnabled()) {
            return AutoAdManager.getInstance().getTargetDay() > getLoginDay();
        }
        return getLoginDay() == 1;
    }

    public boolean isNewUserId(AdInstType instType) {
        // Pairs by position: 0-1 IntersVideo, 2-3 Reward, 4-5 NativeInters, and 6-7 Banner
        // (eight-part form only). Any other length or type, or a rule or limit of zero or less,
        // returns false. A non-numeric part throws NumberFormatException to the caller.
        String[] objects = userChangeInfo.split(";");
        if (objects.length == 6 || objects.length == 8) {
            int rule = 0;
            int limit = 0;
            String type = instType.getAdInstType();
            switch (instType) {
                case NativeInters:
                    rule = Integer.parseInt(objects[4]);
                    limit = Integer.parseInt(objects[5]);
                    break;
                case IntersVideo:
                    rule = Integer.parseInt(objects[0]);
                    limit = Integer.parseInt(objects[1]);
                    break;
                case Reward:
                    rule = Integer.parseInt(objects[2]);
                    limit = Integer.parseInt(objects[3]);
                    break;
                case Banner:
                    if (objects.length == 8) {
                        rule = Integer.parseInt(objects[6]);
                        limit = Integer.parseInt(objects[7]);
                    }
                    break;
            }

            // With the default eight "2" parts, IntersVideo gets rule 2 and limit 2. That takes
            // the login-day branch of checkUserThreshold and returns true only on day 1.
            if (rule > 0 && limit > 0) {
                return checkUserThreshold(type, rule, limit);
            }
        }
        return false;
    }

    public boolean isCanReport(Context context) {
        // The version gate comes first. With reportMinVersion at 0, every app version passes.
        if (BaseUtils.getAppVersionCode(context) < reportMinVersion) {
            Log.d("versionMin: " + reportMinVersion + " control: " + BaseUtils.getAppVersionCode(context));
            return false;
        }

        // 国家判断
        if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(reportCountries) && !reportCountries.contains("all") && !reportCountries.contains(countryCode)) {
            Log.d("countryCode: " + countryCode + " control: " + reportCountries);
            return false;
        }

        return true;
    }

    /**
     * 国家代码
     *
     * @param context
     * @return
     */
    public boolean isCountryFlag(Context context) {
        return !TextUtils.isEmpty(getCountryCode(context));
    }

    /**
     * gaid
     *
     * @param context
     * @return
     */
    public boolean isGaidFlag(Context context) {
        return !TextUtils.isEmpty(getGaid(context));
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("sdk activity onActivityResult");
        // Like every lifecycle method here, this skips holders whose plugin is null and calls the
        // rest in insertion order.
        for (AdPluginHolder plugin : plugins) {
            if (plugin.getPlugin() == null) {
                continue;
            }

            plugin.getPlugin().onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBackPressed() {
        Log.d("sdk activity onBackPressed");
        for (AdPluginHolder plugin : plugins) {
            if (plugin.getPlugin() == null) {
                continue;
            }

            plugin.getPlugin().onBackPressed();
        }
    }

    public void onCreate(Activity context) {
        Log.d("sdk activity onCreate");
        for (AdPluginHolder plugin : plugins) {
            if (plugin.getPlugin() == null) {
                continue;
            }

            plugin.getPlugin().onCreate(context);
        }
    }

    public void onDestroy() {
        Log.d("sdk activity onDestroy");
        for (AdPluginHolder plugin : plugins) {
            if (plugin.getPlugin() == null) {
                continue;
            }

            plugin.getPlugin().onDestroy();
        }
        // The ad manager is destroyed only after every plugin has had its onDestroy.
        AdManager.getInstance().destroy();
    }

    public void onNewIntent(Intent intent) {
        Log.d("sdk activity onNewIntent");
        for (AdPluginHolder plugin : plugins) {
            if (plugin.getPlugin() == null) {
                continue;
            }

            plugin.getPlugin().onNewIntent(intent);
        }
    }

    public void onPause() {
        Log.d("sdk activity onPause");
        for (AdPluginHolder plugin : plugins) {
            if (plugin.getPlugin() == null) {
                continue;
            }

            plugin.getPlugin().onPause();
        }

        // Plugins pause first, then the ad manager pauses and auto ads are released.
        AdManager.getInstance().pause();
        AutoAdManager.getInstance().release();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("sdk activity onRequestPermissionsResult");
        for (AdPluginHolder plugin : plugins) {
            if (plugin.getPlugin() == null) {
                continue;
            }

            plugin.getPlugin().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onRestart() {
        Log.d("sdk activity onRestart");
        for (AdPluginHolder plugin : plugins) {
            if (plugin.getPlugin() == null) {
                continue;
            }

            plugin.getPlugin().onRestart();
        }
    }

    public void onResume() {
        Log.d("sdk activity onResume");
        for (AdPluginHolder plugin : plugins) {
            if (plugin.getPlugin() == null) {
                continue;
            }
            plugin.getPlugin().onResume();
        }

        // The ad manager resumes only after the plugins.
        AdManager.getInstance().resume();
    }

    public void onStart() {
        Log.d("sdk activity onStart");
        for (AdPluginHolder plugin : plugins) {
            if (plugin.getPlugin() == null) {
                continue;
            }
            plugin.getPlugin().onStart();
        }
    }

    public void onStop() {
        Log.d("sdk activity onStop");
        for (AdPluginHolder plugin : plugins) {
            if (plugin.getPlugin() == null) {
                continue;
            }
            plugin.getPlugin().onStop();
        }
    }

    public void openPhoneSetting() {
        // 跳转到手机系统设置页面
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        // Uses the activity field, so this needs initSDK to have run first.
        activity.startActivity(intent);
        Log.i("open ================================== openPhoneSetting");
    }

    /**
     * 打开wifi设置界面
     */
    public void openWifiSetting() {
        // 跳转到wifi设置页面
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        activity.startActivity(intent);
        Log.i("open ================================== openWifiSetting");
    }

    /**
     * 存储国家代码
     *
     * @param countryCode
     */
    public void setCountryCode(Context context, String countryCode) {
        // Writes both the field and storage, so isCanReport sees the change at once and
        // loadStoredState restores it on the next launch.
        this.countryCode = countryCode;
        StoreUtils.putString(context, "USER_REGION", countryCode);
    }

    public void setDefConfig(Context context, JSONObject config) {
        // A null context or config leaves the previous defConfig in place.
        if (context == null || config == null) {
            return;
        }

        try {
            Log.d("cloud def config ===================== " + config);
            defConfig = config;
            Iterator<String> keys = defConfig.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Keys match by substring, so any key containing these words counts. Unlike
                // applyCloudConfig, this neither reports the values nor handles impute keys. An
                // exception stops the remaining keys, but defConfig is already assigned.
                if (key.contains("ad_user_change_control")) {
                    setUserChangeInfo(context, defConfig.optString(key));
                } else if (key.contains("event_country")) {
                    setReportCountries(context, defConfig.optString(key).toLowerCase());
                } else if (key.contains("event_version")) {
                    setReportMinVersion(context, defConfig.optInt(key));
                } else if (key.contains("ad_close_style")) {
                    adCloseStyle = defConfig.getString(key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 存储GAID
     *
     * @param gaid
     */
    public void setGaid(Context context, String gaid) {
        // The field is what applyCloudConfig sends as user_gaid. The overloads below read storage
        // instead.
        this.gaid = gaid;
        StoreUtils.putString(context, "USER_GAID", gaid);
    }

    public String getGaid() {
        if (activity == null) {
            return "";
        }
        // Reads storage, not the gaid field, and returns "" without an activity.
        return StoreUtils.getString(activity, "USER_GAID");
    }

    public String getDefConfig(String key) {
        // Returns "" when there is no config, when the key is empty, and when the key is absent.
        if (defConfig == null || TextUtils.isEmpty(key)) {
            return "";
        }

        try {
            Log.d("cloud def config ============================================= key:" + key);
            return defConfig.optString(key, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public final void applyCloudConfig(JSONObject json) {
        Log.d("cloud config ===================== " + json.toString());
        try {
            if (activity == null) {
                return;
            }

            boolean isCloudValid = false;
            int imputeRate = 0;
            int imputeAdNum = 0;
            JSONObject trackJson = new JSONObject();

            // Each of the five managers gets the whole JSON and may add entries to trackJson
            // before the SDK-level keys below are scanned.
            AutoAdManager.getInstance().saveConfig(json, trackJson);
            BannerManager.getInstance().parseConfig(json, trackJson);
            InterstitialManager.getInstance().applyConfig(json, trackJson);
            NativeAdManager.getInstance().parseCloudConfig(json, trackJson);
            RewardManager.getInstance().handleConfig(json, trackJson);

            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                boolean isChangeNum = false;
                // The first matching branch wins. Every recognised key is copied into trackJson as
                // a string, so one report lists all values that changed.
                if (key.contains("ad_user_change_control")) {
                    setUserChangeInfo(activity, json.optString(key));
                    isChangeNum = true;
                } else if (key.contains("event_country")) {
                    setReportCountries(activity, json.optString(key).toLowerCase());
                    isChangeNum = true;
                } else if (key.contains("event_version")) {
                    setReportMinVersion(activity, json.optInt(key));
                    isChangeNum = true;
                } else if (key.contains("ad_close_style")) {
                    adCloseStyle = json.getString(key);
                    isChangeNum = true;
                } else if (key.contains("ad_num_impute")) {
                    imputeAdNum = json.optInt(key);
                    isChangeNum = true;
                } else if (key.contains("impute_rate")) {
                    // Only the presence of a key containing "impute_rate" makes the impute
                    // decision run. "ad_num_impute" alone is read but not applied.
                    isCloudValid = true;
                    imputeRate = json.optInt(key);
                    isChangeNum = true;
                } else if (key.contains("unity_age_limit")) {
                    unityAgeLimit = json.getInt(key);
                    isChangeNum = true;
                } else if (key.contains("ad_report_ctrl")) {
                    adReportCtrl = json.optString(key);
                    isChangeNum = true;
                }

                if (isChangeNum) {
                    trackJson.put(key, json.getString(key));
                }
            }

            if (isCloudValid) {
                applyImpute(imputeRate, imputeAdNum);
            }

            // A report is sent only if some manager or key added an entry; gaid and total runtime
            // memory are then added.
            if (trackJson.length() > 0) {
                trackJson.put("user_gaid", gaid);
                trackJson.put("system_runtime_memory", BaseUtils.getTotalRuntimeMemory(activity));
                Log.d("track user cloud config ===================== " + trackJson);
                ReportManager.getInstance().trackUserSet(trackJson.toString());
            }

            // When the config has no impute_rate, no decision has been stored, and ImputeManager
            // is not initialized, delayed plugins start at once and flag 1 is recorded. Later
            // launches then skip this step.
            if (!isCloudValid && getImputeFlag(activity) == 0 && !ImputeManager.getInstance().isInitialized()) {
                ImputeManager.getInstance().initDelayedPlugins(activity);
                StoreUtils.putInt(activity, "IMPUTE_INIT_FLAG", 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setUserChangeInfo(Context context, String info) {
        // Any value containing eight "2" parts is ignored, and the previous field and stored value
        // remain.
        if (info.contains("2;2;2;2;2;2;2;2")) {
            return;
        }

        userChangeInfo = info;
        StoreUtils.putString(context, "USER_CHANGE_INFO", info);
    }

    /**
     * 获取打点国家控制
     *
     * @param context
     * @return
     */
    public final String getReportCountries(Context context) {
        // 读取
        String info = StoreUtils.getString(context, "REPORT_COUNTRIES");
        // The stored value wins. On a first load nothing is stored, so the field's current value,
        // "br;mx;us;cn" by default, is returned.
        if (TextUtils.isEmpty(info)) {
            info = reportCountries;
        }
        return info;
    }

    public final int getReportMinVersion(Context context) {
        // The default of 0 means no version gate.
        return StoreUtils.getInt(context, "REPORT_MIN_VESION", 0);
    }

    /**
     * 加载本地缓存数据
     */
    public final void loadStoredState() {
        // Restores the values saved by earlier cloud configs, so they apply before the new cloud
        // request returns.
        gaid = getGaid(activity);
        countryCode = getCountryCode(activity);
        reportCountries = getReportCountries(activity);
        reportMinVersion = getReportMinVersion(activity);
        userChangeInfo = getUserChangeInfo(activity);
    }

    /**
     * 上报登录天数
     *
     * @param loginDays
     */
    public final void reportLoginDay(int loginDays) {
        try {
            JSONObject json = new JSONObject();
            json.put("login_day", loginDays);
            // Sent at track level 10, with the day minus one in the event name; day 3 gives
            // game_event_loginday2.
            ReportManager.getInstance().track(10, String.format("game_event_loginday%s", loginDays - 1), json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 存储国家打点控制
     *
     * @param context
     * @param countries
     */
    public final void setReportCountries(Context context, String countries) {
        // Writes both the field and storage, so isCanReport uses the value now and
        // getReportCountries returns it on later launches.
        reportCountries = countries;
        // 存储
        StoreUtils.putString(context, "REPORT_COUNTRIES", countries);
    }

    public final void setReportMinVersion(Context context, int version) {
        reportMinVersion = version;
        StoreUtils.putInt(context, "REPORT_MIN_VESION", version);
    }

    public final void applyImpute(int rate, int adNum) {
        Log.i("impute ================================= rdv:" + rate + " adNum:" + adNum);
        // The decision is made only once: any nonzero IMPUTE_INIT_FLAG or an initialized
        // ImputeManager makes later calls return at once.
        if (ImputeManager.getInstance().isInitialized() || getImputeFlag(activity) != 0) {
            return;
        }

        // rate is a percentage. nextInt(100) yields 0-99, so rate 30 picks flag 2 about 30% of the
        // time, and 100 or more always does. A rate of zero or less starts delayed plugins at once
        // with flag 1.
        if (rate <= 0) {
            ImputeManager.getInstance().initDelayedPlugins(activity);
            StoreUtils.putInt(activity, "IMPUTE_INIT_FLAG", 1);
        } else if (new Random().nextInt(100) < rate) {
            StoreUtils.putInt(activity, "IMPUTE_INIT_FLAG", 2);
        } else if (adNum <= 0) {
            ImputeManager.getInstance().initDelayedPlugins(activity);
            StoreUtils.putInt(activity, "IMPUTE_INIT_FLAG", 1);
        } else {
            StoreUtils.putInt(activity, "IMPUTE_AD_NUM", adNum);
            StoreUtils.putInt(activity, "IMPUTE_AD_SHOW_COUNT", 0);
            StoreUtils.putInt(activity, "IMPUTE_INIT_FLAG", 3);
        }
    }

    /**
     * 是否同一天
     *
     * @param timestamp1
     * @param timestamp2
     * @return
     */
    public final boolean isSameDay(long timestamp1, long timestamp2) {
        // Uses the default time zone. 23:59 and 00:01 the next day are different days, and the
        // same date in different years is also a different day.
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();

        calendar1.setTime(new Date(timestamp1));
        calendar2.setTime(new Date(timestamp2));

        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * 检查用户阈值
     *
     * @param type
     * @param rule
     * @return
     */
    public final boolean checkUserThreshold(String type, int rule, int limit) {
        Log.i("new user id ==================== adType:" + type + " type:" + rule + " vl:" + limit);
        // Rule 1 compares the limit with the stored count under the type string plus "_count";
        // with limit 3, a count of 2 gives true and a count of 3 gives false. Any other rule
        // compares with the login day, so limit 2 is true only on day 1.
        switch (rule) {
            case 1:
                return limit > StoreUtils.getInt(activity, type + "_count", 0);
            default: // 登录天数
                return limit > getLoginDay();
        }
    }
}
