/*
 * Checks that a database left by an older version still shows its categories and notes on the home
 * screen after the app opens it. writeOldDatabase builds version 13's schema without the later
 * columns, writes Room's master table and sample rows, and sets the version.
 * assertHomeListsOldNotes then launches the app and reads the category counts, category names and
 * top-level note names.
 */
package net.renvetix.voicenotes;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A database left by an older install opens at version 13 with its categories and notes. */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
    @Test
    public void version10UpgradesThroughAllThreeSteps() {
        // At version 10 neither optional column exists, so the upgrade has to add both.
        writeOldDatabase(10);
        assertHomeListsOldNotes();
    }

    @Test
    public void version12Upgrades() {
        writeOldDatabase(12);
        assertHomeListsOldNotes();
    }

    /**
     * Writes the database as that version of the app left it: version 13's tables without the
     * columns added since, and Room's master table with that version's hash.
     */
    private static void writeOldDatabase(int version) {
        SQLiteDatabase db = RuntimeEnvironment.getApplication()
                .openOrCreateDatabase("app-database.db", Context.MODE_PRIVATE, null);
        // creationTimeZoneId exists from version 11 and alternativeTranscriptions from 12; older
        // versions leave the column out.
        db.execSQL("CREATE TABLE `Recording` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "`name` TEXT, `filePath` TEXT, `creationTime` INTEGER NOT NULL, "
                + (version >= 11 ? "`creationTimeZoneId` TEXT, " : "")
                + "`mediaDuration` INTEGER NOT NULL, `transcribedText` TEXT, "
                + (version >= 12 ? "`alternativeTranscriptions` TEXT, " : "")
                + "`latitude` TEXT, `longitude` TEXT, `geocodedLocation` TEXT, `category` INTEGER)");
        db.execSQL("CREATE TABLE `CategoryEntity` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "`categoryName` TEXT)");
        // Room keeps its schema identity hash in this table; each version writes its own hash text
        // here.
        db.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT INTO room_master_table VALUES (42, ?)",
                new Object[] {"identity hash of version " + version});
        // Autoincrement gives Work uid 1 and Home uid 2, which the notes' category values refer
        // to.
        db.execSQL("INSERT INTO CategoryEntity (categoryName) VALUES (?), (?)",
                new Object[] {"Work", "Home"});
        String insert = "INSERT INTO Recording (name, filePath, creationTime, mediaDuration, category)"
                + " VALUES (?, ?, 1600000000000, 5000, ?)";
        // Only Call the bank has category 1, in Work; the other two notes have no category.
        db.execSQL(insert, new Object[] {"Shopping list", "/data/Recording_1.3gp", null});
        db.execSQL(insert, new Object[] {"Call the bank", "/data/Recording_2.3gp", 1});
        db.execSQL(insert, new Object[] {"Dentist", "/data/Recording_3.3gp", null});
        // This sets SQLite's user_version, the version number Room upgrades from.
        db.setVersion(version);
        db.close();
    }

    private static void assertHomeListsOldNotes() {
        MainActivity activity = TestUtil.launch();
        // Work holds one note and Home none, so the counts read 1 and 0 once the migrated data has
        // loaded.
        TestUtil.waitFor(() -> TestUtil.listTexts(activity, R.id.category_recordings_count)
                .equals(Arrays.asList("1", "0")));
        assertEquals(Arrays.asList("Work", "Home"),
                TestUtil.listTexts(activity, R.id.category_name));
        // Only the uncategorised notes are listed at the top level.
        assertEquals(Arrays.asList("Shopping list", "Dentist"),
                TestUtil.listTexts(activity, R.id.recording_name));
    }
}
