// Stand-in for the Google Mobile Ads load error: a code and a message.
package com.google.android.gms.ads;

public final class LoadAdError {
    private final int mCode;
    private final String mMessage;

    public LoadAdError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    @Override
    public String toString() {
        return "LoadAdError code " + mCode + ": " + mMessage;
    }
}
