/*
 * Handles the result of a region lookup for the DataLink it holds. A non-empty answer is handed to
 * the scheduler's executor. There saveRegion splits it, stores the region and an optional IP per
 * app id, copies them into userState and sends them as first-seen user properties. A failure
 * raises regionRetryCount and schedules another fetch.
 */
package com.data.link.sdk.base;

import com.data.link.sdk.report.cache.Logger;
import com.data.link.sdk.report.cache.ReportExecutor;
import com.data.link.sdk.report.cache.ResponseCallback;
import com.data.link.sdk.report.cache.StringUtil;

import org.json.JSONObject;

public final class RegionCallback implements ResponseCallback {

    public final DataLink link;

    public RegionCallback(DataLink link) {
        this.link = link;
    }

    @Override
    public void onSuccess(String region) {
        if (!StringUtil.isEmpty(region)) {
            ReportExecutor scheduler = link.scheduler;
            scheduler.ensureExecutor();
            scheduler.executor.execute(() -> saveRegion(region));
        }
    }

    @Override
    public void onFailure(String errorMsg) {
        Logger.logIfEnabled(6, "[sdk] Get region 失败: " + errorMsg);
        // 增加重试计数并调度重试
        int retryCount = link.regionRetryCount.incrementAndGet();
        // The delay grows by 3000 with each failure: the first failure gives 3000 and the third
        // gives 9000.
        long delay = retryCount * 3000L;
        link.scheduleRegionFetch(delay);
    }

    public void saveRegion(String regionCombine) {
        try {
            // The pipe is escaped because split takes a regex. "XX|YY" gives region "XX" and IP
            // "YY", while "XX" alone stores only the region. Any error in this block is logged,
            // not rethrown.
            String[] split = regionCombine.split("\\|");
            // 保存地区信息
            link.storage.putData("__region_" + link.appId, split[0]);
            link.userState.region = split[0];
            if (split.length > 1) {
                link.storage.putData("__ip_" + link.appId, split[1]);
                link.userState.ip = split[1];
            }
            Logger.logIfEnabled(3, "region -------------------------------- success: " + link.userState.region);
            JSONObject props = new JSONObject();
            props.put("__first_user_region", link.userState.region);
            if (split.length > 1)
                props.put("__first_user_ip", link.userState.ip);
            link.addUserProps("set_once", props);
        } catch (Exception e) {
            Logger.logException("Process region error", e);
        }
    }
}
