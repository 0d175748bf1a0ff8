/*
 * Receives the outcome of fetching inapp product details and picks the next step. Without details
 * it moves straight to the subscription query with querySubs(false). With details it starts the
 * owned-purchase lookup through an InappBillingCallback that carries this object, so later stages
 * reach the same context and handler.
 */
package com.ey.sdk.google.pay.billing;

public final class InappFetchCallback implements ProductInfoListener {
    /**
     * 上下文环境
     */
    public final InAppProductQuery context;

    /**
     * 查询订阅
     */
    public final SubsQuery handler;

    public InappFetchCallback(InAppProductQuery context, SubsQuery handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void onResult(boolean hasProductInfo) {
        if (!hasProductInfo) {
            InAppProductQuery.log(context, "queryINAPP FetchProductsInfoResult false");
            SubsQuery subsQuery = handler;
            // handler comes straight from the constructor, which accepts null; in that case the
            // chain stops here.
            if (subsQuery != null) {
                subsQuery.querySubs(false);
            }
            return;
        }
        BillingConnector baseAd = BillingConnector.instance;
        InappBillingCallback inappBillingCallback = new InappBillingCallback(this);
        // Owned inapp purchases are looked up over a fresh billing connection on BillingConnector's
        // executor.
        baseAd.executor.execute(new BillingTask(baseAd, inappBillingCallback));
    }
}
