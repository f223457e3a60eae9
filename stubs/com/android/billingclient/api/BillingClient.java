// Stand-in for Google Play Billing: there is no store here, so it answers unpaid. Setup succeeds
// and each requested product is listed, but the purchase flow buys nothing (USER_CANCELED).
// Only the *ForTesting hooks, for tests alone, can make a product owned or a purchase complete.
// Callbacks arrive on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class BillingClient {
    private static final Set<String> sOwned = new HashSet<>();
    private static final Set<String> sPurchasable = new HashSet<>();
    private static int sNextToken;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            // Play Billing's build throws IllegalArgumentException when no listener was set or
            // enablePendingPurchases was not called, but this stub accepts both.
            return new BillingClient(mListener);
        }
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here.
        return new Builder();
    }

    /** For tests only: launchBillingFlow for this product answers ITEM_ALREADY_OWNED. */
    public static synchronized void setOwnedForTesting(String sku) {
        sOwned.add(sku);
    }

    /** For tests only: the next launchBillingFlow for this product buys it. */
    public static synchronized void completePurchaseForTesting(String sku) {
        sPurchasable.add(sku);
    }

    /** For tests only: back to answering unpaid. */
    public static synchronized void resetForTesting() {
        sOwned.clear();
        sPurchasable.clear();
    }

    public void startConnection(BillingClientStateListener listener) {
        mHandler.post(() -> listener.onBillingSetupFinished(
                new BillingResult(BillingResponseCode.OK, "")));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.mSkus) {
            details.add(new SkuDetails(sku));
        }
        mHandler.post(() -> listener.onSkuDetailsResponse(
                new BillingResult(BillingResponseCode.OK, ""), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.mSkuDetails.mSku;
        BillingResult result;
        List<Purchase> purchases = null;
        synchronized (BillingClient.class) {
            if (sOwned.contains(sku)) {
                result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED,
                        "Item already owned");
            } else if (sPurchasable.remove(sku)) {
                result = new BillingResult(BillingResponseCode.OK, "");
                purchases = Collections.singletonList(
                        new Purchase("token-" + sku + "-" + (++sNextToken)));
            } else {
                result = new BillingResult(BillingResponseCode.USER_CANCELED,
                        "No store: purchase not made");
            }
        }
        List<Purchase> delivered = purchases;
        if (mListener != null) {
            mHandler.post(() -> mListener.onPurchasesUpdated(result, delivered));
        }
        return result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        // Answers OK for any token, even one this stub never issued, where Play Billing answers
        // with an error for a purchase it does not own.
        mHandler.post(() -> listener.onConsumeResponse(
                new BillingResult(BillingResponseCode.OK, ""), params.mPurchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    AcknowledgePurchaseResponseListener listener) {
        // Also answers OK for any token.
        mHandler.post(() -> listener.onAcknowledgePurchaseResponse(
                new BillingResult(BillingResponseCode.OK, "")));
    }
}
