/*
 * Robolectric tests that drive the Galdelia impute plugin the way the app starts it: through
 * PluginLoader and ImputeManager, against a local HTTP server whose address reaches the plugin
 * through a system property. Each test checks the server's received events (GET /events, filtered
 * to this install and one event name) and what the plugin stored through GaldeliaDatasource and
 * StoreUtils. restart and firstStart imitate a new process: endProcess waits for the event queue
 * to drain, detaches the profile manager and resets singletons, then configs are reloaded with
 * overridden params and the first plugins are started. The plugin sends on its own threads, so
 * results are polled with await, or with PluginRecords.waitFor where the main looper must run.
 */
package com.ey.sdk.impute.galdelia;

import android.app.Application;
import android.content.Context;

import com.daldazo.ASMRMakeupBeautySalon.AppTestSupport;
import com.daldazo.ASMRMakeupBeautySalon.CocosGameActivity;
import com.daldazo.ASMRMakeupBeautySalon.RecordingReport;
import com.ey.sdk.base.ad.auto.AdPluginHolder;
import com.ey.sdk.base.ad.auto.ImputeManager;
import com.ey.sdk.base.ad.auto.PluginLoader;
import com.ey.sdk.base.common.utils.StoreUtils;
import com.ey.sdk.base.plugins.ad.cons.AdType;
import com.ey.sdk.base.plugins.impute.IBImpute;
import com.ey.sdk.report.PluginRecords;
import com.galdelia.android.config.GaldeliaConsts;
import com.galdelia.android.store.GaldeliaDatasource;
import com.galdelia.android.userprofile.UserProfileData;
import com.galdelia.android.userprofile.UserProfileManager;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** GaldeliaImpute as the app starts it from assets/log, against the Galdelia endpoints of the local server. */
@RunWith(RobolectricTestRunner.class)
public class GaldeliaImputeTest {
    /**
     * Sent as the app_key query parameter when the events of this app are fetched from the server.
     */
    private static final String APP_KEY = "com.daldazo.ASMRMakeupBeautySalon";
    /**
     * Base URL fixed once per class; tearDown and the offline test put the property back to it.
     */
    private static String server;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A condition polled by await; it may throw, so HTTP requests and JSON parsing can run inside
     * it.
     */
    private interface Check {
        boolean ok() throws Exception;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        try {
            port = LocalServer.start(LocalServer.DEFAULT_PORT);
        } catch (BindException e) {
            // another program on this machine holds the default port
            port = LocalServer.start(0);
        }
        // With port 0 the OS picks a free port, so the URL is built from the port that start
        // returned, not from DEFAULT_PORT.
        server = "http://127.0.0.1:" + port;
        // The offline test shows this property decides where events are sent: pointed at a closed
        // port, they stay queued.
        System.setProperty(GaldeliaConsts.SERVER_URL_PROPERTY, server);
    }

    @Before
    public void setUp() throws Exception {
        // calls is static and outlives each test, so it is cleared before the recording report
        // plugin is registered again.
        RecordingReport.calls.clear();
        AppTestSupport.register("report", RecordingReport.class);
    }

    @After
    public void tearDown() throws Exception {
        // Restores what single tests change (server URL, settings, a zero session timeout) before
        // ending the process, so no test leaks into the next.
        System.setProperty(GaldeliaConsts.SERVER_URL_PROPERTY, server);
        PluginRecords.clearSettings();
        UserProfileManager.setSessionTimeoutMs(GaldeliaConsts.SESSION_TIMEOUT_MS);
        endProcess();
    }

    @Test
    public void startsWithTheAppAndSendsItsSession() throws Exception {
        AppTestSupport.launch();

        GaldeliaImpute impute = galdelia();
        assertNotNull(impute);
        assertNotNull(impute.galdeliaSdk);
        // After a start the stored flag reads 1; other tests store 3 before a deferred start and
        // see 2 after a rate draw that keeps the plugin off.
        assertEquals(1, StoreUtils.getInt(app, "IMPUTE_INIT_FLAG", 0));
        // session_start is sent asynchronously, so it is polled for rather than checked at once.
        await(() -> events("session_start").size() == 1);
        assertTrue(events("session_start").get(0).getJSONObject("metadata").has("session_count"));
    }

