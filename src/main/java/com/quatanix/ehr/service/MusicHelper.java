/*
 * Ties a media-browser connection to periodic polling of the channel list. init wraps the
 * connection's LiveData, and on connect the last played channel id is replayed through
 * playMediaId. startForegroundPlay starts a Timer whose task enqueues a Volley GET for all
 * channels; each reply replaces channelList, re-picks currentRadioChannel and lets adjustTimer
 * pick a 10 s or 2 min period. The play, stop and resume methods read the current
 * PlaybackStateCompat and metadata before calling TransportControls.
 */
package com.quatanix.ehr.service;

import android.content.ComponentName;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.common.MusicServiceConnection;
import com.quatanix.ehr.constants.RLinks;
import com.quatanix.ehr.database.User;
import com.quatanix.ehr.media.MusicService;
import com.quatanix.ehr.objects.RadioChannel;
import com.quatanix.ehr.singleton.VisibilityManager;
import com.quatanix.ehr.util.DataParser;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Connects the media service to channel polling; init must run before any other call, or
 * app and musicServiceConnection stay null.
 */
public class MusicHelper {
    private final String TAG = "MusicHelper";
    public static final String ACTION_CLOSE = "lv.cubemobile.ehr.ACTION_CLOSE";
    private final static long REFRESH_RATE_2_MIN = 120_000; //2min
    private final static long REFRESH_RATE_10_SEC = 10_000; //10sec

    private App app;
    private List<RadioChannel> channelList;

    private RadioChannel currentRadioChannel;
    /**
     * Index the current channel had in the list given to startForegroundPlay; it is checked first
     * on every refresh as a quick match.
     */
    private int loadedChannelPos;
    /**
     * Kept apart from currentRadioChannel so a freshly parsed list can be searched for the same
     * channel; the fallbacks never change it.
     */
    private int currentChannelId;
    private long currentRefreshRate;
    private Timer timer;
    private Uri playUri = null;
    private boolean shouldResumeOnGainFocus;
    private boolean isForeground;
    /** A start asked for while not connected; the connection then plays the channel. */
    private boolean startOnConnect;

    public RadioChannel getCurrentRadioChannel() {
        return currentRadioChannel;
    }

    public List<RadioChannel> getChannelList() {
        return channelList;
    }

    /**
     * channel must be non-null because its id is read at once; the timer's zero delay fires a
     * refresh immediately, then every 10 s.
     */
    public void startForegroundPlay(RadioChannel channel, List<RadioChannel> channelList, int loadedChannelPos){
        this.currentRadioChannel = channel;
        this.currentChannelId = currentRadioChannel.getId();
        this.channelList = channelList;
        this.loadedChannelPos = loadedChannelPos;
        isForeground = true;
        startTimer(REFRESH_RATE_10_SEC);
    }

    /**
     * The old timer is cancelled first so only one polling thread is active; a cancelled
     * java.util.Timer cannot take new tasks, so a new one is built each time.
     */
    private void startTimer(long refreshRate) {
        currentRefreshRate = refreshRate;
        cancelTimer();
        timer = new Timer();
        timer.schedule(new RefreshChannelsTask(), 0, refreshRate);
        Log.v(TAG, "Starting timer | " + refreshRate);
    }

    private void adjustTimer() {
        if(isForeground) {
            // Buffering or playing counts as playing. Example: with the app hidden and the player
            // paused this gives 120_000, and a 10_000 timer is then replaced, firing one refresh
            // at once. The timer is restarted only on a change, because each restart fires an
            // extra immediate refresh.
            long refreshRate = VisibilityManager.getInstance().isAppVisible() || isPlaying() ? REFRESH_RATE_10_SEC : REFRESH_RATE_2_MIN;
            Log.v(TAG, "Adjusting timer | " + currentRefreshRate + "-->" + refreshRate);
            if (refreshRate != currentRefreshRate)
                startTimer(refreshRate);
        } else {
            cancelTimer();
        }
    }

    public void stopForegroundPlay(){
        isForeground = false;
        cancelTimer();
    }

