/* Stand-in for the Google Mobile Ads next-gen SDK's AdSourceResponseInfo: one ad source's answer. */
package com.google.android.libraries.ads.mobile.sdk.common;

public final class AdSourceResponseInfo {
    private final String name;
    private final String id;
    private final String instanceName;

    public AdSourceResponseInfo(String name, String id, String instanceName) {
        this.name = name;
        this.id = id;
        this.instanceName = instanceName;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getInstanceName() {
        return instanceName;
    }
}
