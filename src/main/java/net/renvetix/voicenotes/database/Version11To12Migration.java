package net.renvetix.voicenotes.database;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Version 12 adds the alternative transcriptions of each recording.
 * Existing rows keep their values and read null there.
 */
public class Version11To12Migration extends Migration {
    public Version11To12Migration() {
        super(11, 12);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE Recording ADD COLUMN alternativeTranscriptions TEXT");
    }
}
