/*
 * Records app usage in Firebase Analytics through one shared FirebaseAnalytics instance and
 * forwards caught exceptions to Crashlytics. initAnalytics must run before any log method, because
 * each of them calls logEvent on the static instance and would throw a NullPointerException while
 * it is still null. Most events carry no parameters; the category-created, recording-created,
 * count and language events attach a single value in a Bundle under one of the parameter-name
 * constants.
 */
package net.renvetix.voicenotes;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Use, never create.
 */
public class FirebaseHelper {
    /**
     * Parameter keys placed inside event Bundles; they are separate from the event names below.
     */
    private final static String INSIDE_A_CATEGORY = "recordingCreatedInsideCategory";
    private final static String NUM_RECORDS = "NumRecords";
    private static final String NUM_CATEGORIES = "NumCategories";
    private static final String LANGUAGE_CODE = "language";

    /**
     * Event names as they appear in Analytics; changing a string logs later events under a
     * different name than earlier ones.
     */
    private static final String EVENT_NAME_CATEGORY_CREATED = "CategoryCreated";
    private static final String EVENT_NAME_CATEGORY_TITLE_COPIED = "categoryTitledCopied";
    private static final String EVENT_NAME_CATEGORY_DELETED = "CategoryDeleted";
    private static final String EVENT_NAME_CATEGORY_RENAMED = "CategoryRenamed";
    private static final String EVENT_NAME_RECORDING_CREATED = "RecordingCreated";
    private static final String EVENT_NAME_RECORDING_TRANSCRIPTION_COPIED = "recordingTranscriptionCopied";
    private static final String EVENT_NAME_RECORDING_AUDIO_SHARED = "recordingAudioShared";
    private static final String EVENT_NAME_RECORDING_DELETED = "RecordingDeleted";
    private static final String EVENT_NAME_RECORDING_RENAMED = "RecordingRenamed";
    private static final String EVENT_NAME_RECORDING_TRANSCRIPTION_SELECTED = "RecordingTranscriptionSelected";
    private static final String EVENT_NAME_RECORDING_TRANSCRIPTION_MANUALLY_EDITED = "RecordingTranscriptionManuallyEdited";
    private static final String EVENT_NAME_CATEGORY_CHANGE_SUGGESTION_ACCEPTED = "categoryChangeSuggestionAccepted";
    private static final String EVENT_NAME_NUM_CATEGORIES = "Categories";
    private static final String EVENT_NAME_NUM_RECORDS = "Records";
    private static final String EVENT_NAME_TRANSCRIPTION_LANGUAGE_CHANGED = "TranscriptionLanguageChanged";
    private static final String EVENT_MAP_VIEW_OPENED = "mapViewOpened";
    private static final String EVENT_TRANSCRIPTION_SUCCESSFUL = "transcriptionSuccessful";
    private static final String EVENT_TRANSCRIPTION_FAILED = "transcriptionFailed";
    /**
     * Fixed at true, so logCategoryCreated always attaches the category name.
     */
    private static final boolean logCategoryName = true;
    private static final String CATEGORY_NAME = "CategoryName";
    /**
     * Set once by initAnalytics and read by every log method except logException.
     */
    private static FirebaseAnalytics sSingleton;

    /**
     * The check is repeated under the class lock, so concurrent first calls create only one
     * instance. The context from the first call is used, and later calls return the same instance
     * whatever context they pass.
     */
    public static FirebaseAnalytics initAnalytics(Context context) {
        if (sSingleton == null) {
            synchronized (FirebaseHelper.class) {
                if (sSingleton == null)
                    sSingleton = FirebaseAnalytics.getInstance(context);
            }
        }
        return sSingleton;
    }

    /**
     * Uses the library's predefined APP_OPEN event name rather than a custom one; MainActivity
     * calls it from onCreate after initAnalytics.
     */
    public static void logAppOpened() {
        sSingleton.logEvent(FirebaseAnalytics.Event.APP_OPEN, null);
    }

