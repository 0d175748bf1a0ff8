/*
 * Runnable that queries in-app product info through ProductManager.instance, with its callback
 * bound to InAppProductQuery.instance.
 */
package com.ey.sdk.google.pay.billing;

public final class InAppQueryRunnable implements Runnable {
    @Override
    public final void run() {
        InAppProductQuery query = InAppProductQuery.instance;
        LogUtil.log("queryINAPP");
        ProductManager.instance.fetchProductsInfo("inapp", false, new InappFetchCallback(query, null));
    }
}