    private class RefreshChannelsTask extends TimerTask {
        public void run() {
            refreshAllChannels();
        }
    }

    private void refreshAllChannels() {
        StringRequest request = new StringRequest(Request.Method.GET, RLinks.getChannelAll(),

                response -> {
                    // A non-empty reply is cached as the latest channels; an empty parse result
                    // falls back to the cached string, so an empty reply does not clear the list.
                    channelList = DataParser.parseChannels(response);
                    if (channelList.size() > 0) {
                        app.getSettings().setLatestChannels(response);
                    } else {
                        channelList = DataParser.parseChannels(app.getSettings().getLatestChannels());
                    }
                    // The channel is matched by position while that position still holds the
                    // playing id, and by id otherwise.
                    if (channelList.size() > loadedChannelPos && channelList.get(loadedChannelPos).getId() == currentChannelId) {
                        currentRadioChannel = channelList.get(loadedChannelPos);
                    } else {
                        currentRadioChannel = getCurrentRadioChannelFromList();
                    }

                    adjustTimer();
                },

                error -> {
                    // On error the cached list is used, but currentRadioChannel keeps its previous
                    // value.
                    channelList = DataParser.parseChannels(app.getSettings().getLatestChannels());
                    adjustTimer();
                }
        );
        // Requests are tagged with the URL, and that tag is cancelled first so overlapping ticks
        // do not stack pending channel requests.
        app.getRequestQueue().cancelAll(RLinks.getChannelAll());
        request.setTag(RLinks.getChannelAll());
        app.getRequestQueue().add(request);
    }

    /**
     * Example: with ids 5, 7 and 9, current id 7 returns channel 7, current id 4 returns channel
     * 5, and an empty list returns null.
     */
    private RadioChannel getCurrentRadioChannelFromList() {
        for (RadioChannel channel : channelList) {
            if (channel.getId() == currentChannelId)
                return channel;
        }
        return channelList.size() > 0 ? channelList.get(0) : null;
    }

    public boolean shouldResumeOnGainFocus() {
        return shouldResumeOnGainFocus;
    }

    public void setShouldResumeOnGainFocus(boolean shouldResumeOnGainFocus) {
        this.shouldResumeOnGainFocus = shouldResumeOnGainFocus;
    }

    private void cancelTimer() {
        if(timer != null) {
            timer.cancel();
            timer.purge();
        }

        Log.v(TAG, "Cancel timer");
    }

    /**
     * Pauses rather than stops. Nothing happens unless the state is buffering, playing or paused
     * and metadata exists; a buffering or playing state is paused at once.
     */
    public void stopPlayback() {
        MediaMetadataCompat metadata = musicServiceConnection.getNowPlaying().getValue();
        PlaybackStateCompat state = musicServiceConnection.getPlaybackState().getValue();
        int buffering = PlaybackStateCompat.STATE_BUFFERING;
        int playing = PlaybackStateCompat.STATE_PLAYING;

        Collection nonStopStates = Arrays.asList(buffering, playing, PlaybackStateCompat.STATE_PAUSED);
        boolean shouldStop = state != null && nonStopStates.contains(state.getState());

        if(shouldStop && metadata != null) {
            MediaControllerCompat.TransportControls controls = musicServiceConnection.getTransportControls();

            Collection stopStates = Arrays.asList(buffering, playing);
            if (stopStates.contains(state.getState())) {
                controls.pause();
            } else {
                // In this branch the state is paused, so the check reduces to warning only when
                // neither ACTION_PLAY nor ACTION_PLAY_PAUSE is set.
                if ((state.getActions() & PlaybackStateCompat.ACTION_PLAY) == 0
                        && ((state.getActions() & PlaybackStateCompat.ACTION_PLAY_PAUSE) == 0 || state.getState() != PlaybackStateCompat.STATE_PAUSED)) {
                    Log.w(TAG, "Stop clicked but neither play nor pause are enabled!");
                } else {
                    controls.pause();
                }
            }
        }
    }

