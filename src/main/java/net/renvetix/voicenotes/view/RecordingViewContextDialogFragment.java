/*
 * A context menu for one recording: move, rename, open location, copy transcription, share audio,
 * choose an alternative transcription, and delete. newInstance flattens the RecordingModel into
 * the arguments bundle, leaving out the location and alternatives when there are none.
 * getCustomView reads them back, turning missing coordinates into null. Each optional action
 * appears in the list only when its data exists, and a click is dispatched by comparing the tapped
 * label with each action's string. Actions either open another dialog fragment through
 * FragmentUtil or act immediately, and the menu dismisses itself after any action that reaches the
 * end of the click handler.
 */
package net.renvetix.voicenotes.view;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.renvetix.voicenotes.FirebaseHelper;
import net.renvetix.voicenotes.R;
import net.renvetix.voicenotes.RecordingModel;
import net.renvetix.voicenotes.database.AppDatabase;
import net.renvetix.voicenotes.util.BackgroundHelper;
import net.renvetix.voicenotes.util.FragmentUtil;
import net.renvetix.voicenotes.util.MapsUtil;
import net.renvetix.voicenotes.util.UiHelper;

public class RecordingViewContextDialogFragment extends AbstractListViewDialogFragment {
  private static final String KEY_RECORDING_ID  = "recordingId";
  private static final String KEY_RECORDING_NAME  = "recordingName";
  private static final String KEY_RECORDING_FILE_PATH = "recordingFilePath";
  private static final String KEY_RECORDING_TRANSCRIPTION  = "recordingTranscription";
  private static final String KEY_RECORDING_LATITUDE = "recordingLatitude";
  private static final String KEY_RECORDING_LONGITUDE = "recordingLongitude";
  private static final String KEY_ALTERNATIVE_TRANSCRIPTIONS = "alternativeTranscriptions";
  private static final String TAG = "RecordingViewContext";
  /**
   * FileProvider.getUriForFile needs this authority to match a provider the app declares.
   * Otherwise it throws IllegalArgumentException.
   */
  private static final String FILE_PROVIDER_AUTHORITY = "com.example.voicenotes.fileprovider";

