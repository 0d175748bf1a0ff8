/*
 * Routes calls from the Cocos script layer into EasyPlatform (login, payment, event tracking,
 * remote config, asset packs, games services, lifecycle) and AdManager (showing and hiding ads).
 * It also turns the asynchronous answers of both back into JavaScript calls on window handlers.
 * init must run first: it stores the Activity and HelperListener in static fields that the ad
 * methods, phoneVibrate, getLanguage and sendCallback read, and it registers the ad and platform
 * listeners whose events feed the send* helpers. Each result sent to script ends in sendCallback,
 * which builds a guarded window call and hands it to the listener. Reward state and the last
 * pruned remote config live in static fields shared across calls.
 */
package com.dalrevex.sdk.cocos.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Vibrator;
import android.text.TextUtils;

import com.ey.sdk.base.ad.auto.AdManager;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.listener.IAdListener;
import com.ey.sdk.base.listener.IEasyListener;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.model.UserInfo;
import com.ey.sdk.base.plugins.ad.cons.AdType;
import com.ey.sdk.base.pub.EasyPlatform;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge between the Cocos JS layer and the EasyPlatform and AdManager. Calls come
 * in through these static methods, and results go back as JS source strings passed to
 * HelperListener.callToCocos.
 */
public class HelperInterface {

    /**
     * Names of the global window functions that sendCallback invokes; the script side must define
     * functions with exactly these names, and case matters, since CALLBACK_PAD starts lowercase
     * while the others start uppercase.
     */
    public final static String CALLBACK_INOUT = "OnInOutResult";
    public final static String CALLBACK_ADS = "OnAdResult";
    public final static String CALLBACK_LOGIN = "OnLoginSuc";
    public static final String CALLBACK_PAY = "OnPaySuc";
    public static final String CALLBACK_REMOTE = "OnRemoteResult";
    public static final String CALLBACK_PRODUCT = "OnProductResult";
    public final static String CALLBACK_SUB = "OnSubResult";
    public final static String CALLBACK_PAD = "onPadResult";
    public final static String CALLBACK_SNAPSHOT = "OnSnapshotResult";

    private static final String TAG = "CocosHelper";

    /**
     * Set only by init; sendCallback dereferences it, so any result sent before init throws a
     * NullPointerException.
     */
    private static HelperListener listener;
    /**
     * Activity used to post ad calls to the UI thread and to reach the vibrator and locale; it
     * stays null until init runs.
     */
    private static Activity mActivity;
    /**
     * Set when AdManager reports a reward and cleared when the reward ad closes, so one rewarded
     * view yields a single onAdReward sent just before its onAdClose.
     */
    private static boolean isReward=false;
    /**
     * Last remote config after key pruning, cached by reqRemoteConfig for getAllRemoteConfig; null
     * until a request has been parsed successfully.
     */
    private static JSONObject remoteData;
    /**
     * Must run before any other method here. It records the activity and callback, registers a
     * single ad listener, then initializes EasyPlatform with a listener that forwards each
     * platform event to script.
     */
    public static void init(Activity activity, HelperListener callback) {
        mActivity = activity;
        listener = callback;
        // Only show, click and close events, plus the deferred reward, reach script; ready and
        // failed events are just logged.
        AdManager.getInstance().setAdListener(new IAdListener() {
            @Override
            public void onAdShow(String type) {
                Log.d(TAG, type + " ============================ onAdShow");
                sendCallbackAd("onAdShow",type);
            }

            @Override
            public void onAdReady(String type) {
                Log.d(TAG, type + " ============================ onAdReady");
            }

            @Override
            public void onAdFailed(String type, String msg) {
                Log.d(TAG, type + " ============================ onAdFailed");
            }

            @Override
            public void onAdClick(String type) {
                Log.d(TAG, type + " ============================ onAdClick");
                sendCallbackAd("onAdClick", type);
            }

            @Override
            public void onAdClose(String type) {
                Log.d(TAG, type + " ============================ onAdClose type:" + type);
                // The reward is sent at close time rather than when granted, so script sees
                // onAdReward then onAdClose. A reward ad closed without a prior onAdReward sends
                // only onAdClose.
                if (type.equals(AdType.Reward.getAdType())) {
                    if (isReward) {
                        isReward = false;
                        sendCallbackAd("onAdReward", type);
                    }
                }
                sendCallbackAd("onAdClose", type);
            }

            @Override
            public void onAdReward(String type) {
                Log.d(TAG, type + " ============================ onAdReward");
                // Only marks the reward; onAdClose sends it, so a reward that arrives after its
                // close is held until the next reward ad closes.
                isReward = true;
            }
        });
        EasyPlatform.getInstance().initSDK(activity, new IEasyListener() {
            @Override
            public void onPaySuccess(EasyOrder order) {
                Log.d(TAG, "sdk pay success. cp order id:" + order.getCpOrderID());
                // Success and failure share one sender; the boolean only decides whether code and
                // msg are added.
                sendPayResult(order, true);
            }

            @Override
            public void onPayFailed(EasyOrder order) {
                sendPayResult(order, false);
            }

            @Override
            public void onQueryResult(String type, boolean isSucc) {
                Log.d(TAG, "reqSubStatus ==============================type"+type+" flag:"+isSucc);
                // Any type other than exactly "sub", null included, is reported as a product query
                // result; the flag goes out as the string "true" or "false".
                if(type!=null && type.equals("sub")){
                    sendCallback(CALLBACK_SUB,String.valueOf(isSucc));
                }else{
                    sendCallback(CALLBACK_PRODUCT,String.valueOf(isSucc));

                }

            }

            @Override
            public void onLoginResult(UserInfo userInfo) {
                Log.d(TAG, "login ============================== " + userInfo.toString());
                // An empty or missing uid is replaced by "test" before sending, so script receives
                // a non-empty userId.
                if (TextUtils.isEmpty(userInfo.getUid())) {
                    userInfo.setUid("test");
                }
                sendLoginResult(userInfo);
            }

            @Override
            public void onPadResult(String type, String code) {
                // Arguments keep their order here; sendPadResult decides which JSON key each one
                // gets.
                sendPadResult(type,code);
            }

            @Override
            public void onSnapshotResult(String type, String code, String result) {
                sendSnapshotResult(type,code,result);
            }

            @Override
            public void onInOutResult(String reason) {
                // The reason goes out as-is, so an empty or null reason calls OnInOutResult with
                // no argument.
                sendCallback(CALLBACK_INOUT,reason);
            }
        });
    }

