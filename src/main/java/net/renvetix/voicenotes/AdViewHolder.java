/*
 * Binds a list row that shows a banner ad together with a button for turning ads off. initAd hides
 * the button and, on the background handler, passes the AdView to AdMobHelper and then wraps the
 * AdView's current listener. The wrapper makes the button visible once an ad has loaded and hides
 * it again when the ad closes. Clicking the button starts the in-app billing flow for the activity
 * given at construction.
 */
package net.renvetix.voicenotes;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import net.renvetix.voicenotes.billing.InAppBillingHelper;
import net.renvetix.voicenotes.util.BackgroundHelper;
import net.renvetix.voicenotes.view.AdMobHelper;

public class AdViewHolder extends RecyclerView.ViewHolder {
    private final AdView mAdView;
    private final View mDisableAdView;

    /**
     * Views are looked up once here, and the click listener is wired at once, even though the
     * button stays hidden until an ad loads.
     */
    public AdViewHolder(final Activity activity, View itemView) {
        super(itemView);
        this.mAdView = itemView.findViewById(R.id.adView);
        this.mDisableAdView = itemView.findViewById(R.id.disable_ads);
        initListeners(activity);
    }

    public void initAd() {
        mDisableAdView.setVisibility(View.GONE);
        // The setup runs on the background handler; if the row's context is gone by then, the ad
        // is left alone and the button stays hidden.
        BackgroundHelper.getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                Context context = itemView.getContext();
                if (context == null) {
                    return;
                }
                AdMobHelper.initAdMobAds(context, mAdView);
                showDisableAdsButtonOnAdLoad();
            }
        });
    }

    /**
     * Wraps whatever listener the AdView has at this moment, including any that initAdMobAds may
     * have set, so every callback still reaches that listener after the button's visibility is
     * updated.
     */
    private void showDisableAdsButtonOnAdLoad() {
        AdListener listener = mAdView.getAdListener();
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                mDisableAdView.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onAdClosed();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                if (listener != null) {
                    listener.onAdFailedToLoad(loadAdError);
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                if (listener != null) {
                    listener.onAdOpened();
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mDisableAdView.setVisibility(View.VISIBLE);
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                if (listener != null) {
                    listener.onAdClicked();
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                if (listener != null) {
                    listener.onAdImpression();
                }
            }
        });
    }

    private void initListeners(final Activity activity) {
        mDisableAdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new billing helper is created on each click.
                new InAppBillingHelper(activity).launchBillingFlow();
            }
        });
    }
}
