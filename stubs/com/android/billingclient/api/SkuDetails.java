// Stand-in for Google Play Billing's com.android.billingclient.api.SkuDetails: a product's price text.
package com.android.billingclient.api;

public class SkuDetails {
    private final String price;

    public SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
