/*
 * HttpClient calls these on its own pool thread, not on the caller's thread.
 */
package com.data.link.sdk.report.cache;

/**
 * HttpClient 请求结果回调
 */
public interface ResponseCallback {
    void onSuccess(String result);

    void onFailure(String errorMsg);
}
