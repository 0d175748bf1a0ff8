/*
 * Passes a boolean product-info result to ProductManager.notifyInappResult, together with the
 * ProductManager and the flag given to the constructor.
 */
package com.ey.sdk.google.pay.billing;

public final class FlagResultForwarder implements ProductInfoListener {
    public final ProductManager billing;
    public final boolean flag;

    public FlagResultForwarder(ProductManager billing, boolean flag) {
        this.billing = billing;
        this.flag = flag;
    }

    @Override
    public final void onResult(boolean result) {
        ProductManager.notifyInappResult(this.billing, result, this.flag);
    }
}
