package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase's com.google.firebase.crashlytics.FirebaseCrashlytics, whose reports go to
 * Google's servers: here it logs them.
 */
public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Records a caught exception (a non-fatal report).
     */
    public void recordException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception", throwable);
    }
}
