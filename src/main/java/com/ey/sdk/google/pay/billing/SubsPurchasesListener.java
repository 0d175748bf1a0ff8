/*
 * Receives the billing client's answer to the owned subscription query and moves it onto the query
 * context's executor as a SubsPurchasesTask. The result is therefore processed there rather than
 * on the billing library's callback thread.
 */
package com.ey.sdk.google.pay.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

public final class SubsPurchasesListener implements PurchasesResponseListener {
    public final SubsBillingCallback billingCallback;

    public SubsPurchasesListener(SubsBillingCallback billingCallback) {
        this.billingCallback = billingCallback;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
        InAppProductQuery context = billingCallback.fetchCallback.context;
        SubsPurchasesTask subsPurchasesTask = new SubsPurchasesTask(this, result, purchases);
        context.executor.execute(subsPurchasesTask);
    }
}
