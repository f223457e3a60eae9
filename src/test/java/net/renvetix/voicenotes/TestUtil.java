package net.renvetix.voicenotes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.MediaMetadataRetriever;
import android.os.ConditionVariable;
import android.os.Looper;
import android.speech.RecognitionService;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.renvetix.voicenotes.speech.SpeechRecognitionHelper;
import net.renvetix.voicenotes.util.AudioHelper;
import net.renvetix.voicenotes.util.BackgroundHelper;
import net.renvetix.voicenotes.util.GeocoderHelper;
import net.renvetix.voicenotes.util.SharedPreferenceHelper;
import net.renvetix.voicenotes.util.UiHelper;
import net.renvetix.voicenotes.view.AddNewCategoryDialogFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Starts the app as a user would, and waits for its background threads. */
public class TestUtil {
    /**
     * Launches MainActivity with the recording and location permissions granted, after dropping
     * the app's singletons that still hold an earlier test's application.
     */
    public static MainActivity launch() {
        return launchController().get();
    }

    /** As launch(), giving the controller that can recreate the activity. */
    public static ActivityController<MainActivity> launchController() {
        forgetSingletons();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Holds the record button while the microphone hears these 16 kHz samples, then lets go.
     * Playing the platform's part, the new file's duration is that of the samples. Returns the file
     * the app records into.
     */
    public static File record(MainActivity activity, short[] samples) {
        ByteBuffer audio = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        audio.asShortBuffer().put(samples);
        pressRecordButton(activity, audio.array());
        File file = activity.getRecordingFile();
        releaseRecordButton(activity);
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

    /**
     * Presses the record button and holds it until the microphone has heard {@code audio} (16 kHz
     * mono 16-bit samples); it hears nothing after that. Plays the platform's media retriever by
     * registering the duration of those samples for the file the app records into.
     */
    public static void pressRecordButton(MainActivity activity, byte[] audio) {
        AtomicInteger heard = new AtomicInteger();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int count = Math.min(size, audio.length - heard.get());
                if (count == 0) {
                    // Like a microphone with nothing to give yet, rather than a busy loop.
                    LockSupport.parkNanos(10_000_000);
                }
                System.arraycopy(audio, heard.getAndAdd(count), data, offset, count);
                return count;
            }
        });
        touchRecordButton(activity, MotionEvent.ACTION_DOWN);
        File file = activity.getRecordingFile();
        if (file != null) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getAbsolutePath()),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "" + audio.length / 32);
        }
        waitFor(() -> heard.get() == audio.length);
    }

    /** Lifts the finger and lets the time pass after which the app stops recording. */
    public static void releaseRecordButton(MainActivity activity) {
        touchRecordButton(activity, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void touchRecordButton(MainActivity activity, int action) {
        activity.findViewById(R.id.fab)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Whether a view on screen shows the text. */
    public static boolean shows(MainActivity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text,
                View.FIND_VIEWS_WITH_TEXT);
        return !views.isEmpty();
    }

    /** Installs an app that opens geo: links, as a device with a maps app has. */
    public static void installMapsApp() {
        ComponentName maps = new ComponentName("org.maps", "org.maps.Map");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        ShadowPackageManager packageManager =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(maps);
        packageManager.addIntentFilterForActivity(maps, geo);
    }

    /** Installs a speech recognition service, as a device with one has. */
    public static void installSpeechRecognizer() {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.recognizer";
        recognizer.serviceInfo.name = "com.example.recognizer.Service";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
    }

    /** Keeps the app's background thread busy until the returned condition is opened. */
    public static ConditionVariable holdBackgroundThread() {
        ConditionVariable held = new ConditionVariable();
        BackgroundHelper.getBackgroundHandler().post(held::block);
        return held;
    }

    /** Runs this on the app's background thread, after what the app queued there, and waits. */
    public static <T> T onBackground(Callable<T> work) {
        FutureTask<T> task = new FutureTask<>(work);
        BackgroundHelper.getBackgroundHandler().post(task);
        waitFor(task::isDone);
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static RecordingListAdapter adapter(MainActivity activity) {
        return (RecordingListAdapter)
                ((RecyclerView) activity.findViewById(R.id.recordingList)).getAdapter();
    }

    /** Records two seconds of silence and waits for its row. */
    public static File recordRow(MainActivity activity) {
        int count = adapter(activity).getNumRecordings();
        File file = record(activity, new short[32000]);
        waitFor(() -> adapter(activity).getNumRecordings() == count + 1);
        return file;
    }

    /** The view at this adapter position of the recording list, laid out. */
    public static View row(MainActivity activity, int position) {
        return row((RecyclerView) activity.findViewById(R.id.recordingList), position);
    }

    /** Waits for a dialog of this fragment type to show and returns it. */
    public static AlertDialog dialog(MainActivity activity, Class<?> type) {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment)) {
                    found[0] = (AlertDialog) ((DialogFragment) fragment).getDialog();
                }
            }
            return found[0] != null && found[0].isShowing();
        });
        return found[0];
    }

    /** Taps the item with this text in the dialog's list, once the list is filled. */
    public static void pick(AlertDialog dialog, String text) {
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        waitFor(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("No item " + text);
    }

    /** Types this text into the dialog's field and presses OK. */
    public static void enter(AlertDialog dialog, String text) {
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Types a name the dialog refuses: the toast says why and the dialog stays open. */
    public static void enterRefused(AlertDialog dialog, String text, String toast) {
        enter(dialog, text);
        waitForToast(toast);
        if (!dialog.isShowing()) {
            throw new AssertionError("The dialog closed on " + text);
        }
    }

    public static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Adds a category through the menu. */
    public static void addCategory(MainActivity activity, String name) {
        shadowOf(activity).clickMenuItem(R.id.action_create_category);
        AlertDialog dialog = dialog(activity, AddNewCategoryDialogFragment.class);
        enter(dialog, name);
        waitFor(() -> !dialog.isShowing());
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
