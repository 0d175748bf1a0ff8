/*
 * Chains two product queries and reports one outcome. A failed in-app query reports false at once
 * with the includeSubs flag and skips the subscription query; a successful one hands the
 * subscription result to InAppResultAdapter.
 */
package com.ey.sdk.google.pay.billing;

public final class SubsFallbackCallback implements ProductInfoListener {
    public final ProductManager billing;
    public final boolean includeSubs;

    public SubsFallbackCallback(ProductManager billing, boolean includeSubs) {
        this.billing = billing;
        this.includeSubs = includeSubs;
    }

    // 内购商品查询成功后再查询订阅商品
    @Override
    public final void onResult(boolean result) {
        if (result) {
            this.billing.fetchProductsInfo("subs", false, new InAppResultAdapter(this));
        } else {
            ProductManager.notifyInappResult(this.billing, false, this.includeSubs);
        }
    }
}
