package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google's AdWords conversion tracking SDK
 * (com.google.ads.conversiontracking.AdWordsConversionReporter), whose reports go to Google's
 * servers and which no registry serves: here it logs them.
 */
public class AdWordsConversionReporter {

    private static final String TAG = "AdWordsConversion";

    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label,
                                              String value, boolean isRepeatable) {
        Log.d(TAG, "conversion " + conversionId + " label " + label + " value " + value
                + " repeatable " + isRepeatable + " from " + context.getPackageName());
    }
}