    public static void login() {
        Log.d(TAG, " ============================ login");
        EasyPlatform.getInstance().login();
    }

    /**
     * Parses value as a JSON object and tracks it on the given channel. An empty name, or a value
     * that does not parse as a JSON object, drops the event after printing the stack trace.
     */
    public static void reportEvent(int channel,String name, String value) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        JSONObject content = null;
        try {
            content = new JSONObject(value);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Log.d(TAG, "level:" + channel + "reportEvent:" + name + ":" + content);
        EasyPlatform.getInstance().track(channel,name, content);
    }

    /**
     * Behaves like the channel overload with channel fixed at 10; only the log line differs.
     */
    public static void reportEvent(String name, String value) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        JSONObject content = null;
        try {
            content = new JSONObject(value);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Log.d(TAG, "reportEvent:" + name + ":" + content);
        EasyPlatform.getInstance().track(10, name, content);
    }

    /**
     * A numeric string is a duration in milliseconds, so "200" vibrates for 200 ms. Non-numeric
     * text falls back to 50 ms for exactly "short" and 500 ms for anything else, so "long" gives
     * 500 ms.
     */
    public static void phoneVibrate(String timeOrStyle) {
        Vibrator vib = (Vibrator) mActivity.getSystemService(Activity.VIBRATOR_SERVICE);
        try {
            int time = Integer.parseInt(timeOrStyle);
            vib.vibrate(time);
        } catch (NumberFormatException e) {
            //value is not int type;
            if (timeOrStyle.equals("short")) {
                vib.vibrate(50);
            } else {
                vib.vibrate(500);
            }
        }
    }

    /**
     * Returns the language code of the activity's current configuration locale, such as "en",
     * without the region part.
     */
    public static String getLanguage() {
        Locale locale = mActivity.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        Log.d(TAG, "getLanguage:" +language);
        return language;
    }

