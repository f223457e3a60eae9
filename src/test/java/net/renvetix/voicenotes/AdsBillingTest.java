/*
 * Robolectric tests of the ad row, the remove-ads purchase and the rate prompt. Each test first
 * sets state that the app reads on launch, such as the install time in the package manager or the
 * rating preferences. It then launches, adds recordings through DatabaseHelper on the background
 * thread and waits for the list to follow. BillingClient's testing hooks stand in for purchases
 * and are reset after every test.
 */
package net.renvetix.voicenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import java.io.File;
import java.time.Duration;

import net.renvetix.voicenotes.controller.RecordingController;
import net.renvetix.voicenotes.database.AppDatabase;
import net.renvetix.voicenotes.database.CategoryEntity;
import net.renvetix.voicenotes.util.DatabaseHelper;
import net.renvetix.voicenotes.util.SharedPreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsBillingTest {
    /**
     * One day in milliseconds, used to move install and first-launch times into the past.
     */
    private static final long DAY_MS = 24L * 3600 * 1000;
    /**
     * Product id of the lifetime ad-free purchase, passed to BillingClient's testing hooks.
     */
    private static final String AD_FREE = "lifetime_adfree_1";
    private final Context mApp = RuntimeEnvironment.getApplication();
    private MainActivity mActivity;
    private RecyclerView mList;

    @After
    public void tearDown() {
        BillingClient.resetForTesting();
    }

    @Test
    public void adRowFromTenRecordingsInACategoryButNoAdForANewInstall() {
        openCategoryWith(9, 179);
        // Nine recordings in the category leave position 0 without an ad.
        assertNull(TestUtil.row(mList, 0).findViewById(R.id.adView));

        // The tenth recording brings in the ad row, so the list grows to 10 recordings plus that
        // row, 11 items.
        addRecordings(1, category());
        TestUtil.waitFor(() -> mList.getAdapter().getItemCount() == 11);
        // Installed under 180 days ago: the ad row hides its ad and button, taking no room.
        TestUtil.waitFor(() -> TestUtil.row(mList, 1).getTop() == 0);
    }

    @Test
    public void removeAdsButtonTurnsAdFreeModeOnOnlyWhenBought() {
        // Installed 181 days ago with 10 recordings, so the ad row shows both its ad and the
        // remove-ads button.
        openCategoryWith(10, 181);
        View adView = TestUtil.row(mList, 0).findViewById(R.id.adView);
        View removeAds = TestUtil.row(mList, 0).findViewById(R.id.disable_ads);
        TestUtil.waitFor(() -> removeAds.getVisibility() == View.VISIBLE);
        // This first click comes with nothing bought, so ad-free mode must stay off.
        removeAds.performClick();
        TestUtil.waitFor(() -> true);
        assertFalse(SharedPreferenceHelper.getAdFreeModeEnabled(mActivity));

        // A purchase completed through the flow turns the mode on at the next click.
        BillingClient.completePurchaseForTesting(AD_FREE);
        removeAds.performClick();
        TestUtil.waitFor(() -> SharedPreferenceHelper.getAdFreeModeEnabled(mActivity));
        // The mode is cleared and the product marked as already owned, so the click must turn the
        // mode on again from the owned item, without a new purchase.
        SharedPreferenceHelper.setAdFreeMode(mActivity, false);
        BillingClient.setOwnedForTesting(AD_FREE);
        removeAds.performClick();
        TestUtil.waitFor(() -> SharedPreferenceHelper.getAdFreeModeEnabled(mActivity));

        // The ad hides itself, and the button with it, 30 s after it loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.GONE, adView.getVisibility());
        assertEquals(View.GONE, removeAds.getVisibility());
        // Leaving and reopening the category builds the list again. With ad-free mode on it holds
        // just the 10 recordings and no ad row.
        mActivity.onBackPressed();
        // On the main list, row 1 is the Work category, just below the categories header.
        TestUtil.row(mList, 1).performClick();
        TestUtil.waitFor(() -> mList.getAdapter().getItemCount() == 10);
        assertNull(TestUtil.row(mList, 0).findViewById(R.id.adView));
    }

    @Test
    public void ratePromptOnlyAboveTenRecordingsAndOnceItsThresholdsPass() {
        mActivity = TestUtil.launch();
        addRecordings(10, null);
        // 10 recordings, even for a long-time user: no dialog.
        assertNull(rateDialogOnLaunch(true));
        addRecordings(1, null);
        // 11 recordings but a new user: the day and launch thresholds still hold the prompt back.
        assertNull(rateDialogOnLaunch(false));
        // 11 recordings, first launch 11 days ago and 9 stored launches: the prompt shows.
        assertTrue(rateDialogOnLaunch(true).isShowing());
    }

    /** Launches the app, as a user of 11 days and 9 launches if longTimeUser, else as a new one. */
    private AlertDialog rateDialogOnLaunch(boolean longTimeUser) {
        // clear() wipes the rating state left by earlier launches in this test, so a new user
        // starts with no first-launch time or launch count.
        SharedPreferences.Editor rating =
                mApp.getSharedPreferences("rate_this_app", 0).edit().clear();
        if (longTimeUser) {
            rating.putLong("first_launch_time", System.currentTimeMillis() - 11 * DAY_MS)
                    .putInt("launch_times", 9);
        }
        rating.commit();
        mActivity = TestUtil.launch();
        // An empty background task used as a barrier, so that work the launch queued on that
        // thread has run before the dialog is read.
        TestUtil.onBackground(() -> null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void openCategoryWith(int recordings, int installedDaysAgo) {
        // Set before launching because the app reads firstInstallTime from the package manager.
        // The int times long product is computed as a long; for 181 days that is now minus
        // 15,638,400,000 ms.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - installedDaysAgo * DAY_MS;
        mActivity = TestUtil.launch();
        mList = mActivity.findViewById(R.id.recordingList);
        TestUtil.onBackground(() -> {
            CategoryEntity work = new CategoryEntity();
            work.categoryName = "Work";
            AppDatabase.getInstance().categoryDao().insertAll(work);
            return null;
        });
        addRecordings(recordings, category());
        // Three items: the categories header, Work and the recordings header, since every
        // recording here sits in Work.
        TestUtil.waitFor(() -> mList.getAdapter().getItemCount() == 3);
        TestUtil.row(mList, 1).performClick();
        // Uses >= because the count includes the ad row once there are ten recordings.
        TestUtil.waitFor(() -> mList.getAdapter().getItemCount() >= recordings);
    }

    private CategoryEntity category() {
        // Read on the background thread; it gives null if no category named Work exists.
        return TestUtil.onBackground(() ->
                AppDatabase.getInstance().categoryDao().getByName("Work"));
    }

    private void addRecordings(int count, CategoryEntity category) {
        File dir = RecordingController.getBaseDirForRecordings(mActivity);
        TestUtil.onBackground(() -> {
            for (int i = 0; i < count; i++) {
                // Each name counts the files already in the folder, so successive files get
                // distinct names, such as note0.wav then note1.wav, even across calls.
                File file = new File(dir, "note" + dir.list().length + ".wav");
                file.createNewFile();
                DatabaseHelper.insertRecordingIntoDatabase(mActivity, file, null, 1000, category,
                        null);
            }
            return null;
        });
    }
}
