/*
 * Hosts the main screen: a list of recordings and categories, a recording button driven by a touch
 * listener, and a map that can replace the list. onCreate builds the Room database and registers
 * it with AppDatabase before the list adapter is created and before a background task queries it.
 * RecordingButtonTouchListener receives the activity as RecordingController.ActivityProvider.
 * Through the provider methods here it reads and sets the current recording file, gets the
 * location and current category, and shows or hides the recording indicator. Location monitoring
 * runs between onResume and onPause, and onPause also stops any recording in progress.
 */
package net.renvetix.voicenotes;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.RECORD_AUDIO;

import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.kobakei.ratethisapp.RateThisApp;

import java.io.File;
import java.util.ArrayList;

import net.renvetix.voicenotes.controller.RecordingController;
import net.renvetix.voicenotes.database.AppDatabase;
import net.renvetix.voicenotes.database.CategoryEntity;
import net.renvetix.voicenotes.database.Recording;
import net.renvetix.voicenotes.database.Version10To11Migration;
import net.renvetix.voicenotes.database.Version11To12Migration;
import net.renvetix.voicenotes.database.Version12To13Migration;
import net.renvetix.voicenotes.speech.SpeechRecognitionHelper;
import net.renvetix.voicenotes.util.BackgroundHelper;
import net.renvetix.voicenotes.util.DatabaseHelper;
import net.renvetix.voicenotes.util.FragmentUtil;
import net.renvetix.voicenotes.util.MapsUtil;
import net.renvetix.voicenotes.util.PermissionsHelper;
import net.renvetix.voicenotes.util.SharedPreferenceHelper;
import net.renvetix.voicenotes.util.UiHelper;
import net.renvetix.voicenotes.view.AddNewCategoryDialogFragment;
import net.renvetix.voicenotes.view.ApplicationSettingsFragment;
import net.renvetix.voicenotes.view.AudioRecorderHelper;
import net.renvetix.voicenotes.view.RecordingButtonTouchListener;

