/*
 * Deletes a file and reports the outcome, where a file that is already absent counts as success.
 * False comes only from a file that exists but could not be deleted.
 */
package net.renvetix.voicenotes.util;

import android.util.Log;

import java.io.File;

public class IoUtil {
    private static final String TAG = "IoUtil";

    public static boolean deleteFile(File file) {
        // Delete this file
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "deleteRecording/Failed to delete file " +
                    file.getAbsolutePath());
            return false;
        }
        return true;
    }
}
