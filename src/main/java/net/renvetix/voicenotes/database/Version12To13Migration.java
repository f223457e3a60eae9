package net.renvetix.voicenotes.database;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Version 13 adds the annotation that links a category to a suggestion.
 * Existing rows keep their values and read null there.
 */
public class Version12To13Migration extends Migration {
    public Version12To13Migration() {
        super(12, 13);
    }

    @Override
    public void migrate(@NonNull SupportSQLiteDatabase database) {
        database.execSQL("ALTER TABLE CategoryEntity ADD COLUMN annotation TEXT");
    }
}