    @Test
    public void profileKeepsSessionsTimesAndRevenueAcrossRestarts() throws Exception {
        ActivityController<CocosGameActivity> controller = AppTestSupport.launch();
        // AdValue holds micros: 1_500_000 is 1.5 USD, kept in the profile under the network label
        // AdMob.
        ImputeManager.getInstance().reportData("admob", new AdValue(1_500_000, "USD"), 1L);
        // Keeps the first session alive long enough for the stored session time to reach the 60
        // checked at the end.
        Thread.sleep(60);
        // Backgrounding the activity makes the profile record last_background_time, which is
        // awaited as the sign the profile was saved.
        controller.pause().stop();
        await(() -> storedProfile().contains("last_background_time"));
        assertEquals(1, profile().getSessionCount());
        assertEquals(Collections.singletonMap("AdMob", 1.5), profile().getIlrdRevenueByNetwork());

        // With a zero timeout the next start counts as a new session, so the count goes from 1 to
        // 2.
        UserProfileManager.setSessionTimeoutMs(0);
        restart();
        AppTestSupport.launch();
        // 500_000 micros adds 0.5, so the total across both processes becomes 1.5 + 0.5 = 2.0.
        ImputeManager.getInstance().reportData("admob", new AdValue(500_000, "USD"), 2L);

        await(() -> profile().getTotalILRDRevenueUSD() == 2.0);
        UserProfileData profile = profile();
        assertEquals(2, profile.getSessionCount());
        assertTrue(profile.getTotalSessionTime() >= 60);
        assertEquals(profile.getTotalSessionTime(), profile.getLastSessionLength());
        assertNotNull(profile.getFirstSessionDate());
    }

    @Test
    public void attributionIsStoredAndSentAsUserProperties() throws Exception {
        // A click for this install lets the next attribution query find a source; only ad_network
        // and campaign_name reach userSet, and campaign_id is dropped.
        post("/click", "{\"ad_network\":\"adwords\",\"campaign_name\":\"spring_sale\",\"campaign_id\":\"42\"}");

        await(() -> RecordingReport.calls.contains("userSet {\"ad_network\":\"adwords\",\"campaign_name\":\"spring_sale\"}"));
        assertEquals("adwords", StoreUtils.getString(app, "USER_AD_SOURCE"));
        // The click was posted before the first query, so a single query found it.
        assertEquals(1, galdelia().queryCount);
        await(() -> galdelia().scheduler.isShutdown());

        restart();
        assertNotNull(galdelia().galdeliaSdk);
        // With USER_AD_SOURCE stored, the next start creates no query scheduler at all.
        assertNull("a stored source is not asked again", galdelia().scheduler);
    }

    @Test
    public void attributionIsAskedAtMostFiveTimes() throws Exception {
        GaldeliaImpute impute = galdelia();
        // No click is posted, so every query comes back empty; the scheduler stops after the
        // fifth, and the long timeout covers the spacing between queries.
        await(() -> impute.scheduler.isShutdown(), 35000);
        assertEquals(5, impute.queryCount);
        assertEquals("", StoreUtils.getString(app, "USER_AD_SOURCE"));
        assertFalse(RecordingReport.calls.toString().contains("userSet"));
    }

    @Test
    public void initDelayWaitsForTheCloudConfig() throws Exception {
        // With is_init_delay on a first start, the Application stage leaves the plugin unstarted.
        firstStart("is_init_delay", true);
        assertNull(galdelia());

        // The Remote Config template read at launch carries impute_rate 0, and with it the plugin
        // starts once the config arrives.
        PluginRecords.template("impute_rate", "0");
        AppTestSupport.launch();

        PluginRecords.waitFor(() -> galdelia() != null);
        assertNotNull(galdelia().galdeliaSdk);
        assertEquals(1, StoreUtils.getInt(app, "IMPUTE_INIT_FLAG", 0));
    }

