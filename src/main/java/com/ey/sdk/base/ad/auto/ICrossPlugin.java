package com.ey.sdk.base.ad.auto;

import android.content.Context;

import org.json.JSONObject;

/**
 * A cross promotion plugin, run by CrossManager.
 */
public interface ICrossPlugin {
    void init(Context context, JSONObject params);

    String getCrossList(String bid, int n);

    void crossAction(String type, String bid, String uid, String jsonString);
}
