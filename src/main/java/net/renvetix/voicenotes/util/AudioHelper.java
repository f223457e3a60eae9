/*
 * Mutes and restores the music and notification streams, and warns with a toast when music volume
 * is low. A single shared instance keeps, for each muted stream, the highest volume seen before
 * muting, with -1 meaning nothing is saved. muteAudio fills that map and zeroes the streams, and
 * unmuteAudio writes the saved levels back and clears them. Every AudioManager read goes through
 * helpers that report the failure to FirebaseHelper and rethrow it as
 * AudioManagerFailureException, so callers handle one checked type.
 */
package net.renvetix.voicenotes.util;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import net.renvetix.voicenotes.FirebaseHelper;
import net.renvetix.voicenotes.R;

public class AudioHelper {
    private static final String TAG = "AudioHelper";
    private final AudioManager mAudioManager;
    /**
     * Only these streams get entries in mOriginalVolumeLevels, so they are the only ones muteAudio
     * and unmuteAudio touch.
     */
    private static final int STREAMS_TO_MUTE[] = {
            AudioManager.STREAM_MUSIC,
            AudioManager.STREAM_NOTIFICATION
    };
    /**
     * Saved level per stream. -1 marks no saved level and is the starting value set in the
     * constructor.
     */
    private final Map<Integer, Integer> mOriginalVolumeLevels = new HashMap<>();
    private static AudioHelper sSingleton;

    private AudioHelper(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        for (int stream : STREAMS_TO_MUTE) {
            mOriginalVolumeLevels.put(stream, -1);
        }
    }

    /**
     * Lazily creates the one instance under a class lock. The context passed on the first call
     * supplies the AudioManager, and contexts passed later are ignored.
     */
    public static AudioHelper getInstance(Context context) {
        if (sSingleton == null) {
            synchronized (AudioHelper.class) {
                if (sSingleton == null) {
                    sSingleton = new AudioHelper(context);
                }
            }
        }
        return sSingleton;
    }

