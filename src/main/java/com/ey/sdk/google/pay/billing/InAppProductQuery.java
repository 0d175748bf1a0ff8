/*
 * Shared singleton state for product queries. putProductStatus writes one JSON entry per product
 * id into productStatus, replacing any earlier entry for that id.
 */
package com.ey.sdk.google.pay.billing;

import com.ey.sdk.google.pay.GooglePay;

import java.util.HashSet;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

/**
 * Process-wide singleton holding billing state: per-product status entries keyed by product id,
 * plus the sets of owned non-inapp and subscription product ids.
 */
public final class InAppProductQuery {

    public static final InAppProductQuery instance = new InAppProductQuery();

    public GooglePay googlePay;
    public ScheduledExecutorService executor;
    public boolean isCbGame;
    public boolean querying = false;

    public final JSONObject productStatus = new JSONObject();
    public final HashSet ownedInappIds = new HashSet();
    public final HashSet ownedSubsIds = new HashSet();

    /**
     * The query argument is ignored; the message goes straight to LogUtil.log with its prefix.
     */
    public static void log(InAppProductQuery query, String msg) {
        LogUtil.log(msg);
    }

    /**
     * Builds {productId, expireTime, expireVaild} with boxed values for putOpt. Any JSON error is
     * caught and logged, so callers never see an exception from this method.
     */
    public final void putProductStatus(String productId, long expireTime, boolean expireValid) {
        try {
            JSONObject status = new JSONObject();
            status.putOpt("productId", productId);
            status.putOpt("expireTime", Long.valueOf(expireTime));
            status.putOpt("expireVaild", Boolean.valueOf(expireValid));
            productStatus.put(productId, status);
            LogUtil.log("building product status=" + status);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.log("Failed to serialize product status info.");
        }
    }
}
