// Stand-in for the pocketsphinx Android library's Config (not served on Maven): keeps the decoder
// options, which Decoder passes on to Debian's pocketsphinx_continuous.
package edu.cmu.pocketsphinx;

import java.util.LinkedHashMap;
import java.util.Map;

public class Config {
    final Map<String, String> mValues = new LinkedHashMap<>();

    public void setString(String key, String value) {
        mValues.put(key, value);
    }
}
