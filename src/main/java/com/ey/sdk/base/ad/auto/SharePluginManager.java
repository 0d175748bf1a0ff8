/*
 * Holds one SharePlugin taken from a holder and forwards share messages to it. sendShareMessage
 * does nothing until initPlugin has stored a plugin, and plugin exceptions are logged, not thrown.
 */
package com.ey.sdk.base.ad.auto;

import android.content.Context;

import com.ey.sdk.base.common.log.Log;

public class SharePluginManager {

    public static volatile SharePluginManager instance;
    public SharePlugin plugin;

    public SharePluginManager()
    {
    }

    public static SharePluginManager getInstance() {
        if (instance == null) {
            synchronized (SharePluginManager.class) {
                if (instance == null) {
                    instance = new SharePluginManager();
                }
            }
        }
        return instance;
    }

    public void initPlugin(Context context, AdPluginHolder holder) {
        if (!(holder.getPlugin() instanceof SharePlugin)) {
            Log.w("plugin is not implement share");
            return;
        }
        try {
            // Stored before init, so a plugin whose init throws is still used by sendShareMessage;
            // a later initPlugin call replaces it.
            this.plugin = (SharePlugin) holder.getPlugin();
            this.plugin.init(context, holder.getParams());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("share initPlugin error: " + e.getMessage());
        }
    }

    public void sendShareMessage(String message) {
        if (plugin == null) {
            return;
        }
        try {
            plugin.shareMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("share plugin ShareMessage failed." + plugin.getClass().getName());
        }
    }
}
