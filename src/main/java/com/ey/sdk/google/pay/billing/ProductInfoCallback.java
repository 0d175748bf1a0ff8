/*
 * Continues a payment after product info has been fetched for an order. On success, an
 * ActivatePurchaseTask is wrapped in a BillingTask and queued on BillingConnector's executor to
 * open the purchase screen. On failure, the order is reported as failed and no purchase screen is
 * shown.
 */
package com.ey.sdk.google.pay.billing;

import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.google.pay.GooglePay;

/**
 * 查询商品回调
 */
public final class ProductInfoCallback implements ProductInfoListener {
    public final EasyOrder order;

    public final GooglePay googlePay;

    public ProductInfoCallback(GooglePay googlePay, EasyOrder order) {
        this.googlePay = googlePay;
        this.order = order;
    }

    @Override
    public void onResult(boolean isSuccess) {
        GooglePay.logMsg(googlePay, "Retrieve product information results during payment. isSuccess=" + isSuccess);
        if (isSuccess) {
            LogUtil.log("Next payment step");
            BillingConnector connector = BillingConnector.instance;
            ActivatePurchaseTask task = new ActivatePurchaseTask(googlePay, order);
            // The purchase screen is started from the connector's executor, not from this
            // callback's thread.
            connector.executor.execute(new BillingTask(connector, task));
        } else {
            googlePay.notifyPayFailed(order, null, "Failed to obtain product information");
        }
    }
}
