/*
 * Wraps one Recording database entity for display, building its File from the stored path and a
 * Location from the stored latitude and longitude strings. Address and time zone are filled in on
 * demand: a geocoder lookup or a TimezoneHelper query writes its result back into the entity and
 * persists it, so later calls read the stored value. Equality and hashing follow the wrapped
 * entity.
 */
package net.renvetix.voicenotes;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.common.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import net.renvetix.voicenotes.database.AppDatabase;
import net.renvetix.voicenotes.database.Recording;
import net.renvetix.voicenotes.util.BackgroundHelper;
import net.renvetix.voicenotes.util.GeocoderHelper;
import net.renvetix.voicenotes.util.TimezoneHelper;

import org.json.JSONException;

public class RecordingModel {
    private static final String TAG = "RecordingModel";

    private final File mFile;
    private final Recording mRecordingEntity;

    // Can be null if we don't know the location.
    private final Location mLocation;

    /**
     * A Location is built only when both coordinates are present; they are stored as strings and
     * parsed here, so a value Double.parseDouble rejects throws from the constructor.
     */
    public RecordingModel(Recording recordingEntity) {
        mRecordingEntity = recordingEntity;
        mFile = new File(recordingEntity.filePath);
        if ((recordingEntity.latitude != null) && (recordingEntity.longitude != null)) {
            mLocation = new Location("storage");
            mLocation.setLatitude(Double.parseDouble(recordingEntity.latitude));
            mLocation.setLongitude(Double.parseDouble(recordingEntity.longitude));
        } else {
            mLocation = null;
        }
    }

    /**
     * Generate a string describing the time and date.
     *
     * @param context      App context
     * @param time         Time & date in milliseconds since the epoch
     * @param overrideZone If not 'null' and the time is more than 7 days old, the date is
     *                     formatted in this zone; otherwise a relative string is returned.
     * @return Formatted string with the given time & date.
     */
    public static CharSequence getHumanReadableRecordingTime(
            Context context, long time, TimeZone overrideZone) {
        long relativeTo = System.currentTimeMillis();
        // Recent recordings, or ones with no known zone, get a relative string.
        if ((relativeTo - time) > DateUtils.WEEK_IN_MILLIS // 7 days is the cut off.
                && (overrideZone != null)) {
            // Format the string as "Dec 25, 2008 12:01 PM CET" or "Dec 25, 2008 12:01 PM" if we
            // are in the same time zone.
            String format = "MMM dd, yyyy hh:mm a";
            // The zone suffix is added when the recording zone's offset at the recording time
            // differs from the device zone's offset now; e.g. a recording 10 days old in a +1 hour
            // zone, viewed on a UTC device, gets "z".
            if (overrideZone.getOffset(time) !=
                    TimeZone.getDefault().getOffset(System.currentTimeMillis())) {
                format += " z";
            }
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(time);
            // Setting the zone after the instant keeps the instant and recomputes the calendar
            // fields in that zone, so the formatted clock time is local to the recording.
            cal.setTimeZone(overrideZone);
            return DateFormat.format(format, cal);
        } else {
            // Relative string at minute resolution that switches to a date once more than a day
            // has passed, with the time shown.
            return DateUtils.getRelativeDateTimeString(
                    context, time, DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS,
                    DateUtils.FORMAT_SHOW_TIME);
        }
    }

    public File getFile() {
        return mFile;
    }

    public long getDurationInSeconds() {
        // Integer division truncates: 90500 ms gives 90 seconds, and anything below 1000 ms gives
        // 0.
        return mRecordingEntity.mediaDuration / 1000;
    }

    public int getRecordingId() {
        return mRecordingEntity.uid;
    }

    public String getRecordingName() {
        return mRecordingEntity.name;
    }

    public String getGeocodedLocation(Context context) {
        Geocoder geocoder = GeocoderHelper.getGeocoder(context);

        // Only an empty cache triggers a lookup. When the lookup changes the entity, it is saved
        // on the background handler and its address field is returned, which is null if only
        // coordinates were added; when nothing changes, the result is null.
        if (mRecordingEntity.geocodedLocation == null) {
            Location location = this.getRecordingLocation();
            boolean modified = insertLocationInfo(geocoder, mRecordingEntity, location);
            if (modified) {
                // Persist the updated recording in the background.
                BackgroundHelper.getBackgroundHandler().post(
                        new Runnable() {
                            @Override
                            public void run() {
                                AppDatabase.getInstance().recordingDao().update(mRecordingEntity);
                            }
                        });
            } else {
                Log.d(TAG, "getGeocodedLocation/updated location info");
                return null;
            }
        }
        return mRecordingEntity.geocodedLocation;
    }

