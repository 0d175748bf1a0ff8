/*
 * Starts the subscription part of a query. It pairs a new SubsStateHandler with a
 * SubsFetchCallback and asks ProductManager for SUBS product details, using cached details when
 * every subscription id is already known.
 */
package com.ey.sdk.google.pay.billing;

import com.android.billingclient.api.BillingClient;

/**
 * 查询订阅
 */
public final class SubsQuery {

    public final InAppProductQuery context;

    public SubsQuery(InAppProductQuery context) {
        this.context = context;
    }

    /**
     * 请求订阅商品
     */
    public void querySubs(boolean containInapp) {

        InAppProductQuery inAppProductQuery = context;
        SubsStateHandler subsStateHandler = new SubsStateHandler(this);
        LogUtil.log("querySUBS");
        ProductManager productManager = ProductManager.instance;
        SubsFetchCallback subsFetchCallback = new SubsFetchCallback(inAppProductQuery, subsStateHandler);
        productManager.fetchProductsInfo(BillingClient.ProductType.SUBS, false, subsFetchCallback);
    }
}
