package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Play services' com.google.android.gms.auth.api.signin.GoogleSignInOptions: what a
 * Google sign-in asks for (the e-mail address, a server auth code for a web client id).
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().build();

    final boolean emailRequested;
    final String serverClientId;
    final boolean forceCodeForRefreshToken;

    private GoogleSignInOptions(Builder builder) {
        this.emailRequested = builder.emailRequested;
        this.serverClientId = builder.serverClientId;
        this.forceCodeForRefreshToken = builder.forceCodeForRefreshToken;
    }

    public static final class Builder {

        private boolean emailRequested;
        private String serverClientId;
        private boolean forceCodeForRefreshToken;

        /**
         * Private here, so a Builder can only start from an existing GoogleSignInOptions such as
         * DEFAULT_SIGN_IN; Play services also offers a public no-argument Builder constructor.
         */
        private Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            this.emailRequested = options.emailRequested;
            this.serverClientId = options.serverClientId;
            this.forceCodeForRefreshToken = options.forceCodeForRefreshToken;
        }

        public Builder requestEmail() {
            this.emailRequested = true;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId, boolean forceCodeForRefreshToken) {
            this.serverClientId = serverClientId;
            this.forceCodeForRefreshToken = forceCodeForRefreshToken;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(this);
        }
    }
}
