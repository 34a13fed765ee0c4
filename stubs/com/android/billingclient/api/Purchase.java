// Stand-in for Google Play Billing's com.android.billingclient.api.Purchase (and its PurchasesResult).
// The billing stand-in never makes one: nothing is ever owned.
package com.android.billingclient.api;

import java.util.List;

public abstract class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    public abstract String getOrderId();

    public abstract String getPurchaseToken();

    public abstract long getPurchaseTime();

    public abstract int getPurchaseState();

    public abstract boolean isAcknowledged();

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        public PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
