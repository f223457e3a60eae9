// Stand-in for the Google Maps SDK's BitmapDescriptor: a default marker icon of one hue.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    private final float mHue;

    BitmapDescriptor(float hue) {
        mHue = hue;
    }

    /**
     * The hue in degrees, 0 to 360.
     */
    public float getHue() {
        return mHue;
    }

    @Override
    public String toString() {
        return "hue " + mHue;
    }
}
