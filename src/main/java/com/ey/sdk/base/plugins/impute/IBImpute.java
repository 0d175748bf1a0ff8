package com.ey.sdk.base.plugins.impute;

import com.ey.sdk.base.plugins.IBPlugin;

/**
 * An attribution plugin, given ad revenue and custom events.
 */
public abstract class IBImpute extends IBPlugin {
    public void onDataReport(String adInfo, Object revenueData, Object adData) {
    }

    public void onCustomEvent(String name, String value) {
    }
}
