package com.ey.sdk.base.plugins.ad.cons;

/**
 * The ad types the game asks for; getAdType is the name the game is sent.
 */
public enum AdType {
    Splash("Splash"),
    Banner("Banner"),
    Inters("Inters"),
    Reward("Reward"),
    Native("Native"),
    Template("Template");

    private final String adType;

    AdType(String adType) {
        this.adType = adType;
    }

    public String getAdType() {
        return adType;
    }
}
