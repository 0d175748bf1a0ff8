package com.data.link.sdk.report.cache;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtil {

    /**
     * Merges src into target in place. Nested objects are merged key by key; any other value
     * replaces the target's.
     */
    public static void deepMerge(JSONObject target, JSONObject src) {
        if (target == null || src == null) return;
        Iterator<String> keys = src.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                Object value = src.get(key);
                Object current = target.opt(key);
                if (value instanceof JSONObject && current instanceof JSONObject) {
                    deepMerge((JSONObject) current, (JSONObject) value);
                } else {
                    target.put(key, value);
                }
            } catch (JSONException e) {
                Logger.logIfEnabled(Log.ERROR, "merge error key: " + key + ", " + e.getMessage());
            }
        }
    }

    /**
     * Returns a copy whose keys are replaced by their PropertyKeys alias; unknown keys stay.
     */
    public static JSONObject shortenKeys(JSONObject json) throws JSONException {
        JSONObject result = new JSONObject();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String alias = PropertyKeys.keyAliases.get(key);
            result.put(alias != null ? alias : key, json.get(key));
        }
        return result;
    }
}
