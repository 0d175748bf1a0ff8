/*
 * Shares one ReportManager, so state, properties and uploads go through the same database helper.
 */
package com.data.link.sdk.report.cache;

/**
 * 持有 ReportManager 单例。
 */
public abstract class StorageHolder {
    public static final ReportManager instance = new ReportManager();
}
