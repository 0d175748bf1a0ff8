/*
 * Finishes a one-time purchase once the billing client is connected. With autoConsume on, the
 * purchase goes to GooglePay.completeInappPurchase. Otherwise the order is passed to
 * confirmPurchase with the offer's price and currency. Exceptions and link failures report the
 * order as failed.
 */
package com.ey.sdk.google.pay.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.google.pay.GooglePay;

/**
 * 消耗品&非消耗品任务。
 */
public final class OneTimePurchaseTask implements BillingClientCallback {

    public final EasyOrder order;
    public final Purchase purchase;
    public final GooglePay googlePay;
    public final ProductDetails.OneTimePurchaseOfferDetails offerDetails;

    public OneTimePurchaseTask(GooglePay googlePay, Purchase purchase, EasyOrder order, ProductDetails.OneTimePurchaseOfferDetails offerDetails) {
        this.googlePay = googlePay;
        this.purchase = purchase;
        this.order = order;
        this.offerDetails = offerDetails;
    }

    @Override
    public void onBillingClientReady(BillingClient billingClient) {
        try {
            if (googlePay.autoConsume) {
                GooglePay.completeInappPurchase(googlePay, billingClient, purchase, order, offerDetails);
            } else {
                // Without offer details, the price is 0 micros and the currency null. Prices are
                // in micros, so 1990000 means 1.99 in the currency's unit.
                long microsValue = 0;
                String currencyCode = null;
                if (offerDetails != null) {
                    microsValue = offerDetails.getPriceAmountMicros();
                    currencyCode = offerDetails.getPriceCurrencyCode();
                }
                googlePay.confirmPurchase(order, true, microsValue, currencyCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            googlePay.notifyPayFailed(order, null, e.getMessage());
        }
    }

    @Override
    public void onLinkFailure() {
        googlePay.notifyPayFailed(order, null, "Failed to link to Google Store.");
    }
}
