package net.renvetix.voicenotes.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

/**
 * The app's Room database. MainActivity builds it with its migrations and registers it with
 * setInstance; everything else reaches it through getInstance.
 */
@Database(entities = {Recording.class, CategoryEntity.class}, version = 13, exportSchema = false)
@TypeConverters(Recording.Converters.class)
public abstract class AppDatabase extends RoomDatabase {
    private static volatile AppDatabase sInstance;

    public static AppDatabase getInstance() {
        return sInstance;
    }

    public static void setInstance(AppDatabase database) {
        sInstance = database;
    }

    public abstract RecordingDao recordingDao();

    public abstract CategoryDao categoryDao();
}
