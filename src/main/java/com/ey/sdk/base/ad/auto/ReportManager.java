/*
 * Collects analytics report plugins and broadcasts each tracking call to all of them in
 * registration order. pluginMap, keyed by class name, keeps one plugin per class, and plugins
 * holds the same instances as an ordered list for dispatch. Each call wraps every plugin
 * separately, so one failure does not stop the others.
 */
package com.ey.sdk.base.ad.auto;

import android.content.Context;
import android.text.TextUtils;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.plugins.report.IBReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReportManager {

    public static volatile ReportManager instance;
    /**
     * Keyed by holder class name; used only to reject a second holder whose name is already
     * registered.
     */
    public final Map<String, AdPluginHolder> pluginMap = new HashMap<>();
    public final List<IBReport> plugins = new ArrayList<>();

    public static ReportManager getInstance() {
        if (instance == null) {
            synchronized (ReportManager.class) {
                if (instance == null) {
                    instance = new ReportManager();
                }
            }
        }
        return instance;
    }

    public ReportManager() {
    }

    /**
     * 初始化插件
     *
     * @param application 上下文
     * @param holder      插件配置
     */
    public void initPlugin(Context application, AdPluginHolder holder) {
        if (!(holder.getPlugin() instanceof IBReport)) {
            Log.w("plugin is not implement IReport");
            return;
        }
        try {
            // The map entry and the list entry are both added before init. A plugin whose init
            // throws therefore still receives events and blocks any later holder with the same
            // class name.
            if (!pluginMap.containsKey(holder.getClassName())) {
                pluginMap.put(holder.getClassName(), holder);
                IBReport plugin = (IBReport) holder.getPlugin();
                plugins.add(plugin);
                plugin.init(application, holder.getParams());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Report initPlugin error:" + e.getMessage());
        }
    }

    /**
     * 事件上报
     *
     * @param eventName 事件名
     * @param event     事件值
     */
    public void track(int channel, String eventName, JSONObject event) {
        if (!TextUtils.isEmpty(eventName)) {
            // Matching uses contains, so any name holding one of these five fragments is dropped.
            // That covers pay_event from PayManager.sendPayEvent, and also a name like
            // ump_event_open. Null or empty names skip the filter and go to every plugin.
            if (eventName.contains("ump_event") || eventName.contains("pad_event") || eventName.contains("cross_event") || eventName.contains("inout_event") || eventName.contains("pay_event")) {
                Log.d("report ==================================== limit for event:" + eventName);
                return;
            }
        }
        // With no plugins registered, the event is dropped without any log.
        for (IBReport plugin : plugins) {
            try {
                plugin.track(channel, eventName, event);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("report plugin track failed." + plugin.getClass().getName());
            }
        }
    }

    /**
     * 用户属性上报
     *
     * @param properties 属性
     */
    public void trackUserSet(String properties) {
        // trackUserSet and the methods below apply no name filter and forward their arguments as
        // given.
        for (IBReport plugin : plugins) {
            try {
                plugin.trackUserSet(properties);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("report plugin trackUserSet failed." + plugin.getClass().getName());
            }
        }
    }

    /**
     * 设置超级属性
     *
     * @param jsonObject 事件体
     */
    public void setSuperProperties(JSONObject jsonObject) {
        for (IBReport plugin : plugins) {
            try {
                plugin.setSuperProperties(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("report plugin setSuperProperties failed." + plugin.getClass().getName());
            }
        }
    }

    /**
     * 用户属性数字增加上报
     *
     * @param properties 属性
     * @param number     数量
     */
    public void trackUserAdd(String properties, int number) {
        for (IBReport plugin : plugins) {
            try {
                plugin.trackUserAdd(properties, number);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("report plugin trackUserAdd failed." + plugin.getClass().getName());
            }
        }
    }
}
