/*
 * Refreshes the stored details for the product asked for by a ProductUpdateRequest. On response
 * code 0 it records unfetched products, then stores each returned ProductDetails by id and
 * rebuilds its info, like the initial query. It reports to no callback and leaves the initialized
 * flag alone; other codes and exceptions are only logged.
 */
package com.ey.sdk.google.pay.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.UnfetchedProduct;

public final class ProductUpdateListener implements ProductDetailsResponseListener {
    public final ProductUpdateRequest owner;

    public ProductUpdateListener(ProductUpdateRequest owner) {
        this.owner = owner;
    }

    @Override
    public final void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
        ProductManager.log(this.owner.billing, "Update product info responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());
        try {
            // Non-OK responses were already logged above and change nothing.
            if (billingResult.getResponseCode() == 0) {
                for (UnfetchedProduct product : queryProductDetailsResult.getUnfetchedProductList()) {
                    this.owner.billing.unfetchedProducts.put(product.getProductId(), product);
                }
                for (ProductDetails details : queryProductDetailsResult.getProductDetailsList()) {
                    this.owner.billing.productDetailsById.put(details.getProductId(), details);
                    ProductManager.buildProductInfo(this.owner.billing, details);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
