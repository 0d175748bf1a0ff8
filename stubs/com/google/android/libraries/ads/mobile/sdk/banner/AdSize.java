/* Stand-in for the Google Mobile Ads next-gen SDK's banner AdSize: width and height in dp. */
package com.google.android.libraries.ads.mobile.sdk.banner;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** An inline adaptive banner: the given width, at most maxHeight dp tall (at least 50). */
    public static AdSize getInlineAdaptiveBannerAdSize(int width, int maxHeight) {
        return new AdSize(width, Math.max(50, maxHeight));
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
