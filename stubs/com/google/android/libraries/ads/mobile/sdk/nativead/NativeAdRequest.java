/* Stand-in for the Google Mobile Ads next-gen SDK's NativeAdRequest: ad unit id, types, AdChoices corner. */
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.common.AdChoicesPlacement;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;

import java.util.List;

/**
 * The ad types and AdChoices corner are kept but never read by these stubs, whereas the SDK uses
 * them to choose formats and place the AdChoices icon, by default at the top right.
 */
public final class NativeAdRequest extends AdRequest {
    private final List<NativeAd.NativeAdType> nativeAdTypes;
    private final AdChoicesPlacement adChoicesPlacement;

    private NativeAdRequest(String adUnitId, List<NativeAd.NativeAdType> nativeAdTypes, AdChoicesPlacement adChoicesPlacement) {
        super(adUnitId);
        this.nativeAdTypes = nativeAdTypes;
        this.adChoicesPlacement = adChoicesPlacement;
    }

    public static final class Builder {
        private final String adUnitId;
        private final List<NativeAd.NativeAdType> nativeAdTypes;
        private AdChoicesPlacement adChoicesPlacement = AdChoicesPlacement.TOP_RIGHT;

        public Builder(String adUnitId, List<NativeAd.NativeAdType> nativeAdTypes) {
            this.adUnitId = adUnitId;
            this.nativeAdTypes = nativeAdTypes;
        }

        public Builder setAdChoicesPlacement(AdChoicesPlacement adChoicesPlacement) {
            this.adChoicesPlacement = adChoicesPlacement;
            return this;
        }

        public NativeAdRequest build() {
            return new NativeAdRequest(adUnitId, nativeAdTypes, adChoicesPlacement);
        }
    }
}
