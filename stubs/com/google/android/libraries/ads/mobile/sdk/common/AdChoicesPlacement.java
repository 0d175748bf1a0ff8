/* Stand-in for the Google Mobile Ads next-gen SDK's AdChoicesPlacement: the AdChoices icon's corner. */
package com.google.android.libraries.ads.mobile.sdk.common;

public enum AdChoicesPlacement {
    TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
}
