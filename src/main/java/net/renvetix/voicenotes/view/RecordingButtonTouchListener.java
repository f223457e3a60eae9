/*
 * Turns press-and-hold on a button into recording. A press starts recording, and a release or
 * cancel schedules the stop 500 ms later on the background handler. mPendingStop is shared between
 * the touch handler and that background runnable, which is why it is volatile. If a new press
 * comes before the delayed stop has run, the stop is cancelled and run at once, so the earlier
 * recording ends before the next one starts.
 */
package net.renvetix.voicenotes.view;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import net.renvetix.voicenotes.controller.RecordingController;
import net.renvetix.voicenotes.util.BackgroundHelper;

public class RecordingButtonTouchListener implements View.OnTouchListener {
    private static final String TAG = "RecordingButtonListener";
    /**
     * Example: after a release at time t, the stop runs at t + 500 ms unless a press comes first.
     */
    private static final long DELAY_BEFORE_STOPPING_RECORDING_MS = 500;

    private final RecordingController mController;
    private final Context mContext;
    /**
     * The stop that the last release scheduled, until it runs.
     */
    private volatile Runnable mPendingStop;

    public RecordingButtonTouchListener(
            RecordingController.ActivityProvider activityProvider, Context context) {
        mContext = context;
        mController = new RecordingController(activityProvider, context);
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Log.d(TAG, "fab/ontouch/ACTION_DOWN");
            // A press within the delay of the last release ends that recording first.
            final Runnable pendingStop = mPendingStop;
            if (pendingStop != null) {
                BackgroundHelper.getBackgroundHandler().removeCallbacks(pendingStop);
                // This runs on the touch thread, so the old session's stopRecording finishes
                // before startRecording below.
                pendingStop.run();
            }
            mController.startRecording(v.getContext());

        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            Log.d(TAG, "fab/ontouch/" + event.getAction());
            // Stop recording after a short delay.
            mPendingStop = new Runnable() {
                @Override
                public void run() {
                    // The field is cleared first, so a later press does not run a stop that has
                    // already happened.
                    mPendingStop = null;
                    mController.stopRecording(v.getContext());
                }
            };
            BackgroundHelper.getBackgroundHandler().postDelayed(
                    mPendingStop, DELAY_BEFORE_STOPPING_RECORDING_MS);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Move events are not logged.
        } else {
            Log.d(TAG, "fab/ontouch/" + event.getAction());
        }
        // Returning true consumes every event, so this view keeps receiving the rest of the
        // gesture, including the UP that schedules the stop.
        return true;
    }

    /**
     * This uses the constructor's context, for callers that stop recording without a touch event
     * or view.
     */
    public void stopRecording() {
        mController.stopRecording(mContext);
    }
}
