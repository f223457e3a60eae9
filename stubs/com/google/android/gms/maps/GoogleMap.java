// Stand-in for the Google Maps SDK's GoogleMap: draws nothing, keeps the markers it is given and
// the last camera move, and logs each.
package com.google.android.gms.maps;

import android.util.Log;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    private static final String TAG = "GoogleMap";
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraUpdate mCameraUpdate;

    GoogleMap() {
    }

    public void clear() {
        Log.d(TAG, "clear");
        mMarkers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        Log.d(TAG, "addMarker " + options.getPosition() + " " + options.getTitle() + " "
                + options.getSnippet() + " " + options.getIcon());
        mMarkers.add(marker);
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        Log.d(TAG, "animateCamera " + update.getTarget() + " zoom " + update.getZoom());
        mCameraUpdate = update;
    }

    /**
     * The markers added since the last clear, oldest first.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    /**
     * The last camera move, or null when the camera was never moved.
     */
    public CameraUpdate getLastCameraUpdate() {
        return mCameraUpdate;
    }
}
