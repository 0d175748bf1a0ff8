/*
 * Second stage of the inapp ownership check. When a billing connection is ready, it asks the
 * client for owned inapp purchases. The answer goes to an InappPurchasesListener, which holds this
 * callback so that later stages can reach the shared query context and the subs handler.
 */
package com.ey.sdk.google.pay.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryPurchasesParams;

public final class InappBillingCallback implements BillingClientCallback {

    public final InappFetchCallback fetchCallback;

    public InappBillingCallback(InappFetchCallback fetchCallback) {
        this.fetchCallback = fetchCallback;
    }

    @Override
    public void onBillingClientReady(BillingClient client) {
        try {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
            InAppProductQuery.log(fetchCallback.context, "queryPurchasesAsync inapp");
            InappPurchasesListener callback = new InappPurchasesListener(this);
            client.queryPurchasesAsync(params, callback);
        } catch (Exception e) {
            // A failure here ends the inapp step but not the chain. The subs query still starts,
            // flagged false, just as it does after a failed connection below.
            e.printStackTrace();
            SubsQuery subsQuery = fetchCallback.handler;
            if (subsQuery != null) {
                subsQuery.querySubs(false);
            }
        }
    }

    @Override
    public void onLinkFailure() {
        InAppProductQuery.log(fetchCallback.context, "queryINAPP onConnectFailed");
        SubsQuery subsQuery = fetchCallback.handler;
        if (subsQuery != null) {
            subsQuery.querySubs(false);
        }
    }
}
