/*
 * Holds a one-time purchase, its order and offer details until a verification code is ready.
 * submitResult wraps a PurchaseResultTask in a BillingTask and queues it on BillingConnector's
 * executor. The code is then handled with a connected billing client. Code 0 completes the
 * purchase, and any other code fails the order.
 */
package com.ey.sdk.google.pay.billing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.google.pay.GooglePay;

/**
 * 消耗品&非消耗品结果校验分发器。
 * <p>
 * 调度实现。
 */
public final class OneTimePurchaseDispatcher {

    public final GooglePay googlePay;
    public final EasyOrder order;
    public final Purchase purchase;
    public final ProductDetails.OneTimePurchaseOfferDetails details;

    public OneTimePurchaseDispatcher(GooglePay googlePay, Purchase purchase, EasyOrder order, ProductDetails.OneTimePurchaseOfferDetails details) {
        this.googlePay = googlePay;
        this.purchase = purchase;
        this.order = order;
        this.details = details;
    }

    /**
     * 提交校验结果分发
     */
    public void submitResult(int resultCode) {
        BillingConnector connector = BillingConnector.instance;
        PurchaseResultTask resultTask = new PurchaseResultTask(this, resultCode);
        // Each call queues a new task, so calling it twice handles the same purchase twice.
        connector.executor.execute(new BillingTask(connector, resultTask));
    }
}
