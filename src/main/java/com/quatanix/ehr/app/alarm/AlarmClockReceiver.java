/*
 * Handles the broadcasts scheduled by AlarmClockManager. The sleep-timer action stops playback and
 * switches the stored timer off. Any other action opens the alarm screen for the alarm id it
 * carries and then reschedules all alarms.
 */
package com.quatanix.ehr.app.alarm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.quatanix.ehr.AlarmPlayActivity;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.database.SleepTimer;
import com.quatanix.ehr.service.MusicHelper;

import io.realm.Realm;

public class AlarmClockReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), MusicHelper.ACTION_CLOSE)) {
            // Re-sent as a broadcast with no target component, so any receiver registered for
            // ACTION_CLOSE gets it.
            context.sendBroadcast(new Intent(MusicHelper.ACTION_CLOSE));

            Realm realm = ((App) context.getApplicationContext()).getDatabase();
            SleepTimer timer = realm.where(SleepTimer.class).findFirst();
            if (timer != null) {
                // The timer fires once; marking it off keeps setSleepTimer from arming it again.
                realm.beginTransaction();
                timer.setOn(false);
                realm.commitTransaction();
            }
        } else {
            Intent alarmIntent = new Intent(context, AlarmPlayActivity.class);
            alarmIntent.putExtra(AlarmPlayActivity.EXTRA_ALARM_ID, intent.getStringExtra(AlarmPlayActivity.EXTRA_ALARM_ID));
            // NEW_TASK is required to start an activity from a receiver's context.
            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(alarmIntent);

            // Re-arms every enabled alarm, including the one that fired, for its next occurrence.
            AlarmClockManager.resetAlarms(context);
        }
    }
}
