package com.quatanix.ehr;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quatanix.ehr.app.App;
import com.quatanix.ehr.app.alarm.AlarmClockManager;
import com.quatanix.ehr.base.BaseActivity;
import com.quatanix.ehr.database.Alarm;
import com.quatanix.ehr.objects.RadioChannel;
import com.quatanix.ehr.service.MusicHelper;
import com.quatanix.ehr.util.DataParser;

import java.util.List;
import java.util.Locale;

/**
 * The ringing alarm: shows its time and channel and plays that channel through MusicHelper.
 * Snooze schedules the alarm's snooze and stops playback; stop and keep listening hand the channel
 * to MainActivity, which stops or keeps playing it.
 */
public class AlarmPlayActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Carries the uuid of the alarm to ring, as a string.
     */
    public static final String EXTRA_ALARM_ID = AlarmPlayActivity.class.getName() + ".extra.ALARM_ID";

    private final String TAG = "AlarmPlayActivity";

    private Alarm alarm;
    private int channelId;
    private MusicHelper musicHelper;
    private boolean playStarted = false;
    /**
     * Set when playback is handed over to MainActivity to keep playing; the helper is then not
     * released, because releasing it stops the player.
     */
    private boolean keepListening = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The alarm rings over the lock screen and wakes the display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_alarm_play);

        App app = (App) getApplicationContext();
        String alarmId = getIntent().getStringExtra(EXTRA_ALARM_ID);
        // An extra that is missing or empty skips the query and leaves alarm null.
        alarm = TextUtils.isEmpty(alarmId) ? null : app.getDatabase().where(Alarm.class).equalTo("uuid", alarmId).findFirst();
        if (alarm == null) {
            // The alarm was deleted after it was scheduled.
            finish();
            return;
        }

        // The alarm's channel from the cached list; a channel id of 0 (none chosen) or one missing
        // from the list falls back to the first channel, as in AlarmActivity.
        List<RadioChannel> channels = DataParser.parseChannels(app.getSettings().getLatestChannels());
        RadioChannel channel = null;
        for (RadioChannel c : channels) {
            if (c.getId() == alarm.getChannelId()) {
                channel = c;
                break;
            }
        }
        if (channel == null && !channels.isEmpty()) {
            channel = channels.get(0);
        }
        // With an empty channel list the alarm's own id is kept; if that is 0 as well, nothing is
        // played, because playback below needs an id above 0.
        channelId = channel != null ? channel.getId() : alarm.getChannelId();

        // The time is read as milliseconds from midnight: 27000000 gives 7 hours and 1800000 left
        // over, shown as "07:30".
        long time = alarm.getTime();
        ((TextView) findViewById(R.id.tvAlarmPlayTime)).setText(String.format(Locale.getDefault(), "%02d:%02d", time / 3600000L, (time % 3600000L) / 60000L));
        ((TextView) findViewById(R.id.tvAlarmPlayChannel)).setText(channel != null ? channel.getName() : "");
        findViewById(R.id.btnAlarmPlaySnooze).setOnClickListener(this);
        findViewById(R.id.btnAlarmPlayStop).setOnClickListener(this);
        findViewById(R.id.btnAlarmPlayKeepListening).setOnClickListener(this);

        musicHelper = new MusicHelper().init(getApplicationContext());
        // Plays the channel once the service is connected.
        musicHelper.isConnectedObserver.observe(this, connected -> {
            // Keeps the helper's own flag in step with the connection before playing.
            musicHelper.isConnected = connected;
            // playStarted makes playback start on the first connection only; a reconnect after the
            // connection is lost does not restart the channel.
            if (connected && !playStarted && channelId > 0) {
                playStarted = true;
                musicHelper.playMediaId(String.valueOf(channelId), true);
            }
        });
        musicHelper.playbackState.observe(this, playbackStateCompat ->
                Log.d(TAG, "playback state: " + playbackStateCompat.getState()));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAlarmPlaySnooze) {
            // The snooze is scheduled before playback stops and the screen closes.
            AlarmClockManager.setSnooze(this, alarm);
            musicHelper.stopPlayback();
            finish();
        } else if (v.getId() == R.id.btnAlarmPlayStop) {
            openMain(false);
        } else if (v.getId() == R.id.btnAlarmPlayKeepListening) {
            openMain(true);
        }
    }

    /**
     * Hands the alarm channel to MainActivity, which plays it on or stops it.
     */
    private void openMain(boolean keepPlaying) {
        // Set before finish() so that onDestroy sees it and leaves the helper running when
        // playback continues.
        keepListening = keepPlaying;
        Intent intent = new Intent(this, MainActivity.class);
        // An existing MainActivity is brought forward with the screens above it closed, and gets
        // the extras through onNewIntent rather than as a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(MainActivity.EXTRA_ALARM_CHANNEL_ID, channelId);
        intent.putExtra(MainActivity.EXTRA_ALARM_KEEP_PLAYING, keepPlaying);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the helper stops the player, so it is skipped when MainActivity keeps playing;
        // this screen's observers go away with its lifecycle either way.
        if (musicHelper != null && !keepListening) {
            musicHelper.destroy(this);
        }
        musicHelper = null;
    }
}
