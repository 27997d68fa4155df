package com.google.android.gms.common;

/**
 * Stand-in for Play services' com.google.android.gms.common.ConnectionResult: the outcome of
 * connecting to Play services. The stand-in host is always there, so only SUCCESS occurs.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
