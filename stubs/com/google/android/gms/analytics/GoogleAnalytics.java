package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Play services' com.google.android.gms.analytics.GoogleAnalytics, whose hits go to
 * Google's servers: it makes Trackers that log their hits.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    /**
     * The context is not used here.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
