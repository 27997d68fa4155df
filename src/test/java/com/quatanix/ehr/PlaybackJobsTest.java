/*
 * Drives playback through the app against the test ApiServer. Host binds a MusicService whose
 * session the activity's MusicHelper controls. Tests click views or send lifecycle, audio focus
 * and screen changes, then wait with Host.idleUntil until the helper's LiveData shows a playback
 * state and media id. startApp must run first in each test; settings the start depends on are
 * written before it. Private fields of the activity, helper and service are read by name through
 * reflection, so renaming them breaks these tests.
 */
package com.quatanix.ehr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quatanix.ehr.app.App;
import com.quatanix.ehr.media.MusicService;
import com.quatanix.ehr.service.MusicHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import server.ApiServer;

/** Play and stop, next and previous channel, and playback in the background. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Session.class, Host.Controller.class, Host.Controls.class})
public class PlaybackJobsTest {

    private static final int PAUSED = PlaybackStateCompat.STATE_PAUSED;
    private static final int BUFFERING = PlaybackStateCompat.STATE_BUFFERING;
    private static final int PLAYING = PlaybackStateCompat.STATE_PLAYING;

    private final App app = (App) RuntimeEnvironment.getApplication();
    private ApiServer server;
    private ServiceController<MusicService> service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void stopServer() {
        Host.finish(server);
    }

    /** Host.startMain, keeping the service; waits for the channel rows. */
    private void startApp() throws Exception {
        // The server starts first so that RLinks points at it and its streams are known to the
        // media player shadow before the activity asks for channels.
        server = Host.startServer();
        // Binding here instead of through Host.startMain keeps the ServiceController, so tests can
        // read the service's player field.
        service = Host.bindMusicService();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Channels arrive from the server on other threads, so the looper is run until the list
        // shows two rows.
        assertTrue(Host.idleUntil(() -> ((RecyclerView) activity.findViewById(R.id.rvScrollView)).getAdapter().getItemCount() == 2));
    }

    private MusicHelper helper() {
        return ReflectionHelpers.getField(activity, "musicHelper");
    }

    /** Waits until the player reaches the state with the channel. */
    private boolean reaches(int state, String channelId) {
        // playbackState has no value until the helper has connected to the service, hence the null
        // check before the state is read.
        return Host.idleUntil(() -> helper().playbackState.getValue() != null && helper().playbackState.getValue().getState() == state
                && channelId.equals(helper().nowPlaying.getValue().getDescription().getMediaId()));
    }

    private int icon(int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so icons can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private View channelRow(int position) {
        return ((RecyclerView) activity.findViewById(R.id.rvScrollView)).getChildAt(position);
    }

    @Test
    public void mainPlayButtonPlaysAndStopsTheMainChannelAndARowPlaysItsChannel() throws Exception {
        startApp();
        assertTrue("prepared only, auto-playback being off", reaches(PAUSED, "1"));
        assertEquals(R.drawable.player_icon_play, icon(R.id.ivPlayerStartButton));
        List<Integer> states = new ArrayList<>();
        // observeForever delivers the current value at once, so the list starts with PAUSED before
        // the states this click causes.
        helper().playbackState.observeForever(state -> states.add(state.getState()));

        click(R.id.ivPlayButton);
        assertTrue("the panel's play icon pulses while buffering",
                Host.idleUntil(() -> activity.findViewById(R.id.ivChannelPlayerPlay).getAnimation() != null));
        assertTrue(reaches(PLAYING, "1"));
        // Host.startServer gives each stream a 100 ms preparation delay, so BUFFERING must appear
        // before PLAYING.
        assertTrue(states.indexOf(BUFFERING) >= 0 && states.indexOf(BUFFERING) < states.indexOf(PLAYING));
        MediaPlayer player = ReflectionHelpers.getField(service.get(), "player");
        // The service's player must be fed the aac stream of the first entry in the activity's
        // channel list.
        assertEquals(DataSource.toDataSource(activity.allChannelData.get(0).getStream_aac()), shadowOf(player).getDataSource());
        assertEquals(R.drawable.player_icon_pause, icon(R.id.ivPlayerStartButton));
        assertEquals(R.drawable.ic_main_stop, icon(R.id.ivPlayButton));
        assertTrue(Host.idleUntil(() -> icon(R.id.ivChannelPlayerPlay) == R.drawable.ic_player_stop));

        click(R.id.ivPlayButton);
        assertTrue(reaches(PAUSED, "1"));
        // Stopping releases the service's player, leaving the field null, while the reported state
        // is paused.
        assertNull(ReflectionHelpers.getField(service.get(), "player"));
        assertEquals(R.drawable.player_icon_play, icon(R.id.ivPlayerStartButton));
        assertEquals(R.drawable.ic_play_main, icon(R.id.ivPlayButton));

        // A channel row plays its channel; its row is marked as playing.
        channelRow(0).findViewById(R.id.llChannelLayout).performClick();
        // Row 0 is expected to carry channel 2. Playing from a row leaves the main play button
        // showing play.
        assertTrue(reaches(PLAYING, "2"));
        assertEquals(R.drawable.ic_play_main, icon(R.id.ivPlayButton));
        // The row's ColorDrawable changes colour only after the list redraws, so it is polled.
        assertTrue(Host.idleUntil(() -> ((ColorDrawable) channelRow(0).findViewById(R.id.llMainLayout).getBackground()).getColor()
                == ContextCompat.getColor(activity, R.color.channel_playing_background)));
    }

    @Test
    public void panelArrowsMoveThroughTheChannelsAndStoreTheLastPlayed() throws Exception {
        startApp();
        assertTrue(reaches(PAUSED, "1"));
        // Channel 1 comes first, so there is no previous arrow.
        assertEquals(View.GONE, activity.findViewById(R.id.ivChannelArrowPrev).getVisibility());
        click(R.id.ivChannelArrowNext);
        assertTrue(reaches(PLAYING, "2"));
        // An arrow move stores the new channel id as the last played setting.
        assertEquals(2, app.getSettings().getLastPlayed());
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.ivChannelArrowNext).getVisibility() == View.VISIBLE));
        click(R.id.ivChannelArrowNext);
        assertTrue(reaches(PLAYING, "3"));
        assertTrue("the last channel has no next", Host.idleUntil(() -> activity.findViewById(R.id.ivChannelArrowNext).getVisibility() == View.GONE));
        click(R.id.ivChannelArrowPrev);
        assertTrue(reaches(PLAYING, "2"));
        assertEquals(2, app.getSettings().getLastPlayed());
    }

    /**
     * The start with auto-playback on: the helper prepares the last played channel on connecting,
     * and the start asked for by the first channel list then plays it, in whichever order the two
     * come. Stopped, the current channel's row plays it again.
     */
    @Test
    public void autoPlaybackPlaysTheLastPlayedChannelAndItsRowResumesIt() throws Exception {
        // Both settings are written before startApp, because the helper uses them when it
        // connects.
        app.getSettings().setAutoPlayback(true);
        app.getSettings().setLastPlayed(2);
        startApp();
        assertTrue(reaches(PLAYING, "2"));

        // The bar's start button pauses the playing channel; row 0, carrying channel 2, then
        // resumes it.
        click(R.id.ivPlayerStartButton);
        assertTrue(reaches(PAUSED, "2"));
        channelRow(0).findViewById(R.id.llChannelLayout).performClick();
        assertTrue(reaches(PLAYING, "2"));
    }

    @Test
    public void backgroundPlaybackHandsTheChannelsToTheHelperAndFocusLossPauses() throws Exception {
        startApp();
        assertTrue(reaches(PAUSED, "1"));
        click(R.id.ivPlayButton);
        assertTrue(reaches(PLAYING, "1"));
        // The activity's list is kept so the test can later check that the helper fetched a
        // different list object while in the background.
        List<?> list = activity.allChannelData;

        // In the background the helper refreshes the list; coming back takes it over.
        controller.pause().stop();
        // The wait needs App to report the background and the helper to hold a list other than the
        // activity's.
        assertTrue(Host.idleUntil(() -> app.wasInBackground && helper().getChannelList() != null && helper().getChannelList() != list));
        assertTrue(ReflectionHelpers.<Boolean>getField(helper(), "isForeground"));
        controller.start().resume();
        // On return the activity takes the helper's list object itself and keeps channel 1 as
        // current.
        assertSame(helper().getChannelList(), activity.allChannelData);
        assertEquals(1, activity.getCurrentChannelid());
        assertFalse(ReflectionHelpers.<Boolean>getField(helper(), "isForeground"));

        // The listener from the app's last audio focus request is called directly, in place of
        // focus changes from the system.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A transient loss pauses the channel, and the later gain resumes the same channel.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(reaches(PAUSED, "1"));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(reaches(PLAYING, "1"));
    }

    /** Screen off stops the background refresh; screen on starts it again at once. */
    @Test
    public void screenStateStopsAndRestartsTheBackgroundRefresh() throws Exception {
        startApp();
        assertTrue(reaches(PAUSED, "1"));
        click(R.id.ivPlayButton);
        assertTrue(reaches(PLAYING, "1"));
        controller.pause().stop();
        assertTrue(Host.idleUntil(() -> ReflectionHelpers.<Boolean>getField(helper(), "isForeground")));

        // The display state is switched along with the broadcast, so any check of the display
        // state agrees with it.
        Display display = ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()[0];
        shadowOf(display).setState(Display.STATE_OFF);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // A condition that holds at once runs the main looper for one 20 ms step, which is enough
        // to deliver the broadcast.
        Host.idleUntil(() -> true);
        Timer timer = ReflectionHelpers.getField(helper(), "timer");
        assertTrue("the refresh timer is cancelled", cancelled(timer));

        List<?> list = helper().getChannelList();
        shadowOf(display).setState(Display.STATE_ON);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Screen on refreshes at once, so a new list appears without waiting a timer period. A new
        // Timer is made because a cancelled one cannot be reused.
        assertTrue(Host.idleUntil(() -> helper().getChannelList() != list));
        assertNotSame(timer, ReflectionHelpers.getField(helper(), "timer"));

        // The helper is kept before destroy so its timer can still be checked once the activity is
        // gone.
        MusicHelper closed = helper();
        controller.destroy();
        assertTrue("closing the app stops the refresh", cancelled(ReflectionHelpers.getField(closed, "timer")));
    }

    // Timer.schedule throws IllegalStateException once the timer is cancelled, so a throw means
    // cancelled. On a live timer the no-op task is set 60 s out and does not run during the test.
    private static boolean cancelled(Timer timer) {
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 60_000);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    /** Left in the background stopped, the activity keeps its list and does not start playing. */
    @Test
    public void returningStoppedWithAutoPlaybackKeepsTheChannelsAndStaysStopped() throws Exception {
        app.getSettings().setAutoPlayback(true);
        startApp();
        // With only auto-playback set, the start is expected to play channel 1.
        assertTrue(reaches(PLAYING, "1"));
        click(R.id.ivPlayerStartButton);
        assertTrue(reaches(PAUSED, "1"));
        List<?> list = activity.allChannelData;
        controller.pause().stop();
        assertTrue(Host.idleUntil(() -> app.wasInBackground));
        controller.start().resume();
        assertSame(list, activity.allChannelData);
        // Gives the activity time to replace its list. The result is not asserted, and if no new
        // list comes the wait ends after ten seconds; either way playback must stay paused.
        Host.idleUntil(() -> activity.allChannelData != list);
        assertTrue(reaches(PAUSED, "1"));
    }
}
