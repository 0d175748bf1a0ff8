/*
 * Process-wide holder of the single BillingClient and the tasks waiting for it. googlePay,
 * activity and executor must be set before connect. connect builds the client on first use and
 * starts a connection on every call. BillingStateListener later sets connected and drains
 * pendingListeners.
 */
package com.ey.sdk.google.pay.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PendingPurchasesParams;
import com.ey.sdk.google.pay.GooglePay;

import java.util.HashSet;
import java.util.concurrent.ScheduledExecutorService;

public final class BillingConnector {

    public static final BillingConnector instance = new BillingConnector();

    public GooglePay googlePay;
    public Activity activity;
    public ScheduledExecutorService executor;
    public BillingClient billingClient;
    public boolean connected;

    /**
     * BillingClientCallback tasks queued by BillingTask until a connection succeeds or fails;
     * ConnectSuccessTask or ConnectFailedTask empties it.
     */
    public final HashSet pendingListeners = new HashSet();

    public final void connect() {
        if (billingClient == null) {
            // 链接Google商店
            billingClient = BillingClient.newBuilder(activity)
                    .setListener(googlePay)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build())
                    .enableAutoServiceReconnection()
                    .build();
        }
        billingClient.startConnection(new BillingStateListener(this));
    }
}
