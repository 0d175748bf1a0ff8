/*
 * Wraps one GdprPlugin taken from an AdPluginHolder and forwards region and privacy-option calls
 * to it through a lazily created shared instance. initPlugin has to run first: until it stores a
 * plugin, isEuRegion returns false and showPrivacyOption does nothing. Exceptions from the plugin
 * are logged, not thrown, and a failing isEuRegion also answers false.
 */
package com.ey.sdk.base.ad.auto;

import android.content.Context;

import com.ey.sdk.base.common.log.Log;

public class GdprManager {

    public static volatile GdprManager instance;
    public GdprPlugin plugin;

    public GdprManager()
    {
    }

    public static GdprManager getInstance() {
        if (instance == null) {
            synchronized (GdprManager.class) {
                if (instance == null) {
                    instance = new GdprManager();
                }
            }
        }
        return instance;
    }

    public boolean isEuRegion() {
        if (plugin != null) {
            try {
                return plugin.isEURegion();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("GDPR plugin isEURegion failed." + plugin.getClass().getName());
                return false;
            }
        }
        Log.d("GDPR plugin is not initialized.");
        return false;
    }

    public void showPrivacyOption() {
        if (plugin != null) {
            try {
                plugin.showPrivacyOption();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("GDPR plugin showPrivacyOptions failed." + plugin.getClass().getName());
            }
        }
    }

    public void initPlugin(Context context, AdPluginHolder holder) {
        if (!(holder.getPlugin() instanceof GdprPlugin)) {
            Log.w("plugin is not implement GDPR");
            return;
        }
        try {
            // The field is set before init runs, so if init throws, the plugin stays stored and
            // later calls still reach it; a second initPlugin call replaces it.
            this.plugin = (GdprPlugin) holder.getPlugin();
            this.plugin.init(context, holder.getParams());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("GDPR initPlugin error: " + e.getMessage());
        }
    }
}
