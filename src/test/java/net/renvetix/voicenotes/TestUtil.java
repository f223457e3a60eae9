package net.renvetix.voicenotes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.renvetix.voicenotes.controller.RecordingController;
import net.renvetix.voicenotes.speech.SpeechRecognitionHelper;
import net.renvetix.voicenotes.util.AudioHelper;
import net.renvetix.voicenotes.util.GeocoderHelper;
import net.renvetix.voicenotes.util.SharedPreferenceHelper;
import net.renvetix.voicenotes.util.UiHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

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

    /**
     * Holds the record button while the microphone hears these 16 kHz samples, then lets go.
     * Playing the platform's part, the new file's duration is that of the samples. Returns the file
     * the app records into.
     */
    public static File record(MainActivity activity, short[] samples) {
        ByteBuffer audio = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        audio.asShortBuffer().put(samples);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int read = Math.min(size, audio.remaining());
                audio.get(data, offset, read);
                return read;
            }
        });
        File dir = RecordingController.getBaseDirForRecordings(activity);
        List<String> before = Arrays.asList(dir.list());
        View fab = activity.findViewById(R.id.fab);
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        File file = null;
        for (File candidate : dir.listFiles()) {
            if (!before.contains(candidate.getName())) {
                file = candidate;
            }
        }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getAbsolutePath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(samples.length / 16));
        fab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The app stops recording half a second after the release: let that time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return file;
    }

    /** The list's row at this position, once a frame has laid it out. */
    public static View row(RecyclerView list, int position) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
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
