package com.daldazo.ASMRMakeupBeautySalon;

import android.content.Context;

import com.ey.sdk.base.plugins.ad.IBAd;
import com.ey.sdk.base.plugins.ad.base.IBBaseAd;
import com.ey.sdk.base.plugins.ad.cons.AdInstType;

import org.json.JSONObject;

/** An ad plugin for the tests that reports its init and has no ads. */
public class RecordingAd extends IBAd {
    @Override
    public void init(Context context, JSONObject params) {
        adInitListener.onInitResult(true);
    }

    @Override
    public IBBaseAd getBaseAd(AdInstType type) {
        return null;
    }
}