public class MainActivity extends AppCompatActivity
        implements RecordingController.ActivityProvider {
    /**
     * Request code matched in onRequestPermissionsResult; any other code there throws.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private static final String TAG = "MainActivity";
    private static final String APP_DATABASE_NAME = "app-database.db";
    private RecordingListAdapter mRecordingListAdapter;
    private RecordingButtonTouchListener mRecordingButtonTouchListener;
    private LocationHelper mLocationHelper;
    // Permissions status
    private boolean mHasRecordingPermission = false;
    /**
     * Both flags are refreshed on every onResume and again when a permission request returns.
     */
    private boolean mHasGpsPermission = false;
    // File the audio is written to.
    private File mRecordingFile;

    // UI components
    private View mRecordingView;
    private RecyclerView mRecyclerView;
    private View mRecordingFAB;
    private SupportMapFragment mMapView;

    /**
     * Crashlytics collection is switched on as soon as the activity object is constructed, before
     * onCreate runs.
     */
    public MainActivity() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseHelper.initAnalytics(this);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(null);

        mRecordingView = findViewById(R.id.recording_indicator);
        mRecyclerView = findViewById(R.id.recordingList);
        mMapView = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mRecordingFAB = findViewById(R.id.fab);
        mRecordingButtonTouchListener = new RecordingButtonTouchListener(this, this);

        mRecordingFAB.setOnTouchListener(mRecordingButtonTouchListener);
        // The map starts hidden; the show-map menu action and the back button switch it against
        // the list.
        mMapView.getView().setVisibility(View.GONE);
        mLocationHelper = new LocationHelper(this);
        AppDatabase db = Room.databaseBuilder(getApplicationContext(),
                AppDatabase.class, APP_DATABASE_NAME)
                .addMigrations(new Version10To11Migration())
                .addMigrations(new Version11To12Migration())
                .addMigrations(new Version12To13Migration())
                .build();
        // Registered here so that the background task below can reach the database through
        // AppDatabase.getInstance().
        AppDatabase.setInstance(db);

        // Creates mRecordingListAdapter, which must exist before the posted task runs because that
        // task uses it.
        loadExistingRecordings(savedInstanceState);
        FirebaseHelper.logAppOpened();
        RateThisApp.onCreate(this);
        // Reconciling files with the list and counting rows touch storage and the database, so
        // they run on the background handler.
        BackgroundHelper.getBackgroundHandler().post(() -> {
            mRecordingListAdapter.addAnyMissingRecordings(
                    this, RecordingController.getBaseDirForRecordings(this));
            int numRecordings = AppDatabase.getInstance().recordingDao().getRecordingCount();
            // The rate prompt is considered only with more than 10 recordings: 11 qualifies and 10
            // does not. RateThisApp still decides whether to show it, and the call is posted back
            // to the UI thread because it opens a dialog.
            if (numRecordings > 10) {
                UiHelper.runOnUiThread(() -> RateThisApp.showRateDialogIfNeeded(MainActivity.this));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        mHasRecordingPermission = PermissionsHelper.hasPermission(this, RECORD_AUDIO);
        mHasGpsPermission = PermissionsHelper.hasPermission(this, ACCESS_FINE_LOCATION);

        // Without fine-location permission no monitoring starts, so getLastKnownLocation keeps
        // returning the previous value or null.
        if (mHasGpsPermission) {
            mLocationHelper.startMonitoring();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates stop whenever the activity leaves the foreground.
        mLocationHelper.stopMonitoring();
        // A non-null recording file marks a recording in progress; it is stopped so that no
        // recording goes on while the activity is paused.
        if (mRecordingFile != null) {
            // Stop the current recording.
            mRecordingButtonTouchListener.stopRecording();
        }
    }

    private void loadExistingRecordings(Bundle savedInstanceState) {
        mRecordingListAdapter = new RecordingListAdapter(this, savedInstanceState);
        Log.d(TAG, "loadExistingRecordings/setAdapter");
        mRecyclerView.setAdapter(mRecordingListAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void requestPermissions(String[] requiredPermissions) {
        ActivityCompat.requestPermissions(this, AudioRecorderHelper.permissions, REQUEST_RECORD_AUDIO_PERMISSION);
    }

    @Override
    public void suggestCategoryFor(
            @NonNull Recording recording,
            @NonNull CategoryEntity suggestedCategory) {
        // A uid above 0 is taken to mean the category is already stored, and 0 or less means it
        // must be created first; the same test picks the message text.
        final boolean categoryExists = suggestedCategory.uid > 0;
        final String message = categoryExists ?
                getString(R.string.suggest_existing_category, suggestedCategory.categoryName) :
                getString(R.string.create_and_suggest_category, suggestedCategory.categoryName);
        View.OnClickListener categorySuggestedOnClkListener = v -> {
            // Accepting the suggestion touches the database, so the work runs on the background
            // handler instead of inside the click.
            BackgroundHelper.getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    CategoryEntity category = suggestedCategory;
                    // After inserting, the category is read back by name, so the record passed to
                    // changeCategory comes from the database rather than from the unsaved
                    // suggestion.
                    if (!categoryExists) {
                        AppDatabase.getInstance().categoryDao().insertAll(suggestedCategory);
                        category = AppDatabase.getInstance().categoryDao().getByName(suggestedCategory.categoryName);
                    }
                    DatabaseHelper.changeCategory(
                            MainActivity.this, recording.uid, recording.name, category);
                    FirebaseHelper.logCategoryChangeSuggestionAccepted();
                }
            });
        };
        // The snackbar stays until the user acts on it or it is dismissed; nothing changes unless
        // the Yes action is tapped.
        Snackbar.make(mRecyclerView, message, Snackbar.LENGTH_INDEFINITE)
                .setAction(android.R.string.yes, categorySuggestedOnClkListener)
                .show();
    }

    @Override
    public File getRecordingFile() {
        return mRecordingFile;
    }

    @Override
    public void setRecordingFile(File file) {
        mRecordingFile = file;
    }

    @Override
    public void showRecordingIndicator() {
        mRecordingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideRecordingIndicator() {
        mRecordingView.setVisibility(View.GONE);
    }

    @Override
    public Location getLastKnownLocation() {
        return mLocationHelper.getLastKnownLocation();
    }

    @Override
    public CategoryEntity getCurrentCategory() {
        return mRecordingListAdapter.getCurrentCategory();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String permissions[],
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_RECORD_AUDIO_PERMISSION:
                // Results are read only when exactly two arrive, with index 0 treated as the audio
                // result and index 1 as the location result; any other length leaves both flags
                // unchanged.
                if (grantResults.length == 2) {
                    mHasRecordingPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    mHasGpsPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                }
                break;
            default:
                throw new RuntimeException(
                        "onRequestPermissionsResult/Unexpected request code/" + requestCode);
        }
        // The settings screen opens when the result is incomplete or either permission is denied.
        // Examples are an empty array from a cancelled request, or audio granted while location is
        // denied.
        if (grantResults.length < 2 || !mHasGpsPermission || !mHasRecordingPermission) {
            FragmentUtil.addFragment(this, ApplicationSettingsFragment.getInstance(this));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Every item's icon is tinted white, and on API 26 and above its title also serves as a
        // tooltip.
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = menu.getItem(i);
            UiHelper.tintMenuIcon(this, item, android.R.color.white);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                item.setTooltipText(item.getTitle());
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(@NonNull Menu menu) {
        // Creating a category is offered only at the top level, not while a category is open.
        if (mRecordingListAdapter.isInsideCategory()) {
            menu.findItem(R.id.action_create_category).setVisible(false);
        } else {
            menu.findItem(R.id.action_create_category).setVisible(true);
        }
        // The map action appears only with at least one recording, e.g. hidden at 0 and shown at
        // 1.
        menu.findItem(R.id.action_show_map).setVisible(mRecordingListAdapter.getNumRecordings() > 0);
        // The language picker is shown only when the first list of supported languages is
        // non-empty.
        boolean enableLanguageSelector = !SpeechRecognitionHelper.getSingleton(this)
                .getSupportedLanguages().first.isEmpty();
        menu.findItem(R.id.action_pick_speech_recognition_language)
                .setVisible(enableLanguageSelector);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_create_category) {
            DialogFragment addNewCategoryDialogFragment = AddNewCategoryDialogFragment.newInstance();
            FragmentUtil.addFragment(this, addNewCategoryDialogFragment);
            return true;
        } else if (id == R.id.action_pick_speech_recognition_language) {
            // The pair's two lists go to the picker in order, together with the recently used
            // codes from preferences.
            Pair<ArrayList<String>, ArrayList<String>> languagesPair =
                    SpeechRecognitionHelper.getSingleton(this).getSupportedLanguages();
            ArrayList<String> recentlyUsedLanguages =
                    SharedPreferenceHelper.getRecentlyUsedLanguageCodes(this);
            Log.d(TAG, "onOptionsItemSelected/language_selection_clicked" +
                    "/Recently used language codes: " + recentlyUsedLanguages);
            DialogFragment dialogFragment = SpeechRecognitionLanguagePickerDialogFragment
                    .newInstance(
                            languagesPair.first,
                            languagesPair.second,
                            recentlyUsedLanguages);
            FragmentUtil.addFragment(this, dialogFragment);
            return true;
        } else if (id == R.id.action_show_map) {
            // The map and the list with its record button are shown one at a time. Pins are drawn
            // from the adapter's current items each time the map is opened.
            if (mMapView.getView().getVisibility() == View.VISIBLE) {
                mRecyclerView.setVisibility(View.VISIBLE);
                mRecordingFAB.setVisibility(View.VISIBLE);
                mMapView.getView().setVisibility(View.GONE);
            } else {
                mRecyclerView.setVisibility(View.GONE);
                mRecordingFAB.setVisibility(View.GONE);
                mMapView.getView().setVisibility(View.VISIBLE);
                MapsUtil.showPinsOnMap(mMapView, mRecordingListAdapter.getItems());
                FirebaseHelper.logMapViewOpened();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the adapter store its own state in the same bundle it later receives through its
        // constructor in onCreate.
        mRecordingListAdapter.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the map, then lets the adapter handle it, and exits only when the
        // adapter returns false.
        if ((mMapView.getView().getVisibility() == View.VISIBLE)) {
            mMapView.getView().setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mRecordingFAB.setVisibility(View.VISIBLE);
        } else if (mRecordingListAdapter.onBackPressed()) {
            // Do nothing.
        } else {
            // No category to navigate up to. So, exit the app.
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation reuses the back logic and always reports the event as handled.
        onBackPressed();
        return true;
    }
}
