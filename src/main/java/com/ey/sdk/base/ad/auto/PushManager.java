/*
 * Holds one IPushPlugin and forwards permission checks, push enabling and incoming messages to it,
 * catching and logging any exception from the plugin.
 */
package com.ey.sdk.base.ad.auto;

import android.content.Context;

import com.ey.sdk.base.common.log.Log;

public class PushManager {

    public static volatile PushManager instance;
    public IPushPlugin plugin;

    public static PushManager getInstance() {
        if (instance == null) {
            synchronized (PushManager.class) {
                if (instance == null) {
                    instance = new PushManager();
                }
            }
        }
        return instance;
    }

    public PushManager() {
    }

    /**
     * 是否有推送权限
     */
    public boolean isPushPermission() {
        // Reports false both when no plugin is set and when the plugin throws, so false alone does
        // not tell those cases apart from a real denial.
        if (plugin != null) {
            try {
                return plugin.isPushPermission();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("push plugin isPushPermission failed." + plugin.getClass().getName());
            }
        }
        return false;
    }

    /**
     * 开启推送
     */
    public void openPush() {
        // With no plugin, opening push does nothing and reports nothing.
        if (plugin != null) {
            try {
                plugin.openPush();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("push plugin openPush failed." + plugin.getClass().getName());
            }
        }
    }

    /**
     * 初始化插件
     *
     * @param activity 上下文
     * @param holder   插件配置
     */
    public void initPlugin(Context activity, AdPluginHolder holder) {
        if (!(holder.getPlugin() instanceof IPushPlugin)) {
            Log.w("plugin is not implement push");
            return;
        }
        try {
            // A later push holder replaces this plugin. It is assigned before init, so it stays in
            // use even if init throws.
            plugin = (IPushPlugin) holder.getPlugin();
            plugin.init(activity, holder.getParams());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("push initPlugin error: " + e.getMessage());
        }
    }

    /**
     * 推送消息传递给插件
     */
    public void pushMessage(String msg) {
        // Messages that arrive before a plugin is set are dropped, not queued.
        if (plugin != null) {
            try {
                plugin.pushMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("push plugin pushMessage failed." + plugin.getClass().getName());
            }
        }
    }
}
