/*
 * Confirmation dialog that deletes either one recording or a whole category once the user answers
 * yes. A factory method stores the message, an action code and the target's identifiers in the
 * fragment arguments. The positive-button handler reads them back, posts the matching delete to
 * the background handler and dismisses at once. A delete removes each audio file from disk before
 * its database row, then shows a toast and logs an analytics event. The action code selects the
 * path, and any other value throws.
 */
package net.renvetix.voicenotes.view;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.List;

import net.renvetix.voicenotes.FirebaseHelper;
import net.renvetix.voicenotes.R;
import net.renvetix.voicenotes.database.AppDatabase;
import net.renvetix.voicenotes.database.CategoryEntity;
import net.renvetix.voicenotes.database.Recording;
import net.renvetix.voicenotes.database.RecordingDao;
import net.renvetix.voicenotes.util.BackgroundHelper;
import net.renvetix.voicenotes.util.IoUtil;
import net.renvetix.voicenotes.util.UiHelper;

// Generic dialog for yes/no question.
public class AlertDialogFragment extends AbstractDialogFragment {
    private final static String TAG = "MyAlertDialogFragment";

    /**
     * Argument keys. Both factories set KEY_TITLE and KEY_ACTION, and each adds only the keys its
     * own action later reads.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_ACTION = "action";
    private static final String KEY_RECORDING_ID = "recordingId";
    private static final String KEY_RECORDING_NAME = "name";
    private static final String KEY_CATEGORY_NAME = "categoryName";
    private static final String KEY_CATEGORY_ID = "categoryId";

    /**
     * Action codes stored under KEY_ACTION; onPositiveButtonClick branches on exactly these two
     * values.
     */
    private static final int ACTION_DELETE_RECORDING = 1;
    private static final int ACTION_DELETE_CATEGORY = 2;

    // recordingName is the name of the recording to delete.
    public static AlertDialogFragment newDeleteRecordingInstance(String dialogMessage,
                                                                 int recordingId,
                                                                 String recordingName) {
        // Builds a dialog that shows dialogMessage and, on yes, deletes the recording with
        // recordingId. The name is used only in the toast shown after deleting.
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, dialogMessage);
        args.putInt(KEY_ACTION, ACTION_DELETE_RECORDING);
        args.putInt(KEY_RECORDING_ID, recordingId);
        args.putString(KEY_RECORDING_NAME, recordingName);
        alertDialogFragment.setArguments(args);
        return alertDialogFragment;
    }

    /**
     * Builds a dialog whose yes deletes the category with categoryId together with every recording
     * filed under it. categoryName only feeds the toast.
     */
    public static AlertDialogFragment newDeleteCategoryInstance(String dialogMessage,
                                                                String categoryName,
                                                                int categoryId) {
        AlertDialogFragment alertDialogFragment= new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, dialogMessage);
        args.putInt(KEY_ACTION, ACTION_DELETE_CATEGORY);
        args.putString(KEY_CATEGORY_NAME, categoryName);
        args.putInt(KEY_CATEGORY_ID, categoryId);
        alertDialogFragment.setArguments(args);
        return alertDialogFragment;
    }

    @Override
    protected String getTitle(@NonNull Context context) {
        return getArguments().getString(KEY_TITLE);
    }

    @Override
    protected int getIcon() {
        return android.R.drawable.ic_dialog_alert;
    }

    @Override
    protected View getCustomView(@NonNull Context context) {
        return null;
    }

    @Override
    protected int getPositiveButtonLabel() {
        return android.R.string.yes;
    }

    @Override
    protected int getNegativeButtonLabel() {
        return android.R.string.no;
    }

    @Override
    protected boolean shouldAutoDismissOnPositiveButtonClick() {
        // Custom logic to dismiss.
        return false;
    }

    @Override
    protected void onPositiveButtonClick(DialogInterface dialog) {
        // All keys are read whatever the action. Keys the factory did not set come back as 0 or
        // null and are simply not used by the chosen branch.
        int action = getArguments().getInt(KEY_ACTION);
        final int recordingId = getArguments().getInt(KEY_RECORDING_ID);
        final String recordingName = getArguments().getString(KEY_RECORDING_NAME);
        final String categoryName = getArguments().getString(KEY_CATEGORY_NAME);
        final int categoryId = getArguments().getInt(KEY_CATEGORY_ID);

        // The application context is captured for the background work and its toast, because this
        // fragment is dismissed right after posting and does not wait for the delete.
        final Context appContext = getContext().getApplicationContext();
        if (action == ACTION_DELETE_RECORDING) {
            BackgroundHelper.getBackgroundHandler().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            deleteRecording(appContext, recordingId, recordingName);
                        }
                    });
        } else if (action == ACTION_DELETE_CATEGORY) {
            BackgroundHelper.getBackgroundHandler().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            deleteCategory(appContext, categoryName, categoryId);
                        }
                    });
        } else {
            throw new RuntimeException("Unexpected action");
        }
        // Dismisses without waiting for the queued delete. Allowing state loss avoids the
        // exception a normal dismiss throws once the host's state has been saved.
        dismissAllowingStateLoss();
    }

    @Override
    protected void onNegativeButtonClick(DialogInterface dialog) {
        dismissAllowingStateLoss();
    }

    /**
     * Runs on the background thread. Each recording in the category loses its file first and then
     * its row, and only afterwards is the category row removed. For example, a category with 3
     * recordings gives three file deletes, three row deletes, one category delete and a toast that
     * reports 3.
     */
    private void deleteCategory(Context context, String categoryName, int categoryId) {
        Log.d(TAG, "deleteCategory/delete " + categoryId);
        RecordingDao recordingDao = AppDatabase.getInstance().recordingDao();
        List<Recording> recordingList = recordingDao.getByCategory(categoryId);
        for (Recording recording : recordingList) {
            Log.d(TAG, "deleteCategory/delete " + recording.filePath);
            IoUtil.deleteFile(new File(recording.filePath));
            recordingDao.delete(recording);
        }

        // A new entity with only its uid set is handed to the DAO delete; no other category data
        // is loaded or filled in.
        CategoryEntity categoryEntity = new CategoryEntity();
        categoryEntity.uid = categoryId;
        AppDatabase.getInstance().categoryDao().delete(categoryEntity);

        UiHelper.showToast(context, R.string.delete_category_msg,
                categoryName, recordingList.size());
        FirebaseHelper.logCategoryDeleted();
    }

    /**
     * Runs on the background thread and looks the recording up again by id. If it is already gone,
     * the method logs and returns without deleting anything, showing a toast or logging an event.
     */
    private void deleteRecording(Context context, int recordingId, String recordingName) {
        RecordingDao recordingDao = AppDatabase.getInstance().recordingDao();
        Recording recording = recordingDao.getById(recordingId);
        if (recording == null) {
            Log.d(TAG, "deleteRecording/entity not found for " + recordingId);
            return;
        }
        IoUtil.deleteFile(new File(recording.filePath));
        recordingDao.delete(recording);

        UiHelper.showToast(context, R.string.deleted_recording_msg, recordingName);
        FirebaseHelper.logRecordingDeleted();
    }
}
