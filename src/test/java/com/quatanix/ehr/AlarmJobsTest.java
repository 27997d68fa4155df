/*
 * Robolectric tests drive the sleep timer, the alarm editor, the alarm list and the ringing-alarm
 * screen through clicks on their views. Each test then checks the app's Realm database and the
 * alarms held by Robolectric's shadow AlarmManager. Tests that need channel data call startServer
 * before building any activity, so the channel list is already cached in the settings. Scheduled
 * alarms are matched to stored ones by the PendingIntent action, and playback is checked by
 * polling a MusicHelper's connection. After every test, stopServer restores the default time zone
 * and hands the server, possibly null, to Host.finish.
 */
package com.quatanix.ehr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quatanix.ehr.app.App;
import com.quatanix.ehr.app.alarm.AlarmClockManager;
import com.quatanix.ehr.common.MusicServiceConnection;
import com.quatanix.ehr.constants.RLinks;
import com.quatanix.ehr.database.Alarm;
import com.quatanix.ehr.database.RealmInt;
import com.quatanix.ehr.database.SleepTimer;
import com.quatanix.ehr.fragments.AlarmFragment;
import com.quatanix.ehr.service.MusicHelper;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.ApiServer;

/** The sleep timer, the alarm editor and list, and the ringing alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Session.class, Host.Controller.class, Host.Controls.class})
public class AlarmJobsTest {

    // Milliseconds in an hour; alarm times are stored as milliseconds after midnight, so 06:15 is
    // 6 * HOUR + 15 * 60_000 = 22_500_000.
    private static final long HOUR = 3_600_000L;

    private final App app = (App) RuntimeEnvironment.getApplication();
    private final Realm db = app.getDatabase();
    // Shadow of the system AlarmManager, so tests can read, peek and fire the alarms the app sets
    // without real time passing.
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    // Default zone captured when the test object is built, so stopServer can undo the zone that
    // nextOccurrenceFollowsTheWeekdays installs.
    private final TimeZone zone = TimeZone.getDefault();
    // Stays null in tests that never call startServer, and is passed to Host.finish as is.
    private ApiServer server;

    @After
    public void stopServer() {
        // TimeZone.setDefault is process-wide, so without this a changed zone would shift the
        // wall-clock times of later tests.
        TimeZone.setDefault(zone);
        Host.finish(server);
    }

    /** Starts the server and caches its channel list, as the app's first refresh does. */
    private void startServer() throws Exception {
        server = Host.startServer();
        // The channel list is read from the URL RLinks gives, so the server must already be
        // running; the body is stored as a UTF-8 string.
        try (InputStream in = new URL(RLinks.getChannelAll()).openStream()) {
            app.getSettings().setLatestChannels(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Waits until the player reaches the state with the channel. */
    private static boolean reaches(MusicHelper helper, int state, String channelId) {
        MusicServiceConnection connection = helper.getMusicServiceConnection();
        // Both the state and the now-playing media id must match, so a paused or playing state on
        // a different channel does not count.
        return Host.idleUntil(() -> connection.getPlaybackState().getValue().getState() == state
                && channelId.equals(connection.getNowPlaying().getValue().getDescription().getMediaId()));
    }

    private String action(ScheduledAlarm alarm) {
        // The saved intent's action holds the alarm's uuid, or the uuid followed by _snooze for a
        // snooze, which is how tests pick out an alarm's schedule.
        return shadowOf(alarm.operation).getSavedIntent().getAction();
    }

    // Writes an enabled alarm straight into Realm with a random uuid, skipping the editor; days
    // are indices with Monday as 0, and the managed copy is returned, so later reads see changes
    // the app makes to it.
    private Alarm storeAlarm(long time, int channelId, long repeatAfter, int... days) {
        Alarm alarm = new Alarm();
        alarm.setUuid(UUID.randomUUID().toString());
        alarm.setOn(true);
        alarm.setTime(time);
        alarm.setChannelId(channelId);
        alarm.setRepeatAfter(repeatAfter);
        RealmList<RealmInt> list = new RealmList<>();
        for (int day : days) {
            RealmInt value = new RealmInt();
            value.setValue(day);
            list.add(value);
        }
        alarm.setDays(list);
        // The write needs its own transaction; storing alone sets no alarm, so tests call
        // AlarmClockManager.resetAlarms when they need it scheduled.
        db.beginTransaction();
        Alarm stored = db.copyToRealmOrUpdate(alarm);
        db.commitTransaction();
        return stored;
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItFires() throws Exception {
        startServer();
        MainActivity activity = Host.startMain().get();
        MusicHelper helper = ReflectionHelpers.getField(activity, "musicHelper");
        // After start the player settles paused on channel 1, which must hold before the play
        // button is pressed.
        assertTrue(reaches(helper, PlaybackStateCompat.STATE_PAUSED, "1"));
        activity.findViewById(R.id.ivPlayerStartButton).performClick();
        assertTrue(reaches(helper, PlaybackStateCompat.STATE_PLAYING, "1"));

        activity.findViewById(R.id.ibTab4).performClick();
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.btnStartOrStop) != null));
        // The timer opens at 04 hours, so four presses of hours-down bring it to zero.
        assertEquals("04", ((TextView) activity.findViewById(R.id.tvHour)).getText().toString());
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.ibHoursDown).performClick();
        }
        // Starting with zero time shows the no-time toast, sets no alarm and leaves the stored
        // timer off.
        activity.findViewById(R.id.btnStartOrStop).performClick();
        assertEquals(activity.getString(R.string.sleep_timer_error_no_time), ShadowToast.getTextOfLatestToast());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(db.where(SleepTimer.class).findFirst().isOn());

        // One minute up gives a timer on the elapsed clock at now plus 60_000 ms, and the
        // remaining time reads 00:01.
        activity.findViewById(R.id.ibMinutesUp).performClick();
        activity.findViewById(R.id.btnStartOrStop).performClick();
        assertEquals("00:01", ((TextView) activity.findViewById(R.id.tvTime)).getText().toString());
        ScheduledAlarm timer = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, timer.type);
        assertEquals(SystemClock.elapsedRealtime() + 60_000, timer.triggerAtTime);

        // Firing the timer pauses channel 1 and switches the stored timer off, so the next click
        // starts it again.
        alarms.fireAlarm(timer);
        assertTrue(reaches(helper, PlaybackStateCompat.STATE_PAUSED, "1"));
        assertFalse(db.where(SleepTimer.class).findFirst().isOn());

        // Started again and stopped, the alarm is cancelled.
        activity.findViewById(R.id.btnStartOrStop).performClick();
        assertEquals(1, alarms.getScheduledAlarms().size());
        activity.findViewById(R.id.btnStartOrStop).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmEditorAddsEditsAndDeletesAnAlarm() throws Exception {
        startServer();
        ActivityController<AlarmActivity> editor = Robolectric.buildActivity(AlarmActivity.class).setup();
        AlarmActivity activity = editor.get();
        // A new alarm opens at 08:00.
        assertEquals("08:00", ((TextView) activity.findViewById(R.id.tvTime)).getText().toString());

        activity.findViewById(R.id.rlTimeContainer).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(6, 15);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the confirm click posted to the main looper before the next step reads
        // the views.
        ShadowLooper.idleMainLooper();
        // Days: Monday and Wednesday only.
        ViewGroup days = activity.findViewById(R.id.llDaysContainer);
        // Each click toggles one child of the days row; afterwards only days 0 and 2 are stored.
        for (int day : new int[] {1, 3, 4, 5, 6}) {
            days.getChildAt(day).findViewById(R.id.ibCheck).performClick();
        }
        activity.findViewById(R.id.rlRepeatContainer).performClick();
        AlertDialog repeat = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) repeat.findViewById(R.id.numberPicker)).setValue(10);
        repeat.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.rlChannelContainer).performClick();
        AlertDialog channels = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 2 of the channel list is the channel stored with id 3.
        channels.getListView().performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        assertEquals("EHR Acoustic", ((TextView) activity.findViewById(R.id.tvChannel)).getText().toString());
        assertTrue("nothing is stored before add", db.where(Alarm.class).findAll().isEmpty());

        // Add finishes the editor, stores the alarm with the chosen values and schedules it under
        // its uuid.
        activity.findViewById(R.id.btnAddOrDelete).performClick();
        assertTrue(activity.isFinishing());
        Alarm alarm = db.where(Alarm.class).findFirst();
        assertTrue(alarm.isOn());
        assertEquals(6 * HOUR + 15 * 60_000, alarm.getTime());
        assertEquals(10 * 60_000, alarm.getRepeatAfter());
        assertEquals(3, alarm.getChannelId());
        assertEquals(2, alarm.getDays().size());
        assertEquals(0, alarm.getDays().get(0).getValue());
        assertEquals(2, alarm.getDays().get(1).getValue());
        assertEquals(alarm.getUuid(), action(alarms.peekNextScheduledAlarm()));

        // Editing writes through at once; switched off, the alarm is cancelled.
        Intent edit = new Intent(app, AlarmActivity.class).putExtra(AlarmActivity.EXTRA_ALARM_ID, alarm.getUuid());
        // Opened with an alarm id, the editor shows the delete label and the stored time.
        activity = Robolectric.buildActivity(AlarmActivity.class, edit).setup().get();
        assertEquals(activity.getString(R.string.alarm_delete), ((TextView) activity.findViewById(R.id.btnAddOrDelete)).getText().toString());
        assertEquals("06:15", ((TextView) activity.findViewById(R.id.tvTime)).getText().toString());
        activity.findViewById(R.id.rlTimeContainer).performClick();
        time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(7 * HOUR, alarm.getTime());
        // The switch row turns the alarm off and cancels its schedule; a second click turns it on
        // and schedules it again.
        activity.findViewById(R.id.rlSwitchContainer).performClick();
        assertFalse(alarm.isOn());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        activity.findViewById(R.id.rlSwitchContainer).performClick();
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Delete removes the alarm and its day entries, leaving no RealmInt, and cancels its
        // schedule.
        activity.findViewById(R.id.btnAddOrDelete).performClick();
        assertNull(db.where(Alarm.class).findFirst());
        assertNull(db.where(RealmInt.class).findFirst());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void editorReopensAOneDayAlarmWithThatDayOnly() throws Exception {
        startServer();
        // An alarm at 08:00 on channel 1, only on day 5, repeating after 300_000 ms.
        Alarm alarm = storeAlarm(8 * HOUR, 1, 300_000L, 5);
        Intent edit = new Intent(app, AlarmActivity.class).putExtra(AlarmActivity.EXTRA_ALARM_ID, alarm.getUuid());
        ViewGroup days = Robolectric.buildActivity(AlarmActivity.class, edit).setup().get().findViewById(R.id.llDaysContainer);
        for (int day = 0; day < 7; day++) {
            assertEquals("day " + day, day == 5, days.getChildAt(day).findViewById(R.id.ibCheck).isSelected());
        }
        // The last checked day can't be unchecked; another day is added to it.
        days.getChildAt(5).findViewById(R.id.ibCheck).performClick();
        assertTrue(days.getChildAt(5).findViewById(R.id.ibCheck).isSelected());
        // Adding day 1 keeps the list in ascending order, so 1 is stored before 5.
        days.getChildAt(1).findViewById(R.id.ibCheck).performClick();
        assertEquals(2, alarm.getDays().size());
        assertEquals(1, alarm.getDays().get(0).getValue());
        assertEquals(5, alarm.getDays().get(1).getValue());

        Intent gone = new Intent(app, AlarmActivity.class).putExtra(AlarmActivity.EXTRA_ALARM_ID, "deleted-meanwhile");
        assertTrue("an alarm deleted meanwhile has nothing to edit", Robolectric.buildActivity(AlarmActivity.class, gone).setup().get().isFinishing());
    }

    /**
     * The next occurrence against the wall clock. Robolectric's clock reaches neither
     * System.currentTimeMillis nor Calendar in the app's code, so the time of day is pinned by a
     * zone whose local time is now noon; the days are taken from today's weekday (Monday = 0).
     */
    @Test
    public void nextOccurrenceFollowsTheWeekdays() {
        Instant now = Instant.now();
        // The offset equals the minutes left until the next UTC midnight, less 720, so local time
        // is 12:00 to the minute; for 09:30 UTC it is 870 - 720 = 150 minutes, +02:30. At UTC
        // midnight itself the offset is -720, which also gives noon.
        ZoneOffset zone = ZoneOffset.ofTotalSeconds(60 * (int) (Math.floorMod(1440 - now.getEpochSecond() / 60, 1440) - 720));
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        ZonedDateTime noon = now.atZone(zone).truncatedTo(ChronoUnit.HOURS);
        // getDayOfWeek counts Monday as 1, so subtracting 1 gives the app's Monday-as-0 index.
        int today = noon.getDayOfWeek().getValue() - 1;
        assertEquals(12, noon.getHour());

        Alarm laterToday = storeAlarm(13 * HOUR, 1, 0, today);
        Alarm passedToday = storeAlarm(11 * HOUR, 1, 0, today);
        Alarm tomorrow = storeAlarm(12 * HOUR, 1, 0, (today + 1) % 7);
        Alarm yesterday = storeAlarm(12 * HOUR, 1, 0, (today + 6) % 7);
        Alarm either = storeAlarm(12 * HOUR, 1, 0, (today + 6) % 7, (today + 1) % 7);
        // resetAlarms schedules the stored alarms here; each is found afterwards by its uuid.
        AlarmClockManager.resetAlarms(app);

        // Now is just past 12:00, so 13:00 today is still ahead and 12:00 today has already
        // passed.
        assertAt(noon.plusHours(1), laterToday, now);
        // 11:00 today has passed, so the same weekday next week: noon plus 7 days less 1 hour.
        assertAt(noon.plusDays(7).minusHours(1), passedToday, now);
        assertAt(noon.plusDays(1), tomorrow, now);
        // Yesterday's weekday comes round again six days ahead.
        assertAt(noon.plusDays(6), yesterday, now);
        // With yesterday's and tomorrow's weekdays both set, the earlier one, tomorrow, is chosen.
        assertAt(noon.plusDays(1), either, now);
    }

    /** The alarm is set on the elapsed clock for the given wall time (within the test's run). */
    private void assertAt(ZonedDateTime time, Alarm alarm, Instant now) {
        for (ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            if (alarm.getUuid().equals(action(scheduled))) {
                // The expected elapsed trigger is the current elapsed time plus the wall-clock gap
                // from now to the target; the 5000 ms tolerance covers the time that passes
                // between reading now and the app reading its clock.
                long expected = SystemClock.elapsedRealtime() + Duration.between(now, time.toInstant()).toMillis();
                assertEquals(expected, scheduled.triggerAtTime, 5000);
                return;
            }
        }
        // Reached only when no scheduled alarm carries this alarm's uuid.
        throw new AssertionError("not scheduled: " + time);
    }

    @Test
    public void alarmListShowsTheAlarmsAndTogglesOne() throws Exception {
        startServer();
        // 07:30 is 7 * HOUR + 30 * 60_000 = 27_000_000 ms; days 0 and 4 show as Mon and Fri.
        Alarm alarm = storeAlarm(7 * HOUR + 30 * 60_000, 2, 300_000, 0, 4);
        AlarmClockManager.resetAlarms(app);
        MainActivity main = Host.startMain().get();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, new AlarmFragment()).addToBackStack(null).commit();
        // One alarm gives two rows: the alarm itself and a last row holding the add button.
        assertTrue(Host.idleUntil(() -> main.findViewById(R.id.rvAlarms) != null
                && ((RecyclerView) main.findViewById(R.id.rvAlarms)).getChildCount() == 2));
        RecyclerView rows = main.findViewById(R.id.rvAlarms);
        assertEquals("07:30", ((TextView) rows.getChildAt(0).findViewById(R.id.tvTime)).getText().toString());
        ViewGroup days = rows.getChildAt(0).findViewById(R.id.llDaysContainer);
        assertEquals("Mon", ((TextView) days.getChildAt(0)).getText().toString());
        assertEquals("Fri", ((TextView) days.getChildAt(1)).getText().toString());

        // The row's switch writes straight to the stored alarm and cancels or schedules it under
        // its uuid.
        SwitchCompat toggle = rows.getChildAt(0).findViewById(R.id.sw);
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertFalse(alarm.isOn());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        toggle.performClick();
        assertTrue(alarm.isOn());
        assertEquals(alarm.getUuid(), action(alarms.peekNextScheduledAlarm()));

        // A row opens its alarm in the editor, the last row a new one.
        rows.getChildAt(0).performClick();
        // The editor is started for a result, with the row's alarm id as an extra.
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(alarm.getUuid(), edit.getStringExtra(AlarmActivity.EXTRA_ALARM_ID));
        rows.getChildAt(1).findViewById(R.id.btnAdd).performClick();
        Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AlarmActivity.class.getName(), add.getComponent().getClassName());
        // A new alarm is opened with no id extra at all.
        assertNull(add.getStringExtra(AlarmActivity.EXTRA_ALARM_ID));
    }

    @Test
    public void firedAlarmPlaysItsChannelAndSnoozes() throws Exception {
        startServer();
        // Every weekday is set, so firing leaves one more occurrence; snooze is after 5 minutes.
        Alarm alarm = storeAlarm(7 * HOUR, 2, 5 * 60_000, 0, 1, 2, 3, 4, 5, 6);
        AlarmClockManager.resetAlarms(app);
        // Firing starts the ringing screen with the alarm's uuid and schedules the next day,
        // leaving exactly one alarm.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        Intent ring = shadowOf(app).getNextStartedActivity();
        assertEquals(alarm.getUuid(), ring.getStringExtra(AlarmPlayActivity.EXTRA_ALARM_ID));
        assertEquals("the next day is scheduled", 1, alarms.getScheduledAlarms().size());

        Host.bindMusicService();
        AlarmPlayActivity activity = Robolectric.buildActivity(AlarmPlayActivity.class, ring).setup().get();
        MusicHelper helper = ReflectionHelpers.getField(activity, "musicHelper");
        // The ringing screen plays the alarm's channel, 2.
        assertTrue(reaches(helper, PlaybackStateCompat.STATE_PLAYING, "2"));
        assertEquals("EHR Latvian Hits", ((TextView) activity.findViewById(R.id.tvAlarmPlayChannel)).getText().toString());
        assertEquals("07:00", ((TextView) activity.findViewById(R.id.tvAlarmPlayTime)).getText().toString());

        // Elapsed time taken just before the click; the snooze must fire exactly repeatAfter,
        // 300_000 ms, after it.
        long snoozed = SystemClock.elapsedRealtime();
        activity.findViewById(R.id.btnAlarmPlaySnooze).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(reaches(helper, PlaybackStateCompat.STATE_PAUSED, "2"));
        ScheduledAlarm snooze = null;
        for (ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            // The snooze is the scheduled alarm whose action is the uuid followed by _snooze.
            if ((alarm.getUuid() + "_snooze").equals(action(scheduled))) {
                snooze = scheduled;
            }
        }
        assertEquals(snoozed + 5 * 60_000, snooze.triggerAtTime);
    }

    /**
     * Stop opens the main screen on the alarm's channel, stopped, and its play button plays it;
     * keep listening hands the playing channel to the main screen, which plays on.
     */
    @Test
    public void stopAndKeepListeningOpenTheMainScreenOnTheChannel() throws Exception {
        startServer();
        Alarm alarm = storeAlarm(7 * HOUR, 2, 5 * 60_000, 0, 1, 2, 3, 4, 5, 6);
        // The ringing screen is opened directly with the alarm's id, without scheduling anything.
        Intent ring = new Intent(app, AlarmPlayActivity.class).putExtra(AlarmPlayActivity.EXTRA_ALARM_ID, alarm.getUuid());
        Host.bindMusicService();
        ActivityController<AlarmPlayActivity> first = Robolectric.buildActivity(AlarmPlayActivity.class, ring).setup();
        MusicHelper ringing = ReflectionHelpers.getField(first.get(), "musicHelper");
        assertTrue(reaches(ringing, PlaybackStateCompat.STATE_PLAYING, "2"));

        first.get().findViewById(R.id.btnAlarmPlayStop).performClick();
        Intent stop = shadowOf(first.get()).getNextStartedActivity();
        // Stop passes channel 2 and keep-playing false to the main screen.
        assertEquals(2, stop.getIntExtra(MainActivity.EXTRA_ALARM_CHANNEL_ID, 0));
        assertFalse(stop.getBooleanExtra(MainActivity.EXTRA_ALARM_KEEP_PLAYING, true));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, stop).setup();
        // The main screen is set up before the ringing one is paused, stopped and destroyed, as
        // Android brings up a started activity before stopping the one that started it.
        first.pause().stop().destroy();
        MainActivity main = controller.get();
        MusicHelper helper = ReflectionHelpers.getField(main, "musicHelper");
        assertTrue(Host.idleUntil(() -> ((RecyclerView) main.findViewById(R.id.rvScrollView)).getAdapter().getItemCount() == 2));
        assertEquals(2, main.getCurrentChannelid());
        // Stop leaves channel 2 selected but not playing; the play button then toggles play and
        // pause.
        assertFalse(main.isPlaying());
        main.findViewById(R.id.ivPlayerStartButton).performClick();
        assertTrue(reaches(helper, PlaybackStateCompat.STATE_PLAYING, "2"));
        main.findViewById(R.id.ivPlayerStartButton).performClick();
        assertTrue(reaches(helper, PlaybackStateCompat.STATE_PAUSED, "2"));

        ActivityController<AlarmPlayActivity> second = Robolectric.buildActivity(AlarmPlayActivity.class, ring).setup();
        // Polling the main screen's helper shows it sees the playback that the second ringing
        // screen starts.
        assertTrue(reaches(helper, PlaybackStateCompat.STATE_PLAYING, "2"));
        second.get().findViewById(R.id.btnAlarmPlayKeepListening).performClick();
        Intent keep = shadowOf(second.get()).getNextStartedActivity();
        assertTrue(keep.getBooleanExtra(MainActivity.EXTRA_ALARM_KEEP_PLAYING, false));
        // Keep listening reaches the running main screen through newIntent rather than a new
        // activity.
        controller.newIntent(keep);
        second.pause().stop().destroy();
        // Idles the main looper one second ahead, so work it queued up to that time runs before
        // playback and the pause icon are checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(reaches(helper, PlaybackStateCompat.STATE_PLAYING, "2"));
        assertEquals(2, main.getCurrentChannelid());
        assertEquals(R.drawable.player_icon_pause,
                shadowOf(((ImageView) main.findViewById(R.id.ivPlayerStartButton)).getDrawable()).getCreatedFromResId());
    }
}
