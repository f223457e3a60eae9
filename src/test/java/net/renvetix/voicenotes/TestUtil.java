package net.renvetix.voicenotes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import net.renvetix.voicenotes.speech.SpeechRecognitionHelper;
import net.renvetix.voicenotes.util.AudioHelper;
import net.renvetix.voicenotes.util.GeocoderHelper;
import net.renvetix.voicenotes.util.SharedPreferenceHelper;
import net.renvetix.voicenotes.util.UiHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a user would, and waits for its background threads. */
public class TestUtil {
    /**
     * Launches MainActivity with the recording and location permissions granted, after dropping
     * the app's singletons that still hold an earlier test's application.
     */
    public static MainActivity launch() {
        forgetSingletons();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static void forgetSingletons() {
        setStatic(SharedPreferenceHelper.class, "sSingleton", null);
        setStatic(AudioHelper.class, "sSingleton", null);
        setStatic(GeocoderHelper.class, "sGeocoder", null);
        setStatic(UiHelper.class, "sToast", null);
        setStatic(SpeechRecognitionHelper.class, "sSingleton", null);
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
