/*
 * Sends ad impression revenue and custom events to the Galdelia SDK, and asks it once for install
 * attribution. init reads the app key and revenue switch and connects the SDK. If no ad source was
 * saved on an earlier run, it also starts a one-thread scheduler that asks for attribution every 5
 * seconds, up to five times. onCreate fetches a cloud ratio that scales AdMob revenue before it is
 * reported. The first attribution answer saves the ad network under USER_AD_SOURCE, passes network
 * and campaign name on as user properties, and stops the scheduler.
 */
package com.ey.sdk.impute.galdelia;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.StoreUtils;
import com.ey.sdk.base.plugins.impute.IBImpute;
import com.ey.sdk.base.pub.EasyPlatform;
import com.galdelia.android.GaldeliaSDK;
import com.galdelia.android.utils.adnetwork.AdMobHelper;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Galdelia Impute
 */
public class GaldeliaImpute extends IBImpute {

    /**
     * Kept from init so onAttributionInfo can write USER_AD_SOURCE with it.
     */
    public Context context;
    public GaldeliaSDK galdeliaSdk;
    /**
     * Created only when no ad source is stored. It stays null otherwise, and shutdownScheduler
     * checks for that.
     */
    public ScheduledExecutorService scheduler;
    /**
     * Impressions are forwarded only when the config sets is_report_revenue to true.
     */
    public boolean isReportRevenue = false; // 默认未开放
    /**
     * Counts attribution requests. It is only touched by the scheduler's single thread and stops
     * at 5.
     */
    public int queryCount = 0;
    /**
     * Multiplier for AdMob value_micros. It stays 1 (report unchanged) until the cloud config says
     * otherwise.
     */
    public double reportRatio = 1;

    @Override
    public void init(Context context, JSONObject data) {
        // isReportRevenue and the Galdelia instance are only set up when app.key is non-empty;
        // otherwise galdeliaSdk stays null and every report call below does nothing.
        this.context = context;
        // optString gives an empty string for a missing key, so one emptiness check covers both
        // missing and blank.
        String appKey = data.optString("app.key");
        Log.d("Galdelia init begin appkey:" + appKey);
        if (!TextUtils.isEmpty(appKey)) {
            //init params
            if (data.has("is_report_revenue")) {
                // optBoolean also yields false when the value is not a boolean or a "true"/"false"
                // string.
                isReportRevenue = data.optBoolean("is_report_revenue");
            }

            Log.d("Galdelia StarApp ============= isReportRevenue:" + isReportRevenue);
            // The SDK must be connected before polling starts, because each scheduled run calls
            // galdeliaSdk.
            galdeliaSdk = GaldeliaSDK.getInstance(context, appKey);
            galdeliaSdk.connect();
            // query user ad source
            String userAdNetworkSource = StoreUtils.getString(context, "USER_AD_SOURCE");
            Log.d("Galdelia user ad network ============= :" + userAdNetworkSource);
            // A saved network means an earlier run already got attribution, so polling is skipped
            // on every later start.
            if (TextUtils.isEmpty(userAdNetworkSource)) {
                scheduler = Executors.newScheduledThreadPool(1);
                startAttributionQuery();
            }

        }
    }

    @Override
    public void onCreate(Activity context) {
        // Until the cloud callback arrives, reportRatio is 1, so AdMob impressions reported before
        // then are not scaled.
        loadReportRatio();
    }

    /**
     * load report ratio
     */
    public final void loadReportRatio() {
        EasyPlatform.getInstance().reqCloudConfig(data -> {
            if (data != null) {
                if (data.has("galdelia_report_ratio")) {
                    // A null response or a missing key keeps the current ratio. A non-numeric
                    // value falls back to 1.
                    reportRatio = data.optDouble("galdelia_report_ratio", 1);
                }
            }
            Log.d("Galdelia =============================== reportRatio:" + reportRatio);
        });
    }

