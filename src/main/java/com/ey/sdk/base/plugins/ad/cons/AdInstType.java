package com.ey.sdk.base.plugins.ad.cons;

/**
 * The ad slot kinds; getAdInstType prefixes their stored keys.
 */
public enum AdInstType {
    Banner("Banner"),
    NativeBanner("NativeBanner"),
    IntersVideo("IntersVideo"),
    NativeInters("NativeInters"),
    Reward("Reward"),
    Native("Native");

    private final String adInstType;

    AdInstType(String adInstType) {
        this.adInstType = adInstType;
    }

    public String getAdInstType() {
        return adInstType;
    }
}