    /**
     * Never returns null: a key that getCloudConfig does not resolve comes back as an empty
     * string.
     */
    public static String getRemoteConfig(String key) {
        Log.d(TAG, " ============================ getRemoteConfig name："+key);
        String value=EasyPlatform.getInstance().getCloudConfig(key);
        if(value!=null){
            return value;
        }
        return "";
    }
    /**
     * Asynchronous. The result is rebuilt as a JSON object, three keys are removed, and the rest
     * is cached in remoteData and sent to OnRemoteResult. A parse failure is only printed, so
     * neither the cache nor script is updated.
     */
    public static void reqRemoteConfig() {
        Log.d(TAG, " ============================ reqRemoteConfig");
        EasyPlatform.getInstance().reqCloudConfig(result -> {
            try {
                Log.d(TAG,"reqRemoteConfig:"+result);
                // Builds a fresh object from the result's string form, so the removals below
                // change only this copy.
                JSONObject obj =  new JSONObject(result.toString());
                // These keys are stripped before caching and sending, so script never sees them
                // through OnRemoteResult or getAllRemoteConfig.
                if(obj.has("Direct_sold_resources")){
                    obj.remove("Direct_sold_resources");
                }
                if(obj.has("Direct_sold_control")){
                    obj.remove("Direct_sold_control");
                }
                if(obj.has("promote_data")){
                    obj.remove("promote_data");
                }
                remoteData=obj;
                Log.d(TAG,"reqRemoteConfig remove:"+obj);
                sendCallback(CALLBACK_REMOTE,obj.toString());
            }catch (Exception e){
                e.printStackTrace();
            }
        });
    }
    /**
     * Returns null, not an empty string, until reqRemoteConfig has completed once, unlike
     * getRemoteConfig.
     */
    public static String getAllRemoteConfig() {
        if(remoteData!=null){
            return remoteData.toString();
        }
        return null;
    }

    /**
     * Asset pack calls pass packName straight to EasyPlatform; no listener in this class reports
     * their progress to script.
     */
    public static void requestAssetDelivery(String packName) {
        EasyPlatform.getInstance().requestAssetDelivery(packName);
    }

    public static String getAssetPath(String packName) {
        return EasyPlatform.getInstance().getAssetPath(packName);
    }

    public static void removePack(String packName) {
        EasyPlatform.getInstance().removePack(packName);
    }

    public static void cancelPack(String packName) {
        EasyPlatform.getInstance().cancelPack(packName);
    }

    public static void showReviewAlert() {
        Log.d(TAG, " ============================ showReviewAlert");
        EasyPlatform.getInstance().showReviewAlert();
    }

    public static void startAppStore(String countryCode) {
        Log.d(TAG, "startAppStore:" + countryCode);
        EasyPlatform.getInstance().startAppStore(countryCode);
    }

    public static boolean isNetworkConnected() {
        return EasyPlatform.getInstance().isNetworkConnected();
    }

    public static void setUserProperty(String json) {
        Log.d(TAG, "setUserProperty: " + json);
        EasyPlatform.getInstance().trackUserSet(json);
    }

    /**
     * The order comes from parsePayParams; the outcome returns asynchronously through onPaySuccess
     * or onPayFailed and reaches OnPaySuc.
     */
    public static void pay(String json) {
        Log.d(TAG, " ============================ pay json："+json);
        EasyPlatform.getInstance().pay(parsePayParams(json));
    }

    /**
     * Any answer reported through onQueryResult with a type other than "sub" is sent to
     * OnProductResult.
     */
    public static void reqProductInfo() {
        Log.d(TAG, " ============================ reqProductInfo");
        EasyPlatform.getInstance().queryProducts();
    }
    /**
     * Only an onQueryResult type of exactly "sub" is routed to OnSubResult.
     */
    public static void reqPaySubInfo() {
        Log.d(TAG, "reqPaySubInfo");
        EasyPlatform.getInstance().querySubStatus();
    }
    public static String getAllPaySubInfo() {
        Log.d(TAG, " ============================ getAllPaySubInfo");
        return EasyPlatform.getInstance().getAllSubInfo();
    }

