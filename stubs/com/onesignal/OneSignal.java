package com.onesignal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for OneSignal's com.onesignal.OneSignal (3.x API), whose pushes come through
 * OneSignal's servers and Google Play services, none of which is here. init assigns this
 * process's player id and push token (random, once); idsAvailable hands them to its handler on the
 * main thread, at once if init has run, otherwise as soon as it does. Tags and the subscription
 * state are kept and logged.
 */
public class OneSignal {

    private static final String TAG = "OneSignal";

    private static Context appContext;
    private static OSInFocusDisplayOption inFocusDisplayOption = OSInFocusDisplayOption.InAppAlert;
    private static String userId;
    private static String registrationId;
    private static IdsAvailableHandler idsAvailableHandler;
    private static boolean subscribed = true;
    private static final Map<String, String> tags = new HashMap<>();

    private OneSignal() {
    }

    /**
     * How a push that arrives while the app is in front is shown.
     */
    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static class Builder {

        private final Context context;
        private boolean gmsMissingPromptDisabled;
        private OSInFocusDisplayOption inFocusDisplayOption = OSInFocusDisplayOption.InAppAlert;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Whether to skip the prompt asking the user to install Google Play services when missing.
         */
        public Builder disableGmsMissingPrompt(boolean disable) {
            // Only logged here; no prompt is shown either way, as this stub never checks for Play
            // services.
            this.gmsMissingPromptDisabled = disable;
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            this.inFocusDisplayOption = displayOption;
            return this;
        }

        public void init() {
            OneSignal.init(this);
        }
    }

    private static synchronized void init(Builder builder) {
        appContext = builder.context.getApplicationContext();
        // Kept only for the log; this stub shows no pushes in any mode.
        inFocusDisplayOption = builder.inFocusDisplayOption;
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            registrationId = UUID.randomUUID().toString();
        }
        Log.d(TAG, "init " + appContext.getPackageName() + ": player " + userId
                + ", in focus " + inFocusDisplayOption
                + (builder.gmsMissingPromptDisabled ? ", no Play services prompt" : ""));
        fireIdsAvailable();
    }

    public static synchronized void sendTag(String key, String value) {
        tags.put(key, value);
        Log.d(TAG, "tags " + tags);
    }

    public static synchronized void setSubscription(boolean enable) {
        subscribed = enable;
        Log.d(TAG, "subscribed " + subscribed);
    }

    /**
     * Sets the handler to be told the ids; null releases the one set before.
     */
    public static synchronized void idsAvailable(IdsAvailableHandler handler) {
        idsAvailableHandler = handler;
        fireIdsAvailable();
    }

    /**
     * Once ids exist and a handler waits, posts the call to the main thread; the handler is told
     * once, unless it was released or replaced before the call runs.
     */
    private static void fireIdsAvailable() {
        if (userId == null || idsAvailableHandler == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            IdsAvailableHandler handler;
            String id;
            String token;
            synchronized (OneSignal.class) {
                handler = idsAvailableHandler;
                idsAvailableHandler = null;
                id = userId;
                token = registrationId;
            }
            if (handler != null) {
                handler.idsAvailable(id, token);
            }
        });
    }
}
