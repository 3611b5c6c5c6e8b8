// Stand-in for Google Play Billing's product in the store's catalogue: type, sku and price.
package com.android.billingclient.api;

public class SkuDetails {
    final String type;
    private final String sku;
    private final String price;

    public SkuDetails(String type, String sku, String price) {
        this.type = type;
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
