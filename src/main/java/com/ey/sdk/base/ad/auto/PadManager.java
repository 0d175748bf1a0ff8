/*
 * Fronts one IPadPlugin for asset packs: request, cancel, remove and path lookup are forwarded to
 * it. Results the plugin reports through the listener set in initPlugin flow to SDKManager's
 * listener as onPadResult. Without a plugin, each call reports code -200 through that same
 * listener instead.
 */
package com.ey.sdk.base.ad.auto;

import android.content.Context;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.listener.IPadListener;
import com.ey.sdk.base.service.SDKManager;

public class PadManager {

    public static volatile PadManager instance;
    public IPadPlugin plugin;
    public IPadListener listener;

    public static PadManager getInstance() {
        if (instance == null) {
            synchronized (PadManager.class) {
                if (instance == null) {
                    instance = new PadManager();
                }
            }
        }
        return instance;
    }

    public PadManager() {
        initListener();
    }

    public final void initListener() {
        // Built in the constructor, so it already exists when initPlugin passes it to the plugin.
        // It only logs the code and message and forwards them unchanged.
        this.listener = (code, msg) -> {
            Log.e("pad ================================== code = " + code + " data:" + msg);
            SDKManager.getInstance().getListener().onPadResult(code, msg);
        };
    }

    /**
     * 移除离线包
     *
     * @param name 离线安装包路径名称
     */
    public void removePack(String name) {
        // With no plugin, the caller hears -200 through the normal result path rather than through
        // an exception. Exceptions from the plugin itself are not caught in these methods.
        if (plugin == null) {
            if (listener != null) {
                listener.onPadResult("-200", "pad plugin is null");
            }
            return;
        }
        plugin.removePack(name);
    }

    /**
     * 获取离线安装包
     *
     * @param name 离线安装包路径名
     */
    public void requestPack(String name) {
        if (plugin == null) {
            if (listener != null) {
                listener.onPadResult("-200", "pad plugin is null");
            }
            return;
        }
        Log.i("pack name ==================================" + name);
        plugin.requestAssetDelivery(name);
    }

    /**
     * 获取离线包路径
     *
     * @param name 离线安装包名
     * @return 离线包路径
     */
    public String getAssetPath(String name) {
        // Returns the empty string when no plugin is set, after also reporting -200.
        if (plugin == null) {
            if (listener != null) {
                listener.onPadResult("-200", "pad plugin is null");
            }
            return "";
        }
        return plugin.getAssetPath(name);
    }

    /**
     * 初始化插件
     *
     * @param activity 上下文
     * @param holder   插件配置
     */
    public void initPlugin(Context activity, AdPluginHolder holder) {
        if (!(holder.getPlugin() instanceof IPadPlugin)) {
            Log.w("plugin is not implement IPad");
            return;
        }
        try {
            plugin = (IPadPlugin) holder.getPlugin();
            // The listener is set after init, so if init throws, the plugin field stays set but
            // its results are never forwarded.
            plugin.init(activity, holder.getParams());
            plugin.setPadListener(listener);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("pad initPlugin error:" + e.getMessage());
        }
    }

    /**
     * 取消离线包
     *
     * @param name 离线包路径名
     */
    public void cancelPack(String name) {
        if (plugin == null) {
            if (listener != null) {
                listener.onPadResult("-200", "pad plugin is null");
            }
            return;
        }
        plugin.cancelPack(name);
    }
}
