/*
 * Shows a DialogFragment through an activity's support FragmentManager. It returns false with a
 * warning, and shows nothing, when the activity or its manager is null.
 */
package net.renvetix.voicenotes.util;

import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class FragmentUtil {

    private static String TAG = "FragmentUtil";

    public static boolean addFragment(FragmentActivity activity, DialogFragment fragment) {
        if (activity == null) {
            Log.w(TAG, "addFragment/Cannot add fragment activity is null");
            return false;
        }
        FragmentManager fManager = activity.getSupportFragmentManager();
        if (fManager == null) {
            Log.w(TAG, "addFragment/Cannot add fragment activity is null");
            return false;
        }
        // Shown with a null tag, so the fragment cannot be looked up later by tag.
        fragment.show(fManager, null);
        return true;
    }
}