    /**
     * Fills missing coordinates from the location, then asks the geocoder for one address and
     * keeps its first line. Returns whether the recording changed: a null location gives false,
     * and coordinates already present with a non-blank address also give false without a lookup.
     * Geocoder I/O failures and out-of-range coordinates are logged and leave the address
     * unchanged.
     */
    public static boolean insertLocationInfo(
            Geocoder geocoder, Recording recording, Location location) {
        if (location == null) {
            return false;
        }
        boolean modified = false;
        if (Strings.isEmptyOrWhitespace(recording.latitude) ||
                Strings.isEmptyOrWhitespace(recording.longitude)) {
            recording.latitude = Double.toString(location.getLatitude());
            recording.longitude = Double.toString(location.getLongitude());
            modified = true;
        }

        if ((!modified) && (!Strings.isEmptyOrWhitespace(recording.geocodedLocation))) {
            // Nothing to do.
            Log.d(TAG, "No need to add location" +
                    " modified: " + modified +
                    " current geocode:" + Strings.isEmptyOrWhitespace(recording.geocodedLocation));
            return modified;
        }

        try {
            List<Address> addresses =
                    geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

            // getMaxAddressLineIndex is -1 for an address with no lines, so this check guards
            // getAddressLine(0).
            if (addresses.size() > 0 && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                recording.geocodedLocation = addresses.get(0).getAddressLine(0);
                modified = true;
            } else {
                Log.d(TAG, "No geocoded location found at " + location);
            }
        } catch (IOException ioe) {
            // Catch network or other I/O problems
            Log.e(TAG, "Error trying to get geocoded location", ioe);
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values
            Log.e(TAG, "Invalid latitude and/or longitude in \"" + recording.name +
                    "\" Latitude = " + location.getLatitude() +
                    ", Longitude = " + location.getLongitude(), illegalArgumentException);
        }
        return modified;
    }

    public Location getRecordingLocation() {
        return mLocation;
    }

    public TimeZone getRecordingTimeZone() {
        // A stored zone id wins. Otherwise the zone is looked up from the location and creation
        // time, and the result is null when there is no location or the lookup throws.
        if (!TextUtils.isEmpty(mRecordingEntity.creationTimeZoneId)) {
            return TimeZone.getTimeZone(mRecordingEntity.creationTimeZoneId);
        }
        if (mLocation == null) {
            return null;
        }
        TimezoneHelper.TimeZoneInfo timezoneInfo;
        try {
            timezoneInfo = TimezoneHelper.getTimezoneInLocation(mLocation, getCreationTime());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }

        // Map the returned zone name to a java.util.TimeZone.
        TimeZone timeZone = TimeZone.getTimeZone(timezoneInfo.getZoneName());
        Log.v(TAG, "getRecordingTimeZone" +
                "/Mapping Timezone " + timezoneInfo.getZoneName() +
                " to " + timeZone.getDisplayName() +
                " with offset " + timeZone.getOffset(getCreationTime()) +
                " and name " + timeZone.getID());
        // getOffset() returns milliseconds; divide by 1000 to compare with the offset in seconds.
        if (timeZone.getOffset(getCreationTime()) == 0 &&
                (timeZone.getOffset(getCreationTime()) / 1000) != timezoneInfo.getGmtOffsetInSeconds()) {
            Log.w(TAG, "Returned timezone offset in seconds: " +
                    (timeZone.getOffset(getCreationTime()) / 1000) +
                    " GMT offset: " +
                    timezoneInfo.getGmtOffsetInSeconds());
            return null;
        }

        // Store the timezone in the database for future use.
        mRecordingEntity.creationTimeZoneId = timeZone.getID();
        Log.d(TAG, "Updating recording with timezone ID: " + timeZone.getID());
        AppDatabase.getInstance().recordingDao().update(mRecordingEntity);
        return timeZone;
    }

    public String getTranscribedText() {
        return mRecordingEntity.transcribedText;
    }

    public long getCreationTime() {
        return mRecordingEntity.creationTime;
    }

    public List<String> getAlternativeTranscriptions() {
        return mRecordingEntity.alternativeTranscriptions;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RecordingModel)) {
            return false;
        }
        // Two models are equal when their entities are, regardless of the File and Location built
        // from them.
        return mRecordingEntity.equals(((RecordingModel) obj).mRecordingEntity);
    }

    @Override
    public int hashCode() {
        return mRecordingEntity.hashCode();
    }
}
