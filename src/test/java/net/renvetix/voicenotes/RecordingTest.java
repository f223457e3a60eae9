/*
 * Drives the record button through the shared test helpers and checks what the app leaves behind.
 * It checks four cases: a numbered WAV file with a correct header and a matching database row;
 * recordings that are kept when a hold is cancelled, interrupted by pausing, or followed by a
 * quick second press; no file at all for a tap; and a route to the app settings when permissions
 * are refused. Each test launches its own activity, and the waits poll the main looper so
 * background work and delayed stops can finish.
 */
package net.renvetix.voicenotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import net.renvetix.voicenotes.controller.RecordingController;
import net.renvetix.voicenotes.database.AppDatabase;
import net.renvetix.voicenotes.database.Recording;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    @Test
    public void holdingTheButtonRecordsNumberedWavFilesIntoTheList() throws Exception {
        MainActivity activity = TestUtil.launch();
        // Half a second of a quiet 440 Hz tone: sound, but no speech to name the recording by.
        ByteBuffer tone = ByteBuffer.allocate(16000).order(ByteOrder.LITTLE_ENDIAN);
        // 16000 bytes hold 8000 samples, half a second at 16 kHz. position() is the byte index,
        // twice the sample index n, so the sine's argument is 2π·440·n/16000: a 440 Hz wave with
        // amplitude 3000 out of the 32767 a short allows.
        while (tone.hasRemaining()) {
            tone.putShort((short) (3000 * Math.sin(Math.PI * tone.position() * 440 / 16000)));
        }
        byte[] audio = tone.array();
        // Blocks until the fake microphone has read all 16000 bytes, and registers 16000 / 32 =
        // 500 ms as the file's duration for the metadata retriever.
        TestUtil.pressRecordButton(activity, audio);
        // The release only schedules the stop; the helper's 500 ms of looper time lets it run.
        TestUtil.releaseRecordButton(activity);
        // The first recording without a spoken name is numbered 0.
        TestUtil.waitFor(() -> TestUtil.shows(activity, "Recording_0"));

        File file = new File(RecordingController.getBaseDirForRecordings(activity),
                "Recording_0.wav");
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath()))
                .order(ByteOrder.LITTLE_ENDIAN);
        // Canonical WAV header: the RIFF size at byte 4 counts everything after its own 8 bytes,
        // the sample rate sits at byte 24 and the data size at byte 40.
        assertEquals(wav.capacity() - 8, wav.getInt(4));
        assertEquals(16000, wav.getInt(24));
        assertEquals(audio.length, wav.getInt(40));
        // The 44-byte header is followed by the samples exactly as heard, with no conversion.
        assertArrayEquals(audio, Arrays.copyOfRange(wav.array(), 44, wav.capacity()));
        Recording row = TestUtil.onBackground(() ->
                AppDatabase.getInstance().recordingDao().getByFileName(file.getPath()));
        // 500 is the duration registered during the press, so the row takes it from the retriever.
        assertEquals(500, row.mediaDuration);
        // The row's creation time matches the file's modification time to the millisecond.
        assertEquals(file.lastModified(), row.creationTime);

        // Leaving the app while holding the button ends the next recording.
        TestUtil.pressRecordButton(activity, audio);
        // The release reaches an activity that is already paused, and the resume comes only after
        // it.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        TestUtil.releaseRecordButton(activity);
        instrumentation.callActivityOnResume(activity);
        TestUtil.waitFor(() -> TestUtil.shows(activity, "Recording_1"));
        // The same length as the first file means the second holds all 8000 samples and a
        // completed header, since the fake microphone gives nothing after its audio.
        assertEquals(file.length(), new File(file.getParent(), "Recording_1.wav").length());
    }

    @Test
    public void cancelledHoldAndQuickSecondPressKeepTheirRecordings() {
        MainActivity activity = TestUtil.launch();
        RecordingListAdapter adapter = TestUtil.adapter(activity);
        // A parent view takes over the gesture.
        TestUtil.pressRecordButton(activity, new byte[32000]);
        // ACTION_CANCEL replaces ACTION_UP here, and the 500 ms idle lets the delayed stop run
        // just as it does after a release.
        TestUtil.touchRecordButton(activity, MotionEvent.ACTION_CANCEL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestUtil.waitFor(() -> adapter.getNumRecordings() == 1);

        // Pressed again before the stop for the release is due.
        TestUtil.pressRecordButton(activity, new byte[32000]);
        TestUtil.touchRecordButton(activity, MotionEvent.ACTION_UP);
        // This press comes before any looper time passes, so the stop scheduled by the previous
        // release is still pending. Three rows in all mean nothing was lost: one from the cancel
        // and two from here.
        TestUtil.pressRecordButton(activity, new byte[32000]);
        TestUtil.releaseRecordButton(activity);
        TestUtil.waitFor(() -> adapter.getNumRecordings() == 3);
    }

    @Test
    public void tapLeavesNoRecordingAndAsksToHoldLonger() {
        MainActivity activity = TestUtil.launch();
        // With no audio the helper returns at once, so the immediate release makes this a tap.
        TestUtil.pressRecordButton(activity, new byte[0]);
        TestUtil.releaseRecordButton(activity);
        TestUtil.waitForToast(activity.getString(R.string.hold_record_button_longer_suggestion));
        // The recordings directory stays empty after a tap.
        assertEquals(0, RecordingController.getBaseDirForRecordings(activity).list().length);
    }

    @Test
    public void deniedPermissionsOpenTheAppSettings() {
        // Unlike TestUtil.launch, no permissions are granted, so the press triggers the request.
        TestUtil.forgetSingletons();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestUtil.pressRecordButton(activity, new byte[0]);
        shadowOf(activity).getNextStartedActivity(); // The system's permission dialog.
        ShadowActivity.PermissionsRequest request =
                shadowOf(activity).getLastRequestedPermission();
        // Microphone and fine location are asked for together in one request, in this order.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        int denied = PackageManager.PERMISSION_DENIED;
        // The result is fed back by hand with both permissions denied, as when the user refuses
        // them.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {denied, denied});
        TestUtil.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        // Runs the click's work so the settings activity has started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI names this app's package, so the settings screen opens on this app's
        // details.
        assertEquals("package:net.renvetix.voicenotes", intent.getDataString());
    }
}
