/*
 * Runs on the executor once the billing client is set up, handing the client to each queued task
 * and then emptying the queue.
 */
package com.ey.sdk.google.pay.billing;

import static com.ey.sdk.google.pay.billing.LogUtil.log;

import java.util.HashSet;

public final class ConnectSuccessTask implements Runnable {

    public final BillingConnector manager;

    public ConnectSuccessTask(BillingConnector manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        try {
            for (BillingClientCallback task : (HashSet<BillingClientCallback>) manager.pendingListeners) {
                // The acknowledge and consume actions catch their own errors; any other callback
                // that throws stops the loop before clear().
                task.onBillingClientReady(manager.billingClient);
            }
            manager.pendingListeners.clear();
        } catch (Exception e) {
            e.printStackTrace();
            String err = "onConnectSuccess 异常。" + e;
            log(err);
        }
    }
}
