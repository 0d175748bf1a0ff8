/*
 * Receives the billing client's answer to the owned inapp purchase query. It passes the result and
 * list unchanged to an InappPurchasesTask on the query context's executor, so the list is
 * processed there rather than on the thread the billing library calls back on.
 */
package com.ey.sdk.google.pay.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

public final class InappPurchasesListener implements PurchasesResponseListener {

    public final InappBillingCallback billingCallback;

    public InappPurchasesListener(InappBillingCallback billingCallback) {
        this.billingCallback = billingCallback;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
        InappPurchasesTask purchasesTask = new InappPurchasesTask(this, result, purchases);
        billingCallback.fetchCallback.context.executor.execute(purchasesTask);
    }
}
