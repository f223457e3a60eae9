/*
 * Keeps the most recent device location from the fused location provider so it can be read on
 * demand. startMonitoring first asks for the cached last location and then starts periodic
 * updates. Both paths feed onReceiveLocationUpdate, which keeps the newest non-null fix.
 * stopMonitoring removes only the periodic updates, so the stored location survives until a later
 * fix replaces it.
 */
package net.renvetix.voicenotes;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

class LocationHelper {
    private static final String TAG = "LocationHelper";
    // Location update intervals in milliseconds
    private static final int UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * Updates are requested every 10 seconds but accepted as often as every second.
     */
    private static final int FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    private final FusedLocationProviderClient mFusedLocationClient;
    private final LocationCallback mLocationCallback;
    /**
     * Null until the first non-null fix arrives, so callers of getLastKnownLocation must handle
     * null.
     */
    private Location mLastKnownLocation;

    public LocationHelper(Context activityContext) {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activityContext);
        // Each batch of results is reduced to its newest location.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                onReceiveLocationUpdate(locationResult.getLastLocation());
            }
        };
    }

    public void startMonitoring() {
        Log.d(TAG, "startMonitoring/Fetching last known location");
        mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                onReceiveLocationUpdate(location);
            }
        });
        // Runs right after the cached-location query is issued, not after it answers, so either
        // source may set the location first.
        startLocationUpdates();
    }

    private void onReceiveLocationUpdate(Location location) {
        // A null result, such as when the provider has no cached fix, is ignored so that an
        // earlier location is not wiped out.
        if (location == null) {
            Log.d(TAG, "onReceiveLocationUpdate/current location is null");
            return;
        }
        mLastKnownLocation = location;
        float accuracyInMeters = location.getAccuracy();
        Log.d(TAG, "current location is: "
                + (mLastKnownLocation == null ?
                "null" : (mLastKnownLocation.getLatitude() + ", "
                + mLastKnownLocation.getLongitude()))
                + " with accuracy " + accuracyInMeters + " meters");
    }


    public void stopMonitoring() {
        Log.d(TAG, "stopMonitoring/stop location monitoring");
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    public Location getLastKnownLocation() {
        return mLastKnownLocation;
    }

    private void startLocationUpdates() {
        LocationRequest locationRequest = createLocationRequest();
        // Callbacks are delivered on the main looper, so this path writes mLastKnownLocation on
        // the UI thread.
        mFusedLocationClient.requestLocationUpdates(locationRequest,
                mLocationCallback,
                Looper.getMainLooper());
    }

    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        // Balanced power trades some accuracy for lower battery use.
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        return locationRequest;
    }
}
