/*
 * Inserts recordings that have no zone id straight into the database. It checks that the app
 * resolves each zone from the row's latitude and longitude through a local time zone server, shows
 * the creation time in that zone, and stores the zone id. A place with no zone, or a server that
 * cannot be reached, leaves the id null and the time formatted as with no zone. The server address
 * reaches the app through a system property that is cleared after each test.
 */
package net.renvetix.voicenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import net.renvetix.voicenotes.controller.RecordingController;
import net.renvetix.voicenotes.database.AppDatabase;
import net.renvetix.voicenotes.database.Recording;
import net.renvetix.voicenotes.util.BackgroundHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import timezonedb.TimezoneDbServer;

/** Rows from older versions have no zone id; the zone is looked up from where they were made. */
@RunWith(RobolectricTestRunner.class)
public class TimezoneTest {
    private static final String URL_PROPERTY = "voicenotes.timezonedb.url";
    /** Jan 15, 2024 12:00 UTC. */
    private static final long CREATED = 1705320000000L;

    @After
    public void clearUrl() {
        // Clearing it keeps a later test from querying a server that has already stopped.
        System.clearProperty(URL_PROPERTY);
    }

    @Test
    public void zoneOfPlaceIsShownAndStored() throws Exception {
        // Port 0 lets the server choose a free port, which getPort reads back.
        TimezoneDbServer server = TimezoneDbServer.start(0);
        try {
            String url = "http://127.0.0.1:" + server.getPort() + "/v2.1/get-time-zone";
            // The first query loads the zone shapes, which takes seconds.
            new URL(url + "?lat=0&lng=0&time=0").openStream().close();
            System.setProperty(URL_PROPERTY, url);
            // The server gives the ocean point no zone, as the assertions below expect.
            MainActivity activity = launchWith("Berlin 52.52 13.405", "Tokyo 35.68 139.69",
                    "Ocean 0 -30");
            // The shared creation time is 12:00 UTC. Berlin shows it one hour ahead at 01:00 PM,
            // and Tokyo nine hours ahead at 09:00 PM.
            TestUtil.waitFor(() -> {
                List<String> times = TestUtil.listTexts(activity, R.id.recording_creation_time);
                return times.size() == 3 && times.get(0).contains("Jan 15, 2024 01:00 PM")
                        && times.get(1).contains("Jan 15, 2024 09:00 PM");
            });
            // Lookups may still be queued after the times show, so the stored ids are read only
            // once they have run.
            waitForLookups();
            assertEquals("Europe/Berlin", storedZone("Berlin"));
            assertEquals("Asia/Tokyo", storedZone("Tokyo"));
            assertNull(storedZone("Ocean"));
            // The third row is formatted as with no zone, by the same method the app uses.
            assertEquals(timeWithoutZone(activity),
                    TestUtil.listTexts(activity, R.id.recording_creation_time).get(2));
        } finally {
            server.stop();
        }
    }

    @Test
    public void serverNotRunningLeavesZoneUnknown() throws Exception {
        // Port 1 has no server, so every lookup fails.
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:1/v2.1/get-time-zone");
        MainActivity activity = launchWith("Berlin 52.52 13.405");
        // Waits on the row's name rather than its time, which is not expected to change here.
        TestUtil.waitFor(() -> TestUtil.listTexts(activity, R.id.recording_name).size() == 1);
        waitForLookups();
        assertNull(storedZone("Berlin"));
        assertEquals(Arrays.asList(timeWithoutZone(activity)),
                TestUtil.listTexts(activity, R.id.recording_creation_time));
    }

    /** Starts the app, then adds rows "name latitude longitude" with no zone id. */
    private static MainActivity launchWith(String... rows) throws Exception {
        MainActivity activity = TestUtil.launch();
        File dir = RecordingController.getBaseDirForRecordings(activity);
        // Inserts on the app's background thread, after anything it queued at launch.
        TestUtil.onBackground(() -> {
            for (String row : rows) {
                // Fields split on single spaces, so a name can't contain one; a negative longitude
                // such as -30 stays one field.
                String[] fields = row.split(" ");
                Recording recording = new Recording();
                recording.name = fields[0];
                // Each row gets an empty .3gp file in the recordings directory, so its path names
                // a file that exists.
                File file = new File(dir, fields[0] + ".3gp");
                file.createNewFile();
                recording.filePath = file.getAbsolutePath();
                recording.creationTime = CREATED;
                // Latitude and longitude are stored as the strings given.
                recording.latitude = fields[1];
                recording.longitude = fields[2];
                AppDatabase.getInstance().recordingDao().insertAll(recording);
            }
            return null;
        });
        return activity;
    }

    private static String timeWithoutZone(MainActivity activity) {
        // The text the list shows when no zone is known.
        return RecordingModel.getHumanReadableRecordingTime(activity, CREATED, null).toString();
    }

    private static String storedZone(String name) throws Exception {
        return TestUtil.onBackground(() ->
                AppDatabase.getInstance().recordingDao().getByRecordingName(name).creationTimeZoneId);
    }

    /** Lookups run one at a time on the network executor: waits for those queued so far. */
    private static void waitForLookups() {
        // An empty task queued behind the lookups finishes only after all of them; lookups queued
        // later are not covered.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        BackgroundHelper.getBackgroundNetworkHandler().execute(marker);
        TestUtil.waitFor(marker::isDone);
    }
}
