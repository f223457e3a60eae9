/*
 * Runs the in-app purchase of a single lifetime ad-free product through the Google Play Billing
 * library and records ad-free mode in shared preferences. launchBillingFlow connects the client
 * and, once setup succeeds, queries the product's details and launches the purchase flow for each
 * returned item. Purchase results come back through the listener given to the client at
 * construction. That listener consumes each purchase and then, if the purchase is purchased but
 * not yet acknowledged, acknowledges it. Ad-free mode is switched on when the acknowledgement
 * responds, or straight away when launching the flow reports the item as already owned.
 */
package net.renvetix.voicenotes.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import net.renvetix.voicenotes.util.SharedPreferenceHelper;

public class InAppBillingHelper {
  private static final String TAG = "InAppBillingHelper";

  // Lifetime Ad Free Recording in Voice Notes
  private final static String LIFETIME_AD_FREE_V1 = "lifetime_adfree_1";

  private final Activity mActivity;
  private final BillingClient mBillingClient;

  /**
   * mPurchasesUpdatedListener is a field initializer, which runs before this constructor body, so
   * it is already non-null when handed to setListener.
   */
  public InAppBillingHelper(final Activity activity) {
    mActivity = activity;
    mBillingClient = BillingClient.newBuilder(activity)
        .setListener(mPurchasesUpdatedListener)
        .enablePendingPurchases()
        .build();
  }

  /**
   * Each call starts a connection, and the purchase path continues only when setup reports OK. Any
   * other setup result, or a disconnect, ends the attempt silently.
   */
  public void launchBillingFlow() {
    mBillingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
          // The BillingClient is ready. You can query purchases here.
          checkForPurchases();
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
      }
    });
  }

  /**
   * Details are requested asynchronously for the INAPP type. The callback goes on whenever the
   * list is non-null, whatever the result code; an empty list launches nothing.
   */
  private void checkForPurchases() {
    List<String> skuList = new ArrayList<>();
    skuList.add(LIFETIME_AD_FREE_V1);
    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
    mBillingClient.querySkuDetailsAsync(params.build(),
        new SkuDetailsResponseListener() {
          @Override
          public void onSkuDetailsResponse(BillingResult billingResult,
                                           List<SkuDetails> skuDetailsList) {
            if (skuDetailsList != null) {
              Log.d(TAG, "Number of SKUs: " + skuDetailsList.size());
              for (SkuDetails skuDetails : skuDetailsList) {
                purchaseSku(mBillingClient, skuDetails);
              }
            }
          }
        });
  }

  private void purchaseSku(final BillingClient billingClient, final SkuDetails skuDetails) {
    BillingFlowParams billingFlowParams = BillingFlowParams
        .newBuilder()
        .setSkuDetails(skuDetails)
        .build();
    // OK here means the purchase screen was launched; the actual outcome arrives later in
    // onPurchasesUpdated. Already owned produces no new purchase, so ad-free mode is set directly.
    BillingResult billingResult = billingClient.launchBillingFlow(mActivity, billingFlowParams);
    int responseCode = billingResult.getResponseCode();
    if (responseCode == BillingClient.BillingResponseCode.OK) {
      Log.d(TAG, "purchaseSku/SKU purchased");
    } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
      Log.d(TAG, "purchaseSku/SKU already owned");
      SharedPreferenceHelper.setAdFreeMode(mActivity, true);
    } else {
      Log.d(TAG, "purchaseSku/response code is " + responseCode);
    }
  }


  private final PurchasesUpdatedListener mPurchasesUpdatedListener =
      new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult,
                                       List<Purchase> purchases) {
          // Only an OK result with a non-null list is processed. Cancellation and every other code
          // are just logged.
          if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
              && purchases != null) {
            for (Purchase purchase : purchases) {
              handlePurchase(purchase);
            }
          } else if (billingResult.getResponseCode()
              == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.w(TAG, "user canceled the purchase");
          } else {
            // Handle any other error codes.
            Log.e(TAG, "Unexpected error during purchase: " + billingResult.getResponseCode());
          }
        }
      };

  /**
   * The purchase is consumed by its token first. The consume callback does not look at its own
   * result; the acknowledge decision rests only on the captured Purchase's state and acknowledged
   * flag. A purchase in any state other than PURCHASED, such as a pending one, is left as is.
   */
  void handlePurchase(final Purchase purchase) {
    // Purchase retrieved from the PurchasesUpdatedListener.
    ConsumeParams consumeParams =
        ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build();

    ConsumeResponseListener listener = new ConsumeResponseListener() {
      @Override
      public void onConsumeResponse(final BillingResult billingResult, final String purchaseToken) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
          if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            Log.d(TAG, "Success in purchase token " + purchaseToken);
            Log.d(TAG, "Success in purchase message \"" + billingResult.getDebugMessage() + "\"");
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, getListener());
          }
        }
      }
    };

    mBillingClient.consumeAsync(consumeParams, listener);
  }

  /**
   * A new listener is created per acknowledge, and it enables ad-free mode on any response without
   * inspecting the result code.
   */
  private AcknowledgePurchaseResponseListener getListener() {
    return new AcknowledgePurchaseResponseListener() {
      @Override
      public void onAcknowledgePurchaseResponse(final BillingResult billingResult) {
        Log.w(TAG, "Recording Ad free mode enabled");
        SharedPreferenceHelper.setAdFreeMode(mActivity, true);
      }
    };
  }
}
