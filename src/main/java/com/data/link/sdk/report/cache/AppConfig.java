/*
 * Holds the mutable app and user state that the SDK shares through AppConfigHolder. attachContext
 * and direct field writes fill it, and onStateLoaded tidies region and ip after loading. reset
 * returns the fields to their starting values, and appendUserProps copies part of the state into
 * event properties.
 */
package com.data.link.sdk.report.cache;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 当前应用与用户状态，DataLink.init 时从 sdk_data 读取。
 */
public final class AppConfig {

    public Context context;
    public long appId;
    public String channel;
    public ReportManager storage;
    public long userId;
    public long firstStartTime;
    public long activeDays;
    public String region = "";
    public String ip = "";
    public long sessionId;
    /**
     * volatile so a write on one thread is seen by readers on other threads without locking.
     */
    public volatile boolean switchOn = true;
    public final Set<String> disabledEvents = ConcurrentHashMap.newKeySet();
    public volatile RuleSet ruleSet;

    public void attachContext(Context context) {
        this.context = context;
    }

    /**
     * Loaded values can be null; this keeps region and ip as empty strings, matching their initial
     * value and what reset sets.
     */
    public void onStateLoaded() {
        if (region == null) region = "";
        if (ip == null) ip = "";
    }

    public void reset() {
        context = null;
        appId = 0L;
        channel = null;
        storage = null;
        userId = 0L;
        firstStartTime = 0L;
        activeDays = 0L;
        region = "";
        ip = "";
        sessionId = 0L;
        switchOn = true;
        // disabledEvents is final, so it is cleared in place rather than replaced.
        disabledEvents.clear();
        ruleSet = null;
    }

    /**
     * Adds the user state under its long key names, for rule matching.
     */
    public void appendUserProps(JSONObject props) throws JSONException {
        // Only these six fields are added; ip, sessionId and the switch state are not.
        props.put("__app_id", appId);
        props.put("__app_store", channel);
        props.put("__user_id", userId);
        props.put("__first_start_time", firstStartTime);
        props.put("__active_days", activeDays);
        props.put("__region", region);
    }
}
