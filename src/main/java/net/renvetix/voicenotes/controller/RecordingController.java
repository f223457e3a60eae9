/*
 * Takes one audio recording from start to a saved database row. It checks permissions, picks an
 * unused numbered file and starts the recorder and live speech recognition; on stop it validates
 * the result, then transcribes and stores it on the background handler. The host screen is reached
 * only through ActivityProvider, whose recording file is shared state: it is set on start, cleared
 * on every stop path, and null means nothing is recording. Transcription polls the live recognizer
 * first, then falls back to an offline recognizer that is built in the background at construction
 * and may be null. A recording saved without a category gets a suggested one offered on the UI
 * thread.
 */
package net.renvetix.voicenotes.controller;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import net.renvetix.voicenotes.FirebaseHelper;
import net.renvetix.voicenotes.MediaHelper;
import net.renvetix.voicenotes.R;
import net.renvetix.voicenotes.database.CategoryEntity;
import net.renvetix.voicenotes.database.Recording;
import net.renvetix.voicenotes.speech.OfflineSpeechRecognitionHelper;
import net.renvetix.voicenotes.speech.SpeechRecognitionHelper;
import net.renvetix.voicenotes.suggestor.CategorySuggester;
import net.renvetix.voicenotes.util.BackgroundHelper;
import net.renvetix.voicenotes.util.DatabaseHelper;
import net.renvetix.voicenotes.util.IoUtil;
import net.renvetix.voicenotes.util.MLogger;
import net.renvetix.voicenotes.util.PermissionsHelper;
import net.renvetix.voicenotes.util.UiHelper;
import net.renvetix.voicenotes.view.AudioRecorderHelper;

public class RecordingController {
  private final static String TAG = "RecordingController";

  /**
   * Callbacks into the hosting screen. getRecordingFile doubles as the "recording in progress"
   * flag.
   */
  public interface ActivityProvider {
    CategoryEntity getCurrentCategory();

    File getRecordingFile();

    void setRecordingFile(final File recordingFile);

    void showRecordingIndicator();

    void hideRecordingIndicator();

    void requestPermissions(String[] permissions);

    Location getLastKnownLocation();

    void suggestCategoryFor(final Recording recording, final CategoryEntity categoryEntity);
  }

  private final ActivityProvider mActivityProvider;
  private final SpeechRecognitionHelper mSpeechRecognitionHelper;
  private OfflineSpeechRecognitionHelper mOfflineSpeechRecognitionHelper;
  /**
   * The number used for the last new file. While it is 0, getNewRecordingFile falls back to
   * scanning the directory.
   */
  private int mLastKnownRecordingNumber;

  /**
   * Set after the first failure to start listening. It limits that warning toast to once per
   * controller and suppresses the "running speech to text" toast afterwards.
   */
  private boolean mSpeechRecognitionNotAccessible = false;

  public RecordingController(final ActivityProvider activityProvider,
                             final Context context) {
    mActivityProvider = activityProvider;
    mSpeechRecognitionHelper = SpeechRecognitionHelper.getSingleton(context);
    // Kick off the construction of OfflineSpeechRecognizer which is a slow process.
    BackgroundHelper.getBackgroundHandler().post(() -> {
      OfflineSpeechRecognitionHelper offlineSpeechRecognitionHelper = null;
      try {
        offlineSpeechRecognitionHelper = new OfflineSpeechRecognitionHelper(context);
      } catch (IOException e) {
        MLogger.e(e, "Failed to init Offline speech recognition system");

      }
      mOfflineSpeechRecognitionHelper = offlineSpeechRecognitionHelper;
    });
  }

