/*
 * Runs Google Play billing for the SDK. init wires one executor and this object into
 * BillingConnector and InAppProductQuery, starts sign-in and product loading, then queues an order
 * check. pay looks up the configured product and hands the order to ProductInfoCallback. Purchases
 * come back through onPurchasesUpdated into handlePurchase, which matches them to the pending
 * order and either sends them to the verify server or queues a billing task. The completion
 * methods consume or acknowledge, record product status in InAppProductQuery, and report each
 * purchase token at most once through confirmPurchase to the channel listener.
 */
package com.ey.sdk.google.pay;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.ey.sdk.base.ad.auto.IPayPlugin;
import com.ey.sdk.base.listener.IChannelListener;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.base.plugins.IBPlugin;
import com.ey.sdk.google.pay.billing.AcknowledgeListener;
import com.ey.sdk.google.pay.billing.ApiClient;
import com.ey.sdk.google.pay.billing.BillingConnector;
import com.ey.sdk.google.pay.billing.BillingTask;
import com.ey.sdk.google.pay.billing.ConsumeListener;
import com.ey.sdk.google.pay.billing.GoogleLoginHandler;
import com.ey.sdk.google.pay.billing.InAppProductQuery;
import com.ey.sdk.google.pay.billing.InAppQueryRunnable;
import com.ey.sdk.google.pay.billing.InappVerifyCallback;
import com.ey.sdk.google.pay.billing.LogUtil;
import com.ey.sdk.google.pay.billing.NetTimeUtil;
import com.ey.sdk.google.pay.billing.OneTimePurchaseDispatcher;
import com.ey.sdk.google.pay.billing.OneTimePurchaseTask;
import com.ey.sdk.google.pay.billing.OrderCheckTask;
import com.ey.sdk.google.pay.billing.ProductInfo;
import com.ey.sdk.google.pay.billing.ProductInfoCallback;
import com.ey.sdk.google.pay.billing.ProductManager;
import com.ey.sdk.google.pay.billing.SubsQuery;
import com.ey.sdk.google.pay.billing.SubsVerifyCallback;
import com.ey.sdk.google.pay.billing.SubscriptionPurchaseDispatcher;
import com.ey.sdk.google.pay.billing.SubscriptionPurchaseTask;
import com.ey.sdk.google.pay.billing.UpgradeNoticeTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Google Play pay plug-in: sign-in, one-time and subscription purchases (optionally verified by
 * the purchase-verify server), product and subscription queries, the review prompt and the store
 * page. Loaded by class name from the plug-in config (type "pay").
 */
public class GooglePay extends IBPlugin implements IPayPlugin, PurchasesUpdatedListener {

    /**
     * Set from the init context. It supplies the package name, the token preferences, the UI
     * thread and the store and review screens.
     */
    public Activity activity;
    /** The order whose purchase flow is running. */
    public volatile EasyOrder order;
    public boolean autoConsume = true;
    /**
     * If this is already set by the end of init's setup, the startup OrderCheckTask is not queued.
     */
    public volatile boolean purchaseUpdated;
    /**
     * True only when init got a non-empty verifyUrl; handlePurchase then sends each purchase to
     * the server before completing it.
     */
    public boolean serverVerify;
    /**
     * A single-thread executor made in init and shared with BillingConnector and
     * InAppProductQuery, so their queued tasks run one at a time in submit order.
     */
    public ScheduledExecutorService executor;
    /**
     * It stays null until the SDK sets it, and confirmPurchase and notifyPayFailed skip the
     * callback while it is null.
     */
    private IChannelListener channelListener;

    public static void logMsg(GooglePay googlePay, String msg) {
        LogUtil.log(msg);
    }

