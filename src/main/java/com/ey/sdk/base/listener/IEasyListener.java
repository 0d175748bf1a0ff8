package com.ey.sdk.base.listener;

import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.model.UserInfo;

/**
 * The SDK's results for the game: pay, queries, login, asset packs, snapshots and the in-out return.
 */
public interface IEasyListener {
    void onPaySuccess(EasyOrder order);

    void onPayFailed(EasyOrder order);

    void onQueryResult(String type, boolean isSucc);

    void onLoginResult(UserInfo userInfo);

    void onPadResult(String type, String code);

    void onSnapshotResult(String type, String code, String result);

    void onInOutResult(String reason);
}
