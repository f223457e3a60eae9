/*
 * Tests that a recording stores its location fix and the geocoded place name, and that the map
 * view shows one pin per located recording. record fakes a GPS fix and a geocoder answer when
 * coordinates are given. It then records a note and back-dates its file on the app's background
 * thread before the row is inserted. rowText waits until a row's text view is shown, because
 * location text fills in asynchronously. Each test starts from a fresh launch in setUp.
 */
package net.renvetix.voicenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.ConditionVariable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.renvetix.voicenotes.util.BackgroundHelper;
import net.renvetix.voicenotes.util.GeocoderHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationMapTest {
    private MainActivity mActivity;
    private RecyclerView mList;

    @Before
    public void setUp() {
        mActivity = TestUtil.launch();
        mList = mActivity.findViewById(R.id.recordingList);
    }

    @Test
    public void recordingStoresFixAndPlaceName() {
        // No coordinates are given, so no fix is simulated and the place argument is unused.
        record(null, 0);
        assertEquals("Location unknown", rowText(2, R.id.recording_location_as_text));

        record("Champ de Mars, Paris", 0, 48.8584, 2.2945);
        // Item index 1 shows at row 3, so recordings take adapter positions starting at 2.
        assertEquals("Champ de Mars, Paris", rowText(3, R.id.recording_location_as_text));
        Location stored = ((RecordingListAdapter) mList.getAdapter()).getItems().get(1)
                .getRecordingLocation();
        // Concatenating the doubles compares the stored fix exactly with the values simulated.
        assertEquals("48.8584,2.2945", stored.getLatitude() + "," + stored.getLongitude());

        // A tap on the place opens it in a maps app.
        TestUtil.installMapsApp();
        TestUtil.row(mList, 3).findViewById(R.id.recording_location_as_text).performClick();
        // The geo URI formats both coordinates with six decimal places, for both the location and
        // the query.
        assertEquals("geo:48.858400,2.294500?q=48.858400,2.294500",
                shadowOf(mActivity).getNextStartedActivity().getDataString());
    }

    @Test
    public void mapShowsOnePinPerLocatedRecording() {
        // Paris is dated 25 hours earlier, so the two creation times are more than a day apart,
        // and the test expects distinct titles and hues.
        record("Paris", 25, 48.8584, 2.2945);
        record("London", 0, 51.5007, -0.1246);
        assertEquals("Paris", rowText(2, R.id.recording_location_as_text));
        assertEquals("London", rowText(3, R.id.recording_location_as_text));

        Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
        MenuItem showMap = toolbar.getMenu().findItem(R.id.action_show_map);
        assertTrue(showMap.isVisible());
        mActivity.onOptionsItemSelected(showMap);
        SupportMapFragment fragment = (SupportMapFragment) mActivity.getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // One-element array so the map callback lambda can hand the map back to the test.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        TestUtil.waitFor(() -> map[0] != null && map[0].getMarkers().size() == 2);
        assertEquals(View.GONE, mList.getVisibility());
        List<Marker> pins = map[0].getMarkers();
        assertEquals(new LatLng(48.8584, 2.2945), pins.get(0).getPosition());
        assertEquals(new LatLng(51.5007, -0.1246), pins.get(1).getPosition());
        // A delta of 0 asks for the two hues to differ at all.
        assertNotEquals(pins.get(0).getIcon().getHue(), pins.get(1).getIcon().getHue(), 0);
        assertNotEquals(pins.get(0).getTitle(), pins.get(1).getTitle());
        for (int i = 0; i < 2; i++) {
            // Each pin's title is part of its row's creation-time text, and its snippet is the
            // recording's name.
            assertTrue(rowText(i + 2, R.id.recording_creation_time)
                    .contains(pins.get(i).getTitle()));
            assertEquals(rowText(i + 2, R.id.recording_name), pins.get(i).getSnippet());
        }
        // The camera is moved to the first pin.
        assertEquals(pins.get(0).getPosition(), map[0].getLastCameraUpdate().getTarget());

        // Back leaves the map and shows the list again.
        mActivity.onBackPressed();
        assertEquals(View.VISIBLE, mList.getVisibility());
        mActivity.onOptionsItemSelected(showMap);
        // Two selections in a row open the map and close it again, leaving the list visible.
        mActivity.onOptionsItemSelected(showMap);
        assertEquals(View.VISIBLE, mList.getVisibility());
    }

    /** Records a note dated hoursAgo, at latLng (if given) which the geocoder names place. */
    private void record(String place, int hoursAgo, double... latLng) {
        // The last factor is a long, so the product is computed in long; for example 25 hours
        // gives 90,000,000 ms.
        long time = System.currentTimeMillis() - hoursAgo * 3600 * 1000L;
        if (latLng.length > 0) {
            // Fixes come at most every 10 s, the interval the app asks for.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latLng[0]);
            fix.setLongitude(latLng[1]);
            fix.setTime(time);
            // The elapsed-realtime stamp is set to now so the fix is current when the app receives
            // it.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(mActivity.getSystemService(LocationManager.class)).simulateLocation(fix);
            Address address = new Address(Locale.US);
            address.setAddressLine(0, place);
            shadowOf(GeocoderHelper.getGeocoder(mActivity))
                    .setFromLocation(Collections.singletonList(address));
        }
        // Taken before recording so the wait below knows when exactly one row has been added.
        int count = mList.getAdapter().getItemCount();
        // The app's background thread is held until the file's date is queued right behind the
        // stop, which writes the file and only then queues the row's insertion.
        ConditionVariable held = TestUtil.holdBackgroundThread();
        // 16000 samples of silence serve as the recorded audio.
        File file = TestUtil.record(mActivity, new short[16000]);
        BackgroundHelper.getBackgroundHandler().post(() -> file.setLastModified(time));
        // Releasing the thread runs the stop, then the date change, then queues the row's
        // insertion in that order.
        held.open();
        TestUtil.waitFor(() -> mList.getAdapter().getItemCount() == count + 1);
    }

    private String rowText(int position, int id) {
        TextView text = TestUtil.row(mList, position).findViewById(id);
        TestUtil.waitFor(() -> text.getVisibility() == View.VISIBLE);
        return text.getText().toString();
    }
}
