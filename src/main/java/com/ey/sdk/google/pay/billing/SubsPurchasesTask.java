/*
 * Processes one answer to the owned subscription query on the query context's executor. On an OK
 * response it replaces ownedSubsIds with every product id of the returned purchases. It then hands
 * each purchase to googlePay.handlePurchase and calls notifySubsState(true). Any other response
 * code is logged and reported as notifySubsState(false).
 */
package com.ey.sdk.google.pay.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public final class SubsPurchasesTask implements Runnable {
    public final SubsPurchasesListener listener;
    public final List purchases;
    public final BillingResult result;

    public SubsPurchasesTask(SubsPurchasesListener listener, BillingResult result, List purchases) {
        this.listener = listener;
        this.result = result;
        this.purchases = purchases;
    }

    @Override
    public void run() {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            InAppProductQuery context = listener.billingCallback.fetchCallback.context;
            InAppProductQuery.log(context, "querySUBS: responseCode=OK，list.size()=" + purchases.size());
            context.ownedSubsIds.clear();
            for (Purchase purchase : (List<Purchase>) purchases) {
                // Unlike the inapp task, no configuration filter applies here: every id of every
                // subscription purchase is recorded. An empty list leaves ownedSubsIds empty after
                // the clear above.
                context.ownedSubsIds.addAll(purchase.getProducts());
                context.googlePay.handlePurchase(purchase);
            }
            SubsStateHandler subsStateHandler = listener.billingCallback.fetchCallback.handler;
            if (subsStateHandler != null) {
                subsStateHandler.notifySubsState(true);
            }
        } else {
            InAppProductQuery context = listener.billingCallback.fetchCallback.context;
            InAppProductQuery.log(context, "querySUBS: responseCode=" + result.getResponseCode() + " ,debugMessage=" + result.getDebugMessage());
            SubsStateHandler subsStateHandler = listener.billingCallback.fetchCallback.handler;
            if (subsStateHandler != null) {
                subsStateHandler.notifySubsState(false);
            }
        }
    }
}
