/*
 * Billing task that consumes one purchase once it is handed a connected client. If the connection
 * fails, the request is dropped, because onLinkFailure does nothing.
 */
package com.ey.sdk.google.pay.billing;

import com.android.billingclient.api.BillingClient;

public final class ConsumeAction implements BillingClientCallback {

    public final ConsumeListener consumeCallback;
    public final ConsumeListener listener;

    public ConsumeAction(ConsumeListener consumeCallback, ConsumeListener listener) {
        this.consumeCallback = consumeCallback;
        this.listener = listener;
    }

    @Override
    public final void onBillingClientReady(BillingClient connected) {
        try {
            // consumeAsync reports to listener; ConsumeListener passes itself as both constructor
            // arguments.
            connected.consumeAsync(consumeCallback.consumeParams, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onLinkFailure() {
        // nothing to do
    }
}
