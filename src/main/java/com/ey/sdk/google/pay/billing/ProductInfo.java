/*
 * Plain holder for one configured product id and its billing product type, built by
 * ProductManager; toString prints both for logging.
 */
package com.ey.sdk.google.pay.billing;

public final class ProductInfo {
    /**
     * 商品id
     */
    public String productId;
    /**
     * 商品类型:inapp/subs；
     */
    public String productType;

    @Override
    public String toString() {
        return "GoogleProductInfo{" +
                "productId='" + productId + '\'' +
                ", productType='" + productType + '\'' +
                '}';
    }
}
