// Stand-in for the pocketsphinx Android library's Assets (not served on Maven): instead of copying
// the model out of the APK it points at the US English model of Debian's pocketsphinx-en-us.
package edu.cmu.pocketsphinx;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class Assets {
    private static final File MODEL_DIR = new File("/usr/share/pocketsphinx/model/en-us");

    public Assets(Context context) {
    }

    public File syncAssets() throws IOException {
        if (!MODEL_DIR.isDirectory()) {
            throw new IOException("No pocketsphinx model at " + MODEL_DIR);
        }
        return MODEL_DIR;
    }
}
