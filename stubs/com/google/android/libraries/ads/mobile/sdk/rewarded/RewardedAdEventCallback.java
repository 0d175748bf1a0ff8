/* Stand-in for the Google Mobile Ads next-gen SDK's RewardedAdEventCallback: a rewarded ad's events. */
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentCallback;

public interface RewardedAdEventCallback extends FullScreenContentCallback {
}
