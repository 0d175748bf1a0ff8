/*
 * Collects static device and app details in a single instance held by AppInfoHolder and writes
 * them into event properties under fixed double-underscore keys.
 */
package com.data.link.sdk.report.cache;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备与应用的静态信息，随 app_start 上报。
 */
public final class AppInfo {

    public Context context;
    public String sdkVersion;
    public String packageName;
    public int versionCode;
    public String versionName;
    public String deviceModel;
    public String deviceManufacturer;
    public String osName;
    public String osVersion;
    public String deviceType;
    public int screenHeight;
    public int screenWidth;
    public String networkType;
    public String language;

    /**
     * Writes thirteen fields (context is not among them) and overwrites any existing key of the
     * same name. A null String field makes org.json remove that key, so it is left out rather than
     * sent as null.
     */
    public void applyTo(JSONObject props) throws JSONException {
        props.put("__game_code", versionCode);
        props.put("__game_version", versionName);
        props.put("__package_name", packageName);
        props.put("__sdk_version", sdkVersion);
        props.put("__device_model", deviceModel);
        props.put("__device_manufacturer", deviceManufacturer);
        props.put("__device_type", deviceType);
        props.put("__screen_height", screenHeight);
        props.put("__screen_width", screenWidth);
        props.put("__os_name", osName);
        props.put("__os_version", osVersion);
        props.put("__network_type", networkType);
        props.put("__language", language);
    }
}
