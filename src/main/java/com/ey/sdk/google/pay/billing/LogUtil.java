/*
 * Static helpers for the billing code. They save purchase tokens in SharedPreferences, pick the
 * offer token for a purchase, and open the in-app review flow or a Play Store page. They also
 * format times and provide the prefixed log used across the package. The helpers share no state;
 * each takes what it needs as arguments.
 */
package com.ey.sdk.google.pay.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.android.billingclient.api.ProductDetails;
import com.ey.sdk.base.common.log.Log;
import com.ey.sdk.base.model.EasyOrder;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class LogUtil {

    public static void savePurchasedToken(Activity activity, String purchaseToken) {
        String table = "EasyGooglePurchasedTokenTable";
        SharedPreferences sp = activity.getSharedPreferences(table, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // The token is the key and "1" is the value, so saving the same token twice leaves one
        // entry; apply writes to disk asynchronously.
        edit.putString(purchaseToken, "1").apply();
    }

    /**
     * Prefers a token from the order's getOfferToken, looked up by reflection, so an EasyOrder
     * class without that method yields null instead of failing. Otherwise it takes the first
     * subscription offer, then the one-time offer. Returns null or empty when none exists;
     * productDetails must be non-null whenever the order gives no token.
     */
    public static String resolveOfferToken(ProductDetails productDetails, EasyOrder easyOrder) {
        String methodName = "getOfferToken";
        Object result = null;

        if (easyOrder != null && !TextUtils.isEmpty(methodName)) {
            try {
                Method method = easyOrder.getClass().getMethod(methodName);
                result = method.invoke(easyOrder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This cast is outside the try, so a non-String result from getOfferToken throws to the
        // caller.
        String offerToken = (String) result;
        log("order offerToken=" + offerToken);

        if (TextUtils.isEmpty(offerToken)) {
            if (productDetails.getSubscriptionOfferDetails() != null &&
                    !productDetails.getSubscriptionOfferDetails().isEmpty()) {

                // Only the first subscription offer is used when several exist.
                ProductDetails.SubscriptionOfferDetails offerDetails =
                        productDetails.getSubscriptionOfferDetails().get(0);
                offerToken = offerDetails.getOfferToken();

            } else if (productDetails.getOneTimePurchaseOfferDetails() != null) {

                ProductDetails.OneTimePurchaseOfferDetails offerDetails =
                        productDetails.getOneTimePurchaseOfferDetails();
                offerToken = offerDetails.getOfferToken();
            }
        }
        return offerToken;
    }

    public static void showReviewAlert(Activity activity) {
        log("showReviewAlert: try");
        try {

            ReviewManager manager = ReviewManagerFactory.create(activity);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            // This listener runs later, outside the outer try, so it needs its own catch.
            request.addOnCompleteListener(completedRequest -> {
                try {
                    boolean isSuccessful = completedRequest.isSuccessful();
                    if (!isSuccessful) {
                        log("showReviewAlertFail");
                        return;
                    }

                    ReviewInfo reviewInfo = completedRequest.getResult();
                    // A null ReviewInfo ends quietly with no log.
                    if (reviewInfo != null) {
                        log("showReviewAlertReady");
                        Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                        flow.addOnCompleteListener(completedFlow -> {
                            // The flow has finished. The API does not indicate whether the user
                            // reviewed or not, or even whether the review dialog was shown. Thus, no
                            // matter the result, we continue our app flow.
                            log("showReviewAlert success");
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty productId falls back to this app's package name. setPackage limits the intent to
     * the Play Store app; if that app is missing, startActivity throws and the error is logged.
     */
    public static void startAppStore(Activity activity, String productId) {
        try {
            String packageName = activity.getPackageName();
            if (TextUtils.isEmpty(productId)) {
                productId = packageName;
            }
            log("startAppStore:" + productId);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + productId));
            intent.setPackage("com.android.vending");
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            log("startAppStore: false" + e);
        }
    }

    public static String formatTime(long timeMs) {
        // Creates a new formatter on each call because SimpleDateFormat is not thread-safe; the
        // device's default time zone and locale apply.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(timeMs));
    }

    public static void log(String msg) {
        Log.i("[GooglePay] " + msg);
    }
}
