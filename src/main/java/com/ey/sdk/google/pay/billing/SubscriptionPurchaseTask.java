/*
 * Finishes a subscription purchase once the billing client is connected. It calls
 * GooglePay.completeSubsPurchase directly, without a result code. Exceptions and link failures
 * report the order as failed.
 */
package com.ey.sdk.google.pay.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.google.pay.GooglePay;

/**
 * 订阅任务。
 */
public final class SubscriptionPurchaseTask implements BillingClientCallback {

    public final EasyOrder order;
    public final Purchase purchase;
    public final GooglePay googlePay;
    public final ProductDetails.SubscriptionOfferDetails offerDetails;

    public SubscriptionPurchaseTask(GooglePay googlePay, Purchase purchase, EasyOrder order, ProductDetails.SubscriptionOfferDetails offerDetails) {
        this.googlePay = googlePay;
        this.purchase = purchase;
        this.order = order;
        this.offerDetails = offerDetails;
    }

    @Override
    public void onBillingClientReady(BillingClient billingClient) {
        try {
            // The price is passed as 0 micros here, while ServerVerifyTask passes the price it was
            // given.
            GooglePay.completeSubsPurchase(googlePay, billingClient, purchase, order, 0L, offerDetails);
        } catch (Exception e) {
            e.printStackTrace();
            googlePay.notifyPayFailed(order, null, e.getMessage());
        }
    }

    @Override
    public void onLinkFailure() {
        googlePay.notifyPayFailed(order, null, "Failed to link to Google Store.");
    }
}
