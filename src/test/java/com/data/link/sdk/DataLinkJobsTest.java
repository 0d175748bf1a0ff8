/*
 * Runs DataLink's jobs end to end against a local HTTP server: the startup fetches of user id and
 * region, event storage and batched upload, user and common properties, fetch retries, clock sync,
 * event rules, name checks, and destroy followed by a new init. launch waits until DataLink is
 * ready with a user id and a region, then clears the recorded uploads. Tests drive the SDK through
 * HelperInterface or DataLink directly. They call drain to flush the event thread before reading
 * the sdk_event table or the stored user properties. tearDown resets the shared clock flags and
 * any pending upload failures.
 */
package com.data.link.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.Cursor;
import android.provider.Settings;

import com.daldazo.ASMRMakeupBeautySalon.AppTestSupport;
import com.dalrevex.sdk.cocos.helper.HelperInterface;
import com.data.link.sdk.base.DataLink;
import com.data.link.sdk.base.TimeSyncListener;
import com.data.link.sdk.internal.core.report.cache.TimeSyncTask;
import com.data.link.sdk.report.cache.AppConfigHolder;
import com.data.link.sdk.report.cache.ClockHolder;
import com.data.link.sdk.report.cache.ReportManager;
import com.data.link.sdk.report.cache.RuleSet;
import com.data.link.sdk.report.cache.StorageHolder;
import com.ey.sdk.report.datalink.DataLinkReport;

