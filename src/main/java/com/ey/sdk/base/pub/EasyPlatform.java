/*
 * Gives the game one singleton facade over the SDK's managers. Each method fetches the singleton
 * of the manager it belongs to, forwards its arguments unchanged and returns that manager's
 * result. It keeps no state beyond its own instance, so any call-order rules belong to the
 * managers. initSDK goes to SDKManager, and the lifecycle methods at the end are there for the
 * game's Activity to pass its own callbacks on to SDKManager.
 */
package com.ey.sdk.base.pub;

import android.app.Activity;
import android.content.Intent;

import com.ey.sdk.base.ad.auto.CloudManager;
import com.ey.sdk.base.ad.auto.CrossManager;
import com.ey.sdk.base.ad.auto.GdprManager;
import com.ey.sdk.base.ad.auto.PadManager;
import com.ey.sdk.base.ad.auto.PayManager;
import com.ey.sdk.base.ad.auto.PushManager;
import com.ey.sdk.base.ad.auto.ReportManager;
import com.ey.sdk.base.ad.auto.SharePluginManager;
import com.ey.sdk.base.ad.auto.SnapshotManager;
import com.ey.sdk.base.ad.auto.UpdateManager;
import com.ey.sdk.base.listener.ICloudListener;
import com.ey.sdk.base.listener.IEasyListener;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.service.SDKManager;

import org.json.JSONObject;

/**
 * The SDK's entry point for the game: each call goes to the manager that owns it.
 */
public class EasyPlatform {
    /**
     * It is volatile so that the double-checked lock below never hands another thread a partly
     * built instance.
     */
    private static volatile EasyPlatform instance;

