/*
 * Builds a product-details query for a list of ProductInfo once ProductManager supplies a ready
 * BillingClient, and hands the answer to ProductDetailsListener. If the store connection fails, it
 * reports false to the same callback at once, so the caller hears back on that path as well.
 */
package com.ey.sdk.google.pay.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Iterator;

public final class ProductDetailsRequest implements BillingClientCallback {
    public final ProductManager billing;
    public final ArrayList<ProductInfo> productList;
    public final ProductInfoListener callback;

    public ProductDetailsRequest(ProductManager billing, ArrayList<ProductInfo> productList, ProductInfoListener callback) {
        this.billing = billing;
        this.productList = productList;
        this.callback = callback;
    }

    @Override
    public final void onBillingClientReady(BillingClient billingClient) {
        ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
        Iterator<ProductInfo> it = this.productList.iterator();
        while (it.hasNext()) {
            ProductInfo next = it.next();
            // Adds one query entry per ProductInfo, each with its own productId and productType,
            // in list order.
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(next.productId).setProductType(next.productType).build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        ProductManager.log(this.billing, "Request Google product details~~");
        billingClient.queryProductDetailsAsync(params, new ProductDetailsListener(this));
    }

    @Override
    public final void onLinkFailure() {
        ProductManager.log(this.billing, "Failed to retrieve product info, link to Google Store failed");
        this.callback.onResult(false);
    }
}
