/* Stand-in for the Google Mobile Ads next-gen SDK's NativeAd: a loaded native ad's assets and events. */
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.Image;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

public final class NativeAd {
    public enum NativeAdType {
        NATIVE
    }

    private final ResponseInfo responseInfo;
    private final Image icon;
    private final String headline, body, callToAction;
    private final Double starRating;
    private final MediaContent mediaContent;
    private NativeAdEventCallback adEventCallback;
    private boolean destroyed;

    /** An ad with the assets the stand-in's hooks hold now. */
    public NativeAd(ResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
        icon = MobileAds.icon ? new Image(new ColorDrawable(Color.rgb(251, 188, 5))) : null;
        headline = MobileAds.headline;
        body = MobileAds.body;
        callToAction = MobileAds.callToAction;
        starRating = MobileAds.starRating;
        mediaContent = new MediaContent(MobileAds.aspectRatio, MobileAds.video);
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public Image getIcon() {
        return icon;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public Double getStarRating() {
        return starRating;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public void setAdEventCallback(NativeAdEventCallback adEventCallback) {
        this.adEventCallback = adEventCallback;
    }

    NativeAdEventCallback getAdEventCallback() {
        return destroyed ? null : adEventCallback;
    }

    /**
     * Unlike the SDK, which frees the ad's resources, this only sets a flag that makes
     * getAdEventCallback return null, so later events go nowhere.
     */
    public void destroy() {
        destroyed = true;
    }
}
