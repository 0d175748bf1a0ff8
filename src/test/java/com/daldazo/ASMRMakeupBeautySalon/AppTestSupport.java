/*
 * Test helpers for the app's Robolectric tests: launch builds and resumes the launcher Activity
 * and drains the main looper, js and lastJs read the scripts the app handed to the engine bridge,
 * register adds a plugin as config loading does, and reset undoes a launch. reset has to run after
 * each test that launched, because the SDK keeps its managers in static instance fields and runs
 * timers and executors that would otherwise carry over into the next test in the same JVM.
 */
package com.daldazo.ASMRMakeupBeautySalon;

import android.os.Looper;

import com.cocos.lib.CocosJavascriptJavaBridge;
import com.dalrevex.sdk.cocos.helper.HelperInterface;
import com.data.link.sdk.base.DataLink;
import com.ey.sdk.base.ad.auto.AdManager;
import com.ey.sdk.base.ad.auto.AdPluginHolder;
import com.ey.sdk.base.ad.auto.AppLifecycleHelper;
import com.ey.sdk.base.ad.auto.BannerManager;
import com.ey.sdk.base.ad.auto.BaseAd;
import com.ey.sdk.base.ad.auto.ImputeManager;
import com.ey.sdk.base.ad.auto.InterstitialManager;
import com.ey.sdk.base.ad.auto.ReportManager;
import com.ey.sdk.base.ad.auto.RewardManager;
import com.ey.sdk.base.ad.auto.core.NativeAdManager;
import com.ey.sdk.base.service.SDKManager;
import com.ey.sdk.impute.galdelia.GaldeliaImpute;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the system does (Application from the manifest, then the launcher Activity)
 * and puts the SDK's static state back between tests.
 */
public final class AppTestSupport {
    /**
     * Each class named here must declare a static field called instance, or reset throws at that
     * name and leaves the ones after it set.
     */
    private static final String[] SINGLETONS = {
            "com.ey.sdk.base.service.SDKManager", "com.ey.sdk.base.pub.EasyPlatform",
            "com.ey.sdk.base.ad.auto.PluginLoader", "com.ey.sdk.base.ad.auto.AdManager",
            "com.ey.sdk.base.ad.auto.AutoAdManager", "com.ey.sdk.base.ad.auto.BannerManager",
            "com.ey.sdk.base.ad.auto.InterstitialManager", "com.ey.sdk.base.ad.auto.RewardManager",
            "com.ey.sdk.base.ad.auto.core.NativeAdManager", "com.ey.sdk.base.ad.auto.CloudManager",
            "com.ey.sdk.base.ad.auto.ReportManager", "com.ey.sdk.base.ad.auto.ImputeManager",
            "com.ey.sdk.base.ad.auto.PayManager", "com.ey.sdk.base.ad.auto.PadManager",
            "com.ey.sdk.base.ad.auto.CrossManager", "com.ey.sdk.base.ad.auto.SnapshotManager",
            "com.ey.sdk.base.ad.auto.UpdateManager", "com.ey.sdk.base.ad.auto.SharePluginManager",
            "com.ey.sdk.base.ad.auto.HwebManager", "com.ey.sdk.base.ad.auto.GdprManager",
            "com.ey.sdk.base.ad.auto.PushManager", "com.ey.sdk.cloud.firebase.FirebaseCloud",
            "com.ey.sdk.install.ReferrerHelper", "com.ey.sdk.report.firebase.AdRevenueTracker",
            "com.google.firebase.remoteconfig.FirebaseRemoteConfig", "com.galdelia.android.GaldeliaSDK",
            "com.galdelia.android.userprofile.UserProfileManager"};

    private AppTestSupport() {
    }

    /**
     * Time of the last launch, used by reset to wait out AdManager's delayed timer; 0 after a
     * reset.
     */
    private static long launchedAt;

