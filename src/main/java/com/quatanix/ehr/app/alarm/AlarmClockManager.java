/*
 * Schedules and cancels AlarmManager broadcasts to AlarmClockReceiver for three kinds of event:
 * the sleep timer, alarms and alarm snoozes. Settings come from the SleepTimer and Alarm objects
 * in the app's Realm database. Each event is identified by its PendingIntent: the sleep timer by
 * ACTION_CLOSE with request code 1, an alarm by its UUID as action, and a snooze by that UUID plus
 * "_snooze". Cancelling rebuilds an equal PendingIntent, so the two sides must keep building
 * intents the same way. All triggers use the elapsed-realtime wake-up clock.
 */
package com.quatanix.ehr.app.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.quatanix.ehr.AlarmPlayActivity;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.database.Alarm;
import com.quatanix.ehr.database.SleepTimer;
import com.quatanix.ehr.service.MusicHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import io.realm.Realm;
import io.realm.RealmResults;

public final class AlarmClockManager {
    /**
     * Arms the timer only when a stored SleepTimer exists and is on. Its time is taken as
     * milliseconds from now on the elapsed-realtime clock, which keeps counting through device
     * sleep and is not moved by wall-clock changes.
     */
    public static void setSleepTimer(Context context) {
        Realm realm = ((App) context.getApplicationContext()).getDatabase();
        SleepTimer timer = realm.where(SleepTimer.class).findFirst();
        if (timer != null && timer.isOn()) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent alarmIntent = getSleepTimerIntent(context);

            long timestamp = SystemClock.elapsedRealtime() + timer.getTime();
            Log.v("AlarmClock", "Sleep timer after: " + (timestamp - SystemClock.elapsedRealtime()));
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timestamp, alarmIntent);
        }
    }

    public static void cancelSleepTimer(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getSleepTimerIntent(context));
    }

    /**
     * Request code 1 and the ACTION_CLOSE action identify the sleep-timer alarm, so
     * cancelSleepTimer can rebuild an equal PendingIntent to cancel it.
     */
    private static PendingIntent getSleepTimerIntent(Context context) {
        Intent intent = new Intent(context, AlarmClockReceiver.class);
        intent.setAction(MusicHelper.ACTION_CLOSE);

        return PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Cancels the pending trigger of every stored alarm and re-arms only those switched on.
     * Snoozes stay in place because resetSnooze is false.
     */
    public static void resetAlarms(Context context) {
        Realm realm = ((App) context.getApplicationContext()).getDatabase();
        RealmResults<Alarm> alarms = realm.where(Alarm.class).findAll();
        Alarm alarm;
        for (int i = alarms.size() - 1; i >= 0; i--) {
            alarm = alarms.get(i);
            cancelAlarm(context, alarm, false);
            if (alarm.isOn()) {
                setAlarm(context, alarm);
            }
        }
    }

    public static void cancelAlarm(Context context, Alarm alarm, boolean resetSnooze) {
        if (alarm == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getAlarmIntent(context, alarm));
        if (resetSnooze) {
            cancelAlarmSnooze(context, alarm);
        }
    }

    public static void cancelAlarmSnooze(Context context, Alarm alarm) {
        if (alarm == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getSnoozeIntent(context, alarm));
    }

    private static void setAlarm(Context context, Alarm alarm) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd. MMM yyyy, HH:mm:ss", Locale.getDefault());
        long milliNow = System.currentTimeMillis();
        // Day index with Monday = 0 ... Sunday = 6
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        // Calendar numbers Sunday as 1, so after subtracting 1 Sunday is 0 and moves to 6, and
        // other days drop one more; for example Wednesday (4) becomes 2.
        if (dayOfWeek == 0) {
            dayOfWeek = 6;
        } else {
            dayOfWeek -= 1;
        }

        // Keeps the soonest trigger among the alarm's days. If the alarm has no days, this stays
        // Long.MAX_VALUE and is passed on unchanged.
        long nextTimestamp = Long.MAX_VALUE;
        Calendar calendar;
        for (int i = 0; i < alarm.getDays().size(); i++) {
            int day = alarm.getDays().get(i).getValue();
            calendar = Calendar.getInstance();
            // The alarm time is milliseconds since midnight, so 27,000,000 gives hour 7 and minute
            // 30.
            calendar.set(Calendar.HOUR_OF_DAY, (int) (alarm.getTime() / 3600000));
            calendar.set(Calendar.MINUTE, (int) ((alarm.getTime() % 3600000) / 60000));
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            // Moves the date to that weekday. A later day adds the difference; today adds a week
            // only when the time has already passed; an earlier day wraps past Sunday, so Friday
            // (4) to Monday (0) adds 7 - 4 + 0 = 3 days.
            if (day > dayOfWeek) {
                calendar.add(Calendar.DAY_OF_MONTH, day - dayOfWeek);
            } else if (day == dayOfWeek && calendar.getTimeInMillis() <= milliNow) {
                calendar.add(Calendar.WEEK_OF_YEAR, 1);
            } else if (day < dayOfWeek) {
                calendar.add(Calendar.DAY_OF_MONTH, 6 - dayOfWeek + day + 1);
            }

            // Turns the wall-clock delay into an elapsed-realtime target, because the trigger is
            // scheduled on the ELAPSED_REALTIME_WAKEUP clock.
            nextTimestamp = Math.min(SystemClock.elapsedRealtime() + (calendar.getTimeInMillis() - milliNow), nextTimestamp);
            Log.v("AlarmClock", String.format(Locale.getDefault(), "Alarm after %d ms at %s for a day %d",
                    calendar.getTimeInMillis() - milliNow,
                    sdf.format(calendar.getTime()),
                    day));
        }

        setAlarm(context, nextTimestamp, getAlarmIntent(context, alarm));
    }

    private static void setAlarm(Context context, long timestamp, PendingIntent alarmIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Exact and allowed while idle, so alarms and snoozes fire on time even in Doze.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, timestamp, alarmIntent);
    }

    /**
     * Alarm and snooze intents share request code 2 but have different actions built from the
     * alarm's UUID, so each alarm and its snooze get distinct PendingIntents that can be cancelled
     * separately. FLAG_UPDATE_CURRENT refreshes the extra when one is reused.
     */
    private static PendingIntent getAlarmIntent(Context context, Alarm alarm) {
        Intent intent = new Intent(context, AlarmClockReceiver.class);
        intent.setAction(alarm.getUuid());
        intent.putExtra(AlarmPlayActivity.EXTRA_ALARM_ID, alarm.getUuid());

        return PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getSnoozeIntent(Context context, Alarm alarm) {
        Intent intent = new Intent(context, AlarmClockReceiver.class);
        intent.setAction(alarm.getUuid() + "_snooze");
        intent.putExtra(AlarmPlayActivity.EXTRA_ALARM_ID, alarm.getUuid());

        return PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void setSnooze(Context context, Alarm alarm) {
        setSnooze(context, alarm, 0);
    }

    /**
     * Fires repeatAfter plus offset milliseconds from now; the log shows only repeatAfter.
     */
    public static void setSnooze(Context context, Alarm alarm, long offset) {
        if (alarm == null) {
            return;
        }
        PendingIntent alarmIntent = getSnoozeIntent(context, alarm);

        long timestamp = SystemClock.elapsedRealtime() + alarm.getRepeatAfter() + offset;
        Log.v("AlarmClock", String.format(Locale.getDefault(), "Snooze after %d ms", alarm.getRepeatAfter()));
        setAlarm(context, timestamp, alarmIntent);
    }
}