  public static DialogFragment newInstance(RecordingModel recording) {
    DialogFragment fragment = new RecordingViewContextDialogFragment();
    Bundle arguments = new Bundle();
    arguments.putInt(KEY_RECORDING_ID, recording.getRecordingId());
    arguments.putString(KEY_RECORDING_NAME, recording.getRecordingName());
    arguments.putString(KEY_RECORDING_FILE_PATH, recording.getFile().getAbsolutePath());
    arguments.putString(KEY_RECORDING_TRANSCRIPTION, recording.getTranscribedText());
    Location location = recording.getRecordingLocation();
    // Coordinates are stored only when a location exists. The presence of these keys is what later
    // turns on the location action.
    if (location != null) {
      arguments.putDouble(KEY_RECORDING_LATITUDE, location.getLatitude());
      arguments.putDouble(KEY_RECORDING_LONGITUDE, location.getLongitude());
    }
    List<String> alternativeTranscriptions = recording.getAlternativeTranscriptions();
    // An empty list is left out, so the reader gets null and the choose action stays hidden. The
    // copy into an ArrayList is needed because putStringArrayList takes that type.
    if (alternativeTranscriptions.size() > 0) {
      arguments.putStringArrayList(KEY_ALTERNATIVE_TRANSCRIPTIONS,
          new ArrayList<>(alternativeTranscriptions));
    }
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  protected String getTitle(Context context) {
    return getArguments().getString(KEY_RECORDING_NAME);
  }

  @Override
  protected ListView getCustomView(Context context) {
    return getActionsListView(
        getArguments().getInt(KEY_RECORDING_ID),
        getArguments().getString(KEY_RECORDING_NAME),
        getArguments().getString(KEY_RECORDING_FILE_PATH),
        getArguments().containsKey(KEY_RECORDING_LATITUDE)
            ? getArguments().getDouble(KEY_RECORDING_LATITUDE) : null,
        getArguments().containsKey(KEY_RECORDING_LONGITUDE)
            ? getArguments().getDouble(KEY_RECORDING_LONGITUDE) : null,
        getArguments().getString(KEY_RECORDING_TRANSCRIPTION),
        getArguments().getStringArrayList(KEY_ALTERNATIVE_TRANSCRIPTIONS));
  }

  @Override
  protected int getIcon() {
    return android.R.drawable.ic_dialog_info;
  }

  private ListView getActionsListView(
      final int recordingId, final String recordingName,
      final String recordingFilePath,
      final Double latitude, final Double longitude,
      final String recordingTranscription,
      final List<String> alternativeTranscriptions) {
    final Context context = getContext();
    final ListView listOptions = new ListView(context);
    final String deleteText = getString(R.string.delete_action);
    final String renameText = getString(R.string.rename_action);
    final String moveText = getString(R.string.move_action);
    final String locationText = getString(R.string.open_location);
    final String shareAudioText = getString(R.string.share_audio);
    final String copyTranscriptionText = getString(R.string.copy_transcription);
    final String chooseTranscriptionText = getString(R.string.choose_alternative_transcription);
    // The order is fixed: move, rename, optional location, copy, share, optional choose, delete.
    // Example: with no location and no alternatives there are five entries, and delete is at
    // position 4.
    final List<String> actions = new ArrayList<>();
    actions.add(moveText);
    actions.add(renameText);
    if (latitude != null && longitude != null) {
      actions.add(locationText);
    }
    actions.add(copyTranscriptionText);
    actions.add(shareAudioText);
    if (alternativeTranscriptions != null && alternativeTranscriptions.size() > 0) {
      actions.add(chooseTranscriptionText);
    }
    actions.add(deleteText);

    listOptions.setAdapter(
        new ArrayAdapter<String>(context, android.R.layout.simple_list_item_activated_1, actions));

    listOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatch goes by label, not position, because positions shift when optional entries are
        // left out.
        String action = actions.get(position);
        if (action.equals(renameText)) {
          Log.d(TAG, "Show Rename recording dialog");
          showRenameDialog(recordingId, recordingName);
        } else if (action.equals(deleteText)) {
          Log.d(TAG, "Show Delete recording dialog");
          showDeleteDialog(recordingId, recordingName);
        } else if (action.equals(moveText)) {
          Log.d(TAG, "Show Move recording dialog");
          showMoveDialog(recordingId, recordingName);
        } else if (action.equals(locationText)) {
          Log.d(TAG, "Show open location dialog");
          MapsUtil.openMaps(context, latitude, longitude);
        } else if (action.equals(shareAudioText)) {
          // The file is exposed as a content URI through FileProvider. The read grant is set on
          // both the inner intent and the chooser so the receiving app can open it.
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("audio/mp3");
          File file = new File(recordingFilePath);
          intent.putExtra(Intent.EXTRA_STREAM,
              FileProvider.getUriForFile(
                  context, FILE_PROVIDER_AUTHORITY, file));
          intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          Intent shareIntent = Intent.createChooser(intent, "Share Audio");
          shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          startActivity(shareIntent);
          FirebaseHelper.logRecordingAudioShared();
        } else if (action.equals(copyTranscriptionText)) {
          UiHelper.copyText(context, "Recording", recordingTranscription);
          FirebaseHelper.logRecordingTranscriptionCopied();
        } else if (action.equals(chooseTranscriptionText)) {
          Log.d(TAG, "Show choose alternative transcription");
          showChooseTranscriptionDialog(
              recordingId, recordingName, recordingTranscription, alternativeTranscriptions);
        } else {
          // Every label added above has a branch here. Adding a new action needs both a list entry
          // and a branch, or a tap on it lands here.
          throw new RuntimeException("Unexpected list item");
        }
        // The menu closes after every action, including those that opened another dialog, since
        // those are added as separate fragments.
        getDialog().dismiss();
      }
    });
    return listOptions;
  }

  private void showDeleteDialog(int recordingId, String recordingName) {
    AlertDialogFragment deleteDialog = AlertDialogFragment.newDeleteRecordingInstance(
        getActivity().getString(R.string.confirm_delete_recording_description),
        recordingId, recordingName);
    FragmentUtil.addFragment(getActivity(), deleteDialog);
  }

  /**
   * The rename dialog gets only the id and current name, and it runs its own flow from there.
   */
  private void showRenameDialog(int recordingId, String recordingName) {
    DialogFragment dialog = RenameRecordingDialogFragment.newInstance(recordingId, recordingName);
    FragmentUtil.addFragment(getActivity(), dialog);
  }

  /**
   * The alternatives list is passed on unchanged. This is reached only when the list was
   * non-empty, because the action is hidden otherwise.
   */
  private void showChooseTranscriptionDialog(
      int recordingId, String recordingName,
      String recordingTranscription, List<String> alternativeTranscriptions) {
    DialogFragment dialog = ChooseTranscriptionForRecordingDialogFragment.newInstance(
        recordingId, recordingName, recordingTranscription, alternativeTranscriptions);
    FragmentUtil.addFragment(getActivity(), dialog);
  }

  private void showMoveDialog(final int recordingId, final String recordingName) {
    // Categories are counted off the UI thread. With none, a toast is shown and the move dialog is
    // never opened. This menu is dismissed by then, so its context and activity are taken now.
    final Context context = getContext();
    final FragmentActivity activity = getActivity();
    BackgroundHelper.getBackgroundHandler().post(new Runnable() {
      @Override
      public void run() {
        // The whole category list is loaded only to check whether it is empty.
        if (AppDatabase.getInstance().categoryDao().getAll().size() == 0) {
          UiHelper.showToast(context, R.string.create_category_first_msg);
          return;
        }

        // The fragment is added on the UI thread through the activity captured above, since this
        // menu is already dismissed.
        UiHelper.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            DialogFragment dialog = MoveRecordingDialogFragment.newInstance(recordingId, recordingName);
            FragmentUtil.addFragment(activity, dialog);
          }
        });
      }
    });
  }
}
