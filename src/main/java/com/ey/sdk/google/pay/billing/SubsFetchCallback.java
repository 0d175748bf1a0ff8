/*
 * Receives the outcome of fetching subscription product details. Without details it reports
 * failure through notifySubsState(false). With details it starts the owned-subscription lookup
 * through a SubsBillingCallback carrying this object, from which later stages reach the shared
 * context and the SubsStateHandler.
 */
package com.ey.sdk.google.pay.billing;

public final class SubsFetchCallback implements ProductInfoListener {
    /**
     * 环境
     */
    public final InAppProductQuery context;
    /**
     * subs处理类
     */
    public final SubsStateHandler handler;

    public SubsFetchCallback(InAppProductQuery context, SubsStateHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void onResult(boolean hasProductInfo) {
        if (!hasProductInfo) {
            InAppProductQuery.log(context, "querySUBS FetchProductsInfoResult false");
            SubsStateHandler subsStateHandler = handler;
            if (subsStateHandler != null) {
                subsStateHandler.notifySubsState(false);
            }
            return;
        }
        BillingConnector baseAd = BillingConnector.instance;
        SubsBillingCallback billingCallback = new SubsBillingCallback(this);
        // Owned subscriptions are looked up over a fresh billing connection on BillingConnector's executor.
        baseAd.executor.execute(new BillingTask(baseAd, billingCallback));
    }
}
