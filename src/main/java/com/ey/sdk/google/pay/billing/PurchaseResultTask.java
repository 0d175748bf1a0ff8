/*
 * Applies a one-time purchase verification code that OneTimePurchaseDispatcher queued, using a
 * connected billing client. Code 0 completes the purchase through GooglePay.completeInappPurchase
 * with the dispatcher's purchase, order and details. Any other code, an exception or a link
 * failure reports the order as failed.
 */
package com.ey.sdk.google.pay.billing;

import com.android.billingclient.api.BillingClient;
import com.ey.sdk.google.pay.GooglePay;

/**
 * 校验支付结果
 */
public final class PurchaseResultTask implements BillingClientCallback {

    public final OneTimePurchaseDispatcher dispatcher;
    public final int resultCode;

    public PurchaseResultTask(OneTimePurchaseDispatcher dispatcher, int resultCode) {
        this.dispatcher = dispatcher;
        this.resultCode = resultCode;
    }

    @Override
    public void onBillingClientReady(BillingClient billingClient) {
        try {
            // Only 0 means success here. For example, 1 fails with "No valid product found",
            // although ServerVerifyTask treats 1 as success.
            if (resultCode == 0) {
                GooglePay.completeInappPurchase(dispatcher.googlePay, billingClient, dispatcher.purchase, dispatcher.order, dispatcher.details);
            } else {
                GooglePay.logMsg(dispatcher.googlePay, "No valid product found");
                dispatcher.googlePay.notifyPayFailed(dispatcher.order, null, "No valid product found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            dispatcher.googlePay.notifyPayFailed(dispatcher.order, null, e.getMessage());
        }
    }

    @Override
    public void onLinkFailure() {
        dispatcher.googlePay.notifyPayFailed(dispatcher.order, null, "Failed to link to Google Store.");
    }
}