import localserver.DataLinkEndpoints;
import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * DataLink's jobs as the app runs them: the Application starts DataLinkReport from assets/log
 * (app id 1001, collector on the local server), the game calls HelperInterface.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLinkJobsTest {
    /**
     * Singleton for the whole class: destroy and a new init reuse this same object, so its fields
     * reflect whichever init ran last.
     */
    private final DataLink link = DataLink.getInstance();
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test in the class, and its hit counts carry over between tests.
        // That is why tests compare hit counts before and after an action rather than against
        // fixed values.
        LocalServer.start(LocalServer.DEFAULT_PORT);
    }

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.launch();
        // Ready alone is not enough: the user id and the region arrive from separate fetches, and
        // later assertions on stored keys need both.
        await(() -> link.ready && link.userState.userId > 0 && !link.userState.region.isEmpty());
        // Startup may already have uploaded something; clearing here makes upload counts in each
        // test start at zero.
        DataLinkEndpoints.uploads.clear();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
        // ClockHolder.instance is static and outlives the test, so the synced and cache-restored
        // flags set by the clock test would otherwise leak into the next test.
        ClockHolder.instance.serverSynced = false;
        ClockHolder.instance.cacheRestored = false;
        // Sets the pending upload failures back to zero, so failures queued by the upload test do
        // not reach later tests.
        DataLinkEndpoints.failNext(DataLinkEndpoints.UPLOAD, 0);
    }

    /**
     * Polls every 20 ms for up to 15 s of wall time and fails on timeout. The work happens on
     * background threads and on the server, so nothing needs idling here.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until every task queued on DataLink's event thread so far has run. */
    private void drain() throws Exception {
        // Blocking on an empty task's future returns once the tasks queued ahead of it have run.
        // get throws after 10 s instead of hanging the test.
        link.scheduler.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    private List<JSONObject> storedEvents() throws Exception {
        drain();
        List<JSONObject> events = new ArrayList<>();
        // Ordered by _id, so index 0 is the first stored row, as the tests index it.
        try (Cursor cursor = link.storage.dbHelper.getReadableDatabase()
                .query("sdk_event", new String[]{"event_body"}, null, null, null, null, "_id")) {
            while (cursor.moveToNext()) events.add(new JSONObject(cursor.getString(0)));
        }
        return events;
    }

    private void initReport(long appId) throws Exception {
        // Builds a fresh plugin each time, as the Application does at startup. An app id of 0 is
        // the invalid case the first test checks.
        new DataLinkReport().init(app, new JSONObject().put("DL_APP_ID", appId).put("APP_STORE", "google"));
    }

    private String userProp(String key) throws Exception {
        drain();
        // Reads the stored user properties through the SDK's own JSON builder. String.valueOf
        // turns a missing key, for which opt returns null, into "null", which
        // invalidNamesAreDropped asserts.
        return String.valueOf(ReportManager.buildUserPropsJson(link.storage.loadUserProperties()).opt(key));
    }

    @Test
    public void initFetchesUserIdAndCountryAndFailsOnBadAppId() throws Exception {
        ReportManager storage = link.storage;
        // Stored keys end in _1001, the app id, so another app id gets its own user id and region
        // keys, as the retry test shows with 1002.
        assertEquals(String.valueOf(link.userState.userId), storage.getData("__user_id_1001"));
        assertEquals("127.0.0.1", link.userState.ip);
        assertEquals(link.userState.region, storage.getData("__region_1001"));
        // The first session after the launch is 1; the new init below expects 2.
        assertEquals("1", storage.getData("__session_id_1001"));
        assertEquals("google", userProp("__first_app_store"));
        assertEquals("127.0.0.1", userProp("__first_user_ip"));
        int userIdRequests = DataLinkEndpoints.hits(DataLinkEndpoints.USER_ID);

        link.destroy();
        initReport(0);
        // An app id of 0 stops init before storage is created, leaving initialized false and
        // storage null.
        assertFalse(link.initialized.get());
        assertNull(link.storage);

        initReport(1001);
        await(() -> link.ready);
        assertEquals("2", link.storage.getData("__session_id_1001"));
        // the stored user id is used, not fetched again
        Thread.sleep(200);
        assertEquals(userIdRequests, DataLinkEndpoints.hits(DataLinkEndpoints.USER_ID));
    }

    @Test
    public void trackedEventsAreStoredUploadedAndKeptWhenUploadFails() throws Exception {
        HelperInterface.reportEvent("level_up", "{\"Level\":3}");
        JSONObject event = storedEvents().get(0);
        assertEquals("level_up", event.getString("en"));
        // Keys are lower-cased ("Level" becomes "level") and _s:1 is appended to the parameters.
        assertEquals("{\"level\":3,\"_s\":1}", event.getJSONObject("ep").toString());
        JSONObject up = event.getJSONObject("up");
        assertEquals(1001, up.getLong("__app_id"));
        assertEquals(link.userState.userId, up.getLong("__user_id"));

        // the 50th stored event starts an upload; the collector gets short keys and row ids
        for (int i = 1; i < 50; i++) HelperInterface.reportEvent(10, "level_up", "{\"level\":" + i + "}");
        // Also waits for canSend to be true again, so the send has finished and the rows have been
        // removed before they are counted.
        await(() -> DataLinkEndpoints.uploads.size() == 1 && link.storage.canSend.get());
        JSONArray batch = new JSONArray(DataLinkEndpoints.uploads.get(0));
        assertEquals(50, batch.length());
        JSONObject first = batch.getJSONObject(0);
        // Keys are shortened on upload: __app_id goes out as _a and __user_id as _c, and each
        // event gains eid and et.
        assertEquals(1001, first.getJSONObject("up").getLong("_a"));
        assertEquals(link.userState.userId, first.getJSONObject("up").getLong("_c"));
        assertTrue(first.has("eid") && first.has("et"));
        // A successful upload removes the sent rows from the table.
        assertEquals(0, storedEvents().size());

        // Makes the next 100 upload requests fail, so the upload started by the batch below fails.
        DataLinkEndpoints.failNext(DataLinkEndpoints.UPLOAD, 100);
        int attempts = DataLinkEndpoints.hits(DataLinkEndpoints.UPLOAD);
        for (int i = 0; i < 50; i++) HelperInterface.reportEvent("level_up", "{\"level\":" + i + "}");
        await(() -> DataLinkEndpoints.hits(DataLinkEndpoints.UPLOAD) > attempts && link.storage.canSend.get());
        // All 50 events stay stored, and the recorded uploads still hold only the earlier
        // successful batch.
        assertEquals(50, storedEvents().size());
        assertEquals(1, DataLinkEndpoints.uploads.size());
    }

    @Test
    public void userPropsSetAndSetOnceRideOnTheNextEvent() throws Exception {
        // Keys are lower-cased, so the next call overwrites this one: coins ends at 6, and no
        // Coins key exists.
        HelperInterface.setUserProperty("{\"Coins\":5}");
        HelperInterface.setUserProperty("{\"coins\":6}");
        // Set-once keeps the first value, so first_level stays 1 rather than 9.
        link.setUserPropsOnce(new JSONObject().put("first_level", 1));
        link.setUserPropsOnce(new JSONObject().put("first_level", 9));
        // Pending properties ride only on the next event: the first shop event carries coins and
        // first_level, and the second carries neither.
        HelperInterface.reportEvent("shop", "{}");
        HelperInterface.reportEvent("shop", "{}");
        // A later set reaches only the third event, and the once-set first_level does not come
        // back.
        HelperInterface.setUserProperty("{\"coins\":7}");
        HelperInterface.reportEvent("shop", "{}");

        List<JSONObject> events = storedEvents();
        JSONObject up = events.get(0).getJSONObject("up");
        assertEquals(6, up.getInt("coins"));
        assertFalse(up.has("Coins"));
        assertEquals(1, up.getInt("first_level"));
        assertFalse(events.get(1).getJSONObject("up").has("coins"));
        JSONObject third = events.get(2).getJSONObject("up");
        assertEquals(7, third.getInt("coins"));
        assertFalse(third.has("first_level"));
    }

    @Test
    public void commonPropertiesAreMergedAndKeptAcrossInits() throws Exception {
        // The ab objects are merged key by key rather than replaced, so ab ends as {x:1,y:2} while
        // ch stays "a".
        link.setCommonProperties(new JSONObject("{\"ab\":{\"x\":1},\"ch\":\"a\"}"));
        link.setCommonProperties(new JSONObject("{\"ab\":{\"y\":2}}"));
        // An event parameter overrides a common property of the same name, so ch is "b" in this
        // event only.
        HelperInterface.reportEvent("play", "{\"ch\":\"b\"}");
        assertEquals("{\"ch\":\"b\",\"ab\":{\"x\":1,\"y\":2},\"_s\":1}", storedEvents().get(0).getJSONObject("ep").toString());

        link.destroy();
        initReport(1001);
        await(() -> link.ready);
        // The merged common properties are restored on the next init without being set again.
        assertEquals("{\"ab\":{\"x\":1,\"y\":2},\"ch\":\"a\"}", link.commonProps.toString());
    }

    @Test
    public void userIdAndCountryFetchesAreRetriedUpToTheLimit() throws Exception {
        link.destroy();
        // One failure for each fetch: init must retry once and then succeed, leaving each retry
        // counter at 1.
        DataLinkEndpoints.failNext(DataLinkEndpoints.USER_ID, 1);
        DataLinkEndpoints.failNext(DataLinkEndpoints.COUNTRY, 1);
        initReport(1002);
        // The new app id 1002 has nothing stored under its keys, so init has to fetch both values.
        await(() -> link.storage != null && link.storage.hasDataKey("__user_id_1002") && link.storage.hasDataKey("__region_1002"));
        assertEquals(1, link.userIdRetryCount.get());
        assertEquals(1, link.regionRetryCount.get());
        drain();
        assertEquals(link.storage.getData("__user_id_1002"), String.valueOf(link.userState.userId));

        // past 10 failures no request is sent
        link.userIdRetryCount.set(11);
        link.regionRetryCount.set(11);
        int userIdRequests = DataLinkEndpoints.hits(DataLinkEndpoints.USER_ID);
        int countryRequests = DataLinkEndpoints.hits(DataLinkEndpoints.COUNTRY);
        link.fetchUserId();
        link.fetchCountry();
        Thread.sleep(300);
        assertEquals(userIdRequests, DataLinkEndpoints.hits(DataLinkEndpoints.USER_ID));
        assertEquals(countryRequests, DataLinkEndpoints.hits(DataLinkEndpoints.COUNTRY));
    }

    @Test
    public void clockSyncCountsActiveDaysAndIsCachedForTheBoot() throws Exception {
        // The boot count is set here so the test can check that it is copied into __boot_count.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 4);
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd HH:mm", Locale.US);
        // Noon leaves room on both sides: adding one hour stays on the same day, and adding
        // 86400000 ms lands on the next day.
        long monday = day.parse("20300304 12:00").getTime();
        new TimeSyncTask(new TimeSyncListener(link)).onSuccess(monday);
        // A second sync an hour later on the same day must not add an active day, so the count
        // stays at 1.
        new TimeSyncTask(new TimeSyncListener(link)).onSuccess(monday + 3600000);
        drain();
        assertEquals("1", link.storage.getData("__active_days_1001"));
        assertEquals("1", userProp("__active_days"));
        assertEquals("20300304", link.storage.getData("__first_start_every_day_1001"));
        assertEquals("4", link.storage.getData("__boot_count"));

        // One day later (86,400,000 ms) the count rises to 2, both in the stored user properties
        // and in userState.
        new TimeSyncTask(new TimeSyncListener(link)).onSuccess(monday + 86400000);
        drain();
        assertEquals("2", userProp("__active_days"));
        assertEquals(2, link.userState.activeDays);

        // the next start in this boot takes the cached clock before any sync
        link.destroy();
        // With serverSynced cleared, the new init must take its time from the cache written during
        // this boot, and now() then equals the last synced value exactly, monday + 86400000.
        ClockHolder.instance.serverSynced = false;
        initReport(1001);
        await(() -> link.ready);
        assertTrue(ClockHolder.instance.cacheRestored);
        assertEquals(monday + 86400000, ClockHolder.instance.now());
    }

    @Test
    public void eventRulesAndSwitchesDropEvents() throws Exception {
        // filter rule: drop level < 5; pass rule: only users in the fetched region
        link.userState.ruleSet = new RuleSet("{\"s\":\"Y\",\"l\":[[{\"k\":\"level\",\"t\":\"E\",\"o\":\"LT\",\"v\":[5]}]],"
                + "\"t\":[[{\"k\":\"__region\",\"t\":\"U\",\"o\":\"EQ\",\"v\":[\"" + link.userState.region + "\"]}]]}");
        // Level 3 matches the filter rule and is dropped. Level 7 passes the filter and matches
        // the region rule, so it is the only event expected to be stored.
        HelperInterface.reportEvent("stage", "{\"level\":3}");
        HelperInterface.reportEvent("stage", "{\"level\":7}");
        drain();
        // A pass rule on a region other than the fetched one drops level 8.
        link.userState.ruleSet = new RuleSet("{\"s\":\"Y\",\"t\":[[{\"k\":\"__region\",\"t\":\"U\",\"o\":\"EQ\",\"v\":[\"QQ\"]}]]}");
        HelperInterface.reportEvent("stage", "{\"level\":8}");
        drain();
        // With "s" set to N, level 9 is dropped as well.
        link.userState.ruleSet = new RuleSet("{\"s\":\"N\"}");
        HelperInterface.reportEvent("stage", "{\"level\":9}");
        drain();
        link.userState.ruleSet = null;
        // With no rule set, the disabled-events list alone drops level 10.
        link.userState.disabledEvents.add("stage");
        HelperInterface.reportEvent("stage", "{\"level\":10}");
        drain();
        // With the switch off, even an event that is not in the disabled list (other, level 11) is
        // dropped.
        link.userState.switchOn = false;
        HelperInterface.reportEvent("other", "{\"level\":11}");

        List<JSONObject> events = storedEvents();
        assertEquals(1, events.size());
        assertEquals(7, events.get(0).getJSONObject("ep").getInt("level"));
    }

    @Test
    public void invalidNamesAreDropped() throws Exception {
        // A name starting with a digit is dropped, and so is the next name of 51 characters
        // ("stage_" plus 45).
        HelperInterface.reportEvent("1stage", "{}");
        HelperInterface.reportEvent("stage_" + "x".repeat(45), "{}");
        // The reserved __ key and the hyphenated key are stripped from the parameters; the event
        // itself is kept with only ok_key.
        HelperInterface.reportEvent("stage", "{\"__app_id\":5,\"a-b\":1,\"ok_key\":2}");
        // User properties follow the same rules: the reserved __first_app_store keeps its SDK
        // value "google", and 2nd is never stored.
        HelperInterface.setUserProperty("{\"__first_app_store\":\"x\",\"2nd\":1}");

        List<JSONObject> events = storedEvents();
        assertEquals(1, events.size());
        assertEquals("{\"ok_key\":2,\"_s\":1}", events.get(0).getJSONObject("ep").toString());
        assertEquals("google", userProp("__first_app_store"));
        assertEquals("null", userProp("2nd"));
    }

    @Test
    public void destroyResetsStateAndQueuesEventsForTheNextInit() throws Exception {
        // Turning the switch off first checks that destroy puts AppConfigHolder's switch back on
        // and empties its region.
        link.userState.switchOn = false;
        link.destroy();
        assertFalse(link.ready);
        assertNull(link.storage);
        assertNull(StorageHolder.instance.dbHelper);
        assertTrue(link.scheduler.executor.isShutdown());
        assertTrue(AppConfigHolder.instance.switchOn);
        assertEquals("", AppConfigHolder.instance.region);

        // Reported while no SDK is running; the event is expected as the first stored row once the
        // next init completes.
        HelperInterface.reportEvent("before_init", "{}");
        initReport(1001);
        await(() -> link.ready);
        assertEquals("before_init", storedEvents().get(0).getString("en"));
    }
}