    /**
     * Params: productInapp, productNonInapp, productNonInappCalendarMonth, productSub (comma lists),
     * isReqGoogleLogin, serverClientId, autoConsume (default true), verifyUrl (the verify server,
     * ending with "/"; turns server verification on) and timeServerUrl (where NetTimeUtil reads the
     * time instead of its public servers).
     */
    @Override
    public void init(Context context, JSONObject params) {
        // The context must be an Activity; the cast throws ClassCastException otherwise.
        activity = (Activity) context;
        autoConsume = params.optBoolean("autoConsume", true);
        // optString returns an empty string for a missing key, so a missing verifyUrl leaves
        // serverVerify false.
        String verifyUrl = params.optString("verifyUrl");
        if (!TextUtils.isEmpty(verifyUrl)) {
            serverVerify = true;
            // baseUrl is static, so it applies to every ApiClient call in the process.
            ApiClient.baseUrl = verifyUrl;
        }
        String timeServerUrl = params.optString("timeServerUrl");
        if (!TextUtils.isEmpty(timeServerUrl)) {
            // Every slot of the time server list gets the same URL, so whichever entry NetTimeUtil
            // reads, it reaches this one server.
            Arrays.fill(NetTimeUtil.timeServerUrls, timeServerUrl);
        }
        // The executor is created before the wiring below because both singletons run their work
        // on it.
        executor = Executors.newSingleThreadScheduledExecutor();
        BillingConnector connector = BillingConnector.instance;
        connector.activity = activity;
        connector.googlePay = this;
        connector.executor = executor;
        InAppProductQuery query = InAppProductQuery.instance;
        query.googlePay = this;
        query.executor = executor;
        GoogleLoginHandler.loginHandler.start(activity, this, params);
        // ProductManager.init starts a product query at once, so the executors are set first.
        ProductManager.instance.init(this, params);
        // Queues the check of unfinished purchases unless a purchase update already arrived during
        // the setup above.
        if (!purchaseUpdated) {
            executor.execute(new OrderCheckTask(this));
        }
    }

    @Override
    public void setChannelListener(IChannelListener listener) {
        channelListener = listener;
    }

    public IChannelListener getChannelListener() {
        return channelListener;
    }

    @Override
    public void login() {
        GoogleLoginHandler.loginHandler.signIn(true);
    }

    @Override
    public void pay(EasyOrder easyOrder) {
        String productId = easyOrder.getProductID();
        // A null id, or one missing from productsById, fails at once with "product not configured"
        // and never reaches the store.
        ProductInfo productInfo = productId == null ? null : ProductManager.instance.productsById.get(productId);
        if (productInfo == null) {
            notifyPayFailed(easyOrder, null, "product not configured");
            return;
        }
        // The product type is copied onto the order before the details fetch, so
        // ProductInfoCallback receives an order that already carries it.
        easyOrder.setProductType(productInfo.productType);
        ProductManager.instance.fetchProductsInfo(productInfo.productType, false, new ProductInfoCallback(this, easyOrder));
    }

    @Override
    public void queryProducts() {
        ProductManager.instance.queryProducts(true);
    }

    @Override
    public void querySubStatus() {
        InAppProductQuery query = InAppProductQuery.instance;
        // While a query is running this call does nothing, so overlapping calls don't start a
        // second pair of queries.
        if (query.querying) {
            return;
        }
        query.querying = true;
        query.isCbGame = true;
        // The in-app query runs on the executor, while the subscription query starts on the
        // calling thread.
        query.executor.execute(new InAppQueryRunnable());
        new SubsQuery(query).querySubs(false);
    }

    @Override
    public String getProductInfo() {
        // Copies the cached product JSON values. An empty cache returns "" rather than "[]".
        List<JSONObject> products = new ArrayList<>(ProductManager.instance.productInfoJson.values());
        return products.isEmpty() ? "" : new JSONArray(products).toString();
    }

    @Override
    public String getAllSubInfo() {
        JSONObject productStatus = InAppProductQuery.instance.productStatus;
        JSONArray subInfo = new JSONArray();
        for (Iterator<String> it = productStatus.keys(); it.hasNext(); ) {
            // Each productStatus value becomes one array entry. With no statuses the result is ""
            // rather than "[]".
            subInfo.put(productStatus.opt(it.next()));
        }
        return subInfo.length() == 0 ? "" : subInfo.toString();
    }

    @Override
    public void showReviewAlert() {
        LogUtil.showReviewAlert(activity);
    }

