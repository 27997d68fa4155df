package com.google.android.gms.common.api;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play services' com.google.android.gms.common.api.GoogleApiClient: holds the APIs
 * (and their options) it was built with. The stand-in host never fails to connect, so the
 * connection-failed listener is never called.
 */
public class GoogleApiClient {

    private static final String TAG = "GoogleApiClient";

    private final Map<Api<?>, Object> apiOptions;

    private GoogleApiClient(Map<Api<?>, Object> apiOptions) {
        this.apiOptions = apiOptions;
    }

    /**
     * Stand-in plumbing: the options given with addApi for the API, or null.
     */
    @SuppressWarnings("unchecked")
    public <O> O getApiOptions(Api<O> api) {
        return (O) apiOptions.get(api);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Map<Api<?>, Object> apiOptions = new HashMap<>();

        public Builder(Context context) {
        }

        /**
         * Ties the connection to the activity's lifecycle; the stand-in connection cannot fail.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            // Only logs here: the listener is dropped and nothing is tied to the activity's
            // lifecycle, unlike Play services.
            Log.d(TAG, "auto-managed by " + activity.getClass().getSimpleName());
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apiOptions.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(new HashMap<>(apiOptions));
        }
    }
}
