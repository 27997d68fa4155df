/*
 * Lets the user set a sleep-timer duration in hours and minutes and switch it on or off, with a
 * single SleepTimer record in the app's Realm database holding the state. Each click first changes
 * that record, by toggling it or by storing a new duration. updateSleepTimer then reloads the
 * duration into the time field. updateUi redraws from the record and sets or cancels the alarm
 * through AlarmClockManager. Durations are kept in milliseconds throughout.
 */
package com.quatanix.ehr.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quatanix.ehr.R;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.app.alarm.AlarmClockManager;
import com.quatanix.ehr.database.SleepTimer;

import io.realm.Realm;

import java.util.Locale;

public class SleepTimerFragment extends Fragment implements View.OnClickListener {

    private LinearLayout llTimeAdjustContainer;
    private TextView tvTime;
    private TextView tvHour;
    private TextView tvMinute;
    private Button btnSartOrStop;

    /**
     * Cached copy of the stored duration in milliseconds; updateTime rebuilds it from hours and
     * minutes and startOrStop refuses to start while it is zero.
     */
    private long time;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sleep_timer, container, false);
        llTimeAdjustContainer = view.findViewById(R.id.llTimeAdjustContainer);
        btnSartOrStop = view.findViewById(R.id.btnStartOrStop);
        tvTime = view.findViewById(R.id.tvTime);
        tvMinute = view.findViewById(R.id.tvMinute);
        tvHour = view.findViewById(R.id.tvHour);

        view.findViewById(R.id.ibHoursUp).setOnClickListener(this);
        view.findViewById(R.id.ibHoursDown).setOnClickListener(this);
        view.findViewById(R.id.ibMinutesUp).setOnClickListener(this);
        view.findViewById(R.id.ibMinutesDown).setOnClickListener(this);
        btnSartOrStop.setOnClickListener(this);

        // updateSleepTimer must run first: it creates the record when none exists, and updateUi,
        // startOrStop and updateTime call findFirst() and use the result without a null check.
        updateSleepTimer();
        updateUi();

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnStartOrStop:
                startOrStop();
                break;
            case R.id.ibHoursUp:
                updateTime(true, false, false, false);
                break;
            case R.id.ibHoursDown:
                updateTime(false, true, false, false);
                break;
            case R.id.ibMinutesUp:
                updateTime(false, false, true, false);
                break;
            case R.id.ibMinutesDown:
                updateTime(false, false, false, true);
                break;
        }
        // startOrStop already calls updateUi after a successful toggle, so that click redraws, and
        // sets or cancels the alarm, a second time here.
        updateSleepTimer();
        updateUi();
    }

    private void updateSleepTimer() {
        Realm realm = ((App) getContext().getApplicationContext()).getDatabase();
        SleepTimer s = realm.where(SleepTimer.class).findFirst();
        if (s == null) {
            // Default: 4 hours, turned off
            SleepTimer defaultTimer = new SleepTimer();
            defaultTimer.setOn(false);
            // 4 × 60 × 60 × 1000 = 14,400,000 ms, which fits in an int before it is widened for
            // setTime.
            defaultTimer.setTime(4 * 60 * 60 * 1000);
            realm.beginTransaction();
            // Writing to the Realm has to happen inside a transaction; the copy returned by
            // copyToRealm is the one read below.
            s = realm.copyToRealm(defaultTimer);
            realm.commitTransaction();
        }
        time = s.getTime();
    }

    private void startOrStop() {
        // This uses the cached duration, so a timer set to 00:00 shows an error instead of being
        // switched on.
        if (time == 0) {
            Toast.makeText(getContext(), R.string.sleep_timer_error_no_time, Toast.LENGTH_LONG).show();
        } else {
            Realm realm = ((App) getContext().getApplicationContext()).getDatabase();
            SleepTimer s = realm.where(SleepTimer.class).findFirst();
            realm.beginTransaction();
            // The on/off flag is flipped in place on the stored record, inside a transaction as
            // Realm writes require.
            s.setOn(!s.isOn());
            realm.commitTransaction();
            updateUi();
        }
    }

    private void updateUi() {
        Realm realm = ((App) getContext().getApplicationContext()).getDatabase();
        SleepTimer s = realm.where(SleepTimer.class).findFirst();
        // When on, the hour and minute controls are hidden, so the duration cannot change while
        // the timer runs.
        if (s.isOn()) {
            btnSartOrStop.setText(R.string.sleep_timer_stop);
            llTimeAdjustContainer.setVisibility(View.GONE);
            tvTime.setVisibility(View.VISIBLE);
            // Example: 5,400,000 ms gives 5,400,000 / 3,600,000 = 1 hour, and the remainder
            // 1,800,000 / 60,000 = 30 minutes, so "01:30".
            tvTime.setText(String.format(Locale.getDefault(), "%02d:%02d", s.getTime() / (60 * 60 * 1000), (s.getTime() % (60 * 60 * 1000)) / (60 * 1000)));

            // updateUi runs on every view creation and every click, so while the timer is on the
            // alarm is set again each time.
            AlarmClockManager.setSleepTimer(getContext());
        } else {
            btnSartOrStop.setText(R.string.sleep_timer_turn_on);
            llTimeAdjustContainer.setVisibility(View.VISIBLE);
            tvTime.setVisibility(View.GONE);
            tvHour.setText(String.format(Locale.getDefault(), "%02d", s.getTime() / (60 * 60 * 1000)));
            tvMinute.setText(String.format(Locale.getDefault(), "%02d", (s.getTime() % (60 * 60 * 1000)) / (60 * 1000)));

            AlarmClockManager.cancelSleepTimer(getContext());
        }
    }

    /**
     * Exactly one flag is true per click. The time is split into hours and minutes, each part
     * wraps on its own, and then the two are recombined. Minutes do not carry into hours: 0 h 59 m
     * plus one minute wraps the minutes to 0 and gives a total of 0.
     */
    private void updateTime(boolean hourUp, boolean hourDown, boolean minuteUp, boolean minuteDown) {
        long hours = time / (60 * 60 * 1000);
        long minutes = (time % (60 * 60 * 1000)) / (60 * 1000);

        if (hourUp)
            hours = adjustHours(hours + 1);
        if (hourDown)
            hours = adjustHours(hours - 1);
        if (minuteUp)
            minutes = adjustMinutes(minutes + 1);
        if (minuteDown)
            minutes = adjustMinutes(minutes - 1);

        // The multiplication is done in long because hours and minutes are long. The largest
        // value, 99 h 59 m, is 359,940,000 ms.
        time = (hours * 60 * 60 * 1000) + (minutes * 60 * 1000);

        Realm realm = ((App) getContext().getApplicationContext()).getDatabase();
        SleepTimer s = realm.where(SleepTimer.class).findFirst();
        realm.beginTransaction();
        s.setTime(time);
        realm.commitTransaction();
    }

    /**
     * Wraps the hour count within 0..99: 100 becomes 0 and −1 becomes 99.
     */
    private long adjustHours(long hours) {
        if (hours > 99)
            return 0;
        if (hours < 0)
            return 99;
        return hours;
    }

    /**
     * Wraps the minute count within 0..59: 60 becomes 0 and −1 becomes 59.
     */
    private long adjustMinutes(long minutes) {
        if (minutes < 0)
            return 59;
        if (minutes >= 60)
            return 0;
        return minutes;
    }
}
