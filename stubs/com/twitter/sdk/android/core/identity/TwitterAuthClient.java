package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.identity.TwitterAuthClient, with no
 * network: authorize starts the activity of ACTION_AUTHORIZE for result under REQUEST_CODE, and
 * the result the app passes to onActivityResult ends the authorization: RESULT_OK with EXTRA_TOKEN,
 * EXTRA_SECRET and EXTRA_USER_ID (a long) makes that session TwitterCore's active one and calls
 * the callback's success; anything else calls failure.
 */
public class TwitterAuthClient {

    public static final int REQUEST_CODE = 0x7717;
    public static final String ACTION_AUTHORIZE = "com.twitter.sdk.android.core.identity.STAND_IN_AUTHORIZE";
    /**
     * Request extra: the app's consumer key.
     */
    public static final String EXTRA_CONSUMER_KEY = "com.twitter.sdk.android.core.identity.CONSUMER_KEY";
    /**
     * Result extras: user id (long), token and secret (strings).
     */
    public static final String EXTRA_USER_ID = "com.twitter.sdk.android.core.identity.USER_ID";
    public static final String EXTRA_TOKEN = "com.twitter.sdk.android.core.identity.TOKEN";
    public static final String EXTRA_SECRET = "com.twitter.sdk.android.core.identity.SECRET";

    private final TwitterAuthConfig authConfig;
    private Callback<TwitterSession> pendingCallback;

    /**
     * Takes the config given to TwitterCore.initialize; without one, authorize fails.
     */
    public TwitterAuthClient() {
        this.authConfig = TwitterCore.getInstance().getAuthConfig();
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        if (authConfig == null) {
            callback.failure(new TwitterException("TwitterCore was not initialized with a TwitterAuthConfig"));
            return;
        }
        pendingCallback = callback;
        Intent intent = new Intent(ACTION_AUTHORIZE);
        intent.putExtra(EXTRA_CONSUMER_KEY, authConfig.getConsumerKey());
        // Needs an activity that answers ACTION_AUTHORIZE, or this throws
        // ActivityNotFoundException; Twitter Kit opens the Twitter app or its own login screen.
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Ignores request codes other than REQUEST_CODE and results with no authorization pending.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pendingCallback == null) {
            return;
        }
        Callback<TwitterSession> callback = pendingCallback;
        pendingCallback = null;
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        String secret = data == null ? null : data.getStringExtra(EXTRA_SECRET);
        if (resultCode == Activity.RESULT_OK && token != null && secret != null) {
            TwitterSession session = new TwitterSession(new TwitterAuthToken(token, secret),
                    data.getLongExtra(EXTRA_USER_ID, 0L));
            TwitterCore.getInstance().getSessionManager().setActiveSession(session);
            callback.success(new Result<>(session));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
        } else {
            callback.failure(new TwitterException("Authorization failed, result code " + resultCode));
        }
    }
}
