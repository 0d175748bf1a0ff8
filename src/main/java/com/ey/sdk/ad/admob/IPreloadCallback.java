/*
 * Receives the outcome of a preload: success with response info, or failure with null.
 */
package com.ey.sdk.ad.admob;

import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

public interface IPreloadCallback {
    void onResult(boolean ok, ResponseInfo responseInfo);
}
