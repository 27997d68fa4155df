package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterCore: holds the app's
 * TwitterAuthConfig (given once at start through initialize) and the session manager.
 */
public class TwitterCore {

    private static TwitterCore instance;

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();
    private TwitterAuthConfig authConfig;

    private TwitterCore() {
    }

    public static synchronized void initialize(TwitterAuthConfig authConfig) {
        getInstance().authConfig = authConfig;
    }

    public static synchronized TwitterCore getInstance() {
        // Creates an empty instance on demand; Twitter Kit throws IllegalStateException before
        // initialization.
        if (instance == null) {
            instance = new TwitterCore();
        }
        return instance;
    }

    /**
     * @return the config given to initialize, or null before it
     */
    public synchronized TwitterAuthConfig getAuthConfig() {
        return authConfig;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
