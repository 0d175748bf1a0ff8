/*
 * Reacts to the outcome of a clock sync. Success runs link.checkDayFirstStart on the scheduler's
 * executor, with errors logged. A failure does the same when ClockHolder already reports a server
 * sync or a restored cache. Any other failure schedules a user-id retry instead.
 */
package com.data.link.sdk.base;

import com.data.link.sdk.report.cache.ClockHolder;
import com.data.link.sdk.report.cache.Logger;
import com.data.link.sdk.report.cache.ReportExecutor;

public final class TimeSyncListener {

    public final DataLink link;

    public TimeSyncListener(DataLink link) {
        this.link = link;
    }

    public void onTimeSyncSuccess() {
        Logger.logIfEnabled(3, "Time sync success");
        ReportExecutor scheduler = link.scheduler;
        scheduler.ensureExecutor();
        scheduler.executor.execute(this::initFirstPropsAsync);
    }

    public void initFirstPropsAsync() {
        try {
            link.checkDayFirstStart();
        } catch (Exception e) {
            Logger.logException("InitFirstProps error", e);
        }
    }

    public void onTimeSyncFail(String errorMsg) {
        Logger.logIfEnabled(5, "Time sync failed: " + errorMsg);
        // 已处于同步状态时直接初始化首次属性
        if (ClockHolder.instance.serverSynced || ClockHolder.instance.cacheRestored) {
            ReportExecutor scheduler = link.scheduler;
            scheduler.ensureExecutor();
            scheduler.executor.execute(this::initFirstProps);
        } else {
            link.scheduleUserIdRetry();
        }
    }

    public void initFirstProps() {
        try {
            link.checkDayFirstStart();
        } catch (Exception e) {
            Logger.logException("InitFirstProps error", e);
        }
    }
}
