package net.renvetix.voicenotes.database;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Version 11 adds the zone id of each recording's creation time.
 * Existing rows keep their values and read null there.
 */
public class Version10To11Migration extends Migration {
    public Version10To11Migration() {
        super(10, 11);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE Recording ADD COLUMN creationTimeZoneId TEXT");
    }
}
