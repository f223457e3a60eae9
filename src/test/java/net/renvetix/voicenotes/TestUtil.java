package net.renvetix.voicenotes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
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

    /** The texts of the views with this id in the rows the home list shows, top to bottom. */
    public static List<String> listTexts(Activity activity, int id) {
        ViewGroup list = activity.findViewById(R.id.recordingList);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            if (view != null) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }
}