    @Test
    public void storedAdCountStartsItAfterTheCountedShows() throws Exception {
        // Flag 3 with a stored ad count defers the start to ad shows: here a banner and a reward
        // leave it off, and the interstitial that follows starts it.
        StoreUtils.putInt(app, "IMPUTE_INIT_FLAG", 3);
        StoreUtils.putInt(app, "IMPUTE_AD_NUM", 2);
        restart();

        ImputeManager.getInstance().onAdShow(app, AdType.Banner.getAdType());
        ImputeManager.getInstance().onAdShow(app, AdType.Reward.getAdType());
        assertNull(galdelia());
        ImputeManager.getInstance().onAdShow(app, AdType.Inters.getAdType());

        assertNotNull(galdelia().galdeliaSdk);
        assertEquals(1, StoreUtils.getInt(app, "IMPUTE_INIT_FLAG", 0));
    }

    /** An impute plugin without is_init_delay: it starts at registration, whatever the stored flag. */
    public static class UndelayedImpute extends IBImpute {
        /**
         * Static so the test can count init calls made by ImputeManager; the test resets it to 0
         * before registering.
         */
        static int inits;

        @Override
        public void init(Context context, JSONObject params) {
            inits++;
        }
    }

    @Test
    public void aPluginStartedAtOnceLeavesTheDeferredOneToTheCountedShows() throws Exception {
        StoreUtils.putInt(app, "IMPUTE_INIT_FLAG", 3);
        StoreUtils.putInt(app, "IMPUTE_AD_NUM", 1);
        restart();
        UndelayedImpute.inits = 0;
        // The holder's params lack is_init_delay, so registration calls init at once, while the
        // stored flag still defers Galdelia.
        ImputeManager.getInstance().registerPlugin(app, AdPluginHolder.fromJson(new JSONObject()
                .put("type", "impute").put("name", "undelayed").put("className", UndelayedImpute.class.getName())));
        assertEquals(1, UndelayedImpute.inits);
        assertNull(galdelia());

        ImputeManager.getInstance().onAdShow(app, AdType.Inters.getAdType());

        assertNotNull(galdelia().galdeliaSdk);
        // The later ad show starts only the deferred plugin; the already started one is not
        // initialised again.
        assertEquals(1, UndelayedImpute.inits);
        // The active list now holds both plugins: the undelayed one and Galdelia.
        assertEquals(2, ImputeManager.getInstance().activePlugins.size());
    }

    @Test
    public void aRateDrawKeepsItOffOnLaterStarts() throws Exception {
        firstStart("is_init_delay", true);
        // With impute_rate 100 and ad_num_impute 3, the config draw stores flag 2 and no plugin
        // starts.
        PluginRecords.template("impute_rate", "100", "ad_num_impute", "3");
        AppTestSupport.launch();
        PluginRecords.waitFor(() -> StoreUtils.getInt(app, "IMPUTE_INIT_FLAG", 0) == 2);
        assertNull(galdelia());

        restart();
        // Flag 2 holds across processes, so a later start leaves the plugin off too.
        assertNull(galdelia());
    }

    @Test
    public void cloudRatioScalesAdMobRevenue() throws Exception {
        // The ratio scales AdMob revenue: 2_000_000 micros is 2.0 USD, and 2.0 × 0.35 = 0.7 is
        // both sent and added to the profile.
        PluginRecords.template("galdelia_report_ratio", "0.35");
        AppTestSupport.launch();
        PluginRecords.waitFor(() -> galdelia().reportRatio == 0.35);

        ImputeManager.getInstance().reportData("admob", new AdValue(2_000_000, "USD"), 1L);

        await(() -> events("ad_impression").size() == 1);
        assertEquals(0.7, events("ad_impression").get(0).getDouble("revenue"), 1e-9);
        await(() -> profile().getTotalILRDRevenueUSD() == 0.7);
    }

