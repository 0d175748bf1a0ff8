/*
 * Handles the Play Billing answer to a ProductDetailsRequest and reports one boolean to that
 * request's callback. On success it first records the unfetched products. It then stores each
 * returned ProductDetails by id and builds product info from it, and it reports true only when at
 * least one detail came back. An empty list, any other response code, or an exception reports
 * false.
 */
package com.ey.sdk.google.pay.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.UnfetchedProduct;

public final class ProductDetailsListener implements ProductDetailsResponseListener {
    public final ProductDetailsRequest owner;

    public ProductDetailsListener(ProductDetailsRequest owner) {
        this.owner = owner;
    }

    @Override
    public final void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
        try {
            if (billingResult.getResponseCode() == 0) {
                ProductManager.log(this.owner.billing, "onProductDetailsResponse success");
                // Response code 0 is the library's OK code. Success clears the initialized flag,
                // and only the -2 failure below sets it.
                this.owner.billing.initialized = false;
                // Products without details are still kept in unfetchedProducts by id.
                for (UnfetchedProduct product : queryProductDetailsResult.getUnfetchedProductList()) {
                    this.owner.billing.unfetchedProducts.put(product.getProductId(), product);
                }
                if (!queryProductDetailsResult.getProductDetailsList().isEmpty()) {
                    for (ProductDetails details : queryProductDetailsResult.getProductDetailsList()) {
                        this.owner.billing.productDetailsById.put(details.getProductId(), details);
                        ProductManager.buildProductInfo(this.owner.billing, details);
                    }
                    this.owner.callback.onResult(true);
                    return;
                }
                ProductManager.log(this.owner.billing, "Successfully obtained product details, but the product does not exist");
                this.owner.callback.onResult(false);
                return;
            }
            // -2 is the library's FEATURE_NOT_SUPPORTED code. Other failure codes leave
            // initialized unchanged and only log before reporting false.
            if (billingResult.getResponseCode() == -2) {
                this.owner.billing.initialized = true;
            }
            ProductManager.log(this.owner.billing, "onProductDetailsResponse failed responseCode=" + billingResult.getResponseCode() + " ,debugMessage=" + billingResult.getDebugMessage());
            this.owner.callback.onResult(false);
        } catch (Exception e) {
            e.printStackTrace();
            ProductManager.log(this.owner.billing, "Successfully obtained product details but encountered an exception." + e.getMessage());
            this.owner.callback.onResult(false);
        }
    }
}
