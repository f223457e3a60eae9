/*
 * Keeps one Geocoder for the whole process, created on first use with the given context and the
 * default locale at that time. Later calls return that same Geocoder, whatever context they pass
 * and whatever the locale has become.
 */
package net.renvetix.voicenotes.util;

import android.content.Context;
import android.location.Geocoder;

import java.util.Locale;

public class GeocoderHelper {
    private static volatile Geocoder sGeocoder;

    public static Geocoder getGeocoder(Context context) {
        if (sGeocoder == null) {
            synchronized (GeocoderHelper.class) {
                if (sGeocoder == null) {
                    sGeocoder = new Geocoder(context, Locale.getDefault());
                }
            }
        }
        return sGeocoder;
    }
}
