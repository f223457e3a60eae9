/*
 * Tests playback of a recording row and each action in its long-press menu: opening the location,
 * renaming, moving, deleting, sharing, and choosing, copying or writing a transcription. The tests
 * also cover dialogs that survive the screen being recreated. The controller, activity and adapter
 * are shared fields, and recreated must be called after each recreate so they point at the new
 * activity. recordingRow finds the first recording row after the category rows, menu long-presses
 * it, and act taps an action by its label. holdBackgroundThread keeps the app's background work
 * waiting until the UI has reached a chosen point.
 */
package net.renvetix.voicenotes;

import static net.renvetix.voicenotes.TestUtil.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.ConditionVariable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import net.renvetix.voicenotes.database.AppDatabase;
import net.renvetix.voicenotes.database.Recording;
import net.renvetix.voicenotes.util.BackgroundHelper;
import net.renvetix.voicenotes.util.GeocoderHelper;
import net.renvetix.voicenotes.view.AlertDialogFragment;
import net.renvetix.voicenotes.view.AudioRecorderHelper;
import net.renvetix.voicenotes.view.ChooseTranscriptionForRecordingDialogFragment;
import net.renvetix.voicenotes.view.EditTranscriptionForRecordingDialogFragment;
import net.renvetix.voicenotes.view.MoveRecordingDialogFragment;
import net.renvetix.voicenotes.view.RecordingViewContextDialogFragment;
import net.renvetix.voicenotes.view.RenameRecordingDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Plays recordings and runs every action of a recording's long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class RecordingActionsTest {
    /**
     * Kept so tests can recreate the activity.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private RecordingListAdapter mAdapter;

    @Before
    public void setUp() {
        mController = launchController();
        recreated();
    }

    /**
     * Without this call after a recreate, the fields would still point at the destroyed activity
     * and its adapter.
     */
    private void recreated() {
        mActivity = mController.get();
        mAdapter = adapter(mActivity);
    }

    private View recordingRow() {
        // Category rows come before recordings, so item count minus recording count is the first
        // recording's position; for example 3 items and 1 recording give position 2.
        return row(mActivity, mAdapter.getItemCount() - mAdapter.getNumRecordings());
    }

    private String text(int viewId) {
        return ((TextView) recordingRow().findViewById(viewId)).getText().toString();
    }

    private String name() {
        // Item 0 is the recording shown in recordingRow's row.
        return mAdapter.getItems().get(0).getRecordingName();
    }

    private AlertDialog menu() {
        recordingRow().findViewById(R.id.recording_row).performLongClick();
        // Returns the AlertDialog shown by the given fragment class.
        return dialog(mActivity, RecordingViewContextDialogFragment.class);
    }

    private void act(int action) {
        pick(menu(), mActivity.getString(action));
    }

    @Test
    public void rowShowsRecordingAndPlaysUntilPausedOrBack() {
        // Every media source reports 2000 ms, which the row shows as 00:02.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        recordRow(mActivity);
        assertEquals("1. ", text(R.id.recording_list_number));
        assertTrue(text(R.id.recording_name).startsWith("Recording_"));
        assertEquals("00:02", text(R.id.recording_duration));
        assertFalse(text(R.id.recording_creation_time).isEmpty());
        assertEquals(View.GONE, recordingRow().findViewById(R.id.recording_transcription)
                .getVisibility());
        // The location text fills in asynchronously, so it is waited for rather than read at once.
        waitFor(() -> text(R.id.recording_location_as_text).equals("Location unknown"));

        View pause = recordingRow().findViewById(R.id.recording_pause_button);
        // A tap starts playback and shows the pause button.
        recordingRow().findViewById(R.id.recording_row).performClick();
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertTrue(AudioRecorderHelper.get().isAudioPlaying());
        pause.performClick();
        assertEquals(View.GONE, pause.getVisibility());
        assertFalse(AudioRecorderHelper.get().isAudioPlaying());

        recordingRow().findViewById(R.id.recording_row).performClick();
        // Back while playing stops playback instead of finishing the activity.
        mActivity.onBackPressed();
        assertEquals(View.GONE, pause.getVisibility());
        assertFalse(AudioRecorderHelper.get().isAudioPlaying());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void placeIsShownAndOpensInMaps() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(2.25);
        // The fix and the geocoder answer are set before recording so the new recording takes them
        // up.
        shadowOf(mActivity.getSystemService(LocationManager.class)).simulateLocation(fix);
        Address place = new Address(Locale.ROOT);
        place.setAddressLine(0, "1 Main Street");
        shadowOf(GeocoderHelper.getGeocoder(mActivity))
                .setFromLocation(Collections.singletonList(place));
        TestUtil.installMapsApp();

        recordRow(mActivity);
        waitFor(() -> text(R.id.recording_location_as_text).equals("1 Main Street"));
        act(R.string.open_location);
        assertEquals("geo:48.500000,2.250000?q=48.500000,2.250000",
                shadowOf(mActivity).getNextStartedActivity().getDataString());
    }

    @Test
    public void renameUpdatesRowInPlace() {
        addCategory(mActivity, "Work");
        recordRow(mActivity);
        // Taken so the test can check that renaming changes no row count.
        int count = mAdapter.getItemCount();
        act(R.string.rename_action);
        AlertDialog dialog = dialog(mActivity, RenameRecordingDialogFragment.class);
        enter(dialog, "Shopping list");
        waitForToast("Renamed to Shopping list");
        // Passes only once the dialog has closed and the stored name has changed.
        waitFor(() -> !dialog.isShowing() && name().equals("Shopping list"));
        assertEquals("Shopping list", text(R.id.recording_name));
        assertEquals(count, mAdapter.getItemCount());
    }

    @Test
    public void renameRefusesEmptyAndTakenNamesAndClosesWhenUnchanged() {
        recordRow(mActivity);
        recordRow(mActivity);
        // Item 1 is the second recording, whose name the first one's rename must refuse.
        String taken = mAdapter.getItems().get(1).getRecordingName();
        act(R.string.rename_action);
        AlertDialog dialog = dialog(mActivity, RenameRecordingDialogFragment.class);
        // Refused input keeps the dialog open and shows the given message.
        enterRefused(dialog, "", "The name can't be empty");
        enterRefused(dialog, taken, "A recording named " + taken + " already exists");
        // Entering the current name closes the dialog without any change.
        enter(dialog, name());
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void moveWithoutCategoryIsRefused() {
        recordRow(mActivity);
        // The app's background thread answers only after the menu has closed.
        ConditionVariable busy = holdBackgroundThread();
        act(R.string.move_action);
        busy.open();
        waitForToast("Create a category first");
    }

    @Test
    public void moveTakesRecordingIntoCategory() {
        addCategory(mActivity, "Work");
        recordRow(mActivity);
        String name = name();
        // Each time the app's background thread answers only after the dialog has closed or shown.
        ConditionVariable busy = holdBackgroundThread();
        act(R.string.move_action);
        busy.open();
        busy = holdBackgroundThread();
        AlertDialog move = dialog(mActivity, MoveRecordingDialogFragment.class);
        busy.open();
        // The category list fills in from the background thread, so the test waits for its
        // adapter.
        waitFor(() -> ((ListView) find(move.getWindow().getDecorView(), ListView.class))
                .getAdapter() != null);
        busy = holdBackgroundThread();
        pick(move, "Work");
        busy.open();
        waitForToast("Moved " + name + " to Work");
        // The recording leaves the top-level list, and the Work category row at position 1 counts
        // it.
        waitFor(() -> mAdapter.getNumRecordings() == 0);
        waitFor(() -> ((TextView) row(mActivity, 1).findViewById(R.id.category_recordings_count))
                .getText().toString().equals("1"));
    }

    @Test
    public void deleteAsksFirst() {
        File file = recordRow(mActivity);
        act(R.string.delete_action);
        AlertDialog confirm = dialog(mActivity, AlertDialogFragment.class);
        // Cancelling keeps both the file and the row.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !confirm.isShowing());
        assertTrue(file.exists());
        assertEquals(1, mAdapter.getNumRecordings());

        String name = name();
        act(R.string.delete_action);
        // Confirming removes the row and deletes the file.
        dialog(mActivity, AlertDialogFragment.class)
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Deleted " + name);
        waitFor(() -> mAdapter.getNumRecordings() == 0);
        assertFalse(file.exists());
    }

    @Test
    public void shareAudioSendsFileThroughFileProvider() {
        File file = recordRow(mActivity);
        AlertDialog menu = menu();
        // No location and no alternatives: move, rename, copy, share, delete.
        assertEquals(5, find(menu.getWindow().getDecorView(), ListView.class).getCount());
        pick(menu, mActivity.getString(R.string.share_audio));
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent is wrapped in the chooser as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI under the file provider's authority and recordings path, not
        // a file path.
        assertEquals("content://com.example.voicenotes.fileprovider/recordings/" + file.getName(),
                stream.toString());
    }

    /** Records a row transcribed as "buy milk", with "by milk" as its alternative. */
    private int recordTranscribedRow() {
        recordRow(mActivity);
        int id = mAdapter.getItems().get(0).getRecordingId();
        // The transcription is written directly to the database on the app's background thread,
        // and the row picks it up from there.
        BackgroundHelper.getBackgroundHandler().post(() -> {
            Recording recording = AppDatabase.getInstance().recordingDao().getById(id);
            recording.transcribedText = "buy milk";
            // The alternatives include the current text, so the choose dialog lists both plus a
            // write-your-own row, 3 rows in all.
            recording.alternativeTranscriptions = Arrays.asList("buy milk", "by milk");
            AppDatabase.getInstance().recordingDao().update(recording);
        });
        // The row shows the transcription in quotes.
        waitFor(() -> text(R.id.recording_transcription).equals("\"buy milk\""));
        return id;
    }

    @Test
    public void alternativeIsChosenCopiedOrWrittenOver() {
        recordTranscribedRow();

        act(R.string.choose_alternative_transcription);
        pick(dialog(mActivity, ChooseTranscriptionForRecordingDialogFragment.class), "by milk");
        waitFor(() -> text(R.id.recording_transcription).equals("\"by milk\""));
        act(R.string.copy_transcription);
        waitForToast("Copied \"by milk\"");
        assertEquals("by milk", mActivity.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());

        act(R.string.choose_alternative_transcription);
        pick(dialog(mActivity, ChooseTranscriptionForRecordingDialogFragment.class),
                mActivity.getString(R.string.write_your_own));
        AlertDialog edit = dialog(mActivity, EditTranscriptionForRecordingDialogFragment.class);
        // With the box checked, the text entered also becomes the name, starting with a capital
        // letter.
        find(edit.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        enter(edit, "call the plumber tomorrow");
        waitFor(() -> !edit.isShowing() && name().equals("Call the plumber tomorrow"));
        assertEquals("Call the plumber tomorrow", text(R.id.recording_name));
        assertEquals("\"call the plumber tomorrow\"", text(R.id.recording_transcription));
    }

    /** Enters the text in the dialog; the screen is recreated before the app saves it. */
    private void enterWhileRecreated(Class<?> type, String text) {
        // Holding the thread keeps the save queued while the activity is recreated, so the save
        // runs only after the new screen exists.
        ConditionVariable busy = holdBackgroundThread();
        enter(dialog(mActivity, type), text);
        mController.recreate();
        recreated();
        busy.open();
    }

    @Test
    public void dialogsSaveAndShowTheirListOnceWhenTheScreenIsRecreated() {
        int id = recordTranscribedRow();
        act(R.string.rename_action);
        enterWhileRecreated(RenameRecordingDialogFragment.class, "Shopping list");
        // The rename was saved even though the screen was recreated before the save ran.
        assertEquals("Shopping list", onBackground(() ->
                AppDatabase.getInstance().recordingDao().getById(id).name));
        // The rename dialog is restored with the new screen, so it is closed with cancel.
        dialog(mActivity, RenameRecordingDialogFragment.class)
                .getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        act(R.string.choose_alternative_transcription);
        dialog(mActivity, ChooseTranscriptionForRecordingDialogFragment.class);
        // Recreating while the choose dialog is open must not duplicate its rows, which stay at 3.
        mController.recreate();
        recreated();
        AlertDialog choose = dialog(mActivity, ChooseTranscriptionForRecordingDialogFragment.class);
        assertEquals(3, find(choose.getWindow().getDecorView(), ListView.class).getCount());
        pick(choose, mActivity.getString(R.string.write_your_own));
        enterWhileRecreated(EditTranscriptionForRecordingDialogFragment.class, "call home");
        assertEquals("call home", onBackground(() ->
                AppDatabase.getInstance().recordingDao().getById(id).transcribedText));
    }
}
