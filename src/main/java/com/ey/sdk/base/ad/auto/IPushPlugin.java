package com.ey.sdk.base.ad.auto;

import android.content.Context;

import org.json.JSONObject;

/**
 * A push plugin, run by PushManager.
 */
public interface IPushPlugin {
    void init(Context context, JSONObject params);

    boolean isPushPermission();

    void openPush();

    void pushMessage(String msg);
}
