/*
 * Forwards app analytics events and user properties to Firebase Analytics, configured by flags
 * read in init. init must run first: it sets the context and analytics instance that track and
 * trackUserSet use, may set up AdRevenueTracker, and starts a background lookup of the advertising
 * ID. track logs the named event with its JSON parameters turned into a Bundle. For revenue ad
 * actions it also sends paid-impression revenue, holding small amounts in local storage until they
 * add up. trackUserSet sets user properties, buckets the campaign name and reports the bucket
 * through track.
 */
package com.ey.sdk.report.firebase;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.common.utils.StoreUtils;
import com.ey.sdk.base.plugins.report.IBReport;
import com.ey.sdk.base.service.SDKManager;
import com.ey.sdk.cloud.firebase.FirebaseCloud;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Firebase event report implementation
 */
public class FirebaseReport extends IBReport {
    public Context context;
    public String gaid = "";
    public FirebaseAnalytics analytics;
    /**
     * When true, revenue below 0.005 is held back and summed across calls instead of being
     * reported at once.
     */
    public boolean limitReport = true;
    public boolean adRevenueTrackEnabled = false;
    public boolean refetchCampaign = false;

    /**
     * Blocks on the Play services lookup, which is why fetchGaidAsync runs it on a new thread. Any
     * failure leaves gaid unchanged, and only an ID that was found is passed to SDKManager.
     */
    public final void fetchGaid(Context context) {
        AdvertisingIdClient.Info idInfo = null;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            Log.e("getGAID IOException");
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("getGAID GooglePlayServicesNotAvailableException");
        } catch (Exception e) {
            Log.e("getGAID Exception:" + e);
        }
        if (idInfo != null) {
            gaid = idInfo.getId();
            SDKManager.getInstance().setGaid(this.context, gaid);
        }
        Log.d("gaid: " + gaid);
    }

    /**
     * Skips the lookup when SDKManager's gaid flag is set for the stored context, which init
     * assigns before calling this.
     */
    public final void fetchGaidAsync(Context context) {
        boolean gaidFlag = SDKManager.getInstance().isGaidFlag(this.context);
        if (gaidFlag) {
            return;
        }
        new Thread(() -> fetchGaid(context)).start();
    }

    @Override
    public void init(Context context, JSONObject params) {
        this.context = context;
        try {
            // Each flag keeps its default when its key is absent.
            if (params != null && params.has("is_limit_report")) {
                limitReport = params.optBoolean("is_limit_report");
            }
            if (params != null && params.has("is_ad_revenue_track_enable")) {
                adRevenueTrackEnabled = params.optBoolean("is_ad_revenue_track_enable");
            }
            if ((params != null && params.has("rc_refetch_campaign"))) {
                refetchCampaign = params.optBoolean("rc_refetch_campaign");
            }
            analytics = FirebaseAnalytics.getInstance(context);
            if (adRevenueTrackEnabled) {
                // track calls AdRevenueTracker only when this same flag is true, so it never
                // reaches getInstance without this init.
                AdRevenueTracker.init(context, analytics);
            }
            fetchGaidAsync(context);
            Log.d("firebase ============================= low price:" + limitReport);
            Log.d("firebase ============================= ad revenue track enable:" + adRevenueTrackEnabled);
            Log.d("firebase ============================= rc_refetch_campaign:" + refetchCampaign);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void track(int channel, String eventName, JSONObject params) {
        // Event logging needs a name and at least one parameter, but the revenue handling below
        // runs either way.
        if (!TextUtils.isEmpty(eventName) && (params != null) && params.length() > 0) {
            Bundle bundle = new Bundle();
            try {
                Iterator<String> iterator = params.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object valueObj = params.get(key);
                    if (valueObj instanceof String) {
                        bundle.putString(key, params.optString(key));
                    } else if (valueObj instanceof Integer) {
                        bundle.putInt(key, params.getInt(key));
                    } else if (valueObj instanceof Long) {
                        bundle.putLong(key, params.getLong(key));
                    } else if (valueObj instanceof Double) {
                        bundle.putDouble(key, params.getDouble(key));
                    } else {
                        bundle.putString(key, params.optString(key));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("firebase eventName:" + eventName + ", params:" + bundle);
            analytics.logEvent(eventName, bundle);
        }
        String adAction = params != null ? params.optString("ad_action") : "";
        if (adAction.contains("revenue")) {
            // params is non-null here, because a null params gives an empty adAction, which
            // cannot contain "revenue".
            if (params.has("ad_revenue")) {
                double realValue = params.optDouble("ad_revenue");
                Log.d("firebase revenue real =========================== " + realValue);
                if (adRevenueTrackEnabled) {
                    AdRevenueTracker.getInstance().addRevenue(realValue);
                }
                // The pending sum is stored as a float, so held-back amounts are kept only at
                // float precision.
                double savedRevenue = StoreUtils.getFloat(this.context, "FR_REVENUE", 0f).floatValue();
                Log.d("firebase revenue save =========================== " + savedRevenue);
                double value = realValue;
                value += savedRevenue;
                Log.d("firebase revenue report =========================== " + value);
                Log.d("firebase =============== mRevenueFlag: " + String.format("%.10f", value));
                Bundle bundle = new Bundle();
                // Example with limiting on: a stored 0.002 plus a new 0.004 gives 0.006, which is
                // reported and clears the store. A new 0.001 instead would store 0.003 and send
                // nothing.
                if (value >= 0.005 || !limitReport) { //满足条件，上报事件
                    bundle.putDouble(FirebaseAnalytics.Param.VALUE, value);
                    StoreUtils.putFloat(this.context, "FR_REVENUE", 0f);
                    bundle.putString("ad_platform", params.optString("ad_plug_name"));
                    bundle.putString("ad_source", params.optString("ad_channel"));
                    bundle.putString("ad_format", params.optString("ad_display_name"));
                    bundle.putString("ad_unit_name", params.optString("ad_idea"));
                    bundle.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
                    analytics.logEvent("Ad_Impression_Revenue", bundle);
                    Log.d("firebase =============== params: " + bundle);
                } else {
                    // Negative totals are stored as 0.
                    StoreUtils.putFloat(this.context, "FR_REVENUE", value > 0 ? (float) value : 0f);
                }
            }
        }
    }

    @Override
    public void trackUserSet(String properties) {
        // Any exception, including unparseable JSON, ends processing of the remaining keys.
        try {
            if (!TextUtils.isEmpty(properties)) {
                JSONObject props = new JSONObject(properties);
                Iterator<String> iterator = props.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = props.optString(key);
                    // Campaign names are reduced by prefix, ignoring case, to store, video-only or
                    // other, and an empty name becomes other. The bucket is also sent as the type
                    // parameter of the att_campaign_name event.
                    boolean isCampaignName = "campaign_name".equals(key);
                    if (isCampaignName) {
                        if (!TextUtils.isEmpty(value)) {
                            String lower = value.toLowerCase(Locale.ROOT);
                            if (lower.startsWith("store")) {
                                value = "store";
                            } else if (lower.startsWith("vo-") || lower.startsWith("vo_")) {
                                value = "video-only";
                            } else {
                                value = "other";
                            }
                        } else {
                            value = "other";
                        }
                        JSONObject json = new JSONObject();
                        json.put("type", value);
                        track(10, "att_campaign_name", json);
                    }
                    // Empty values for other keys are skipped, while the bucketed campaign name is
                    // never empty.
                    if (!TextUtils.isEmpty(value)) {
                        analytics.setUserProperty(key, value);
                        Log.d("firebase trackUserSet ===================== " + "key:" + key + ", value:" + value);
                        // Remote config is refetched only for a store or video-only campaign, and
                        // only if FirebaseCloud already has an instance.
                        if (isCampaignName && refetchCampaign) {
                            if (!"other".equals(value)) {
                                FirebaseCloud firebaseCloud = FirebaseCloud.getInstanceOrNull();
                                if (firebaseCloud != null) {
                                    firebaseCloud.refetchRemoteConfig();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("firebase user set error:" + e.getMessage());
        }
    }
}
