/*
 * Builds a Recording from a finished audio file plus an optional transcription, location and
 * category. It inserts the Recording through the recording DAO and returns the stored row, re-read
 * by file path. It also moves an existing recording to another category and confirms with a toast.
 * Both methods call the database directly on the calling thread.
 */
package net.renvetix.voicenotes.util;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.List;
import java.util.TimeZone;

import net.renvetix.voicenotes.FirebaseHelper;
import net.renvetix.voicenotes.R;
import net.renvetix.voicenotes.RecordingModel;
import net.renvetix.voicenotes.database.AppDatabase;
import net.renvetix.voicenotes.database.CategoryEntity;
import net.renvetix.voicenotes.database.Recording;
import net.renvetix.voicenotes.database.RecordingDao;

public class DatabaseHelper {
    private static final String TAG = "DatabaseHelper";

    @NonNull
    public static Recording insertRecordingIntoDatabase(@NonNull Context context,
                                                        @NonNull File targetFile,
                                                        @Nullable Location recordingLocation,
                                                        long mediaDuration,
                                                        @Nullable CategoryEntity category,
                                                        @Nullable List<String> transcribedTexts) {
        Recording recording = new Recording();
        // The first transcription, when there is one, names the recording and also becomes its
        // transcribedText, with the full list kept as alternatives. Otherwise the file name
        // without its extension is the name and no text is set.
        if (transcribedTexts != null && transcribedTexts.size() > 0) {
            recording.name = UiHelper.getNameFromTranscribedText(transcribedTexts.get(0));
        } else {
            recording.name = getNameWithoutExtension(targetFile.getName());
        }
        recording.filePath = targetFile.getAbsolutePath();
        // Creation time is the file's last-modified time, which File reports as 0 when the file
        // does not exist.
        recording.creationTime = targetFile.lastModified();
        recording.creationTimeZoneId = TimeZone.getDefault().getID();
        recording.mediaDuration = mediaDuration;
        if (transcribedTexts != null && transcribedTexts.size() > 0) {
            recording.transcribedText = transcribedTexts.get(0);
            recording.alternativeTranscriptions = transcribedTexts;
        }
        // Location is filled in through the shared Geocoder. The boolean result only drives the
        // debug log.
        if (RecordingModel.insertLocationInfo(
                GeocoderHelper.getGeocoder(context), recording, recordingLocation)) {
            Log.d(TAG, "insertRecordingIntoDatabase/updated location info");
        }
        // Only the category uid is stored. A null category leaves the field at its default.
        if (category != null) {
            recording.category = category.uid;
        }
        AppDatabase.getInstance().recordingDao().insertAll(recording);
        FirebaseHelper.logRecordingCreated(category != null);
        // Re-reading by file path hands back the row as the DAO stored it rather than the
        // in-memory object. This relies on filePath matching a single row.
        return AppDatabase.getInstance().recordingDao().getByFileName(recording.filePath);
    }

    private static String getNameWithoutExtension(String name) {
        // The first dot only tests whether an extension exists, and the cut is made at the last
        // dot. So "memo.v2.m4a" becomes "memo.v2", and ".m4a" becomes an empty name.
        int idx = name.indexOf('.');
        if (idx == -1){
            return name;
        }
        return name.substring(0, name.lastIndexOf('.'));
    }

    public static void changeCategory(@NonNull Context context,
                                      int recordingUid,
                                      @NonNull String recordingName,
                                      @NonNull CategoryEntity newCategoryEntity) {
        Log.d(TAG, "changeCategory of recording " + recordingName + " to " + newCategoryEntity.categoryName);
        RecordingDao dao = AppDatabase.getInstance().recordingDao();
        // Loads the current row by uid, replaces only its category, writes it back, then shows a
        // toast naming the recording and the new category.
        Recording recording = dao.getById(recordingUid);
        recording.category = newCategoryEntity.uid;
        dao.update(recording);
        UiHelper.showToast(context, R.string.recording_moved_msg, recordingName,
                newCategoryEntity.categoryName);
    }
}
