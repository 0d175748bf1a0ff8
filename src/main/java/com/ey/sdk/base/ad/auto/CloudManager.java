/*
 * Keeps every cloud-config plugin handed over during startup and fans requests out to them.
 * initPlugin registers and initializes an IBCloud, requestCloudConfig asks each one in turn, and
 * getCloudConfig reads a value through the same list.
 */
package com.ey.sdk.base.ad.auto;

import android.content.Context;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.listener.ICloudListener;
import com.ey.sdk.base.plugins.cloud.IBCloud;

import java.util.ArrayList;
import java.util.List;

public class CloudManager {

    public static volatile CloudManager instance;
    /**
     * Holds every IBCloud from the configs, in load order.
     */
    public final List<IBCloud> plugins = new ArrayList<>();

    public static CloudManager getInstance() {
        if (instance == null) {
            synchronized (CloudManager.class) {
                if (instance == null) {
                    instance = new CloudManager();
                }
            }
        }
        return instance;
    }

    public CloudManager() {
    }

    /**
     * 初始化插件
     *
     * @param application 上下文
     * @param holder      插件配置
     */
    public void initPlugin(Context application, AdPluginHolder holder) {
        // Holders whose plugin is not an IBCloud, including a null plugin, are skipped with a
        // warning.
        if (!(holder.getPlugin() instanceof IBCloud)) {
            Log.w("plugin is not implement ICloud");
            return;
        }
        try {
            IBCloud plugin = (IBCloud) holder.getPlugin();
            // The plugin joins the list before init runs, so it stays registered even if init
            // throws; no duplicate check is made.
            plugins.add(plugin);
            plugin.init(application, holder.getParams());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Cloud initPlugin error:" + e.getMessage());
        }
    }

    /**
     * 请求云端配置
     *
     * @param listener 回调
     */
    public void requestCloudConfig(ICloudListener listener) {
        // Each plugin gets the same listener, and a plugin that throws is logged while the rest
        // are still asked. With an empty list the listener is never called.
        for (IBCloud plugin : plugins) {
            try {
                plugin.reqCloudConfig(listener);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("cloud plugin reqRemoteConfig failed." + plugin.getClass().getName());
            }
        }
    }

    /**
     * 获取云端配置
     *
     * @param key 参数键
     * @return 值
     */
    public String getCloudConfig(String key) {
        for (IBCloud plugin : plugins) {
            try {
                // Returns the first plugin's answer, whatever it is. The next plugin is consulted
                // only if this one throws, and null comes back when all of them throw or the list
                // is empty.
                return plugin.getCloudConfig(key);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("cloud plugin getRemoteConfig failed." + plugin.getClass().getName());
            }
        }
        return null;
    }
}
