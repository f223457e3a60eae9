/*
 * Lets the user pick one of several alternative transcriptions for a recording, or switch to
 * writing one by hand. The factory stores the recording id, name, current transcription and
 * alternatives in the arguments. The list view shows the alternatives followed by a write-your-own
 * entry. Picking an alternative saves it as the recording's transcribed text on the background
 * handler. Picking the last entry opens the edit dialog seeded with the current transcription, and
 * the dialog closes in both cases.
 */
package net.renvetix.voicenotes.view;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.renvetix.voicenotes.FirebaseHelper;
import net.renvetix.voicenotes.R;
import net.renvetix.voicenotes.database.AppDatabase;
import net.renvetix.voicenotes.database.Recording;
import net.renvetix.voicenotes.database.RecordingDao;
import net.renvetix.voicenotes.util.BackgroundHelper;
import net.renvetix.voicenotes.util.FragmentUtil;

public class ChooseTranscriptionForRecordingDialogFragment extends AbstractListViewDialogFragment {
    private static final String TAG = "ChooseTranscription";

    private static final String KEY_RECORDING_NAME = "recordingName";
    private static final String KEY_RECORDING_ID = "recordingId";
    private static final String KEY_RECORDING_TRANSCRIPTION = "recordingTranscription";
    private static final String KEY_ALTERNATIVE_TRANSCRIPTIONS = "alternativeTranscriptions";

    /**
     * An empty alternatives list throws a RuntimeException before the arguments are attached, so
     * callers must pass at least one alternative.
     */
    public static DialogFragment newInstance(int recordingId,
                                             String recordingName,
                                             String transcription,
                                             List<String> alternativeTranscriptions) {
        DialogFragment fragment = new ChooseTranscriptionForRecordingDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_RECORDING_ID, recordingId);
        args.putString(KEY_RECORDING_NAME, recordingName);
        args.putString(KEY_RECORDING_TRANSCRIPTION, transcription);
        if (alternativeTranscriptions.size() == 0) {
            throw new RuntimeException("No alternative transcriptions exist");
        }
        // Convert it to ArrayList as we would want to add an element for write your own.
        args.putStringArrayList(KEY_ALTERNATIVE_TRANSCRIPTIONS,
                new ArrayList<>(alternativeTranscriptions));
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected String getTitle(@NonNull Context context) {
        // The recording name is filled into the title string resource.
        return context.getString(R.string.choose_alternative_transcription_for,
                getArguments().getString(KEY_RECORDING_NAME));
    }

    @Override
    protected int getIcon() {
        return android.R.drawable.ic_dialog_info;
    }

    @Override
    protected ListView getCustomView(@NonNull Context context) {
        return getTranscriptionsListView(
                getArguments().getInt(KEY_RECORDING_ID),
                getArguments().getString(KEY_RECORDING_NAME),
                getArguments().getString(KEY_RECORDING_TRANSCRIPTION),
                // A copy, so the entry added for write your own stays out of the arguments.
                new ArrayList<>(getArguments().getStringArrayList(KEY_ALTERNATIVE_TRANSCRIPTIONS)));
    }

    /**
     * Appends the write-your-own label to the list it receives, so that list must be mutable.
     * Because the label is always added last, the last index always stands for it.
     */
    private ListView getTranscriptionsListView(final int recordingId,
                                               final String recordingName,
                                               final String transcription,
                                               final List<String> alternativeTranscriptions) {
        final Context context = getContext();
        ListView listView = new ListView(context);

        alternativeTranscriptions.add(getContext().getString(R.string.write_your_own));
        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(context,
                android.R.layout.simple_list_item_activated_1, alternativeTranscriptions);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // With two alternatives the list holds three rows, so position 2 (size 3 minus 1)
                // is write-your-own and positions 0 and 1 are real transcriptions.
                if (position == alternativeTranscriptions.size() - 1) {
                    showEditTranscriptionDialog(recordingId, recordingName, transcription);
                    getDialog().dismiss();
                    return;
                }
                final String newChosenTranscription = alternativeTranscriptions.get(position);
                Log.d(TAG, String.format(Locale.ROOT,
                        "New chosen transcription for \"%s\" is \"%s\"",
                        recordingName, newChosenTranscription));
                // The background task reads the row by id, replaces its transcribed text and
                // writes it back. The dialog is dismissed without waiting for the write.
                BackgroundHelper.getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        RecordingDao dao = AppDatabase.getInstance().recordingDao();
                        Recording recording = dao.getById(recordingId);
                        recording.transcribedText = newChosenTranscription;
                        dao.update(recording);
                        FirebaseHelper.logRecordingTranscriptionSelected();
                    }
                });
                getDialog().dismiss();
            }
        });
        return listView;
    }

    /**
     * Opens the edit dialog through the activity, using the recording's current transcription
     * rather than any alternative as the starting text.
     */
    private void showEditTranscriptionDialog(int recordingId,
                                             String recordingName,
                                             String transcription) {
        DialogFragment dialogFragment =
                EditTranscriptionForRecordingDialogFragment.newInstance(recordingId,
                        recordingName, transcription);
        FragmentUtil.addFragment(getActivity(), dialogFragment);
    }
}
