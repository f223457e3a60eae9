// Stand-in for Google Play Billing: a completed, not yet acknowledged purchase. Only the billing
// stand-in makes one, and only after a test's own call.
package com.android.billingclient.api;

public final class Purchase {
    private final String mPurchaseToken;

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    Purchase(String purchaseToken) {
        mPurchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return false;
    }
}
