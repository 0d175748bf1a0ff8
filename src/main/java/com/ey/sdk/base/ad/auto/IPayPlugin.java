/*
 * Declares what PayManager calls on a login and pay plugin: setup from a context and JSON
 * parameters, login, purchases, and product and subscription queries, with results sent to the
 * given IChannelListener.
 */
package com.ey.sdk.base.ad.auto;

import android.content.Context;

import com.ey.sdk.base.listener.IChannelListener;
import com.ey.sdk.base.model.EasyOrder;

import org.json.JSONObject;

/**
 * A login and pay plugin, run by PayManager.
 */
public interface IPayPlugin {
    void init(Context context, JSONObject params);

    void setChannelListener(IChannelListener listener);

    void login();

    void pay(EasyOrder order);

    void queryProducts();

    void querySubStatus();

    String getProductInfo();

    String getAllSubInfo();

    void showReviewAlert();

    void startAppStore(String pkg);
}
