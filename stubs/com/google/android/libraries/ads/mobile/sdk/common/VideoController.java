/* Stand-in for the Google Mobile Ads next-gen SDK's VideoController: a native video's events. */
package com.google.android.libraries.ads.mobile.sdk.common;

public final class VideoController {
    private VideoLifecycleCallbacks callbacks;

    public interface VideoLifecycleCallbacks {
        default void onVideoStart() {}

        default void onVideoPlay() {}

        default void onVideoPause() {}

        default void onVideoEnd() {}
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public VideoLifecycleCallbacks getVideoLifecycleCallbacks() {
        return callbacks;
    }
}
