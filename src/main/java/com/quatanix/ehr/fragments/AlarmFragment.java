/*
 * Lists the alarms stored in the app's Realm database and lets the user switch each one on or off
 * or open it for editing. A tap on a switch flips the alarm's on flag inside a write transaction,
 * cancels the alarm if it was turned off, and then resets all alarms. Any other tap starts
 * AlarmActivity for a result. When that result arrives, all alarms are queried again and handed to
 * the adapter. Each row's view tag carries the alarm's uuid, which links a tap to its database
 * record.
 */
package com.quatanix.ehr.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quatanix.ehr.AlarmActivity;
import com.quatanix.ehr.R;
import com.quatanix.ehr.adapter.AlarmAdapter;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.app.alarm.AlarmClockManager;
import com.quatanix.ehr.database.Alarm;

import io.realm.Realm;
import io.realm.RealmResults;

public class AlarmFragment extends Fragment implements AlarmAdapter.OnItemClickListener {

    private RecyclerView rvAlarms;
    private AlarmAdapter alarmAdapter;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is reloaded whatever the result code.
        if (requestCode == AlarmActivity.REQUEST_CODE) {
            // A fresh query of all alarms replaces the adapter's data before the list is redrawn.
            App app = (App) getContext().getApplicationContext();
            Realm realm = app.getDatabase();
            RealmResults<Alarm> alarms = realm.where(Alarm.class).findAll();
            alarmAdapter.setAlarms(alarms);
            alarmAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alarm, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        App app = (App) getContext().getApplicationContext();
        Realm realm = app.getDatabase();
        RealmResults<Alarm> alarms = realm.where(Alarm.class).findAll();

        alarmAdapter = new AlarmAdapter(getContext(), alarms, this);

        rvAlarms = view.findViewById(R.id.rvAlarms);
        rvAlarms.setHasFixedSize(true);
        rvAlarms.setLayoutManager(new LinearLayoutManager(getContext()));
        rvAlarms.setAdapter(alarmAdapter);
    }

    @Override
    public void onClick(View view, RecyclerView.ViewHolder viewHolder) {
        if (view instanceof SwitchCompat) {
            // The switch's tag holds the alarm uuid and is matched against the uuid field. If no
            // alarm matches, the database is left unchanged, but alarms are still reset below.
            String alarmId = view.getTag().toString();
            App app = (App) getContext().getApplicationContext();
            Realm realm = app.getDatabase();
            Alarm alarm = realm.where(Alarm.class).equalTo("uuid", alarmId).findFirst();
            if (alarm != null) {
                realm.beginTransaction();
                alarm.setOn(!alarm.isOn());
                realm.commitTransaction();
                alarmAdapter.notifyDataSetChanged();

                // This is read after the commit, so isOn already holds the new state: an alarm
                // that was just turned off is cancelled here.
                if (!alarm.isOn()) {
                    AlarmClockManager.cancelAlarm(getContext(), alarm, true);
                }
            }

            // reset alarms after change
            AlarmClockManager.resetAlarms(getContext());
        } else {
            Intent intent = new Intent(getContext(), AlarmActivity.class);
            // Only a tap on an alarm row adds the alarm id; a tap from any other holder opens
            // AlarmActivity with no id.
            if (viewHolder instanceof AlarmAdapter.AlarmViewHolder) {
                String alarmId = view.getTag().toString();
                intent.putExtra(AlarmActivity.EXTRA_ALARM_ID, alarmId);
            }
            // REQUEST_CODE ties the result back to onActivityResult, which reloads the list.
            startActivityForResult(intent, AlarmActivity.REQUEST_CODE);
        }
    }
}
