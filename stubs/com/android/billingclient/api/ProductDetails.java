/*
 * Stand-in for Play Billing's ProductDetails. The billing stand-in makes the details of every
 * product it is asked for: a one-time product sells at $0.99 (offer token "ot-<id>", purchase
 * option "po-<id>"); a subscription has two base plans, "<id>-monthly" (P1M, $4.99) and
 * "<id>-yearly" (P1Y, $39.99), with offer tokens "st-<base plan id>". The optional parts
 * (rental, discount, limited quantity, pre-order, time window, instalments) are never set.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final List<OneTimePurchaseOfferDetails> oneTimeOffers;
    private final List<SubscriptionOfferDetails> subscriptionOffers;

    private ProductDetails(String productId, String productType,
                           List<OneTimePurchaseOfferDetails> oneTimeOffers, List<SubscriptionOfferDetails> subscriptionOffers) {
        this.productId = productId;
        this.productType = productType;
        this.oneTimeOffers = oneTimeOffers;
        this.subscriptionOffers = subscriptionOffers;
    }

    static ProductDetails of(String productId, String productType) {
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            List<SubscriptionOfferDetails> offers = new ArrayList<>();
            offers.add(new SubscriptionOfferDetails(productId + "-monthly", new PricingPhase(4990000L, "P1M")));
            offers.add(new SubscriptionOfferDetails(productId + "-yearly", new PricingPhase(39990000L, "P1Y")));
            return new ProductDetails(productId, productType, null, offers);
        }
        return new ProductDetails(productId, productType,
                Collections.singletonList(new OneTimePurchaseOfferDetails(productId, 990000L)), null);
    }

    /**
     * Prices are always written US-style from micros, e.g. 39990000 gives 39.99 and then "$39.99";
     * Play Billing returns the store's own formatted string for the user's country.
     */
    static String format(long micros) {
        return String.format(Locale.US, "$%.2f", micros / 1000000.0);
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    /**
     * Title and name are the product id and the description is empty, where Play Billing returns
     * the texts set for the product in the Play Console.
     */
    public String getTitle() {
        return productId;
    }

    public String getName() {
        return productId;
    }

    public String getDescription() {
        return "";
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffers == null ? null : oneTimeOffers.get(0);
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return oneTimeOffers;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOffers;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String productId;
        private final long priceMicros;

        OneTimePurchaseOfferDetails(String productId, long priceMicros) {
            this.productId = productId;
            this.priceMicros = priceMicros;
        }

        public String getFormattedPrice() {
            return format(priceMicros);
        }

        public long getPriceAmountMicros() {
            return priceMicros;
        }

        /**
         * The currency is fixed to USD here and in PricingPhase, whatever the user's country.
         */
        public String getPriceCurrencyCode() {
            return "USD";
        }

        public List<String> getOfferTags() {
            return Collections.emptyList();
        }

        public String getOfferId() {
            return null;
        }

        public String getPurchaseOptionId() {
            return "po-" + productId;
        }

        public String getOfferToken() {
            return "ot-" + productId;
        }

        public Long getFullPriceMicros() {
            return null;
        }

        public RentalDetails getRentalDetails() {
            return null;
        }

        public DiscountDisplayInfo getDiscountDisplayInfo() {
            return null;
        }

        public LimitedQuantityInfo getLimitedQuantityInfo() {
            return null;
        }

        public PreorderDetails getPreorderDetails() {
            return null;
        }

        public ValidTimeWindow getValidTimeWindow() {
            return null;
        }

        public interface RentalDetails {
            String getRentalPeriod();

            String getRentalExpirationPeriod();
        }

        public interface DiscountDisplayInfo {
            DiscountAmount getDiscountAmount();

            Integer getPercentageDiscount();

            interface DiscountAmount {
                long getDiscountAmountMicros();

                String getFormattedDiscountAmount();

                String getDiscountAmountCurrencyCode();
            }
        }

        public interface LimitedQuantityInfo {
            int getMaximumQuantity();

            int getRemainingQuantity();
        }

        public interface PreorderDetails {
            long getPreorderReleaseTimeMillis();

            long getPreorderPresaleEndTimeMillis();
        }

        public interface ValidTimeWindow {
            Long getStartTimeMillis();

            Long getEndTimeMillis();
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String basePlanId, PricingPhase phase) {
            this.basePlanId = basePlanId;
            this.pricingPhases = new PricingPhases(Collections.singletonList(phase));
        }

        public String getOfferId() {
            return null;
        }

        /**
         * Offer tokens are built from the base plan id, so a test can predict them; in Play
         * Billing they are opaque strings from the store.
         */
        public String getOfferToken() {
            return "st-" + basePlanId;
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        public List<String> getOfferTags() {
            return Collections.emptyList();
        }

        public InstallmentPlanDetails getInstallmentPlanDetails() {
            return null;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public interface InstallmentPlanDetails {
        int getInstallmentPlanCommitmentPaymentsCount();

        int getSubsequentInstallmentPlanCommitmentPaymentsCount();
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;

        PricingPhases(List<PricingPhase> list) {
            this.list = list;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public static final class PricingPhase {
        private final long priceMicros;
        private final String billingPeriod;

        PricingPhase(long priceMicros, String billingPeriod) {
            this.priceMicros = priceMicros;
            this.billingPeriod = billingPeriod;
        }

        public String getFormattedPrice() {
            return format(priceMicros);
        }

        public long getPriceAmountMicros() {
            return priceMicros;
        }

        public String getPriceCurrencyCode() {
            return "USD";
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }

        public int getBillingCycleCount() {
            return 0;
        }

        /** 1: the phase renews until cancelled. */
        public int getRecurrenceMode() {
            return 1;
        }
    }
}
