package com.data.link.sdk.base;

/**
 * 持有 DataLink 单例。
 */
public abstract class DataLinkHolder {
    /**
     * Created when this class is first loaded; every caller shares this one instance.
     */
    public static final DataLink instance = new DataLink();
}
