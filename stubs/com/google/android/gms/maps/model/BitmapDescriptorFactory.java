// Stand-in for the Google Maps SDK's BitmapDescriptorFactory: marker icons are only their hue.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
