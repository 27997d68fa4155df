package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

/**
 * Stand-in for the Facebook SDK's com.facebook.CallbackManager: the app hands it every result that
 * comes back to its onActivityResult, and it passes those of the SDK's own request codes to the
 * callback registered for them.
 */
public interface CallbackManager {

    /**
     * @return true when the request code was the SDK's and its callback got the result
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
