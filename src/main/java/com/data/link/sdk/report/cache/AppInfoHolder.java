package com.data.link.sdk.report.cache;

/**
 * 持有 AppInfo 单例。
 */
public abstract class AppInfoHolder {
    public static final AppInfo instance = new AppInfo();
}
