/* Stand-in for the Google Mobile Ads SDK's AdFormat: the formats the AdMob plug-in preloads. */
package com.google.android.gms.ads;

public enum AdFormat {
    INTERSTITIAL, REWARDED, NATIVE
}
