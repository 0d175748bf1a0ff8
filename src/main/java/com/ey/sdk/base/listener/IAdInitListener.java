/*
 * Callback with a single boolean outcome of an initialization.
 */
package com.ey.sdk.base.listener;

public interface IAdInitListener {
    void onInitResult(boolean flag);
}
