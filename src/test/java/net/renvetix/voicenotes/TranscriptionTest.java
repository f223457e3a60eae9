/*
 * Plays a spoken phrase into the fake microphone and checks how the app names a recording from its
 * transcription and then offers, in a snackbar, a category for it. Without a recognition service
 * the offline transcription is used. With one installed, the recognizer's results are delivered by
 * hand after release and replace it. Accepting the suggestion either creates a new category or
 * reuses an existing one, and files the recording there.
 */
package net.renvetix.voicenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.renvetix.voicenotes.database.AppDatabase;
import net.renvetix.voicenotes.database.CategoryEntity;
import net.renvetix.voicenotes.database.Recording;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class TranscriptionTest {
    /** "buy milk" said by Debian's flite (voice rms), 16 kHz mono 16-bit, without its header. */
    private static byte[] spokenBuyMilk() throws Exception {
        // The 44-byte WAV header is dropped so only raw samples reach the microphone, as
        // pressRecordButton expects.
        byte[] wav = TranscriptionTest.class.getResourceAsStream("buy_milk.wav").readAllBytes();
        return Arrays.copyOfRange(wav, 44, wav.length);
    }

    private static Recording recordingNamed(String name) throws Exception {
        return TestUtil.onBackground(() ->
                AppDatabase.getInstance().recordingDao().getByRecordingName(name));
    }

    /**
     * Clicks the snackbar's action, then waits until no view on screen shows the name any more.
     */
    private static void acceptSuggestion(MainActivity activity, String name) {
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        TestUtil.waitFor(() -> !TestUtil.shows(activity, name));
    }

    @Test
    public void offlineTranscriptionNamesTheRecordingAndItsSuggestionFilesIt() throws Exception {
        // No recognition service is installed here, so the name comes from the offline
        // transcription.
        MainActivity activity = TestUtil.launch();
        TestUtil.pressRecordButton(activity, spokenBuyMilk());
        TestUtil.releaseRecordButton(activity);
        TestUtil.waitFor(() -> TestUtil.shows(activity,
                "Create the category Shopping and move the recording there?"));
        // The name is the transcription with its first letter capitalised.
        assertTrue(TestUtil.shows(activity, "Buy milk"));
        Recording recording = recordingNamed("Buy milk");
        // The offline transcription yields a single alternative.
        assertEquals(List.of("buy milk"), recording.alternativeTranscriptions);

        acceptSuggestion(activity, "Buy milk");
        CategoryEntity shopping = TestUtil.onBackground(() ->
                AppDatabase.getInstance().categoryDao().getByName("Shopping"));
        // category is a boxed integer; the cast unboxes it for comparison with the uid.
        assertEquals(shopping.uid, (int) recordingNamed("Buy milk").category);
    }

    @Test
    public void onlineResultsWinOverOfflineAndTheSuggestionReusesItsCategory() throws Exception {
        // Registered before launch so the app finds a recognition service.
        TestUtil.installSpeechRecognizer();
        MainActivity activity = TestUtil.launch();
        CategoryEntity todo = new CategoryEntity();
        todo.categoryName = "TODO";
        TestUtil.onBackground(() -> {
            AppDatabase.getInstance().categoryDao().insertAll(todo);
            return null;
        });
        AudioManager audioManager = activity.getSystemService(AudioManager.class);
        // Volume 5 lets the test see the app mute music while recording and restore it afterwards.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        TestUtil.pressRecordButton(activity, spokenBuyMilk());
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        SpeechRecognizer speechRecognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Defaulting to 1 makes a missing extra fail as well: the app must ask for several
        // alternatives.
        assertTrue(shadowOf(speechRecognizer).getLastRecognizerIntent()
                .getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1) > 1);
        TestUtil.releaseRecordButton(activity);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(List.of("call mom", "call tom")));
        // Results arrive after release; the audio says "buy milk", yet these results replace the
        // offline one.
        shadowOf(speechRecognizer).triggerOnResults(results);
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        TestUtil.waitFor(() -> TestUtil.shows(activity, "Move the recording to TODO?"));
        // Both alternatives are kept in order, and the first one names the recording.
        assertEquals(List.of("call mom", "call tom"),
                recordingNamed("Call mom").alternativeTranscriptions);
        acceptSuggestion(activity, "Call mom");
        List<CategoryEntity> categories =
                TestUtil.onBackground(() -> AppDatabase.getInstance().categoryDao().getAll());
        assertEquals(1, categories.size());
        assertEquals(categories.get(0).uid, (int) recordingNamed("Call mom").category);
    }
}
