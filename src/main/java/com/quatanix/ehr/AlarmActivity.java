/*
 * Edits one alarm: a new one when the intent carries no id, or a stored Realm alarm found by its
 * uuid. The working values are kept in the fields on, time, repeat, channelId and days. The
 * switch, the day checks, the time picker, the repeat picker and the channel list each change
 * those fields through updateAlarm, which also writes them into the stored alarm when there is
 * one. Most of them then call updateUi, which redraws the screen and reschedules through
 * AlarmClockManager. A new alarm is saved only when the add button is pressed, and the same button
 * deletes an existing alarm.
 */
package com.quatanix.ehr;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.quatanix.ehr.app.App;
import com.quatanix.ehr.app.alarm.AlarmClockManager;
import com.quatanix.ehr.base.BaseActivity;
import com.quatanix.ehr.database.Alarm;
import com.quatanix.ehr.database.RealmInt;
import com.quatanix.ehr.objects.RadioChannel;
import com.quatanix.ehr.util.DataParser;
import com.quatanix.ehr.util.DeviceUtil;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AlarmActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DialogInterface.OnClickListener, TimePickerDialog.OnTimeSetListener {

	public static final int REQUEST_CODE = 2021;
	/**
	 * Intent extra holding the alarm's uuid; when it is absent or empty, the screen creates a new
	 * alarm instead of editing one.
	 */
	public static final String EXTRA_ALARM_ID = AlarmActivity.class.getName() + ".extra.ALARM_ID";

	private List<RadioChannel> channels;

	private SwitchCompat sw;
	private TextView tvTime;
	private TextView tvChannel;
	private TextView tvRepeat;
	private ViewGroup daysContainer;

	private boolean on;
	/**
	 * Time of day in milliseconds from midnight; 28_800_000 is 8 × 3_600_000 and shows as 08:00.
	 */
	private long time;
	/**
	 * Repeat interval in milliseconds, set by the picker in whole minutes from 1 to 60; 300_000 is
	 * 5 minutes.
	 */
	private long repeat;
	private int channelId;
	/**
	 * Selected day indexes, matching child positions in daysContainer; they are unmanaged RealmInt
	 * objects so they can be copied into a stored alarm.
	 */
	private RealmList<RealmInt> days = new RealmList<>();

	private AlertDialog channelsDialog;
	private TimePickerDialog timePickerDialog;
	private AlertDialog numberPickerDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_alarm);

		// May be empty, in which case channelId stays 0 and the channel dialog never opens.
		channels = DataParser.parseChannels(((App) getApplicationContext()).getSettings().getLatestChannels());
		days = new RealmList<>();

		sw = findViewById(R.id.sw);
		tvTime = findViewById(R.id.tvTime);
		tvChannel = findViewById(R.id.tvChannel);
		tvRepeat = findViewById(R.id.tvRepeat);
		daysContainer = findViewById(R.id.llDaysContainer);

		findViewById(R.id.rlChannelContainer).setOnClickListener(this);
		findViewById(R.id.rlSwitchContainer).setOnClickListener(this);
		findViewById(R.id.rlTimeContainer).setOnClickListener(this);
		findViewById(R.id.rlRepeatContainer).setOnClickListener(this);
		findViewById(R.id.ibBack).setOnClickListener(this);

		Button btnAddOrDelete = findViewById(R.id.btnAddOrDelete);
		btnAddOrDelete.setText(TextUtils.isEmpty(getAlarmId()) ? R.string.alarm_add : R.string.alarm_delete);
		btnAddOrDelete.setBackgroundResource(TextUtils.isEmpty(getAlarmId()) ? R.drawable.btn_green : R.drawable.btn_red);
		btnAddOrDelete.setOnClickListener(this);

		int width = DeviceUtil.getScreenWidth(this);
		int margin = getResources().getDimensionPixelSize(R.dimen.margin_alarm_check);
		int alarmMargin = getResources().getDimensionPixelSize(R.dimen.margin_alarm);
		String[] dayNames = getResources().getStringArray(R.array.alarm_days);
		// Each check box is square, sized to fit the row: screen width minus both outer margins
		// and six gaps, divided by the number of day names. For example, 1080 px with margins 48
		// and 24 gives 1080 − 240 = 840, and 840 / 7 = 120 px.
		width = width - (alarmMargin * 2 + margin * 6);
		width = width / dayNames.length;
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < dayNames.length; i++) {
			View view = inflater.inflate(R.layout.partial_alarm_check, daysContainer, false);
			TextView tv = view.findViewById(R.id.tvDay);
			tv.setText(dayNames[i]);
			daysContainer.addView(view);
			ImageButton ibCheck = view.findViewById(R.id.ibCheck);
			ibCheck.getLayoutParams().width = width;
			ibCheck.getLayoutParams().height = width;
			ibCheck.setOnClickListener(this);
			// All checks start selected while days is still empty, so the last-day guard in select
			// cannot block this; updateUi later reapplies the real days.
			select(ibCheck, true);

			// The last box gets no right margin, which matches the six gaps subtracted above.
			if (i != dayNames.length - 1) {
				if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
					((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin = margin;
				}
			}
		}

		Realm db = ((App) getApplicationContext()).getDatabase();
		String id = getAlarmId();
		// Null for a new alarm, and for an id that no longer matches a stored alarm, whose editor
		// closes at once.
		Alarm alarm = TextUtils.isEmpty(id) ? null : db.where(Alarm.class).equalTo("uuid", id).findFirst();
		if (TextUtils.isEmpty(id)) {
			on = true;
			// New alarm defaults: on, 08:00, repeat after 5 minutes, every day, first channel.
			time = 28_800_000L;
			repeat = 300_000L;
			for (int i = 0; i < 7; i++) {
				RealmInt realmInt = new RealmInt();
				realmInt.setValue(i);
				this.days.add(realmInt);
			}
			if (!channels.isEmpty()) {
				channelId = channels.get(0).getId();
			}
		} else if (alarm == null) {
			finish();
			return;
		} else {
			on = alarm.isOn();
			time = alarm.getTime();
			repeat = alarm.getRepeatAfter();
			channelId = alarm.getChannelId();
			RealmList<RealmInt> realmInts = alarm.getDays();
			// Copies the values into fresh unmanaged objects, so editing the working list does not
			// touch the stored day objects until updateAlarm replaces them.
			for (int i = 0; i < realmInts.size(); i++) {
				RealmInt temp = realmInts.get(i);
				RealmInt realmInt = new RealmInt();
				realmInt.setValue(temp.getValue());
				this.days.add(realmInt);
			}
			// A stored channel id of 0 falls back to the first channel when one exists.
			if (channelId == 0 && !channels.isEmpty()) {
				channelId = channels.get(0).getId();
			}
		}
		updateUi(on, time, repeat, channelId, this.days);
	}

	@Override
	protected void onDestroy() {
		// Dialogs are dismissed here so none outlives the activity's window.
		if (channelsDialog != null) {
			channelsDialog.dismiss();
		}
		if (timePickerDialog != null) {
			timePickerDialog.dismiss();
		}
		if (numberPickerDialog != null) {
			numberPickerDialog.dismiss();
		}
		super.onDestroy();
	}

	private String getAlarmId() {
		return getIntent().getStringExtra(EXTRA_ALARM_ID);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnAddOrDelete) {
			Realm db = ((App) getApplicationContext()).getDatabase();
			String id = getAlarmId();
			if (TextUtils.isEmpty(getAlarmId())) {
				Alarm alarm = new Alarm();
				// Draws new uuids until none matches a stored alarm.
				do {
					alarm.setUuid(UUID.randomUUID().toString());
				} while (db.where(Alarm.class).equalTo("uuid", alarm.getUuid()).findFirst() != null);
				// Values are set on the unmanaged alarm first; copyToRealmOrUpdate then stores it
				// together with its days.
				updateAlarm(alarm, on, time, repeat, channelId, days);
				db.beginTransaction();
				db.copyToRealmOrUpdate(alarm);
				db.commitTransaction();
			} else {
				Alarm alarm = db.where(Alarm.class).equalTo("uuid", id).findFirst();
				if (alarm != null) {
					// The scheduled alarm is cancelled while the object can still be read, before
					// deleteFromRealm invalidates it.
					AlarmClockManager.cancelAlarm(this, alarm, true);
					db.beginTransaction();
					// Day objects are deleted explicitly, since deleting the alarm alone would
					// leave its RealmInt rows stored.
					deleteAlarmDays(alarm);
					alarm.deleteFromRealm();
					db.commitTransaction();
				}
			}
			AlarmClockManager.resetAlarms(this);
			finish();
		} else if (v.getId() == R.id.ibCheck) {
			// Toggles the check, then rebuilds days from all checks and saves the result.
			select((ImageButton) v, !v.isSelected());
			updateDays();
			updateAlarm(on, time, repeat, channelId, days);
			AlarmClockManager.resetAlarms(this);
		} else if (v.getId() == R.id.rlChannelContainer) {
			showChannelDialog(channels);
		} else if (v.getId() == R.id.rlSwitchContainer) {
			// Flipping the switch fires onCheckedChanged, which saves and redraws.
			sw.setChecked(!sw.isChecked());
		} else if (v.getId() == R.id.rlRepeatContainer) {
			showNumberPicker((int) repeat);
		} else if (v.getId() == R.id.rlTimeContainer) {
			// Splits time into hours and minutes; 27_900_000 becomes 7 h and 45 min.
			showTimePicker((int) (time / 3600000L), (int) ((time % 3600000L) / 60000L));
		} else if (v.getId() == R.id.ibBack) {
			finish();
		}
	}

	private void deleteAlarmDays(Alarm alarm) {
		RealmList<RealmInt> realmInts = alarm.getDays();
		if (realmInts != null) {
			// Runs backwards because deleting an object also removes it from the list, so
			// ascending indexes would skip entries.
			for (int i = realmInts.size() - 1; i >= 0; i--) {
				realmInts.get(i).deleteFromRealm();
			}
		}
	}

	private void select(ImageButton ibCheck, boolean value) {
		// the last selected day cannot be deselected
		if (days.size() == 1 && !value) {
			return;
		}

		ibCheck.setSelected(value);
		// Resource 0 clears the check image.
		ibCheck.setImageResource(ibCheck.isSelected() ? R.drawable.ic_check : 0);
	}

	private void updateDays() {
		days.clear();
		// The child position i is stored as the day index, and updateUi reads it back as a child
		// position.
		for (int i = 0; i < daysContainer.getChildCount(); i++) {
			View view = daysContainer.getChildAt(i);
			if (view != null) {
				ImageButton ibCheck = view.findViewById(R.id.ibCheck);
				if (ibCheck != null) {
					if (ibCheck.isSelected()) {
						RealmInt realmInt = new RealmInt();
						realmInt.setValue(i);
						days.add(realmInt);
					}
				}
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		updateAlarm(isChecked, time, repeat, channelId, days);
		updateUi(isChecked, time, repeat, channelId, days);
	}

	private void updateAlarm(boolean on, long time, long repeat, int channelId, RealmList<RealmInt> days) {
		this.on = on;
		this.time = time;
		this.repeat = repeat;
		this.channelId = channelId;
		// Callers pass the field itself, so this keeps the same working list.
		this.days = days;

		String id = getAlarmId();
		// For a new alarm only the fields change, and nothing is stored until the add button is
		// pressed.
		if (!TextUtils.isEmpty(id)) {
			Realm db = ((App) getApplicationContext()).getDatabase();
			Alarm alarm = db.where(Alarm.class).equalTo("uuid", id).findFirst();
			if (alarm != null) {
				db.beginTransaction();
				updateAlarm(alarm, on, time, repeat, channelId, days);
				db.commitTransaction();
			}
		}
	}

	private void updateAlarm(Alarm alarm, boolean on, long time, long repeat, int channelId, RealmList<RealmInt> days) {
		alarm.setOn(on);
		alarm.setTime(time);
		alarm.setRepeatAfter(repeat);
		alarm.setChannelId(channelId);
		// Old day objects are deleted before the new values are appended, so each call replaces
		// the stored days instead of merging them.
		deleteAlarmDays(alarm);
		if (alarm.getDays() == null) {
			alarm.setDays(days);
		} else {
			alarm.getDays().addAll(days);
		}
	}

	private void updateUi(boolean on, long time, long repeat, int channelId, RealmList<RealmInt> days) {
		// The listener is detached so that setChecked does not call onCheckedChanged and loop back
		// into updateAlarm and updateUi.
		sw.setOnCheckedChangeListener(null);
		sw.setChecked(on);
		sw.setOnCheckedChangeListener(this);
		// If no channel matches, tvChannel keeps its previous text.
		for (int i = 0; i < channels.size(); i++) {
			RadioChannel channel = channels.get(i);
			if (channel.getId() == channelId) {
				tvChannel.setText(channel.getName());
				break;
			}
		}
		// 28_800_000 formats as "08:00".
		tvTime.setText(String.format(Locale.getDefault(), "%02d:%02d", time / 3600000L, (time % 3600000L) / 60000L));
		// The repeat value is shown in minutes; 300_000 passes 5 to the format string.
		tvRepeat.setText(String.format(getString(R.string.alarm_after), repeat / 60000L));
		// Clears all checks first, then marks only the stored days. The checks are cleared
		// directly: select keeps the last day checked, which is meant for the user's taps only.
		for (int i = 0; i < daysContainer.getChildCount(); i++) {
			View view = daysContainer.getChildAt(i);
			if (view != null) {
				ImageButton ibCheck = view.findViewById(R.id.ibCheck);
				if (ibCheck != null) {
					ibCheck.setSelected(false);
					ibCheck.setImageResource(0);
				}
			}
		}
		for (int i = 0; i < days.size(); i++) {
			RealmInt realmInt = days.get(i);
			// The day value is used as a child index; an index with no child gives null and is
			// skipped.
			View view = daysContainer.getChildAt(realmInt.getValue());
			if (view != null) {
				ImageButton ibCheck = view.findViewById(R.id.ibCheck);
				if (ibCheck != null) {
					select(ibCheck, true);
				}
			}
		}

		// When the alarm is switched off, its pending alarm is cancelled before every alarm is
		// rescheduled.
		if (!on) {
			String id = getAlarmId();
			if (!TextUtils.isEmpty(id)) {
				Alarm alarm = ((App) getApplicationContext()).getDatabase().where(Alarm.class).equalTo("uuid", id).findFirst();
				if (alarm != null) {
					AlarmClockManager.cancelAlarm(this, alarm, true);
				}
			}
		}
		AlarmClockManager.resetAlarms(this);
	}

	private void showChannelDialog(List<RadioChannel> channels) {
		if (!channels.isEmpty()) {
			// The dialog is built once; channels does not change after onCreate, so the item
			// indexes stay valid.
			if (channelsDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
				CharSequence[] names = new CharSequence[channels.size()];
				for (int i = 0; i < channels.size(); i++) {
					names[i] = channels.get(i).getName();
				}
				// A tap reaches onClick(DialogInterface, int), where which is the index into
				// channels.
				builder.setItems(names, this);
				channelsDialog = builder.create();
			}
			channelsDialog.show();
		}
	}

	private void showTimePicker(int hours, int minutes) {
		if (timePickerDialog == null) {
			// 24-hour picker built once; on later uses, updateTime refreshes the shown time.
			timePickerDialog = new TimePickerDialog(this, R.style.Theme_AppCompat_Light_Dialog, this, hours, minutes, true);
			// Both buttons use the dialog itself as listener, so TimePickerDialog handles them and
			// calls onTimeSet when OK is pressed.
			timePickerDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alarm_ok), timePickerDialog);
			timePickerDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.alarm_cancel), timePickerDialog);
		}
		timePickerDialog.updateTime(hours, minutes);
		timePickerDialog.show();
	}

	private void showNumberPicker(int value) {
		if (numberPickerDialog == null) {
			View view = LayoutInflater.from(this).inflate(R.layout.partial_number_picker, null);
			((NumberPicker) view.findViewById(R.id.numberPicker)).setMinValue(1);
			((NumberPicker) view.findViewById(R.id.numberPicker)).setMaxValue(60);
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
			builder.setTitle(R.string.alarm_repeat);
			builder.setView(view);
			builder.setPositiveButton(R.string.alarm_number_picker_dialog_ok, this);
			builder.setNegativeButton(R.string.alarm_number_picker_dialog_cancel, this);
			numberPickerDialog = builder.create();
		}
		numberPickerDialog.show();
		((NumberPicker) numberPickerDialog.findViewById(R.id.numberPicker)).setValue((int) (value / 60000L));
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (dialog == channelsDialog) {
			// which is the tapped row; a cancelled repeat picker leaves repeat unchanged, but the
			// alarm is still saved and redrawn below.
			channelId = channels.get(which).getId();
		} else if (dialog == numberPickerDialog) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				repeat = ((NumberPicker) numberPickerDialog.findViewById(R.id.numberPicker)).getValue() * 60000L;
			}
		}
		updateAlarm(on, time, repeat, channelId, days);
		updateUi(on, time, repeat, channelId, days);
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// For 7:45, 7 × 3_600_000 + 45 × 60_000 gives 27_900_000.
		time = hourOfDay * 3600000L + minute * 60000L;
		updateAlarm(on, time, repeat, channelId, days);
		updateUi(on, time, repeat, channelId, days);
	}
}
