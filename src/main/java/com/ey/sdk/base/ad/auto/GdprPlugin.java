package com.ey.sdk.base.ad.auto;

import android.content.Context;

import org.json.JSONObject;

/**
 * A privacy consent plugin, run by GdprManager.
 */
public interface GdprPlugin {
    void init(Context context, JSONObject params);

    boolean isEURegion();

    void showPrivacyOption();
}
