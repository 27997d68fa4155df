package com.onesignal;

import org.json.JSONObject;

/**
 * Stand-in for OneSignal's com.onesignal.OSNotificationPayload: what a push carries.
 */
public class OSNotificationPayload {

    public String title;
    public String body;
    /**
     * The sender's own key/value data, or null when the push has none.
     */
    public JSONObject additionalData;

    public OSNotificationPayload() {
    }
}