  public void startRecording(final Context context) {
    final boolean hasRecordingPermission =
        PermissionsHelper.hasPermission(context, Manifest.permission.RECORD_AUDIO);

    final boolean hasGpsPermission =
        PermissionsHelper
            .hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

    Log.d(TAG, "has recording permission: " + hasRecordingPermission);

    Log.d(TAG, "has gps permission: " + hasGpsPermission);

    // Both audio and fine-location permission are needed. Missing either one requests
    // AudioRecorderHelper.permissions instead, and nothing is recorded in this call.
    if (hasRecordingPermission && hasGpsPermission) {
      Log.d(TAG, "startRecording");
      final File recordingFile = getNewRecordingFile(context);
      // The file is set before the recorder starts and cleared if starting fails, so stopRecording
      // then sees no recording in progress.
      mActivityProvider.setRecordingFile(recordingFile);
      final boolean success = AudioRecorderHelper.get().startRecording(context,
          recordingFile.getAbsolutePath());
      if (!success) {
        mActivityProvider.setRecordingFile(null);
        UiHelper.showToast(context, R.string.failed_to_start_recording);
        return;
      }
      mActivityProvider.showRecordingIndicator();

      // A recognition failure does not stop the audio recording; the saved recording can still get
      // text from the offline fallback.
      final boolean startedListening = mSpeechRecognitionHelper.startListening(context);
      if (!startedListening) {
        MLogger.w("Failed to start listening for speech recognition");
        if (!mSpeechRecognitionNotAccessible) {
          mSpeechRecognitionNotAccessible = true;
          UiHelper.showToast(context, R.string.speech_recognition_not_accessible);
        }
      }
    } else {
      mActivityProvider.requestPermissions(AudioRecorderHelper.permissions);
    }
  }