    public static String getProductInfo() {
        Log.d(TAG, " ============================ getProductInfo");
        return EasyPlatform.getInstance().getProductInfo();
    }
    public static String getNetworkType() {
        return EasyPlatform.getInstance().getNetWorkType();
    }
    public static String getDeviceInfo() {
        return EasyPlatform.getInstance().getDeviceInfo();
    }
    public static void openWifiSettings() {
        Log.d("openWifiSettings");
        EasyPlatform.getInstance().openWifiSetting();
    }
    public static void openPhoneSettings() {
        Log.d("openPhoneSettings");
        EasyPlatform.getInstance().openPhoneSetting();
    }
    public static void showPrivacyOptions() {
        EasyPlatform.getInstance().showPrivacyOptions();
    }
    public static String getGaid() {
        return EasyPlatform.getInstance().getGaid();
    }
    public static boolean isEURegion() {
        return EasyPlatform.getInstance().isEuRegion();
    }
    public static boolean isPushPermission(){
        return EasyPlatform.getInstance().isPushPermission();
    }
    public static void openPush(){
        EasyPlatform.getInstance().openPush();
    }
    public static void pushMessage(String data){
        EasyPlatform.getInstance().pushMessage(data);
    }

    public static String getCrossList(String country,int limit){
        return EasyPlatform.getInstance().getCrossList(country,limit);
    }
    public static void crossAction(String country,String game,String data,String ext){
    EasyPlatform.getInstance().crossAction(country,game,data,ext);
    }
    public static String getRewardMessage(String data){
        return EasyPlatform.getInstance().getRewardMessage(data);
    }
    /**
     * Snapshot results that EasyPlatform reports through onSnapshotResult are formatted by
     * sendSnapshotResult before reaching OnSnapshotResult.
     */
    public static void loadSnapshot(){
        EasyPlatform.getInstance().loadSnapshot();
    }
    public static void saveSnapshot(String data){
        EasyPlatform.getInstance().saveSnapshot(data);
    }
    public static void loginGooglePlayGame(){
        EasyPlatform.getInstance().loginGooglePlayGame();
    }
    public static void isAuthenticatedGooglePlayGame(){
        EasyPlatform.getInstance().isAuthenticatedGooglePlayGame();
    }
    public static void loadCurrentPlayerLeaderboardScore(String id,int span,int collection){
        EasyPlatform.getInstance().loadCurrentPlayerLeaderboardScore(id,span,collection);
    }
    public static void loadTopScores(String id,int span,int collection,int maxResults,boolean force){
        EasyPlatform.getInstance().loadTopScores(id,span,collection,maxResults,force);
    }
    public static void submitScore(String id,String score){
        EasyPlatform.getInstance().submitScore(id,score);
    }
    public static void showLeaderboard(String id){
        EasyPlatform.getInstance().showLeaderboard(id);
    }
    public static void showAchievements(){
        EasyPlatform.getInstance().showAchievements();
    }
    public static void unlockAchievement(String id){
        EasyPlatform.getInstance().unlockAchievement(id);
    }
    public static void incrementAchievement(String id,int num){
        EasyPlatform.getInstance().incrementAchievement(id,num);
    }
    public static void loadActiveEvents(String id){
        EasyPlatform.getInstance().loadActiveEvents(id);
    }
    public static void incrementActiveEvent(String id,int num){
        EasyPlatform.getInstance().incrementActiveEvent(id,num);
    }
    public static String getUpdateInfo(){
        return EasyPlatform.getInstance().getUpdateInfo();
    }
    public static void startUpdate(){
        EasyPlatform.getInstance().startUpdate();
    }
    public static void shareMessage(String data){
        EasyPlatform.getInstance().shareMessage(data);
    }


    /**
     * Show and hide calls are posted with runOnUiThread, so they may run after this method
     * returns. Splash and banner pass an empty placement.
     */
    public static void showSplash() {
        Log.d(TAG, " ============================ showSplash");
        mActivity.runOnUiThread(() -> AdManager.getInstance().show(AdType.Splash, ""));
    }

    public static void showBanner() {
        Log.d(TAG, " ============================ showBanner");
        mActivity.runOnUiThread(() -> AdManager.getInstance().show(AdType.Banner, ""));
    }

    public static void hideBanner() {
        Log.d(TAG, " ============================ hideBanner");

        mActivity.runOnUiThread(() -> AdManager.getInstance().hide(AdType.Banner));
    }

    /**
     * The placement string goes to AdManager unchanged; show and click events come back through
     * the listener set in init.
     */
    public static void showInters(String placement) {
        Log.d(TAG, " ============================ showInters");
        mActivity.runOnUiThread(() -> AdManager.getInstance().show(AdType.Inters,placement));
    }

