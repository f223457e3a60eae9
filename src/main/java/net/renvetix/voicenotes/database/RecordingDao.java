/*
 * Room queries over recordings. Home-page rows are those with a null category, category pages
 * match the category uid, and every list comes back in uid order. The LiveData variants emit again
 * when the table changes; the plain variants read once.
 */
package net.renvetix.voicenotes.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface RecordingDao {
    /**
     * IS NULL is required here because "category = NULL" matches no rows in SQL.
     */
    @Query("SELECT * FROM Recording WHERE category IS NULL ORDER BY uid")
    LiveData<List<Recording>> getUncategorizedRecordings();

    @Query("SELECT * FROM Recording WHERE category = :categoryId ORDER BY uid")
    LiveData<List<Recording>> getByCategoryLiveData(int categoryId);

    @Query("SELECT * FROM Recording WHERE category = :categoryId ORDER BY uid")
    List<Recording> getByCategory(int categoryId);

    @Query("SELECT * FROM Recording WHERE uid = :uid")
    Recording getById(int uid);

    @Query("SELECT * FROM Recording WHERE filePath = :filePath LIMIT 1")
    Recording getByFileName(String filePath);

    @Query("SELECT * FROM Recording WHERE name = :name LIMIT 1")
    Recording getByRecordingName(String name);

    @Query("SELECT COUNT(*) FROM Recording")
    int getRecordingCount();

    @Insert
    void insertAll(Recording... recordings);

    @Update
    void update(Recording recording);

    @Delete
    void delete(Recording recording);
}
