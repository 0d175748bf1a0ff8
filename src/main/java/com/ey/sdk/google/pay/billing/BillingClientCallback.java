package com.ey.sdk.google.pay.billing;

import com.android.billingclient.api.BillingClient;

/**
 * A billing action queued through BillingTask: it runs with the connected client, or learns that
 * connecting failed.
 */
public interface BillingClientCallback {

    void onBillingClientReady(BillingClient billingClient);

    void onLinkFailure();
}
