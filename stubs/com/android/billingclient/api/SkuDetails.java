// Stand-in for Google Play Billing: a listed product.
package com.android.billingclient.api;

public final class SkuDetails {
    final String mSku;

    SkuDetails(String sku) {
        mSku = sku;
    }
}
