/*
 * Robolectric tests that drive the remote-config path end to end. PluginRecords.template sets the
 * values the fetch will return, AppTestSupport.launch starts the app, and
 * HelperInterface.reqRemoteConfig asks for a fetch whose JSON reaches the game as an
 * OnRemoteResult call, which remoteResult reads back. Other tests check what the fetched values
 * leave behind in SDKManager and StoreUtils, how ReferrerHelper classifies install referrers, and
 * what the game gets when there is no template or the fetch fails. tearDown clears the settings
 * and resets the app, so templates and app state from one test never reach the next.
 */
package com.ey.sdk.cloud.firebase;

import android.content.Context;

import com.dalrevex.sdk.cocos.helper.HelperInterface;
import com.daldazo.ASMRMakeupBeautySalon.AppTestSupport;
import com.ey.sdk.base.common.utils.StoreUtils;
import com.ey.sdk.base.service.SDKManager;
import com.ey.sdk.install.ReferrerHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.ey.sdk.report.PluginRecords.clearSettings;
import static com.ey.sdk.report.PluginRecords.firebase;
import static com.ey.sdk.report.PluginRecords.remoteResult;
import static com.ey.sdk.report.PluginRecords.template;
import static com.ey.sdk.report.PluginRecords.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirebaseCloudTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        clearSettings();
        AppTestSupport.reset();
    }

    @Test
    public void reqRemoteConfigHandsTheGameTheFetchedValues() throws Exception {
        // template takes alternating key and value arguments. The promote_data and Direct_sold
        // keys are set here so that the assertions below can show they are left out of what the
        // game receives.
        template("level_cfg", "{\"speed\":2}", "shop_items", "[1,2]", "promote_data", "x",
                "Direct_sold_resources", "y", "Direct_sold_control", "z", "bonus", "5");
        AppTestSupport.launch();
        HelperInterface.reqRemoteConfig();
        // The fetch completes asynchronously, so the test polls until the game callback has been
        // recorded before reading the result.
        waitFor(() -> AppTestSupport.lastJs("OnRemoteResult") != null);

        JSONObject result = remoteResult();
        assertEquals(2, result.getJSONObject("level_cfg").getInt("speed"));
        assertEquals(2, result.getJSONArray("shop_items").length());
        assertEquals("5", result.getString("bonus"));
        // ad_native_inters_style is not in the template, yet it appears with "3;1;1;0", so the
        // game's result holds default values merged with the fetched ones.
        assertEquals("3;1;1;0", result.getString("ad_native_inters_style"));
        assertFalse(result.has("promote_data") || result.has("Direct_sold_resources") || result.has("Direct_sold_control"));
        assertEquals("5", HelperInterface.getRemoteConfig("bonus"));
        // A key that is absent from the config yields an empty string, not null.
        assertEquals("", HelperInterface.getRemoteConfig("no_such_key"));
        assertEquals(result.toString(), HelperInterface.getAllRemoteConfig());
    }

    @Test
    public void cloudConfigReachesTheSdkManagersParsers() throws Exception {
        template("event_country", "BR;MX", "ad_close_style", "2", "ad_native_inters_style", "5;1;1;0");
        AppTestSupport.launch();
        // No reqRemoteConfig call is made here: launching alone fetches the config, and waiting on
        // adCloseStyle shows that the SDK manager's parsers have run.
        waitFor(() -> "2".equals(SDKManager.getInstance().adCloseStyle));

        // The event_country value "BR;MX" is stored lowercased, as "br;mx", under
        // REPORT_COUNTRIES.
        assertEquals("br;mx", StoreUtils.getString(context, "REPORT_COUNTRIES"));
        assertEquals("5;1;1;0", StoreUtils.getString(context, "AD_NATIVE_INTERS_STYLE"));
    }

    @Test
    public void installSourceFromThePlayStoreGoesIntoTheFetch() throws Exception {
        // These system properties configure the install referrer reply. An OK response with
        // utm_medium=organic should surface as "organic" in fb_user_refurl.
        System.setProperty("stubs.installreferrer.response", "OK");
        System.setProperty("stubs.installreferrer.referrer", "utm_source=google-play&utm_medium=organic");
        template("bonus", "5");
        AppTestSupport.launch();
        HelperInterface.reqRemoteConfig();
        waitFor(() -> AppTestSupport.lastJs("OnRemoteResult") != null);

        assertEquals("organic", remoteResult().getString("fb_user_refurl"));
    }

    @Test
    public void aNullConfigStillFetches() throws Exception {
        template("bonus", "5");
        AppTestSupport.launch();
        FirebaseCloud cloud = new FirebaseCloud();
        // FirebaseCloud is built and started directly with a null config, and fetchDone is polled
        // in place of a game callback.
        cloud.init(context, null);
        cloud.onCreate(null);
        waitFor(() -> cloud.fetchDone);

        assertEquals("5", cloud.getCloudConfig("bonus"));
    }

    @Test
    public void referrersCountAsOrganicOnlyWithoutPaidMarks() {
        ReferrerHelper helper = new ReferrerHelper(context);
        assertTrue(helper.isOrganicReferrer(null));
        assertTrue(helper.isOrganicReferrer(""));
        assertTrue(helper.isOrganicReferrer("utm_source=google-play&utm_medium=organic"));
        // "(not%20set)" source and medium still count as organic. A gclid, or any utm_source other
        // than google-play in these cases, marks the referrer as paid.
        assertTrue(helper.isOrganicReferrer("utm_source=(not%20set)&utm_medium=(not%20set)"));
        assertFalse(helper.isOrganicReferrer("gclid=abc"));
        assertFalse(helper.isOrganicReferrer("utm_source=facebook_ads"));
        assertFalse(helper.isOrganicReferrer("utm_source=test_source"));
    }

    @Test
    public void withoutTemplateTheFetchFailsAndTheDefaultsAnswerWithTheReferrerError() throws Exception {
        // With no template the fetch fails, yet the game is still answered from defaults.
        // fb_user_refurl then carries "error".
        AppTestSupport.launch();
        HelperInterface.reqRemoteConfig();
        waitFor(() -> AppTestSupport.lastJs("OnRemoteResult") != null);

        JSONObject result = remoteResult();
        assertEquals("error", result.getString("fb_user_refurl"));
        assertEquals("3;1;1;0", result.getString("ad_native_inters_style"));
        assertEquals(2, result.getInt("num_intersshow_newuser"));
    }

    @Test
    public void aFailedFetchAnswersFromTheLastFetchedValues() throws Exception {
        // A cached FIREBASE_REMOTE value is returned exactly as stored when the fetch fails. The
        // equality check shows no defaults are merged into it, unlike the no-template case above.
        StoreUtils.putString(context, "FIREBASE_REMOTE", "{\"bonus\":\"7\"}");
        AppTestSupport.launch();
        HelperInterface.reqRemoteConfig();
        waitFor(() -> AppTestSupport.lastJs("OnRemoteResult") != null);

        assertEquals("{\"bonus\":\"7\"}", remoteResult().toString());
    }

    @Test
    public void aStoreCampaignRefetchesTheConfigForTheSdk() throws Exception {
        template("ad_close_style", "2");
        AppTestSupport.launch();
        waitFor(() -> "2".equals(SDKManager.getInstance().adCloseStyle));

        template("ad_close_style", "4");
        // A campaign name starting with Store_ triggers a second fetch, which picks up the new
        // ad_close_style of 4. It also logs att_campaign_name with type "store".
        HelperInterface.setUserProperty("{\"campaign_name\":\"Store_spring\"}");
        waitFor(() -> "4".equals(SDKManager.getInstance().adCloseStyle));
        assertEquals("store", firebase("att_campaign_name").get(0).getJSONObject("params").getString("type"));
    }
}
