/*
 * Applies a subscription server verification code that SubscriptionPurchaseDispatcher queued,
 * using a connected billing client. Codes 1 and 2 complete the subscription through
 * GooglePay.completeSubsPurchase with the given price in micros. Every other code, an exception or
 * a link failure reports the order as failed.
 */
package com.ey.sdk.google.pay.billing;

import com.android.billingclient.api.BillingClient;
import com.ey.sdk.google.pay.GooglePay;

/**
 * 按服务端校验结果处理订阅购买。
 */
public final class ServerVerifyTask implements BillingClientCallback {

    public final SubscriptionPurchaseDispatcher task;
    public final int resultCode;
    public final long priceMicros;

    public ServerVerifyTask(SubscriptionPurchaseDispatcher task, int resultCode, long priceMicros) {
        this.task = task;
        this.resultCode = resultCode;
        this.priceMicros = priceMicros;
    }

    @Override
    public void onBillingClientReady(BillingClient billingClient) {
        try {
            // 0 counts as a failure here, unlike in PurchaseResultTask.
            if (1 == resultCode
                    || 2 == resultCode) {
                // 服务器验证成功
                GooglePay.completeSubsPurchase(task.googlePay, billingClient, task.purchase, task.order, priceMicros, task.details);
            } else {
                // 服务器验证失败
                GooglePay.logMsg(task.googlePay, "Server verification failed");
                task.googlePay.notifyPayFailed(task.order, null, "Server verification failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
            task.googlePay.notifyPayFailed(task.order, null, e.getMessage());
        }
    }

    @Override
    public void onLinkFailure() {
        GooglePay.logMsg(task.googlePay, "Failed to link to Google Store.");
        task.googlePay.notifyPayFailed(task.order, null, "Failed to link to Google Store.");
    }
}
