package com.google.android.gms.cast.framework.media;

/**
 * Stand-in for Play services' com.google.android.gms.cast.framework.media.NotificationOptions: how
 * Cast's media notification looks. The app turns the notification off (passes null), so the type
 * has no members.
 */
public class NotificationOptions {

    private NotificationOptions() {
    }
}
