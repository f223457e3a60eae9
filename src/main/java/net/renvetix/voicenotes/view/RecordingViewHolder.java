/*
 * Binds one recording to a list row and wires up the row's touch actions. The constructor looks up
 * the row's views once and attaches listeners that read the mRecording field, so they act on
 * whichever recording setRecording last stored. setRecording fills the text views at once. It then
 * posts geocoding and time-zone-aware time formatting to background handlers, whose results come
 * back to the UI thread through UiHelper.runOnUiThread. Tapping the row plays the file and shows
 * the pause button, a long press opens an options dialog, and tapping the location opens a map.
 */
package net.renvetix.voicenotes.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.Locale;

import net.renvetix.voicenotes.R;
import net.renvetix.voicenotes.RecordingModel;
import net.renvetix.voicenotes.util.BackgroundHelper;
import net.renvetix.voicenotes.util.FragmentUtil;
import net.renvetix.voicenotes.util.MapsUtil;
import net.renvetix.voicenotes.util.UiHelper;

/**
 * The layout of single recording
 */
public class RecordingViewHolder extends RecyclerView.ViewHolder {
  private static final String TAG = "RecordingViewHolder";
  private final TextView mRecordingListNumber;
  private final TextView mRecordingNameView;
  private final TextView mDurationView;
  private final TextView mRecordingCreationTimeView;
  private final TextView mRecordingLocationTextView;
  private final TextView mRecordingTranscription;
  private final ImageView mRecordingPauseButton;

  /**
   * Set by setRecording and null until the first bind, which is why the row's click and long-click
   * listeners check it before acting.
   */
  private RecordingModel mRecording;

  public RecordingViewHolder(final View itemView) {
    super(itemView);
    mRecordingListNumber = itemView.findViewById(R.id.recording_list_number);
    mRecordingNameView = itemView.findViewById(R.id.recording_name);
    mDurationView = itemView.findViewById(R.id.recording_duration);
    mRecordingCreationTimeView = itemView.findViewById(R.id.recording_creation_time);
    mRecordingLocationTextView = itemView.findViewById(R.id.recording_location_as_text);
    mRecordingTranscription = itemView.findViewById(R.id.recording_transcription);
    mRecordingPauseButton = itemView.findViewById(R.id.recording_pause_button);

    final Context context = itemView.getContext();

    final View recordingRootView = itemView.findViewById(R.id.recording_row);
    recordingRootView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mRecording == null) {
          return;
        }

        File file = mRecording.getFile();
        if (file == null) {
          return;
        }

        // Playback is stopped before the new file starts, including when the same row is tapped a
        // second time.
        AudioRecorderHelper recordingHelper = AudioRecorderHelper.get();
        recordingHelper.stopPlaying();

