/*
 * Receives the result of consuming a purchase and logs it. On a non-OK code it requeues a
 * ConsumeAction on the shared connector's executor. It passes itself as both the params source and
 * the listener, so its retry count persists across attempts.
 */
package com.ey.sdk.google.pay.billing;

import static com.ey.sdk.google.pay.billing.LogUtil.log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;

public final class ConsumeListener implements ConsumeResponseListener {

    public final ConsumeParams consumeParams;
    public final Purchase purchase;
    public int retries;

    public ConsumeListener(Purchase purchase, ConsumeParams consumeParams) {
        this.purchase = purchase;
        this.consumeParams = consumeParams;
        this.retries = 0;
    }

    @Override
    public final void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            log("consumePurchase: successful " + purchase.getProducts());
        } else {
            log("consumePurchase: responseCode=" + billingResult.getResponseCode() +
                    " ,debugMessage=" + billingResult.getDebugMessage());
            // 重试3次
            if (retries < 3) {
                BillingConnector connector = BillingConnector.instance;
                ConsumeAction task = new ConsumeAction(this, this);
                connector.executor.execute(new BillingTask(connector, task));
            }
            retries++;
        }
    }
}
