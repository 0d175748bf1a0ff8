package com.ey.sdk.base.listener;

/**
 * Ad events as the game sees them, by ad type.
 */
public interface IAdListener {
    void onAdShow(String type);

    void onAdReady(String type);

    void onAdFailed(String type, String msg);

    void onAdClick(String type);

    void onAdClose(String type);

    void onAdReward(String type);
}
