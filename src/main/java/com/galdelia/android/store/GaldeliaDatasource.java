/*
 * Keeps the SDK's install id, user profile string and unsent event queue in one private
 * SharedPreferences file, writing with commit so each change is on disk before the method returns.
 * The queue is one JSON array string that addEvent reads, appends to and writes back, and that
 * removeEvents cuts a sent prefix from; both hold this object's lock, so neither step can lose the
 * other's write.
 */
package com.galdelia.android.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.galdelia.android.config.GaldeliaConsts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The SDK's stored data (SharedPreferences): install id, user profile and the queue of events not
 * yet sent. Methods are synchronized, so it may be used from any thread.
 */
public class GaldeliaDatasource {

    private static final String KEY_INSTALL_ID = "install_id";
    private static final String KEY_USER_PROFILE = "user_profile";
    private static final String KEY_EVENT_QUEUE = "event_queue";

    private final SharedPreferences prefs;

    public GaldeliaDatasource(Context context) {
        prefs = context.getSharedPreferences(GaldeliaConsts.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public synchronized String getInstallId() {
        String id = prefs.getString(KEY_INSTALL_ID, null);
        // Created and stored on first use, so later calls and later launches return the same id.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALL_ID, id).commit();
        }
        return id;
    }

    public synchronized String getUserProfileData() {
        return prefs.getString(KEY_USER_PROFILE, null);
    }

    public synchronized void setUserProfileData(String json) {
        prefs.edit().putString(KEY_USER_PROFILE, json).commit();
    }

    public synchronized JSONArray getEventQueue() {
        try {
            // With no stored queue the default "[]" gives an empty array; a string that no longer
            // parses is also treated as empty, which drops its events.
            return new JSONArray(prefs.getString(KEY_EVENT_QUEUE, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public synchronized void addEvent(JSONObject event) {
        JSONArray queue = getEventQueue();
        queue.put(event);
        prefs.edit().putString(KEY_EVENT_QUEUE, queue.toString()).commit();
    }

    /** Drops the first count events (those that were sent). */
    public synchronized void removeEvents(int count) {
        JSONArray queue = getEventQueue();
        JSONArray rest = new JSONArray();
        // Starting at count keeps events queued after the sent array was read: with 3 sent and 5
        // now queued, indices 3 and 4 are kept. A count at or above the queue length leaves an
        // empty queue.
        for (int i = count; i < queue.length(); i++) {
            rest.put(queue.opt(i));
        }
        prefs.edit().putString(KEY_EVENT_QUEUE, rest.toString()).commit();
    }
}
