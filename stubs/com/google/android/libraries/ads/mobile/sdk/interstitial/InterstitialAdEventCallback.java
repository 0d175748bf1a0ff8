/* Stand-in for the Google Mobile Ads next-gen SDK's InterstitialAdEventCallback: an interstitial's events. */
package com.google.android.libraries.ads.mobile.sdk.interstitial;

import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentCallback;

public interface InterstitialAdEventCallback extends FullScreenContentCallback {
}
