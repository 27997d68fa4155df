package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignInAccount: the
 * signed-in user's id and the server auth code issued for the app's web client.
 */
public class GoogleSignInAccount {

    private final String id;
    private final String serverAuthCode;

    public GoogleSignInAccount(String id, String serverAuthCode) {
        this.id = id;
        this.serverAuthCode = serverAuthCode;
    }

    public String getId() {
        return id;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
