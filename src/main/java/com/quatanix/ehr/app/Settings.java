/*
 * Reads and writes app settings in the private SharedPreferences file named by PREFS, with one
 * typed getter and setter per key and a default for each key that is absent. Setters save with
 * commit(), which writes synchronously, while the notification counter and the UUID save with
 * apply(). Besides plain values, it hands out rising notification ids, keeps a per-install random
 * UUID, and hashes that UUID together with hardware and build strings into a device id.
 */
package com.quatanix.ehr.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

public class Settings {
    public static final String PUSH_TOKEN = "push_token";
    public static final String PREFS = "EHR";
    public static final String ONE_SIGNAL_ID = "one_signal_id";
    public static final String RATE_ME_SHOWN = "rate_me_shown";
    public static final String RATE_ME_COUNT = "rate_me_count";
    public static final String PUSH_NOTIFS = "push_notifs";
    public static final String MOBILE_NETWORK = "mobile_network";
    public static final String AUTO_PLAYBACK = "auto_playback";
    public static final String LATEST_CHANNELS = "latest_channels";
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String LAST_PLAYED_CHANNEL = "last_played_channel";
    private Context ctx;
    private SharedPreferences prefs;

    public Settings(Context ctx) {
        this.ctx = ctx;
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * SharedPreferences holds registered listeners only weakly, so the caller must keep its own
     * reference or the callbacks can stop once the listener is collected.
     */
    public void setPrefsChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public String getPushToken() {
        return prefs.getString(PUSH_TOKEN, "");
    }

    public void setPushToken(String data) {
        prefs.edit().putString(PUSH_TOKEN, data).commit();
    }

    public String getOneSignalId() {
        return prefs.getString(ONE_SIGNAL_ID, "");
    }

    public void setOneSignalId(String data) {
        prefs.edit().putString(ONE_SIGNAL_ID, data).commit();
    }

    public boolean getRateMeShown() {
        return prefs.getBoolean(RATE_ME_SHOWN, false);
    }

    public void setRateMeShown(boolean data) {
        prefs.edit().putBoolean(RATE_ME_SHOWN, data).commit();
    }

    public int getRateMeCount() {
        return prefs.getInt(RATE_ME_COUNT, 0);
    }

    public void setRateMeCount(int data) {
        prefs.edit().putInt(RATE_ME_COUNT, data).commit();
    }

    /**
     * Push notifications count as enabled until turned off, and mobile network use has the same
     * default of true.
     */
    public boolean getEnablePush() {
        return prefs.getBoolean(PUSH_NOTIFS, true);
    }

    public void setEnablePush(boolean data) {
        prefs.edit().putBoolean(PUSH_NOTIFS, data).commit();
    }

    public boolean getEnableMobile() {
        return prefs.getBoolean(MOBILE_NETWORK, true);
    }

    public void setEnableMobile(boolean data) {
        prefs.edit().putBoolean(MOBILE_NETWORK, data).commit();
    }

    public boolean getAutoPlayback() {
        return prefs.getBoolean(AUTO_PLAYBACK, false);
    }

    public void setAutoPlayback(boolean data) {
        prefs.edit().putBoolean(AUTO_PLAYBACK, data).commit();
    }

    /**
     * -1 means no channel has been played yet.
     */
    public int getLastPlayed() {
        return prefs.getInt(LAST_PLAYED_CHANNEL, -1);
    }

    public void setLastPlayed(int data) {
        prefs.edit().putInt(LAST_PLAYED_CHANNEL, data).commit();
    }

    public String getLatestChannels() {
        return prefs.getString(LATEST_CHANNELS, "");
    }

    public void setLatestChannels(String data) {
        prefs.edit().putString(LATEST_CHANNELS, data).commit();
    }

    /**
     * Stores the current time in whole seconds since the epoch under a per-banner key, so id 3
     * writes key "banner3"; getBannerLastShown returns 0 for a banner never shown.
     */
    public void setBannerLastShown(int id) {
        prefs.edit().putLong("banner" + id, new Date().getTime() / 1000).commit();
    }

    public long getBannerLastShown(int id) {
        return prefs.getLong("banner" + id, 0);
    }

    /**
     * Increments and persists a counter, so a stored 0 yields 1, then 2, and so on. When the
     * increment reaches Integer.MAX_VALUE the id falls back to 1, which keeps the values this
     * method writes between 1 and MAX_VALUE - 1.
     */
    public int getNotificationId() {
        int id = prefs.getInt(NOTIFICATION_ID, 0);

        id++;
        if(id >= Integer.MAX_VALUE) {
            id = 1;
        }

        prefs.edit().putInt(NOTIFICATION_ID, id).apply();

        return id;
    }

    /**
     * Generates a random UUID on first use, or whenever the stored one is missing or empty, and
     * persists it so later calls return the same value.
     */
    public String getUuid() {
        String uuid = prefs.getString("UUID", null);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString("UUID", uuid).apply();
        }
        return uuid;
    }

    public String getDeviceId() {
        // Build strings are the same on every device of one model, so the install's UUID is
        // appended to make the hashed input unique to this install.
        final String id = Build.MODEL + Build.MANUFACTURER + Build.DEVICE + Build.BOARD + Build.BRAND + Build.HARDWARE + getUuid();

        byte[] bytes;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            digest.update(id.getBytes());
            bytes = digest.digest();

        } catch (NoSuchAlgorithmException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            bytes = id.getBytes();
        }

        // Base64.DEFAULT wraps lines and ends with a newline.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }
}
