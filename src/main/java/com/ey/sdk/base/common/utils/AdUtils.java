package com.ey.sdk.base.common.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Containers that the ad views are placed in, on top of the activity's content.
 */
public class AdUtils {
    public static final String POS_TOP = "top";
    public static final String POS_BOTTOM = "bottom";

    /**
     * A full-width container at the top or the bottom ("top" or anything else) of the content.
     */
    public static ViewGroup generateBannerViewContainer(Activity activity, String pos) {
        FrameLayout container = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, POS_TOP.equals(pos) ? Gravity.TOP : Gravity.BOTTOM);
        content(activity).addView(container, params);
        return container;
    }

    /**
     * A container that fills the content and stands above it.
     */
    public static ViewGroup generateFullViewContainer(Activity activity) {
        FrameLayout container = new FrameLayout(activity);
        content(activity).addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.bringToFront();
        return container;
    }

    /**
     * Takes the view out of its parent.
     */
    public static void destroySelf(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private static ViewGroup content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }
}
