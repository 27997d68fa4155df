/*
 * A bound and sticky Android service that plays a radio channel's stream through DemoPlayer and
 * keeps a foreground notification showing the song now playing, with play, close, next and
 * previous buttons. A client binds through LocalBinder. It starts a stream with startPlayback or
 * loadTrack, which build a player from contentUri. It then calls startForegroundPlay, which posts
 * the notification and starts a Timer. Each timer tick fetches the channel list with Volley, picks
 * the current channel again by currentChannelId, rebuilds the notification, loads the artwork, and
 * then lets adjustTimer choose a 10-second or 2-minute rate. Notification taps come back as
 * broadcasts to NotifClickReciever. An earphone unplug and screen on/off broadcasts pause playback
 * or stop the refreshes. These paths all share isForeground, isPlaying, channelList,
 * loadedChannelPos and the stored notification.
 */
package com.quatanix.ehr.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.util.Util;
import com.quatanix.ehr.MainActivity;
import com.quatanix.ehr.R;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.constants.RLinks;
import com.quatanix.ehr.custom.player.DemoPlayer;
import com.quatanix.ehr.custom.player.ExtractorRendererBuilder;
import com.quatanix.ehr.database.User;
import com.quatanix.ehr.interfaces.MainMusicInterface;
import com.quatanix.ehr.objects.RadioChannel;
import com.quatanix.ehr.receiver.EarphoneStateReciever;
import com.quatanix.ehr.singleton.VisibilityManager;
import com.quatanix.ehr.util.DataParser;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Player state arrives through the DemoPlayer.Listener callbacks, mainly onStateChanged. The
 * audio-capability callback only logs.
 */
public class MusicService extends Service implements DemoPlayer.Listener, AudioCapabilitiesReceiver.Listener {

    /**
     * The notification buttons send these broadcast actions, and NotifClickReciever matches them.
     */
    public static final String ACTION_CLOSE = "lv.cubemobile.ehr.ACTION_CLOSE";
    private static final String ACTION_NEXT = "lv.cubemobile.ehr.ACTION_NEXT";
    private static final String ACTION_PLAY = "lv.cubemobile.ehr.ACTION_PLAY";
    private static final String ACTION_PREV = "lv.cubemobile.ehr.ACTION_PREV";
    /**
     * Every startForeground call uses this same id, so each repost replaces the one notification
     * instead of adding another.
     */
    public static final int NOTIF_ID = 1337;

    public static final boolean USE_MEDIA_PLAYER = false;

    /**
     * Returned by onBind. A client in the same process casts it to LocalBinder and calls
     * getService to reach this instance directly.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * playContent and loadContent set these four fields. Only contentUri is read afterwards, by
     * preparePlayer.
     */
    private Uri contentUri;
    private int contentType;
    private String contentId;
    private String contentProvider;
    public DemoPlayer player = null;
    /**
     * Holds the autoplay flag from the latest preparePlayer call. onPreparedListener reads it.
     */
    private boolean playWhenReady;
    private boolean screenOn = true;
    /**
     * Set at once by stopPlayback and resumePlayer, and by onStateChanged as the player reports.
     * It picks the play/pause icon, the refresh rate, and which way ACTION_PLAY toggles.
     */
    private boolean isPlaying = false;
    /**
     * Holds the raw stream URL, without the user_id query that createUri adds. startPlayback
     * compares against it to choose between resuming and reloading. It is empty until a first
     * load, and again after releasePlayerResetUrl(true).
     */
    private String loadedUrl = "";
    private App app;
    private String TAG = "MusicService";
    /**
     * startTimer replaces this with a new Timer each time, because a cancelled Timer cannot
     * schedule again.
     */
    private Timer timer;
    private static final long REFRESH_RATE_10_SEC = 10000L;
    private static final long REFRESH_RATE_2_MIN = 120000L;
    private long currentRefreshRate;

    /**
     * refreshAllChannels and loadChannel reassign the underlying fields, so callers should call
     * these getters again rather than keep the result.
     */
    public RadioChannel getCurrentRadioChannel() {
        return currentRadioChannel;
    }

