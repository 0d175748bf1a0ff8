package com.ey.sdk.base.plugins.report;

import com.ey.sdk.base.plugins.IBPlugin;

import org.json.JSONObject;

/**
 * An event report plugin. The user and super property calls do nothing unless it overrides them.
 */
public abstract class IBReport extends IBPlugin {
    public abstract void track(int channel, String eventName, JSONObject event);

    public void trackUserSet(String properties) {
    }

    public void trackUserAdd(String properties, int number) {
    }

    public void setSuperProperties(JSONObject properties) {
    }
}
