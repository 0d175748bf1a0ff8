/*
 * Queries details for one product, by id and type, once a BillingClient is ready, and lets
 * ProductUpdateListener store the result. Unlike ProductDetailsRequest it has no callback, so a
 * connection failure is only logged.
 */
package com.ey.sdk.google.pay.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;

public final class ProductUpdateRequest implements BillingClientCallback {
    public final ProductManager billing;
    public final String productId;
    public final String productType;

    public ProductUpdateRequest(ProductManager billing, String productId, String productType) {
        this.billing = billing;
        this.productId = productId;
        this.productType = productType;
    }

    @Override
    public final void onBillingClientReady(BillingClient billingClient) {
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(this.productId).setProductType(this.productType).build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        ProductManager.log(this.billing, "Update product info and request Google product details~~");
        billingClient.queryProductDetailsAsync(params, new ProductUpdateListener(this));
    }

    @Override
    public final void onLinkFailure() {
        ProductManager.log(this.billing, "Failed to update product info, onConnectFailed");
    }
}
