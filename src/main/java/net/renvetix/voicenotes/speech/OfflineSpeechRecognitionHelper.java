/*
 * Offline transcription of a finished WAV file with pocketsphinx. The constructor copies the
 * bundled model files to storage and points the decoder at the acoustic model, dictionary and
 * language model. getText then decodes one whole file as a single utterance. The decoder is
 * shared, so getText is synchronized to keep one call's startUtt and endUtt from interleaving with
 * another's.
 */
package net.renvetix.voicenotes.speech;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Config;
import edu.cmu.pocketsphinx.Decoder;
import edu.cmu.pocketsphinx.Hypothesis;

/**
 * Transcribes 16 kHz mono 16-bit WAV recordings on the device with pocketsphinx's US English
 * model. Construction is slow, so it is done in the background.
 */
public class OfflineSpeechRecognitionHelper {
    private static final int WAV_HEADER_SIZE = 44;

    private final Decoder mDecoder;

    public OfflineSpeechRecognitionHelper(Context context) throws IOException {
        // Copies the model files out of the APK assets so that the native decoder can open them by
        // path.
        File assetsDir = new Assets(context).syncAssets();
        Config config = Decoder.defaultConfig();
        config.setString("-hmm", new File(assetsDir, "en-us").getPath());
        config.setString("-dict", new File(assetsDir, "cmudict-en-us.dict").getPath());
        config.setString("-lm", new File(assetsDir, "en-us.lm.bin").getPath());
        config.setString("-logfn", "/dev/null");
        mDecoder = new Decoder(config);
    }

    public synchronized List<String> getText(File wavFile) throws IOException {
        // Takes everything after the first 44 bytes as samples. For example, a 32,044-byte file
        // gives 16,000 samples, one second at 16 kHz.
        short[] samples = new short[(int) (wavFile.length() - WAV_HEADER_SIZE) / 2];
        try (DataInputStream in =
                     new DataInputStream(new BufferedInputStream(new FileInputStream(wavFile)))) {
            in.skipBytes(WAV_HEADER_SIZE);
            for (int i = 0; i < samples.length; i++) {
                // WAV samples are little endian, DataInputStream reads big endian.
                samples[i] = Short.reverseBytes(in.readShort());
            }
        }
        mDecoder.startUtt();
        // With no_search false and full_utt true, the whole recording goes in one call as a
        // complete utterance.
        mDecoder.processRaw(samples, samples.length, false, true);
        mDecoder.endUtt();
        Hypothesis hypothesis = mDecoder.hyp();
        List<String> texts = new ArrayList<>();
        // A missing hypothesis and an empty one both give an empty list, so callers see no text
        // the same way in both cases; otherwise the list holds only the single best result.
        if (hypothesis != null && !hypothesis.getHypstr().isEmpty()) {
            texts.add(hypothesis.getHypstr());
        }
        return texts;
    }
}
