// Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves: it answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Kennt keine Produkte und keine Käufe; ein Kauf startet und wird nie abgeschlossen. Nur ein Test
 * kann über addTestPurchase einen Kauf hinzufügen. Antworten kommen wie beim Original auf dem
 * Main-Looper.
 */
public class BillingClient {

    public static final class ProductType {
        public static final String SUBS = "subs";
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(int responseCode, List<ProductDetails> productDetailsList);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(int responseCode, List<Purchase> purchases);
    }

    private static final List<Purchase> mTestPurchases = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** Nur für Tests. */
    public static synchronized void addTestPurchase(String productId) {
        mTestPurchases.add(new Purchase(productId));
    }

    /** Nur für Tests. */
    public static synchronized void clearTestPurchases() {
        mTestPurchases.clear();
    }

    public void queryProductDetailsAsync(String productId, String productType, ProductDetailsResponseListener listener) {
        mMainHandler.post(() -> listener.onProductDetailsResponse(BillingResponseCode.OK, new ArrayList<>()));
    }

    public void queryPurchasesAsync(PurchasesResponseListener listener) {
        List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = new ArrayList<>(mTestPurchases);
        }
        mMainHandler.post(() -> listener.onQueryPurchasesResponse(BillingResponseCode.OK, purchases));
    }

    public void launchBillingFlow(Activity activity, String productId, String productType) {
        Log.d("BillingClient", "Kauf gestartet: " + productId + " (" + productType + ")");
    }
}
