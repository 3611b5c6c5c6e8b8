// Stand-in for Google Play Billing's purchase that the store made and holds, and the result of a purchase query.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    final String type;
    private final String purchaseToken;
    private final String sku;
    private final String packageName;
    boolean acknowledged;

    /**
     * The library builds a Purchase from its JSON and signature; this stub takes the fields
     * directly and also keeps the sku type.
     */
    public Purchase(String type, String purchaseToken, String sku, String packageName, boolean acknowledged) {
        this.type = type;
        this.purchaseToken = purchaseToken;
        this.sku = sku;
        this.packageName = packageName;
        this.acknowledged = acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
