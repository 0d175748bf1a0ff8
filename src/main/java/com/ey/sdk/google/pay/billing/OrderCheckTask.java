/*
 * Runnable that rechecks unfinished orders. It fetches in-app product info, then subscription
 * info, with InappFetchCallback and SubsFetchCallback sharing the InAppProductQuery instance and
 * no order. It then sets purchaseUpdated on GooglePay.
 */
package com.ey.sdk.google.pay.billing;

import com.ey.sdk.google.pay.GooglePay;

/**
 * 查询未完成订单的任务。
 */
public final class OrderCheckTask implements Runnable {

    public final GooglePay googlePay;

    public OrderCheckTask(GooglePay googlePay) {
        this.googlePay = googlePay;
    }

    @Override
    public void run() {
        GooglePay.logMsg(googlePay, "startOrderCheck");
        InAppProductQuery query = InAppProductQuery.instance;
        LogUtil.log("queryINAPP");
        ProductManager productManager = ProductManager.instance;
        productManager.fetchProductsInfo("inapp", false, new InappFetchCallback(query, null));
        LogUtil.log("querySUBS");
        productManager.fetchProductsInfo("subs", false, new SubsFetchCallback(query, null));
        // Set once both fetch calls have returned, whether or not their callbacks have run yet.
        googlePay.purchaseUpdated = true;
    }
}