    public List<RadioChannel> getChannelList() {
        return channelList;
    }

    /**
     * An index into channelList that prev/next move. currentChannelId, not this index, identifies
     * the channel across refreshes.
     */
    private int loadedChannelPos;
    private RadioChannel currentRadioChannel;
    private List<RadioChannel> channelList;

    private EarphoneStateReciever earphoneStateReciever = new EarphoneStateReciever();
    private NotifClickReciever notifClickReciever = new NotifClickReciever();


    /**
     * May be null. Every callback on mainMusicInterface is null-checked first.
     */
    public void setMainMusicInterface(MainMusicInterface mainMusicInterface) {
        this.mainMusicInterface = mainMusicInterface;
    }

    private MainMusicInterface mainMusicInterface;
    private MediaPlayer mediaPlayer = null;
    /**
     * True from startForegroundPlay until stopForegroundPlay. Each notification update and the
     * periodic refresh check it.
     */
    private boolean isForeground;
    /**
     * Kept apart from currentRadioChannel so the same channel can be found again in a freshly
     * parsed list whose objects and order may differ.
     */
    private int currentChannelId;
    /** The notification last built by refreshRemoteViews; later reposts add to it. */
    private Notification notification;

    public MusicService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        // The cast holds only while the application class is App. getSettings, getRequestQueue and
        // the image loader all come from it.
        app = (App) getApplicationContext();

        // The listener is attached before registration so that any broadcast delivered during
        // registration already has a handler.
        earphoneStateReciever.setStateChangeInterface(stateChangeInterface);
        registerReceiver(earphoneStateReciever, EarphoneStateReciever.intentFilter);

        registerReceiver(notifClickReciever, notifClickReciever.getIntentFilter());

        // Screen on/off broadcasts reach only receivers registered at runtime, which is why they
        // are registered here and not declared statically.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenBroadcast, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The return value asks the system to recreate the service after killing it. The intent is
        // ignored, so a restart only runs onCreate, with no channel and no notification.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // Unregisters exactly the three receivers from onCreate. Unregistering a receiver that is
        // not registered throws, so these must stay paired.
        unregisterReceiver(earphoneStateReciever);
        unregisterReceiver(notifClickReciever);
        unregisterReceiver(screenBroadcast);
        cancelTimer();
        // Cancelling by tag stops a pending channel-list response from being delivered to a
        // destroyed service.
        app.getRequestQueue().cancelAll(RLinks.getChannelAll());