        // Hides the pause button once the file finishes playing on its own.
        MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
          @Override
          public void onCompletion(MediaPlayer mp) {
            Log.d(TAG, "MediaPayer onCompletion");
            mRecordingPauseButton.setVisibility(View.GONE);
          }
        };
        // The pause button is shown only when startPlaying reports success, so a file that fails
        // to start leaves it hidden.
        if (recordingHelper.startPlaying(context, file.getAbsolutePath(), onCompletionListener)) {
          mRecordingPauseButton.setVisibility(View.VISIBLE);
        }
      }
    });
    recordingRootView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        if (mRecording != null) {
          // TODO: Do a better job of finding activity here.
          showOptions((FragmentActivity) context, mRecording);
        }

        // Returning true consumes the long press, even when no recording is bound, so it is not
        // also handled as a click.
        return true;
      }
    });
    mRecordingLocationTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mRecording.getRecordingLocation() != null) {
          MapsUtil.openMaps(
              v.getContext(),
              mRecording.getRecordingLocation().getLatitude(),
              mRecording.getRecordingLocation().getLongitude());
        } else {
          Log.d(TAG, "Cannot open null location in Maps");
        }
      }
    });
    // Stops whatever playback the helper is running, whichever row started it.
    mRecordingPauseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AudioRecorderHelper.get().stopPlaying();
      }
    });
  }

  /**
   * recordingIndex is zero-based and is shown one-based in the list number.
   */
  public void setRecording(int recordingIndex, final RecordingModel recording) {
    mRecording = recording;
    final Context context = mRecordingLocationTextView.getContext();
    // A first creation-time text is set at once with no time zone, so the row shows a time while
    // the time-zone-aware version is computed on the network handler and replaces it.
    final CharSequence humanReadableRecordingTime = RecordingModel.getHumanReadableRecordingTime(
        context, recording.getCreationTime(), null);
    mRecordingCreationTimeView.setText(
        context.getString(R.string.recording_creation_time, humanReadableRecordingTime));
    // The location text stays invisible but keeps its layout space until showHumanReadableLocation
    // sets either the geocoded place or the unknown-location text and makes it visible.
    mRecordingLocationTextView.setVisibility(View.INVISIBLE);

    // Fetch and update location and creation time on a background thread.
    BackgroundHelper.getBackgroundHandler().post(new Runnable() {
      @Override
      public void run() {
        // Keep the geocoding off the UI thread.
        showHumanReadableLocation(context, recording);
      }
    });
    BackgroundHelper.getBackgroundNetworkHandler().execute(new Runnable() {
      @Override
      public void run() {
        // Resolved on the network handler, with the recording's time zone.
        showHumanReadableCreationTime(context, recording);
      }
    });

    // Locale.ROOT keeps the digits in ASCII whatever the device locale is; an index of 0 becomes
    // "1. ".
    mRecordingListNumber.setText(String.format(Locale.ROOT, "%d. ", recordingIndex + 1));
    mRecordingNameView.setText(recording.getRecordingName());

    // formatElapsedTime turns a duration in seconds into an elapsed-time string; for example, 125
    // seconds is shown as two minutes and five seconds.
    mDurationView.setText(
        context.getString(
            R.string.duration_string,
            DateUtils.formatElapsedTime(recording.getDurationInSeconds())));

    final String transcribedText = recording.getTranscribedText();
    // Every bind sets the visibility in both branches, so a recycled row that showed a
    // transcription hides it with GONE, taking no space, when the new recording has none.
    if (transcribedText != null) {
      mRecordingTranscription.setVisibility(View.VISIBLE);
      mRecordingTranscription.setText(
          context.getString(R.string.recording_transcribed_message, transcribedText));
    } else {
      mRecordingTranscription.setVisibility(View.GONE);
    }
  }

  /**
   * Function to find out human readable creation time of this recording and update the view
   */
  private void showHumanReadableCreationTime(
      final Context context, final RecordingModel recording) {
    // The text is computed on the calling background thread, and only the view update is handed to
    // the UI thread, where views must be touched.
    final CharSequence humanReadableRecordingTime =
        RecordingModel.getHumanReadableRecordingTime(
            context, recording.getCreationTime(), recording.getRecordingTimeZone());
    UiHelper.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            mRecordingCreationTimeView.setText(
                context.getString(R.string.recording_creation_time, humanReadableRecordingTime));
            mRecordingCreationTimeView.setVisibility(View.VISIBLE);
          }
        });
  }

  /**
   * Function to find out human readable location of this recording and update
   * the view
   */
  private void showHumanReadableLocation(
      final Context context, RecordingModel recording) {
    // Geocoding runs here, before the hop to the UI thread, and its result, which may be null,
    // decides between the two branches below.
    final String geocodedLocation = recording.getGeocodedLocation(context);
    UiHelper.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            if (geocodedLocation != null) {
              final String locationText =
                  context.getString(R.string.recording_location_string, geocodedLocation);
              mRecordingLocationTextView.setText(locationText);
              mRecordingLocationTextView.setClickable(true);
              // The theme's selectableItemBackground gives the now-clickable text touch feedback;
              // the null-location branch removes both the clickability and that background.
              TypedValue outValue = new TypedValue();
              context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
              mRecordingLocationTextView.setBackgroundResource(outValue.resourceId);
            } else {
              mRecordingLocationTextView.setText(R.string.location_unknown_description_string);
              mRecordingLocationTextView.setClickable(false);
              mRecordingLocationTextView.setBackground(null);
            }
            mRecordingLocationTextView.setVisibility(View.VISIBLE);
          }
        });
  }

  /**
   * Adds the options dialog for this recording to the activity through FragmentUtil.
   */
  private void showOptions(FragmentActivity parentActivity, RecordingModel recording) {
    FragmentUtil.addFragment(parentActivity, RecordingViewContextDialogFragment.newInstance(recording));
  }
}
