/*
 * Billing task that acknowledges one purchase once it is handed a connected client. If the
 * connection fails, the request is dropped, because onLinkFailure does nothing.
 */
package com.ey.sdk.google.pay.billing;

import com.android.billingclient.api.BillingClient;

public final class AcknowledgeAction implements BillingClientCallback {

    public final AcknowledgeListener callback;
    public final AcknowledgeListener listener;

    public AcknowledgeAction(AcknowledgeListener callback, AcknowledgeListener listener) {
        this.callback = callback;
        this.listener = listener;
    }

    @Override
    public final void onBillingClientReady(BillingClient connected) {
        try {
            // Params come from callback and the result goes to listener; AcknowledgeListener
            // passes itself as both.
            connected.acknowledgePurchase(callback.acknowledgeParams, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onLinkFailure() {
        // nothing to do
    }
}
