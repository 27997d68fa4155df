package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.SessionManager: keeps the active session,
 * which a successful authorization sets.
 */
public class SessionManager<T> {

    private T activeSession;

    SessionManager() {
    }

    public synchronized T getActiveSession() {
        return activeSession;
    }

    public synchronized void setActiveSession(T session) {
        this.activeSession = session;
    }
}
