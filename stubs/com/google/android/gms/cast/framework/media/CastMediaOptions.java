/*
 * Built by a builder whose notification defaults to null (none), unlike Cast's own builder, which
 * starts with a default notification.
 */
package com.google.android.gms.cast.framework.media;

/**
 * Stand-in for Play services' com.google.android.gms.cast.framework.media.CastMediaOptions: whether
 * Cast runs its own media session and which notification it shows (none when null).
 */
public class CastMediaOptions {

    private final boolean mediaSessionEnabled;
    private final NotificationOptions notificationOptions;

    private CastMediaOptions(Builder builder) {
        this.mediaSessionEnabled = builder.mediaSessionEnabled;
        this.notificationOptions = builder.notificationOptions;
    }

    public boolean getMediaSessionEnabled() {
        return mediaSessionEnabled;
    }

    public NotificationOptions getNotificationOptions() {
        return notificationOptions;
    }

    public static class Builder {

        private boolean mediaSessionEnabled = true;
        private NotificationOptions notificationOptions;

        public Builder() {
        }

        public Builder setMediaSessionEnabled(boolean mediaSessionEnabled) {
            this.mediaSessionEnabled = mediaSessionEnabled;
            return this;
        }

        public Builder setNotificationOptions(NotificationOptions notificationOptions) {
            this.notificationOptions = notificationOptions;
            return this;
        }

        public CastMediaOptions build() {
            return new CastMediaOptions(this);
        }
    }
}
