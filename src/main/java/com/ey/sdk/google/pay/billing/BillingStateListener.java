/*
 * Turns the billing client's connection callbacks into work on the connector's executor. Success
 * marks the connector connected and runs the queued tasks, while a failed setup or a dropped
 * service fails them. Running both on the executor keeps the reads and clears of pendingListeners
 * on the same executor that BillingTask uses to add to it.
 */
package com.ey.sdk.google.pay.billing;

import static com.ey.sdk.google.pay.billing.LogUtil.log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

public final class BillingStateListener implements BillingClientStateListener {

    public final BillingConnector manager;

    public BillingStateListener(BillingConnector manager) {
        this.manager = manager;
    }

    @Override
    public final void onBillingServiceDisconnected() {
        // Every queued task receives onLinkFailure and the queue is emptied.
        log("checkBillingClient onBillingServiceDisconnected");
        // 断开链接， 清空所有等待队列中的任务
        manager.executor.execute(new ConnectFailedTask(manager));
    }

    @Override
    public final void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            log("checkBillingClient onBillingSetupFinished: responseCode=OK");
            // 链接成功， 取出所有等待队列中的任务处理
            manager.connected = true;
            manager.executor.execute(new ConnectSuccessTask(manager));
        } else {
            String err = "checkBillingClient onBillingSetupFinished: responseCode=" + billingResult.getResponseCode() +
                    " ,debugMessage=" + billingResult.getDebugMessage();
            log(err);
            // 链接失败， 清空所有等待队列中的任务
            manager.executor.execute(new ConnectFailedTask(manager));
        }
    }
}
