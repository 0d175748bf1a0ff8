/*
 * Shares one ReportExecutor, so all scheduled SDK work runs on the same single event thread.
 */
package com.data.link.sdk.report.cache;

/**
 * 持有 ReportExecutor 单例。
 */
public abstract class ExecutorHolder {
    public static final ReportExecutor instance = new ReportExecutor();
}
