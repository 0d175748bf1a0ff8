/* Stand-in for the Google Mobile Ads next-gen SDK's Image: a native ad's image asset. */
package com.google.android.libraries.ads.mobile.sdk.common;

import android.graphics.drawable.Drawable;

public final class Image {
    private final Drawable drawable;

    public Image(Drawable drawable) {
        this.drawable = drawable;
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
