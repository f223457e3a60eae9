package net.renvetix.voicenotes.view;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import net.renvetix.voicenotes.util.BackgroundHelper;

/**
 * Ads are shown only once 180 days have passed since install, and each loaded ad is hidden again
 * after thirty seconds.
 */
public class AdMobHelper {
    private static final String TAG = "AdMobHelper";
    private static final boolean DISPLAY_ADS_IN_DEBUG_MODE = true;
    // Hide the ad from user after this time.
    private static final long AUTO_HIDE_ADS_IN_MS = 30 * 1000;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int, so this int product does not
     * overflow.
     */
    private static final long ONE_DAY_IN_MS = 24*60*60*1000;
    private static final long UNKNOWN_TIME = -1;
    // Ads are not shown to a newly installed user for a fixed time.
    // This variable defines that time.
    private static final long DAYS_TO_NOT_SHOW_ADS_FOR = 15552000000L;  // 180 days

    /**
     * When ads are not allowed, the view is hidden and the ads SDK is never initialized.
     */
    public static void initAdMobAds(final Context context, final AdView adView) {
        if (!showAdMobAds(context)) {
            changeVisibility(adView, View.GONE);
            return;
        }

        Log.d(TAG, "initialize AdMob ads");
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.d(TAG, "AdMob init complete");

                // Create an ad request.
                final AdRequest adRequest = new AdRequest.Builder().build();
                // Set up and load the ad on the view's UI thread.
                adView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Set the AdListener.
                        adView.setAdListener(getAdListener(adView));
                        // Show the ad view.
                        adView.setVisibility(View.VISIBLE);
                        // Start loading the ad in the background.
                        adView.loadAd(adRequest);
                    }
                });
            }
        });
    }

    /**
     * Callable from any thread; off the main thread it reposts itself to the view.
     */
    private static void changeVisibility(final View view, final int visibility) {
        if (BackgroundHelper.isMainThread()) {
            view.setVisibility(visibility);
        } else {
            view.post(new Runnable() {
                @Override
                public void run() {
                    changeVisibility(view, visibility);
                }
            });
        }
    }

    /**
     * Wraps the listener the view already has and forwards every event to it, so earlier listeners
     * keep working. Calling this again wraps the wrapper.
     */
    private static AdListener getAdListener(final AdView adView) {
        final AdListener previousListener = adView.getAdListener();
        return new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                if (previousListener != null) {
                    previousListener.onAdLoaded();
                }
                Log.d(TAG, "onAdLoaded");
                // Hide ads after some time.
                adView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adView.setVisibility(View.GONE);
                        if (previousListener != null) {
                            previousListener.onAdClosed();
                        }
                    }
                }, AUTO_HIDE_ADS_IN_MS);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Code to be executed when an ad request fails.
                Log.d(TAG, "onAdFailedToLoad: " + adError.toString());
                if (previousListener != null) {
                    previousListener.onAdFailedToLoad(adError);
                }
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                Log.d(TAG, "onAdOpened");
                if (previousListener != null) {
                    previousListener.onAdOpened();
                }
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
                Log.d(TAG, "onAdClicked");
                if (previousListener != null) {
                    previousListener.onAdClicked();
                }
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                Log.d(TAG, "onAdClosed");
                if (previousListener != null) {
                    previousListener.onAdClosed();
                }
            }
        };
    }

    private static boolean showAdMobAds(Context context) {
        long installTime = getFirstInstallTime(context);
        // An unknown install time counts as not eligible, so no ads are shown.
        if (installTime == UNKNOWN_TIME) {
            Log.w(TAG, "Failed to find package install time");
            return false;
        }
        // Elapsed milliseconds, compared with DAYS_TO_NOT_SHOW_ADS_FOR, which is also in
        // milliseconds (180 × 86,400,000 = 15,552,000,000).
        final long daysSinceInstalled = System.currentTimeMillis() - installTime;
        Log.d(TAG, "Days since package installed: " + daysSinceInstalled /
                ONE_DAY_IN_MS);
        if (daysSinceInstalled < DAYS_TO_NOT_SHOW_ADS_FOR) {
            Log.d(TAG, "User too new to show ad");
            return false;
        }
        return true;
    }

    /**
     * Returns UNKNOWN_TIME when the package manager cannot find this app's own package.
     */
    private static long getFirstInstallTime(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return UNKNOWN_TIME;
        }
    }
}
