/*
 * Declares what PadManager calls on an asset pack plugin: setup from a context and JSON
 * parameters, a result listener, and per-pack actions by name.
 */
package com.ey.sdk.base.ad.auto;

import android.content.Context;

import com.ey.sdk.base.listener.IPadListener;

import org.json.JSONObject;

/**
 * An asset pack delivery plugin, run by PadManager.
 */
public interface IPadPlugin {
    void init(Context context, JSONObject params);

    void setPadListener(IPadListener listener);

    void requestAssetDelivery(String name);

    String getAssetPath(String name);

    void removePack(String name);

    void cancelPack(String name);
}
