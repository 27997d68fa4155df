/*
 * Builds and posts the app's own notification for each OneSignal push, using the push channel, a
 * bundled sound and the payload's title and body. Optional payload fields for type, channel id and
 * URL become MainActivity extras, so a tap opens that screen with them. Returning true tells
 * OneSignal the push was handled here, so it does not show its own notification.
 */
package com.quatanix.ehr.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.quatanix.ehr.MainActivity;
import com.quatanix.ehr.R;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;

import java.util.Locale;

import org.json.JSONObject;

public class NotificationService extends NotificationExtenderService {

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        OSNotificationPayload payload = receivedResult.payload;
        JSONObject data = receivedResult.payload.additionalData;

        String body = payload.body;
        String title = payload.title;

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which gets the new extras
        // through onNewIntent, instead of stacking another instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (data != null) {
            String type = data.optString("type");
            // optInt gives 0 for a missing key, so the check below then adds no channel extra.
            int channelId = data.optInt("channelId");
            String url = data.optString("url");
            // optString returns an empty string for a missing key and "null" for a JSON null, so
            // both are excluded.
            if (!TextUtils.isEmpty(type) && !TextUtils.equals(type, "null"))
                intent.putExtra(MainActivity.EXTRA_TYPE, type);
            if (channelId > 0) intent.putExtra(MainActivity.EXTRA_CHANNEL_ID, channelId);
            // The URL extra is only added for type "webview".
            if (!TextUtils.isEmpty(type) && TextUtils.equals(type, "webview"))
                intent.putExtra(MainActivity.EXTRA_URL, url);
        }

        // The same id serves as the PendingIntent request code and the notify id, and with
        // FLAG_UPDATE_CURRENT a repeated id replaces the earlier notification and its extras.
        int notificationID = ((App) getApplicationContext()).getSettings().getNotificationId();
        Uri soundUri = Uri.parse(String.format(Locale.getDefault(), "%s://%s/%d",
                ContentResolver.SCHEME_ANDROID_RESOURCE, getPackageName(), R.raw.notification));
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),
                notificationID,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                "notif_channel_push")
                .setSmallIcon(R.drawable.ic_notif_lolipop)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSound(soundUri)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("notif_channel_push");
        }

        if (!TextUtils.isEmpty(body)) {
            builder.setContentText(body);
        }

        if (!TextUtils.isEmpty(title)) {
            builder.setContentTitle(title);
        }

        builder.setContentIntent(pendingIntent);

        if (notificationManager != null) {
            notificationManager.notify(notificationID, builder.build());
        }
        return true;
    }
}
