/*
 * Gates impute plugin start-up behind stored flags. registerPlugin records each holder by name,
 * then either starts its plugin at once or leaves it waiting in pluginWrappers. onAdShow counts
 * qualifying ad shows while the stored IMPUTE_INIT_FLAG is 3, and once the stored threshold is
 * reached it calls initDelayedPlugins to start the waiting plugins. reportData iterates
 * activePlugins, so a plugin receives data only after it has been added there.
 */
package com.ey.sdk.base.ad.auto;

import android.content.Context;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.StoreUtils;
import com.ey.sdk.base.plugins.impute.IBImpute;
import com.ey.sdk.base.plugins.ad.cons.AdType;
import com.ey.sdk.base.service.SDKManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers IBImpute holders by name and initializes them either at once or later, depending
 * on stored flags. Only plugins in activePlugins receive reportData.
 */
public class ImputeManager {

    public static volatile ImputeManager instance;
    /**
     * Holders keyed by name; registerPlugin stores only holders whose plugin is an IBImpute, which
     * is why initDelayedPlugins can cast without checking.
     */
    public Map<String, AdPluginHolder> pluginWrappers;
    public boolean initialized;
    public final List<IBImpute> activePlugins;


    public ImputeManager()
    {
        initialized = false;
        pluginWrappers = new HashMap<>();
        activePlugins = new ArrayList<>();
    }

    public static ImputeManager getInstance() {
        if (instance == null) {
            synchronized (ImputeManager.class) {
                if (instance == null) {
                    instance = new ImputeManager();
                }
            }
        }
        return instance;
    }

    public void registerPlugin(Context context, AdPluginHolder holder) {
        if (!(holder.getPlugin() instanceof IBImpute)) {
            Log.w("plugin is not implement IImpute");
            return;
        }
        try {
            // A second holder with a name that is already registered is ignored, even if its
            // plugin differs.
            if (!pluginWrappers.containsKey(holder.getName())) {
                pluginWrappers.put(holder.getName(), holder);
            }else{
                return;
            }
            // The holder was registered above, before this check, so a holder deferred here stays
            // in pluginWrappers for initDelayedPlugins. Deferral applies only when params contain
            // is_init_delay: flag 2 or 3 always defers, and flag 0 defers when is_init_delay is
            // true; any other flag starts the plugin now.
            int delay = SDKManager.getInstance().getImputeFlag(context);
            if (holder.getParams() != null && holder.getParams().has("is_init_delay")) {
                Log.d("Impute initPlugin ===================== index:"+delay);
                if (delay==2 || delay==3 || (delay==0 && holder.getParams().optBoolean("is_init_delay"))){
                    Log.d("Impute initPlugin ===================== limit");
                    return;
                }
            }
            IBImpute plugin = (IBImpute) holder.getPlugin();
            // The plugin joins activePlugins before init, so it stays there and receives
            // reportData even if init throws.
            activePlugins.add(plugin);
            plugin.init(context, holder.getParams());
            initialized = true;
            if (delay == 0){
                StoreUtils.putInt(context, "IMPUTE_INIT_FLAG", 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Impute initPlugin error:" + e.getMessage());
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void initDelayedPlugins(Context context){
        Log.d("Impute initPlugin ===================== initDelay");
        // Returns when every holder is already active. Holders initialized at registration are
        // skipped, so each plugin is added and initialized once; one whose init throws is logged.
        if (this.initialized && activePlugins.size() == pluginWrappers.size()){
            return;
        }
        for (Map.Entry<String, AdPluginHolder> entry : pluginWrappers.entrySet()) {
            IBImpute plugin = (IBImpute) entry.getValue().getPlugin();
            if (activePlugins.contains(plugin)) {
                continue;
            }
            activePlugins.add(plugin);
            try {
                plugin.init(context, entry.getValue().getParams());
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("Impute initPlugin error:" + e.getMessage());
            }
        }
        this.initialized = true;
    }

    public void onAdShow(Context context, String adType){
        if (context == null || adType == null){
            return;
        }
        if (StoreUtils.getInt(context, "IMPUTE_INIT_FLAG", 0) == 3) {
            if (AdType.Inters.getAdType().equals(adType) || AdType.Native.getAdType().equals(adType)
                    || AdType.Reward.getAdType().equals(adType)) {
                // The count is kept in storage so it survives restarts. Example: with threshold 3
                // and a stored count of 2, this show makes the count 3 and starts the deferred
                // plugins. Setting the flag to 1 then stops further counting. A threshold of 0
                // never triggers.
                int count = StoreUtils.getInt(context, "IMPUTE_AD_SHOW_COUNT", 0)+1;
                int flag = StoreUtils.getInt(context, "IMPUTE_AD_NUM", 0);
                StoreUtils.putInt(context, "IMPUTE_AD_SHOW_COUNT", count);
                Log.d("Impute onAdShow ===================== adType:"+adType+" count:"+count+" threshold:"+flag);
                if (flag > 0 && count >= flag){
                    initDelayedPlugins(context);
                    StoreUtils.putInt(context, "IMPUTE_INIT_FLAG", 1);
                }
            }
        }
    }

    // 广告打点
    public void reportData(String adInfo, Object revenueData, Object adData) {
        // Each plugin is called in turn; one that throws is logged and the rest still run.
        for (IBImpute plugin : activePlugins) {
            try {
                plugin.onDataReport(adInfo, revenueData, adData);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("impute plugin onRevenueReport failed." + plugin.getClass().getName());
            }
        }
    }
}
