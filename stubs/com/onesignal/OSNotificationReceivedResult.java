package com.onesignal;

/**
 * Stand-in for OneSignal's com.onesignal.OSNotificationReceivedResult: a received push, as
 * NotificationExtenderService.onNotificationProcessing gets it.
 */
public class OSNotificationReceivedResult {

    public OSNotificationPayload payload;

    OSNotificationReceivedResult(OSNotificationPayload payload) {
        this.payload = payload;
    }
}
