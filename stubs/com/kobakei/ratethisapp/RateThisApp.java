// Stand-in for a "rate this app" prompt library: counts launches from the first one, and once
// both thresholds pass offers to open the store page, ask later, or never ask again.
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public final class RateThisApp {
    public static final int MIN_LAUNCH_TIMES = 10;
    public static final int MIN_DAYS_SINCE_FIRST_LAUNCH = 10;

    private static final long ONE_DAY_IN_MS = 24L * 60 * 60 * 1000;
    private static final String PREFS_NAME = "rate_this_app";
    private static final String KEY_FIRST_LAUNCH_TIME = "first_launch_time";
    private static final String KEY_LAUNCH_TIMES = "launch_times";
    private static final String KEY_OPT_OUT = "opt_out";

    private RateThisApp() {
    }

    /** Call on each launch. */
    public static void onCreate(Context context) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_FIRST_LAUNCH_TIME)) {
            editor.putLong(KEY_FIRST_LAUNCH_TIME, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1).apply();
    }

    /** Shows the dialog when due; returns whether it did. */
    public static boolean showRateDialogIfNeeded(final Context context) {
        SharedPreferences prefs = getPrefs(context);
        long sinceFirstLaunch = System.currentTimeMillis()
                - prefs.getLong(KEY_FIRST_LAUNCH_TIME, System.currentTimeMillis());
        if (prefs.getBoolean(KEY_OPT_OUT, false)
                || prefs.getInt(KEY_LAUNCH_TIMES, 0) < MIN_LAUNCH_TIMES
                || sinceFirstLaunch < MIN_DAYS_SINCE_FIRST_LAUNCH * ONE_DAY_IN_MS) {
            return false;
        }
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, would you take a moment to rate it?")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    optOut(context);
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName()));
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                })
                .setNeutralButton("Later", (dialog, which) -> resetCounters(context))
                .setNegativeButton("No, thanks", (dialog, which) -> optOut(context))
                .setOnCancelListener(dialog -> resetCounters(context))
                .show();
        return true;
    }

    private static void resetCounters(Context context) {
        getPrefs(context).edit()
                .putLong(KEY_FIRST_LAUNCH_TIME, System.currentTimeMillis())
                .putInt(KEY_LAUNCH_TIMES, 0)
                .apply();
    }

    private static void optOut(Context context) {
        getPrefs(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
