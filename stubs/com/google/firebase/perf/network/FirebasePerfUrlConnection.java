// Stand-in for Firebase Performance network tracing: the real service needs a Firebase project
// and Google's servers, so the connection is only logged and handed back unchanged.
package com.google.firebase.perf.network;

import android.util.Log;

import java.net.URLConnection;

public final class FirebasePerfUrlConnection {
    private static final String TAG = "FirebasePerf";

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(URLConnection connection) {
        Log.d(TAG, "instrument connection to " + connection.getURL().getHost());
        return connection;
    }
}
