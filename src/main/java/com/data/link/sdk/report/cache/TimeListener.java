package com.data.link.sdk.report.cache;

/**
 * 时间同步监听器标记接口
 */
public interface TimeListener {}
