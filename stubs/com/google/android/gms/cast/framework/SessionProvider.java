package com.google.android.gms.cast.framework;

/**
 * Stand-in for Play services' com.google.android.gms.cast.framework.SessionProvider: a kind of
 * session an OptionsProvider may add to Cast's own. The app adds none, so the type has no members.
 */
public abstract class SessionProvider {
}
