/*
 * Receives the result of acknowledging a purchase and logs it. On any non-OK code it schedules
 * another AcknowledgeAction on the shared BillingConnector executor. It passes itself as both the
 * params source and the result listener, so the retry counter carries across attempts.
 */
package com.ey.sdk.google.pay.billing;

import static com.ey.sdk.google.pay.billing.LogUtil.log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

public final class AcknowledgeListener implements AcknowledgePurchaseResponseListener {

    public final AcknowledgePurchaseParams acknowledgeParams;
    public final Purchase purchase;
    public int retries;

    public AcknowledgeListener(Purchase purchase, AcknowledgePurchaseParams acknowledgeParams) {
        this.purchase = purchase;
        this.acknowledgeParams = acknowledgeParams;
        this.retries = 0;
    }

    @Override
    public final void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            log("acknowledgeProduct: successful " + purchase.getProducts());
        } else {
            log("acknowledgeProduct: responseCode=" + billingResult.getResponseCode() +
                    " ,debugMessage=" + billingResult.getDebugMessage());
            // 重试3次
            if (retries < 3) {
                BillingConnector connector = BillingConnector.instance;
                AcknowledgeAction task = new AcknowledgeAction(this, this);
                // BillingTask runs the action at once if the connector is connected; otherwise it
                // queues the action and starts a connection.
                connector.executor.execute(new BillingTask(connector, task));
            }
            retries++;
        }
    }
}
