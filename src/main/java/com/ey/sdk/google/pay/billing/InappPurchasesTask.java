/*
 * Processes one answer to the owned inapp purchase query on the query context's executor. On an OK
 * response it rebuilds the context's ownedInappIds, keeping only purchased ids that appear in
 * ProductManager's nonInappProducts. It passes every purchase to googlePay.handlePurchase, then
 * starts the subscription query with querySubs(true). Any other response code is logged with its
 * debug message and starts the subscription query with querySubs(false).
 */
package com.ey.sdk.google.pay.billing;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

public final class InappPurchasesTask implements Runnable {
    public final InappPurchasesListener listener;
    public final List purchases;
    public final BillingResult result;

    public InappPurchasesTask(InappPurchasesListener listener, BillingResult result, List purchases) {
        this.listener = listener;
        this.result = result;
        this.purchases = purchases;
    }

    @Override
    public void run() {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            InAppProductQuery context = listener.billingCallback.fetchCallback.context;
            InAppProductQuery.log(context, "queryINAPP: responseCode=OK list.size=" + purchases.size());
            // Cleared before refilling so ids from an earlier query do not linger; an empty
            // purchase list leaves the set empty.
            context.ownedInappIds.clear();
            for (Purchase purchase : (List<Purchase>) purchases) {
                for (String product : purchase.getProducts()) {
                    ProductManager productManager = ProductManager.instance;
                    // Example: a purchase of id x is recorded only if some productNonInapp or
                    // productNonInappCalendarMonth entry has id x. A plain productInapp id is not
                    // added unless it is also listed there.
                    boolean saveProduct = !TextUtils.isEmpty(product) && !productManager.nonInappProducts.isEmpty();
                    if (saveProduct) {
                        ArrayList<ProductInfo> nonInappProducts = productManager.nonInappProducts;
                        for (ProductInfo nonInappProduct : nonInappProducts) {
                            if (nonInappProduct.productId.equals(product)) {
                                context.ownedInappIds.add(product);
                                break;
                            }
                        }
                    }
                }
                // Runs for each purchase whatever its ids matched, so the filter above affects
                // only ownedInappIds.
                context.googlePay.handlePurchase(purchase);
            }
            SubsQuery subsQuery = listener.billingCallback.fetchCallback.handler;
            if (subsQuery != null) {
                subsQuery.querySubs(true);
            }
        } else {
            InAppProductQuery context = listener.billingCallback.fetchCallback.context;
            InAppProductQuery.log(context, "queryINAPP: responseCode=" + result.getResponseCode() + " ,debugMessage=" + result.getDebugMessage());
            SubsQuery subsQuery = listener.billingCallback.fetchCallback.handler;
            if (subsQuery != null) {
                subsQuery.querySubs(false);
            }
        }
    }
}