    @Override
    public void startAppStore(String pkg) {
        LogUtil.startAppStore(activity, pkg);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Only an OK result with a non-null list reaches handlePurchase. Anything else, including
        // OK with null purchases, fails the pending order with the response code as text; for
        // example, a code of 1 becomes "1".
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            notifyPayFailed(order, billingResult.getResponseCode() + "", billingResult.getDebugMessage());
            // Cleared so that a later restored purchase is not matched to this failed order.
            order = null;
        }
    }

    /**
     * Completes a purchased product: for the pending order when it is for this product, else for
     * a new order (a purchase restored by the order check or a query). Pending purchases wait.
     */
    public void handlePurchase(Purchase purchase) {
        // Pending and other non-purchased states are neither acknowledged nor reported here.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        // Only the first product id of the purchase is used.
        String productId = purchase.getProducts().get(0);
        ProductManager productManager = ProductManager.instance;
        ProductInfo productInfo = productManager.productsById.get(productId);
        Purchase.AccountIdentifiers ids = purchase.getAccountIdentifiers();
        EasyOrder easyOrder = order;
        // The pending order is used only when its product id matches, and the field is cleared so
        // no later purchase reuses it.
        if (easyOrder != null && productId.equals(easyOrder.getProductID())) {
            order = null;
        } else {
            easyOrder = new EasyOrder();
            easyOrder.setProductID(productId);
            // A restored order takes its cp order id from the purchase's account identifiers, and
            // INAPP as its type when the product is not configured.
            easyOrder.setCpOrderID(ids != null ? ids.getObfuscatedAccountId() : null);
            easyOrder.setProductType(productInfo != null ? productInfo.productType : BillingClient.ProductType.INAPP);
        }
        easyOrder.setToken(purchase.getPurchaseToken());
        easyOrder.setChOrderID(purchase.getOrderId());
        // Unconfigured products count as one-time, matching the INAPP default above.
        boolean subs = productInfo != null && BillingClient.ProductType.SUBS.equals(productInfo.productType);

        // The offer bought: the one the flow named in the profile id, else the first.
        String profileId = ids != null ? ids.getObfuscatedProfileId() : null;
        // Both offers stay null when productDetailsById has no entry, and completion then reports
        // a price of 0 with no currency.
        ProductDetails details = productManager.productDetailsById.get(productId);
        ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer = null;
        ProductDetails.SubscriptionOfferDetails subsOffer = null;
        if (details != null && details.getOneTimePurchaseOfferDetailsList() != null) {
            oneTimeOffer = details.getOneTimePurchaseOfferDetails();
            for (ProductDetails.OneTimePurchaseOfferDetails offer : details.getOneTimePurchaseOfferDetailsList()) {
                if (TextUtils.equals(offer.getPurchaseOptionId(), profileId)) {
                    oneTimeOffer = offer;
                    break;
                }
            }
        }
        if (details != null && details.getSubscriptionOfferDetails() != null && !details.getSubscriptionOfferDetails().isEmpty()) {
            subsOffer = details.getSubscriptionOfferDetails().get(0);
            for (ProductDetails.SubscriptionOfferDetails offer : details.getSubscriptionOfferDetails()) {
                if (TextUtils.equals(offer.getBasePlanId(), profileId)) {
                    subsOffer = offer;
                    break;
                }
            }
        }

        if (serverVerify) {
            HashMap<String, String> params = new HashMap<>();
            params.put("packageName", activity.getPackageName());
            params.put("productId", productId);
            params.put("purchaseToken", purchase.getPurchaseToken());
            // The timestamp is in whole seconds. The sign is computed over the four fields before
            // it is added itself.
            params.put("timestamp", System.currentTimeMillis() / 1000 + "");
            try {
                params.put("sign", ApiClient.sign(params));
            } catch (Exception e) {
                // A signing error fails the order and returns before verification, so the purchase
                // is neither acknowledged nor consumed here.
                notifyPayFailed(easyOrder, null, e.getMessage());
                return;
            }
            if (subs) {
                // The verify callback hands the server reply to a dispatcher that already holds
                // the purchase, the order and the chosen offer.
                ApiClient.getApi().verifySubs(params)
                        .enqueue(new SubsVerifyCallback(new SubscriptionPurchaseDispatcher(this, purchase, easyOrder, subsOffer)));
            } else {
                ApiClient.getApi().verifyInapp(params)
                        .enqueue(new InappVerifyCallback(new OneTimePurchaseDispatcher(this, purchase, easyOrder, oneTimeOffer)));
            }
            // The server path ends here; completion waits for the reply.
            return;
        }
        BillingConnector connector = BillingConnector.instance;
        if (subs) {
            // BillingTask gives the task a connected client, or its link-failure path when
            // connecting fails. The single-thread executor keeps purchases in order.
            connector.executor.execute(new BillingTask(connector, new SubscriptionPurchaseTask(this, purchase, easyOrder, subsOffer)));
        } else {
            connector.executor.execute(new BillingTask(connector, new OneTimePurchaseTask(this, purchase, easyOrder, oneTimeOffer)));
        }
    }

    /**
     * A consumable is consumed. A non-consumable (productNonInapp) is acknowledged and stays owned.
     * A calendar-month product (productNonInappCalendarMonth) is valid until the end of the
     * calendar month it was bought in, by the network time (device time when that fails); once
     * expired it is consumed, so it can be bought again, and it is not reported.
     */
    public static void completeInappPurchase(GooglePay googlePay, BillingClient billingClient, Purchase purchase,
                                             EasyOrder easyOrder, ProductDetails.OneTimePurchaseOfferDetails offerDetails) {
        String productId = purchase.getProducts().get(0);
        ProductManager productManager = ProductManager.instance;
        InAppProductQuery query = InAppProductQuery.instance;
        // A purchase made mid-month expires at the midnight that starts the next month. If the
        // current time is at or after that, the product is consumed and marked invalid; otherwise
        // it is acknowledged and kept valid until then.
        if (isListed(productManager.calendarMonthProducts, productId)) {
            long expireTime = calendarMonthEnd(purchase.getPurchaseTime());
            long now = NetTimeUtil.fetchNetworkTime();
            // A non-positive result means the network time fetch failed.
            if (now <= 0) {
                now = System.currentTimeMillis();
            }
            if (now >= expireTime) {
                logMsg(googlePay, "calendar month product expired: " + productId);
                consume(billingClient, purchase);
                query.putProductStatus(productId, expireTime, false);
                return;
            }
            acknowledge(billingClient, purchase);
            query.putProductStatus(productId, expireTime, true);
        } else if (isListed(productManager.nonInappProducts, productId)) {
            acknowledge(billingClient, purchase);
            // An expiry of 0 records a non-consumable as owned with no end.
            query.putProductStatus(productId, 0, true);
        } else {
            // A product in neither list is a consumable, so it is consumed and can be bought
            // again.
            consume(billingClient, purchase);
        }
        // Without an offer the purchase is still reported, with 0 micros and no currency.
        if (offerDetails != null) {
            confirmOnce(googlePay, purchase, easyOrder, offerDetails.getPriceAmountMicros(), offerDetails.getPriceCurrencyCode());
        } else {
            confirmOnce(googlePay, purchase, easyOrder, 0, null);
        }
    }

    /**
     * Acknowledges the subscription and records its status. expiryTimeMillis is 0 when no server
     * verified it; a subscription past its expiry is marked invalid and not reported.
     */
    public static void completeSubsPurchase(GooglePay googlePay, BillingClient billingClient, Purchase purchase,
                                            EasyOrder easyOrder, long expiryTimeMillis,
                                            ProductDetails.SubscriptionOfferDetails offerDetails) {
        acknowledge(billingClient, purchase);
        // For example, an expiry of 0 (no server) counts as valid. An expiry one second in the
        // past gives valid false, so the status is stored as invalid and nothing is reported.
        boolean valid = expiryTimeMillis == 0 || expiryTimeMillis > System.currentTimeMillis();
        InAppProductQuery.instance.putProductStatus(purchase.getProducts().get(0), expiryTimeMillis, valid);
        if (!valid) {
            logMsg(googlePay, "subscription expired: " + purchase.getProducts());
            return;
        }
        long micros = 0;
        String currency = null;
        // The price comes from the first pricing phase of the offer. With no phases, micros stays
        // 0 and currency stays null.
        if (offerDetails != null && !offerDetails.getPricingPhases().getPricingPhaseList().isEmpty()) {
            ProductDetails.PricingPhase phase = offerDetails.getPricingPhases().getPricingPhaseList().get(0);
            micros = phase.getPriceAmountMicros();
            currency = phase.getPriceCurrencyCode();
        }
        confirmOnce(googlePay, purchase, easyOrder, micros, currency);
    }

    /** Start of the month after the one timeMs falls in, in the device's time zone. */
    static long calendarMonthEnd(long timeMs) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMs);
        // Moves to day 1 at 00:00:00 of the same month. Adding one month then gives the next
        // month's start, and December rolls into January of the next year.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MONTH, 1);
        return calendar.getTimeInMillis();
    }

    private static boolean isListed(List<ProductInfo> products, String productId) {
        for (ProductInfo productInfo : products) {
            // Each configured entry needs a non-null productId, and matching is exact and
            // case-sensitive.
            if (productInfo.productId.equals(productId)) {
                return true;
            }
        }
        return false;
    }

    private static void consume(BillingClient billingClient, Purchase purchase) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        // Consumption is requested every time. The listener gets the purchase and params for its
        // result.
        billingClient.consumeAsync(params, new ConsumeListener(purchase, params));
    }

    private static void acknowledge(BillingClient billingClient, Purchase purchase) {
        // Already acknowledged purchases are skipped, so acknowledgement is not sent twice.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.acknowledgePurchase(params, new AcknowledgeListener(purchase, params));
        }
    }

    /** Reports a purchase once: its token is kept in the purchased-token table. */
    private static void confirmOnce(GooglePay googlePay, Purchase purchase, EasyOrder easyOrder, long micros, String currency) {
        String token = purchase.getPurchaseToken();
        // A token already in the table means this purchase was reported, so a restore by the order
        // check or a query does not pay out twice.
        if (googlePay.activity.getSharedPreferences("EasyGooglePurchasedTokenTable", Context.MODE_PRIVATE).contains(token)) {
            logMsg(googlePay, "purchase already reported: " + purchase.getProducts());
            return;
        }
        // The token is saved before the listener call, so a repeat that arrives during the
        // callback is already blocked.
        LogUtil.savePurchasedToken(googlePay.activity, token);
        googlePay.confirmPurchase(easyOrder, true, micros, currency);
    }

    public void confirmPurchase(EasyOrder easyOrder, boolean state, long micros, String currency) {
        // micros is only logged; the order receives just the state and the currency.
        logMsg(this, "pay success " + easyOrder.getProductID() + " priceMicros=" + micros + " " + currency);
        easyOrder.setState(state);
        easyOrder.setCurrency(currency);
        if (channelListener != null) {
            channelListener.onPaySuccess(easyOrder);
        }
    }

    /**
     * Reports a failed order (a null order is only logged). An unsupported or unavailable store
     * also asks the user to update Google Play.
     */
    public void notifyPayFailed(EasyOrder easyOrder, String code, String msg) {
        if (easyOrder == null) {
            logMsg(this, "pay failed without an order: code=" + code + " msg=" + msg);
            return;
        }
        easyOrder.setState(false);
        easyOrder.setCode(code);
        easyOrder.setMsg(msg);
        if (channelListener != null) {
            channelListener.onPayFailed(easyOrder, msg);
        }
        // code is the billing response code as text, as built in onPurchasesUpdated. The
        // configuration and signing failures pass null.
        if (ProductManager.instance.initialized || "-2".equals(code) || "3".equals(code)) {
            // The notice is posted to the UI thread because it shows UI and this method can be
            // reached off that thread.
            activity.runOnUiThread(new UpgradeNoticeTask(this));
        }
    }
}
