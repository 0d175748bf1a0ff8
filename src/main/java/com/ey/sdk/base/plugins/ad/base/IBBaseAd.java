/*
 * Holds the shared state of one ad slot: the activity from onCreate, the listener, and the
 * loading, ready, revenue and ad info values that subclasses set and the getters return. load and
 * show are the only abstract calls, and every other hook does nothing unless overridden.
 */
package com.ey.sdk.base.plugins.ad.base;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ey.sdk.base.listener.ITargetListener;

import org.json.JSONObject;

/**
 * One ad slot of an ad network plugin. Its container is set while the ad is on screen.
 */
public abstract class IBBaseAd {
    protected Activity mActivity;
    protected ViewGroup mContainer;
    protected ITargetListener targetListener;
    protected String adPosId;
    /**
     * These are volatile so that a load finishing on another thread is seen by callers of isReady
     * and isLoading.
     */
    protected volatile boolean loading;
    protected volatile boolean ready;
    protected double revenue;
    /**
     * It starts as an empty object, so getAdInfo returns "{}" until a subclass adds fields.
     */
    protected JSONObject adInfoJson = new JSONObject();

    public void init(Context context, JSONObject params) {
    }

    public void onCreate(Activity activity) {
        this.mActivity = activity;
    }

    public void setAdListener(ITargetListener listener) {
        this.targetListener = listener;
    }

    public abstract void load(String posId);

    public abstract void show();

    public void hide() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isLoading() {
        return loading;
    }

    public double getRevenue() {
        return revenue;
    }

    public View getContainer() {
        return mContainer;
    }

    public String getAdInfo() {
        return adInfoJson.toString();
    }
}
