package com.facebook;

/**
 * Stand-in for the Facebook SDK's com.facebook.AccessToken: the token a Facebook login issued and
 * the id of the user it belongs to.
 */
public class AccessToken {

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