    public static void logCategoryCreated(String categoryName) {
        Bundle attributes = new Bundle();
        if (logCategoryName) {
            attributes.putString(CATEGORY_NAME, categoryName);
        }
        sSingleton.logEvent(EVENT_NAME_CATEGORY_CREATED, attributes);
    }

    public static void logCategoryDeleted() {
        sSingleton.logEvent(EVENT_NAME_CATEGORY_DELETED, null);
    }

    public static void logCategoryRenamed() {
        sSingleton.logEvent(EVENT_NAME_CATEGORY_RENAMED, null);
    }

    public static void logCategoryTitleCopied() {
        sSingleton.logEvent(EVENT_NAME_CATEGORY_TITLE_COPIED, null);
    }

    /**
     * Stores isInsideCategory as a boolean parameter, so one event name covers both cases and
     * reports can split on the flag.
     */
    public static void logRecordingCreated(boolean isInsideCategory) {
        Bundle attributes = new Bundle();
        attributes.putBoolean(INSIDE_A_CATEGORY, isInsideCategory);
        sSingleton.logEvent(EVENT_NAME_RECORDING_CREATED, attributes);
    }

    public static void logRecordingDeleted() {
        sSingleton.logEvent(EVENT_NAME_RECORDING_DELETED, null);
    }

    public static void logRecordingRenamed() {
        sSingleton.logEvent(EVENT_NAME_RECORDING_RENAMED, null);
    }

    public static void logRecordingTranscriptionSelected() {
        sSingleton.logEvent(EVENT_NAME_RECORDING_TRANSCRIPTION_SELECTED, null);
    }

    public static void logRecordingTranscriptionManuallyEdited() {
        sSingleton.logEvent(EVENT_NAME_RECORDING_TRANSCRIPTION_MANUALLY_EDITED, null);
    }

    public static void logRecordingAudioShared() {
        sSingleton.logEvent(EVENT_NAME_RECORDING_AUDIO_SHARED, null);
    }

    public static void logRecordingTranscriptionCopied() {
        sSingleton.logEvent(EVENT_NAME_RECORDING_TRANSCRIPTION_COPIED, null);
    }

    public static void logCategoryChangeSuggestionAccepted() {
        sSingleton.logEvent(EVENT_NAME_CATEGORY_CHANGE_SUGGESTION_ACCEPTED, null);
    }

    /**
     * Logs the total as an int parameter, e.g. 4 categories gives the event Categories with
     * NumCategories = 4.
     */
    public static void logNumCategories(int numCategories) {
        Bundle attributes = new Bundle();
        attributes.putInt(NUM_CATEGORIES, numCategories);
        sSingleton.logEvent(EVENT_NAME_NUM_CATEGORIES, attributes);
    }

    /**
     * Same pattern for recordings: 12 gives the event Records with NumRecords = 12.
     */
    public static void logNumRecordings(int numRecordings) {
        Bundle attributes = new Bundle();
        attributes.putInt(NUM_RECORDS, numRecordings);
        sSingleton.logEvent(EVENT_NAME_NUM_RECORDS, attributes);
    }

    /**
     * The code is passed through unchanged as a string parameter.
     */
    public static void logTranscriptionLanguageChanged(String languageCode) {
        Bundle attributes = new Bundle();
        attributes.putString(LANGUAGE_CODE, languageCode);
        sSingleton.logEvent(EVENT_NAME_TRANSCRIPTION_LANGUAGE_CHANGED, attributes);
    }

    public static void logMapViewOpened() {
        sSingleton.logEvent(EVENT_MAP_VIEW_OPENED, null);
    }

    public static void logTranscriptionSuccessful() {
        sSingleton.logEvent(EVENT_TRANSCRIPTION_SUCCESSFUL, null);
    }

    public static void logTranscriptionFailed() {
        sSingleton.logEvent(EVENT_TRANSCRIPTION_FAILED, null);
    }

    /**
     * Goes straight to Crashlytics, so unlike the other methods it does not depend on
     * initAnalytics having run.
     */
    public static void logException(Throwable t) {
        FirebaseCrashlytics.getInstance().recordException(t);
    }
}
