/*
 * Keeps a separate running revenue total for each rung of a fixed ladder of thresholds, and fires
 * a Firebase Analytics event whenever a total reaches its threshold. init builds the single shared
 * instance once and getInstance hands it out. addRevenue adds one ad's revenue to every tier in
 * turn and saves the totals in SharedPreferences, so they survive restarts. Each tier fires and
 * resets on its own, so one large revenue can trigger several events at once.
 */
package com.ey.sdk.report.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ey.sdk.base.common.log.Log;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

/**
 * Firebase ad revenue report utils
 */
public class AdRevenueTracker {
    public static AdRevenueTracker instance;
    public final SharedPreferences prefs;
    /**
     * Tiers are kept in ascending threshold order, and each tier's eventName doubles as its
     * SharedPreferences key.
     */
    public final ArrayList<TierConfig> tiers;
    public final FirebaseAnalytics analytics;

    public static class TierConfig {
        public final double threshold;
        public final String eventName;

        public TierConfig(double threshold, String eventName) {
            this.threshold = threshold;
            this.eventName = eventName;
        }
    }

    /**
     * Throws until init has been called, so callers must first make sure tracking was set up.
     */
    public static AdRevenueTracker getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AdRevenueTracker is not initialized, call init(Context) first.");
        }
        return instance;
    }

    /**
     * Later calls are ignored, so the context and analytics passed first stay in use.
     */
    public static synchronized void init(Context context, FirebaseAnalytics analytics) {
        if (instance == null) {
            instance = new AdRevenueTracker(context, analytics);
        }
    }

    public AdRevenueTracker(Context context, FirebaseAnalytics analytics) {
        this.analytics = analytics;
        this.prefs = context.getApplicationContext().getSharedPreferences("AdRevenuePrefs", Context.MODE_PRIVATE);
        this.tiers = new ArrayList<>();
        tiers.add(new TierConfig(0.005, "ad_revenue_005"));
        tiers.add(new TierConfig(0.008, "ad_revenue_008"));
        tiers.add(new TierConfig(0.01, "ad_revenue_01"));
        tiers.add(new TierConfig(0.012, "ad_revenue_012"));
        tiers.add(new TierConfig(0.015, "ad_revenue_015"));
        tiers.add(new TierConfig(0.02, "ad_revenue_02"));
        tiers.add(new TierConfig(0.025, "ad_revenue_025"));
        tiers.add(new TierConfig(0.03, "ad_revenue_03"));
        tiers.add(new TierConfig(0.035, "ad_revenue_035"));
        tiers.add(new TierConfig(0.045, "ad_revenue_045"));
        tiers.add(new TierConfig(0.06, "ad_revenue_06"));
        tiers.add(new TierConfig(0.07, "ad_revenue_07"));
        tiers.add(new TierConfig(0.08, "ad_revenue_08"));
        tiers.add(new TierConfig(0.09, "ad_revenue_09"));
        tiers.add(new TierConfig(0.10, "ad_revenue_1"));
        tiers.add(new TierConfig(0.13, "ad_revenue_13"));
        tiers.add(new TierConfig(0.15, "ad_revenue_15"));
        tiers.add(new TierConfig(0.20, "ad_revenue_2"));
        tiers.add(new TierConfig(0.30, "ad_revenue_3"));
        tiers.add(new TierConfig(0.50, "ad_revenue_5"));
        tiers.add(new TierConfig(0.80, "ad_revenue_8"));
        tiers.add(new TierConfig(1.0, "ad_revenue_10"));
        tiers.add(new TierConfig(1.50, "ad_revenue_150"));
    }

    /**
     * Non-positive revenue changes nothing. Example from empty storage: adding 0.003 leaves every
     * tier at 0.003. Adding 0.003 again gives 0.006, which reaches 0.005, so ad_revenue_005 is
     * logged and that tier returns to 0 while the others keep 0.006.
     */
    public synchronized void addRevenue(double revenue) {
        if (revenue <= 0) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (TierConfig tier : tiers) {
            String key = tier.eventName;
            double accumulated = 0;
            if (prefs.contains(key)) {
                // SharedPreferences has no double type, so totals are stored as the raw bits of
                // the double in a long and decoded here.
                accumulated = Double.longBitsToDouble(prefs.getLong(key, 0));
            }
            accumulated += revenue;
            if (accumulated >= tier.threshold) {
                // The event reports the tier threshold, not the accumulated amount
                Bundle params = new Bundle();
                params.putDouble(FirebaseAnalytics.Param.VALUE, tier.threshold);
                params.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
                analytics.logEvent(tier.eventName, params);
                Log.d("Firebase ------------------------ 【事件上报】 触发事件: " + tier.eventName + ", value:" + accumulated);
                // The whole total is dropped rather than the excess kept, so any amount above the
                // threshold is not carried into the next round.
                accumulated = 0;
            }
            editor.putLong(tier.eventName, Double.doubleToRawLongBits(accumulated));
            Log.d("Firebase ------------------------ level: " + tier.eventName + ", value:" + String.format("%.10f", accumulated));
        }
        // All tier totals are written in one asynchronous apply after the loop.
        editor.apply();
    }

}
