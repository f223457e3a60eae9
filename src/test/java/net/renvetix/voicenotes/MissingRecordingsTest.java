/*
 * Places two empty recording files with faked durations in the recordings directory, launches the
 * app, and checks that each file gets a row. Each row is named after its file without the
 * extension, with the duration formatted as minutes and seconds. A second launch must leave the
 * row count at two.
 */
package net.renvetix.voicenotes;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.renvetix.voicenotes.controller.RecordingController;
import net.renvetix.voicenotes.database.AppDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class MissingRecordingsTest {
    /** Recording files an older version left without rows get one at start, and only once. */
    @Test
    public void startAddsRowsForRecordingFilesWithoutOne() throws IOException {
        File dir = RecordingController.getBaseDirForRecordings(RuntimeEnvironment.getApplication());
        // 65000 ms shows as 01:05 and 3000 ms as 00:03.
        addRecordingFile(new File(dir, "Recording_1.3gp"), "65000");
        addRecordingFile(new File(dir, "Recording_2.mp3"), "3000");

        MainActivity activity = TestUtil.launch();
        TestUtil.waitFor(() -> TestUtil.listTexts(activity, R.id.recording_name).size() == 2);
        List<String> names = TestUtil.listTexts(activity, R.id.recording_name);
        List<String> durations = TestUtil.listTexts(activity, R.id.recording_duration);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            rows.add(names.get(i) + " " + durations.get(i));
        }
        // Sorted because the test does not rely on the order of the rows.
        Collections.sort(rows);
        assertEquals(Arrays.asList("Recording_1 01:05", "Recording_2 00:03"), rows);

        // The next start finds a row for each file and adds none.
        TestUtil.launch();
        // The count is read on the app's background thread through the DAO; 2 means the second
        // start added nothing.
        assertEquals(2, (int) TestUtil.onBackground(() ->
                AppDatabase.getInstance().recordingDao().getRecordingCount()));
    }

    private static void addRecordingFile(File file, String durationMs) throws IOException {
        // The file stays empty; ShadowMediaMetadataRetriever supplies its duration keyed by
        // absolute path.
        file.createNewFile();
        ShadowMediaMetadataRetriever.addMetadata(
                file.getAbsolutePath(), METADATA_KEY_DURATION, durationMs);
    }
}
