package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's com.facebook.login.LoginManager, with no network: a login
 * starts the activity of ACTION_LOGIN for result under REQUEST_CODE, and the result that comes
 * back (through the CallbackManager the app feeds from onActivityResult) is turned into the
 * registered FacebookCallback's call: RESULT_OK with EXTRA_TOKEN (and EXTRA_USER_ID) gives
 * onSuccess, RESULT_CANCELED gives onCancel, anything else onError (message from EXTRA_ERROR).
 */
public class LoginManager {

    public static final int REQUEST_CODE = 0xFB00;
    public static final String ACTION_LOGIN = "com.facebook.login.STAND_IN_LOGIN";
    /**
     * Request extra: the read permissions asked for, as a string array list.
     */
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";
    /**
     * Result extras (strings).
     */
    public static final String EXTRA_USER_ID = "com.facebook.login.USER_ID";
    public static final String EXTRA_TOKEN = "com.facebook.login.TOKEN";
    public static final String EXTRA_ERROR = "com.facebook.login.ERROR";

    private static LoginManager instance;

    /**
     * The token of the last successful login, until logOut.
     */
    private AccessToken currentAccessToken;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public synchronized void logOut() {
        currentAccessToken = null;
    }

    /**
     * A CallbackManager not made by Factory.create throws ClassCastException at this cast; the SDK
     * throws FacebookException instead.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE,
                (resultCode, data) -> onActivityResult(resultCode, data, callback));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        if (permissions != null) {
            intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
            return true;
        }
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        if (resultCode != Activity.RESULT_OK || token == null) {
            String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
            callback.onError(new FacebookException(error != null ? error : "Login failed, result code " + resultCode));
            return true;
        }
        AccessToken accessToken = new AccessToken(token, data.getStringExtra(EXTRA_USER_ID));
        // The token is kept only in this field; the SDK also makes it
        // AccessToken.getCurrentAccessToken().
        synchronized (this) {
            currentAccessToken = accessToken;
        }
        callback.onSuccess(new LoginResult(accessToken));
        return true;
    }
}
