/*
 * One shared recorder that captures microphone audio into a WAV file. Calls go setOutputFile,
 * prepare, start, stop. prepare opens the AudioRecord and writes a header with zero sizes, start
 * launches a thread that appends PCM chunks to the file, and stop ends that thread, releases the
 * microphone and rewrites the header with the final size. reset tears down whatever of this exists
 * and forgets the path, and all public methods share the instance's lock.
 */
package net.renvetix.voicenotes.view;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Records 16 kHz mono 16-bit PCM from the microphone into a WAV file. The samples are written on a
 * thread of their own; stop() fills in the sizes of the header.
 */
public class WavAudioRecorder {
    private static final String TAG = "WavAudioRecorder";
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int HEADER_SIZE = 44;

    /**
     * Created eagerly, and getInstance always returns this one object, so every caller shares the
     * same recording state.
     */
    private static final WavAudioRecorder sInstance = new WavAudioRecorder();

    private String mOutputFile;
    private AudioRecord mAudioRecord;
    private RandomAccessFile mFile;
    private Thread mRecordingThread;
    /**
     * volatile so that the writer thread sees the false set by stopRecordingThread and leaves its
     * loop.
     */
    private volatile boolean mIsRecording;
    /**
     * The minimum buffer size for this format; it also sizes the byte array that each read fills.
     */
    private int mBufferSize;

    public static WavAudioRecorder getInstance() {
        return sInstance;
    }

    private WavAudioRecorder() {
    }

    public synchronized void setOutputFile(String path) {
        mOutputFile = path;
    }

    public synchronized void prepare() {
        if (mOutputFile == null) {
            throw new IllegalStateException("No output file set");
        }
        mBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                CHANNEL_CONFIG, AUDIO_FORMAT, mBufferSize);
        // A microphone that cannot be opened leaves the AudioRecord uninitialized rather than
        // throwing, so its state is checked here.
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new IllegalStateException("AudioRecord failed to initialize");
        }
        try {
            mFile = new RandomAccessFile(mOutputFile, "rw");
            // Truncating removes any audio left at this path by an earlier file, which stop would
            // otherwise count into the data size.
            mFile.setLength(0);
            // The sizes are filled in by stop().
            mFile.write(getWavHeader(0));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to open " + mOutputFile, e);
        }
    }

    /**
     * Needs a prior prepare, because mAudioRecord and mFile are used without null checks.
     */
    public synchronized void start() {
        mAudioRecord.startRecording();
        mIsRecording = true;
        // The thread works on these locals, so stop and reset can clear the fields while it
        // finishes its last chunk.
        final AudioRecord audioRecord = mAudioRecord;
        final RandomAccessFile file = mFile;
        final byte[] buffer = new byte[mBufferSize];
        mRecordingThread = new Thread(() -> {
            while (mIsRecording) {
                // Reads up to one buffer per pass. Results of zero or below, which AudioRecord
                // uses for errors, are skipped rather than written.
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0) {
                    try {
                        file.write(buffer, 0, read);
                    } catch (IOException e) {
                        Log.w(TAG, "Failed to write audio data", e);
                        // A write error ends the thread while mIsRecording stays true; stop still
                        // joins it and writes the header over whatever reached the file.
                        return;
                    }
                }
            }
        }, TAG);
        mRecordingThread.start();
    }

    public synchronized void stop() {
        if (mRecordingThread == null) {
            throw new IllegalStateException("Recording was never started");
        }
        // Must come before the header is written: stopRecordingThread stops the AudioRecord and
        // waits for the writer, so the file no longer grows when its length is read.
        stopRecordingThread();
        mAudioRecord.release();
        mAudioRecord = null;
        try {
            mFile.seek(0);
            // The data size is whatever the file holds past the header. Three seconds at 16 kHz
            // mono 16-bit is 96,000 bytes, which gives a RIFF size of 96,036.
            mFile.write(getWavHeader((int) (mFile.length() - HEADER_SIZE)));
            mFile.close();
            mFile = null;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to write header of " + mOutputFile, e);
        }
    }

    public synchronized void reset() {
        // Unlike stop, every step here is guarded, so reset can be called in any state, including
        // before prepare or after stop.
        if (mRecordingThread != null) {
            stopRecordingThread();
        }
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }
        if (mFile != null) {
            try {
                mFile.close();
            } catch (IOException e) {
                Log.w(TAG, "Failed to close " + mOutputFile, e);
            }
            mFile = null;
        }
        mOutputFile = null;
    }

    private void stopRecordingThread() {
        // Cleared before stop, so the thread leaves its loop once its pending read returns; join
        // then waits for its last write.
        mIsRecording = false;
        mAudioRecord.stop();
        try {
            mRecordingThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers up the stack still see it.
            Thread.currentThread().interrupt();
        }
        mRecordingThread = null;
    }

    private static byte[] getWavHeader(int dataSize) {
        // Builds a 44-byte PCM header in little endian order. It holds the RIFF size of 36 plus
        // the data size, a 16-byte fmt chunk with format 1 and one channel, a byte rate of 16000 ×
        // 2 = 32,000 because each sample takes 2 bytes, a block align of 2 and 16 bits per sample,
        // then the data size.
        return ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1 /* PCM */).putShort((short) 1 /* mono */)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2 /* block align */).putShort((short) 16 /* bits */)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize)
                .array();
    }
}
