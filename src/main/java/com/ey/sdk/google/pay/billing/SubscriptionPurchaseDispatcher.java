/*
 * Holds a subscription purchase, its order and offer details until the server verification result
 * is ready. submitResult wraps a ServerVerifyTask in a BillingTask and queues it on
 * BillingConnector's executor. The result code and price in micros are then applied with a
 * connected billing client.
 */
package com.ey.sdk.google.pay.billing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.google.pay.GooglePay;

/**
 * 订阅调度器。
 */
public final class SubscriptionPurchaseDispatcher {

    public final EasyOrder order;
    public final Purchase purchase;
    public final GooglePay googlePay;
    public final ProductDetails.SubscriptionOfferDetails details;

    public SubscriptionPurchaseDispatcher(GooglePay googlePay, Purchase purchase, EasyOrder order, ProductDetails.SubscriptionOfferDetails offerDetails) {
        this.googlePay = googlePay;
        this.purchase = purchase;
        this.order = order;
        this.details = offerDetails;
    }

    /**
     * 提交校验结果分发
     */
    public void submitResult(int resultCode, long priceMicros) {
        BillingConnector connector = BillingConnector.instance;
        ServerVerifyTask verifyTask = new ServerVerifyTask(this, resultCode, priceMicros);
        // priceMicros is passed through unchanged to completeSubsPurchase when the code is 1 or 2.
        connector.executor.execute(new BillingTask(connector, verifyTask));
    }
}