        releasePlayer();
    }

    /**
     * Must be called before any notification update: refreshRemoteViews and the image callbacks do
     * nothing until isForeground is true. loadedChannelPos is an index into channelList, not a
     * channel id.
     */
    public void startForegroundPlay(RadioChannel curRadioChannel, List<RadioChannel> channelList, int loadedChannelPos) {
        this.currentRadioChannel = curRadioChannel;
        // Reads the id from the field assigned just above, so a null channel throws here.
        this.currentChannelId = currentRadioChannel.getId();
        this.channelList = channelList;
        this.loadedChannelPos = loadedChannelPos;
        // The first notification has no song text or art. The timer started below fires at once,
        // and that refresh fills them in.
        startForeground(NOTIF_ID, createNotification());
        isForeground = true;

        startTimer(REFRESH_RATE_10_SEC);
    }


    private void startTimer(long refRate) {
        currentRefreshRate = refRate;
        // Stops any earlier timer first, so at most one refresh schedule runs at a time.
        cancelTimer();
        timer = new Timer();
        // A zero delay makes the first refresh run at once, then every refRate milliseconds. The
        // task runs on the Timer's own thread but only enqueues a Volley request, whose callbacks
        // Volley delivers on the main thread by default.
        timer.schedule(new RefreshChannelsTask(), 0, refRate);

        Log.v("EHR", "Starting timer | " + refRate);
    }

    /**
     * Returns true only when it restarted the timer. For example, with the app hidden and paused,
     * the rate is 120000. If the current rate is 10000, the timer restarts, and its immediate
     * refresh calls adjustTimer again. The rates are then equal, so it does not loop.
     */
    private boolean adjustTimer() {

        if (isForeground) {
            long newRefRate;
            // Uses the fast rate whenever the app is visible or audio is playing, so the
            // now-playing text stays current while someone may look at it.
            if (VisibilityManager.getInstance().isAppVisible() || isPlaying) {
                newRefRate = REFRESH_RATE_10_SEC;
            } else {
                newRefRate = REFRESH_RATE_2_MIN;
            }

            Log.v("EHR", "Adjusting timer | " + currentRefreshRate+"-->"+newRefRate);
            if (newRefRate != currentRefreshRate) {
                startTimer(newRefRate);
                return true;
            }
        } else {
            cancelTimer();
        }

        return false;
    }

    public void stopForegroundPlay(boolean removeNotif) {
        // The flag is cleared before the notification is dropped, so later refresh and image
        // callbacks skip their reposts.
        isForeground = false;
        stopForeground(removeNotif);
        cancelTimer();
    }

    private void refreshAllChannels() {

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                RLinks.getChannelAll(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // When the response is empty or parses to nothing, the list saved from the
                        // last good response is used instead.
                        channelList = DataParser.parseChannels(response);

                        // Only a non-empty parse is saved, so a bad response never overwrites the
                        // cache.
                        if (channelList.size() > 0) {
                            app.getSettings().setLatestChannels(response);
                        } else {
                            String latestChannels = app.getSettings().getLatestChannels();
                            channelList = DataParser.parseChannels(latestChannels);
                        }

                        // The loaded position is kept while it still holds the current channel's
                        // id; otherwise the channel is matched by that id, falling back to the
                        // first entry, or null for an empty list.
                        if (channelList.size() > loadedChannelPos && channelList.get(loadedChannelPos).getId() == currentChannelId) {
                            currentRadioChannel = channelList.get(loadedChannelPos);
                        } else {
                            currentRadioChannel = getCurrentRadioChannelFromList();
                        }

                        refreshRemoteViews();
                        adjustTimer();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String latestChannels = app.getSettings().getLatestChannels();
                        // On a network error only channelList is restored from the cache.
                        // currentRadioChannel and the notification keep their last content.
                        channelList = DataParser.parseChannels(latestChannels);
                        adjustTimer();
                    }
                });
        // Cancels any earlier request still in flight with the same tag, so only the newest
        // response is applied.
        app.getRequestQueue().cancelAll(RLinks.getChannelAll());
        stringRequest.setTag(RLinks.getChannelAll());
        app.getRequestQueue().add(stringRequest);
    }

    /**
     * Returns early when there is no channel or no foreground notification. Otherwise it builds a
     * fresh notification and reposts it under NOTIF_ID, which replaces the shown one. The artwork
     * arrives after that through imageLoadingListener, which adds it and reposts again.
     */
    private void refreshRemoteViews() {
        if (currentRadioChannel == null || !isForeground) {
            return;
        }

        // Kept in the field so the image callbacks and updatePlayButtonView can change this same
        // instance without losing its text. Its play button image is not set here.
        notification = createNotification();
        notification.contentView.setTextViewText(R.id.tvNotifSmallTitle, getChannelNPTitle());
        notification.contentView.setTextViewText(R.id.tvNotifSmallArtist, getChannelNPArtist());

        notification.bigContentView.setTextViewText(R.id.tvNotifTitle, getChannelNPTitle());
        notification.bigContentView.setTextViewText(R.id.tvNotifArtist, getChannelNPArtist());
        notification.bigContentView.setTextViewText(R.id.tvNotifChannel, getChannelName());

        // A disabled button is only greyed out and still has its PendingIntent. playNextChannel
        // and playPrevChannel check again and ignore the tap.
        if (canPlayNext()) {
            notification.bigContentView.setImageViewResource(R.id.ibNotifNext, R.drawable.notif_next_white);
            notification.bigContentView.setInt(R.id.ibNotifNext, "setBackgroundResource", R.drawable.btn_notif_black);
        } else {
            notification.bigContentView.setImageViewResource(R.id.ibNotifNext, R.drawable.notif_next_gray);
            notification.bigContentView.setInt(R.id.ibNotifNext, "setBackgroundResource", R.color.channel_dark_black);
        }

        if (canPlayPrev()) {
            notification.bigContentView.setImageViewResource(R.id.ibNotifPrev, R.drawable.notif_prev_white);
            notification.bigContentView.setInt(R.id.ibNotifPrev, "setBackgroundResource", R.drawable.btn_notif_black);
        } else {
            notification.bigContentView.setImageViewResource(R.id.ibNotifPrev, R.drawable.notif_prev_gray);
            notification.bigContentView.setInt(R.id.ibNotifPrev, "setBackgroundResource", R.color.channel_dark_black);
        }

        // Reposting under the same id updates the visible notification in place.
        startForeground(NOTIF_ID, notification);
        loadSongImage();
    }

    private void loadSongImage() {
        // Requests a square image sized from a dimension resource. The result arrives later
        // through imageLoadingListener.
        int imageSize = getResources().getDimensionPixelSize(R.dimen.notif_music_control_img_size);
        ImageSize targetSize = new ImageSize(imageSize, imageSize);
        // Uses the latest song's image when it has one, and otherwise the channel's default image.
        if (!TextUtils.isEmpty(getChannelNPSongImage())) {
            app.getImageLoader().loadImage(getChannelNPSongImage(), targetSize, imageLoadingListener);
        } else {
            app.getImageLoader().loadImage(getChannelDefArtistImage(), targetSize, imageLoadingListener);
        }
    }

    /**
     * Each callback sets the image (or placeholder) on the notification that refreshRemoteViews
     * built, so its text and buttons stay in these reposts.
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            // Here the placeholder is set only for an empty URI. A non-empty one keeps the
            // layout's image until completion or failure.
            if (TextUtils.isEmpty(imageUri) && isForeground) {
                // Covers a callback that arrives before refreshRemoteViews has ever stored a
                // notification.
                if (notification == null) notification = createNotification();
                notification.contentView.setImageViewResource(R.id.ivNotifSmallImage, R.drawable.img_song_placeholder_small);
                notification.bigContentView.setImageViewResource(R.id.ivNotifImage, R.drawable.img_song_placeholder_small);
                startForeground(NOTIF_ID, notification);
            }
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            if (isForeground) {
                if (notification == null) notification = createNotification();
                notification.contentView.setImageViewResource(R.id.ivNotifSmallImage, R.drawable.img_song_placeholder_small);
                notification.bigContentView.setImageViewResource(R.id.ivNotifImage, R.drawable.img_song_placeholder_small);
                startForeground(NOTIF_ID, notification);
            }
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (isForeground) {
                if (notification == null) notification = createNotification();
                notification.contentView.setBitmap(R.id.ivNotifSmallImage, "setImageBitmap", loadedImage);
                notification.bigContentView.setBitmap(R.id.ivNotifImage, "setImageBitmap", loadedImage);
                startForeground(NOTIF_ID, notification);
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
            if (isForeground) {
                if (notification == null) notification = createNotification();
                notification.contentView.setImageViewResource(R.id.ivNotifSmallImage, R.drawable.img_song_placeholder_small);
                notification.bigContentView.setImageViewResource(R.id.ivNotifImage, R.drawable.img_song_placeholder_small);
                startForeground(NOTIF_ID, notification);
            }
        }
    };

    /**
     * These getters read the last entry of now_playing. For a length of 3 that is index 2, so the
     * array must hold at least one entry.
     */
    private String getChannelNPSongImage() {
        return currentRadioChannel.getNow_playing()[currentRadioChannel.getNow_playing().length - 1].getSong_image_url();
    }

    private String getChannelDefArtistImage() {
        return currentRadioChannel.getImage_default_url();
    }

    public String getChannelNPArtist() {
        return currentRadioChannel.getNow_playing()[currentRadioChannel.getNow_playing().length - 1].getSong_artist();
    }

    public String getChannelNPTitle() {
        return currentRadioChannel.getNow_playing()[currentRadioChannel.getNow_playing().length - 1].getSong_name();
    }

    public String getChannelName() {
        return currentRadioChannel.getName();
    }

    /**
     * A linear search where the first channel with a matching id wins. If none matches it returns
     * the first channel, and null for an empty list.
     */
    private RadioChannel getCurrentRadioChannelFromList() {
        for (RadioChannel channel : channelList) {
            if (channel.getId() == currentChannelId) {
                return channel;
            }
        }

        if (channelList.size() > 0) {
            return channelList.get(0);
        }

        return null;
    }

    /**
     * Only stored here and exposed to clients through the getter and setter below.
     */
    private boolean shouldResumeOnGainFocus;

    public boolean shouldResumeOnGainFocus() {
        return shouldResumeOnGainFocus;
    }

    public void setShouldResumeOnGainFocus(boolean shouldResumeOnGainFocus) {
        this.shouldResumeOnGainFocus = shouldResumeOnGainFocus;
    }

    private void releasePlayer() {
        releasePlayerResetUrl(false);
    }

    private void cancelTimer() {
        if (timer != null) {
            // cancel stops future runs and purge drops the cancelled tasks. The field is not
            // cleared, and calling cancel again on a cancelled Timer does nothing.
            timer.cancel();
            timer.purge();
        }
        Log.v("EHR", "Cancel timer");
    }

    /**
     * ACTIONS
     */
    public void stopPlayback() {
        // Marks the service as not playing at once, before any state callback arrives. The player
        // is only paused and stays prepared, so resumePlayer can continue it.
        isPlaying = false;
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    private void preparePlayer(boolean playWhenReady) {
        // Uses the default of 3 buffer segments.
        preparePlayer(playWhenReady, 3);
    }

    public void preparePlayer(boolean playWhenReady, int bufferSegmentCount) {
        // Releases any existing player first, so only one player exists at a time. The new player
        // streams contentUri, which playContent or loadContent must set beforehand.
        releasePlayer();
        this.playWhenReady = playWhenReady;
        String userAgent = Util.getUserAgent(this, "EHR");
        ExtractorRendererBuilder extractorRendererBuilder = new ExtractorRendererBuilder(this, userAgent, contentUri, bufferSegmentCount);
        player = new DemoPlayer(extractorRendererBuilder);
        player.addListener(this);
        player.prepare();
        player.setPlayWhenReady(playWhenReady);
        player.seekTo(0);
    }

    public void startPlayback(RadioChannel currentRadioChannel) {
        // Always plays the channel's AAC stream, then reports a screen name with the channel's
        // name through the app.
        startPlayback(currentRadioChannel.getStream_aac());
        app.sendScreen("Channel: " + currentRadioChannel.getName());
    }

    public void startPlayback(String url) {
        Log.d("MusicService", "startPlayback:  new url: " + url + " old: " + loadedUrl);

        // The same URL only resumes, and only if paused. A different URL builds a new autoplaying
        // player. Because loadedUrl starts empty, the first call always reloads.
        if (TextUtils.equals(loadedUrl, url)) {
            Log.d("MusicService", "start_1");
            if (!isPlaying) {
                resumePlayer();
            }
        } else {
            Log.d("MusicService", "start_2");

            loadedUrl = url;
            playContent(createUri(url), 3, "default_id", "");
        }
    }

    /**
     * Returning false reports the info event as not handled.
     */
    private MediaPlayer.OnInfoListener onInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            return false;
        }
    };

    private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {

            // Below 100 percent this reports buffering. At 100 it reports started or stopped
            // according to whether the MediaPlayer is playing.
            if (percent < 100) {
                //IS BUFFERING
                if (mainMusicInterface != null) {
                    mainMusicInterface.onMusicBuffering();
                }
            } else {

                if (mp.isPlaying()) {
                    isPlaying = true;
                    if (mainMusicInterface != null) {
                        mainMusicInterface.onMusicStarted();
                    }
                } else {
                    isPlaying = false;
                    if (mainMusicInterface != null) {
                        mainMusicInterface.onMusicStopped();
                    }
                }
            }


        }
    };

    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.d("MediaPLayer", "onPrepared");

            // Starts only when the last prepare asked for autoplay.
            if (playWhenReady) {
                isPlaying = true;
                mp.start();
            }
        }
    };

    private Uri createUri(String url) {
        User user = app.getDatabase().where(User.class).findFirst();
        if (user != null && !TextUtils.isEmpty(user.getId()) && !url.startsWith("asset://")) {
            return Uri.parse(String.format(Locale.getDefault(), "%s?user_id=%s", url, user.getId()));
        } else {
            return Uri.parse(url);
        }
    }

    public void resumePlayer() {
        Log.d("MediaPlayer", "resumePlayer");
        if (player != null) {
            // Does nothing to the player when none exists, and isPlaying then stays unchanged.
            player.setPlayWhenReady(true);
            player.seekTo(0);
            isPlaying = true;
        }

        // Restarts the 10-second refresh even outside the foreground. The refresh it fires at once
        // calls adjustTimer, which cancels the timer when isForeground is false.
        startTimer(REFRESH_RATE_10_SEC);
    }

    public void loadTrack(String url) {
        loadTrack(url, false, 3);
    }

    /**
     * Sets loadedUrl before loading, so a later startPlayback with this URL resumes this player
     * instead of rebuilding it.
     */
    public void loadTrack(String url, boolean autoplay, int bufferSegmentCount) {
        loadedUrl = url;
        loadContent(createUri(url), 3, "default_id", "", autoplay, bufferSegmentCount);
    }

    @Override
    public void destroy() {
        releasePlayer();
    }

    public void releasePlayerResetUrl(final boolean resetUrl) {

        // Pausing first sets isPlaying to false before the player goes away.
        stopPlayback();

        if (player != null) {
            player.release();
            player = null;
        }

        // Clearing the URL makes the next startPlayback with the same URL build a new player. With
        // the old URL kept, it would only call resumePlayer, which does nothing without a player.
        if (resetUrl) {
            loadedUrl = "";
        }
    }


    private void playContent(Uri uri, int type, String contentId, String provider) {
        this.contentId = contentId;
        this.contentUri = uri;
        this.contentProvider = provider;
        this.contentType = type;

        // Unlike loadContent, this always autoplays, with 3 buffer segments.
        preparePlayer(true);
    }

    private void loadContent(Uri uri, int type, String contentId, String provider) {
        loadContent(uri, type, contentId, provider, false, 3);
    }

    private void loadContent(Uri uri, int type, String contentId, String provider, boolean autoplay, int bufferSegmentCount) {
        this.contentId = contentId;
        this.contentUri = uri;
        this.contentProvider = provider;
        this.contentType = type;

        preparePlayer(autoplay, bufferSegmentCount);
    }


    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        Log.d("ExoPlayer", "onStateChanged: " + playbackState + " | " + playWhenReady);

        // Only ready with playWhenReady counts as playing, and that restarts the fast refresh.
        // Ready while paused, idle and ended all fall to the last branch and report stopped.
        // Buffering and preparing leave isPlaying unchanged.
        if (playbackState == ExoPlayer.STATE_READY && playWhenReady) {
            Log.d(TAG, "isPlaying: true");
            isPlaying = true;
            if (mainMusicInterface != null) {
                mainMusicInterface.onMusicStarted();
            }
            startTimer(REFRESH_RATE_10_SEC);
        } else if (playbackState == ExoPlayer.STATE_BUFFERING || playbackState == ExoPlayer.STATE_PREPARING) {
            Log.d(TAG, "isBuffering");
            if (mainMusicInterface != null) {
                mainMusicInterface.onMusicBuffering();
            }
        } else {
            Log.d(TAG, "isPlaying: false");
            isPlaying = false;
            if (mainMusicInterface != null) {
                mainMusicInterface.onMusicStopped();
            }
        }
    }

    @Override
    public void onError(Exception e) {

        // Errors are only logged.
        Log.d("ExoPlayer", "onError: " + e.getMessage());

    }

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        Log.d("ExoPlayer", "onAudioCapabilitiesChanged");

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        Log.d("ExoPlayer", "onVideoSizeChanged");

    }


    public class LocalBinder extends Binder {
        /**
         * Hands back the service instance itself, which is why binding works only for clients in
         * the same process.
         */
        public MusicService getService() {
            return MusicService.this;
        }
    }

    public class NotifClickReciever extends BroadcastReceiver {

        public IntentFilter getIntentFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_CLOSE);
            intentFilter.addAction(ACTION_NEXT);
            intentFilter.addAction(ACTION_PLAY);
            intentFilter.addAction(ACTION_PREV);
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                case ACTION_CLOSE:
                    Log.d("NotifClickReciever", "Recieved: ACTION_CLOSE");
                    // Closing clears the app's background flag, removes the notification and
                    // pauses. stopSelf ends the service only once no client is still bound.
                    app.wasInBackground = false;
                    stopForegroundPlay(true);
                    stopPlayback();
                    stopSelf();
                    break;
                case ACTION_NEXT:
                    Log.d("NotifClickReciever", "Recieved: ACTION_NEXT");
                    playNextChannel();
                    break;
                case ACTION_PLAY:
                    Log.d("NotifClickReciever", "Recieved: ACTION_PLAY");

                    // Toggles based on isPlaying. stopPlayback and resumePlayer update that flag
                    // at once, so the icon set next shows the new state.
                    if (isPlaying) {
                        stopPlayback();
                    } else {
                        resumePlayer();

                    }
                    // A separate repost is needed because this path does not rebuild the
                    // notification through refreshRemoteViews.
                    updatePlayButtonView();
                    break;
                case ACTION_PREV:
                    Log.d("NotifClickReciever", "Recieved: ACTION_PREV");
                    playPrevChannel();
                    break;
            }
        }

    }

    private void playPrevChannel() {
        if (canPlayPrev()) {
            loadedChannelPos--;
            loadChannel();
        }
    }

    private boolean canPlayPrev() {
        // Requires a previous index. For example, with position 0 it returns false, and with
        // position 3 in a list of 5 it returns true.
        return loadedChannelPos > 0 && loadedChannelPos - 1 < channelList.size();
    }

    private void playNextChannel() {
        if (canPlayNext()) {
            loadedChannelPos++;
            loadChannel();
        }
    }

    private void loadChannel() {
        // Saves the channel's id as last played, then updates both currentRadioChannel and
        // currentChannelId, so the next list refresh keeps this channel selected.
        app.getSettings().setLastPlayed(channelList.get(loadedChannelPos).getId());
        currentRadioChannel = channelList.get(loadedChannelPos);
        currentChannelId = currentRadioChannel.getId();
        // A different channel has a different stream URL, so startPlayback builds a new player
        // with autoplay.
        startPlayback(channelList.get(loadedChannelPos));
        refreshRemoteViews();
    }

    private boolean canPlayNext() {
        // Checks that a next entry exists. For example, position 4 in a list of 5 gives 4 + 1 < 5,
        // which is false.
        return channelList != null && loadedChannelPos + 1 < channelList.size();
    }


    private EarphoneStateReciever.StateChangeInterface stateChangeInterface = new EarphoneStateReciever.StateChangeInterface() {

        @Override
        public void onStateChanged(boolean isHeadsett) {
            // Only an unplug acts: it pauses and removes the notification. Plugging earphones in
            // does nothing here.
            if (!isHeadsett) {
                stopPlayback();
                if (isForeground) {
                    stopForegroundPlay(true);
                }
            }
        }
    };

    private void updatePlayButtonView() {
        if (isForeground) {

            // Changes the stored notification rather than a new one, so the song text and artwork
            // stay after the repost.
            if (notification == null) notification = createNotification();
            if (isPlaying) {
                notification.contentView.setImageViewResource(R.id.ivNotifSmallPause, R.drawable.notif_pause);
                notification.bigContentView.setImageViewResource(R.id.ivNotifPlay, R.drawable.notif_pause);
            } else {
                notification.contentView.setImageViewResource(R.id.ivNotifSmallPause, R.drawable.notif_play);
                notification.bigContentView.setImageViewResource(R.id.ivNotifPlay, R.drawable.notif_play);
            }

            startForeground(NOTIF_ID, notification);
        }
    }

    private Notification createNotification() {

        Intent intent = new Intent(this, MainActivity.class);
        // The content intent opens MainActivity and clears any activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT means this content intent can be used once; a new notification is built on
        // every refresh, which gives a fresh one each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        RemoteViews notifView = new RemoteViews(getPackageName(), R.layout.notif_music_control);
        RemoteViews notifSmallView = new RemoteViews(getPackageName(), R.layout.notif_music_control_small);

        // The builder's text and icon apply to the default layout. Assigning contentView and
        // bigContentView below replaces that layout with the custom small and expanded ones.
        Notification notif = new NotificationCompat.Builder(getApplicationContext(), "default")
                .setSmallIcon(getNotifIcon())
                .setContentTitle("EHR")
                .setContentText("currently playing")
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build();

        Intent intentPlay = new Intent(ACTION_PLAY);
        Intent intentClose = new Intent(ACTION_CLOSE);
        // Each button gets its own action and request code, so the four broadcast PendingIntents
        // stay distinct.
        PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(getApplicationContext(), 100, intentPlay, 0);
        PendingIntent pendingIntentClose = PendingIntent.getBroadcast(getApplicationContext(), 101, intentClose, 0);

        notifSmallView.setOnClickPendingIntent(R.id.ivNotifSmallPause, pendingIntentPlay);
        notifSmallView.setOnClickPendingIntent(R.id.ivNotifSmallClose, pendingIntentClose);

        Intent intentNext = new Intent(ACTION_NEXT);
        Intent intentPrev = new Intent(ACTION_PREV);
        PendingIntent pendingIntentNext = PendingIntent.getBroadcast(getApplicationContext(), 102, intentNext, 0);
        PendingIntent pendingIntentPrev = PendingIntent.getBroadcast(getApplicationContext(), 103, intentPrev, 0);

        // Tapping the artwork in the expanded view also opens the app.
        notifView.setOnClickPendingIntent(R.id.ivNotifImage, pendingIntent);
        notifView.setOnClickPendingIntent(R.id.ivNotifPlay, pendingIntentPlay);
        notifView.setOnClickPendingIntent(R.id.ivNotifClose, pendingIntentClose);
        notifView.setOnClickPendingIntent(R.id.ibNotifNext, pendingIntentNext);
        notifView.setOnClickPendingIntent(R.id.ibNotifPrev, pendingIntentPrev);

        notif.bigContentView = notifView;
        notif.contentView = notifSmallView;
        return notif;
    }

    private BroadcastReceiver screenBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_ON:
                case Intent.ACTION_SCREEN_OFF:
                    // The state is read from the system instead of from the action. When the
                    // screen comes on in the foreground, the 10-second timer fires at once, and
                    // adjustTimer may then slow it to 2 minutes. With the screen off, no refreshes
                    // run.
                    screenOn = isScreenOn();
                    Log.v("EHR", "Screen is on: " + screenOn);
                    if (isForeground && screenOn) {
                        startTimer(REFRESH_RATE_10_SEC);
                    } else {
                        cancelTimer();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private boolean isScreenOn() {
        boolean screenOn = false;
        // On newer releases the screen counts as on if any display is in a state other than off.
        // Older releases ask PowerManager instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }
        } else {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                // API 20
                screenOn = pm.isInteractive();
            } else {
                screenOn = pm.isScreenOn();
            }
        }

        return screenOn;
    }

    private class RefreshChannelsTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread and only enqueues the network request.
            refreshAllChannels();
        }
    }

    private int getNotifIcon() {
        return R.drawable.ic_notif_lolipop;
    }
}
