package net.renvetix.voicenotes.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A category of recordings. annotation is the CategorySuggester key that led to it, if any.
 */
@Entity
public class CategoryEntity {
    @PrimaryKey(autoGenerate = true)
    public int uid;
    public String categoryName;
    public String annotation;
}
