/*
 * Exercises the ad features in Robolectric. Each test launches the game Activity, waits for
 * AdManager to initialize and idle loading to begin, applies cloud settings and calls
 * HelperInterface. It then checks the OnAdResult lines pushed to the game's JavaScript, the views
 * added under the content root, and the recorded report events. The tests set static switches on
 * MobileAds (load error, show failure, paid amount, source name, auto dismiss) to steer each case.
 * setUp resets MobileAds and clears the AdmobPreload singleton, and tearDown resets the app and
 * the recorded reports.
 */
package com.ey.sdk.ad.admob;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daldazo.ASMRMakeupBeautySalon.AppTestSupport;
import com.daldazo.ASMRMakeupBeautySalon.CocosGameActivity;
import com.daldazo.ASMRMakeupBeautySalon.RecordingReport;
import com.dalrevex.sdk.cocos.helper.HelperInterface;
import com.ey.sdk.base.ad.auto.AdManager;
import com.ey.sdk.base.ad.auto.BaseAd;
import com.ey.sdk.base.ad.auto.InterstitialManager;
import com.ey.sdk.base.common.utils.BaseUtils;
import com.ey.sdk.base.common.utils.StoreUtils;
import com.ey.sdk.base.plugins.ad.cons.AdInstType;
import com.ey.sdk.base.service.SDKManager;
import com.google.android.gms.ads.AdFormat;
import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The ad jobs, from the launcher Activity through HelperInterface to the AdMob plug-in and back as OnAdResult. */
@RunWith(RobolectricTestRunner.class)
public class AdmobAdsTest {
    private Activity activity;
    private ActivityController<CocosGameActivity> controller;

    @Before
    public void setUp() throws Exception {
        MobileAds.reset();
        // Clears the private static instance by reflection so state from an earlier test does not
        // carry over.
        Field preload = AdmobPreload.class.getDeclaredField("instance");
        preload.setAccessible(true);
        preload.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
        // The list is static, so without this it would collect events across tests.
        RecordingReport.calls.clear();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static List<String> reports(String name, String action) {
        List<String> found = new ArrayList<>();
        // Keeps track lines for this event name whose JSON holds the given ad_action, relying on
        // RecordingReport's "track name {json}" format.
        for (String event : RecordingReport.calls) {
            if (event.startsWith("track " + name + " {") && event.contains("\"ad_action\":\"" + action + "\"")) found.add(event);
        }
        return found;
    }

    private void start() {
        controller = AppTestSupport.launch();
        activity = controller.get();
        await("ads initialized", () -> AdManager.getInstance().getInitialized());
        // idle loading starts on a timer 3 s after a fresh login; waiting for it keeps it inside this test
        await("idle loading", () -> InterstitialManager.instance != null && InterstitialManager.instance.started);
    }

    private static void await(String what, BooleanSupplier condition) {
        // Polls for up to 20 s and idles the main looper on each pass, so callbacks and timers
        // posted there can run.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            AppTestSupport.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static String adResult(String eventType, String adType) {
        // Must match the app's string character for character, including the guard and the
        // single-quoted JSON, because lookups compare whole lines for equality.
        return "window.OnAdResult && window.OnAdResult('{\"eventType\":\"" + eventType + "\",\"adType\":\"" + adType + "\"}')";
    }

    private static BooleanSupplier sent(String eventType, String adType) {
        return () -> AppTestSupport.js().contains(adResult(eventType, adType));
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search that returns the first view of the type in child order, or null when
        // there is none.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View content() {
        return activity.findViewById(android.R.id.content);
    }

    private static void cloud(String json) throws Exception {
        SDKManager.getInstance().applyCloudConfig(new JSONObject(json));
    }

    private static int count(String eventType, String adType) {
        // Counts exact repeats, so the same result sent twice counts as 2.
        return Collections.frequency(AppTestSupport.js(), adResult(eventType, adType));
    }

    private static BaseAd loader(AdInstType type) {
        // Only the first loader of the type; tests that set several ids fetch the whole list
        // themselves.
        return (BaseAd) AdManager.getInstance().getLoaders(type).get(0);
    }

    private static void awaitIdle(AdInstType type) {
        await(type + " loaded", () -> loader(type).isIdle());
    }

    @Test
    public void bannerShowsAtTheCloudPositionAndHides() throws Exception {
        start();
        cloud("{\"ad_banner_pos\":\"top\"}");
        HelperInterface.showBanner();
        await("banner shown", sent("onAdShow", "Banner"));
        AdView banner = find(content(), AdView.class);
        assertNotNull(banner);
        View container = (View) banner.getParent();
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity);
        // The gravity and the 60 dp height belong to the container, not to the AdView itself.
        assertEquals(BaseUtils.dp2px(activity, 60), container.getLayoutParams().height);

        HelperInterface.hideBanner();
        await("banner closed", sent("onAdClose", "Banner"));
        // Hiding removes the AdView from the hierarchy rather than just making it invisible.
        assertNull(find(content(), AdView.class));
    }

