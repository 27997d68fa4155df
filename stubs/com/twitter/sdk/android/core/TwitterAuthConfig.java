package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterAuthConfig: the app's consumer
 * key. The consumer secret only signs requests to Twitter's servers, which this stand-in never
 * makes, so it is not kept.
 */
public class TwitterAuthConfig {

    private final String consumerKey;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        // A null key or secret is accepted here; Twitter Kit throws IllegalArgumentException.
        this.consumerKey = consumerKey;
    }

    public String getConsumerKey() {
        return consumerKey;
    }
}
