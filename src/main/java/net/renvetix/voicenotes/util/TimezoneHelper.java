/*
 * Looks up the time zone at a device location by sending a GET request with the coordinates and a
 * time to a time zone web service, then turning the JSON reply into an immutable TimeZoneInfo.
 * Requests are spaced by a lock on a shared timestamp, so that across all threads a new request
 * starts no sooner than one second after the last one began. Network failures, a non-200 status
 * and a reply whose status is not OK all surface as IOException, and malformed JSON surfaces as
 * JSONException. A private nested helper queries a second service for the zone name only.
 */
package net.renvetix.voicenotes.util;

import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.util.IOUtils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class TimezoneHelper {
    private static final String TAG = "TimezoneHelper";
    private static final String API_URL = "https://api.timezonedb.com/v2.1/get-time-zone";
    private static final String API_KEY = "YOUR_TIMEZONEDB_API_KEY";

    /**
     * Also serves as the lock object for the rate limit, so every caller of getTimezoneInLocation
     * contends for the same monitor.
     */
    private static final AtomicLong lastAccessedTime = new AtomicLong(-1);
    private static final long MIN_DELAY_IN_MS = 1000L;

    /**
     * Immutable result holding the offset from GMT in seconds, the short zone abbreviation and the
     * full zone name, as the service returned them.
     */
    public static class TimeZoneInfo {
        private final int mGmtOffset;
        private final String mZoneCode;
        private final String mZoneName;

        public TimeZoneInfo(int gmtOffset, String zoneCode, String zoneName) {
            mGmtOffset = gmtOffset;
            mZoneCode = zoneCode;
            mZoneName = zoneName;
        }

        public int getGmtOffsetInSeconds() {
            return mGmtOffset;
        }

        public String getZoneCode() {
            return mZoneCode;
        }

        public String getZoneName() {
            return mZoneName;
        }
    }

    /**
     * This is a blocking network call, so it must run off the main thread, where Android rejects
     * network access.
     */
    public static TimeZoneInfo getTimezoneInLocation(Location location,
                                                     long timeInMilliseconds) throws
            IOException, JSONException {
        // Rate limit calls.
        synchronized (lastAccessedTime) {
            // The lock is held while sleeping, so concurrent callers go one at a time. A call
            // within a second of the previous one sleeps the full second, not just the remainder.
            // The initial -1 means the first call never waits, and an interrupt ends the sleep
            // early; the thread stays interrupted and the call proceeds.
            if ((System.currentTimeMillis() - lastAccessedTime.get()) < MIN_DELAY_IN_MS) {
                try {
                    Thread.sleep(MIN_DELAY_IN_MS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
            // Stamped after any sleep, so the next caller's one-second window is measured from the
            // start of this request.
            lastAccessedTime.set(System.currentTimeMillis());
        }
        // A system property can replace the endpoint, for example to point at a test server;
        // otherwise API_URL is used. Uri.Builder percent-encodes each query value.
        Uri uri = Uri.parse(System.getProperty("voicenotes.timezonedb.url", API_URL)).buildUpon()
                .appendQueryParameter("key", API_KEY)
                .appendQueryParameter("format", "json")
                .appendQueryParameter("by", "position")
                .appendQueryParameter("lat", String.valueOf(location.getLatitude()))
                .appendQueryParameter("lng", String.valueOf(location.getLongitude()))
                .appendQueryParameter("time",
                        String.valueOf(timeInMilliseconds))
                .build();
        URL url = new URL(uri.toString());


        // Wrapped by Firebase Performance Monitoring so the request's timing is recorded. The cast
        // holds because an http or https URL yields an HttpURLConnection.
        HttpURLConnection urlConnection =
                (HttpURLConnection) FirebasePerfUrlConnection.instrument(
                        url.openConnection());

        InputStream in = urlConnection.getInputStream();
        int responseCode = urlConnection.getResponseCode();
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException("Failed to get response: " + urlConnection.getResponseMessage());
        }

        // Reads the whole body and closes the stream. The bytes are decoded with the platform
        // default charset.
        byte [] data = IOUtils.readInputStreamFully(in, true);
        final String responseData = new String(data);
        Log.d(TAG, "Response data is " + responseData);
        JSONObject json = new JSONObject(responseData);
        String status = json.getString("status");
        // The service reports errors inside a 200 reply, so the status field is checked separately
        // and the full body goes into the exception.
        if (!"OK".equals(status)) {
            throw new IOException("Failed response: " + responseData);
        }
        // The offset is parsed from text. A value that is not an integer throws
        // NumberFormatException, which is unchecked and not among the declared exceptions.
        int gmtOffset = Integer.parseInt(json.getString("gmtOffset"));
        String zoneCode = json.getString("abbreviation");
        String zoneName = json.getString("zoneName");
        Log.d(TAG, "Time zone is " + zoneName);
        return new TimeZoneInfo(
                gmtOffset, zoneCode, zoneName);
    }

    /**
     * Follows the same request flow against a second service and returns only the zone name
     * string, with no rate limit applied.
     */
    private static class GoogleTimeZoneHelper {
        private static final String GOOGLE_TIMEZONE_URL =
                "https://maps.googleapis.com/maps/api/timezone/json?";
        private static final String GOOGLE_API_KEY =
                "YOUR_GOOGLE_API_KEY";

        public static String getTimezoneInLocationViaGoogle(Location location) throws
                IOException, JSONException {
            // The URL is built by concatenation. The timestamp is the current time in whole
            // seconds, so 5,500 ms becomes 5.
            String url = GOOGLE_TIMEZONE_URL + "location=" + location.getLatitude() + "," +
                    location.getLongitude() + "&timestamp=" +
                    (System.currentTimeMillis() / 1000) +
                    "&key=" + GOOGLE_API_KEY;

            HttpsURLConnection connection =
                    (HttpsURLConnection) FirebasePerfUrlConnection.instrument(
                            new URL(url).openConnection());

            byte[] responseBytes = IOUtils.readInputStreamFully(
                    connection.getInputStream(), true);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Failed to get response: " +
                        connection.getResponseMessage());
            }
            final String responseData = new String(responseBytes);
            Log.d(TAG, "Response data is " + responseData);
            JSONObject json = new JSONObject(new String(responseBytes));
            // Only the timeZoneName field is read. A reply without it throws JSONException.
            String timeZone = json.getString("timeZoneName");
            Log.d(TAG, "Time zone is " + timeZone);
            return timeZone;
        }
    }
}
