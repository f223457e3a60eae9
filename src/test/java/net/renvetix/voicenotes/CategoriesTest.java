/*
 * Robolectric tests for categories on the main list, driven through TestUtil helpers for
 * launching, dialogs and waiting. The list starts with a categories header, then one row per
 * category, then the recordings header and the recordings, which the small helpers here read by
 * position. Two tests recreate the activity through its controller, to check that an open category
 * and a rename still being saved survive it.
 */
package net.renvetix.voicenotes;

import static net.renvetix.voicenotes.TestUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.os.ConditionVariable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.util.concurrent.FutureTask;

import net.renvetix.voicenotes.database.AppDatabase;
import net.renvetix.voicenotes.util.BackgroundHelper;
import net.renvetix.voicenotes.view.AddNewCategoryDialogFragment;
import net.renvetix.voicenotes.view.AlertDialogFragment;
import net.renvetix.voicenotes.view.CategoryViewContextDialogFragment;
import net.renvetix.voicenotes.view.RenameCategoryDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Creates, opens, renames, copies and deletes categories, and comes back to the open one. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
    private MainActivity mActivity;

    /**
     * The view must exist in that row and be a TextView.
     */
    private String text(int position, int viewId) {
        return ((TextView) row(mActivity, position).findViewById(viewId)).getText().toString();
    }

    private TextView emptyState() {
        return mActivity.findViewById(R.id.recordingList_empty_state);
    }

    /**
     * Reads the toolbar item that the tests expect to show on the main list and to hide inside a
     * category.
     */
    private boolean createOffered() {
        Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.action_create_category).isVisible();
    }

    private String title() {
        return mActivity.getTitle().toString();
    }

    /** Long-presses the first category and picks the action. */
    private void act(int action) {
        // Row 1 is the first category because row 0 is the categories header.
        row(mActivity, 1).performLongClick();
        pick(dialog(mActivity, CategoryViewContextDialogFragment.class),
                mActivity.getString(action));
    }

    @Test
    public void createShowsCategoriesWithCountsAndRefusesEmptyAndTakenNames() {
        mActivity = launch();
        // A fresh install shows the empty-state text before anything is added.
        waitFor(() -> emptyState().getVisibility() == View.VISIBLE);
        addCategory(mActivity, "Work");
        addCategory(mActivity, "Home");
        // Two categories give four rows: the header, Work, Home and the recordings header.
        waitFor(() -> adapter(mActivity).getItemCount() == 4);
        assertEquals(View.GONE, emptyState().getVisibility());
        assertEquals("Categories", text(0, R.id.header_title));
        assertEquals("Work", text(1, R.id.category_name));
        assertEquals("Home", text(2, R.id.category_name));
        // The counts arrive later than the names, so the test waits for them.
        waitFor(() -> text(2, R.id.category_recordings_count).equals("0"));
        // No recordings yet, so their header is hidden.
        assertEquals(View.GONE, row(mActivity, 3).getVisibility());

        shadowOf(mActivity).clickMenuItem(R.id.action_create_category);
        AlertDialog dialog = dialog(mActivity, AddNewCategoryDialogFragment.class);
        // Both refusals show the given error and add nothing, so the count stays at four.
        enterRefused(dialog, "Work", "A category named Work already exists");
        enterRefused(dialog, "", "The category name can't be empty");
        assertEquals(4, adapter(mActivity).getItemCount());
    }

    @Test
    public void openRecordBackAndRestoreAfterRecreate() {
        // The controller is kept so the test can recreate the activity later.
        ActivityController<MainActivity> controller = launchController();
        mActivity = controller.get();
        addCategory(mActivity, "Work");
        recordRow(mActivity);
        // With one category, position 2 holds the recordings header.
        assertEquals("Recordings", text(2, R.id.header_title));

        row(mActivity, 1).performClick();
        // Opening a category puts its name and count in the title, shows its own empty text and
        // the up arrow, and hides the create action.
        waitFor(() -> title().equals("Work (0 recordings)"));
        assertEquals("No recordings in this category", emptyState().getText().toString());
        assertEquals(View.VISIBLE, emptyState().getVisibility());
        assertTrue((mActivity.getSupportActionBar().getDisplayOptions()
                & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertFalse(createOffered());
        // Recording while Work is open files the recording there, and the count in the title
        // follows.
        recordRow(mActivity);
        waitFor(() -> title().equals("Work (1 recordings)"));

        // After recreate, the adapter must come back inside Work with the same title instead of
        // falling back to the main list.
        mActivity = controller.recreate().get();
        waitFor(() -> adapter(mActivity).isInsideCategory()
                && title().equals("Work (1 recordings)"));

        mActivity.onBackPressed();
        // Back leads to the main list, which holds the one recording made there before Work was
        // opened, while Work's row counts the other.
        waitFor(() -> title().equals("Voice Notes")
                && adapter(mActivity).getNumRecordings() == 1);
        assertTrue(createOffered());
        waitFor(() -> text(1, R.id.category_recordings_count).equals("1"));
    }

    @Test
    public void renameRefusesEmptyAndTakenNamesThenRenamesAndCopies() {
        ActivityController<MainActivity> controller = launchController();
        mActivity = controller.get();
        addCategory(mActivity, "Work");
        addCategory(mActivity, "Home");
        act(R.string.rename_action);
        AlertDialog dialog = dialog(mActivity, RenameCategoryDialogFragment.class);
        enterRefused(dialog, "", "The category name can't be empty");
        // A name that is empty or used by another category is refused, while keeping the
        // category's own name, Work, is accepted and just closes the dialog.
        enterRefused(dialog, "Home", "A category named Home already exists");
        enter(dialog, "Work");
        waitFor(() -> !dialog.isShowing());

        act(R.string.rename_action);
        enter(dialog(mActivity, RenameCategoryDialogFragment.class), "Office");
        waitForToast("Category renamed to Office");
        waitFor(() -> text(1, R.id.category_name).equals("Office"));

        // Copy puts the category name on the clipboard and confirms with a toast.
        act(R.string.copy_category_title);
        waitForToast("Copied \"Office\"");
        assertEquals("Office", mActivity.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());

        // The screen is recreated while a new name is saved.
        act(R.string.rename_action);
        // While the background thread is held, the save stays pending across recreate; after
        // busy.open() it must still reach the database.
        ConditionVariable busy = holdBackgroundThread();
        enter(dialog(mActivity, RenameCategoryDialogFragment.class), "Home office");
        controller.recreate();
        busy.open();
        // The name saved while the screen was rebuilt is found, so the write outlives the activity
        // that started it.
        assertNotNull(onBackground(() ->
                AppDatabase.getInstance().categoryDao().getByName("Home office")));
    }

    @Test
    public void deleteRemovesCategoryWithItsRecordingsAndFiles() throws Exception {
        mActivity = launch();
        addCategory(mActivity, "Work");
        row(mActivity, 1).performClick();
        // Recorded with Work open, so both the recording and its file belong to Work.
        File file = recordRow(mActivity);
        mActivity.onBackPressed();

        act(R.string.delete_action);
        dialog(mActivity, AlertDialogFragment.class)
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast names the category and how many recordings went with it.
        waitForToast("Deleted the category Work and its 1 recordings");
        waitFor(() -> emptyState().getVisibility() == View.VISIBLE);
        // Only two rows remain, down from three while Work existed, and the empty state is back.
        assertEquals(2, adapter(mActivity).getItemCount());
        assertFalse(file.exists());
        // The count is read on the app's background handler, and get() blocks the test until that
        // task has run.
        FutureTask<Integer> count = new FutureTask<>(
                () -> AppDatabase.getInstance().recordingDao().getRecordingCount());
        BackgroundHelper.getBackgroundHandler().post(count);
        assertEquals(0, (int) count.get());
    }
}
