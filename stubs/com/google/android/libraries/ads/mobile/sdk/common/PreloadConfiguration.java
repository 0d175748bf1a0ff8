/* Stand-in for the Google Mobile Ads next-gen SDK's PreloadConfiguration: the request and buffer size. */
package com.google.android.libraries.ads.mobile.sdk.common;

public final class PreloadConfiguration {
    private final AdRequest request;
    private final int bufferSize;

    public PreloadConfiguration(AdRequest request, int bufferSize) {
        this.request = request;
        this.bufferSize = bufferSize;
    }

    public int getBufferSize() {
        return bufferSize;
    }
}
