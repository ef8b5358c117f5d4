// Stand-in for Google Play Billing's ProductDetails (com.android.billingclient), which no registry here serves.
package com.android.billingclient.api;

import java.util.List;

/**
 * Der Stand-in kennt keine Produkte, daher entsteht nie ein Objekt dieser Klasse.
 */
public class ProductDetails {

    private List<SubscriptionOfferDetails> mSubscriptionOfferDetails;
    private OneTimePurchaseOfferDetails mOneTimePurchaseOfferDetails;

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return mSubscriptionOfferDetails;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return mOneTimePurchaseOfferDetails;
    }

    public static class SubscriptionOfferDetails {
        private PricingPhases mPricingPhases;

        public PricingPhases getPricingPhases() {
            return mPricingPhases;
        }
    }

    public static class PricingPhases {
        private List<PricingPhase> mPricingPhaseList;

        public List<PricingPhase> getPricingPhaseList() {
            return mPricingPhaseList;
        }
    }

    public static class PricingPhase {
        private String mFormattedPrice;

        public String getFormattedPrice() {
            return mFormattedPrice;
        }
    }

    public static class OneTimePurchaseOfferDetails {
        private String mFormattedPrice;

        public String getFormattedPrice() {
            return mFormattedPrice;
        }
    }
}