    /**
     * Flag queries call AdManager directly on the calling thread, unlike the show and hide
     * methods.
     */
    public static boolean getIntersFlag() {
        Log.d(TAG, " ============================ getIntersFlag");
        return AdManager.getInstance().isReady(AdType.Inters);
    }
    /**
     * Asks AdManager whether an interstitial may be shown now, which is a separate call from the
     * isReady check in getIntersFlag.
     */
    public static boolean isCanShow() {
        Log.d(TAG, " ============================ isCanShow");
        return AdManager.getInstance().isCanShow(AdType.Inters);
    }

    public static void showVideo(String placement) {
        Log.d(TAG, " ============================ showVideo");
        mActivity.runOnUiThread(() -> AdManager.getInstance().show(AdType.Reward,placement));
    }

    public static boolean getVideoFlag() {
        Log.d(TAG, " ============================ getVideoFlag");
        return AdManager.getInstance().isReady(AdType.Reward);
    }

    public static void showNativeAd(String placement) {
        Log.d(TAG, " ============================ showNativeAd");
        mActivity.runOnUiThread(() -> AdManager.getInstance().show(AdType.Native,placement));
    }

    public static void hideNativeAd() {
        Log.d(TAG, " ============================ hideNativeAd");
        mActivity.runOnUiThread(() -> AdManager.getInstance().hide(AdType.Native));
    }

    public static boolean getNativeFlag() {
        Log.d(TAG, " ============================ getNativeFlag");
        return AdManager.getInstance().isReady(AdType.Native);
    }

    /**
     * Returns a constant false without querying AdManager.
     */
    public static boolean getPatchFlag() {
        Log.d(TAG, "getPatchFlag ============================ ");
        return false;
    }
    public static void showTemplateAd(String placement) {
        Log.d(TAG, " ============================ showTemplateAd");
        mActivity.runOnUiThread(() -> AdManager.getInstance().show(AdType.Template,placement));
    }

    public static boolean getTemplateFlag() {
        Log.d(TAG, "getTemplateFlag ============================ ");
        return AdManager.getInstance().isReady(AdType.Template);
    }


    public static void hideTemplateAd() {
        Log.d(TAG, " ============================ hideTemplateAd");

        mActivity.runOnUiThread(() -> AdManager.getInstance().hide(AdType.Template));
    }

