package com.ey.sdk.base.ad.auto;

import android.text.TextUtils;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.plugins.IBPlugin;

import org.json.JSONObject;

/**
 * One entry of the plugin config: its type, name, class and params, and the plugin built from the
 * class name (null when the class cannot be built).
 */
public class AdPluginHolder {
    private String type;
    private String name;
    private String className;
    private JSONObject params;
    private IBPlugin plugin;

    /**
     * Null for a null entry or one without a type.
     */
    public static AdPluginHolder fromJson(JSONObject json) {
        if (json == null || TextUtils.isEmpty(json.optString("type"))) {
            return null;
        }
        AdPluginHolder holder = new AdPluginHolder();
        holder.type = json.optString("type");
        holder.name = json.optString("name");
        holder.className = json.optString("className");
        JSONObject params = json.optJSONObject("params");
        holder.params = params != null ? params : new JSONObject();
        if (!TextUtils.isEmpty(holder.className)) {
            try {
                holder.plugin = (IBPlugin) Class.forName(holder.className).getDeclaredConstructor().newInstance();
            } catch (Exception | LinkageError e) {
                Log.e("plugin create failed: " + holder.className + " " + e);
            }
        }
        return holder;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    public JSONObject getParams() {
        return params;
    }

    public IBPlugin getPlugin() {
        return plugin;
    }
}
