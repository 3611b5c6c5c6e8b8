// Stand-in for Google Play Billing's client (old SkuDetails API) and the Play Store behind it, which no
// registry here serves. The store is one per device: a catalogue that the caller fills as the Play
// Console would, and the purchases it made and still holds. Every answer is computed from them and the
// call; listener callbacks are posted to the main looper. It answers unpaid: a purchase flow ends
// USER_CANCELED unless a test's own call sets pays.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    /** The store's catalogue, filled as the Play Console would. */
    public static final List<SkuDetails> catalogue = new ArrayList<>();
    /** The purchases the store holds: made, not consumed. */
    public static final List<Purchase> purchases = new ArrayList<>();
    /** Whether the user pays in a purchase flow; only a test sets it. */
    public static boolean pays = false;

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) {
            mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null));
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : catalogue) {
            if (details.type.equals(params.type) && params.skus.contains(details.getSku())) {
                found.add(details);
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        SkuDetails details = params.skuDetails;
        if (!pays) {
            postPurchasesUpdated(BillingResponseCode.USER_CANCELED, null);
        } else if (findOwned(details.type, details.getSku()) != null) {
            postPurchasesUpdated(BillingResponseCode.ITEM_ALREADY_OWNED, null);
        } else {
            Purchase purchase = new Purchase(details.type, UUID.randomUUID().toString(), details.getSku(),
                    activity.getPackageName(), false);
            purchases.add(purchase);
            postPurchasesUpdated(BillingResponseCode.OK, Collections.singletonList(purchase));
        }
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result = changePurchase(params.purchaseToken, true);
        mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result = changePurchase(params.purchaseToken, false);
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.type.equals(skuType)) {
                found.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), found);
    }

    /** Consumes (removes) or acknowledges the purchase with this token. */
    private BillingResult changePurchase(String purchaseToken, boolean consume) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                if (consume) {
                    purchases.remove(purchase);
                } else {
                    purchase.acknowledged = true;
                }
                return result(BillingResponseCode.OK);
            }
        }
        return result(BillingResponseCode.ITEM_NOT_OWNED);
    }

    private Purchase findOwned(String type, String sku) {
        for (Purchase purchase : purchases) {
            if (purchase.type.equals(type) && purchase.getSku().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    private void postPurchasesUpdated(int code, List<Purchase> updated) {
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(code), updated));
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "response code " + code);
    }
}
