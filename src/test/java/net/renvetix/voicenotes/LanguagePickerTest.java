/*
 * Robolectric tests of the toolbar's speech-recognition language item, using a fake recognizer
 * that answers the language-details broadcast. launch registers a resolver entry for
 * ACTION_WEB_SEARCH whose metadata names LanguageDetailsReceiver, registers an instance of that
 * receiver, and waits for the home screen. pick then opens the picker dialog, reads its rows and
 * taps one. The tests check that the item appears only once an answer with languages has come, and
 * what the picker shows. They also check the stored preferred and recent codes and the
 * EXTRA_LANGUAGE given to the next recognizer intent. The static sLateAnswer connects the receiver
 * to the test that delivers its answer late.
 */
package net.renvetix.voicenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import net.renvetix.voicenotes.util.SharedPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LanguagePickerTest {
    /**
     * The recognizer's answer to the language-details broadcast; none without languages. A late
     * one is held back until the test finishes {@link #sLateAnswer}.
     */
    public static class LanguageDetailsReceiver extends BroadcastReceiver {
        /**
         * Codes returned as EXTRA_SUPPORTED_LANGUAGES; an empty list makes the receiver answer
         * with no languages at all.
         */
        private final ArrayList<String> mLanguages;
        private final boolean mLate;

        LanguageDetailsReceiver(ArrayList<String> languages, boolean late) {
            mLanguages = languages;
            mLate = late;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // With no languages the result extras never get the key, which is the case
            // languageItemIsHiddenWithoutAnAnswer relies on.
            if (!mLanguages.isEmpty()) {
                getResultExtras(true).putStringArrayList(
                        RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, mLanguages);
            }
            if (mLate) {
                // goAsync keeps the ordered broadcast open, so the app gets no result until the
                // test calls finish on sLateAnswer.
                sLateAnswer = goAsync();
            }
        }
    }

    /**
     * Static because the test has no other handle on the receiver instance that launch creates; it
     * is set only when that receiver was built with late true.
     */
    private static BroadcastReceiver.PendingResult sLateAnswer;

    private static MainActivity launch(String... languages) {
        return launch(false, languages);
    }

    /** Starts the app on a device whose speech recognizer names these languages. */
    private static MainActivity launch(boolean late, String... languages) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo voiceSearch = new ResolveInfo();
        voiceSearch.activityInfo = new ActivityInfo();
        voiceSearch.activityInfo.packageName = "com.example.recognizer";
        // The app looks up the details receiver through this metadata entry under
        // DETAILS_META_DATA.
        voiceSearch.activityInfo.metaData = new Bundle();
        voiceSearch.activityInfo.metaData.putString(RecognizerIntent.DETAILS_META_DATA,
                LanguageDetailsReceiver.class.getName());
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognizerIntent.ACTION_WEB_SEARCH), voiceSearch);
        // List.of is immutable and putStringArrayList needs an ArrayList, so the codes are copied
        // into one.
        app.registerReceiver(new LanguageDetailsReceiver(new ArrayList<>(List.of(languages)), late),
                new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
        TestUtil.installSpeechRecognizer();
        MainActivity activity = TestUtil.launch();
        // The menu is prepared again once the recordings list has loaded.
        TestUtil.waitFor(() -> activity.findViewById(R.id.recordingList_empty_state).isShown()
                && languageItem(activity) != null);
        // Returns once the empty list shows and the item exists; whether the item is visible is
        // left to each test.
        return activity;
    }

    private static MenuItem languageItem(MainActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_pick_speech_recognition_language);
    }

    /** Opens the language picker from the menu, taps a row and returns the rows it showed. */
    private static List<String> pick(MainActivity activity, int position) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.action_pick_speech_recognition_language, 0);
        // Runs the work the menu action posted, so the dialog exists before getLatestDialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The picker's ListView is the first child of the dialog's custom view container.
        ListView list = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add((String) list.getItemAtPosition(i));
        }
        // A fresh row view is built for the tap because performItemClick needs a view for that
        // position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return rows;
    }

    @Test
    public void pickedLanguageIsUsedByTheNextListening() {
        MainActivity activity = launch("en-US", "fr-FR", "de-DE");
        TestUtil.waitFor(() -> languageItem(activity).isVisible());
        // On the first opening the rows are the display names in the order the recognizer gave
        // them, so position 1 is French.
        assertEquals(List.of("English (United States)", "French (France)", "German (Germany)"),
                pick(activity, 1));
        assertEquals("fr-FR", SharedPreferenceHelper.getPreferredLanguageCode(activity));
        assertEquals("Speech recognition language set to French (France) (fr-FR)",
                ShadowToast.getTextOfLatestToast());
        // Once a language is chosen the list starts with it marked current, then a blank row, then
        // every language: 0 current, 1 blank, 2 English, 3 French, 4 German, so position 4 picks
        // de-DE.
        assertEquals(List.of("French (France) (current)", "", "English (United States)",
                "French (France)", "German (Germany)"), pick(activity, 4));
        // Recent codes come most recent first: German, then the earlier French.
        assertEquals(List.of("de-DE", "fr-FR"),
                SharedPreferenceHelper.getRecentlyUsedLanguageCodes(activity));

        TestUtil.pressRecordButton(activity, new byte[0]);
        // The next listening uses the language picked last, not the first one.
        assertEquals("de-DE", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                .getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        TestUtil.releaseRecordButton(activity);
        TestUtil.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Hold"));
    }

    @Test
    public void languageItemShowsWhenTheAnswerArrivesAfterTheList() {
        MainActivity activity = launch(true, "en-US", "fr-FR");
        // The list has loaded and the item exists, but it stays hidden while the answer is held
        // back.
        assertFalse(languageItem(activity).isVisible());
        sLateAnswer.finish();
        // Idling delivers the finished broadcast's result to the app on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(languageItem(activity).isVisible());
        pick(activity, 1);
        assertEquals("fr-FR", SharedPreferenceHelper.getPreferredLanguageCode(activity));
    }

    @Test
    public void languageItemIsHiddenWithoutAnAnswer() {
        // With no languages the receiver adds no extras, so the item never becomes visible.
        assertFalse(languageItem(launch()).isVisible());
    }
}