    /** The launcher Activity created, started and resumed, with the main looper run. */
    public static ActivityController<CocosGameActivity> launch() {
        launchedAt = System.currentTimeMillis();
        // setup() takes the Activity through create, start, postCreate, resume and visible before
        // the looper is drained.
        ActivityController<CocosGameActivity> controller = Robolectric.buildActivity(CocosGameActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        // Runs the tasks already due on the main looper, including those that the tasks it runs
        // post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every JS string the app has sent to the engine. */
    public static List<String> js() {
        return CocosJavascriptJavaBridge.getScripts();
    }

    /** The JS string of the last callback with this name, or null. */
    public static String lastJs(String callback) {
        String last = null;
        for (String js : js()) {
            // The trailing space makes the name match exactly, so "OnPay" does not match
            // "OnPaySuc"; later matches replace earlier ones, so the last one wins.
            if (js.startsWith("window." + callback + " ")) {
                last = js;
            }
        }
        return last;
    }

    /**
     * Registers a plugin of this type and class the way PluginLoader does for a config entry, so it
     * gets its manager's calls and every lifecycle call.
     */
    public static void register(String type, Class<?> pluginClass) throws Exception {
        // The name is always "test", which is why such plugins are listed as "type:test".
        AdPluginHolder holder = AdPluginHolder.fromJson(new JSONObject()
                .put("type", type).put("name", "test").put("className", pluginClass.getName()));
        SDKManager.getInstance().addPlugins(Collections.singletonList(holder));
        // Only report and ad plugins get initPlugin here; any other type is only added to the
        // SDK's plugin list.
        if (type.equals("report")) ReportManager.getInstance().initPlugin(RuntimeEnvironment.getApplication(), holder);
        if (type.equals("ad")) AdManager.getInstance().initPlugin(RuntimeEnvironment.getApplication(), holder);
    }

    /** Stops the SDK's threads and clears its singletons and static state. */
    public static void reset() throws Exception {
        // AdManager starts the idle loads from an unreferenced Timer 3 s after a start; let it fire
        // here rather than into the next test's fresh managers.
        long wait = launchedAt + 3200 - System.currentTimeMillis();
        // Launched 1000 ms ago, this sleeps 2200 ms; with no launch since the last reset,
        // launchedAt is 0, the wait is negative and there is no sleep.
        if (wait > 0) Thread.sleep(wait);
        launchedAt = 0;
        // Threads and timers are stopped while the managers can still be reached, before their
        // instance fields are set to null below.
        if (AdManager.instance != null) {
            for (Object list : AdManager.instance.loaderMap.values()) {
                for (Object ad : (List<?>) list) {
                    if (((BaseAd) ad).timer != null) ((BaseAd) ad).timer.cancel();
                }
            }
        }
        if (BannerManager.instance != null) BannerManager.instance.shutdown();
        if (InterstitialManager.instance != null) InterstitialManager.instance.scheduler.shutdownNow();
        if (RewardManager.instance != null) RewardManager.instance.shutdown();
        if (NativeAdManager.instance != null) NativeAdManager.instance.shutdown();
        if (ImputeManager.instance != null) {
            for (Object plugin : ImputeManager.instance.activePlugins) {
                if (plugin instanceof GaldeliaImpute && ((GaldeliaImpute) plugin).scheduler != null) ((GaldeliaImpute) plugin).scheduler.shutdownNow();
            }
        }
        // Setting instance to null makes the next getInstance build a new object.
        for (String name : SINGLETONS) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Puts the lifecycle tracker back to the state of a first start with no activities.
        AppLifecycleHelper.activityStack.clear();
        AppLifecycleHelper.currentActivity = null;
        AppLifecycleHelper.firstStart = true;
        AppLifecycleHelper.inBackground = false;
        AppLifecycleHelper.activityCount = 0;
        AppLifecycleHelper.backgroundTime = 0;
        // Clears every static, non-final HelperInterface field: booleans to false, other fields to
        // null; final fields are left as they are.
        for (Field field : HelperInterface.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? false : null);
            }
        }
        // Clears the recorded scripts so js and lastJs in the next test see only that test's
        // scripts.
        CocosJavascriptJavaBridge.clearScripts();
        DataLink.getInstance().destroy();
    }
}
