/*
 * Tests the rules behind DataLink without starting the SDK. EventTimeFixer.fixEvents rewrites
 * stored events for upload, and RuleEvaluator matches filter rules. The upload test builds a
 * ReportManager and fills the shared AppConfig and ClockSource singletons by hand, since fixEvents
 * reads them, and tearDown puts both back. The rule tests wrap a list of rule groups in a RuleSet
 * and evaluate it against maps of event and user properties.
 */
package com.data.link.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import com.data.link.sdk.report.cache.AppConfig;
import com.data.link.sdk.report.cache.AppConfigHolder;
import com.data.link.sdk.report.cache.ClockHolder;
import com.data.link.sdk.report.cache.ClockSource;
import com.data.link.sdk.report.cache.DbHelper;
import com.data.link.sdk.report.cache.EventRecord;
import com.data.link.sdk.report.cache.EventTimeFixer;
import com.data.link.sdk.report.cache.ReportManager;
import com.data.link.sdk.report.cache.RuleEvaluator;
import com.data.link.sdk.report.cache.RuleSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The rules DataLink's jobs rest on: time fixing and key shortening at upload, and the event rules.
 * A plain Application, so the SDK does not start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataLinkRulesTest {

    @After
    public void tearDown() {
        // Both holders are static singletons, so every field a test sets is reset here. resetState
        // runs first because it reaches the storage through config.storage.
        ClockSource clock = ClockHolder.instance;
        clock.serverSynced = false;
        clock.cacheRestored = false;
        clock.delta = 0;
        AppConfig config = AppConfigHolder.instance;
        if (config.storage != null) config.storage.resetState();
        config.reset();
    }

    private static String utc(long millis) {
        // UTC with milliseconds, the et layout the fixer is expected to produce, so expected times
        // can be built from raw millis.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    @Test
    public void uploadFixesUnsyncedTimesFillsStateAndShortensKeys() throws Exception {
        // Advances the elapsed-realtime clock by 10 minutes, so that elapsed - 120000 and elapsed
        // - 60000 stay positive.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        long elapsed = SystemClock.elapsedRealtime();
        ReportManager storage = new ReportManager();
        storage.dbHelper = new DbHelper(RuntimeEnvironment.getApplication());
        // The first launch was 120000 ms (two minutes) before now in elapsed time; the fixer is
        // expected to turn it into the wall time trueNow - 120000.
        storage.putData("__first_elapsed_time", String.valueOf(elapsed - 120000));
        AppConfig config = AppConfigHolder.instance;
        config.storage = storage;
        config.appId = 42;
        config.userId = 77;
        config.region = "DE";
        config.ip = "10.0.0.2";
        config.activeDays = 5;
        ClockSource clock = ClockHolder.instance;
        long trueNow = 1_800_000_000_000L;
        // delta maps elapsed time to wall time, so that elapsed + delta = trueNow. An event at
        // elapsed - 60000 therefore gets et = trueNow - 60000.
        clock.delta = trueNow - elapsed;
        clock.serverSynced = true;

        // An unsynced start event with et at epoch 0, a time_elapsed one minute ago, and
        // placeholder user state that the fixer replaces from config.
        JSONObject start = new JSONObject().put("en", "app_start").put("et", utc(0)).put("time_elapsed", elapsed - 60000)
                .put("ep", new JSONObject().put("_s", 1))
                .put("up", new JSONObject().put("__app_id", 42).put("__user_id", 0).put("__region", "")
                        .put("__active_days", 1).put("__first_start_time", "0").put("time_status", 0).put("custom", "x"));
        // Synced at track time (status 2) or tracked before this boot: the time stays.
        JSONObject synced = new JSONObject().put("en", "level").put("et", "2026-01-01 00:00:00.000").put("time_elapsed", 5)
                .put("up", new JSONObject().put("__user_id", 9).put("time_status", 2));
        // time_elapsed is elapsed + 1, later than now, which marks an event from an earlier boot.
        JSONObject oldBoot = new JSONObject().put("en", "level").put("et", "2026-01-01 00:00:00.000")
                .put("time_elapsed", elapsed + 1).put("up", new JSONObject().put("time_status", 0));
        // Record 9 is not JSON and is expected to be skipped, so these 4 records yield 3 events.
        ArrayList<EventRecord> records = new ArrayList<>(Arrays.asList(new EventRecord(7, start.toString()),
                new EventRecord(8, synced.toString()), new EventRecord(9, "not json"), new EventRecord(10, oldBoot.toString())));

        JSONArray fixed = EventTimeFixer.fixEvents(records);

        assertEquals(3, fixed.length());
        JSONObject event = fixed.getJSONObject(0);
        assertEquals(7, event.getLong("eid"));
        // et is recomputed from time_elapsed as trueNow - 60000, and time_elapsed is then removed.
        assertEquals(utc(trueNow - 60000), event.getString("et"));
        assertFalse(event.has("time_elapsed"));
        JSONObject up = event.getJSONObject("up");
        // The user state gets shortened keys and values from config: user 77, region DE, 5 active
        // days, and the ip added as _W. The first start comes from the stored elapsed time, and
        // time_status rises to 3. sorted makes the comparison independent of key order.
        assertEquals("{\"_a\":42,\"_c\":77,\"_u\":\"DE\",\"_t\":5,\"_v\":\"" + utc(trueNow - 120000)
                + "\",\"time_status\":3,\"custom\":\"x\",\"_W\":\"10.0.0.2\"}", sorted(up, "_a", "_c", "_u", "_t", "_v", "time_status", "custom", "_W"));
        // The fixer also stores the derived first start time under the app-id key and in config.
        assertEquals(String.valueOf(trueNow - 120000), storage.getData("__first_start_time_42"));
        assertEquals(trueNow - 120000, config.firstStartTime);

        assertEquals("2026-01-01 00:00:00.000", fixed.getJSONObject(1).getString("et"));
        assertEquals(9, fixed.getJSONObject(1).getJSONObject("up").getLong("_c"));
        assertEquals("2026-01-01 00:00:00.000", fixed.getJSONObject(2).getString("et"));
        // The old-boot event keeps time_status 0 as well as its time.
        assertEquals(0, fixed.getJSONObject(2).getJSONObject("up").getInt("time_status"));
    }

    /**
     * Asserting the key count first makes an extra or missing key fail. The rebuilt object then
     * prints its keys in the given order.
     */
    private static String sorted(JSONObject json, String... keys) throws Exception {
        assertEquals(keys.length, json.length());
        JSONObject ordered = new JSONObject();
        for (String key : keys) ordered.put(key, json.get(key));
        return ordered.toString();
    }

    private static boolean matches(String rules, HashMap<String, Object> ep, HashMap<String, Object> up) throws Exception {
        // Wraps the groups in a RuleSet with s set to Y and the list under l, then evaluates its
        // filterRules.
        return RuleEvaluator.matchRules("filter", new RuleSet("{\"s\":\"Y\",\"l\":" + rules + "}").filterRules, ep, up);
    }

    @Test
    public void ruleGroupsAreOredAndConditionsAnded() throws Exception {
        HashMap<String, Object> ep = new HashMap<>();
        ep.put("level", 10);
        ep.put("mode", "hard");
        HashMap<String, Object> up = new HashMap<>();
        up.put("__region", "US");
        String levelAndRegion = "[{\"k\":\"level\",\"t\":\"E\",\"o\":\"GE\",\"v\":[9]},{\"k\":\"__region\",\"t\":\"U\",\"o\":\"EQ\",\"v\":[\"US\"]}]";
        // Conditions in one group are ANDed: level 10 >= 9 and region US both hold.
        assertTrue(matches("[" + levelAndRegion + "]", ep, up));
        up.put("__region", "DE");
        // Region DE fails one condition, so the only group fails.
        assertFalse(matches("[" + levelAndRegion + "]", ep, up));
        // Groups are ORed: the second group (mode IN easy, hard) matches even though the first
        // group fails.
        assertTrue(matches("[" + levelAndRegion + ",[{\"k\":\"mode\",\"t\":\"E\",\"o\":\"IN\",\"v\":[\"easy\",\"hard\"]}]]", ep, up));
        // An empty group list and a single empty group both match.
        assertTrue(matches("[]", ep, up));
        assertTrue(matches("[[]]", ep, up));
    }

    @Test
    public void ruleOperatorsCompareNumbersTextAndEmptiness() throws Exception {
        HashMap<String, Object> ep = new HashMap<>();
        ep.put("level", 10);
        ep.put("name", "abc");
        ep.put("blank", " ");
        HashMap<String, Object> up = new HashMap<>();
        String[][] cases = {
                // numbers compare as numbers, "10" > "9"
                {"{\"k\":\"level\",\"t\":\"E\",\"o\":\"GT\",\"v\":[\"9\"]}", "true"},
                {"{\"k\":\"level\",\"t\":\"E\",\"o\":\"BTN\",\"v\":[10,12]}", "true"},
                {"{\"k\":\"level\",\"t\":\"E\",\"o\":\"BTN\",\"v\":[11]}", "false"},
                // IN compares raw values: the string "10" is not the number 10
                {"{\"k\":\"level\",\"t\":\"E\",\"o\":\"IN\",\"v\":[\"10\"]}", "false"},
                {"{\"k\":\"level\",\"t\":\"E\",\"o\":\"NIN\",\"v\":[\"10\"]}", "true"},
                // text order when either side is not a number
                {"{\"k\":\"name\",\"t\":\"E\",\"o\":\"LT\",\"v\":[\"abd\"]}", "true"},
                {"{\"k\":\"blank\",\"t\":\"E\",\"o\":\"NL\"}", "true"},
                {"{\"k\":\"missing\",\"t\":\"E\",\"o\":\"NNL\"}", "false"},
                // a missing value is never equal, even to nothing
                {"{\"k\":\"missing\",\"t\":\"U\",\"o\":\"EQ\"}", "false"},
                {"{\"k\":\"missing\",\"t\":\"U\",\"o\":\"NE\"}", "true"},
                // an unknown operator counts as EQ
                {"{\"k\":\"level\",\"t\":\"E\",\"o\":\"??\",\"v\":[10]}", "true"},
        };
        // Each case becomes one group with one condition, and the case text serves as the failure
        // message.
        for (String[] c : cases) {
            assertEquals(c[0], Boolean.parseBoolean(c[1]), matches("[[" + c[0] + "]]", ep, up));
        }
    }
}
