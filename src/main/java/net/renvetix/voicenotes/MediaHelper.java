/*
 * Reads a media file's duration in milliseconds through MediaMetadataRetriever. It returns
 * UNKNOWN_DURATION when the source can't be opened or carries no duration tag, and frees the
 * retriever in a finally block on every path.
 */
package net.renvetix.voicenotes;

import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.io.File;
import java.io.IOException;

import net.renvetix.voicenotes.util.MLogger;

public class MediaHelper {
    private static final String TAG = "MediaHelper";

    public static final long UNKNOWN_DURATION = -1;

    public static long getDuration(File file) {
        long duration = UNKNOWN_DURATION;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            try {
                mediaMetadataRetriever.setDataSource(file.getAbsolutePath());
            } catch (Exception e) {
                FirebaseHelper.logException(
                        new Exception("Failed to set data source to " + file.getAbsolutePath(), e));
                // The early return still runs the finally block, so the retriever is freed on this
                // path too, and the failure is reported with the file path attached.
                return duration;
            }
            String time = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // extractMetadata yields null when the tag is absent; otherwise the value is a decimal
            // string of milliseconds, e.g. "90500" for 90.5 seconds.
            if (time != null) {
                duration = Long.parseLong(time);
            }
            return duration;
        } finally {
            try {
                // close() exists only from Q (API 29); earlier releases call release().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    mediaMetadataRetriever.close();
                } else {
                    mediaMetadataRetriever.release();
                }
            } catch (IOException e) {
                MLogger.e(e, "Failed to close MediaMetadataRetriever");
            }
        }
    }
}
