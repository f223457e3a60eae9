/*
 * Opens an external maps app at a coordinate and draws recordings as colored pins on a Google Map.
 * showPinsOnMap clears the map on the main thread and builds marker options on the background
 * network executor. It then returns to the main thread to add the markers and move the camera to
 * the first recording that has a location. The pin hue changes for each new stretch of recordings
 * more than a day apart.
 */
package net.renvetix.voicenotes.util;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.renvetix.voicenotes.RecordingModel;

public class MapsUtil {
    private static final String TAG = "MapsUtil";

    public static void openMaps(@NonNull Context context, double latitude,
                                               double longitude) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale. The q part
        // asks the app to mark the same point.
        Uri mapsIntentUri = Uri.parse(String.format(Locale.ROOT,
                "geo:%f,%f?q=%f,%f", latitude, longitude, latitude, longitude));
        Intent mapsIntent = new Intent(Intent.ACTION_VIEW, mapsIntentUri);
        // Checking for a handling activity first avoids an ActivityNotFoundException when no maps
        // app is present. In that case only an error is logged.
        if (mapsIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(mapsIntent);
        } else {
            Log.e(TAG, "Failed to find a maps application");
        }
    }

    public static void showPinsOnMap(@NonNull final SupportMapFragment mapFragment,
                                     @NonNull final List<RecordingModel> recordingList) {
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {
                // Old markers are cleared first, so repeated calls do not stack pins.
                googleMap.clear();
                BackgroundHelper.getBackgroundNetworkHandler().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Markers, including each formatted recording time, are built off the main
                        // thread. Adding them and moving the camera go back to the main thread
                        // through UiHelper.
                        final List<MarkerOptions> markerOptionsList =
                                getPins(mapFragment.getContext(), recordingList);
                        UiHelper.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addPins(googleMap, markerOptionsList);
                                zoomToPins(googleMap, recordingList);
                            }
                        });
                    }
                }
                );
            }
        });
    }

    @NonNull
    private static List<MarkerOptions> getPins(@NonNull Context context,
                                               @NonNull List<RecordingModel> recordingList) {
        List<MarkerOptions> markerOptionsList = new ArrayList<>(recordingList.size());
        float color = 0;
        final long oneDayInMillis = 24L * 3600 * 1000;
        long prevRecordingTime = -1;
        // Recordings without a location are skipped and never move the reference time. The first
        // recording with a location sets it.
        for (RecordingModel recording : recordingList) {
            Location recordingLocation = recording.getRecordingLocation();
            if (recordingLocation == null) {
                continue;
            }
            if (prevRecordingTime < 0) {
                prevRecordingTime = recording.getCreationTime();
            }
            // The hue steps by 30 degrees when a recording is more than a day away from the
            // reference time, which then moves to that recording. Recordings at 0, 10, 30 and 40
            // hours get hues 0, 0, 30 and 30, and after 330 the hue wraps to 0.
            if (Math.abs(recording.getCreationTime() - prevRecordingTime) > oneDayInMillis) {
                prevRecordingTime = recording.getCreationTime();
                //increment the color
                color = (color + 30) % 360;
            }
            CharSequence recordingTime = RecordingModel.getHumanReadableRecordingTime(
                    context, recording.getCreationTime(), recording.getRecordingTimeZone());

            // An anchor of 0.5, 0.5 centers the icon on the point. The title is the time formatted
            // with the recording's time zone, and the snippet is the recording's name.
            markerOptionsList.add(new MarkerOptions().
                    position(new LatLng(recordingLocation.getLatitude(),
                            recordingLocation.getLongitude())).
                    anchor(0.5f, 0.5f).
                    title(recordingTime.toString()).
                    snippet(recording.getRecordingName()).
                    icon(BitmapDescriptorFactory
                            .defaultMarker(color)));
        }

        return markerOptionsList;
    }

    private static void addPins(@NonNull GoogleMap googleMap,
                                @NonNull List<MarkerOptions> markerOptionsList) {
        for (MarkerOptions marker : markerOptionsList) {
            googleMap.addMarker(marker);
        }
    }

    private static void  zoomToPins(@NonNull GoogleMap googleMap, @NonNull List<RecordingModel> recordingList)
    {
        //Search for the 1st recording, which has location info
        Location location = null;
        // Stops at the first recording with a location, so the camera centers on that one at zoom
        // 5 rather than fitting all pins. If no recording has a location, the camera is not moved.
        for(int i = 0; i < recordingList.size() && location == null; i++)
        {
            location =  recordingList.get(i).getRecordingLocation();
        }
        if(location == null)
            return;

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        //zoom to the given latlng
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 5));
    }
}
