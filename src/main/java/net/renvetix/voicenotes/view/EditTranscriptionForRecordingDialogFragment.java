/*
 * A dialog for editing a recording's transcription, with an option to also rename the recording
 * from the edited text. newInstance stores the id, name and transcription in the arguments bundle,
 * and getTitle and getCustomView read them back when the base dialog builds itself. As the user
 * types, the checkbox label is rebuilt so it previews the name a rename would store. On OK, the
 * change is written on the background handler and a toast is shown, and only then does the dialog
 * dismiss itself, because auto-dismiss on the positive button is turned off.
 */
package net.renvetix.voicenotes.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import net.renvetix.voicenotes.FirebaseHelper;
import net.renvetix.voicenotes.R;
import net.renvetix.voicenotes.database.AppDatabase;
import net.renvetix.voicenotes.database.Recording;
import net.renvetix.voicenotes.database.RecordingDao;
import net.renvetix.voicenotes.util.BackgroundHelper;
import net.renvetix.voicenotes.util.UiHelper;

public class EditTranscriptionForRecordingDialogFragment extends AbstractDialogFragment {
  /**
   * Each key is written in newInstance and read back in the overrides below, so renaming a key
   * means changing both sides.
   */
  private static final String KEY_RECORDING_ID = "recordingId";
  private static final String KEY_RECORDING_NAME = "recordingName";
  private static final String KEY_RECORDING_TRANSCRIPTION = "recordingTranscription";
  private static final String TAG = "EditTranscription";

  /**
   * Both views are assigned only in getCustomView, and the text watcher and onPositiveButtonClick
   * read them, so they are usable only after that has run.
   */
  private EditText mEditText;
  private CheckBox mUpdateRecordingNameCheckBox;

  /**
   * The values go into a Bundle rather than fields so they survive the framework recreating the
   * fragment.
   */
  public static DialogFragment newInstance(
      int recordingId, String recordingName, String recordingTranscription) {
    DialogFragment fragment = new EditTranscriptionForRecordingDialogFragment();
    Bundle arguments = new Bundle();
    arguments.putInt(KEY_RECORDING_ID, recordingId);
    arguments.putString(KEY_RECORDING_NAME, recordingName);
    arguments.putString(KEY_RECORDING_TRANSCRIPTION, recordingTranscription);
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  protected String getTitle(Context context) {
    return
        context.getString(R.string.edit_transcription_for, getArguments().getString(KEY_RECORDING_NAME));
  }

  @Override
  protected View getCustomView(final Context context) {
    final String recordingTranscription = getArguments().getString(KEY_RECORDING_TRANSCRIPTION);
    View dialogView = LayoutInflater.from(context).inflate(R.layout.edit_transcription_view, null, false);
    mEditText = dialogView.findViewById(R.id.recording_transcription);
    mEditText.setText(recordingTranscription);
    mUpdateRecordingNameCheckBox = dialogView.findViewById(R.id.update_recording_name);
    // This runs once before the watcher is attached, so the label shows the name derived from the
    // initial transcription and not a blank placeholder.
    updateRenameRecordingCheckboxText(context);
    mEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

      // afterTextChanged sees the text after every edit, so the label follows each keystroke.
      @Override
      public void afterTextChanged(Editable editable) {
        updateRenameRecordingCheckboxText(context);
      }
    });

    return dialogView;
  }

  /**
   * The same UiHelper derivation is used in modifyTranscription, so the name previewed here is the
   * name that gets stored when the box is checked.
   */
  private void updateRenameRecordingCheckboxText(Context context) {
    String nameFromEditedText = UiHelper.getNameFromTranscribedText(mEditText.getText().toString());
    mUpdateRecordingNameCheckBox.setText(
        context.getString(R.string.rename_recording_name_as_well, nameFromEditedText));
  }

  @Override
  protected int getIcon() {
    return android.R.drawable.ic_input_get;
  }

  @Override
  protected void onPositiveButtonClick(DialogInterface dialog) {
    // A null Editable becomes "", so an empty transcription is written instead of failing on
    // toString.
    modifyTranscription(
        getArguments().getInt(KEY_RECORDING_ID),
        (mEditText.getText() != null) ? mEditText.getText().toString() : "",
        mUpdateRecordingNameCheckBox.isChecked());
  }

  @Override
  protected int getPositiveButtonLabel() {
    return android.R.string.ok;
  }

  /**
   * Returning false keeps the dialog open after OK. modifyTranscription closes it with
   * dismissOnUiThread once the row has been updated.
   */
  @Override
  protected boolean shouldAutoDismissOnPositiveButtonClick() {
    return false;
  }

  @Override
  protected void onNegativeButtonClick(DialogInterface dialog) {
    // Cancel writes nothing. dismissAllowingStateLoss does not throw if the host's state has
    // already been saved.
    dismissAllowingStateLoss();
  }

  @Override
  protected int getNegativeButtonLabel() {
    return android.R.string.cancel;
  }

  private void modifyTranscription(final int recordingId, final String text,
                                   final boolean updateRecordingName) {
    // The context and DAO are captured on the calling thread, before the post, because the
    // runnable runs later on the background handler.
    final Context context = getContext();
    final RecordingDao recordingDao = AppDatabase.getInstance().recordingDao();
    BackgroundHelper.getBackgroundHandler().post(new Runnable() {
      @Override
      public void run() {
        // This is a read-modify-write: the whole row is loaded, its fields are replaced, and the
        // row is written back with update.
        Recording recording = recordingDao.getById(recordingId);
        recording.transcribedText = text;
        int toastMessageId;
        // With the box unchecked, only transcribedText changes and the transcription toast is
        // used. With it checked, the name is also replaced and the combined toast is shown.
        if (updateRecordingName) {
          recording.name = UiHelper.getNameFromTranscribedText(text);
          toastMessageId = R.string.updated_recording_name_and_transcription_toast_msg;
        } else {
          toastMessageId = R.string.updated_recording_transcription_toast_msg;
        }
        recordingDao.update(recording);
        UiHelper.showToast(context, toastMessageId, text);
        // Dismissal happens only after the update has been written.
        dismissOnUiThread();
        FirebaseHelper.logRecordingTranscriptionManuallyEdited();
      }
    });
  }
}
