/*
 * Room access to categories. The two list queries return rows in uid order: one as LiveData that
 * Room delivers again after each change to the table, the other read once. The lookups by name or
 * annotation return the first matching row, or null when none matches.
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
public interface CategoryDao {
    @Query("SELECT * FROM CategoryEntity ORDER BY uid")
    LiveData<List<CategoryEntity>> getAllAsLiveData();

    @Query("SELECT * FROM CategoryEntity ORDER BY uid")
    List<CategoryEntity> getAll();

    /**
     * With LIMIT 1, if two categories share a name only one of them comes back, and the query
     * fixes no order for which.
     */
    @Query("SELECT * FROM CategoryEntity WHERE categoryName = :name LIMIT 1")
    CategoryEntity getByName(String name);

    @Query("SELECT * FROM CategoryEntity WHERE annotation = :annotation LIMIT 1")
    CategoryEntity getCategoryForAnnotation(String annotation);

    @Insert
    void insertAll(CategoryEntity... categories);

    @Update
    void update(CategoryEntity category);

    @Delete
    void delete(CategoryEntity category);
}
