package com.onesignal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for OneSignal's com.onesignal.NotificationExtenderService (OneSignal 3.x): the app's
 * subclass, declared in the manifest, is started with each push. The push is carried by the
 * starting intent's extras EXTRA_TITLE, EXTRA_BODY and EXTRA_ADDITIONAL_DATA (a JSON object as
 * text); onStartCommand turns them into an OSNotificationReceivedResult, hands it to
 * onNotificationProcessing and then stops the service.
 */
public abstract class NotificationExtenderService extends Service {

    public static final String EXTRA_TITLE = "com.onesignal.TITLE";
    public static final String EXTRA_BODY = "com.onesignal.BODY";
    public static final String EXTRA_ADDITIONAL_DATA = "com.onesignal.ADDITIONAL_DATA";

    private static final String TAG = "NotificationExtender";

    /**
     * @return true when the subclass showed (or dropped) the notification itself; false would
     * leave it to OneSignal's own display, which this stand-in does not have, so it is only logged
     */
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            OSNotificationPayload payload = new OSNotificationPayload();
            payload.title = intent.getStringExtra(EXTRA_TITLE);
            payload.body = intent.getStringExtra(EXTRA_BODY);
            String data = intent.getStringExtra(EXTRA_ADDITIONAL_DATA);
            if (data != null) {
                try {
                    payload.additionalData = new JSONObject(data);
                } catch (JSONException e) {
                    Log.w(TAG, "additional data is not a JSON object: " + data, e);
                }
            }
            if (!onNotificationProcessing(new OSNotificationReceivedResult(payload))) {
                Log.d(TAG, "push not handled by " + getClass().getSimpleName() + ": " + payload.title);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
