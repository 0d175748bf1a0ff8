/*
 * Turns a successful NTP reply into a clock offset on the shared ClockSource. The offset is the
 * gap between server time and elapsedRealtime, and the clock is marked as synced. The offset is
 * then saved to storage with the current boot count, and the listener is told last, whether or not
 * that save worked.
 */
package com.data.link.sdk.internal.core.report.cache;

import android.os.SystemClock;

import com.data.link.sdk.base.TimeSyncListener;
import com.data.link.sdk.report.cache.ClockHolder;
import com.data.link.sdk.report.cache.ClockSource;
import com.data.link.sdk.report.cache.Logger;
import com.data.link.sdk.report.cache.ReportManager;
import com.data.link.sdk.report.cache.TimeListener;

/**
 * Receives the NTP result: on success it sets the clock and caches the delta for this boot.
 */
public final class TimeSyncTask implements TimeListener {

    public interface ErrorHandler {
        void onError(String errorMsg);
    }

    public final TimeSyncListener listener;
    public final ErrorHandler errorHandler;

    public TimeSyncTask(TimeSyncListener listener) {
        this.listener = listener;
        // Failures reach the listener's onTimeSyncFail through this handler.
        this.errorHandler = listener::onTimeSyncFail;
    }

    public void onSuccess(long ntpTime) {
        ClockSource clock = ClockHolder.instance;
        // Example: ntpTime 900,000 and elapsedRealtime 300,000 give a delta of 600,000, so now()
        // returns elapsedRealtime + 600,000 from then on.
        clock.delta = ntpTime - SystemClock.elapsedRealtime();
        clock.serverSynced = true;
        ReportManager storage = clock.storage;
        int bootCount = clock.getBootCount();
        // A missing storage or an unknown boot count (-1) skips the save, because the delta only
        // holds within the boot it was taken in. The in-memory sync above still applies.
        if (storage != null && bootCount >= 0) {
            try {
                storage.putData("__cached_delta", String.valueOf(clock.delta));
                storage.putData("__boot_count", String.valueOf(bootCount));
            } catch (Exception e) {
                Logger.logException("Cache time delta error", e);
            }
        }
        listener.onTimeSyncSuccess();
    }
}