  public void stopRecording(final Context context) {
    // A null file means starting failed or the recording was already stopped, so extra stop calls
    // do nothing.
    if (mActivityProvider.getRecordingFile() == null) {
      Log.d(TAG, "stopRecording/recording never started");
      return;
    }
    Log.d(TAG, "stopRecording");
    // Hiding the indicator and stopping recognition are posted to the UI thread, while the
    // recorder is stopped right away on the calling thread.
    UiHelper.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mActivityProvider.hideRecordingIndicator();
        mSpeechRecognitionHelper.stopListening();
      }
    });

    boolean isRecordedSuccessfully = AudioRecorderHelper.get().stopRecording();
    if (isRecordedSuccessfully == false) {
      Log.i(TAG, "stopRecording failed, most likely the recording button " +
          "was pressed for a small duration and no data was " +
          "captured");
      mActivityProvider.setRecordingFile(null);
      return;
    }

    final File recordingFile = mActivityProvider.getRecordingFile();
    final long recordingDuration = MediaHelper.getDuration(recordingFile);
    // A non-positive duration counts as a too-short press. The file is deleted, the shared file is
    // cleared, and the user is advised to hold longer.
    if (recordingDuration <= 0) {
      Log.i(TAG, "Recording duration is " + recordingDuration + " milliseconds, " +
          "either user released the button too quickly or something went wrong. " +
          "Deleting the file " + recordingFile);
      if (recordingFile != null) {
        IoUtil.deleteFile(recordingFile);
      }
      mActivityProvider.setRecordingFile(null);
      UiHelper.showToast(context, R.string.hold_record_button_longer_suggestion);
      return;
    }
    MLogger.d("File size of the recording %s is %,d bytes and %,d milliseconds",
        recordingFile.getAbsolutePath(),
        recordingFile.length(), recordingDuration);
    // The category and file are captured before the shared file is cleared, so a recording started
    // while the background task runs cannot change what gets saved.
    final CategoryEntity categoryEntity = mActivityProvider.getCurrentCategory();
    mActivityProvider.setRecordingFile(null);
    // Let's post the transcription and insertRecordingIntoDatabase events to the background thread
    BackgroundHelper.getBackgroundHandler().post(() -> {
      // Posting runs this off the calling thread, since getTranscribedTexts can sleep for about
      // three seconds.
      List<String> transcribedTexts = getTranscribedTexts(context);
      if (transcribedTexts.isEmpty()) {
        // Reading the field once into a local makes the null check and the call use the same
        // instance.
        final OfflineSpeechRecognitionHelper offlineSpeechRecognitionHelper =
            mOfflineSpeechRecognitionHelper;
        if (offlineSpeechRecognitionHelper != null) {
          try {
            transcribedTexts = offlineSpeechRecognitionHelper.getText(recordingFile);
            MLogger.d("Offline transcribed text is '%s'",
                TextUtils.join(", ", transcribedTexts));
          } catch (IOException e) {
            MLogger.e(e, "Failed to do offline speech recognition");
          }
        }
      }

      final Recording recording =
          DatabaseHelper.insertRecordingIntoDatabase(context, recordingFile,
              mActivityProvider.getLastKnownLocation(), recordingDuration, categoryEntity,
              transcribedTexts);
      // A category is suggested only for recordings saved without one.
      if (categoryEntity == null) {
        maybeSuggestCategory(recording);
      }
    });
  }

  /**
   * Returns whether a suggestion was found. The host callback itself is posted to the UI thread
   * because this runs on the background handler.
   */
  private boolean maybeSuggestCategory(final Recording recording) {
    final CategoryEntity categoryEntity = CategorySuggester.getSuggestedCategory(recording);
    if (categoryEntity == null) {
      Log.i(TAG, "maybeSuggestCategory/no suggested category for " + recording.transcribedText);
      return false;
    }
    UiHelper.runOnUiThread(() -> mActivityProvider.suggestCategoryFor(recording, categoryEntity));
    return true;
  }


  // TODO: Handle MAX file filecount case in a better way.
  private File getNewRecordingFile(final Context activityContext) {
    final File recordingDir = getBaseDirForRecordings(activityContext);
    // Example: the last number is 0 and the directory holds 5 entries, so the search starts at 5.
    // If Recording_5 and Recording_6 exist under any extension but 7 does not, Recording_7.wav is
    // returned, 7 is stored, and the next call starts at 8. The scan counts every entry in the
    // directory, not just recordings.
    int recordingNumber = mLastKnownRecordingNumber;
    if (recordingNumber > 0) {
      recordingNumber++;
    } else {
      // Will fallback to this slower option at least once.
      recordingNumber = recordingDir.list().length;
    }
    while (true) {
      final String candidateRecordingFileV1 = getRecordingFilenameForNumberV1(recordingNumber);
      final String candidateRecordingFileV2 = getRecordingFilenameForNumberV2(recordingNumber);
      final String candidateRecordingFileV3 = getRecordingFilenameForNumberV3(recordingNumber);
      recordingNumber++;
      // A number counts as taken if any of the three extensions exists, so older .3gp and .mp3
      // recordings keep their numbers. New files are always .wav. One is subtracted below because
      // the number was incremented before this check.
      if (!(new File(recordingDir, candidateRecordingFileV1)).exists() &&
          !(new File(recordingDir, candidateRecordingFileV2)).exists() &&
          !(new File(recordingDir, candidateRecordingFileV3)).exists()) {
        mLastKnownRecordingNumber = recordingNumber - 1;
        return new File(recordingDir, candidateRecordingFileV3);
      }
    }
  }

  private String getRecordingFilenameForNumberV1(final int recordingNumber) {
    return "Recording_" + recordingNumber + ".3gp";
  }

  private String getRecordingFilenameForNumberV2(final int recordingNumber) {
    return "Recording_" + recordingNumber + ".mp3";
  }

  private String getRecordingFilenameForNumberV3(final int recordingNumber) {
    return "Recording_" + recordingNumber + ".wav";
  }

  // TODO: We should provide a user-visible method to export/backup these files somewhere.
  public static File getBaseDirForRecordings(final Context activityContext) {
    // Using the app-specific private files folder.
    File recordingsDir = new File(activityContext.getFilesDir(),
        "recordings");
    // Only the single recordings folder is created. If mkdir fails, the RuntimeException
    // propagates out of startRecording through getNewRecordingFile.
    if (!recordingsDir.exists()) {
      if (!recordingsDir.mkdir()) {
        throw new RuntimeException("Failed to create dir " + recordingsDir.getAbsolutePath());
      }
    }
    return recordingsDir;
  }

  // TODO: Add retry showing the speech to text on screen
  private List<String> getTranscribedTexts(final Context context) {
    if (!mSpeechRecognitionNotAccessible) {
      // Displaying running speech to text toast only if speech recognition
      // is accessible otherwise this toast would show up forever
      UiHelper.showToast(context, R.string.running_speech_to_text_toast);
    }
    List<String> recordedTexts = Collections.emptyList();
    // Polls up to three times with a one-second sleep after each empty result, including the last
    // one, so the worst case waits about three seconds. An interrupt is printed and the loop
    // continues.
    for (int i = 0; i < 3; i++) {
      recordedTexts = mSpeechRecognitionHelper.getLastTexts();
      if (recordedTexts.size() > 0) {
        break;
      }
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

    Log.d(TAG, "Recorded message is " + recordedTexts);
    // The first text is shown to the user, and a success or failure transcription event is logged
    // either way.
    if (recordedTexts.size() > 0) {
      UiHelper.showToast(context, R.string.recorded_msg_info, recordedTexts.get(0));
      FirebaseHelper.logTranscriptionSuccessful();
    } else {
      FirebaseHelper.logTranscriptionFailed();
    }
    return recordedTexts;
  }
}
