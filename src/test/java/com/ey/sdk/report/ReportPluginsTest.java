/*
 * Robolectric tests of the Firebase and Eas report plugins as the app starts them, through
 * HelperInterface and ReportManager. The plugins record what they send as JSON lines in the app's
 * files dir, and PluginRecords reads those lines back by event or property name. Settings such as
 * a Remote Config template go in through system properties, which tearDown clears along with
 * resetting the app. Eas finishes its init on another thread, so tests wait for isReady or for its
 * output before asserting.
 */
package com.ey.sdk.report;

import android.content.Context;

import com.dalrevex.sdk.cocos.helper.HelperInterface;
import com.daldazo.ASMRMakeupBeautySalon.AppTestSupport;
import com.ey.sdk.base.ad.auto.ReportManager;
import com.ey.sdk.base.common.utils.StoreUtils;
import com.ey.sdk.base.service.SDKManager;
import com.ey.sdk.report.eas.EasReport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static com.ey.sdk.report.PluginRecords.clearSettings;
import static com.ey.sdk.report.PluginRecords.eas;
import static com.ey.sdk.report.PluginRecords.firebase;
import static com.ey.sdk.report.PluginRecords.lines;
import static com.ey.sdk.report.PluginRecords.template;
import static com.ey.sdk.report.PluginRecords.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReportPluginsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        clearSettings();
        AppTestSupport.reset();
    }

    /**
     * Finds the app's EasReport among ReportManager's plugins and fails the test if none is
     * registered.
     */
    private static EasReport easReport() {
        for (Object plugin : ReportManager.getInstance().plugins) {
            if (plugin instanceof EasReport) {
                return (EasReport) plugin;
            }
        }
        throw new AssertionError("no EasReport");
    }

    @Test
    public void reportEventReachesFirebaseTypedAndEasWithLowerCaseKeys() throws Exception {
        AppTestSupport.launch();
        // Keys in mixed case show the split: Firebase keeps "Level" with its number type, and Eas
        // gets the lowercase "level".
        HelperInterface.reportEvent("level_end", "{\"Level\":3,\"Name\":\"forest\",\"Score\":1.5}");
        // The test waits on Eas because it sends from its own thread once ready; Firebase has
        // written the event by then.
        waitFor(() -> !eas("level_end").isEmpty());

        JSONObject params = firebase("level_end").get(0).getJSONObject("params");
        assertEquals(3, params.get("Level"));
        assertEquals(1.5, params.get("Score"));
        assertEquals("forest", params.get("Name"));
        JSONObject props = eas("level_end").get(0).getJSONObject("props");
        assertEquals(3, props.get("level"));
        assertEquals("forest", props.get("name"));
    }

    @Test
    public void easQueuesEventsUntilItsInitFinishes() throws Exception {
        // A fresh EasReport, apart from the app's own, so tracking before its init finishes can be
        // seen to queue.
        EasReport report = new EasReport();
        report.init(context, new JSONObject());
        report.track(10, "queued_event", new JSONObject().put("n", 1));
        assertTrue(eas("queued_event").isEmpty());

        waitFor(() -> report.isReady);
        assertEquals(1, eas("queued_event").size());
    }

    @Test
    public void easDropsLoginDaysAndEventsOutsideTheReportCountries() throws Exception {
        // The template limits report countries to br while the device country resolves to us, so
        // Eas drops events that Firebase still gets.
        template("event_country", "br");
        AppTestSupport.launch();
        waitFor(() -> easReport().isReady && "us".equals(SDKManager.getInstance().countryCode)
                && "br".equals(StoreUtils.getString(context, "REPORT_COUNTRIES")));
        HelperInterface.reportEvent("level_end", "{\"level\":1}");

        assertFalse(firebase("game_event_loginday0").isEmpty());
        assertTrue(eas("game_event_loginday0").isEmpty());
        assertFalse(firebase("level_end").isEmpty());
        assertTrue(eas("level_end").isEmpty());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void easRegionSetsTheCountryCode() throws Exception {
        AppTestSupport.launch();
        waitFor(() -> SDKManager.getInstance().isCountryFlag(context));

        assertEquals("fr", SDKManager.getInstance().getCountryCode(context));
    }

    @Test
    public void adRevenueIsReportedFromAFifthOfACentAndCarriedBelowIt() throws Exception {
        AppTestSupport.launch();
        // Worked case: 0.003 alone is not reported and is kept in FR_REVENUE; a second 0.003
        // brings the carried amount to 0.006, which is reported, and the carry goes back to 0.
        JSONObject revenue = new JSONObject().put("ad_action", "revenue").put("ad_revenue", 0.003)
                .put("ad_plug_name", "admob").put("ad_display_name", "Inters");
        ReportManager.getInstance().track(10, "sdk_ad", revenue);
        assertTrue(firebase("Ad_Impression_Revenue").isEmpty());
        assertEquals(0.003, StoreUtils.getFloat(context, "FR_REVENUE", 0f), 1e-6);

        ReportManager.getInstance().track(10, "sdk_ad", revenue);
        List<JSONObject> reported = firebase("Ad_Impression_Revenue");
        assertEquals(1, reported.size());
        JSONObject params = reported.get(0).getJSONObject("params");
        assertEquals(0.006, params.getDouble("value"), 1e-6);
        assertEquals("USD", params.getString("currency"));
        assertEquals("admob", params.getString("ad_platform"));
        assertEquals(0f, StoreUtils.getFloat(context, "FR_REVENUE", 1f), 0);
        // The 0.006 total also fires ad_revenue_005 once with value 0.005, but not ad_revenue_008.
        assertEquals(1, firebase("ad_revenue_005").size());
        assertEquals(0.005, firebase("ad_revenue_005").get(0).getJSONObject("params").getDouble("value"), 0);
        assertTrue(firebase("ad_revenue_008").isEmpty());
    }

    @Test
    public void setUserPropertyReachesFirebaseAndEasWithTheCampaignBucket() throws Exception {
        AppTestSupport.launch();
        // The campaign name vo-0412 falls in the video-only bucket; the empty value is not set as
        // a Firebase property, while Eas gets the whole JSON unchanged.
        HelperInterface.setUserProperty("{\"ad_network\":\"fb\",\"campaign_name\":\"vo-0412\",\"empty\":\"\"}");

        assertEquals("fb", lines("firebase_analytics.jsonl", "user_property", "ad_network").get(0).getString("value"));
        assertEquals("video-only", lines("firebase_analytics.jsonl", "user_property", "campaign_name").get(0).getString("value"));
        assertTrue(lines("firebase_analytics.jsonl", "user_property", "empty").isEmpty());
        assertEquals("video-only", firebase("att_campaign_name").get(0).getJSONObject("params").getString("type"));
        waitFor(() -> easReport().isReady);
        assertEquals(1, lines("eas_outbox.jsonl", "user_set", "{\"ad_network\":\"fb\",\"campaign_name\":\"vo-0412\",\"empty\":\"\"}").size());
    }

    @Test
    public void campaignNamesFallInStoreVideoOnlyOrOther() throws Exception {
        AppTestSupport.launch();
        // Worked buckets in order: STORE_1 gives store, vo_2 gives video-only, brand and the empty
        // name give other.
        for (String name : new String[]{"STORE_1", "vo_2", "brand", ""}) {
            HelperInterface.setUserProperty(new JSONObject().put("campaign_name", name).toString());
        }
        List<JSONObject> buckets = firebase("att_campaign_name");
        assertEquals(4, buckets.size());
        String[] expected = {"store", "video-only", "other", "other"};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i], buckets.get(i).getJSONObject("params").getString("type"));
        }
    }

    @Test
    public void getGaidGivesTheAdvertisingIdKeptForThisInstall() throws Exception {
        AppTestSupport.launch();
        // The advertising id is fetched off the main thread, so the test polls until getGaid
        // returns a non-empty value.
        waitFor(() -> !HelperInterface.getGaid().isEmpty());

        // getGaid must return the advertising_id kept in the stubs_gms preferences for this
        // install.
        assertEquals(context.getSharedPreferences("stubs_gms", Context.MODE_PRIVATE).getString("advertising_id", null),
                HelperInterface.getGaid());
    }
}