    @Test
    public void revenueIsRoutedByChannel() throws Exception {
        ImputeManager manager = ImputeManager.getInstance();
        manager.reportData("admob", new AdValue(1_500_000, "USD"), 1L);
        // AdMob revenue without the third argument is not sent, so its 9.0 never shows up in the
        // totals.
        manager.reportData("admob", new AdValue(9_000_000, "USD"), null);
        manager.reportData("max", new JSONObject().put("revenue", 0.25), null);
        manager.reportData("tradplus", Collections.singletonMap("revenue", 0.5), null);
        manager.reportData("topon", new JSONObject().put("revenue", 0.125), null);
        // Channel unity is not routed, and a plain string for max is not impression data, so only
        // four of the seven reports become events.
        manager.reportData("unity", new JSONObject().put("revenue", 8), null);
        manager.reportData("max", "not impression data", null);

        Map<String, Double> expected = new HashMap<>();
        expected.put("AdMob", 1.5);
        expected.put("AppLovin", 0.25);
        expected.put("TradPlus", 0.5);
        expected.put("TopOn", 0.125);
        await(() -> events("ad_impression").size() == 4);
        Map<String, Double> sent = new HashMap<>();
        // Keyed by network label, so each of the four routed channels must appear once with its
        // own revenue.
        for (JSONObject event : events("ad_impression")) {
            sent.put(event.getString("network"), event.getDouble("revenue"));
        }
        assertEquals(expected, sent);
        await(() -> expected.equals(profile().getIlrdRevenueByNetwork()));
    }

    @Test
    public void revenueIsDroppedWhenReportingIsOff() throws Exception {
        restart("is_report_revenue", false);
        ImputeManager.getInstance().reportData("admob", new AdValue(1_500_000, "USD"), 1L);
        // The marker is awaited as a sign that sending happened, after which any revenue event
        // would have had time to arrive.
        galdelia().onCustomEvent("marker", "");

        await(() -> events("marker").size() == 1);
        assertTrue(events("ad_impression").isEmpty());
    }

    @Test
    public void customEventsCarryTheFixedValueWhenTheyHaveParams() throws Exception {
        galdelia().onCustomEvent("level_up", "");
        galdelia().onCustomEvent("shop_open", "{\"tab\":2}");

        await(() -> events("level_up").size() == 1 && events("shop_open").size() == 1);
        // An event with empty params carries no value field; one with params carries a value of
        // 100.
        assertFalse(events("level_up").get(0).has("value"));
        assertEquals(100, events("shop_open").get(0).getDouble("value"), 0);
    }

    @Test
    public void eventsWaitInTheQueueWhileTheServerIsUnreachable() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket right away yields a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(GaldeliaConsts.SERVER_URL_PROPERTY, "http://127.0.0.1:" + closedPort);
        galdelia().onCustomEvent("offline_event", "");
        // Gives the failed send time to finish; the event stays in the persisted queue rather than
        // being lost.
        Thread.sleep(300);
        assertTrue(new GaldeliaDatasource(app).getEventQueue().toString().contains("offline_event"));

