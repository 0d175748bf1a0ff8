/* Stand-in for the Google Mobile Ads next-gen SDK's LoadAdError: why a load failed. */
package com.google.android.libraries.ads.mobile.sdk.common;

public final class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
