/*
 * Not part of Play Billing: the state of the Play Billing stand-in and its test hooks. The
 * stand-in answers unpaid: nothing is owned and every purchase flow ends with the user
 * cancelling, unless a test calls approveNextPurchase() or addOwned(). src/main never calls
 * these hooks.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BillingStub {
    /** Every purchase made or seeded, by token (with its "productType" and expiry); owned until consumed. */
    private static final Map<String, JSONObject> purchases = new HashMap<>();
    private static final Set<String> owned = new HashSet<>();
    private static final List<String> consumed = new ArrayList<>();
    private static final List<String> acknowledged = new ArrayList<>();
    private static final Set<String> unfetched = new HashSet<>();
    private static boolean approveNext;
    private static int detailsCode = BillingClient.BillingResponseCode.OK;
    private static BillingFlowParams lastFlow;

    private BillingStub() {
    }

    public static synchronized void reset() {
        purchases.clear();
        owned.clear();
        consumed.clear();
        acknowledged.clear();
        unfetched.clear();
        approveNext = false;
        detailsCode = BillingClient.BillingResponseCode.OK;
        lastFlow = null;
    }

    /** The next purchase flow ends with the user paying instead of cancelling. */
    public static synchronized void approveNextPurchase() {
        approveNext = true;
    }

    /** Seeds an owned, purchased product bought at purchaseTime (as on an earlier run); returns its token. */
    public static synchronized String addOwned(String productId, String productType, boolean isAcknowledged, long purchaseTime) {
        return add(productId, productType, null, null, isAcknowledged, "P1M", purchaseTime);
    }

    /** The store has no details for this product id. */
    public static synchronized void markUnfetched(String productId) {
        unfetched.add(productId);
    }

    /** Product detail queries answer this code (e.g. -2, FEATURE_NOT_SUPPORTED). */
    public static synchronized void failProductDetails(int responseCode) {
        detailsCode = responseCode;
    }

    public static synchronized List<String> consumedTokens() {
        return new ArrayList<>(consumed);
    }

    public static synchronized List<String> acknowledgedTokens() {
        return new ArrayList<>(acknowledged);
    }

    public static synchronized BillingFlowParams lastFlow() {
        return lastFlow;
    }

    /** A purchase the store made, by token, or null; the local verify server looks tokens up here. */
    public static synchronized JSONObject purchase(String token) {
        JSONObject p = purchases.get(token);
        return p == null ? null : copy(p);
    }

    static synchronized boolean isUnfetched(String productId) {
        return unfetched.contains(productId);
    }

    static synchronized int detailsCode() {
        return detailsCode;
    }

    static synchronized List<Purchase> owned(String productType) {
        List<Purchase> list = new ArrayList<>();
        for (String token : owned) {
            JSONObject p = purchases.get(token);
            if (p.optString("productType").equals(productType)) {
                list.add(toPurchase(p));
            }
        }
        return list;
    }

    /** Ends a purchase flow: the purchase made, ITEM_ALREADY_OWNED, or the user cancelling. */
    static synchronized Object[] finishFlow(BillingFlowParams params) {
        lastFlow = params;
        ProductDetails details = params.getProductDetailsParamsList().get(0).getProductDetails();
        for (String token : owned) {
            if (purchases.get(token).optJSONArray("productIds").optString(0).equals(details.getProductId())) {
                return new Object[]{BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, null};
            }
        }
        if (!approveNext) {
            return new Object[]{BillingClient.BillingResponseCode.USER_CANCELED, null};
        }
        approveNext = false;
        String period = "P1M";
        String offerToken = params.getProductDetailsParamsList().get(0).getOfferToken();
        if (details.getSubscriptionOfferDetails() != null) {
            for (ProductDetails.SubscriptionOfferDetails offer : details.getSubscriptionOfferDetails()) {
                if (offer.getOfferToken().equals(offerToken)) {
                    period = offer.getPricingPhases().getPricingPhaseList().get(0).getBillingPeriod();
                }
            }
        }
        String token = add(details.getProductId(), details.getProductType(),
                params.getObfuscatedAccountId(), params.getObfuscatedProfileId(), false, period, System.currentTimeMillis());
        List<Purchase> list = new ArrayList<>();
        list.add(toPurchase(purchases.get(token)));
        return new Object[]{BillingClient.BillingResponseCode.OK, list};
    }

    static synchronized boolean consume(String token) {
        if (!owned.remove(token)) {
            return false;
        }
        try {
            purchases.get(token).put("consumed", true);
        } catch (JSONException e) {
            return false;
        }
        consumed.add(token);
        return true;
    }

    static synchronized boolean acknowledge(String token) {
        JSONObject p = owned.contains(token) ? purchases.get(token) : null;
        if (p == null) {
            return false;
        }
        try {
            p.put("acknowledged", true);
        } catch (JSONException e) {
            return false;
        }
        acknowledged.add(token);
        return true;
    }

    /** A subscription is paid up to its purchase time plus one billing period (e.g. "P1M"). */
    private static String add(String productId, String productType, String accountId, String profileId,
                              boolean isAcknowledged, String billingPeriod, long purchaseTime) {
        String token = UUID.randomUUID().toString();
        boolean subs = BillingClient.ProductType.SUBS.equals(productType);
        try {
            JSONObject p = new JSONObject()
                    .put("orderId", "GPA." + token.substring(0, 18))
                    .put("productIds", new JSONArray().put(productId))
                    .put("productType", productType)
                    .put("purchaseToken", token)
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseTime", purchaseTime)
                    .put("acknowledged", isAcknowledged)
                    .put("expiryTimeMillis", subs ? Instant.ofEpochMilli(purchaseTime).atZone(ZoneOffset.UTC)
                            .plus(Period.parse(billingPeriod)).toInstant().toEpochMilli() : 0L)
                    .putOpt("obfuscatedAccountId", accountId)
                    .putOpt("obfuscatedProfileId", profileId);
            purchases.put(token, p);
            owned.add(token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return token;
    }

    private static JSONObject copy(JSONObject p) {
        try {
            return new JSONObject(p.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Purchase toPurchase(JSONObject p) {
        try {
            return new Purchase(p.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
