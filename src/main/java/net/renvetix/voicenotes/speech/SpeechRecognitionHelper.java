/*
 * Live speech recognition alongside a recording, through the platform SpeechRecognizer, with one
 * shared instance. startListening replaces any previous recognizer, clears the last results, mutes
 * audio and starts. The listener stores the results and unmutes on results or on error, and
 * stopListening unmutes as well. Separately, the constructor asks once for the supported languages
 * through an ordered broadcast, whose answer later fills the pair that getSupportedLanguages
 * returns.
 */
package net.renvetix.voicenotes.speech;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.renvetix.voicenotes.util.AudioHelper;
import net.renvetix.voicenotes.util.SharedPreferenceHelper;

/**
 * Runs the device speech recognizer while a recording is made and keeps its last results. The
 * music and notification streams stay muted while it listens.
 */
public class SpeechRecognitionHelper {
    private static final String TAG = "SpeechRecognitionHelper";
    /**
     * Upper bound passed as EXTRA_MAX_RESULTS; the recognizer may return fewer alternatives.
     */
    private static final int MAX_RESULTS = 5;

    private static SpeechRecognitionHelper sSingleton;

    private final Context mContext;
    private SpeechRecognizer mSpeechRecognizer;
    /**
     * volatile so that a read from any thread sees the latest list assigned by startListening or
     * onResults. The field is always replaced, never modified in place.
     */
    private volatile List<String> mLastTexts = new ArrayList<>();
    /**
     * Replaced as a whole once the recognizer answers. The first list holds the codes and the
     * second holds the display name at the same index.
     */
    private Pair<ArrayList<String>, ArrayList<String>> mSupportedLanguages =
            new Pair<>(new ArrayList<>(), new ArrayList<>());

    private final RecognitionListener mRecognitionListener = new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(int error) {
            Log.w(TAG, "onError/" + error);
            // An error produces no texts, so mLastTexts stays the empty list that startListening
            // set.
            AudioHelper.getInstance(mContext).unmuteAudio();
        }

        @Override
        public void onResults(Bundle results) {
            ArrayList<String> texts =
                    results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            Log.d(TAG, "onResults/" + texts);
            // A result bundle without the recognition list keeps the earlier value, which is the
            // empty list set when listening began.
            if (texts != null) {
                mLastTexts = texts;
            }
            AudioHelper.getInstance(mContext).unmuteAudio();
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    };

    /**
     * Synchronized so that concurrent first calls create only one instance. The first caller's
     * context is the one whose menu is refreshed when the languages arrive; later callers'
     * contexts are ignored here.
     */
    public static synchronized SpeechRecognitionHelper getSingleton(Context context) {
        if (sSingleton == null) {
            sSingleton = new SpeechRecognitionHelper(context);
        }
        return sSingleton;
    }

    private SpeechRecognitionHelper(Context asker) {
        // The field holds only the application context, while the asker itself is captured just by
        // the one-shot receiver below.
        mContext = asker.getApplicationContext();
        // Asks the recognizer for its languages once; the answer arrives later on the main thread
        // and prepares the asking activity's menu again, so that its language item shows.
        Intent detailsIntent = RecognizerIntent.getVoiceDetailsIntent(mContext);
        // getVoiceDetailsIntent gives null when no recognizer offers language details; the
        // languages then stay as two empty lists.
        if (detailsIntent == null) {
            return;
        }
        mContext.sendOrderedBroadcast(detailsIntent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The recognizer answers in the ordered broadcast's result extras, not in the
                // intent. Passing true creates an empty bundle if none was set, so only a missing
                // list returns early.
                ArrayList<String> codes = getResultExtras(true)
                        .getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                if (codes == null) {
                    return;
                }
                ArrayList<String> names = new ArrayList<>();
                for (String code : codes) {
                    // For example, "en-US" becomes "English (United States)" when the default
                    // locale is English.
                    names.add(Locale.forLanguageTag(code).getDisplayName());
                }
                mSupportedLanguages = new Pair<>(codes, names);
                if (asker instanceof Activity) {
                    ((Activity) asker).invalidateOptionsMenu();
                }
            }
        }, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Returns false when no speech recognizer is available. Must be called on the main thread.
     */
    public boolean startListening(Context context) {
        // Checked first so that nothing is cleared, muted or replaced when listening cannot begin.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            return false;
        }
        // The recognizer left from the last listening is destroyed before a new one takes its
        // place, so only one exists at a time.
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.destroy();
        }
        mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(context.getApplicationContext());
        mSpeechRecognizer.setRecognitionListener(mRecognitionListener);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, MAX_RESULTS);
        // Without a saved language the extra is left out, and the recognizer uses its own default
        // language.
        String languageCode = SharedPreferenceHelper.getPreferredLanguageCode(context);
        if (languageCode != null) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode);
        }
        // Cleared before starting, so results from an earlier listening are not returned for this
        // one while its own are pending.
        mLastTexts = new ArrayList<>();
        AudioHelper.getInstance(mContext).muteAudio();
        mSpeechRecognizer.startListening(intent);
        return true;
    }

    public void stopListening() {
        // Works even if listening never started; then only the unmute happens. A stopped
        // recognizer can still deliver its results afterwards through onResults.
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.stopListening();
        }
        AudioHelper.getInstance(mContext).unmuteAudio();
    }

    /**
     * The results of the last listening; empty until they arrive.
     */
    public List<String> getLastTexts() {
        return mLastTexts;
    }

    /**
     * Language codes the recognizer supports and a display name for each; both empty until the
     * recognizer has answered.
     */
    public Pair<ArrayList<String>, ArrayList<String>> getSupportedLanguages() {
        return mSupportedLanguages;
    }
}
