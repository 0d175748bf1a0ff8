/* Stand-in for the Google Mobile Ads next-gen SDK's MediaContent: a native ad's main image or video. */
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.common.VideoController;

public final class MediaContent {
    private final float aspectRatio;
    private final boolean hasVideoContent;
    private final VideoController videoController = new VideoController();

    public MediaContent(float aspectRatio, boolean hasVideoContent) {
        this.aspectRatio = aspectRatio;
        this.hasVideoContent = hasVideoContent;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public boolean getHasVideoContent() {
        return hasVideoContent;
    }

    public VideoController getVideoController() {
        return videoController;
    }
}
