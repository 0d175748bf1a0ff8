/*
 * Declares the remote config plugin's two calls: a request that reports to a listener, and a read
 * of one value by key.
 */
package com.ey.sdk.base.plugins.cloud;

import com.ey.sdk.base.listener.ICloudListener;
import com.ey.sdk.base.plugins.IBPlugin;

/**
 * A remote config plugin.
 */
public abstract class IBCloud extends IBPlugin {
    public abstract void reqCloudConfig(ICloudListener listener);

    public abstract String getCloudConfig(String key);
}
