/*
 * Sends events and user properties to DataLink. init reads the app id, store and debug flag, and
 * may override the SDK's static HTTP base URL and every NTP server slot. It then starts the SDK
 * with a callback that only logs. track drops empty and login-day keys and sends parameters with
 * lowercased keys only when SDKManager allows reporting. trackUserSet parses a JSON string into
 * lowercased user properties.
 */
package com.ey.sdk.report.datalink;

import android.content.Context;
import android.text.TextUtils;

import com.data.link.sdk.base.DataLink;
import com.data.link.sdk.listener.InitCallback;
import com.data.link.sdk.report.cache.HttpClient;
import com.data.link.sdk.report.cache.NtpClient;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.BaseUtils;
import com.ey.sdk.base.plugins.report.IBReport;
import com.ey.sdk.base.service.SDKManager;

import org.json.JSONObject;

import java.util.Arrays;

public class DataLinkReport extends IBReport {

    public Context context;

    public long appId;
    public String appStore;
    public boolean debug = false;

    @Override
    public void init(Context context, JSONObject data) {
        this.context = context;
        // optLong gives 0 when DL_APP_ID is missing or not numeric.
        appId = data.optLong("DL_APP_ID");
        appStore = data.optString("APP_STORE");
        debug = data.optBoolean("isDebug", false);
        Log.d("datalink appId:" + appId + ", appStore:" + appStore + ", debug:" + debug);
        // Optional: the collector's address and the NTP host, in place of the built-in ones.
        String baseUrl = data.optString("DL_BASE_URL");
        if (!TextUtils.isEmpty(baseUrl)) HttpClient.baseUrl = baseUrl;
        String ntpServer = data.optString("DL_NTP_SERVER");
        // Fills every entry of the shared server array with the one host, so no fallback server
        // stays at its default.
        if (!TextUtils.isEmpty(ntpServer)) Arrays.fill(NtpClient.servers, ntpServer);

        DataLink.getInstance().setDebug(debug);
        DataLink.getInstance().init(context, appId, appStore, new InitCallback() {
            @Override
            public void onFail(String message) {
                Log.e("datalink =========================== failed:" + message);
            }

            @Override
            public void onSuccess() {
                Log.d("datalink =========================== onSuccess");
            }
        });
    }

    @Override
    public void track(int channel, String key, JSONObject value) {
        // The key filter runs before the value and permission checks, so these events are dropped
        // whatever the value is.
        if (TextUtils.isEmpty(key) || key.startsWith("game_event_loginday")) {
            Log.d("datalink event report ====================================== exp");
            return;
        }

        // A null value, or reporting being disallowed, drops the event outright. Nothing is queued
        // for later.
        if (value != null && SDKManager.getInstance().isCanReport(context)) {
            JSONObject newParams = BaseUtils.toLowerKeyJson(value);
            Log.d("datalink eventName:" + key + ", params:" + newParams);
            DataLink.getInstance().trackEvent(key, newParams);
        } else {
            Log.d("datalink event report ====================================== limit");
        }
    }

    @Override
    public void trackUserSet(String userInfo) {
        Log.d("datalink trackUserSet ===================== " + userInfo);
        try {
            if (!TextUtils.isEmpty(userInfo)) {
                // Malformed JSON throws here and is only logged. An empty string is skipped
                // without error.
                JSONObject object = new JSONObject(userInfo);
                object = BaseUtils.toLowerKeyJson(object);
                DataLink.getInstance().setUserProps(object);
            }
        } catch (Exception e) {
            Log.e("datalink track user set error:" + e.getMessage());
        }

    }
}
