package net.renvetix.voicenotes.suggestor;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import net.renvetix.voicenotes.database.AppDatabase;
import net.renvetix.voicenotes.database.CategoryEntity;
import net.renvetix.voicenotes.database.Recording;

/**
 * Maps a category name to the spoken prefixes that suggest it, e.g. "Buy milk" suggests
 * "Shopping".
 */
public class CategorySuggester {

    private static final HashMap<String, String[]> CATEGORY_MAPS = new HashMap<>();
    static {
        CATEGORY_MAPS.put("TODO", new String[] { "Go to", "Visit", "Fix", "Email", "Call" });
        CATEGORY_MAPS.put("To read", new String[] { "Read" });
        CATEGORY_MAPS.put("To watch", new String[] { "Watch", "See" });
        CATEGORY_MAPS.put("Shopping", new String[] { "Buy", "Purchase" });
    }

    @Nullable
    public static CategoryEntity getSuggestedCategory(@NonNull Recording recording) {
        String text = recording.transcribedText;
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String categoryAnnotation = getCategoryAnnotation(text);
        if (categoryAnnotation == null) {
            return null;
        }
        return getCategoryForAnnotation(categoryAnnotation);
    }

    @NonNull
    private static CategoryEntity getCategoryForAnnotation(@NonNull String annotation) {
        // Check if we already have this annotation, in which case, we should use the same category.
        CategoryEntity categoryEntity = AppDatabase.getInstance().categoryDao()
                .getCategoryForAnnotation(annotation);
        if (categoryEntity != null) {
            return categoryEntity;
        }

        // Next check if can re-use an existing category.
        categoryEntity = AppDatabase.getInstance().categoryDao().getByName(annotation);
        if (categoryEntity != null) {
            // This is set only on the returned object; nothing here writes it back to the
            // database.
            categoryEntity.annotation = annotation;
            return categoryEntity;
        }

        // Create a new category.
        categoryEntity = new CategoryEntity();
        categoryEntity.categoryName = annotation;
        categoryEntity.annotation = annotation;
        return categoryEntity;
    }

    @Nullable
    private static String getCategoryAnnotation(@NonNull String text) {
        // Matching ignores case. HashMap iteration order is unspecified, so if prefixes of two
        // categories could both match, which one wins is not fixed.
        for (Map.Entry<String, String[]> entry : CATEGORY_MAPS.entrySet()) {
            // TODO: We are not checking if startsWith actually ends with space or end of text.
            // E.g., "Buying" -> shopping would not return the right result.
            for (String prefix : entry.getValue()) {
                if (text.toLowerCase().startsWith(prefix.toLowerCase())) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }
}
