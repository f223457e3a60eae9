// Stand-in for the pocketsphinx Android library's Hypothesis (not served on Maven): the text a
// Decoder recognised.
package edu.cmu.pocketsphinx;

public class Hypothesis {
    private final String mHypstr;

    Hypothesis(String hypstr) {
        mHypstr = hypstr;
    }

    public String getHypstr() {
        return mHypstr;
    }
}
