// Stand-in for Google Play services' fused location client: without Play services it hands on
// to android.location.LocationManager (last-known fixes and updates from the GPS and network
// providers).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager mLocationManager;
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newest last-known fix over the manager's providers, or null when there is none.
     */
    public Task<Location> getLastLocation() {
        Location newest = null;
        // Picks the newest last-known fix by its time across all providers, rather than a fused
        // fix as Play services gives.
        for (String provider : mLocationManager.getAllProviders()) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return Tasks.forResult(newest);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request,
                                             final LocationCallback callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Each fix arrives alone in its batch, whereas Play services may batch several.
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }
        };
        mListeners.put(callback, listener);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER}) {
            if (mLocationManager.getAllProviders().contains(provider)) {
                mLocationManager.requestLocationUpdates(provider, request.getInterval(), 0,
                        listener, looper);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = mListeners.remove(callback);
        if (listener != null) {
            mLocationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
