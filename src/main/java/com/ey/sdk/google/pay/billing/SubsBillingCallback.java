/*
 * Second stage of the subscription ownership check. When a billing connection is ready, it queries
 * owned subscription purchases and routes the answer to a SubsPurchasesListener that holds this
 * callback. A thrown exception or a failed connection instead calls notifySubsState(false), which
 * ends the query as unsuccessful.
 */
package com.ey.sdk.google.pay.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryPurchasesParams;

public final class SubsBillingCallback implements BillingClientCallback {

    public final SubsFetchCallback fetchCallback;

    public SubsBillingCallback(SubsFetchCallback fetchCallback) {
        this.fetchCallback = fetchCallback;
    }

    @Override
    public void onBillingClientReady(BillingClient client) {
        try {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
            InAppProductQuery.log(fetchCallback.context, "querySUBS queryPurchasesAsync");
            client.queryPurchasesAsync(queryPurchasesParams, new SubsPurchasesListener(this));
        } catch (Exception e) {
            e.printStackTrace();
            // Without a handler nothing is reported on this path, and querying is not cleared
            // here.
            SubsStateHandler subsStateHandler = fetchCallback.handler;
            if (subsStateHandler != null) {
                subsStateHandler.notifySubsState(false);
            }
        }
    }

    @Override
    public void onLinkFailure() {
        InAppProductQuery.log(fetchCallback.context, "querySUBS onConnectFailed");
        SubsStateHandler subsStateHandler = fetchCallback.handler;
        if (subsStateHandler != null) {
            subsStateHandler.notifySubsState(false);
        }
    }
}
