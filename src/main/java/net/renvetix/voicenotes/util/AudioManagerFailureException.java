package net.renvetix.voicenotes.util;

/**
 * Accessing volume levels fail in some cases (possibly a framework bug).
 */
public class AudioManagerFailureException extends Exception {
    /**
     * Wraps any exception from an AudioManager call so callers handle one checked type.
     */
    public AudioManagerFailureException(Exception e) {
        super(e);
    }
}
