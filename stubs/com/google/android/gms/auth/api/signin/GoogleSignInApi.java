package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignInApi, with no
 * network. The sign-in intent (action ACTION_SIGN_IN) carries the client's GoogleSignInOptions as
 * extras; the app starts it for result. From the intent that comes back, getSignInResultFromIntent
 * builds the result: EXTRA_ID (and EXTRA_SERVER_AUTH_CODE) make a successful sign-in; a null
 * intent, or one with neither EXTRA_ID nor EXTRA_STATUS_CODE, a cancelled one; EXTRA_STATUS_CODE
 * (an int of CommonStatusCodes) sets the status outright.
 */
public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN";
    /**
     * Request extras.
     */
    public static final String EXTRA_SERVER_CLIENT_ID = "com.google.android.gms.auth.api.signin.SERVER_CLIENT_ID";
    public static final String EXTRA_FORCE_CODE_FOR_REFRESH_TOKEN = "com.google.android.gms.auth.api.signin.FORCE_CODE_FOR_REFRESH_TOKEN";
    public static final String EXTRA_EMAIL_REQUESTED = "com.google.android.gms.auth.api.signin.EMAIL_REQUESTED";
    /**
     * Result extras: account id and server auth code (strings), status code (int).
     */
    public static final String EXTRA_ID = "com.google.android.gms.auth.api.signin.ID";
    public static final String EXTRA_SERVER_AUTH_CODE = "com.google.android.gms.auth.api.signin.SERVER_AUTH_CODE";
    public static final String EXTRA_STATUS_CODE = "com.google.android.gms.auth.api.signin.STATUS_CODE";

    public GoogleSignInApi() {
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        if (options == null) {
            throw new IllegalStateException("The GoogleApiClient was built without Auth.GOOGLE_SIGN_IN_API");
        }
        return new Intent(ACTION_SIGN_IN)
                .putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId)
                .putExtra(EXTRA_FORCE_CODE_FOR_REFRESH_TOKEN, options.forceCodeForRefreshToken)
                .putExtra(EXTRA_EMAIL_REQUESTED, options.emailRequested);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return new GoogleSignInResult(null, new Status(CommonStatusCodes.CANCELED));
        }
        int statusCode = data.getIntExtra(EXTRA_STATUS_CODE,
                data.hasExtra(EXTRA_ID) ? CommonStatusCodes.SUCCESS : CommonStatusCodes.CANCELED);
        if (statusCode != CommonStatusCodes.SUCCESS) {
            return new GoogleSignInResult(null, new Status(statusCode));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_SERVER_AUTH_CODE));
        return new GoogleSignInResult(account, new Status(statusCode));
    }
}
