package com.ey.sdk.base.ad.auto;

import android.content.Context;

import org.json.JSONObject;

/**
 * An in-app update plugin, run by UpdateManager.
 */
public interface UpdatePlugin {
    void init(Context context, JSONObject params);

    String getUpdateInfo();

    void startUpdate();
}
