package com.ey.sdk.base.ad.auto;

import android.content.Context;

import org.json.JSONObject;

/**
 * A share plugin, run by SharePluginManager.
 */
public interface SharePlugin {
    void init(Context context, JSONObject params);

    void shareMessage(String message);
}
