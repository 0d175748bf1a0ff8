/* Stand-in for the Google Mobile Ads next-gen SDK's NativeAdLoadResult: what a native preloader hands out. */
package com.google.android.libraries.ads.mobile.sdk.nativead;

public abstract class NativeAdLoadResult {
    public abstract static class NativeAdLoadSuccessResult extends NativeAdLoadResult {
    }

    public static final class NativeAdSuccess extends NativeAdLoadSuccessResult {
        private final NativeAd ad;

        public NativeAdSuccess(NativeAd ad) {
            this.ad = ad;
        }

        public NativeAd getAd() {
            return ad;
        }
    }
}
