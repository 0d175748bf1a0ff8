/*
 * Holds one IHwebPlugin and tracks whether its web popup is on screen. The listener set in
 * initPlugin keeps isWebShowing and banner visibility in step with the popup, and reports a close
 * back to the interstitial flow.
 */
package com.ey.sdk.base.ad.auto;

import android.content.Context;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.plugins.ad.cons.AdType;

public class HwebManager {
    /**
     * 单例
     */
    public static volatile HwebManager instance;
    /**
     * 插件
     */
    public IHwebPlugin plugin;
    /**
     * 弹窗展示标志
     */
    public boolean isWebShowing = false;

    public static HwebManager getInstance() {
        if (instance == null) {
            synchronized (HwebManager.class) {
                if (instance == null) {
                    instance = new HwebManager();
                }
            }
        }
        return instance;
    }

    /**
     * 是否可以展示
     *
     * @return 是否
     */
    public boolean isCanShow() {
        if (plugin != null) {
            // Unlike showWeb, this call is not wrapped in try/catch, so an exception from the
            // plugin reaches the caller.
            return plugin.isCanShow();
        }
        return false;
    }

    /**
     * 展示弹窗
     */
    public void showWeb() {
        if (plugin != null) {
            try {
                plugin.showWeb();
            } catch (Exception e) {
                Log.e("hweb plugin showWeb failed." + plugin.getClass().getName());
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
        if (!(holder.getPlugin() instanceof IHwebPlugin)) {
            Log.w("plugin is not implement IHweb");
            return;
        }
        try {
            plugin = (IHwebPlugin) holder.getPlugin();
            plugin.init(activity, holder.getParams());

            // The listener is attached only after init returns, so if init throws, the plugin is
            // kept but no events are handled.
            plugin.setHwebListener(evt -> {
                // contains is case-sensitive, so an event such as web_close counts as a close but
                // Close does not. Every other event is treated as the popup appearing and hides
                // the banner.
                if (evt.contains("close")) {
                    Log.d("hweb =============================================" + " onClose");
                    InterstitialManager.getInstance().onInterShown();
                    // A close is reported as a failed interstitial show after onInterShown, and
                    // the banner is then shown again.
                    AdManager.getInstance().notifyShowFailed(AdType.Inters);
                    isWebShowing = false;
                    BannerManager.getInstance().setVisible(true);
                } else {
                    isWebShowing = true;
                    BannerManager.getInstance().setVisible(false);
                }
            });
        } catch (Exception e) {
            Log.d("hweb initPlugin error: " + e.getMessage());
        }
    }
}
