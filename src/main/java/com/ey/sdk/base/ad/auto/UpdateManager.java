/*
 * Forwards update checks and the start of an update to one UpdatePlugin taken from a holder.
 * Before initPlugin stores a plugin, getUpdateInfo returns an empty string and startUpdate does
 * nothing.
 */
package com.ey.sdk.base.ad.auto;

import android.content.Context;

import com.ey.sdk.base.common.log.Log;

public class UpdateManager {

    public static volatile UpdateManager instance;
    public UpdatePlugin plugin;

    public UpdateManager()
    {
    }

    public static UpdateManager getInstance() {
        if (instance == null) {
            synchronized (UpdateManager.class) {
                if (instance == null) {
                    instance = new UpdateManager();
                }
            }
        }
        return instance;
    }

    public String getUpdateInfo() {
        if (plugin == null) {
            return "";
        }
        // Plugin exceptions here are not caught and reach the caller.
        return plugin.getUpdateInfo();
    }

    public void startUpdate() {
        if (plugin == null) {
            return;
        }
        plugin.startUpdate();
    }

    public void initPlugin(Context context, AdPluginHolder holder) {
        if (!(holder.getPlugin() instanceof UpdatePlugin)) {
            Log.w("plugin is not implement update");
            return;
        }
        try {
            // Set before init, so a plugin whose init fails stays in use.
            this.plugin = (UpdatePlugin) holder.getPlugin();
            this.plugin.init(context, holder.getParams());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("update initPlugin error: " + e.getMessage());
        }
    }
}
