package com.ey.sdk.base.listener;

/**
 * Events of one ad slot, from the ad plugin to its loader.
 */
public interface ITargetListener {
    void onAdReady();

    void onAdFailed(String msg);

    void onAdShow();

    void onAdClick();

    void onAdClose();

    void onAdReward();

    void onAdRevenue(Object value, Object extra);
}
