/*
 * Rewrites cached event JSON before upload. fixEvents parses each stored record and hands the
 * object to fixEventTime, which changes it in place. fixEventTime fills a zero user id, an empty
 * region and the app_start first IP from the shared AppConfig. When the shared ClockSource is
 * synced, it rebuilds the event time "et" from the monotonic elapsed stamp, and it replaces a "0"
 * first start time. It then drops time_elapsed, shortens the keys of "up" and adds "eid". Only the
 * "et" and active-days fixes depend on clock state; the AppConfig fills and the first start time
 * fix do not.
 */
package com.data.link.sdk.report.cache;

import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件数据多属性字段替换
 */
public abstract class EventTimeFixer {

    /**
     * 修复原始事件数据：计算事件真实时间、替换属性名简写、补充缺失字段
     *
     * @param events 事件数据列表
     * @return 处理后的事件JSON数组
     */
    public static JSONArray fixEvents(ArrayList events) {
        final JSONArray eventArray = new JSONArray();
        // An empty input returns an empty array without touching the clock or the config.
        if (events.isEmpty()) return eventArray;

        // Elements are cast to EventRecord, so the list must hold only EventRecord instances. Any
        // other element raises a ClassCastException that is not caught here and propagates out of
        // fixEvents.
        for (EventRecord event : (ArrayList<EventRecord>) events) {
            try {
                // Only a parse failure here drops the event. fixEventTime catches its own errors,
                // so a record it fails to fix is still added in whatever state it reached.
                JSONObject eventData = new JSONObject(event.json);

                // 修复单个事件
                fixEventTime(event.eventId, eventData);

                // 添加到结果集
                eventArray.put(eventData);

            } catch (JSONException e) {
                Logger.logIfEnabled(Log.ERROR, "calculator props error:" + e.getMessage());
            }
        }

        return eventArray;
    }

