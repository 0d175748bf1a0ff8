package com.ey.sdk.base.plugins.ad;

import com.ey.sdk.base.listener.IAdInitListener;
import com.ey.sdk.base.plugins.IBPlugin;
import com.ey.sdk.base.plugins.ad.base.IBBaseAd;
import com.ey.sdk.base.plugins.ad.cons.AdInstType;

/**
 * An ad network plugin: reports its init and makes one ad adapter per slot.
 */
public abstract class IBAd extends IBPlugin {
    protected IAdInitListener adInitListener;

    public void setInitListener(IAdInitListener listener) {
        this.adInitListener = listener;
    }

    public abstract IBBaseAd getBaseAd(AdInstType type);

    /**
     * The adapter for a mediation channel; a plugin without channels makes its own.
     */
    public IBBaseAd getBaseAd(AdInstType type, String channel) {
        return getBaseAd(type);
    }
}
