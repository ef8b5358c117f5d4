// Stand-in for Google Play Billing's Purchase (com.android.billingclient), which no registry here serves.
package com.android.billingclient.api;

public class Purchase {

    private final String mProductId;

    Purchase(String productId) {
        mProductId = productId;
    }
}
