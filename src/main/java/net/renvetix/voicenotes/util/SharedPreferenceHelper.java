/*
 * Persists the app's language choices and ad-free flag in one private SharedPreferences file,
 * opened once and held in a static field. Each public method calls init with its Context first, so
 * callers need no setup order. Setting the preferred language also rewrites a comma-joined,
 * most-recent-first list of language codes, capped at five, and reports the change to analytics.
 */
package net.renvetix.voicenotes.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.renvetix.voicenotes.FirebaseHelper;

public class SharedPreferenceHelper {
    private static final String TAG = "SharedPreferenceHelper";

    private static final String PREFS_NAME = "voicenotes_shared_prefs";
    private static final String PREFERRED_LANGUAGE_CODE = "preferred_language_code";
    private static final String RECENTLY_USED_LANGUAGE_CODES =
            "recently_used_language_codes";
    private static final String AD_FREE_MODE_ENABLED = "ad_free_mode";

    private static final int MAX_NUM_RECENTLY_USED_LANGUAGE_CODES = 5;

    private static SharedPreferences sSingleton;

    /**
     * Only the first Context passed in opens the file, and later calls return at once. The second
     * null check inside the class lock stops two racing threads from both opening it.
     */
    public static void init(Context context) {
        if (sSingleton == null) {
            synchronized (SharedPreferenceHelper.class) {
                if (sSingleton == null) {
                    sSingleton = context.
                            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                }
            }
        }
    }

    @Nullable
    public static String getPreferredLanguageCode(Context context) {
        init(context);
        return sSingleton.getString(PREFERRED_LANGUAGE_CODE, null);
    }

    public static void setPreferredLanguageCode(Context context, String locale) {
        init(context);
        sSingleton.edit().putString(PREFERRED_LANGUAGE_CODE, locale).apply();
        updateRecentlyUsedLanguageCodesWith(context, locale);

        FirebaseHelper.logTranscriptionLanguageChanged(/* languageCode= */ locale);
    }

    private static void updateRecentlyUsedLanguageCodesWith(
            Context context, String locale) {

        // The list comes back mutable, so it is edited in place. For example, stored "en,fr,de"
        // with locale "fr" becomes [fr, en, de].
        List<String> result = getRecentlyUsedLanguageCodes(context);
        result.remove(locale);  // Remove if we have it.
        result.add(0, locale);  // Always add as first element.

        // Don't store more than MAX_NUM_RECENTLY_USED_LANGUAGE_CODES elements.
        while (result.size() > MAX_NUM_RECENTLY_USED_LANGUAGE_CODES) {
            // Trims from the end, which drops the least recently used codes. A sixth distinct code
            // pushes out the oldest one.
            result.remove(result.size() - 1);
        }

        // Stored as one comma-joined string, so a code that contains a comma would come back as
        // two entries when read.
        sSingleton.edit().putString(RECENTLY_USED_LANGUAGE_CODES,
                TextUtils.join(",", result)).apply();
        Log.d(TAG, "updateRecentlyUsedLanguageCodesWith/" + TextUtils.join(", ", result));
    }

    @NonNull
    public static ArrayList<String> getRecentlyUsedLanguageCodes(Context context) {
        init(context);
        final String value = sSingleton.getString(RECENTLY_USED_LANGUAGE_CODES, null);
        // If nothing has been stored yet, an empty list is returned rather than null, as the
        // @NonNull promises.
        if (value == null) {
            return new ArrayList<>();
        }

        // Copied into a new ArrayList because Arrays.asList is fixed-size, and the updater removes
        // and inserts entries.
        return new ArrayList<>(Arrays.asList(value.split(",")));
    }

    public static void setAdFreeMode(Context context, boolean newValue) {
        init(context);
        Log.d(TAG, "recordAdFreePurchase/record ad free purchase here");
        sSingleton.edit().putBoolean(AD_FREE_MODE_ENABLED, newValue).apply();
    }

    /**
     * Defaults to false when the flag was never written.
     */
    public static boolean getAdFreeModeEnabled(Context context) {
        init(context);
        return sSingleton.getBoolean(AD_FREE_MODE_ENABLED, false);
    }

}
