/*
 * Gives every caller the same AppConfig, created when the class loads.
 */
package com.data.link.sdk.report.cache;

/**
 * 持有 AppConfig 单例。
 */
public abstract class AppConfigHolder {
    public static final AppConfig instance = new AppConfig();
}
