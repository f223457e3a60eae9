/*
 * Wraps android.util.Log with printf-style messages formatted in the root locale. An optional
 * throwable's stack trace is appended to the message, and the tag is built from the caller's
 * simple class name and line number. Verbose and debug calls return at once because
 * DEBUG_LOG_ENABLED is false. Each message goes to logcat and, while sFileLogger is set, is also
 * written as a line to that stream. Formatting or write errors are caught inside log and reported
 * to FirebaseHelper instead of reaching the caller.
 */
package net.renvetix.voicenotes.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;

import net.renvetix.voicenotes.FirebaseHelper;

/**
 * Better logging.
 *
 * The log tag is derived from the calling class name and line number.
 */
public class MLogger {
    private static final String TAG = "MLogger";
    private static File sLogFile;
    private static OutputStream sFileLogger;
    private static final boolean LOG_TO_FILE = false;

    private static final boolean DEBUG_LOG_ENABLED = false;

    /**
     * Returns null while no file stream is set. With flush true, it first writes the stack trace
     * of every live thread to the stream and flushes it.
     */
    @Nullable
    public static File getLogFile(boolean flush) throws IOException {
        if (sFileLogger == null) {
            return null;
        }
        if (flush) {
            dumpStackTraces(sFileLogger);
            sFileLogger.flush();
        }
        return sLogFile;
    }

    public static void v(String message, Object... formatArgs) {
        // DEBUG_LOG_ENABLED is a compile-time false, so verbose and debug calls return before any
        // formatting.
        if (!DEBUG_LOG_ENABLED) {
            return;
        }
        log(Log.VERBOSE, message, formatArgs);
    }

    public static void v(Throwable throwable, String message, Object... formatArgs) {
        if (!DEBUG_LOG_ENABLED) {
            return;
        }
        log(Log.VERBOSE, throwable, message, formatArgs);
    }

    public static void d(String message, Object... formatArgs) {
        if (!DEBUG_LOG_ENABLED) {
            return;
        }
    	log(Log.DEBUG, message, formatArgs);
    }

    public static void d(Throwable throwable, String message, Object... formatArgs) {
        if (!DEBUG_LOG_ENABLED) {
            return;
        }
        log(Log.DEBUG, throwable, message, formatArgs);
    }

    public static void i(String message, Object... formatArgs) {
    	log(Log.INFO, message, formatArgs);
    }

    public static void i(Throwable throwable, String message, Object... formatArgs) {
        log(Log.INFO, throwable, message, formatArgs);
    }

    public static void w(String message, Object... formatArgs) {
        log(Log.WARN, message, formatArgs);
    }

    public static void w(Throwable throwable, String message, Object... formatArgs) {
        log(Log.WARN, throwable, message, formatArgs);
    }

    public static void e(String message, Object... formatArgs) {
        log(Log.ERROR, message, formatArgs);
    }

    public static void e(Throwable throwable, String message, Object... formatArgs) {
        log(Log.ERROR, throwable, message, formatArgs);
    }

    private static void log(int logPriority, String message, Object[] formatArgs) {
        log(logPriority, null, message, formatArgs);
    }

    private static void log(int logPriority, Throwable throwable, String message,
                            Object[] formatArgs) {
        try {
            // Formatting runs only when arguments were passed, so a message containing a literal %
            // and no arguments is logged unchanged.
            if (formatArgs.length != 0) {
                message = String.format(Locale.ROOT, message, formatArgs);
            }
            if (throwable != null) {
                message = message + "\n" + Log.getStackTraceString(throwable);
            }
            log(logPriority, getTag(), message);
        } catch (Exception ex) {
            Log.e(TAG, "Error formatting log message", ex);
            FirebaseHelper.logException(ex);
        }
    }

    private static void log(int priority, String tag, String message) throws IOException {
        // Logcat always receives the line. The file copy follows only while a stream is set.
        Log.println(priority, tag, message);
        if (sFileLogger != null) {
            writeFileLog(priority, tag, message);
        }
    }

    private static void writeFileLog(int priority, String tag, String message) throws IOException {
        // Each file line is the tag, a one-letter priority and the message, for example
        // "Recorder:42 W disk full".
        String text = String.format(Locale.ROOT, "%s %s %s\n", tag, priorityToString(priority),
                message);
        sFileLogger.write(text.getBytes());
    }

    private static String priorityToString(int priority) {
        // Priorities outside the six standard ones are written as "U".
        switch(priority) {
            case Log.VERBOSE:
                return "V";
            case Log.DEBUG:
                return "D";
            case Log.INFO:
                return "I";
            case Log.WARN:
                return "W";
            case Log.ERROR:
                return "E";
            case Log.ASSERT:
                return "A";
            default:
                return "U";
        }
    }

    /**
     * Matches the 23-character limit that older Android versions put on log tags.
     */
    private static final int MAX_TAG_LEN = 23;
    private static String getTag() {
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // The loop starts at 2 to pass the stack-capture frames at the top, then skips every
        // MLogger frame, so it stops at the first caller from another class. Its bound of length -
        // 1 keeps the index inside the array even if every remaining frame belongs to MLogger.
        int tagIdx;
        // Skip the frames that belong to this class.
        for (tagIdx = 2; tagIdx < ste.length - 1; ++tagIdx) {
            if (!TextUtils.equals(ste[tagIdx].getClassName(), MLogger.class.getName())) {
                break;
            }
        }
        String fullClassName = ste[tagIdx].getClassName();
        int dotIdx = fullClassName.lastIndexOf('.');
        String className = fullClassName.substring(dotIdx + 1);
        String suffix = ":" + ste[tagIdx].getLineNumber();
        int maxClassNameLen = MAX_TAG_LEN - suffix.length();
        if (className.length() > maxClassNameLen) {
            className = className.substring(0, maxClassNameLen);
        }
        return className + suffix;
    }

    private static void dumpStackTraces(@NonNull OutputStream fileLogger) throws IOException {
        Map<Thread, StackTraceElement[]> stackTraces = Thread.getAllStackTraces();
        for (Map.Entry<Thread, StackTraceElement[]> entry : stackTraces.entrySet()) {
            String entryStr = toString(entry);
            fileLogger.write(entryStr.getBytes());
            fileLogger.write('\n');
        }
    }

    private static String toString(Map.Entry<Thread, StackTraceElement[]> entry) {
        // Puts the thread's frames into an Exception so that Log.getStackTraceString can format
        // them. The exception message carries the thread state.
        Exception ex = new Exception(entry.getKey().getState() + " Stack trace");
        ex.setStackTrace(entry.getValue());
        return String.format(Locale.ROOT, "Thread %s: %s\n", entry.getKey().getName(),
                Log.getStackTraceString(ex));
    }

    public static String bundleToString(@Nullable Bundle bundle) {
        if (bundle == null) {
            return "(null)";
        }
        // Otherwise the result has one "key = value" per key, each followed by a newline and a
        // tab. String.valueOf turns null values into "null".
        if (bundle.keySet().size() == 0) {
            return "(empty)";
        }
        StringBuilder builder = new StringBuilder();
        for (String key : bundle.keySet()) {
            builder.append(key).append(" = ").append(String.valueOf(bundle.get(key))).append("\n\t");
        }
        return builder.toString();
    }

    public static boolean initFileLogger(@NonNull Context context) {
        return false;
    }

    private static final String FILE_NAME = "./log.txt";
}
