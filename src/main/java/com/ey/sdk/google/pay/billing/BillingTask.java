/*
 * Runnable that gets one BillingClientCallback onto a ready client. It runs the callback directly
 * when the connector is connected. Otherwise it queues the callback in pendingListeners and starts
 * a connection, unless one is already in progress.
 */
package com.ey.sdk.google.pay.billing;

import static com.ey.sdk.google.pay.billing.LogUtil.log;

import com.android.billingclient.api.BillingClient;

public final class BillingTask implements Runnable {

    public final BillingConnector manager;
    public final BillingClientCallback task;

    public BillingTask(BillingConnector manager, BillingClientCallback task) {
        this.manager = manager;
        this.task = task;
    }

    @Override
    public final void run() {
        try {
            BillingClient client = manager.billingClient;
            if (client != null && manager.connected) {
                task.onBillingClientReady(client);
            } else {
                // 将任务添加到等待队列中。
                manager.pendingListeners.add(task);

                // Re-read after queuing; a null client counts as DISCONNECTED, so connect() builds
                // it.
                client = manager.billingClient;
                int state = client != null ? client.getConnectionState() : BillingClient.ConnectionState.DISCONNECTED;
                if (state == BillingClient.ConnectionState.CONNECTING) {
                    log("正在链接Google商店中。 ");
                    // The connection already under way will drain the queue through
                    // BillingStateListener, so starting another one is skipped.
                    return;
                }
                // 链接Google商店
                manager.connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
