package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' com.google.android.gms.common.api.Api: names, by identity, an API a
 * GoogleApiClient is built with; O is the type of the options that go with it.
 */
public final class Api<O> {

    public Api() {
    }
}
