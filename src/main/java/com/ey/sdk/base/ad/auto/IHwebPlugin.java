package com.ey.sdk.base.ad.auto;

import android.content.Context;

import com.ey.sdk.base.listener.IHwebListener;

import org.json.JSONObject;

/**
 * A web popup plugin, HwebManager's fallback when no interstitial is ready.
 */
public interface IHwebPlugin {
    void init(Context context, JSONObject params);

    void setHwebListener(IHwebListener listener);

    boolean isCanShow();

    void showWeb();
}
