package com.data.link.sdk.listener;

/**
 * Reports the SDK init result; onFail receives a message string, not an exception object.
 */
public interface InitCallback {
    /**
     * SDK 初始化成功
     */
    void onSuccess();

    /**
     * SDK 初始化失败
     *
     * @param exception 错误信息
     */
    void onFail(String exception);
}