    /**
     * start source query
     */
    public final void startAttributionQuery() {
        // Runs at about 5, 10, 15, 20 and 25 seconds each send one request. The sixth run, near 30
        // seconds, shuts the scheduler down unless an answer arrived first.
        scheduler.scheduleWithFixedDelay(() -> {
            Log.d("Galdelia query ============= source");
            if (queryCount < 5) {
                queryCount++;
                galdeliaSdk.getAttributionInfo(this::onAttributionInfo);
            } else {
                shutdownScheduler();
            }

        }, 5000, 5000, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onDataReport(String channel, Object eventId, Object timeStamp) {
        try {
            Log.d("Galdelia onDataReport ============= isReportRevenue:" + isReportRevenue + ", channel:" + channel);
            // Both the config switch and a non-null SDK are required. Otherwise the impression is
            // dropped.
            if (!isReportRevenue) {
                return;
            }

            if (galdeliaSdk != null) {
                if (!TextUtils.isEmpty(channel)) {
                    // The checks are substring tests in this order. So a channel naming both "max"
                    // and "admob" goes to AppLovin, and a channel matching none is dropped.
                    if (channel.contains("max")) {
                        galdeliaSdk.eventAdImpressionAppLovin(eventId);
                    } else if (channel.contains("admob") && eventId != null && timeStamp != null) {
                        if (reportRatio != 1) {
                            JSONObject object = AdMobHelper.convertToJsonObject(eventId, timeStamp);
                            // optLong gives 0 when value_micros is absent, so the scaled value is
                            // 0 too.
                            long realMicros = object.optLong("value_micros");
                            // Truncates toward zero. For example, 1,234,567 micros × 0.5 =
                            // 617,283.5, which is reported as 617,283.
                            long reportedMicros = (long) (realMicros * reportRatio);
                            object.put("value_micros", reportedMicros);
                            galdeliaSdk.eventAdImpressionAdMob(object);
                            Log.d("Galdelia report ============= ratio:" + reportRatio + ", realRv:" + realMicros + ", nowRv:" + reportedMicros);
                        } else {
                            // With a ratio of exactly 1, the raw objects go straight to the SDK
                            // without conversion.
                            galdeliaSdk.eventAdImpressionAdMob(eventId, timeStamp);
                        }
                    } else if (channel.contains("tradplus")) {
                        galdeliaSdk.eventAdImpressionTradPlus(eventId);
                    } else if (channel.contains("topon")) {
                        galdeliaSdk.eventAdImpressionTopOn(eventId);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCustomEvent(String eventName, String params) {
        try {
            if (galdeliaSdk != null) {
                // Only whether params is present matters. Any non-empty string sends the event
                // with the fixed value 100, and its contents are never read.
                if (TextUtils.isEmpty(params)) {
                    galdeliaSdk.eventWithName(eventName);
                } else {
                    galdeliaSdk.eventWithNameAndValue(eventName, 100);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * process attribution info
     */
    public final void onAttributionInfo(Map<String, String> attributionInfo) {
        try {
            Log.d("Galdelia query ============= onSuccess");
            JSONObject object = new JSONObject();
            // Only ad_network and campaign_name are sent on, and only when non-empty. The other
            // keys are just logged.
            if (attributionInfo.containsKey("ad_network")) {
                String adnetwork = attributionInfo.get("ad_network");
                Log.d("Galdelia ad network ============= " + adnetwork);
                if (!TextUtils.isEmpty(adnetwork)) {
                    object.put("ad_network", adnetwork);
                    // Saving the network makes init skip polling on later starts.
                    StoreUtils.putString(context, "USER_AD_SOURCE", adnetwork);
                }
            }

            if (attributionInfo.containsKey("campaign_id")) {
                Log.d("Galdelia campaign id ============= " + attributionInfo.get("campaign_id"));
            }

            if (attributionInfo.containsKey("campaign_name")) {
                String campaignName = attributionInfo.get("campaign_name");
                Log.d("Galdelia campaign name ============= " + campaignName);
                if (!TextUtils.isEmpty(campaignName)) {
                    object.put("campaign_name", campaignName);
                }
            }

            if (attributionInfo.containsKey("remote_campaign_id")) {
                Log.d("Galdelia remote campaign id ============= " + attributionInfo.get("remote_campaign_id"));
            }
            if (attributionInfo.containsKey("site_id")) {
                Log.d("Galdelia site id ============= " + attributionInfo.get("site_id"));
            }
            if (attributionInfo.containsKey("creative_name")) {
                Log.d("Galdelia creative name ============= " + attributionInfo.get("creative_name"));
            }

            // Nothing is sent when neither field was found.
            if (object.length() > 0) {
                EasyPlatform.getInstance().trackUserSet(object.toString());
            }
            // Any answer, even one with no usable fields, ends polling.
            shutdownScheduler();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when the scheduler was never created or is already shut down. Otherwise it
     * waits up to 3 seconds for the running task, then forces a stop.
     */
    public final void shutdownScheduler() {
        if (scheduler != null) {
            if (!scheduler.isShutdown()) {
                scheduler.shutdown();
                try {
                    if (!scheduler.awaitTermination(3, TimeUnit.SECONDS)) {
                        scheduler.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    scheduler.shutdownNow();
                    // Restores the interrupt flag that awaitTermination cleared, so callers can
                    // still see it.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }


}
