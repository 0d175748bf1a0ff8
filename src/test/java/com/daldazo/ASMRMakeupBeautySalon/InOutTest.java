/*
 * Drives the launcher Activity through a background-and-return cycle under different cloud
 * settings and checks whether the SDK pushes the OnInOutResult call into the game's JavaScript.
 * setUp registers RecordingAd under "ad" before launching, so the ad plugin reports a successful
 * init without serving any ads. Each test applies native_inout_ctrl, runs goAwayAndBack, then
 * reads the last recorded JavaScript line that mentions OnInOutResult. tearDown resets the shared
 * support state so the next test launches fresh.
 */
package com.daldazo.ASMRMakeupBeautySalon;

import com.ey.sdk.base.ad.auto.core.NativeAdManager;
import com.ey.sdk.base.service.SDKManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class InOutTest {
    private ActivityController<CocosGameActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.register("ad", RecordingAd.class);
        controller = AppTestSupport.launch();
    }

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    /** App code reads the real clock, so the time away is real. */
    private void goAwayAndBack() throws InterruptedException {
        controller.pause().stop();
        Thread.sleep(20);
        controller.restart().resume();
        AppTestSupport.idle();
    }

    @Test
    public void returnFromBackgroundCallsTheGameWhenInOutIsOn() throws Exception {
        SDKManager.getInstance().applyCloudConfig(new JSONObject().put("native_inout_ctrl", "1;60;0"));
        goAwayAndBack();
        assertNull("not away long enough", AppTestSupport.lastJs("OnInOutResult"));

        // With the second field at 0 instead of 60, the same 20 ms absence is enough, and the
        // exact guarded call string is expected.
        SDKManager.getInstance().applyCloudConfig(new JSONObject().put("native_inout_ctrl", "1;0;0"));
        goAwayAndBack();
        assertEquals("window.OnInOutResult && window.OnInOutResult()", AppTestSupport.lastJs("OnInOutResult"));
    }

    @Test
    public void inOutStaysQuietWhenOffOrAtTheDailyLimit() throws Exception {
        // No native_inout_ctrl has been applied yet, and a return must not call the game.
        goAwayAndBack();
        assertNull(AppTestSupport.lastJs("OnInOutResult"));

        SDKManager.getInstance().applyCloudConfig(new JSONObject().put("native_inout_ctrl", "1;0;2"));
        // Two recorded shows against a third field of 2 are expected to keep the callback quiet,
        // even though the second field is 0.
        NativeAdManager.getInstance().increaseInoutShowNum();
        NativeAdManager.getInstance().increaseInoutShowNum();
        goAwayAndBack();
        assertNull(AppTestSupport.lastJs("OnInOutResult"));
    }
}
