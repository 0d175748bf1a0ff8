/*
 * Carries the login result, pay success, pay failure with a message, and typed query results with
 * a success flag.
 */
package com.ey.sdk.base.listener;

import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.model.UserInfo;

/**
 * Results of a pay plugin, to PayManager.
 */
public interface IChannelListener {
    void onLoginResult(UserInfo userInfo);

    void onPaySuccess(EasyOrder order);

    void onPayFailed(EasyOrder order, String msg);

    void onQueryResult(String type, boolean flag);
}