    @Test
    public void theBannerManagerRefreshesAShownBannerWhenThereAreSeveral() throws Exception {
        // Set before start so that the two semicolon-separated ids are in place when the loaders
        // are created.
        AdManager.getInstance().params.put("BANNER_POS_ID", "banner-a;banner-b");
        start();
        cloud("{\"banner_refresh_time\":1}");
        HelperInterface.showBanner();
        await("banner shown", sent("onAdShow", "Banner"));
        AdView shown = find(content(), AdView.class);
        // A refresh sends a second onAdShow while the same AdView stays in place.
        await("banner refreshed", () -> count("onAdShow", "Banner") == 2);
        assertEquals(shown, find(content(), AdView.class));
    }

    @Test
    public void intersShowAfterTheNewUserSkipsThenWaitOutTheWindow() throws Exception {
        start();
        // With these values the test expects a new user's first show to be skipped, the next to
        // show, and the one after to be refused inside the 60 s window.
        cloud("{\"num_intersshow_newuser\":1,\"time_intersshow_after_inters_newuser\":60}");
        awaitIdle(AdInstType.IntersVideo);
        assertTrue(HelperInterface.getIntersFlag());
        assertFalse("a new user skips the first one", HelperInterface.isCanShow());
        HelperInterface.showInters("level");
        // A skipped show still reports onAdClose, so the game hears a close even when nothing was
        // shown.
        await("skipped", sent("onAdClose", "Inters"));
        assertEquals(0, count("onAdShow", "Inters"));

        assertTrue(HelperInterface.isCanShow());
        HelperInterface.showInters("level");
        await("shown and closed", () -> count("onAdClose", "Inters") == 2);
        assertEquals(1, count("onAdShow", "Inters"));

        awaitIdle(AdInstType.IntersVideo);
        assertFalse("inside the 60 s window", HelperInterface.isCanShow());
        HelperInterface.showInters("level");
        // A refused show also reports a close without a show, giving 3 closes and 1 show.
        await("closed unshown", () -> count("onAdClose", "Inters") == 3);
        assertEquals(1, count("onAdShow", "Inters"));
    }

    @Test
    public void videoReportsTheRewardBeforeTheClose() throws Exception {
        start();
        HelperInterface.getVideoFlag(); // the first call starts the rewarded loads
        awaitIdle(AdInstType.Reward);
        assertTrue(HelperInterface.getVideoFlag());
        HelperInterface.showVideo("chest");
        await("closed", sent("onAdClose", "Reward"));
        List<String> js = AppTestSupport.js();
        assertTrue(js.contains(adResult("onAdShow", "Reward")));
        assertTrue(js.indexOf(adResult("onAdReward", "Reward")) >= 0);
        // The index comparison checks that the reward reaches the game before the close.
        assertTrue(js.indexOf(adResult("onAdReward", "Reward")) < js.indexOf(adResult("onAdClose", "Reward")));
    }

    @Test
    public void videoTurnsToAnInterstitialWhenNoRewardedAdIsReady() {
        start();
        awaitIdle(AdInstType.IntersVideo);
        // getVideoFlag is never called in this test, so no rewarded ad is ready and the fallback
        // must be used.
        assertFalse(loader(AdInstType.Reward).isReady());
        HelperInterface.showVideo("chest");
        await("closed", sent("onAdClose", "Reward"));
        // The fallback still reports a reward under the Reward type, and sends no Inters onAdShow.
        assertTrue(AppTestSupport.js().contains(adResult("onAdReward", "Reward")));
        assertEquals(0, count("onAdShow", "Inters"));
    }

