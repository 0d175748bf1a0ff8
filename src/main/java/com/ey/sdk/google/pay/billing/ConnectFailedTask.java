/*
 * Runs on the executor after a failed or lost connection, calling onLinkFailure on each queued
 * task and then emptying the queue.
 */
package com.ey.sdk.google.pay.billing;

import static com.ey.sdk.google.pay.billing.LogUtil.log;

import java.util.HashSet;

public final class ConnectFailedTask implements Runnable {

    public final BillingConnector manager;

    public ConnectFailedTask(BillingConnector manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        try {
            for (BillingClientCallback task : (HashSet<BillingClientCallback>) manager.pendingListeners) {
                task.onLinkFailure();
            }
            // Reached only if no callback throws; an exception skips the clear and leaves every
            // task queued for the next drain.
            manager.pendingListeners.clear();
        } catch (Exception e) {
            e.printStackTrace();
            String err = "onConnectFailed 异常。" + e;
            log(err);
        }
    }
}
