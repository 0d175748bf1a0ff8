/* Stand-in for the Google Mobile Ads next-gen SDK's FullScreenContentError: why a show failed. */
package com.google.android.libraries.ads.mobile.sdk.common;

public final class FullScreenContentError {
}
