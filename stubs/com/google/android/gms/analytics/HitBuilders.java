package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play services' com.google.android.gms.analytics.HitBuilders: builds the parameter
 * maps of hits for Tracker.send.
 */
public class HitBuilders {

    private HitBuilders() {
    }

    /**
     * A screen view hit (for the screen name set on the tracker).
     */
    public static class ScreenViewBuilder {

        public ScreenViewBuilder() {
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
