/*
 * Robolectric tests of the static bridge methods the game script calls. Each test starts from a
 * launched app with a recording report plugin and checks device queries, vibration, settings
 * screens, intent extras, report events, defaults with no plugins, lifecycle forwarding and the
 * callback strings sent to the engine. Results are read from Robolectric shadows, from
 * RecordingReport.calls or from the captured scripts through AppTestSupport.lastJs. tearDown
 * resets all static state, so the tests do not depend on their order.
 */
package com.daldazo.ASMRMakeupBeautySalon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;

import com.dalrevex.sdk.cocos.helper.HelperInterface;
import com.ey.sdk.base.ad.auto.AdManager;
import com.ey.sdk.base.ad.auto.BaseAd;
import com.ey.sdk.base.ad.auto.PayManager;
import com.ey.sdk.base.common.utils.StoreUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelperInterfaceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can deliver new intents, read the activities started from it and drive its
     * lifecycle.
     */
    private ActivityController<CocosGameActivity> controller;

    @Before
    public void setUp() throws Exception {
        RecordingReport.calls.clear();
        // Registered before launch so the plugin gets onCreate and the start calls that
        // lifecycleCallsReachThePlugins counts.
        AppTestSupport.register("report", RecordingReport.class);
        controller = AppTestSupport.launch();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    @Test
    public void phoneVibrateTakesMillisecondsOrAStyle() {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // A numeric string is a duration in milliseconds, while "short" and "long" map to 50 and
        // 500 ms; the shadow keeps only the last duration.
        HelperInterface.phoneVibrate("120");
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
        HelperInterface.phoneVibrate("short");
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
        HelperInterface.phoneVibrate("long");
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void deviceQueriesAnswerFromTheDevice() throws Exception {
        // The expected answers match Robolectric's default device: an English locale and a
        // connected mobile network.
        assertEquals("en", HelperInterface.getLanguage());
        assertTrue(HelperInterface.isNetworkConnected());
        assertEquals("mobile", HelperInterface.getNetworkType());
        assertTrue(new JSONObject(HelperInterface.getDeviceInfo()).has("model"));
        assertFalse(HelperInterface.getPatchFlag());
        assertFalse(HelperInterface.getTemplateFlag());
        HelperInterface.hideTemplateAd();
        // The GAID is read from the stored USER_GAID value.
        StoreUtils.putString(context, "USER_GAID", "gaid-1");
        assertEquals("gaid-1", HelperInterface.getGaid());
    }

    @Test
    public void settingsOpenTheirScreens() {
        HelperInterface.openWifiSettings();
        // getNextStartedActivity removes the intent it returns, so the next check sees only the
        // intent from openPhoneSettings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
        HelperInterface.openPhoneSettings();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void rewardMessageReadsPushBeforeCrossExtras() {
        // Before any new intent there is no extra to read, so the empty key gives "".
        assertEquals("", HelperInterface.getRewardMessage(""));
        controller.newIntent(new Intent().putExtra("REWARD_CROSS_DATA", "cross").putExtra("REWARD_PUSH_DATA", "push"));
        // With both extras present, an empty key still returns the push extra; a named key returns
        // that extra, and an unknown one returns "".
        assertEquals("push", HelperInterface.getRewardMessage(""));
        assertEquals("cross", HelperInterface.getRewardMessage("REWARD_CROSS_DATA"));
        assertEquals("", HelperInterface.getRewardMessage("OTHER"));
    }

    @Test
    public void eventsAndUserPropertiesReachTheReportPlugins() {
        HelperInterface.reportEvent("level_start", "{\"level\":2}");
        // The overload with a leading int reaches the plugins in the same way.
        HelperInterface.reportEvent(5, "level_end", "{\"level\":2}");
        // Malformed JSON must not produce a track call; the empty-name call is made but its
        // outcome is not asserted.
        HelperInterface.reportEvent("bad_json", "{level");
        HelperInterface.reportEvent("", "{}");
        HelperInterface.setUserProperty("{\"vip\":\"1\"}");

        assertTrue(RecordingReport.calls.contains("track level_start {\"level\":2}"));
        assertTrue(RecordingReport.calls.contains("track level_end {\"level\":2}"));
        assertFalse(RecordingReport.calls.toString().contains("bad_json"));
        assertTrue(RecordingReport.calls.contains("userSet {\"vip\":\"1\"}"));
    }

    @Test
    public void withoutPluginsCallsGetTheSdkDefaults() {
        PayManager.getInstance().plugin = null; // the config's pay plug-in answers login later
        // With no plugin behind them, queries return the SDK's defaults: "" for strings, null for
        // the whole config, and false for flags.
        assertEquals("", HelperInterface.getRemoteConfig("any_key"));
        assertNull(HelperInterface.getAllRemoteConfig());
        assertFalse(HelperInterface.isEURegion());
        assertFalse(HelperInterface.isPushPermission());
        assertEquals("", HelperInterface.getCrossList("us", 3));
        assertEquals("", HelperInterface.getUpdateInfo());
        assertEquals("", HelperInterface.getAssetPath("pack"));
        HelperInterface.shareMessage("hi");
        HelperInterface.loginGooglePlayGame();
        HelperInterface.submitScore("board", "10");
        HelperInterface.unlockAchievement("a1");

        // These results are posted to the main looper, so they show up as scripts only after the
        // idle call below.
        HelperInterface.login();
        HelperInterface.pay("{\"productId\":\"gems\"}");
        HelperInterface.requestAssetDelivery("pack");
        HelperInterface.removePack("pack");
        // Runs the posted callbacks, so lastJs can read what they sent.
        AppTestSupport.idle();

        // With no plugin, login answers userId "test", pay answers with state false and the
        // productId it was given, and the asset calls answer code -200.
        assertEquals("window.OnLoginSuc && window.OnLoginSuc('{\"userId\":\"test\"}')", AppTestSupport.lastJs("OnLoginSuc"));
        assertTrue(AppTestSupport.lastJs("OnPaySuc").contains("\"productId\":\"gems\""));
        assertTrue(AppTestSupport.lastJs("OnPaySuc").contains("\"state\":false"));
        assertEquals("window.onPadResult && window.onPadResult('{\"code\":\"-200\",\"data\":\"pad plugin is null\"}')",
                AppTestSupport.lastJs("onPadResult"));
    }

    @Test
    public void lifecycleCallsReachThePlugins() {
        Activity activity = controller.get();
        controller.newIntent(new Intent());
        activity.onBackPressed();
        HelperInterface.onActivityResult(7, Activity.RESULT_OK, null);
        activity.onRequestPermissionsResult(9, new String[0], new int[0]);
        // The ads' retry timers are collected now, while the activity is alive, so they can be
        // checked after destroy.
        List<Timer> retryTimers = new ArrayList<>();
        for (Object ads : AdManager.getInstance().loaderMap.values()) {
            for (Object ad : (List<?>) ads) retryTimers.add(((BaseAd) ad).timer);
        }
        // Goes through every lifecycle step, restart included, so each forwarded call is recorded
        // at least once.
        controller.pause().stop().restart().resume().pause().stop().destroy();

        assertFalse(retryTimers.isEmpty());
        // Timer.schedule throws IllegalStateException only once the timer is cancelled, so each
        // throw shows that destroy ended that ad's timer.
        for (Timer timer : retryTimers) {
            assertThrows("the ad's retry thread ends with the activity", IllegalStateException.class,
                    () -> timer.schedule(new TimerTask() { public void run() { } }, 0));
        }

        for (String call : Arrays.asList("onStart", "onResume", "onNewIntent", "onBackPressed", "onActivityResult 7",
                "onRequestPermissionsResult 9", "onPause", "onStop", "onRestart", "onDestroy")) {
            assertTrue(call, RecordingReport.calls.contains(call));
        }
        // onCreate comes from SDK init alone, so restarting the activity must not send it a second
        // time.
        assertEquals("onCreate once", 1, RecordingReport.calls.stream().filter("onCreate"::equals).count());
    }

    @Test
    public void sendCallbackEscapesForASingleQuotedJsString() {
        // The quote becomes \' and the backslash is doubled, so the text stays intact inside a
        // single-quoted JS string.
        HelperInterface.sendCallback("OnX", "it's a \\ path");
        // An empty argument calls the callback with no arguments instead of an empty string.
        HelperInterface.sendCallback("OnY", "");
        assertEquals("window.OnX && window.OnX('it\\'s a \\\\ path')", AppTestSupport.lastJs("OnX"));
        assertEquals("window.OnY && window.OnY()", AppTestSupport.lastJs("OnY"));
    }
}
