/*
 * Reads plugin configurations once at application start and routes each one to the manager for its
 * type, in two phases. init parses the JSON array from the asset into pluginConfigs;
 * initFirstPlugins then hands a copy to SDKManager and initializes impute, report, ad, cloud, ump
 * and push with the Application. Later, startActivityPlugins initializes pad, pay, cross,
 * snapshot, update, share and hweb with an Activity and then discards the list. So init must come
 * first, and the activity phase runs only once.
 */
package com.ey.sdk.base.ad.auto;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.BaseUtils;
import com.ey.sdk.base.service.SDKManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginLoader {

    public static volatile PluginLoader instance;
    /**
     * Filled by loadPluginConfigs and set to null by clearPluginConfigs. The null and empty checks
     * in both init phases make any phase that runs after clearing a no-op.
     */
    public List<AdPluginHolder> pluginConfigs = new ArrayList<>();

    public static PluginLoader getInstance() {
        if (instance == null) {
            synchronized (PluginLoader.class) {
                if (instance == null) {
                    instance = new PluginLoader();
                }
            }
        }
        return instance;
    }

    public PluginLoader() {
    }

    /**
     * 初始化Activity级别的插件
     *
     * @param activity 上下文
     */
    public final void initActivityPlugins(Activity activity) {
        if (pluginConfigs == null || pluginConfigs.size() == 0) {
            return;
        }
        for (AdPluginHolder holder : pluginConfigs) {
            // This phase skips holders with an empty class name. A holder whose plugin is null
            // still reaches its manager, whose instanceof check rejects it with a warning.
            if (TextUtils.isEmpty(holder.getClassName())) {
                Log.e("plugin instance failed, class is null.");
                continue;
            }
            try {
                if ("pad".equals(holder.getType())) {
                    PadManager.getInstance().initPlugin(activity, holder);
                } else if ("pay".equals(holder.getType())) {
                    PayManager.getInstance().initPlugin(activity, holder);
                } else if ("cross".equals(holder.getType())) {
                    CrossManager.getInstance().initPlugin(activity, holder);
                } else if ("snapshot".equals(holder.getType())) {
                    SnapshotManager.getInstance().initPlugin(activity, holder);
                } else if ("update".equals(holder.getType())) {
                    UpdateManager.getInstance().initPlugin(activity, holder);
                } else if ("share".equals(holder.getType())) {
                    SharePluginManager.getInstance().initPlugin(activity, holder);
                } else if ("hweb".equals(holder.getType())) {
                    // Types outside this list, including every application-level type, are ignored
                    // in this phase.
                    HwebManager.getInstance().initPlugin(activity, holder);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("initPlugin error:" + e.getMessage());
            }
        }
        // Clearing runs even if some plugins failed, so activity plugins cannot be initialized
        // again from the same configs.
        clearPluginConfigs();
    }

    /**
     * 初始化全局级别插件
     *
     * @param application 上下文
     */
    public void init(Application application) {
        loadPluginConfigs(application);
        initFirstPlugins(application);
    }

    /**
     * 初始化全局级别插件
     *
     * @param application 上下文
     */
    public final void initFirstPlugins(Application application) {
        if (pluginConfigs == null || pluginConfigs.size() == 0) {
            return;
        }
        // A separate ArrayList is passed, so clearing pluginConfigs later does not empty the list
        // SDKManager receives.
        SDKManager.getInstance().addPlugins(new ArrayList<>(pluginConfigs));

        for (AdPluginHolder holder : pluginConfigs) {
            // This phase skips holders that have no plugin instance, whatever their class name.
            if (holder.getPlugin() == null) {
                Log.e("plugin instance failed." + holder.getClassName());
                continue;
            }
            try {
                if ("impute".equals(holder.getType())) {
                    ImputeManager.getInstance().registerPlugin(application, holder);
                } else if ("report".equals(holder.getType())) {
                    ReportManager.getInstance().initPlugin(application, holder);
                } else if ("ad".equals(holder.getType())) {
                    AdManager.getInstance().initPlugin(application, holder);
                } else if ("cloud".equals(holder.getType())) {
                    CloudManager.getInstance().initPlugin(application, holder);
                } else if ("ump".equals(holder.getType())) {
                    GdprManager.getInstance().initPlugin(application, holder);
                } else if ("push".equals(holder.getType())) {
                    PushManager.getInstance().initPlugin(application, holder);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("first initPlugin error:" + e.getMessage());
            }
        }
    }

    /**
     * 加载插件配置
     *
     * @param context 上下文
     */
    public final void loadPluginConfigs(Application context) {
        try {
            // The asset named log must hold a JSON array of plugin objects. A parse error stops
            // the loop, and holders added before it are kept.
            JSONArray configs = new JSONArray(BaseUtils.readAsset(context, "log"));
            for (int i = 0; i < configs.length(); i++) {
                JSONObject config = configs.getJSONObject(i);
                AdPluginHolder holder = AdPluginHolder.fromJson(config);
                // AdPluginHolder.fromJson may return null, and such entries are dropped.
                if (holder != null) {
                    pluginConfigs.add(holder);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化Activity级别的插件
     *
     * @param activity 上下文
     */
    public void startActivityPlugins(Activity activity) {
        //加载Activity级别的插件
        initActivityPlugins(activity);
    }

    /**
     * 清空插件配置
     */
    public void clearPluginConfigs() {
        // Setting the field to null, not just clearing it, is what makes later calls to
        // initActivityPlugins and initFirstPlugins return at once.
        if (pluginConfigs != null) {
            pluginConfigs.clear();
            pluginConfigs = null;
        }
    }
}
