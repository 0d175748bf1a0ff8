/*
 * Stand-in for the Google Mobile Ads next-gen SDK's banner AdView. A loaded banner shows as a
 * plain coloured strip; once it is on screen (attached to a window) it reports impression and
 * paid, and a click on the view reports a click.
 */
package com.google.android.libraries.ads.mobile.sdk.banner;

import android.content.Context;
import android.graphics.Color;

import android.widget.FrameLayout;

import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

public class AdView extends FrameLayout {
    private BannerAd ad;
    private boolean reported;

    public AdView(Context context) {
        super(context);
        // Unlike the SDK, where a click on a banner opens the ad's landing page, a click here only
        // posts onAdClicked to the loaded ad's callback.
        setOnClickListener(v -> {
            BannerAdEventCallback cb = ad == null ? null : ad.getAdEventCallback();
            if (cb != null) MobileAds.post(cb::onAdClicked);
        });
    }

    /**
     * The SDK requests a banner over the network; this stub takes the failure and the response
     * info from MobileAds hooks keyed by the ad unit id, and only paints a blue strip whose
     * minimum height is the size's dp times density, so 50 dp at density 2 gives 100 px.
     */
    public void loadAd(BannerAdRequest request, AdLoadCallback<BannerAd> callback) {
        LoadAdError error = MobileAds.loadFailure(request.getAdUnitId());
        BannerAd loaded = new BannerAd(MobileAds.response(request.getAdUnitId()));
        MobileAds.post(() -> {
            if (error != null) {
                callback.onAdFailedToLoad(error);
                return;
            }
            ad = loaded;
            reported = false;
            setMinimumHeight((int) (request.getAdSize().getHeight() * getResources().getDisplayMetrics().density));
            setBackgroundColor(Color.rgb(66, 133, 244));
            callback.onAdLoaded(loaded);
            reportShown();
        });
    }

    public void destroy() {
        ad = null;
        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportShown();
    }

    private void reportShown() {
        if (ad == null || reported || !isAttachedToWindow()) return;
        reported = true;
        BannerAd shown = ad;
        AdValue value = MobileAds.paid();
        MobileAds.post(() -> {
            BannerAdEventCallback cb = shown.getAdEventCallback();
            if (cb != null) {
                cb.onAdImpression();
                cb.onAdPaid(value);
            }
        });
    }
}
