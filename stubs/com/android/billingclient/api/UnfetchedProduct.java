/* Stand-in for Play Billing's UnfetchedProduct: a requested product the store returned no details for. */
package com.android.billingclient.api;

public final class UnfetchedProduct {
    private final String productId;

    UnfetchedProduct(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
