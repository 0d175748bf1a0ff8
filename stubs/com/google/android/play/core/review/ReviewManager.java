/*
 * Stand-in for Play In-App Review's ReviewManager. Both tasks complete successfully; the review
 * dialog is not drawn, each launched flow is counted (launchCount, for tests).
 */
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.atomic.AtomicInteger;

public class ReviewManager {
    private static final AtomicInteger launches = new AtomicInteger();

    ReviewManager() {
    }

    /** Not part of Play In-App Review: how many review flows were launched since the process began. */
    public static int launchCount() {
        return launches.get();
    }

    public Task<ReviewInfo> requestReviewFlow() {
        TaskCompletionSource<ReviewInfo> source = new TaskCompletionSource<>();
        source.setResult(new ReviewInfo());
        return source.getTask();
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        launches.incrementAndGet();
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
