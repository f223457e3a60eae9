/*
 * Process-wide singleton that plays recordings through one shared MediaPlayer and drives the WAV
 * recorder. Playback requests transient exclusive audio focus on the voice-call stream. Focus is
 * given back when playback completes or fails to prepare, and playback stops when focus changes
 * away from a full gain. Stopping playback fires the pending completion wrapper, so callers learn
 * of the end either way. Recording first stops any playback, then resets, prepares and starts the
 * recorder. Failures are logged and reported rather than thrown.
 */
package net.renvetix.voicenotes.view;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

import net.renvetix.voicenotes.FirebaseHelper;
import net.renvetix.voicenotes.R;
import net.renvetix.voicenotes.util.AudioHelper;
import net.renvetix.voicenotes.util.UiHelper;

/**
 * Helps in recording as well as playing audio.
 */
public class AudioRecorderHelper {
    private static final String LOG_TAG = "AudioRecordTest";
    private static final String TAG = "AudioRecordHelper";

    /**
     * Created eagerly when the class loads. The constructor is private, so get() is the only way
     * to obtain an instance.
     */
    private static final AudioRecorderHelper mSingleton = new AudioRecorderHelper();

    private final WavAudioRecorder mRecorder;
    /**
     * Any focus change other than a full gain stops playback, transient losses included.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    boolean playbackNow = focusChange == AudioManager.AUDIOFOCUS_GAIN;
                    if (!playbackNow) {
                        stopPlaying();
                    }
                }
            };
    /**
     * Wraps the caller's completion callback for the current playback. It is null when nothing is
     * playing or the end has already been reported, which stops stopPlaying from reporting the
     * same end twice.
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener;

    /**
     * Set only after start succeeds, and cleared only by the completion wrapper, either on natural
     * completion or through stopPlaying.
     */
    private boolean mIsAudioPlaying;

    public static final String[] permissions = {
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.ACCESS_FINE_LOCATION,
    };

    public static AudioRecorderHelper get() {
        return mSingleton;
    }

    private final MediaPlayer mPlayer;

    private AudioRecorderHelper() {
        mRecorder = WavAudioRecorder.getInstance();

        mPlayer = new MediaPlayer();
    }

    /**
     * Returns true once playback has started. It returns false if focus is refused or the file
     * cannot be prepared; in the second case the focus just gained is abandoned again.
     */
    public boolean startPlaying(final Context context, String filePath,
                                final MediaPlayer.OnCompletionListener onCompletionListener) {
        // Stopped before the focus request, since ending the earlier playback abandons focus.
        stopPlaying();

        if (!requestAudioFocus(context)) {
            return false;
        }

        // Runs both on natural completion and from stopPlaying. It abandons focus, clears the
        // playing flag and this field, then forwards to the caller's listener if one was given.
        mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                        .abandonAudioFocus(mAudioFocusListener);
                mIsAudioPlaying = false;
                mOnCompletionListener = null;
                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(mp);
                }
            }
        };
        mPlayer.setOnCompletionListener(mOnCompletionListener);
        // Returning false makes MediaPlayer go on to call the completion listener, which then
        // releases focus and clears the playback state.
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                UiHelper.showToast(context, R.string.recording_failed_msg);
                Log.w(TAG, "startPlaying/Error starting playback " + "what: " + what +
                        "extra: " + extra);
                return false;
            }
        });
        try {
            // reset brings the player back to the idle state, so setDataSource is legal even after
            // an earlier file.
            mPlayer.reset();
            mPlayer.setDataSource(filePath);
            mPlayer.prepare();
            mPlayer.start();
            mIsAudioPlaying = true;
        } catch (IOException e) {
            Log.w(LOG_TAG, "prepare() failed");
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                    .abandonAudioFocus(mAudioFocusListener);
            return false;
        }
        AudioHelper.getInstance(context).warnIfVolumeIsTooLow(context);
        return true;
    }

    private boolean requestAudioFocus(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Asks for transient exclusive focus on the voice-call stream. Any result other than
        // granted counts as a refusal.
        int audioFocus = audioManager.requestAudioFocus(mAudioFocusListener,
                AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        return audioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean isAudioPlaying() {
        return mIsAudioPlaying;
    }

    public void stopPlaying() {
        // stop throws IllegalStateException when the player was never started or is idle. That
        // exception is ignored, and the reset in finally returns the player to idle in every case.
        try {
            mPlayer.stop();
        } catch (IllegalStateException ignored) {
            // Ignored.
        } finally {
            mPlayer.reset();
        }

        // If a playback is still pending, this ends it through the wrapper, so focus is released
        // and the caller's listener runs.
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(mPlayer);
            mOnCompletionListener = null;
        }
    }

    /**
     * Returns false, after a toast and an exception report, when the recorder fails to prepare or
     * start. Around prepare only IllegalStateException is caught, while around start any
     * RuntimeException is caught.
     */
    public boolean startRecording(Context context, String filePath) {
        stopPlaying();

        mRecorder.reset();
        try {
            mRecorder.setOutputFile(filePath);
            mRecorder.prepare();
        } catch (IllegalStateException e) {
            Log.w(LOG_TAG, "Recorder#prepare() failed", e);
            UiHelper.showToast(context, R.string.failed_to_start_recording_msg, e.toString());
            FirebaseHelper.logException(e);
            return false;
        }

        try {
            mRecorder.start();
        } catch (RuntimeException e) {
            Log.w(LOG_TAG, "Recorder#start() failed", e);
            UiHelper.showToast(context, R.string.failed_to_start_recording_msg, e.toString());
            FirebaseHelper.logException(e);
            return false;
        }
        return true;
    }

    /**
     * Returns false if stop throws; the log message ties this to a press too short for recording
     * to begin. The recorder is reset in every case, so the next startRecording begins from a
     * clean state.
     */
    public boolean stopRecording() {
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            Log.w(TAG, "Failed to stop recording, may be it never started because the button was " +
                    "pressed for too short?", e);
            return false;
        } finally {
            mRecorder.reset();
        }
        return true;
    }
}