    /**
     * 修复单个事件的时间和属性
     *
     * @param eventId 事件ID
     * @param eventData 事件数据对象
     */
    public static void fixEventTime(long eventId, JSONObject eventData) {
        // Everything below needs an "up" object. Without it getJSONObject throws and the outer
        // catch logs it, so the event keeps its long keys and gets no eid.
        try {
            // 1. 获取事件的属性对象
            JSONObject data = eventData.getJSONObject("up");
            // optLong yields 0 when the key is missing or not numeric, so both cases get the
            // configured user id.
            long userId = data.optLong("__user_id");
            Logger.logIfEnabled(Log.DEBUG, "data -------------------------------- userId:"+userId);
            if(userId == 0) {
                AppConfig appConfig = AppConfigHolder.instance;
                data.put("__user_id", appConfig.userId);
                Logger.logIfEnabled(Log.INFO, "eventId:" + eventId + ", event fix userId:" + appConfig.userId);
            }

            // 填充region参数
            if (data.has("__region")) {
                // The region and first-IP fills run only when "__region" is already present; an
                // event without that key gets neither.
                String region = data.optString("__region");
                Logger.logIfEnabled(Log.DEBUG, "data -------------------------------- region:"+region);
                if(StringUtil.isEmpty(region)) {
                    AppConfig appConfig = AppConfigHolder.instance;
                    data.put("__region", appConfig.region);
                    Logger.logIfEnabled(Log.INFO, "eventId:" + eventId + ", event fix region:" + appConfig.region);
                }

                // 填充first_user_ip
                String eventName = eventData.optString("en");
                // optString returns "" for a missing "en", so this equals call never sees null.
                if(eventName.equals("app_start")) {
                    AppConfig appConfig = AppConfigHolder.instance;
                    // An empty configured IP leaves __first_user_ip unchanged.
                    if(!StringUtil.isEmpty(appConfig.ip)) {
                        data.put("__first_user_ip", appConfig.ip);
                        Logger.logIfEnabled(Log.INFO, "eventId:" + eventId + ", event fix ip:" + appConfig.ip);
                    }
                }
            }

            // 2. 获取原始时间状态
            int preTimeState = data.optInt("time_status");
            // A missing time_status reads as 0 and is treated as an unfixed event. The status 3
            // written below stops a later pass from shifting the time a second time.
            Logger.logIfEnabled(Log.DEBUG, "eventId:" + eventId + ", time state:" + preTimeState + ", event time:" + eventData.optString("et"));
            // 3. 只修复系统时间状态的事件
            if (preTimeState == 0) {
                // 3.1 检查时钟是否已同步
                ClockSource clockSource = ClockHolder.instance;
                // The shared clock must have either a restored cache or a server sync; otherwise
                // neither "et" nor __active_days changes.
                if (clockSource
                        .cacheRestored ||
                        clockSource
                                .serverSynced) {
                    // 4. 计算真实时间
                    long elapsedTime = eventData.optLong("time_elapsed");
                    // time_elapsed is an elapsedRealtime reading taken at capture, and the gap to
                    // the current reading is subtracted from the clock's now. Example: with now
                    // 1,700,000,000,000, current elapsed 50,000 and stored 20,000, the event is
                    // dated 1,699,999,970,000.
                    long referenceElapsed = SystemClock.elapsedRealtime();

                    // A stored value that is 0, negative, or not below the current elapsed reading
                    // skips the rewrite, leaving "et" and time_status as they were.
                    if (elapsedTime > 0 && elapsedTime < referenceElapsed) {
                        // 使用ClockSource计算真实时间
                        long trueTimeMillis = clockSource.now() - (referenceElapsed - elapsedTime);

                        // 更新事件时间字符串
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                        // Formatting in UTC with milliseconds makes "et" independent of the device
                        // time zone.
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String fixedTimeStr = sdf.format(new Date(trueTimeMillis));
                        eventData.put("et", fixedTimeStr);

                        // 标记为已修复
                        data.put("time_status", 3);

                        Logger.logIfEnabled(Log.INFO, "eventId:" + eventId + ", event fix time:" + fixedTimeStr);
                    }

                    // __active_days is overwritten with the current configured count whenever the
                    // clock is synced and the status was 0, even if the time itself was not
                    // rewritten.
                    if (data.has("__active_days")) {
                        int preActiveDays = data.optInt("__active_days");
                        AppConfig config = AppConfigHolder.instance;
                        Logger.logIfEnabled(Log.DEBUG, "save active days:" + preActiveDays + ", now active days:" + config
                                .activeDays);
                        data.put("__active_days", config.activeDays);
                    }
                }
            }

            //修复first start time
            if(data.has("__first_start_time") && (data.optString("__first_start_time").equals("0"))) {
                AppConfig appConfig = AppConfigHolder.instance;
                // Only a value that reads as the string "0" is replaced, and a numeric 0 also
                // reads as "0" through optString.
                long firstElapsedTime = 0;
                try {
                    // A missing or unparsable stored elapsed value leaves 0, so the first start
                    // time falls back to the clock's current time.
                    firstElapsedTime = Long.parseLong(appConfig.storage.getData("__first_elapsed_time"));
                } catch (Exception ignored) {
                }

                long currentTime = SystemClock.elapsedRealtime();
                ClockSource clockSource = ClockHolder.instance;

                long firstTrueTime = clockSource.now();
                // Example: with current elapsed 90,000 and stored 30,000, the first start is dated
                // 60,000 ms before the clock's now.
                if(firstElapsedTime > 0 && firstElapsedTime < currentTime) {
                    long diff = currentTime - firstElapsedTime;
                    firstTrueTime = clockSource.now() - diff;
                }

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String firstDateStr = sdf.format(new Date(firstTrueTime));
                data.put("__first_start_time", firstDateStr);
                Logger.logIfEnabled(Log.INFO, "eventId:" + eventId + ", event fix first time:" + firstDateStr);
                // The epoch milliseconds are persisted under a key suffixed with the app id and
                // mirrored into the config, while the event gets the formatted string.
                appConfig.storage.putData("__first_start_time_" + appConfig.appId, String.valueOf(firstTrueTime));
                appConfig.firstStartTime = firstTrueTime;
            }

            // 5. 清理不必要的字段
            eventData.remove("time_elapsed"); // 移除临时字段

            // 6. 对属性字段重命名
            eventData.put("up", JsonUtil.shortenKeys(eventData.getJSONObject("up")));
            // The fills above write long names such as __user_id into "up", so they must run
            // before shortenKeys replaces that object. eid is added at the top level of the event,
            // outside "up".
            eventData.put("eid", eventId);

        } catch (Exception e) {
            // 记录错误但继续处理其他事件
            Logger.logIfEnabled(Log.ERROR, "fix time error:" + e.getMessage());
        }
    }

}
