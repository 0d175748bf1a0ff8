/*
 * Holds a single ICrossPlugin and forwards list queries and actions to it, catching plugin
 * exceptions so callers get an empty string or a no-op instead.
 */
package com.ey.sdk.base.ad.auto;

import android.content.Context;

import com.ey.sdk.base.common.log.Log;

public class CrossManager {

    public static volatile CrossManager instance;
    public ICrossPlugin plugin;

    public static CrossManager getInstance() {
        if (instance == null) {
            synchronized (CrossManager.class) {
                if (instance == null) {
                    instance = new CrossManager();
                }
            }
        }
        return instance;
    }

    public CrossManager() {
    }

    /**
     * 初始化插件
     *
     * @param activity 上下文
     * @param holder   插件配置
     */
    public void initPlugin(Context activity, AdPluginHolder holder) {
        if (!(holder.getPlugin() instanceof ICrossPlugin)) {
            Log.w("plugin is not implement cross");
            return;
        }
        try {
            // Each holder that passes the type check replaces the previous plugin. The field is
            // set before init, so a plugin whose init throws is still used afterwards.
            plugin = (ICrossPlugin) holder.getPlugin();
            plugin.init(activity, holder.getParams());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("cross initPlugin error: " + e.getMessage());
        }
    }

    /**
     * 获取导量列表
     *
     * @return 列表内容, 失败时为空串
     */
    public String getCrossList(String bid, int n) {
        // Without a plugin no call is made and the empty string is returned, the same result as
        // when the plugin throws.
        if (plugin != null) {
            try {
                return plugin.getCrossList(bid, n);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("cross plugin CrossManager failed." + plugin.getClass().getName());
            }
        }
        return "";
    }


    /**
     * 进行导量操作
     */
    public void crossAction(String type, String bid, String uid, String jsonString) {
        // With no plugin, or when the plugin throws, the action is dropped without telling the
        // caller.
        if (plugin != null) {
            try {
                plugin.crossAction(type, bid, uid, jsonString);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("cross plugin CrossManager failed." + plugin.getClass().getName());
            }
        }
    }
}
