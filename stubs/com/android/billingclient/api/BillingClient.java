/*
 * Stand-in for Play Billing's BillingClient (Billing 8 surface, the members this project calls).
 * It connects on a background thread, makes product details for every product asked for (see
 * ProductDetails), lists the owned purchases kept by BillingStub, and consumes and acknowledges
 * them. A purchase flow returns OK at once and then tells the PurchasesUpdatedListener on the
 * main looper: the user cancelled, unless a test approved the purchase (BillingStub).
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
    }

    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Calls onBillingSetupFinished on its own daemon thread, unlike Play Billing, which delivers
     * its listener callbacks on the main thread.
     */
    public void startConnection(BillingClientStateListener listener) {
        connectionState = ConnectionState.CONNECTING;
        Thread thread = new Thread(() -> {
            connectionState = ConnectionState.CONNECTED;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        }, "billing-connect");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * This method and the purchase query, consume and acknowledge methods below call their
     * listener before returning, on the caller's thread, whereas Play Billing answers later on the
     * main thread.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        List<UnfetchedProduct> unfetched = new ArrayList<>();
        int code = BillingStub.detailsCode();
        if (code == BillingResponseCode.OK) {
            for (QueryProductDetailsParams.Product p : params.getProductList()) {
                if (BillingStub.isUnfetched(p.productId)) {
                    unfetched.add(new UnfetchedProduct(p.productId));
                } else {
                    details.add(ProductDetails.of(p.productId, p.productType));
                }
            }
        }
        listener.onProductDetailsResponse(result(code, code == BillingResponseCode.OK ? "" : "product details failed"),
                new QueryProductDetailsResult(details, unfetched));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), BillingStub.owned(params.productType));
    }

    @SuppressWarnings("unchecked")
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Object[] outcome = BillingStub.finishFlow(params);
        int code = (Integer) outcome[0];
        BillingResult flowResult = result(code, code == BillingResponseCode.OK ? "" : "purchase flow ended with code " + code);
        new Handler(Looper.getMainLooper()).post(() ->
                purchasesUpdatedListener.onPurchasesUpdated(flowResult, (List<Purchase>) outcome[1]));
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean ok = BillingStub.consume(params.purchaseToken);
        listener.onConsumeResponse(result(ok ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ok ? "" : "not owned"),
                params.purchaseToken);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        boolean ok = BillingStub.acknowledge(params.purchaseToken);
        listener.onAcknowledgePurchaseResponse(result(ok ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ok ? "" : "not owned"));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        /**
         * Builds without a listener and without pending-purchase support, where Play Billing's
         * build() throws IllegalArgumentException; the Context and both enable calls are ignored.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
