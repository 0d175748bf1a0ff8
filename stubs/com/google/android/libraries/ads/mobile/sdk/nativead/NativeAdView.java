/*
 * Stand-in for the Google Mobile Ads next-gen SDK's NativeAdView: the root of a native ad's layout.
 * A registered ad reports impression and paid (and plays its video); a click on any asset view
 * reports a click.
 */
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.VideoController;

public class NativeAdView extends FrameLayout {
    private NativeAd ad;

    public NativeAdView(Context context) {
        this(context, null);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconView(View view) {
        asset(view);
    }

    public void setHeadlineView(View view) {
        asset(view);
    }

    public void setBodyView(View view) {
        asset(view);
    }

    public void setCallToActionView(View view) {
        asset(view);
    }

    public void setStarRatingView(View view) {
        asset(view);
    }

    /**
     * Setting a click listener here replaces any listener the app put on the same view earlier.
     */
    private void asset(View view) {
        view.setOnClickListener(v -> {
            NativeAdEventCallback cb = ad == null ? null : ad.getAdEventCallback();
            if (cb != null) MobileAds.post(cb::onAdClicked);
        });
    }

    /**
     * Unlike the SDK, which counts an impression once the ad is on screen, this stub reports
     * impression and paid right after registration, and a video ad fires start, play and end at
     * once.
     */
    public void registerNativeAd(NativeAd nativeAd, MediaView mediaView) {
        ad = nativeAd;
        if (mediaView != null) mediaView.show(nativeAd.getMediaContent());
        AdValue value = MobileAds.paid();
        MobileAds.post(() -> {
            NativeAdEventCallback cb = nativeAd.getAdEventCallback();
            if (cb != null) {
                cb.onAdImpression();
                cb.onAdPaid(value);
            }
            VideoController.VideoLifecycleCallbacks video = nativeAd.getMediaContent().getVideoController().getVideoLifecycleCallbacks();
            if (nativeAd.getMediaContent().getHasVideoContent() && video != null) {
                video.onVideoStart();
                video.onVideoPlay();
                video.onVideoEnd();
            }
        });
    }
}
