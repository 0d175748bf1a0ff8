package com.daldazo.ASMRMakeupBeautySalon;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.ey.sdk.base.ad.auto.AdPluginHolder;
import com.ey.sdk.base.ad.auto.ReportManager;
import com.ey.sdk.base.common.utils.StoreUtils;
import com.ey.sdk.base.service.SDKManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void recordReports() throws Exception {
        RecordingReport.events.clear();
        ReportManager.getInstance().initPlugin(RuntimeEnvironment.getApplication(),
                AdPluginHolder.fromJson(new JSONObject("{\"type\":\"report\",\"name\":\"rec\",\"className\":\"" + RecordingReport.class.getName() + "\"}")));
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    @Test
    public void startInitsSdkAndCountsTheFirstLoginDay() {
        CocosGameActivity activity = AppTestSupport.launch().get();
        Context context = RuntimeEnvironment.getApplication();

        assertSame(activity, SDKManager.getInstance().getMainActivity());
        assertEquals(1, StoreUtils.getInt(context, "USER_LOGIN_DAY", 0));
        assertTrue(RecordingReport.events.contains("game_event_loginday0 {\"login_day\":1}"));
    }
}
