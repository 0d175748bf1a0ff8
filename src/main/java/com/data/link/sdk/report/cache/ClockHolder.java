/*
 * Shares one ClockSource, built at class load, so the sync result and later time reads use the
 * same delta.
 */
package com.data.link.sdk.report.cache;

/**
 * 持有 ClockSource 单例。
 */
public abstract class ClockHolder {
    public static final ClockSource instance = new ClockSource();
}
