// Stand-in for the pocketsphinx Android library's Decoder (not served on Maven): collects the
// samples of an utterance and has Debian's pocketsphinx_continuous transcribe them at endUtt().
package edu.cmu.pocketsphinx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * startUtt clears the buffer, processRaw appends little-endian 16-bit samples, and endUtt writes
 * them as 16 kHz mono WAV, runs pocketsphinx_continuous with the config's options and keeps its
 * output as the hypothesis.
 */
public class Decoder {
    private static final int SAMPLE_RATE = 16000;

    private final Config mConfig;
    private final ByteArrayOutputStream mSamples = new ByteArrayOutputStream();
    private Hypothesis mHypothesis;

    public Decoder(Config config) {
        mConfig = config;
    }

    public static Config defaultConfig() {
        return new Config();
    }

    public void startUtt() {
        mSamples.reset();
        mHypothesis = null;
    }

    /**
     * Ignores noSearch and fullUtt and decodes nothing, so hyp() is null until endUtt();
     * pocketsphinx decodes as samples arrive and gives partial hypotheses.
     */
    public int processRaw(short[] data, long size, boolean noSearch, boolean fullUtt) {
        ByteBuffer bytes = ByteBuffer.allocate((int) size * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(data, 0, (int) size);
        mSamples.write(bytes.array(), 0, bytes.capacity());
        return (int) size;
    }

    public void endUtt() {
        try {
            File wav = File.createTempFile("utterance", ".wav");
            try {
                try (OutputStream out = new FileOutputStream(wav)) {
                    out.write(getWavHeader(mSamples.size()));
                    mSamples.writeTo(out);
                }
                List<String> command = new ArrayList<>();
                command.add("pocketsphinx_continuous");
                command.add("-infile");
                command.add(wav.getPath());
                for (Map.Entry<String, String> option : mConfig.mValues.entrySet()) {
                    command.add(option.getKey());
                    command.add(option.getValue());
                }
                Process process = new ProcessBuilder(command)
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                // One line per utterance found in the audio.
                String text = new String(process.getInputStream().readAllBytes(),
                        StandardCharsets.UTF_8).trim().replaceAll("\\s+", " ");
                if (process.waitFor() != 0) {
                    throw new IOException("pocketsphinx_continuous failed: " + command);
                }
                mHypothesis = text.isEmpty() ? null : new Hypothesis(text);
            } finally {
                wav.delete();
            }
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public Hypothesis hyp() {
        return mHypothesis;
    }

    private static byte[] getWavHeader(int dataSize) {
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize)
                .array();
    }
}