    /**
     * A missing productId or invalid JSON throws before any setter runs, so the order comes back
     * with no fields set. Optional text fields default to an empty string, and price defaults to 0
     * through optInt. The cp order id is "ORD" followed by a random UUID with its dashes removed
     * (32 hex digits), so each call produces a fresh id.
     */
    public static EasyOrder parsePayParams(String jsonStr) {
        EasyOrder order = new EasyOrder();
        try {
            JSONObject content = new JSONObject(jsonStr);
            //商品ID，必填
            order.setProductID(content.getString("productId"));
            //商品名称
            order.setProductName(content.optString("productName", ""));
            //商品描述
            order.setProductDesc(content.optString("productDesc", ""));
            //商品价格
            order.setPrice(content.optInt("price"));

            //接入方生成自己的订单号
            order.setCpOrderID("ORD" + UUID.randomUUID().toString().replaceAll("-", ""));
            //订阅商品传入offerToken
            order.setOfferToken(content.optString("offerToken"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return order;
    }

    /**
     * putOpt skips null values, so fields the UserInfo lacks are left out of the JSON rather than
     * sent as null.
     */
    public static void sendLoginResult(UserInfo info) {
        JSONObject result = new JSONObject();
        try {
            result.putOpt("userId", info.getUid());
            result.putOpt("username", info.getName());
            result.putOpt("userpic", info.getProfilePictureUri());
            result.putOpt("token", info.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendCallback(CALLBACK_LOGIN, result.toString());
    }

    /**
     * The same OnPaySuc handler receives both outcomes; only failures carry code and msg. A JSON
     * error prints the stack trace and sends nothing.
     */
    public static void sendPayResult(EasyOrder order, boolean isSuccessResult) {
        JSONObject result = new JSONObject();
        try {
            //商品ID
            result.putOpt("productId", order.getProductID());
            //接入方订单号
            result.putOpt("cpOrderId", order.getCpOrderID());
            result.putOpt("state", order.isState());
            result.putOpt("token", order.getToken());
            //支付失败详细信息
            if (!isSuccessResult) {
                result.putOpt("code", order.getCode());
                result.putOpt("msg", order.getMsg());
            }
            sendCallback(CALLBACK_PAY, result.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The type argument is stored under "code" and the code argument under "data", so ("a","b")
     * sends {"code":"a","data":"b"}.
     */
    public static void sendPadResult(String type,String code) {
        JSONObject result = new JSONObject();
        try {
            result.putOpt("code",type);
            result.putOpt("data",code);
            sendCallback(CALLBACK_PAD,result.toString());
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Data shaped like a JSON object or array (matching brackets at both ends and at least one
     * double quote) is embedded as structured JSON; anything else, or text that fails to parse, is
     * sent as a string. So {"k":1} becomes a nested object, while [1,2] stays a string because it
     * has no quote.
     */
    public static void sendSnapshotResult(String type,String code,String data) {
        JSONObject result = new JSONObject();
        try {
            result.putOpt("type",type);
            result.putOpt("code",code);
            if (!TextUtils.isEmpty(data)) {
                try {
                    if (data.startsWith("{") && data.endsWith("}") && data.contains("\"")) {
                        result.putOpt("data",new JSONObject(data));
                    } else if (data.startsWith("[") && data.endsWith("]") && data.contains("\"")) {
                        result.putOpt("data", new JSONArray(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached without a data key when parsing was skipped or failed. A null data adds
            // nothing here, so the key is absent, while an empty string is kept.
            if(!result.has("data")) {
                result.putOpt("data", data);
            }
            sendCallback(CALLBACK_SNAPSHOT,result.toString());
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Sends {"eventType": action, "adType": type} to OnAdResult. A JSON error is printed and the
     * event is dropped.
     */
    private static void sendCallbackAd(String action,String type) {
        try {
            JSONObject result = new JSONObject();
            result.putOpt("eventType",action);
            result.putOpt("adType",type);
            sendCallback(CALLBACK_ADS, result.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * An empty or null param calls the handler with no arguments; otherwise the param is embedded
     * as a single-quoted string. The leading window check makes the call do nothing when script
     * has not defined the handler. With OnSubResult and "true", this gives window.OnSubResult &&
     * window.OnSubResult('true').
     */
    public static void sendCallback(String funcName, String param) {
        String callJs;
        if (TextUtils.isEmpty(param)) {
            callJs = String.format("window.%s && window.%s()", funcName, funcName);
        } else {
            // escape for a single-quoted JS string literal
            String escaped = param.replace("\\", "\\\\").replace("'", "\\'");
            // Backslashes are doubled before quotes are escaped. In the reverse order, the
            // backslash added before each quote would itself be doubled, and the quote would then
            // end the literal.
            callJs = String.format("window.%s && window.%s('%s')", funcName, funcName, escaped);
        }
        Log.i(TAG, "callToCocos ========================= " + callJs);
        listener.callToCocos(callJs);
    }
    /**
     * Each lifecycle method below only logs and forwards the matching host activity callback to
     * EasyPlatform; onCreate takes its activity directly and does not use the one stored by init.
     */
    public static void onCreate(Activity activity) {
        Log.d(TAG, "activity onCreate");
        EasyPlatform.getInstance().onCreate(activity);
    }
    public static void onStart() {
        Log.d(TAG, "activity onStart");
        EasyPlatform.getInstance().onStart();
    }
    public static void onRestart() {
        Log.d(TAG, "activity onRestart");
        EasyPlatform.getInstance().onRestart();
    }
    public static void onResume() {
        Log.d(TAG, "activity onResume");
        EasyPlatform.getInstance().onResume();
    }
    public static void onPause() {
        Log.d(TAG, "activity onPause");
        EasyPlatform.getInstance().onPause();
    }
    public static void onStop() {
        Log.d(TAG, "activity onStop");
        EasyPlatform.getInstance().onStop();
    }
    public static void onDestroy() {
        Log.d(TAG, "activity onDestroy");
        EasyPlatform.getInstance().onDestroy();
    }
    public static void onBackPressed() {
        Log.d(TAG, "activity onBackPressed");
        EasyPlatform.getInstance().onBackPressed();
    }

    public static void onNewIntent(Intent intent) {
        Log.d(TAG, "activity onNewIntent");
        EasyPlatform.getInstance().onNewIntent(intent);
    }
    /**
     * Request and result codes and the Intent are passed to EasyPlatform unchanged.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "activity onActivityResult");
        EasyPlatform.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Permission arrays are forwarded as received, without reading or copying them here.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "activity onRequestPermissionsResult");
        EasyPlatform.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


}
