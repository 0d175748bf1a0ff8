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
    public void onFetchResult(boolean hasProductInfo) {
        // Without product details no billing connection is attempted, and the sub result is
        // reported false right away.
        if (!hasProductInfo) {
            InAppProductQuery.log(context, "querySUBS FetchProductsInfoResult false");
            SubsStateHandler subsStateHandler = handler;
            if (subsStateHandler != null) {
                subsStateHandler.notifySubsState(false);
            }
            return;
        }
        BaseAd baseAd = BaseAd.instance;
        SubsBillingCallback billingCallback = new SubsBillingCallback(this);
        // Owned subscriptions are looked up over a fresh billing connection on BaseAd's executor.
        baseAd.executor.execute(new BillingConnectTask(baseAd, billingCallback));
    }
}