    public static EasyPlatform getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two racing threads from both creating one.
        if (instance == null) {
            synchronized (EasyPlatform.class) {
                if (instance == null) {
                    instance = new EasyPlatform();
                }
            }
        }
        return instance;
    }

    public void initSDK(Activity activity, IEasyListener listener) {
        // Setup is owned by SDKManager, which receives both the activity and the listener.
        SDKManager.getInstance().initSDK(activity, listener);
    }

    // login and pay

    public void login() {
        // login, pay and the queries return nothing here, so any outcome has to reach the game by
        // another path.
        PayManager.getInstance().login();
    }

    public void pay(EasyOrder order) {
        PayManager.getInstance().pay(order);
    }

    public void queryProducts() {
        PayManager.getInstance().queryProducts();
    }

    public void querySubStatus() {
        PayManager.getInstance().querySubStatus();
    }

    /**
     * The string is whatever PayManager returns, passed back without parsing.
     */
    public String getAllSubInfo() {
        return PayManager.getInstance().getAllSubInfo();
    }

    public String getProductInfo() {
        return PayManager.getInstance().getProductInfo();
    }

    public void showReviewAlert() {
        PayManager.getInstance().showReviewAlert();
    }

    public void startAppStore(String pkg) {
        PayManager.getInstance().startAppStore(pkg);
    }

    // events and remote config

    public void track(int channel, String name, JSONObject event) {
        // channel, name and event go to ReportManager unchanged.
        ReportManager.getInstance().track(channel, name, event);
    }

    public void trackUserSet(String properties) {
        ReportManager.getInstance().trackUserSet(properties);
    }

    public String getCloudConfig(String key) {
        // Reads one value by key from CloudManager. reqCloudConfig, below, calls CloudManager's
        // requestCloudConfig with the caller's listener.
        return CloudManager.getInstance().getCloudConfig(key);
    }

    public void reqCloudConfig(ICloudListener listener) {
        CloudManager.getInstance().requestCloudConfig(listener);
    }

    // asset packs

    public void requestAssetDelivery(String name) {
        // Every asset pack call is keyed by pack name and handled by PadManager.
        PadManager.getInstance().requestPack(name);
    }

    public String getAssetPath(String name) {
        return PadManager.getInstance().getAssetPath(name);
    }

    public void removePack(String name) {
        PadManager.getInstance().removePack(name);
    }

    public void cancelPack(String name) {
        PadManager.getInstance().cancelPack(name);
    }

    // device

    public boolean isNetworkConnected() {
        // Network and device queries are answered by SDKManager.
        return SDKManager.getInstance().isNetworkConnected();
    }

    public String getNetWorkType() {
        return SDKManager.getInstance().getNetWorkType();
    }

    public String getDeviceInfo() {
        return SDKManager.getInstance().getDeviceInfo();
    }

    public void openWifiSetting() {
        SDKManager.getInstance().openWifiSetting();
    }

    public void openPhoneSetting() {
        SDKManager.getInstance().openPhoneSetting();
    }

    public String getGaid() {
        return SDKManager.getInstance().getGaid();
    }

    public String getRewardMessage(String type) {
        return SDKManager.getInstance().getRewardMessage(type);
    }

    // privacy, push, cross promotion, update, share

    public void showPrivacyOptions() {
        // Privacy options and the EU region check belong to GdprManager.
        GdprManager.getInstance().showPrivacyOption();
    }

    public boolean isEuRegion() {
        return GdprManager.getInstance().isEuRegion();
    }

    public boolean isPushPermission() {
        // Push permission, opening push and messages all go to PushManager.
        return PushManager.getInstance().isPushPermission();
    }

    public void openPush() {
        PushManager.getInstance().openPush();
    }

    public void pushMessage(String msg) {
        PushManager.getInstance().pushMessage(msg);
    }

    /**
     * bid and n pass straight to CrossManager, and the list comes back as a string.
     */
    public String getCrossList(String bid, int n) {
        return CrossManager.getInstance().getCrossList(bid, n);
    }

    public void crossAction(String type, String bid, String uid, String jsonString) {
        CrossManager.getInstance().crossAction(type, bid, uid, jsonString);
    }

    public String getUpdateInfo() {
        return UpdateManager.getInstance().getUpdateInfo();
    }

    public void startUpdate() {
        UpdateManager.getInstance().startUpdate();
    }

    public void shareMessage(String message) {
        // Calls sendShareMessage on SharePluginManager.
        SharePluginManager.getInstance().sendShareMessage(message);
    }

    // game services

    public void loginGooglePlayGame() {
        // Every game service call from here down to incrementActiveEvent goes to SnapshotManager.
        SnapshotManager.getInstance().loginGame();
    }

    public void isAuthenticatedGooglePlayGame() {
        // Despite the name, this returns nothing; it only starts checkGameAuth.
        SnapshotManager.getInstance().checkGameAuth();
    }

    public void saveSnapshot(String data) {
        SnapshotManager.getInstance().saveSnapshot(data);
    }

    public void loadSnapshot() {
        SnapshotManager.getInstance().loadSnapshot();
    }

    public void unlockAchievement(String id) {
        SnapshotManager.getInstance().unlockAchievement(id);
    }

    public void incrementAchievement(String id, int num) {
        SnapshotManager.getInstance().incrementAchievement(id, num);
    }

    public void showAchievements() {
        SnapshotManager.getInstance().showAchievements();
    }

    public void submitScore(String id, String score) {
        SnapshotManager.getInstance().submitScore(id, score);
    }

    public void showLeaderboard(String id) {
        SnapshotManager.getInstance().showLeaderboard(id);
    }

    public void loadCurrentPlayerLeaderboardScore(String id, int span, int collection) {
        // span and collection pass through as ints, with no range check here.
        SnapshotManager.getInstance().loadCurrentPlayerLeaderboardScore(id, span, collection);
    }

    public void loadTopScores(String id, int span, int collection, int maxResults, boolean force) {
        // maxResults and force are forwarded as given.
        SnapshotManager.getInstance().loadTopScores(id, span, collection, maxResults, force);
    }

    public void loadActiveEvents(String id) {
        SnapshotManager.getInstance().loadActiveEvents(id);
    }

    public void incrementActiveEvent(String id, int num) {
        SnapshotManager.getInstance().incrementActiveEvent(id, num);
    }

    // Activity lifecycle

    public void onCreate(Activity activity) {
        // Each lifecycle method forwards one Activity callback to SDKManager, so the game should
        // call each one from the matching Activity callback.
        SDKManager.getInstance().onCreate(activity);
    }

    public void onStart() {
        SDKManager.getInstance().onStart();
    }

    public void onRestart() {
        SDKManager.getInstance().onRestart();
    }

    public void onResume() {
        SDKManager.getInstance().onResume();
    }

    public void onPause() {
        SDKManager.getInstance().onPause();
    }

    public void onStop() {
        SDKManager.getInstance().onStop();
    }

    public void onDestroy() {
        SDKManager.getInstance().onDestroy();
    }

    public void onBackPressed() {
        SDKManager.getInstance().onBackPressed();
    }

    public void onNewIntent(Intent intent) {
        SDKManager.getInstance().onNewIntent(intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code, result code and data pass through unchanged.
        SDKManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SDKManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
