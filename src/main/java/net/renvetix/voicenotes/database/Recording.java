/*
 * Room entity for one recording, plus the converter Room uses to keep its list of alternative
 * transcriptions in a single text column. equals compares every column, so a list diff can tell
 * when a shown recording changed. hashCode uses only uid, filePath and name, all of which equals
 * also compares, so equal objects still hash alike.
 */
package net.renvetix.voicenotes.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One recording. Coordinates are kept as text, category is the uid of its category or null on
 * the home page.
 */
@Entity
public class Recording {
    @PrimaryKey(autoGenerate = true)
    public int uid;
    public String name;
    public String filePath;
    public long creationTime;
    public String creationTimeZoneId;
    public long mediaDuration;
    public String transcribedText;
    /**
     * Starts empty rather than null, and rows read back go through toList, which also yields an
     * empty list for a null column.
     */
    public List<String> alternativeTranscriptions = new ArrayList<>();
    public String latitude;
    public String longitude;
    public String geocodedLocation;
    public Integer category;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Recording)) {
            return false;
        }
        Recording other = (Recording) obj;
        return uid == other.uid
                && creationTime == other.creationTime
                && mediaDuration == other.mediaDuration
                && Objects.equals(name, other.name)
                && Objects.equals(filePath, other.filePath)
                && Objects.equals(creationTimeZoneId, other.creationTimeZoneId)
                && Objects.equals(transcribedText, other.transcribedText)
                && Objects.equals(alternativeTranscriptions, other.alternativeTranscriptions)
                && Objects.equals(latitude, other.latitude)
                && Objects.equals(longitude, other.longitude)
                && Objects.equals(geocodedLocation, other.geocodedLocation)
                && Objects.equals(category, other.category);
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals compares, so two equal recordings always get the same
        // hash. Recordings that differ only in, say, transcribedText share a hash but still
        // compare unequal.
        return Objects.hash(uid, filePath, name);
    }

    /**
     * Stores the alternative transcriptions as a JSON array; a missing value reads as no
     * alternatives.
     */
    public static class Converters {
        @TypeConverter
        public static String fromList(List<String> list) {
            // A null list stays a null column rather than "[]". A list holding "hello world" and
            // "hello word" is stored as the JSON text of a two-element array.
            return list == null ? null : new JSONArray(list).toString();
        }

        @TypeConverter
        public static List<String> toList(String value) {
            List<String> list = new ArrayList<>();
            if (value == null) {
                return list;
            }
            try {
                JSONArray array = new JSONArray(value);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            } catch (JSONException e) {
                // Column text that does not parse as a JSON array fails the read outright instead
                // of yielding a partial list.
                throw new IllegalStateException("Bad alternative transcriptions: " + value, e);
            }
            return list;
        }
    }
}
