/*
 * Resolves the launcher intent for the app's package, checks that it names MainActivity, and
 * starts that activity with the resolved class. It then prints and checks what the empty home
 * screen shows: the toolbar title, the empty-list text and the record button.
 */
package net.renvetix.voicenotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Starts the app as the launcher does and prints what its home screen shows. */
    @Test
    public void launcherIntentShowsHomeScreen() {
        TestUtil.forgetSingletons();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("net.renvetix.voicenotes");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        // The activity is built with the class name taken from the resolved entry, so it starts
        // with the same intent a launcher would send.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                launch.setClassName(info.activityInfo.packageName, info.activityInfo.name));
        MainActivity activity = controller.setup().get();
        // The empty-state text becomes visible only after the recordings list has loaded
        // asynchronously.
        TestUtil.waitFor(() -> activity.findViewById(R.id.recordingList_empty_state)
                .getVisibility() == View.VISIBLE);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        TextView empty = activity.findViewById(R.id.recordingList_empty_state);
        View fab = activity.findViewById(R.id.fab);
        System.out.println("Toolbar: " + toolbar.getTitle());
        System.out.println("List: " + empty.getText());
        System.out.println("Record button shown: " + fab.isShown());
        assertEquals("Voice Notes", toolbar.getTitle().toString());
        assertTrue(empty.getText().toString().startsWith("No recordings"));
        assertTrue(fab.isShown());
    }
}