    /**
     * Sets the stream to index 0 with FLAG_REMOVE_SOUND_AND_VIBRATE. A SecurityException from
     * AudioManager is logged and turned into false instead of propagating.
     */
    public boolean muteSoundsAndVibrations(int streamToMute) {
        try {
            mAudioManager.setStreamVolume(streamToMute, 0 /* index */, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            return true;
        } catch (SecurityException se) {
            Log.w(TAG, "muteSoundsAndVibrations/failed with SecurityException " + se.toString());
            return false;
        }
    }

    public void muteAudio() {
        Log.d(TAG, "muteAudio");
        // A failed read stops the whole loop, so streams after it keep both their volume and their
        // saved level.
        for (Map.Entry<Integer, Integer> entry : mOriginalVolumeLevels.entrySet()) {
            final int streamId = entry.getKey();
            int newOriginalVolumeLevel;
            try {
                newOriginalVolumeLevel = getVolumeLevel(streamId);
            } catch (AudioManagerFailureException e) {
                Log.e(TAG, "muteAudio/failed to access volume level for steam " + streamId, e);
                // No point in trying any other streams.
                return;
            }
            // We store the max volume level we can get.
            final int oldOriginalVolumeLevel = entry.getValue();
            // Keeping the larger value makes repeat calls harmless: if 7 was saved and the stream
            // is already muted, the new read is 0, 7 <= 0 is false, and 7 stays. Starting from -1,
            // any real level replaces it.
            if (oldOriginalVolumeLevel <= newOriginalVolumeLevel) {
                Log.d(TAG, "Original volume level changed from " + oldOriginalVolumeLevel + " to " + newOriginalVolumeLevel);
                mOriginalVolumeLevels.put(streamId, newOriginalVolumeLevel);
            }

            // The result is ignored, so a stream that could not be muted still keeps its saved
            // level for unmuteAudio.
            muteSoundsAndVibrations(streamId);
        }
    }

    public void unmuteAudio() {
        Log.d(TAG, "unmuteAudio");
        for (Map.Entry<Integer, Integer> entry : mOriginalVolumeLevels.entrySet()) {
            int streamId = entry.getKey();
            int originalVolumeLevel = entry.getValue();
            // Only levels above 0 are restored and then reset to -1. A stream saved at 0, or never
            // muted, is left as it is.
            if (originalVolumeLevel > 0) {
                setVolumeLevel(streamId, originalVolumeLevel);
                Log.d(TAG, "Setting volume level of stream " + streamId + " back from 0 to " + originalVolumeLevel);
                // A put on a key that already exists only replaces the value and leaves the map's
                // structure alone, so the entrySet iteration is not disturbed.
                mOriginalVolumeLevels.put(streamId, -1);
            }
        }
    }

    /**
     * Restores the level with no UI flags and reports a SecurityException as false. unmuteAudio
     * resets the saved level whether or not this succeeds.
     */
    private boolean setVolumeLevel(int streamId, int volumeLevel) {
        try {
            mAudioManager.setStreamVolume(streamId, volumeLevel, 0);
            return true;
        } catch (SecurityException se) {
            Log.w(TAG, "setVolumeLevel/failed with SecurityException " + se.toString());
            return false;
        }
    }

    /**
     * Any exception from getStreamVolume is reported and wrapped, so callers only ever see
     * AudioManagerFailureException.
     */
    private int getVolumeLevel(int stream) throws AudioManagerFailureException {
        int currentVolumeLevel;
        try {
            currentVolumeLevel = mAudioManager.getStreamVolume(stream);
        } catch (Exception e) {
            FirebaseHelper.logException(e);
            throw new AudioManagerFailureException(e);
        }
        return currentVolumeLevel;
    }

    /**
     * Displays a toast if current volume level is too low.
     *
     * TODO: Call this repeatedly when starting a recording.
     */
    public void warnIfVolumeIsTooLow(@NonNull Context context) {
        int currentVolumeLevel;
        int maxVolumeLevel;
        int minVolumeLevel;
        try {
            currentVolumeLevel = getVolumeLevel(AudioManager.STREAM_MUSIC);
            maxVolumeLevel = getMaxVolumeLevel();
            minVolumeLevel = getMinVolumeLevel();
        } catch (AudioManagerFailureException e) {
            Log.w(TAG, "warnIfVolumeIsTooLow/Failed to access volume levels", e);
            return;
        }

        Log.d(TAG, "warnIfVolumeIsTooLow/level=" + currentVolumeLevel +
                " max=" + maxVolumeLevel + " min=" + minVolumeLevel);

        if (maxVolumeLevel == minVolumeLevel || maxVolumeLevel < minVolumeLevel) {
            // Either the value of min/max is wrong.
            // Or, there is only one level.
            return;
        }

        // Warns when the level sits at the minimum, a check that also keeps the divisor off zero,
        // or when the range divided by the level above the minimum is more than 5 in integer
        // division. With min 0 and max 15, level 2 gives 15/2 = 7 and warns, while level 3 gives 5
        // and does not.
        if (currentVolumeLevel == minVolumeLevel ||
                ((maxVolumeLevel - minVolumeLevel) / (currentVolumeLevel - minVolumeLevel)) > 5) {
            UiHelper.showToast(context, R.string.volume_too_low_message);
        }
    }

    private int getMaxVolumeLevel() throws AudioManagerFailureException {
        int maxVolumeLevel;
        try {
            maxVolumeLevel = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            FirebaseHelper.logException(e);
            throw new AudioManagerFailureException(e);
        }
        return maxVolumeLevel;
    }

    private int getMinVolumeLevel() throws AudioManagerFailureException {
        int minVolumeLevel;
        // Only API levels above P ask for the stream minimum. Older ones use 0 as the minimum.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            try {
                minVolumeLevel = mAudioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
            } catch (Exception e) {
                FirebaseHelper.logException(e);
                throw new AudioManagerFailureException(e);
            }
        } else {
            // Not supported API less than 28 so cannot use it.
            minVolumeLevel = 0;
        }
        return minVolumeLevel;
    }
}
