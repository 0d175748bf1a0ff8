/*
 * Sends events and user properties to YFDataAgent, holding events back until it is ready. init
 * starts the agent on a new thread. When it finishes, the class marks itself ready, replays the
 * queued events through track, and then looks up the region unless SDKManager already has a
 * country flag. track and trackOnReport lock on this instance, so events that arrive before
 * readiness queue in call order.
 */
package com.ey.sdk.report.eas;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.BaseUtils;
import com.ey.sdk.base.plugins.report.IBReport;
import com.ey.sdk.base.service.SDKManager;
import com.fineboost.sdk.dataacqu.YFDataAgent;
import com.fineboost.sdk.dataacqu.listener.RegionCallback;
import com.fineboost.sdk.dataacqu.listener.ReportCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class EasReport extends IBReport {

    public Context context;
    public boolean isReady = false;
    /**
     * Events waiting for readiness. Always accessed while holding this object's lock.
     */
    public final ArrayList<TrackEntry> trackList = new ArrayList<>();

    @Override
    public void init(Context context, JSONObject data) {
        this.context = context;
        YFDataAgent.setLogSwitch(true);

        // The context must be an Application, or this cast throws before the agent starts.
        Application app = (Application) context;
        // Runs on a separate thread so init returns at once. onFinish may come back on any thread,
        // which is why it takes the lock.
        new Thread(() -> YFDataAgent.init(app, new ReportCallback() {
            @Override
            protected void onFinish() {
                // isReady must be set before the replay. Otherwise replayed events would be added
                // back to trackList while it is being iterated. Both happen under the lock that
                // track takes, so no event is queued between them and lost.
                synchronized (EasReport.this) {
                    isReady = true;
                    trackOnReport();
                }
                // Called outside the lock, so the region lookup never blocks track.
                setCountryCode();
            }
        })).start();

    }

    public void setCountryCode() {
        // A stored country flag skips the lookup entirely.
        boolean isCountryFlag = SDKManager.getInstance().isCountryFlag(context);
        if (isCountryFlag) {
            return;
        }
        YFDataAgent.getRegion(new RegionCallback() {
            @Override
            public void onRegSuccess(String code) {
                Log.d("eas getRegion code:" + code);
                // Only a successful lookup stores a code. A failed lookup leaves the country
                // unset.
                SDKManager.getInstance().setCountryCode(context, code);
            }

            @Override
            public void onRegFailed(String msg) {

            }
        });
    }

    @Override
    public void setSuperProperties(JSONObject superProperties) {
        // superProperties must not be null, since toString is called for the log before
        // forwarding.
        Log.d("setSuperProperties =====================" + " info:" + superProperties.toString());
        YFDataAgent.setSuperProperties(superProperties);
    }


    @Override
    public synchronized void track(int channel, String key, JSONObject value) {
        if (!isReady) {
            // Before readiness, every call is queued unfiltered, including empty keys. The filters
            // apply when the entry is replayed.
            trackList.add(new TrackEntry(channel, key, value));
        } else {
            if (!TextUtils.isEmpty(key)) {
                if (key.startsWith("game_event_loginday")) {
                    Log.d("eas event report ====================================== exp");
                    return;
                }
            }

            if (!TextUtils.isEmpty(key) && value != null && SDKManager.getInstance().isCanReport(context)) {
                JSONObject newParams = BaseUtils.toLowerKeyJson(value);
                Log.d("eas eventName:" + key + ", params:" + newParams);
                YFDataAgent.trackEvents(key, newParams.toString());
                // Logs how long the first frame took, measured from the last login time.
                if (newParams.has("firstframe")) {
                    Log.i("game first frame ====================================== time:" + (System.currentTimeMillis() - SDKManager.getInstance().getLastLoginTime()));
                }
            } else {
                Log.d("eas event report ====================================== limit");
            }
        }


    }

    /**
     * Replays in insertion order through track. The lock is reentrant, so the nested synchronized
     * calls do not block. Because isReady is already true, each replayed event goes to the send
     * path, and clear then empties the buffer.
     */
    public synchronized void trackOnReport() {
        if (trackList.size() > 0) {
            for (TrackEntry entry : trackList) {
                track(entry.channel, entry.key, entry.value);
            }
        }
        trackList.clear();
    }

    @Override
    public void trackUserAdd(String key, int value) {
        try {
            // Each call sends a single key incremented by value.
            HashMap<String, Object> userProperties = new HashMap<>();
            userProperties.put(key, value);
            YFDataAgent.trackUserAdd(userProperties);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void trackUserSet(String userInfo) {
        Log.d("trackUserSet ===================== " + userInfo);
        // The string goes through as-is, without lowercasing keys as track does.
        YFDataAgent.trackUserSet(userInfo);
    }
}
