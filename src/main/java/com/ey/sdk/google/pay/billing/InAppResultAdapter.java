/*
 * Forwards the subscription query result of a SubsFallbackCallback to notifyInappResult, using
 * that owner's ProductManager and includeSubs flag.
 */
package com.ey.sdk.google.pay.billing;

public final class InAppResultAdapter implements ProductInfoListener {
    public final SubsFallbackCallback owner;

    public InAppResultAdapter(SubsFallbackCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(boolean result) {
        SubsFallbackCallback owner = this.owner;
        ProductManager.notifyInappResult(owner.billing, result, owner.includeSubs);
    }
}