    @Test
    public void nativeAdRendersCountsDownAndClosesOnTheButton() throws Exception {
        start();
        cloud("{\"num_intersshow_newuser\":0}");
        awaitIdle(AdInstType.NativeInters);
        assertTrue(HelperInterface.getNativeFlag());
        HelperInterface.showNativeAd("home");
        await("shown", () -> find(content(), NativeAdView.class) != null);
        NativeAdView ad = find(content(), NativeAdView.class);
        assertEquals("Headline", ((TextView) ad.findViewById(R.id.native_ad_title)).getText().toString());
        TextView countdown = ad.findViewById(R.id.native_dis_time);
        View close = content().findViewById(R.id.native_ad_close);
        // The countdown starts at 3, and the close button is invisible until it runs out.
        assertEquals("3", countdown.getText().toString());
        assertEquals(View.INVISIBLE, close.getVisibility());

        for (int second = 0; second < 3; second++) {
            assertEquals(View.INVISIBLE, close.getVisibility());
            // Advances the main looper one second per pass; after three passes the countdown is
            // gone and the close button is visible.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        await("closed", sent("onAdClose", "Native"));
        assertNull(find(content(), NativeAdView.class));
    }

    @Test
    public void preloadModeShowsPolledAdsUntilTheBufferEmpties() throws Exception {
        // The preload settings go into local storage before start so they are in place when the
        // ads start.
        StoreUtils.putBoolean(app(), "OPEN_INTERS_PRELOAD", true);
        StoreUtils.putInt(app(), "NUM_INTERS_PRELOAD", 2);
        start();
        cloud("{\"num_intersshow_newuser\":0,\"time_intersshow_after_inters_newuser\":0}");
        awaitIdle(AdInstType.IntersVideo);
        for (int shown = 1; shown <= 2; shown++) {
            // Copied into an effectively final local so the lambda can use it.
            int closes = shown;
            HelperInterface.showInters("level");
            await("shown " + shown, () -> count("onAdClose", "Inters") == closes);
            assertEquals(shown, count("onAdShow", "Inters"));
        }
        // A real-time wait after two shows from a buffer of 2, so the closed loader's new load
        // request has time to happen; the loader must still not be ready.
        Thread.sleep(3000); // the closed loader has asked for a load again
        AppTestSupport.idle();
        assertFalse("the buffer is empty", loader(AdInstType.IntersVideo).isReady());
    }

    @Test
    public void preloadingOpenServesRewardedAndNativeAdsFromTheirPreloaders() throws Exception {
        // Turns preloading on through AdManager params before start.
        AdManager.getInstance().params.put("ad_preloading_open", true);
        start();
        cloud("{\"num_intersshow_newuser\":0}");
        HelperInterface.getVideoFlag();
        awaitIdle(AdInstType.Reward);
        awaitIdle(AdInstType.NativeInters);
        String rewardId = loader(AdInstType.Reward).getPosId();
        // The rewarded loader's id must be ready in AdmobPreload before either show is requested.
        assertTrue(AdmobPreload.getInstance().isReady(AdFormat.REWARDED, rewardId));

        HelperInterface.showNativeAd("home");
        await("native shown", () -> find(content(), NativeAdView.class) != null);
        HelperInterface.showVideo("chest");
        await("rewarded", sent("onAdClose", "Reward"));
        assertTrue(AppTestSupport.js().contains(adResult("onAdReward", "Reward")));
    }

    @Test
    public void aFailedLoadIsRetried() {
        // Every load fails with this message until the field is set back to null.
        MobileAds.loadError = "No fill";
        start();
        BaseAd inters = loader(AdInstType.IntersVideo);
        await("a failed load", () -> inters.failCount > 0);
        assertFalse(inters.isReady());
        MobileAds.loadError = null;
        await("loaded on a retry", inters::isIdle);
        // A successful retry brings failCount back to 0.
        assertEquals(0, inters.failCount);
    }

    @Test
    public void adActionsAndRevenueAreReportedOnlyWhenTheCloudAllows() throws Exception {
        AppTestSupport.register("report", RecordingReport.class);
        start();
        awaitIdle(AdInstType.IntersVideo);
        // Without ad_report_ctrl, even a completed load sends no ad report.
        assertTrue("no ad_report_ctrl yet", reports("sdk_ad", "load_success").isEmpty());

        cloud("{\"ad_report_ctrl\":\"0;0;1;1;1;1\",\"num_intersshow_newuser\":0}");
        // The placement argument here is JSON, and its level is expected to appear in the play
        // report.
        HelperInterface.showInters("{\"level\":3}");
        await("closed", sent("onAdClose", "Inters"));
        await("hide reported", () -> reports("sdk_ad", "hide").size() == 1);
        JSONObject play = new JSONObject(reports("sdk_ad", "play").get(0).substring("track sdk_ad ".length()));
        assertEquals("admob", play.getString("ad_plug_name"));
        assertEquals("AdMob Network", play.getString("ad_channel"));
        assertEquals(3, play.getInt("level"));
        // Exactly one revenue event for the single interstitial shown.
        assertEquals(1, reports("sdk_ad", "revenue").size());

        HelperInterface.showBanner();
        await("banner revenue reported", () -> reports("sdk_ad_banner", "revenue").size() == 1);
    }

    @Test
    public void autoAdManagerTakesItsIdsFromTheLocalDataOnceTheCloudTurnsItOn() throws Exception {
        // A cloud config of an earlier session turned it on, and the user has tried five shows.
        StoreUtils.putInt(app(), "AD_AUTO_OPEN", 1);
        // Both values are placed in local storage before start, so the ids asserted below must
        // come from local data rather than from params.
        StoreUtils.putInt(app(), "TRY_SHOW_COUNT", 5);
        start();
        List<String> ids = new ArrayList<>();
        for (AdInstType type : new AdInstType[]{AdInstType.IntersVideo, AdInstType.NativeInters}) {
            for (Object ad : AdManager.getInstance().getLoaders(type)) ids.add(((BaseAd) ad).getPosId());
        }
        assertTrue(ids.toString(), ids.contains("ca-app-pub-3940256099942544/8691691433"));
        assertTrue(ids.toString(), ids.contains("ca-app-pub-3940256099942544/1044960115"));
    }

    @Test
    public void autoAdManagerStaysOffUntilTheCloudTurnsItOn() throws Exception {
        start();
        // Without the auto manager the interstitial loader keeps this id. Applying ad_auto_open
        // only stores the flag for a later session.
        assertEquals("ca-app-pub-3940256099942544/1033173712", loader(AdInstType.IntersVideo).getPosId());
        cloud("{\"ad_auto_open\":1}");
        assertEquals(1, StoreUtils.getInt(app(), "AD_AUTO_OPEN", 0));
    }

    @Test
    public void aReturnFromTheBackgroundAsksForTheInOutShow() throws Exception {
        start();
        cloud("{\"native_inout_ctrl\":\"1;0;0\"}");
        awaitIdle(AdInstType.NativeInters);
        controller.pause().stop();
        // With "1;0;0", as in InOutTest, even a 5 ms absence triggers the call.
        Thread.sleep(5);
        controller.restart().resume();
        AppTestSupport.idle();
        assertNotNull(AppTestSupport.lastJs("OnInOutResult"));

        // Expected to show although this test never sets num_intersshow_newuser to 0.
        HelperInterface.showNativeAd("inout");
        await("shown past the new-user skip", () -> find(content(), NativeAdView.class) != null);
    }

    /** Two rewarded ids: the first paid 0.01 and the second 0.02 on earlier shows; which one shows next? */
    private int rewardedShownAfterTwoPaidShows(boolean bidding) throws Exception {
        // Two rewarded loaders are created, and ad_bidding decides how the third show chooses
        // between them.
        AdManager.getInstance().params.put("REWARD_POS_ID", "reward-a;reward-b").put("ad_bidding", bidding);
        start();
        HelperInterface.getVideoFlag();
        List<BaseAd> rewarded = AdManager.getInstance().getLoaders(AdInstType.Reward);
        await("both loaded", () -> rewarded.get(0).isIdle() && rewarded.get(1).isIdle());
        // Keeps each shown ad open, so both can be shown before either one closes.
        MobileAds.autoDismiss = false;
        HelperInterface.showVideo("a");
        await("first shown", () -> !rewarded.get(0).isReady());
        // The second show pays 20000 micros, 0.02, against the first show's 0.01.
        MobileAds.paidMicros = 20000;
        HelperInterface.showVideo("b");
        await("second shown", () -> !rewarded.get(1).isReady());
        // Closing both lets each loader load again, so both are ready when the choice is made.
        MobileAds.dismissShown();
        await("both loaded again", () -> rewarded.get(0).isIdle() && rewarded.get(1).isIdle());
        HelperInterface.showVideo("c");
        await("third shown", () -> !rewarded.get(0).isReady() || !rewarded.get(1).isReady());
        // The loader that is no longer ready was the one shown: 0 for the first, 1 for the second.
        return rewarded.get(0).isReady() ? 1 : 0;
    }

    @Test
    public void withoutBiddingTheFirstReadyAdInListOrderShows() throws Exception {
        // Without bidding, list order picks the first loader despite its lower pay.
        assertEquals(0, rewardedShownAfterTwoPaidShows(false));
    }

    @Test
    public void withBiddingTheBestPaidAdShows() throws Exception {
        // With bidding, the loader whose last show paid 0.02 wins.
        assertEquals(1, rewardedShownAfterTwoPaidShows(true));
    }

    @Test
    public void anInterstitialThatFailsToShowIsReportedClosed() throws Exception {
        start();
        cloud("{\"num_intersshow_newuser\":0}");
        awaitIdle(AdInstType.IntersVideo);
        // The next show fails, and the game must still receive a close with no show.
        MobileAds.failShow = true;
        HelperInterface.showInters("level");
        await("closed", sent("onAdClose", "Inters"));
        assertEquals(0, count("onAdShow", "Inters"));
    }

    @Test
    public void aMetaAdInTheNewStyleHasItsTextAboveTheMediaUnderABlackBar() throws Exception {
        AdManager.getInstance().params.put("native_new_style", true);
        // The ad source name is set to Meta Audience Network before start, while native_new_style
        // is on.
        MobileAds.sourceName = "Meta Audience Network";
        start();
        cloud("{\"num_intersshow_newuser\":0}");
        awaitIdle(AdInstType.NativeInters);
        HelperInterface.showNativeAd("home");
        await("shown", () -> find(content(), NativeAdView.class) != null);
        ViewGroup parts = content().findViewById(R.id.native_ad_container);
        // In the container the text block comes first and the media second.
        assertEquals(R.id.icon_body_con, parts.getChildAt(0).getId());
        assertEquals(R.id.native_media_con, parts.getChildAt(1).getId());
        View bar = content().findViewById(R.id.native_ad_top_view);
        assertEquals(Color.BLACK, ((ColorDrawable) bar.getBackground()).getColor());
    }

    @Test
    public void otherSourcesGetTheCloseInsideTheAdOnTheStyledSide() throws Exception {
        MobileAds.sourceName = "Pangle";
        start();
        // With this style string the test expects a 5 s countdown and the left close button, with
        // the right close gone and no top logo bar.
        cloud("{\"num_intersshow_newuser\":0,\"ad_native_inters_style\":\"5;1;0;0\"}");
        awaitIdle(AdInstType.NativeInters);
        HelperInterface.showNativeAd("home");
        await("shown", () -> find(content(), NativeAdView.class) != null);
        assertEquals("5", ((TextView) content().findViewById(R.id.native_dis_time)).getText().toString());
        assertEquals(View.INVISIBLE, content().findViewById(R.id.native_ad_close_left).getVisibility());
        assertEquals(View.GONE, content().findViewById(R.id.native_ad_close).getVisibility());
        assertNull("no top bar", content().findViewById(R.id.native_ad_logo));
    }

    @Test
    public void aClickedNativeAdClosesWhenTheGameResumes() throws Exception {
        start();
        cloud("{\"num_intersshow_newuser\":0}");
        awaitIdle(AdInstType.NativeInters);
        HelperInterface.showNativeAd("home");
        await("shown", () -> find(content(), NativeAdView.class) != null);
        // Clicking the call-to-action reports onAdClick under the Inters type.
        content().findViewById(R.id.native_ad_action).performClick();
        await("clicked", sent("onAdClick", "Inters"));
        // Leaving and returning closes the clicked ad, which is reported under the Native type.
        controller.pause().resume();
        await("closed", sent("onAdClose", "Native"));
        assertNull(find(content(), NativeAdView.class));
    }
}