        System.setProperty(GaldeliaConsts.SERVER_URL_PROPERTY, server);
        galdelia().onCustomEvent("online_event", "");
        // Once the URL is restored, the next send delivers the queued event as well, and the queue
        // empties.
        await(() -> events("offline_event").size() == 1 && events("online_event").size() == 1);
        await(() -> new GaldeliaDatasource(app).getEventQueue().length() == 0);
    }

    @Test
    public void sessionsFollowTheActivityAfterADeferredStart() throws Exception {
        firstStart("is_init_delay", true);
        PluginRecords.template("impute_rate", "0");
        ActivityController<CocosGameActivity> controller = AppTestSupport.launch();
        PluginRecords.waitFor(() -> galdelia() != null);

        controller.pause().stop();
        await(() -> storedProfile().contains("last_background_time"));
        int sessions = profile().getSessionCount();
        // The first process of firstStart counted one session; this process counts a second one.
        assertEquals("the earlier process ended in the foreground; this one counts its own session", 2, sessions);
        controller.restart();
        await(() -> !storedProfile().contains("last_background_time"));
        assertEquals("back within the timeout, the session goes on", sessions, profile().getSessionCount());

        // Ending the session by hand makes the next return from the background count a new one,
        // even within the timeout.
        UserProfileManager.getInstance(app, new GaldeliaDatasource(app)).endSession();
        controller.stop();
        await(() -> storedProfile().contains("last_background_time"));
        controller.restart();
        await(() -> !storedProfile().contains("last_background_time"));
        assertEquals("after an ended session, the return starts a new one", sessions + 1, profile().getSessionCount());
    }

    // The app's process ends: its profile manager stops following the activities, singletons go.
    private void endProcess() throws Exception {
        // The queue is drained first, so no event from this process is sent during a later test.
        await(() -> new GaldeliaDatasource(app).getEventQueue().length() == 0);
        // The profile manager singleton is private, so reflection reaches it; it is unregistered
        // because the Application object survives the reset and would keep calling it.
        Field field = UserProfileManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        if (field.get(null) != null) {
            app.unregisterActivityLifecycleCallbacks((UserProfileManager) field.get(null));
        }
        AppTestSupport.reset();
    }

    // The first start of the app: no impute decision stored yet.
    private void firstStart(Object... galdeliaParams) throws Exception {
        // Flag 0 leaves no stored impute decision, so the next Application stage decides afresh.
        StoreUtils.putInt(app, "IMPUTE_INIT_FLAG", 0);
        restart(galdeliaParams);
    }

    // A new start of the app's process: the Application stage from assets/log, with these Galdelia params changed.
    private void restart(Object... galdeliaParams) throws Exception {
        endProcess();
        AppTestSupport.register("report", RecordingReport.class);
        PluginLoader loader = PluginLoader.getInstance();
        loader.loadPluginConfigs(app);
        // pluginConfigs is untyped, hence the casts; galdeliaParams is read as key, value pairs
        // put over the loaded params.
        for (Object holder : loader.pluginConfigs) {
            if ("galdelia".equals(((AdPluginHolder) holder).getName())) {
                for (int i = 0; i < galdeliaParams.length; i += 2) {
                    ((AdPluginHolder) holder).getParams().put((String) galdeliaParams[i], galdeliaParams[i + 1]);
                }
            }
        }
        // Runs the Application stage that a real process start would run, with the changed params.
        loader.initFirstPlugins(app);
    }

    /**
     * Returns the first active GaldeliaImpute, or null while the plugin is not started.
     */
    private static GaldeliaImpute galdelia() {
        for (Object plugin : ImputeManager.getInstance().activePlugins) {
            if (plugin instanceof GaldeliaImpute) return (GaldeliaImpute) plugin;
        }
        return null;
    }

    private String storedProfile() {
        // String.valueOf turns a missing profile into "null", so contains checks on it return
        // false instead of throwing.
        return String.valueOf(new GaldeliaDatasource(app).getUserProfileData());
    }

    private UserProfileData profile() {
        return UserProfileData.fromJson(new GaldeliaDatasource(app).getUserProfileData());
    }

    /** The events of this install with this name that the server received. */
    private List<JSONObject> events(String name) throws Exception {
        // The server returns every event for the app key; the install id filter drops events from
        // other installs.
        JSONArray all = new JSONArray(request("GET", "/events?app_key=" + APP_KEY, null));
        String installId = new GaldeliaDatasource(app).getInstallId();
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject event = all.getJSONObject(i);
            if (installId.equals(event.getString("install_id")) && name.equals(event.getString("name"))) found.add(event);
        }
        return found;
    }

    private static void post(String path, String body) throws Exception {
        request("POST", path, body);
    }

    private static String request(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // A status other than 200 fails the test here, before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    private static void await(Check check) throws Exception {
        await(check, 8000);
    }

    /**
     * Polls by wall clock in 25 ms steps and never runs the main looper; PluginRecords.waitFor is
     * used where main-thread work must run.
     */
    private static void await(Check check, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(25);
        }
    }
}
