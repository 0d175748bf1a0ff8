package com.ey.sdk.google.pay.billing;

/**
 * Result of ProductManager.fetchProductsInfo: whether product details are available.
 */
public interface ProductInfoListener {

    void onResult(boolean result);
}
