/*
 * Carries one sdk_user row as loadUserProperties reads it; index holds save_index, and send_index
 * is not read.
 */
package com.data.link.sdk.report.cache;

/**
 * sdk_user 表中的一条用户属性：key、包装后的值与 save_index
 */
public final class UserPropertyRecord {
    public final String key;
    public final String body;
    public final int index;

    public UserPropertyRecord(String key, String body, int index) {
        this.key = key;
        this.body = body;
        this.index = index;
    }
}
