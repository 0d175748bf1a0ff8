/* Stand-in for the Google Mobile Ads next-gen SDK's AdapterStatus: one adapter's start result. */
package com.google.android.libraries.ads.mobile.sdk.initialization;

public final class AdapterStatus {
    private final String description;
    private final int latency;

    public AdapterStatus(String description, int latency) {
        this.description = description;
        this.latency = latency;
    }

    public String getDescription() {
        return description;
    }

    public int getLatency() {
        return latency;
    }
}
