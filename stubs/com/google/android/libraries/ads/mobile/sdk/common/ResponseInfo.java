/* Stand-in for the Google Mobile Ads next-gen SDK's ResponseInfo: which ad source filled a load. */
package com.google.android.libraries.ads.mobile.sdk.common;

public final class ResponseInfo {
    private final AdSourceResponseInfo loadedAdSourceResponseInfo;

    public ResponseInfo(AdSourceResponseInfo loadedAdSourceResponseInfo) {
        this.loadedAdSourceResponseInfo = loadedAdSourceResponseInfo;
    }

    public AdSourceResponseInfo getLoadedAdSourceResponseInfo() {
        return loadedAdSourceResponseInfo;
    }
}
