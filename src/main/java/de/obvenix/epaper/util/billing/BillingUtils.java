/*
 * Wraps one BillingClient in a singleton created on demand and turns its asynchronous calls into
 * listener callbacks. getProducts looks up a product's details, checkPurchaseAccess fetches
 * existing purchases, and purchase starts the billing flow. initialize must run before
 * getInstance, because getInstance otherwise returns null.
 */
package de.obvenix.epaper.util.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Singleton um den BillingClient: Produkte und Preise abfragen, bestehende Käufe prüfen, Kauf
 * starten. Die Antworten kommen auf dem Main-Thread.
 */
public class BillingUtils {

    public interface ProductsListener {
        void onProducts(int responseCode, List<ProductDetails> productDetailsList);
    }

    public interface PurchaseAccessListener {
        void onPurchases(List<Purchase> purchases);
    }

    private static BillingUtils mInstance;
    private final BillingClient mBillingClient = new BillingClient();

    private BillingUtils() {
    }

    /**
     * Only the first call creates the instance and later calls keep it; synchronized stops two
     * threads from each creating one.
     */
    public static synchronized void initialize(Context context) {
        if (mInstance == null) {
            mInstance = new BillingUtils();
        }
    }

    public static synchronized BillingUtils getInstance() {
        return mInstance;
    }

    public void getProducts(Context context, String productId, boolean isSubscription, ProductsListener listener) {
        // true selects the subscription product type, and false selects the one-time in-app type.
        String productType = isSubscription ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
        mBillingClient.queryProductDetailsAsync(productId, productType, listener::onProducts);
    }

    public void checkPurchaseAccess(Context context, PurchaseAccessListener listener) {
        // The response code is dropped, so the listener only sees the purchase list.
        mBillingClient.queryPurchasesAsync((responseCode, purchases) -> listener.onPurchases(purchases));
    }

    public void purchase(String productId, String productType, Integer issueId, Activity activity, Context context) {
        mBillingClient.launchBillingFlow(activity, productId, productType);
    }
}
