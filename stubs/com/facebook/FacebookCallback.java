package com.facebook;

/**
 * Stand-in for the Facebook SDK's com.facebook.FacebookCallback: told how a Facebook operation
 * (here the login) ended.
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
