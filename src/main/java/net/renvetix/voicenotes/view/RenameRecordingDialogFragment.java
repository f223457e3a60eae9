/*
 * Shows a dialog whose text field starts with the recording's current name, and renames the
 * recording on OK. The id and the old name travel in the fragment arguments. onPositiveButtonClick
 * dismisses at once when the name is unchanged. Otherwise renameRecording rejects an empty name,
 * then, on a background handler, rejects a name already in use before it loads, renames and saves
 * the recording.
 */
package net.renvetix.voicenotes.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import net.renvetix.voicenotes.FirebaseHelper;
import net.renvetix.voicenotes.R;
import net.renvetix.voicenotes.database.AppDatabase;
import net.renvetix.voicenotes.database.Recording;
import net.renvetix.voicenotes.database.RecordingDao;
import net.renvetix.voicenotes.util.BackgroundHelper;
import net.renvetix.voicenotes.util.UiHelper;

/**
 * Dialog to rename a recording
 */
public class RenameRecordingDialogFragment extends AbstractDialogFragment {
  private static final String KEY_RECORDING_ID = "recording_id";
  private static final String TAG = "RenameRecordingDialog";
  private static final String KEY_RECORDING_NAME = "recording_name";

  private EditText mEditText;

  public static DialogFragment newInstance(int recordingId, String recordingName) {
    Log.d(TAG, "newInstance");
    DialogFragment fragment = new RenameRecordingDialogFragment();

    // Supply id and name as arguments.
    Bundle args = new Bundle();
    args.putInt(KEY_RECORDING_ID, recordingId);
    args.putString(KEY_RECORDING_NAME, recordingName);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  protected String getTitle(Context context) {
    return context.getString(R.string.rename_recording_title);
  }

  @Override
  protected View getCustomView(Context context) {
    final String name = getArguments().getString(KEY_RECORDING_NAME);
    mEditText = UiHelper.getEditText(context);
    mEditText.setText(name);
    return mEditText;
  }

  @Override
  protected int getIcon() {
    return android.R.drawable.ic_input_get;
  }

  /**
   * With auto-dismiss off, this class dismisses only on an unchanged name or after a successful
   * save, while empty and duplicate names return without dismissing.
   */
  @Override
  protected boolean shouldAutoDismissOnPositiveButtonClick() {
    return false;
  }

  @Override
  protected int getPositiveButtonLabel() {
    return android.R.string.ok;
  }

  @Override
  protected int getNegativeButtonLabel() {
    return android.R.string.cancel;
  }

  @Override
  protected void onPositiveButtonClick(DialogInterface dialog) {
    final int id = getArguments().getInt(KEY_RECORDING_ID);
    final String name = getArguments().getString(KEY_RECORDING_NAME);
    // A null editor text becomes the empty string, which renameRecording rejects.
    String newName = "";
    if (mEditText.getText() != null) {
      newName = mEditText.getText().toString();
    }
    // The comparison is exact, so changing "Memo" to "memo" is treated as a rename.
    if (name.equals(newName)) {
      Log.d(TAG, "Nothing to rename");
      dismissAllowingStateLoss();
      return;
    }

    renameRecording(id, newName);
  }

  @Override
  protected void onNegativeButtonClick(DialogInterface dialog) {
    dismissAllowingStateLoss();
  }

  private void renameRecording(final int id, final String newRecordingName) {
    final Context context = getContext();
    if (newRecordingName.length() == 0) {
      UiHelper.showToast(context, R.string.recording_name_empty_msg);
      return;
    }

    final RecordingDao recordingDao = AppDatabase.getInstance().recordingDao();
    BackgroundHelper.getBackgroundHandler().post(new Runnable() {
      @Override
      public void run() {
        // The check uses the exact new name; a match stops the rename with a toast that names it.
        if (recordingDao.getByRecordingName(newRecordingName) != null) {
          UiHelper.showToast(context, R.string.recording_exists_msg, newRecordingName);
          return;
        }
        // The stored row is loaded and only its name is changed, so the update keeps its other
        // fields.
        final Recording recording = recordingDao.getById(id);
        recording.name = newRecordingName;

        recordingDao.update(recording);
        UiHelper.showToast(context, R.string.update_recording_name, newRecordingName);
        // Dismissal comes after the update and its toast, once the rename has been saved.
        dismissOnUiThread();
        FirebaseHelper.logRecordingRenamed();
      }
    });
  }
}
