/*
 * Runnable that ActivatePurchaseTask posts to the UI thread to open the Play purchase screen with
 * prepared flow params. A non-OK response code is reported as a failure, with the code as a string
 * and the debug message as the reason. On OK, the order is stored in googlePay.order, and the
 * purchase outcome itself arrives later through other code.
 */
package com.ey.sdk.google.pay.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.ey.sdk.google.pay.GooglePay;

/**
 * 启动支付流程任务。
 */
public final class LaunchBillingFlowTask implements Runnable {

    public final ActivatePurchaseTask task;
    public final BillingClient billingClient;
    public final BillingFlowParams flowParams;

    public LaunchBillingFlowTask(ActivatePurchaseTask activatePurchaseTask, BillingClient billingClient,
                                 BillingFlowParams flowParams) {
        task = activatePurchaseTask;
        this.billingClient = billingClient;
        this.flowParams = flowParams;
    }

    @Override
    public void run() {
        try {
            GooglePay.logMsg(task.googlePay, "start launch billing flow..");
            // The result only says whether the screen could be launched, not whether the user
            // paid.
            BillingResult billingResult = billingClient.launchBillingFlow(task.googlePay.activity, flowParams);
            int responseCode = billingResult.getResponseCode();
            String debugMsg = billingResult.getDebugMessage();
            GooglePay.logMsg(task.googlePay, "launchBillingFlow: responseCode=" + responseCode + " ,debugMessage=" + debugMsg);

            if (responseCode != BillingClient.BillingResponseCode.OK) {
                task.googlePay.notifyPayFailed(task.order, responseCode + "", debugMsg);
            } else {
                // Records this order on GooglePay only after a successful launch.
                task.googlePay.order = task.order;
            }
        } catch (Exception e) {
            e.printStackTrace();
            task.googlePay.notifyPayFailed(task.order, null, e.getMessage());
        }
    }
}