    /**
     * Buffering counts as playing, which keeps adjustTimer on the 10 s period while a stream
     * loads; a null state gives false.
     */
    public boolean isPlaying(){
        PlaybackStateCompat state = musicServiceConnection.getPlaybackState().getValue();
        Collection playableStates = Arrays.asList(PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_PLAYING);

        return state != null && playableStates.contains(state.getState());
    }

    public LiveData<PlaybackStateCompat> playbackState;
    public LiveData<MediaMetadataCompat> nowPlaying;
    public LiveData<Boolean> isConnectedObserver;
    /**
     * Written only by the isConnectedObserver map and by releasePlayer; the play methods defer
     * while it is false.
     */
    public boolean isConnected = false;

    private MusicServiceConnection musicServiceConnection;

    public final void playMediaId(String mediaID, boolean shouldStart) {
        // Saved before the connection check so the connect callback can replay it; a non-numeric
        // id throws NumberFormatException here.
        app.getSettings().setLastPlayed(Integer.parseInt(mediaID));
        // Cleared by every call made while connected, so a later reconnect only prepares unless a
        // start is asked for again.
        startOnConnect = !isConnected && shouldStart;
        if(!isConnected)
            return;

        MediaMetadataCompat metadata = musicServiceConnection.getNowPlaying().getValue();
        PlaybackStateCompat state = musicServiceConnection.getPlaybackState().getValue();

        Collection resumeStates = Arrays.asList(PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_PAUSED);
        boolean shouldResume = state != null && resumeStates.contains(state.getState());

        // A different id, no metadata, or a stopped or absent state loads the id. Example: with id
        // 12 playing, a call with 15 plays or prepares 15, and a call with 12 leaves it playing.
        if (!shouldResume || metadata == null || !mediaID.equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))) {
            MediaControllerCompat.TransportControls controls = musicServiceConnection.getTransportControls();
            if(shouldStart){
                controls.playFromMediaId(mediaID, null);
            } else{
                controls.prepareFromMediaId(mediaID, null);
            }
        } else if (shouldStart && state.getState() == PlaybackStateCompat.STATE_PAUSED) {
            // The same id is only prepared (as on connecting), so asked to start it is played.
            musicServiceConnection.getTransportControls().play();
        }
    }

    public final void playFromUri(Uri uri, boolean shouldStart) {
        // Unlike playMediaId, nothing is replayed on connect: while disconnected the URI is only
        // stored and the call returns.
        playUri = uri;
        if(!isConnected)
            return;

        MediaMetadataCompat metadata = musicServiceConnection.getNowPlaying().getValue();
        PlaybackStateCompat state = musicServiceConnection.getPlaybackState().getValue();

        Collection resumeStates = Arrays.asList(PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_PAUSED);
        boolean shouldResume = state != null && resumeStates.contains(state.getState());

        // The metadata URI is passed through createUri so it carries the same user_id query as the
        // URIs built by loadTrack. The same URI in any resume state, even paused with shouldStart
        // true, is left as it is.
        if (!shouldResume || metadata == null || !uri.equals(createUri(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)))) {
            MediaControllerCompat.TransportControls controls = musicServiceConnection.getTransportControls();
            if(shouldStart) {
                controls.playFromUri(uri, null);
            }else {
                controls.prepareFromUri(uri, null);
            }
        }
    }

    public void startPlayback(RadioChannel channel){
        playMediaId(String.valueOf(channel.getId()), true);
        app.sendScreen("Channel: " + channel.getName());
    }

    private Uri createUri(String src){
        User user = app.getDatabase().where(User.class).findFirst();
        if(user != null && !TextUtils.isEmpty(user.getId()) && !src.startsWith("asset://")){
            return Uri.parse(String.format(Locale.getDefault(), "%s?user_id=%s", src, user.getId()));
        }
        return Uri.parse(src);
    }

    /**
     * Restarts the current item from the beginning if play or play/pause is enabled.
     */
    public void resumePlayer() {
        Log.d(TAG, "resumePlayer");
        MediaMetadataCompat metadata = musicServiceConnection.getNowPlaying().getValue();
        MediaControllerCompat.TransportControls controls = musicServiceConnection.getTransportControls();
        PlaybackStateCompat state = musicServiceConnection.getPlaybackState().getValue();

        // STOPPED too: another screen's helper (the ringing alarm) stops the player on release.
        Collection resumeStates = Arrays.asList(PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.STATE_STOPPED);
        boolean shouldResume = state != null && resumeStates.contains(state.getState());

        if(shouldResume && metadata != null) {
            if ((state.getActions() & PlaybackStateCompat.ACTION_PLAY) == 0
                    && ((state.getActions() & PlaybackStateCompat.ACTION_PLAY_PAUSE) == 0 || state.getState() != PlaybackStateCompat.STATE_PAUSED)) {
                Log.w(TAG, "Resume clicked but neither play nor pause are enabled!");
            } else {
                controls.seekTo(0);
                controls.play();
            }
        }
        // Polling restarts at 10 s on every call, with an immediate refresh, whether or not play
        // was sent.
        startTimer(REFRESH_RATE_10_SEC);
    }

    public void loadTrack(String track_url, boolean shouldStart, int autoRunDelay) {
        loadContent(createUri(track_url), shouldStart, autoRunDelay);
    }

    public void releasePlayer(LifecycleOwner owner){
        // stop is sent only while connected; the observers for owner are removed either way, and
        // isConnected is reset so later play calls defer until a new connection.
        if(isConnected)
            musicServiceConnection.getTransportControls().stop();
        musicServiceConnection.getPlaybackState().removeObservers(owner);
        musicServiceConnection.getNowPlaying().removeObservers(owner);
        musicServiceConnection.isConnected().removeObservers(owner);
        isConnected = false;
    }

    public void destroy(LifecycleOwner owner){
        stopForegroundPlay();
        releasePlayer(owner);
    }

    private void loadContent(Uri url, boolean shouldStart, int autoRunDelay) {
        playUri = url;
        playFromUri(url, shouldStart);
    }

    public void changeScreenState(){
        boolean isScreenOn = isScreenOn();
        Log.v(TAG, "Screen is on: " + isScreenOn);
        // A screen that is on restarts the 10 s timer with an immediate refresh; an off screen or
        // a non-foreground state cancels polling.
        if(isForeground && isScreenOn)
            startTimer(REFRESH_RATE_10_SEC);
        else
            cancelTimer();
    }

    private boolean isScreenOn() {
        DisplayManager dm = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = dm.getDisplays();

        for (Display display : displays) {
            // Any state other than off counts, so a dozing display still reads as on; an empty
            // display list reads as off.
            if (display.getState() != Display.STATE_OFF) {
                return true;
            }
        }
        return false;
    }

    public MusicServiceConnection getMusicServiceConnection(){
        return MusicServiceConnection.Companion.getInstance(app, new ComponentName(app, MusicService.class));
    }

    public MusicHelper init(Context ctx){
        // ctx must be the App instance itself; any other Context fails this cast with
        // ClassCastException.
        this.app = (App) ctx;

        musicServiceConnection = getMusicServiceConnection();

        // The mapping function runs only while isConnectedObserver has an active observer, so
        // isConnected and the replay of the last channel depend on something observing it.
        isConnectedObserver = Transformations.map(musicServiceConnection.isConnected(), connected -> {
            isConnected = connected;
            // A stored value of -1 marks that no channel was saved, so nothing is prepared.
            if(connected && app.getSettings().getLastPlayed() != -1) {
                // The last channel is only prepared, unless a start was asked for before.
                playMediaId(String.valueOf(app.getSettings().getLastPlayed()), startOnConnect);
            }
            return connected;
        });
        nowPlaying = Transformations.map(musicServiceConnection.getNowPlaying(), it -> it);

        playbackState = Transformations.map(musicServiceConnection.getPlaybackState(), it -> it);

        return this;
    }

}
