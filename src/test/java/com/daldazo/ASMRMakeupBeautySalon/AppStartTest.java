/*
 * Robolectric tests of app start. Each launches the launcher Activity with a recording report
 * plugin registered, then checks the plugin list built from config, the stored country code, and
 * how the stored login-day counter advances and is reported. tearDown clears the SDK's static
 * state so each test starts fresh.
 */
package com.daldazo.ASMRMakeupBeautySalon;

import android.content.Context;

import com.ey.sdk.base.ad.auto.AdPluginHolder;
import com.ey.sdk.base.common.utils.StoreUtils;
import com.ey.sdk.base.service.SDKManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // calls is static, so it is cleared first; records from an earlier test could otherwise
        // satisfy the contains checks.
        RecordingReport.calls.clear();
        // Registered before launch so the plugin sees the SDK's init calls; it is the trailing
        // "report:test" in the expected plugin list.
        AppTestSupport.register("report", RecordingReport.class);
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    @Test
    public void startInitsSdkAndCountsTheFirstLoginDay() {
        // The stored region is what the SDK takes as its country code.
        StoreUtils.putString(context, "USER_REGION", "us");
        CocosGameActivity activity = AppTestSupport.launch().get();

        assertSame(activity, SDKManager.getInstance().getMainActivity());
        StringBuilder registered = new StringBuilder();
        for (AdPluginHolder holder : SDKManager.getInstance().plugins) {
            assertNotNull(holder.getClassName(), holder.getPlugin());
            registered.append(holder.getType()).append(':').append(holder.getName()).append(' ');
        }
        // The expected order is the config's entries in order, then the test plugin added in
        // setUp.
        assertEquals("every assets/log entry is built and registered, in order",
                "cloud:firebase report:firebase report:eas report:datalink impute:galdelia ad:admob pay:google report:test ",
                registered.toString());
        assertEquals("us", SDKManager.getInstance().countryCode);
        // With no stored day the first start counts day 1, and the event name carries the previous
        // count: loginday0 with login_day 1.
        assertEquals(1, StoreUtils.getInt(context, "USER_LOGIN_DAY", 0));
        assertTrue(RecordingReport.calls.contains("track game_event_loginday0 {\"login_day\":1}"));
        assertTrue("plugins get onCreate from initSDK", RecordingReport.calls.contains("onCreate"));
    }

    @Test
    public void loginDaysCountOncePerCalendarDayAndResetDailyCounters() {
        // Exactly one day ago lands on another calendar day, so this launch counts a new login day
        // and resets the daily NUM_INOUT_FLAG from 4 to 0.
        long yesterday = System.currentTimeMillis() - 24L * 3600 * 1000;
        StoreUtils.putInt(context, "USER_LOGIN_DAY", 3);
        StoreUtils.putLong(context, "USER_LAST_LOGIN_TIME", yesterday);
        StoreUtils.putInt(context, "NUM_INOUT_FLAG", 4);
        AppTestSupport.launch();

        assertEquals(4, StoreUtils.getInt(context, "USER_LOGIN_DAY", 0));
        assertEquals(0, StoreUtils.getInt(context, "NUM_INOUT_FLAG", -1));
        // The previous count 3 names the event, and the new count 4 is its login_day.
        assertTrue(RecordingReport.calls.contains("track game_event_loginday3 {\"login_day\":4}"));

        RecordingReport.calls.clear();
        // A second update on the same day leaves the count at 4 and sends no login-day event.
        SDKManager.getInstance().updateLoginDays();
        assertEquals(4, StoreUtils.getInt(context, "USER_LOGIN_DAY", 0));
        assertFalse(RecordingReport.calls.toString().contains("loginday"));
    }

    @Test
    public void loginDaysPastFifteenAreNotReported() {
        // From 15 the counter still rises to 16, but no login-day event is sent.
        StoreUtils.putInt(context, "USER_LOGIN_DAY", 15);
        AppTestSupport.launch();

        assertEquals(16, StoreUtils.getInt(context, "USER_LOGIN_DAY", 0));
        assertFalse(RecordingReport.calls.toString().contains("loginday"));
    }
}
