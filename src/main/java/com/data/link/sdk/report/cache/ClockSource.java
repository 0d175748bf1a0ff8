package com.data.link.sdk.report.cache;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

/**
 * SDK 时钟：同步（NTP 或开机缓存）后为 elapsedRealtime + delta，否则为设备时间。
 */
public final class ClockSource {

    public Context context;
    public ReportManager storage;
    public volatile long delta;
    public volatile boolean cacheRestored;
    public volatile boolean serverSynced;

    /**
     * The device boot count, or -1 when it is unknown. The cached delta is valid only within
     * one boot, because it is based on elapsedRealtime.
     */
    public int getBootCount() {
        Context context = this.context;
        if (context == null) return -1;
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    public long now() {
        return (serverSynced || cacheRestored) ? SystemClock.elapsedRealtime() + delta : System.currentTimeMillis();
    }
}
