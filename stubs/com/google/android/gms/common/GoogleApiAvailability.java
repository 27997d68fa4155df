package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Play services' com.google.android.gms.common.GoogleApiAvailability. The Play
 * services of this build are the stand-ins themselves, which are always present, so the check
 * reports SUCCESS and no error is one a user could resolve.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Always false here; Play services says true for codes such as a missing or outdated install.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /**
     * A dialog telling the user that Play services are unusable (error code given); there is no
     * resolution to start, so requestCode goes unused.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are unavailable (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
