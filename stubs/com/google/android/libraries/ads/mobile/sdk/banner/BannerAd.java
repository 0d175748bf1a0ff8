/* Stand-in for the Google Mobile Ads next-gen SDK's BannerAd: a loaded banner and its callbacks. */
package com.google.android.libraries.ads.mobile.sdk.banner;

import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

/**
 * No refresh ever happens in this stub, so the stored refresh callback is never called, unlike the
 * SDK, which calls it when a banner refreshes.
 */
public final class BannerAd {
    private final ResponseInfo responseInfo;
    private BannerAdEventCallback adEventCallback;
    private BannerAdRefreshCallback refreshCallback;

    public BannerAd(ResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setAdEventCallback(BannerAdEventCallback adEventCallback) {
        this.adEventCallback = adEventCallback;
    }

    public BannerAdEventCallback getAdEventCallback() {
        return adEventCallback;
    }

    public void setBannerAdRefreshCallback(BannerAdRefreshCallback refreshCallback) {
        this.refreshCallback = refreshCallback;
    }
}
