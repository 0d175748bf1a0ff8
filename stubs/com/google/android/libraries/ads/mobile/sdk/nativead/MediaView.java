/* Stand-in for the Google Mobile Ads next-gen SDK's MediaView: shows a native ad's media as a plain image. */
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MediaView extends FrameLayout {
    private final ImageView image;

    public MediaView(Context context) {
        this(context, null);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        image = new ImageView(context);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        image.setScaleType(scaleType);
    }

    void show(MediaContent content) {
        image.setBackgroundColor(content.getHasVideoContent() ? Color.DKGRAY : Color.rgb(52, 168, 83));
    }
}
