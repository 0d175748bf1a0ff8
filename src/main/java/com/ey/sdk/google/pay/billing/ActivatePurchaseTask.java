/*
 * Starts the Play purchase screen for one order once the billing client is connected. It looks up
 * the cached product details by the order's product id and resolves an offer token. It then picks
 * a profile id: the CP order id by default, or the matching one-time purchase option id or
 * subscription base plan id. The billing flow params are handed to LaunchBillingFlowTask on the
 * activity's UI thread. Missing details, any exception, or a failed store connection reports the
 * order through notifyPayFailed.
 */
package com.ey.sdk.google.pay.billing;

import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.ey.sdk.base.model.EasyOrder;
import com.ey.sdk.google.pay.GooglePay;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动支付界面任务。
 */
public final class ActivatePurchaseTask implements BillingClientCallback {

    public final EasyOrder order;
    public final GooglePay googlePay;

    public ActivatePurchaseTask(GooglePay googlePay, EasyOrder order) {
        this.googlePay = googlePay;
        this.order = order;
    }

    @Override
    public void onBillingClientReady(BillingClient billingClient) {
        GooglePay.logMsg(googlePay, "Activate the payment interface");
        try {
            ProductManager productManager = ProductManager.instance;
            // Details are looked up in productDetailsById by product id for both product types. A
            // missing entry fails the order.
            ProductDetails productDetails = productManager.productDetailsById.get(order.getProductID());
            if (productDetails == null) {
                GooglePay.logMsg(googlePay, "Unable to obtain Google product details");
                googlePay.notifyPayFailed(order, null, "Unable to obtain Google product details");
                return;
            }

            // 解析 offerToken
            String offerToken = LogUtil.resolveOfferToken(productDetails, order);
            // The CP order id stays the profile id unless a matching offer is found. Example: an
            // INAPP product with resolved token "t" and an offer whose token is "t" and option id
            // "opt1" gives profile id "opt1". With no match, or an empty option id, the CP order
            // id remains.
            String obfuscatedProfileId = order.getCpOrderID();
            if (productDetails.getProductType().equals(BillingClient.ProductType.INAPP)) {
                String optionId = null;
                // The offer list is searched only when the token is non-empty and the list is
                // non-null. Offers with an empty token are skipped, and the first equal token
                // wins.
                if (!TextUtils.isEmpty(offerToken) && productDetails.getOneTimePurchaseOfferDetailsList() != null) {
                    for (ProductDetails.OneTimePurchaseOfferDetails offerDetails : productDetails.getOneTimePurchaseOfferDetailsList()) {
                        if (!TextUtils.isEmpty(offerDetails.getOfferToken()) && offerDetails.getOfferToken().equals(offerToken)) {
                            optionId = offerDetails.getPurchaseOptionId();
                            break;
                        }
                    }
                }
                if (!TextUtils.isEmpty(optionId)) {
                    obfuscatedProfileId = optionId;
                }
            } else if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
                String basePlanId = null;
                // For subscriptions, the first offer whose token equals the resolved token
                // supplies the base plan id. An empty base plan id leaves the CP order id in
                // place.
                if (!TextUtils.isEmpty(offerToken) && productDetails.getSubscriptionOfferDetails() != null) {
                    for (ProductDetails.SubscriptionOfferDetails subscriptionOfferDetails : productDetails.getSubscriptionOfferDetails()) {
                        if (subscriptionOfferDetails.getOfferToken().equals(offerToken)) {
                            basePlanId = subscriptionOfferDetails.getBasePlanId();
                            break;
                        }
                    }
                }
                if (!TextUtils.isEmpty(basePlanId)) {
                    obfuscatedProfileId = basePlanId;
                }
            }

            BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails);
            // Only a null token is left unset. An empty string is still passed to the builder.
            if (offerToken != null) {
                builder.setOfferToken(offerToken);
            }
            List<BillingFlowParams.ProductDetailsParams> productDetailsParams = new ArrayList<>();
            productDetailsParams.add(builder.build());
            GooglePay.logMsg(googlePay, "ObfuscatedAccountId=" + order.getCpOrderID());
            GooglePay.logMsg(googlePay, "ObfuscatedProfileId=" + obfuscatedProfileId);
            // The account id is always the CP order id, whatever profile id was chosen above. The
            // offer is flagged as personalized on every purchase.
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParams)
                    .setIsOfferPersonalized(true)
                    .setObfuscatedAccountId(order.getCpOrderID())
                    .setObfuscatedProfileId(obfuscatedProfileId)
                    .build();

            // 在主线程中启动支付流程
            googlePay.activity.runOnUiThread(new LaunchBillingFlowTask(this, billingClient, flowParams));
        } catch (Exception e) {
            e.printStackTrace();
            // The exception message becomes the failure reason and may be null.
            googlePay.notifyPayFailed(order, null, e.getMessage());
        }
    }

    @Override
    public void onLinkFailure() {
        // A failed connection to the store fails this order without showing any purchase screen.
        googlePay.notifyPayFailed(order, null, "Failed to link to Google Store");
    }
}
