/*
 * Runs the app's main screen: a tab fragment under a sliding player panel, a list of the current
 * channel's recent songs, and the link between these views and a MusicHelper that does the
 * playing. While the activity is resumed, a Timer fetches the channel list every ten seconds. Each
 * response replaces allChannelData; on failure the copy cached in settings is used instead. The
 * list then goes through refreshInitialChannel into loadChannel, which sets currentRadioChannel
 * and loadedChannelPos, fills the views and adapter, saves the last played id and may hand the
 * channel to the player. Playback state comes back through observers on the helper and is passed
 * on to the play icons, the adapter and an optional LocalMusicInterface. Intents can pick a
 * channel, open a web page or start an alarm channel, and their extras are reset after use so each
 * acts once. Votes are written to the local database first, then posted with all other pending
 * votes and confirmed from the server's reply.
 */
package com.quatanix.ehr;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.quatanix.ehr.adapter.ChannelDataAdapter;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.app.alarm.AlarmClockManager;
import com.quatanix.ehr.base.BaseActivity;
import com.quatanix.ehr.constants.RLinks;
import com.quatanix.ehr.custom.Divider;
import com.quatanix.ehr.database.Alarm;
import com.quatanix.ehr.database.LocalSongInfo;
import com.quatanix.ehr.database.RealmInt;
import com.quatanix.ehr.dialog.LoginDialog;
import com.quatanix.ehr.dialog.RateDialog;
import com.quatanix.ehr.fragments.AllFavSongsFragment;
import com.quatanix.ehr.fragments.IntroFragment;
import com.quatanix.ehr.fragments.RegisterFragment;
import com.quatanix.ehr.fragments.SettingsFragment;
import com.quatanix.ehr.fragments.SocialProfilesFragment;
import com.quatanix.ehr.fragments.SongFragment;
import com.quatanix.ehr.fragments.TabFragment;
import com.quatanix.ehr.interfaces.ChannelDataClickListener;
import com.quatanix.ehr.interfaces.DataRecievedInterface;
import com.quatanix.ehr.interfaces.LocalMusicInterface;
import com.quatanix.ehr.interfaces.MainMusicInterface;
import com.quatanix.ehr.objects.RadioChannel;
import com.quatanix.ehr.objects.SongMeta;
import com.quatanix.ehr.receiver.NetworkChangeReciever;
import com.quatanix.ehr.service.MusicHelper;
import com.quatanix.ehr.service.login.DRAuthorize;
import com.quatanix.ehr.util.DataParser;
import com.quatanix.ehr.util.Network;
import com.quatanix.ehr.util.ReqUtil;
import com.quatanix.ehr.util.VisualUtil;
import com.onesignal.OneSignal;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the player's callback target, the click handler for the mini-player button, the
 * audio-focus listener for the requests made in onMusicStarted, and the receiver of ids from the
 * push library.
 */
public class MainActivity extends BaseActivity implements MainMusicInterface,
        View.OnClickListener,
        AudioManager.OnAudioFocusChangeListener,
        OneSignal.IdsAvailableHandler {
    
    private final String TAG = "MainActivity";
    
    /**
     * Poll period in milliseconds: 1000 * 10 gives 10 000 ms, so while the activity is resumed the
     * channel list is fetched again every ten seconds.
     */
    public static final int DATA_REFRESH_RATE = 1000 * 10;
    /**
     * Upper limit for the launch counter kept in settings; onCreate adds one only while the count
     * is below this, so the count stops at 3.
     */
    public static final int RATE_ME_FINAL_COUNT = 3;
    
    /**
     * Request code for the sign-in screen started in loginWithGoogle; onActivityResult matches it
     * to route the result to the login manager.
     */
    private static final int RC_SIGN_IN = 1912;
    
    /**
     * Intent extra keys, each prefixed with this class's full name so they do not clash with other
     * extras. handleIntent and startPlayingAlarmChannelIfPossible read them and then reset them,
     * so each intent acts only once.
     */
    public static final String
        EXTRA_TYPE = MainActivity.class.getName() + ".extra.TYPE",
        EXTRA_CHANNEL_ID = MainActivity.class.getName() + ".extra.CHANNEL_ID",
        EXTRA_URL = MainActivity.class.getName() + ".extra.URL",
        EXTRA_ALARM_CHANNEL_ID = MainActivity.class.getName() + ".extra.ALARM_CHANNEL_ID",
        EXTRA_ALARM_KEEP_PLAYING = MainActivity.class.getName() + ".extra.ALARM_KEEP_PLAYING";
    
    private App app;
    private MusicHelper musicHelper;
    private SlidingUpPanelLayout slidingPanel;
    private RelativeLayout rlChannelToolbar, rlPlayerToolbar;
    /**
     * Channel list shared by the adapter, the data listener and the helper. It stays null until
     * the first network response, a cache load or a hand-back from the helper, and many methods
     * return early while it is null.
     */
    public List<RadioChannel> allChannelData = null;
    public CallbackManager callbackManager;
    /**
     * freezePanel is set by goBack just before the back stack is popped.
     */
    public boolean openChannels = false, freezePanel = false;
    private RecyclerView rvChannelDataList;
    private ChannelDataAdapter channelDataAdapter;
    private Handler handler = new Handler();
    private RateDialog rateAppDialog;
    private AlertDialog dataDialog;
    private GoogleApiClient mGoogleApiClient;
    private DataRecievedInterface dataRecievedInterface;
    private LoginDialog loginDialog;
    /**
     * Channel shown in the player; set by loadChannel, or taken back from the helper when the app
     * returns from the background.
     */
    private RadioChannel currentRadioChannel = null;
    private boolean isPanelOpen = false;
    /**
     * Replaced on every resume, because a cancelled Timer cannot schedule new tasks.
     */
    private Timer mTimer = new Timer();
    /**
     * Index of currentRadioChannel in allChannelData, or -1 before any channel is loaded.
     * Next/previous navigation and foreground play both rely on it.
     */
    private int loadedChannelPos = -1;
    /**
     * Registered in onResume and unregistered in onPause; its callbacks go to
     * networkChangeInterface, which is attached in onCreate.
     */
    private NetworkChangeReciever networkChangeReciever = new NetworkChangeReciever();
    private CastContext castContext = null;
    private LocalMusicInterface localMusicInterface;
    private AudioManager am;
    /**
     * Receives every activity result first, in onActivityResult, so it must exist before any
     * result can arrive.
     */
    public TwitterAuthClient mTwitterAuthClient;
    /**
     * Passed to enableAutoManage; a failed Play services connection is only logged.
     */
    private GoogleApiClient.OnConnectionFailedListener onGoogleConnectionFailed = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            Log.e("onGoogleConnectionFail", connectionResult.toString());
        }
    };
    
    /**
     * Installed on the App object in onCreate. It moves playback between this activity and the
     * helper's foreground mode as the app leaves and re-enters the foreground.
     */
    private App.AppStateListener appStateListener = new App.AppStateListener() {
        @Override
        public void wentInBackground() {
            // Foreground play starts only when something is actually playing. The helper gets the
            // current channel together with the whole list and its index.
            if (musicHelper != null && currentRadioChannel != null && musicHelper.isPlaying()) {
                musicHelper.startForegroundPlay(currentRadioChannel, allChannelData, loadedChannelPos);
            }
        }
        
        @Override
        public void returnFromBackground() {
            // When the helper holds a list, foreground mode ends and the activity replaces its own
            // channel and list with the helper's, so the UI shows whatever the helper is playing.
            if (musicHelper != null && musicHelper.getChannelList() != null) {
                musicHelper.stopForegroundPlay();
                currentRadioChannel = musicHelper.getCurrentRadioChannel();
                allChannelData = musicHelper.getChannelList();
            }
        }
    };
    
    
    // ===========================================================
    // Lifecycle
    // ===========================================================
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The application object owns the settings, request queue, database and image loader used
        // throughout this class.
        app = (App) getApplicationContext();
        // Getting the shared cast context here sets up the cast framework for this activity.
        castContext = CastContext.getSharedInstance(this);
        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Registers this activity for the push ids; idsAvailable stores them and registers the
        // device with the server.
        OneSignal.idsAvailable(this);
        
        // Any runtime failure from the cookie manager is swallowed, so startup continues without
        // file-scheme cookies.
        try {
            CookieManager.setAcceptFileSchemeCookies(true);
        } catch (RuntimeException e) {
        }
        
        // The status bar starts in the tab colour; this first call also sets the window flags that
        // a custom colour needs.
        changeStatusBarColor(true, ContextCompat.getColor(this, R.color.tabs_red));
        // Must run before any login flow, because onActivityResult forwards every result to the
        // callback manager and auth client created here.
        initSocialManagers();
        
        // Kept for the audio focus request made in onMusicStarted.
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    
        AppEventsLogger.activateApp(app);
    
        // The layout must be set before initialize and initChannelList look up their views.
        setContentView(R.layout.activity_main);
    
        initialize();
        // musicHelper is still null at this point, so the adapter is created in the not-playing
        // state; later playback events update it.
        initChannelList();
        
        // Every later playback call goes through this helper. onDestroy releases it and clears the
        // field, which is why callers check for null.
        if (musicHelper == null) {
            musicHelper = new MusicHelper().init(getApplicationContext());
        }
    
    
        // Copies the helper's connection state into its own isConnected field. The observer is
        // bound to this activity's lifecycle and stops with it.
        musicHelper.isConnectedObserver.observe(this, isConnected -> {
            musicHelper.isConnected = isConnected;
        });
    
    
        // Maps the player's now-playing item back to a channel, so the activity's selection
        // follows the player.
        musicHelper.nowPlaying.observe(this, mediaMetadataCompat -> {
            String mediaId = mediaMetadataCompat.getDescription().getMediaId();
            if (mediaId != null && !mediaId.equals("")) {
                // The media id is treated as a channel id, so it must be a base-10 integer string.
                // Non-numeric ids would throw here. The panel is not expanded and playback is not
                // started, because this change comes from the player and not from a tap.
                changeChannel(Integer.parseInt(mediaId), false, false);
            }
        
        });
    
        // Only BUFFERING and PLAYING have their own handling; paused, stopped, error and all other
        // states are reported as stopped.
        musicHelper.playbackState.observe(this, playbackStateCompat -> {
            if (playbackStateCompat.getState() == PlaybackStateCompat.STATE_BUFFERING) {
                Log.d(TAG, "isBuffering");
                onMusicBuffering();
            } else if (playbackStateCompat.getState() == PlaybackStateCompat.STATE_PLAYING) {
                Log.d(TAG, "isPlaying: true");
                onMusicStarted();
            } else {
                Log.d(TAG, "isPlaying: false");
                onMusicStopped();
            }
        
        
        });
    
        // Screen on and off events go to the helper. The receiver is registered here and
        // unregistered in onDestroy, so it lasts as long as the activity.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenBroadcast, filter);
        // An alarm intent takes over startup playback. Otherwise, if a channel is already selected
        // and nothing has been handed to the player yet, the channel is only prepared (autoplay
        // off) or started (autoplay on). initialLoaded then stops loadChannel from preparing it a
        // second time.
        if (!startPlayingAlarmChannelIfPossible(getIntent()) && !initialLoaded && currentRadioChannel != null) {
            if (!app.getSettings().getAutoPlayback()) {
                musicHelper.playMediaId(String.valueOf(currentRadioChannel.getId()), false);
            } else {
                musicHelper.startPlayback(currentRadioChannel);
            }
            initialLoaded = true;
        }
        app.setAppStateListener(appStateListener);
        // The tab fragment is added without a back-stack entry, so a back-stack count of zero in
        // onBackPressed means only the tabs are showing.
        getSupportFragmentManager().beginTransaction().add(R.id.container, new TabFragment())
            .commit();
    
        // Counts launches for the rate dialog, e.g. 0, 1, 2 and then 3, where it stays.
        if (app.getSettings().getRateMeCount() < RATE_ME_FINAL_COUNT)
            app.getSettings().setRateMeCount(app.getSettings().getRateMeCount() + 1);
    
        // Network callbacks only flow while the receiver is registered, between onResume and
        // onPause.
        networkChangeReciever.setNetworkChangedInterface(networkChangeInterface);
    
        // Runs once with the ids already stored. It returns early until both the push id and the
        // device id exist, and idsAvailable calls it again when they arrive.
        registerPushTokenFromPrefs();
        // The launch intent is handled last, once the helper and views exist. The check above has
        // already reset any alarm extras, so an alarm cannot start twice.
        handleIntent(getIntent());
    }
    
    /**
     * Creates the login clients; onActivityResult and loginWithGoogle use them later.
     */
    private void initSocialManagers() {
        callbackManager = CallbackManager.Factory.create();
        
        // The sign-in options ask for the email and for a server auth code for the configured web
        // app id, without forcing a refresh-token prompt.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
            GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestServerAuthCode(getResources().getString(R.string.google_web_app_id), false)
            .build();
        mTwitterAuthClient = new TwitterAuthClient();
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and reports failures it cannot resolve to onGoogleConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
            .enableAutoManage(this, onGoogleConnectionFailed)
            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .build();
    }
    
    @Override
    public void idsAvailable(String userId, String registrationId) {
        // Both ids are stored first, because registerPushTokenFromPrefs reads them back from
        // settings rather than taking them as parameters.
        app.getSettings().setOneSignalId(userId);
        app.getSettings().setPushToken(registrationId);
        registerPushTokenFromPrefs();
    }
    
    /**
     * Posts the device id, push token, push-library id and platform to the push registration
     * endpoint; any failure shows the same short toast.
     */
    public void registerPushTokenFromPrefs() {
        final String udid = app.getSettings().getDeviceId();
        // With push disabled the token is empty and getParams leaves it out; then only udid,
        // oneSignalId and platform are sent.
        final String token = (app.getSettings().getEnablePush()) ?
                             app.getSettings().getPushToken() :
                             "";
        final String oneSignalId = app.getSettings().getOneSignalId();
        // Nothing is sent until both the push-library id and the device id are known.
        if (TextUtils.isEmpty(oneSignalId) || TextUtils.isEmpty(udid)) {
            return;
        }
        
        StringRequest req = new StringRequest(Request.Method.POST, RLinks.getPushRegister(),
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Success means status "ok" with an empty data array. Any other status, or a
                    // non-empty array, falls through to the failure toast; a reply that is not
                    // valid JSON returns without a toast.
                    try {
                        JSONObject rootObject = new JSONObject(response);
                        String status = rootObject.getString("status");
                        
                        if (status.equals("ok")) {
                            JSONArray errors = rootObject.getJSONArray("data");
                            if (errors.length() == 0) {
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        return;
                    }
                    Toast.makeText(app, "Couldn't change settings.", Toast.LENGTH_SHORT).show();
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or server errors always show the toast; the message is logged only when
                // an error object is given.
                Toast.makeText(app, "Couldn't change settings.", Toast.LENGTH_SHORT).show();
                if (error != null) {
                    Log.e("KIM PushNotifsError", error.getMessage() + " ");
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("udid", udid);
                if (!TextUtils.isEmpty(token)) {
                    params.put("token", token);
                }
                
                params.put("oneSignalId", oneSignalId);
                params.put("platform", "android");
                return params;
            }
            
            
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ReqUtil.generateHeaders(MainActivity.this);
            }
        };
        // Tagged with the class name like the other requests here, so onPause and onDestroy cancel
        // it while it is still pending.
        req.setTag(this.getClass().getName());
        app.getRequestQueue().add(req);
    }
    
    
    /**
     * The dialog is created once and reused, and the shown flag is saved each time it opens.
     */
    public void showRateAppDialog() {
        if (rateAppDialog == null) {
            rateAppDialog = new RateDialog(this);
        }
        rateAppDialog.show();
        app.getSettings().setRateMeShown(true);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Starts the poll; its first fetch runs at once.
        startRefreshingChannels();
        // Same hand-back as returnFromBackground: after time in the background, the helper's
        // channel and list replace the activity's own.
        if (app.wasInBackground) {
            if (musicHelper != null && musicHelper.getChannelList() != null){
                musicHelper.stopForegroundPlay();
                currentRadioChannel = musicHelper.getCurrentRadioChannel();
                allChannelData = musicHelper.getChannelList();
            }
        }
        // Paired with startActivityTransitionTimer in onPause.
        app.stopActivityTransitionTimer();
        // Must stay paired with the unregister in onPause; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        registerReceiver(networkChangeReciever, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Without a network, the no-network screen opens on every resume.
        if (!Network.isNetworkAvailable(this)) {
            openNoNetwork();
        }
        // On resume the mobile data question is asked only when autoplay is on and data is being
        // used without permission.
        if (app.getSettings().getAutoPlayback() && shouldShowMobileDataAlert()) {
            showMobileDataDialog();
        }
    }
    
    /**
     * True when the device is on mobile data and the user has not allowed streaming over it.
     */
    private boolean shouldShowMobileDataAlert() {
        return Network.isUsingData(this) && !app.getSettings().getEnableMobile();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the poll also cancels every pending request tagged with this class, including
        // votes and the push registration.
        stopRefreshChannels();
        app.startActivityTransitionTimer();
        unregisterReceiver(networkChangeReciever);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent delivered to the running activity gets the same handling as the launch
        // intent.
        handleIntent(intent);
    }
    
    private boolean canHandleIntent(Intent intent) {
        boolean canHandle = false;
        
        if (intent != null) {
            String type = intent.getStringExtra(EXTRA_TYPE);
            int channelId = intent.getIntExtra(EXTRA_CHANNEL_ID, 0);
            String url = intent.getStringExtra(EXTRA_URL);
            int alarmChannelId = intent.getIntExtra(EXTRA_ALARM_CHANNEL_ID, 0);
            initialLoaded = alarmChannelId > 0;
            if (TextUtils.equals(type, "channel") && channelId > 0 ||
                TextUtils.equals(type, "webview") && !TextUtils.isEmpty(url) ||
                alarmChannelId > 0) { // alarm including channel id
                canHandle = true;
            }
        }
        
        return canHandle;
    }
    
    /**
     * Acts on the push or deep-link extras, then passes the intent to the alarm check.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            String type = intent.getStringExtra(EXTRA_TYPE);
            int channelId = intent.getIntExtra(EXTRA_CHANNEL_ID, 0);
            String url = intent.getStringExtra(EXTRA_URL);
            if (!TextUtils.isEmpty(type)) {
                switch (type) {
                    case "channel":
                        // A "channel" intent plays the channel and expands the panel, because the
                        // one-argument changeChannel passes play true and expand true.
                        if (channelId > 0) {
                            // At a cold start nothing is loaded yet: the cached list, as for alarms.
                            if (allChannelData == null) loadLatestChannels();
                            changeChannel(channelId);
                        }
                        break;
                    case "webview":
                        if (!TextUtils.isEmpty(url)) {
                            // Web links open with an empty title.
                            openWebActivity(url, "");
                        }
                        break;
                }
            }
            
            // The extras are reset after use, so handling the same intent object again does
            // nothing.
            if (intent.getExtras() != null) {
                intent.putExtra(EXTRA_TYPE, (String) null);
                intent.putExtra(EXTRA_CHANNEL_ID, 0);
                intent.putExtra(EXTRA_URL, (String) null);
            }
            
            // The alarm check runs for every intent, including those that carried a channel or a
            // web link.
            startPlayingAlarmChannelIfPossible(intent);
        }
    }
    
    /**
     * Selects and prepares the alarm's channel, and leaves it playing only when the alarm asks to
     * keep playing. Returns true only when a channel list was available to do this.
     */
    private boolean startPlayingAlarmChannelIfPossible(Intent intent) {
        if (intent != null && musicHelper != null) {
            // Missing extras read as 0 and false, so an intent without an alarm returns false.
            int channelId = intent.getIntExtra(EXTRA_ALARM_CHANNEL_ID, 0);
            boolean keepPlaying = intent.getBooleanExtra(EXTRA_ALARM_KEEP_PLAYING, false);
            
            // Both alarm extras are reset before acting. A second call with the same intent, such
            // as handleIntent's call after onCreate's, then sees channel 0 and does nothing.
            if (intent.getExtras() != null) {
                intent.putExtra(EXTRA_ALARM_CHANNEL_ID, 0);
                intent.putExtra(EXTRA_ALARM_KEEP_PLAYING, false);
            }
            
            if (channelId > 0) {
                // When no network data has arrived yet, the cached channel list from settings is
                // used.
                if (allChannelData == null) {
                    loadLatestChannels();
                }
                if (allChannelData != null) {
                    // initialLoaded is set before changeChannel so that loadChannel does not
                    // prepare the channel itself; the next lines do it with the alarm's
                    // keepPlaying flag.
                    initialLoaded = true;
                    // An alarm id that is not in the list selects the first channel: changeChannel
                    // leaves the position at -1, and loadChannel maps -1 to index 0.
                    changeChannel(channelId, false, false);
                    musicHelper.playMediaId(String.valueOf(currentRadioChannel.getId()), keepPlaying);
                    // When the alarm does not keep playing, playback is stopped explicitly after
                    // the hand-over.
                    if (!keepPlaying) {
                        musicHelper.stopPlayback();
                    }
                    return true;
                }
            }
        }
        return false;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        Log.d("Android Action", getIntent().getAction() + " ");
    
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the App's timers and cancels every pending request with this class's tag.
        app.stopTimers();
        app.getRequestQueue().cancelAll(this.getClass().getName());
        // Unregistered before the helper is released below.
        unregisterReceiver(screenBroadcast);
        if (musicHelper != null) {
            // The helper is destroyed and the field cleared, so the null-checked calls in this
            // class become no-ops.
            musicHelper.destroy(this);
            musicHelper = null;
        }
        OneSignal.idsAvailable(null); // release oneSignal's context
    }
    
    /**
     * Only the call from onCreate passes firstTime true and adds the window flags; later calls
     * from the panel callbacks and loadChannel change only the colour.
     */
    private void changeStatusBarColor(boolean firstTime, int color) {
        if (firstTime) {
            // draw the system bar background and clear FLAG_TRANSLUCENT_STATUS flag:
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        getWindow().setStatusBarColor(color);
    }
    
    
    /**
     * Builds the song list under the player: a single-column grid with a divider between rows,
     * whose button taps go to channelDataClickListener.
     */
    private void initChannelList() {
        rvChannelDataList = findViewById(R.id.rvChannelList);
        channelDataAdapter = new ChannelDataAdapter(this, app.getImageLoader(), channelDataClickListener,
            (musicHelper != null && musicHelper.isPlaying()));
    
        Divider divider = new Divider(getResources().getDimensionPixelSize(R.dimen.main_row_divider), ContextCompat.getColor(this, R.color.channel_divider_gray));
        rvChannelDataList.addItemDecoration(divider);
        rvChannelDataList.setAdapter(channelDataAdapter);
        rvChannelDataList.setLayoutManager(new GridLayoutManager(this, 1));
        // With no item animator, adapter updates redraw rows without change animations.
        rvChannelDataList.setItemAnimator(null);
    }
    
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("PlayServices", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
    
    private int PLAY_SERVICES_RESOLUTION_REQUEST = 3000;
    
    /**
     * A cancelled Timer cannot be used again, which is why startRefreshingChannels creates a new
     * one.
     */
    private void stopRefreshChannels() {
        mTimer.cancel();
        app.getRequestQueue().cancelAll(getClass().getName());
    }
    
    private void startRefreshingChannels() {
        if (mTimer != null)
            mTimer.cancel();
        mTimer = new Timer();
        
        // Delay 0 and period DATA_REFRESH_RATE: one request now, then one every 10 000 ms on the
        // Timer's background thread. Each run only queues a request.
        mTimer.scheduleAtFixedRate(new refreshChannelsTask(), 0, DATA_REFRESH_RATE);
    }
    
    public void setLocalMusicInterface(LocalMusicInterface localMusicInterface) {
        // Only one local-music listener is kept; a new call replaces the old one, and null stops
        // the notifications.
        this.localMusicInterface = localMusicInterface;
    }

    public void startPlayback() {
        // Does nothing once onDestroy has released the helper.
        if (musicHelper != null) {
            musicHelper.resumePlayer();
        }
    }
    
    public void stopPlayback() {
        if (musicHelper != null) {
            musicHelper.stopPlayback();
        }
    }
    
    public boolean isPlaying() {
        // Reports false when no helper exists.
        if (musicHelper != null) {
            return musicHelper.isPlaying();
        }
        return false;
    }
    
    public int getCurrentChannelid() {
        // Returns 0 when no channel is loaded yet.
        if (currentRadioChannel != null) {
            return currentRadioChannel.getId();
        }
        return 0;
    }
    
    /**
     * Looks up the panel and its two toolbars and wires the panel listener and the mini-player
     * button; it must run after setContentView.
     */
    private void initialize() {
        slidingPanel = findViewById(R.id.sliding_layout);
        slidingPanel.setPanelSlideListener(panelSlideListener);
        rlPlayerToolbar = findViewById(R.id.llPlayerView);
        rlChannelToolbar = findViewById(R.id.rlChannelToolbar);
        
        findViewById(R.id.ivPlayerStartButton).setOnClickListener(this);
    }
    
    /**
     * Becomes true once a channel has been handed to the player, either prepared or started. It
     * limits the automatic hand-over in onCreate and loadChannel to a single time.
     */
    private boolean initialLoaded = false;
    
    /**
     * Becomes true on the first successful network response. Until then loadChannel does not fill
     * the song list, even when a cached list is loaded.
     */
    private boolean succUpdatedChannels = false;
    
    /**
     * Cross-fades the two toolbars as the panel slides, and sets the status bar colour when the
     * panel settles.
     */
    private SlidingUpPanelLayout.PanelSlideListener panelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            
            // Offset 0 means fully collapsed and 1 fully expanded. In between both toolbars show:
            // at 0.25 the channel toolbar has alpha 0.25 and the player toolbar 0.75. At either
            // end the toolbar that is hidden is set to GONE.
            if (slideOffset == 0) {
                rlChannelToolbar.setVisibility(View.GONE);
            } else {
                rlChannelToolbar.setVisibility(View.VISIBLE);
            }
            
            if (slideOffset == 1) {
                rlPlayerToolbar.setVisibility(View.GONE);
            } else {
                rlPlayerToolbar.setVisibility(View.VISIBLE);
            }
            rlChannelToolbar.setAlpha(slideOffset);
            rlPlayerToolbar.setAlpha(1 - slideOffset);
        }
        
        @Override
        public void onPanelCollapsed(View panel) {
            Log.d("SlidinPanel", "onPanelCollapsed");
            // Collapsing restores the tab colour and scrolls the song list back to the top.
            changeStatusBarColor(false, ContextCompat.getColor(MainActivity.this, R.color.tabs_red));
            isPanelOpen = false;
            rvChannelDataList.scrollToPosition(0);
        }
        
        @Override
        public void onPanelExpanded(View panel) {
            Log.d("SlidinPanel", "onPanelExpanded");
            // The channel's colour is used only when it has one; otherwise the status bar keeps
            // its current colour.
            if (currentRadioChannel != null && !TextUtils.isEmpty(currentRadioChannel.getColor()))
                changeStatusBarColor(false, VisualUtil.parseRgbColor(currentRadioChannel.getColor()));
            isPanelOpen = true;
        }
        
        @Override
        public void onPanelAnchored(View panel) {
            Log.d("SlidinPanel", "onPanelAnchored");
        }
        
        @Override
        public void onPanelHidden(View panel) {
            Log.d("SlidinPanel", "onPanelHidden");
        }
    };
    
    // ===========================================================
    // Channel Data Listeners
    // ===========================================================
    
    
    public void setDataRecievedInterface(DataRecievedInterface dataRecievedInterface) {
        // Only one listener is kept. It gets the channel list after every poll: the fresh list on
        // success, the cached list on failure.
        this.dataRecievedInterface = dataRecievedInterface;
        
    }
    
    /**
     * Handles a successful channel-list poll.
     */
    private Response.Listener<String> listener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // Set first so that the loadChannel call at the end of this handler fills the song
            // list.
            succUpdatedChannels = true;
            
            /* --- DO NOT TOUCH ---*/
            boolean initialData = allChannelData == null;
            // initialData records, before the list is replaced, whether this is the first list.
            // refreshInitialChannel uses it to choose between the autoplay setting and the current
            // playing state.
            allChannelData = DataParser.parseChannels(response);
            // Only a non-empty parse is cached. An empty one shows an error and falls back to the
            // last cached response.
            if (allChannelData.size() > 0) {
                app.getSettings().setLatestChannels(response);
            } else {
                Toast.makeText(MainActivity.this, R.string.error_no_data, Toast.LENGTH_LONG).show();
                loadLatestChannels();
            }
            if (dataRecievedInterface != null)
                dataRecievedInterface.onChannelDataRecieved(allChannelData);
            refreshInitialChannel(initialData);
            /* --- ^^^^ NO TOUCH ^^^---*/
        }
    };
    
    /**
     * Routes the list's button taps by type. songId is a song id from the current channel's
     * now-playing data; the play and navigation types ignore it.
     */
    private ChannelDataClickListener channelDataClickListener = new ChannelDataClickListener() {
        @Override
        public void onClick(int type, int songId) {
            Log.d("ONCLICK", "TYPE: " + type + " SONGID: " + songId);
            switch (type) {
                case ChannelDataAdapter.CHANNEL_ITUNES: // iTunes
                    openItunes(songId);
                    break;
                case ChannelDataAdapter.CHANNEL_SPOTIFY: // Spotify
                    openSpotify(songId);
                    break;
                case ChannelDataAdapter.CHANNEL_INFO: // info
                    openInfo(songId);
                    break;
                case ChannelDataAdapter.CHANNEL_LYRICS: // lyrics
                    openLyrics(songId);
                    break;
                case ChannelDataAdapter.CHANNEL_COMMENTS: // comments
                    openComments(songId);
                    break;
                case ChannelDataAdapter.CHANNEL_SHARE: // share
                    openShare(songId);
                    break;
                case ChannelDataAdapter.CHANNEL_SONG_VOTE_UP: // thumb up
                    // The local record is flagged for sync before the request, with the opposite
                    // vote cleared. If the request fails, the flag stays, and the next vote of the
                    // same kind sends the song again. Without a local record, only this request
                    // carries the vote.
                    LocalSongInfo localSongInfoT = app.getDatabase().where(LocalSongInfo.class).equalTo("id", songId).findFirst();
                    if (localSongInfoT != null) {
                        app.getDatabase().beginTransaction();
                        localSongInfoT.setSyncRequired(true);
                        localSongInfoT.setThumbUp(true);
                        localSongInfoT.setThumbDown(false);
                        app.getDatabase().commitTransaction();
                    }
                    
                    voteSongThumbUp(songId);
                    break;
                case ChannelDataAdapter.CHANNEL_SONG_VOTE_DOWN: // thumb down
                    // Same as the up-vote case with the two flags swapped: down set, up cleared,
                    // sync required.
                    LocalSongInfo localSongInfoD = app.getDatabase().where(LocalSongInfo.class).equalTo("id", songId).findFirst();
                    if (localSongInfoD != null) {
                        app.getDatabase().beginTransaction();
                        localSongInfoD.setSyncRequired(true);
                        localSongInfoD.setThumbUp(false);
                        localSongInfoD.setThumbDown(true);
                        app.getDatabase().commitTransaction();
                    }
                    
                    voteSongThumbDown(songId);
                    break;
                case ChannelDataAdapter.CHANNEL_PLAY_STOP: // play / pause
                    // Toggles playback; nothing happens after the helper has been released.
                    if (musicHelper != null) {
                        if (musicHelper.isPlaying()) {
                            musicHelper.stopPlayback();
                        } else {
                            musicHelper.resumePlayer();
                        }
                    }
                    break;
                case ChannelDataAdapter.CHANNEL_PLAY_NEXT: // next channel
                    loadNextChannel();
                    break;
                case ChannelDataAdapter.CHANNEL_PLAY_PREV: // previous channel
                    loadPrevChannel();
                    break;
                case ChannelDataAdapter.CHANNEL_SONG_OPEN: // open song
                    openSongFragment(songId);
                    break;
            }
        }
    };
    
    // ===========================================================
    // Channel Data functions
    // ===========================================================
    
    private Runnable refreshChannelsListRunnable = new Runnable() {
        @Override
        public void run() {
            refreshChannelsList();
        }
    };
    
    /**
     * Queues a GET for the full channel list, with results going to listener or errorListener.
     * Caching is off, so every poll reaches the server.
     */
    private void refreshChannelsList() {
        StringRequest req = new StringRequest(Request.Method.GET, RLinks.getChannelAll(), listener, errorListener);
        req.setTag(this.getClass().getName());
        req.setShouldCache(false);
        app.getRequestQueue().add(req);
    }
    
    /**
     * Plays the channel and expands the panel.
     */
    public void changeChannel(int channelId) {
        changeChannel(channelId, true);
    }
    
    /**
     * Always plays; only the panel expansion is chosen by the caller.
     */
    public void changeChannel(int channelId, boolean expand) {
        changeChannel(channelId, true, expand);
    }
    
    /**
     * Finds the channel's index by id with a linear scan. An id that is not found leaves pos at
     * -1, which loadChannel turns into the first channel. Nothing happens while no list exists.
     */
    public void changeChannel(int channelId, boolean shouldPlay, boolean expand) {
        if (allChannelData == null) return;
        int pos = -1;
        
        for (int i = 0; i < allChannelData.size(); i++) {
            if (channelId == allChannelData.get(i).getId()) {
                pos = i;
                break;
            }
        }
        loadChannel(pos, shouldPlay, expand);
        // The panel expands after loading, so it opens on the new channel.
        if (expand)
            expandPanel();
    }
    
    /**
     * On a failed poll a message may appear, the cached list replaces the current one, and the
     * listener and player views are refreshed as they are on success.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            handleError(error);
            // initialData is read before the cached list is loaded, so the first-load decision
            // works as it does on success.
            boolean initialData = allChannelData == null;
            loadLatestChannels();
            if (dataRecievedInterface != null)
                dataRecievedInterface.onChannelDataRecieved(allChannelData);
            refreshInitialChannel(initialData);
        }
    };
    
    /**
     * Selects the last played channel again after each poll. If lastPlayed is 15 and that channel
     * sits at index 2, the call is loadChannel(2, ...); an id no longer listed gives -1 and so the
     * first channel.
     */
    private void refreshInitialChannel(boolean initialData) {
        if (allChannelData != null) {
            int index = -1;
            if (allChannelData != null) {
                for (int i = 0; i < allChannelData.size(); i++) {
                    if (app.getSettings().getLastPlayed() == allChannelData.get(i).getId()) {
                        index = i;
                        break;
                    }
                }
            }
            // For the first list, playback follows the autoplay setting; on later polls it follows
            // whether something is playing right now.
            if (initialData) {
                loadChannel(index, app.getSettings().getAutoPlayback(), false);
            } else {
                loadChannel(index, isPlaying(), false);
            }
        }
    }
    
    /**
     * True while another channel follows the loaded one; with 5 channels and position 4 it is
     * false.
     */
    private boolean canPlayNext() {
        return loadedChannelPos < (allChannelData.size() - 1);
    }
    
    /**
     * True for any position after the first.
     */
    private boolean canPlayPrev() {
        return loadedChannelPos > 0;
    }
    
    /**
     * Logs an open_station event with the next channel's id, then loads, plays and colours that
     * channel and expands the panel. At the end of the list nothing happens.
     */
    private void loadNextChannel() {
        if (canPlayNext()) {
            app.logEvent("open_station", "id", String.valueOf(allChannelData.get(loadedChannelPos + 1).getId()));
            loadChannel(loadedChannelPos + 1, true, true);
            expandPanel();
        }
    }
    
    /**
     * Same as loadNextChannel, moving to the previous position.
     */
    private void loadPrevChannel() {
        if (canPlayPrev()) {
            app.logEvent("open_station", "id", String.valueOf(allChannelData.get(loadedChannelPos - 1).getId()));
            loadChannel(loadedChannelPos - 1, true, true);
            expandPanel();
        }
    }
    
    /**
     * Makes the channel at channelPosition current; -1 means the first channel, and any other
     * value must be a valid index. It then fills the list, saves the selection, notifies the local
     * listener and updates the player and header views.
     */
    private void loadChannel(int channelPosition, boolean startPlayback, boolean changeStatusBarColor) {
        if (channelPosition == -1) {
            if (allChannelData == null || allChannelData.isEmpty()) return;
            currentRadioChannel = allChannelData.get(0);
            loadedChannelPos = 0;
        } else {
            currentRadioChannel = allChannelData.get(channelPosition);
            loadedChannelPos = channelPosition;
        }
        // The song list and its next/previous buttons are filled only after a successful network
        // update.
        if (succUpdatedChannels)
            channelDataAdapter.setSongsArray(currentRadioChannel.getNow_playing(), true, currentRadioChannel.getImage_default_url(),
                canPlayNext(), canPlayPrev());
        
        // Saved as last played, so refreshInitialChannel selects this channel again after every
        // poll.
        app.getSettings().setLastPlayed(allChannelData.get(loadedChannelPos).getId());
        
        if (localMusicInterface != null) {
            // The local listener hears about every channel load, including the ones that polls
            // repeat.
            localMusicInterface.onChannelChanged(allChannelData.get(loadedChannelPos).getId());
        }
        
        updatePlayerUi();
        updateChannelUi();
        
        Log.d("**", currentRadioChannel.getId() + " " + currentRadioChannel.getName());
        // With startPlayback false, the channel is still handed to the player once, without
        // starting it, the first time anything loads; a start hands it over too. initialLoaded
        // keeps later loads from doing this again.
        if (startPlayback && musicHelper != null) {
            musicHelper.startPlayback(currentRadioChannel);
            initialLoaded = true;
        } else {
            if (!initialLoaded && musicHelper != null) {
                musicHelper.playMediaId(String.valueOf(currentRadioChannel.getId()), false);
                initialLoaded = true;
            }
        }
        // changeStatusBarColor here is the parameter, not the method: when true, the status bar
        // takes the channel's colour.
        if (changeStatusBarColor) {
            changeStatusBarColor(false, VisualUtil.parseRgbColor(currentRadioChannel.getColor()));
        }
        
        // The mobile data question is asked only when this load starts playback.
        if (startPlayback && shouldShowMobileDataAlert()) {
            showMobileDataDialog();
        }
    }
    
    /**
     * Finds the song in the current channel's now-playing list and opens its link in an external
     * app. An unknown song or an empty link does nothing, and when no app can handle the link the
     * error is only logged.
     */
    public void openSpotify(int songId) {
        String spotify_url = null;
        SongMeta[] metas = currentRadioChannel.getNow_playing();
        for (int i = 0; i < metas.length; i++) {
            if (metas[i].getId() == songId) {
                spotify_url = metas[i].getSpotify_url();
                break;
            }
        }
        if (TextUtils.isEmpty(spotify_url)) {
            return;
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(spotify_url));
        try {
            startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same lookup and handling as openSpotify, using the song's other store link.
     */
    public void openItunes(int songId) {
        String itunes_url = null;
        SongMeta[] metas = currentRadioChannel.getNow_playing();
        for (int i = 0; i < metas.length; i++) {
            if (metas[i].getId() == songId) {
                itunes_url = metas[i].getItunes_url();
                break;
            }
        }
        if (TextUtils.isEmpty(itunes_url)) {
            return;
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(itunes_url));
        try {
            startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The dialog is created once and is not shown again while it is already visible.
     */
    public void showLoginDialog() {
        if (loginDialog == null) {
            loginDialog = new LoginDialog(this);
        }
        
        if (!loginDialog.isShowing())
            loginDialog.show();
    }
    
    
    /**
     * Sends this vote together with every up-vote still waiting for sync. ids[0] is songId and the
     * rest come from the flagged records, so two pending songs give a three-element array.
     */
    public void voteSongThumbUp(int songId) {
        //Send All local Sync songs up
        List<LocalSongInfo> songs = app.getDatabase().where(LocalSongInfo.class).equalTo("thumbUp", true).equalTo("syncRequired", true).findAll();
        String[] ids = new String[songs.size() + 1];
        ids[0] = String.valueOf(songId);
        for (int i = 0; i < songs.size(); i++) {
            ids[i + 1] = String.valueOf(songs.get(i).getId());
        }
        sendThumbsUp(ids);
    }
    
    /**
     * Same as voteSongThumbUp, for down-votes.
     */
    public void voteSongThumbDown(int songId) {
        //Send All local Sync songs down votes
        List<LocalSongInfo> songs = app.getDatabase().where(LocalSongInfo.class).equalTo("thumbDown", true).equalTo("syncRequired", true).findAll();
        String[] ids = new String[songs.size() + 1];
        ids[0] = String.valueOf(songId);
        for (int i = 0; i < songs.size(); i++) {
            ids[i + 1] = String.valueOf(songs.get(i).getId());
        }
        
        sendThumbsDown(ids);
    }
    
    /**
     * Posts the ids as indexed form fields plus env=app, along with the WebView's cookies; either
     * outcome redraws the song list.
     */
    private void sendThumbsDown(final String[] ids) {
        Log.d("Request", "sendingThumbsD");
        Log.d("VOteDownArray", Arrays.toString(ids));
        StringRequest req = new StringRequest(Request.Method.POST, RLinks.getVoteDown(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("VoteDown", response);
                parseThumbsDownResponse(response);
                updateChannelAdapter();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error);
                updateChannelAdapter();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // With ids {"7","3"} the form holds ids[0]=7, ids[1]=3 and env=app.
                for (int i = 0; i < ids.length; i++) {
                    params.put("ids[" + i + "]", ids[i]);
                }
                params.put("env", "app");
                Log.d("VoteDOwnParams", params.toString());
                return params;
            }
            
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The cookies come from the WebView cookie store for the portal site, so the vote
                // carries whatever session that store holds.
                headers.put("Cookie", CookieManager.getInstance().getCookie("https://www.station-portal.example"));
                headers.put("User-Agent", ReqUtil.getUserAgent(MainActivity.this));
                Log.d("VoteDownHeaders", headers.keySet().toString());
                return headers;
            }
        };
        // Five-second timeout, with the library's default retry count and backoff multiplier.
        this.setRetryPolicy(req, 5);
        req.setTag(this.getClass().getName());
        app.getRequestQueue().add(req);
    }
    
    /**
     * Redraws all rows; does nothing before initChannelList has created the adapter.
     */
    private void updateChannelAdapter() {
        if (channelDataAdapter != null) {
            channelDataAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * The timeout is given in seconds and converted, so 5 becomes 5000 ms.
     */
    public static void setRetryPolicy(StringRequest req, int seconds) {
        req.setRetryPolicy(new DefaultRetryPolicy(seconds * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }
    
    /**
     * Tells the Volley errors apart by comparing toString with the class name. This matches only
     * when the error has no message, since Throwable.toString appends ": message" when one exists.
     */
    public void handleError(VolleyError error) {
        if (error != null) {
            Log.d("Connection", error.getMessage() + " " + error.toString());
            // An auth failure while a user is logged in logs them out, sends the push registration
            // again and reports the expired session; a timeout shows a hint, and other errors are
            // only logged.
            if (error.toString().equals("com.android.volley.AuthFailureError") && app.getLoginManager().user.isLogged()) {
                app.getLoginManager().logoutUser();
                registerPushTokenFromPrefs();
                Toast.makeText(this, getString(R.string.session_expired), Toast.LENGTH_SHORT).show();
            } else if (error.toString().equals("com.android.volley.TimeoutError")) {
                Toast.makeText(this, "Network timeout, check connection", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Fetches the user profile and passes it to the login manager; each parsed vote response
     * triggers it.
     */
    public void sendUserProfile() {
        Log.d("Request", "sendingUserProfile");
        StringRequest req = new StringRequest(Request.Method.GET, RLinks.getUserProfile(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("USerPRofile", response);
                app.getLoginManager().parseProfileResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error);
            }
        }) {
            
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ReqUtil.generateHeaders(MainActivity.this);
            }
        };
        this.setRetryPolicy(req, 5);
        req.setTag(this.getClass().getName());
        app.getRequestQueue().add(req);
    }
    
    /**
     * Up-vote counterpart of sendThumbsDown, with the same form fields, headers, timeout and tag.
     */
    private void sendThumbsUp(final String[] ids) {
        Log.d("Request", "sendingThumbsUp");
        Log.d("VOteUPArray", Arrays.toString(ids));
        StringRequest req = new StringRequest(Request.Method.POST, RLinks.getVoteUp(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("VoteUp", response);
                parseThumbsUpResponse(response);
                updateChannelAdapter();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleError(error);
                updateChannelAdapter();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                for (int i = 0; i < ids.length; i++) {
                    params.put("ids[" + i + "]", ids[i]);
                }
                params.put("env", "app");
                Log.d("VoteUpParams", params.toString());
                return params;
            }
            
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Cookie", CookieManager.getInstance().getCookie("https://www.station-portal.example"));
                headers.put("User-Agent", ReqUtil.getUserAgent(MainActivity.this));
                Log.d("VoteUpHeaders", headers.keySet().toString());
                return headers;
            }
        };
        this.setRetryPolicy(req, 5);
        req.setTag(this.getClass().getName());
        app.getRequestQueue().add(req);
    }
    
    /**
     * Confirms down-votes: within one transaction, every id the server returns has its sync flag
     * and up-vote cleared.
     */
    private void parseThumbsDownResponse(String response) {
        try {
            // The transaction opens before parsing, so every path must end it: commit on status
            // ok, cancel on any other status or on invalid JSON.
            app.getDatabase().beginTransaction();
            JSONObject rootObject = new JSONObject(response);
            String status = rootObject.getString("status");
            if (status.equals("ok")) {
                JSONArray array = rootObject.getJSONObject("data").getJSONArray("songIds");
                for (int i = 0; i < array.length(); i++) {
                    int id = (int) array.get(i);
                    LocalSongInfo infoT = app.getDatabase().where(LocalSongInfo.class).equalTo("id", id).findFirst();
                    // Ids with no local record are skipped.
                    if (infoT != null) {
                        infoT.setSyncRequired(false);
                        infoT.setThumbUp(false);
                        app.getDatabase().copyToRealmOrUpdate(infoT);
                    }
                }
                app.getDatabase().commitTransaction();
            } else {
                app.getDatabase().cancelTransaction();
            }
            // The profile is fetched again after any parsed reply, ok or not; a JSON error skips
            // it.
            sendUserProfile();
        } catch (JSONException e) {
            app.getDatabase().cancelTransaction();
            e.printStackTrace();
        }
    }
    
    /**
     * Confirms up-votes. Unlike the down path, an id with no local record gets a new record marked
     * up and synced.
     */
    private void parseThumbsUpResponse(String response) {
        try {
            app.getDatabase().beginTransaction();
            JSONObject rootObject = new JSONObject(response);
            String status = rootObject.getString("status");
            if (status.equals("ok")) {
                JSONArray array = rootObject.getJSONObject("data").getJSONArray("songIds");
                for (int i = 0; i < array.length(); i++) {
                    int id = (int) array.get(i);
                    LocalSongInfo infoT = app.getDatabase().where(LocalSongInfo.class).equalTo("id", id).findFirst();
                    if (infoT != null) {
                        infoT.setThumbUp(true);
                        infoT.setSyncRequired(false);
                    } else {
                        infoT = new LocalSongInfo();
                        infoT.setId(id);
                        infoT.setThumbUp(true);
                        infoT.setSyncRequired(false);
                    }
                    // copyToRealmOrUpdate stores new records and updates existing ones by their
                    // id.
                    app.getDatabase().copyToRealmOrUpdate(infoT);
                }
                app.getDatabase().commitTransaction();
            } else {
                app.getDatabase().cancelTransaction();
            }
            sendUserProfile();
        } catch (JSONException e) {
            app.getDatabase().cancelTransaction();
            e.printStackTrace();
        }
    }
    
    public void goBack() {
        goBack(false);
    }
    
    public void goBack(boolean freezePanel) {
        // The panel flag is stored before popping. popBackStack throws IllegalStateException once
        // state is saved, and the pop is then dropped without notice.
        this.freezePanel = freezePanel;
        try {
            getSupportFragmentManager().popBackStack();
        } catch (IllegalStateException ex) {
        }
    }
    
    /**
     * Replaces the container content with the fragment, adds a back-stack entry and uses fades for
     * enter, exit and their reverse on back. A commit after state is saved throws and is only
     * logged, so the fragment does not open.
     */
    private void openFragment(Fragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        
        final FragmentTransaction ft = manager.beginTransaction();
        
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
            android.R.anim.fade_in, android.R.anim.fade_out);
        ft.replace(R.id.container, fragment);
        ft.addToBackStack(null);
        try {
            ft.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
    
    public void openSocialFragment() {
        openFragment(new SocialProfilesFragment());
    }
    
    private void openIntroFragment() {
        openFragment(new IntroFragment());
    }
    
    /**
     * Passes the song id under "id" and collapses the panel first, so the panel does not cover the
     * new fragment.
     */
    public void openSongFragment(int songId) {
        Fragment fragment = new SongFragment();
        Bundle args = new Bundle();
        args.putInt("id", songId);
        fragment.setArguments(args);
        collapsePanel();
        openFragment(fragment);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result goes to the two social login clients before this activity checks its own
        // request codes.
        mTwitterAuthClient.onActivityResult(requestCode, resultCode, intent);
        callbackManager.onActivityResult(requestCode, resultCode, intent);
        Log.d("onResult", "called reqCode" + requestCode + " resultCode OK: " + (resultCode == RESULT_OK));
        switch (requestCode) {
            case RC_SIGN_IN:
                // Result of the sign-in screen started by loginWithGoogle.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
                app.getLoginManager().handleGoogleSignInResult(result);
                break;
            case DRAuthorize.draugiem_login:
                // This login's data is read only on RESULT_OK; a cancelled login is ignored.
                if (resultCode == RESULT_OK) {
                    String retValue = intent.getExtras().getString(DRAuthorize.RESULT_DATA);
                    app.getLoginManager().saveDRData(retValue);
                }
                break;
        }
        
    }

    /**
     * Builds a share from the song's text, picture and page link. The picture falls back to the
     * channel's default image, and without share text nothing is shared.
     */
    public void openShare(int songId) {
        String text = null, pic = null, songUrl = null;
        SongMeta[] metas = currentRadioChannel.getNow_playing();
        for (int i = 0; i < metas.length; i++) {
            if (metas[i].getId() == songId) {
                text = metas[i].getShare_text();
                pic = metas[i].getSong_image_url();
                songUrl = metas[i].getSong_url();
                break;
            }
        }
        if (TextUtils.isEmpty(pic)) {
            pic = currentRadioChannel.getImage_default_url();
        }
        if (TextUtils.isEmpty(text)) {
            return;
        }
        openShareActivity(text, pic, songUrl);
    }
    
    public void openShareActivity(String shareText, String picUrl, String songUrl) {
        Intent intent = new Intent(MainActivity.this, ShareActivity.class);
        intent.putExtra("share_text", shareText);
        intent.putExtra("pic_url", picUrl);
        intent.putExtra("song_url", songUrl);
        startActivity(intent);
    }
    
    /**
     * Opens the artist page in the in-app browser under the info title; nothing happens without a
     * link.
     */
    public void openInfo(int songId) {
        String url = null;
        SongMeta[] metas = currentRadioChannel.getNow_playing();
        for (int i = 0; i < metas.length; i++) {
            if (metas[i].getId() == songId) {
                url = metas[i].getArtist_url();
                break;
            }
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        openWebActivity(url, getString(R.string.title_info));
    }
    
    /**
     * Opens the song page under the lyrics title and passes the current channel id along.
     */
    public void openLyrics(int songId) {
        String url = null;
        SongMeta[] metas = currentRadioChannel.getNow_playing();
        for (int i = 0; i < metas.length; i++) {
            if (metas[i].getId() == songId) {
                url = metas[i].getSong_url();
                break;
            }
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        openWebActivity(url, getString(R.string.title_lyrics), currentRadioChannel.getId());
    }
    
    /**
     * Opens the comments page; nothing happens without a link.
     */
    public void openComments(int songId) {
        String url = null;
        SongMeta[] metas = currentRadioChannel.getNow_playing();
        for (int i = 0; i < metas.length; i++) {
            if (metas[i].getId() == songId) {
                url = metas[i].getComments_url();
                break;
            }
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        openWebActivity(url, getString(R.string.title_comments));
    }
    
    public void openWebActivity(String url, String title) {
        // Channel id -1 marks a page that is not tied to a channel.
        openWebActivity(url, title, -1);
    }
    
    private void openWebActivity(String url, String title, int id) {
        Intent intent = new Intent(MainActivity.this, WebActivity.class);
        intent.putExtra("web_url", url);
        intent.putExtra("title", title);
        intent.putExtra("channel_id", id);
        startActivity(intent);
    }
    
    /**
     * Shows the channel's header logo and paints the channel toolbar in its colour.
     */
    private void updateChannelUi() {
        ImageView logo = findViewById(R.id.ivChannelLogo);
        app.getImageLoader().displayImage(currentRadioChannel.getImage_app_header_url(), logo);
        rlChannelToolbar.setBackgroundColor(VisualUtil.parseRgbColor(currentRadioChannel.getColor()));
    }
    
    /**
     * Fills the mini player from the newest now-playing entry and sets the play or pause icon from
     * the helper's state.
     */
    private void updatePlayerUi() {
        TextView artist = findViewById(R.id.tvPlayerArtist);
        artist.setText(getChannelNPArtist());
        
        TextView title = findViewById(R.id.tvPlayerTitle);
        title.setText(getChannelNPTitle());
        
        // Image fallback order: the song image, then the channel default, then the bundled
        // placeholder.
        String imageUrl = getChannelNPSongImage();
        if (TextUtils.isEmpty(imageUrl)) {
            imageUrl = (TextUtils.isEmpty(currentRadioChannel.getImage_default_url())) ?
                       null :
                       currentRadioChannel.getImage_default_url();
        }
        
        if (imageUrl != null) {
            app.getImageLoader().displayImage(imageUrl, (ImageView) findViewById(R.id.ivPlayerSmallImage));
        } else {
            ((ImageView) findViewById(R.id.ivPlayerSmallImage)).setImageResource(R.drawable.img_song_placeholder_small);
        }
        
        if (musicHelper != null && musicHelper.isPlaying()) {
            ((ImageView) findViewById(R.id.ivPlayerStartButton)).setImageResource(R.drawable.player_icon_pause);
        } else {
            ((ImageView) findViewById(R.id.ivPlayerStartButton)).setImageResource(R.drawable.player_icon_play);
        }
        
    }
    
    /**
     * The last now-playing entry counts as the current song; with three entries, index 2 is read.
     * The artist and title getters below do the same.
     */
    private String getChannelNPSongImage() {
        return currentRadioChannel.getNow_playing()[currentRadioChannel.getNow_playing().length - 1].getSong_image_url();
    }
    
    public String getChannelNPArtist() {
        return currentRadioChannel.getNow_playing()[currentRadioChannel.getNow_playing().length - 1].getSong_artist();
    }
    
    public String getChannelNPTitle() {
        return currentRadioChannel.getNow_playing()[currentRadioChannel.getNow_playing().length - 1].getSong_name();
    }
    
    /**
     * Replaces the list with the last non-empty response that listener cached, parsed again.
     */
    public void loadLatestChannels() {
        allChannelData = DataParser.parseChannels(app.getSettings().getLatestChannels());
    }
    
    private void togglePanel() {
        if (slidingPanel != null) {
            if (slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            } else {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        }
    }
    
    public void expandPanel() {
        Log.d("Panel", "expand");
        if (slidingPanel != null)
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }
    
    private void collapsePanel() {
        Log.d("Panel", "collapse");
        if (slidingPanel != null)
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }
    
    public void hidePanel() {
        Log.d("Panel", "hide");
        if (slidingPanel != null)
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
    }
    
    /**
     * Only a hidden panel is brought back, in the collapsed state; a visible panel stays as it is.
     */
    public void showPanel() {
        Log.d("Panel", "show");
        if (slidingPanel != null && slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN)
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }
    
    @Override
    public void onBackPressed() {
        // Back first collapses an open panel. When no fragment sits above the tabs and music is
        // playing, the task moves to the background instead, so the activity is not finished and
        // the helper is not released in onDestroy.
        if (slidingPanel != null &&
            (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED ||
             slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else if (this.getSupportFragmentManager().getBackStackEntryCount() == 0 &&
                   musicHelper != null && musicHelper.isPlaying()) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
    
    
    @Override
    public void onChannelChanged(int channelId) {
    
    }
    
    @Override
    public void onMusicStopped() {
        // Reached from the playback observer for every state that is neither playing nor
        // buffering.
        this.updatePlayIcons(false);
        channelDataAdapter.setIsPlaying(false);
        if (localMusicInterface != null) {
            if (currentRadioChannel != null)
                localMusicInterface.onMusicStopped(currentRadioChannel.getId());
        }
    }
    
    @Override
    public void onMusicStarted() {
        // Audio focus is requested on every start with this activity as listener, so later focus
        // changes reach onAudioFocusChange.
        am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        this.updatePlayIcons(true);
        channelDataAdapter.setIsPlaying(true);
        if (localMusicInterface != null) {
            if (currentRadioChannel != null)
                localMusicInterface.onMusicStarted(currentRadioChannel.getId());
        }
    }
    
    @Override
    public void onMusicBuffering() {
        // Buffering only updates the adapter and the listener; the play icon keeps its previous
        // state.
        channelDataAdapter.setIsBuffering(true);
        if (localMusicInterface != null) {
            localMusicInterface.onMusicBuffering();
        }
    }
    
    private void updatePlayIcons(boolean isPlaying) {
        if (isPlaying) {
            ((ImageView) findViewById(R.id.ivPlayerStartButton)).setImageResource(R.drawable.player_icon_pause);
        } else {
            ((ImageView) findViewById(R.id.ivPlayerStartButton)).setImageResource(R.drawable.player_icon_play);
        }
    }
    
    /**
     * Timer task for the poll; it runs on the Timer's thread and only queues a request.
     */
    private class refreshChannelsTask extends TimerTask {
        @Override
        public void run() {
            refreshChannelsList();
        }
    }
    
    @Override
    public void onClick(View v) {
        // The mini-player button toggles playback.
        if (v.getId() == R.id.ivPlayerStartButton) {
            if (musicHelper.isPlaying()) {
                musicHelper.stopPlayback();
            } else {
                musicHelper.resumePlayer();
            }
        }
    }
    
    public void openAllFavSongsFragment() {
        openFragment(new AllFavSongsFragment());
    }
    
    public void openSettingsFragment() {
        openFragment(new SettingsFragment());
    }
    
    // ===========================================================
    // Audio Focus handling
    // ===========================================================
    
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d("Audio", "focus change detected");
        switch (focusChange) {
            //Lost audio focus, but WILL be gaining focus back shortly
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d("Audio", "AUDIOFOCUS_LOSS_TRANSIENT");
                if (musicHelper != null) {
                    // Records whether music was playing, so the later gain resumes only in that
                    // case.
                    musicHelper.setShouldResumeOnGainFocus(musicHelper.isPlaying());
                    // In the background, the helper leaves foreground mode and the activity takes
                    // back its channel and list before playback stops.
                    if (app.wasInBackground) {
                        musicHelper.stopForegroundPlay();
                        currentRadioChannel = musicHelper.getCurrentRadioChannel();
                        allChannelData = musicHelper.getChannelList();
                    }
                    musicHelper.stopPlayback();
                }
                break;
            //Lost audio focus, probably a "short lived duration" app took it
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d("Audio", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
            //Gained back audio focus. Resume if playback was interrupted by a transient loss
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d("Audio", "AUDIOFOCUS_GAIN");
                // Resumes only after a transient loss that interrupted playback, and restores
                // foreground mode when in the background. The flag is then cleared, so a single
                // loss leads to at most one resume.
                if (musicHelper != null && musicHelper.shouldResumeOnGainFocus()) {
                    musicHelper.resumePlayer();
                    if (app.wasInBackground) {
                        musicHelper.startForegroundPlay(currentRadioChannel, allChannelData, loadedChannelPos);
                    }
                    musicHelper.setShouldResumeOnGainFocus(false);
                }
                break;
            //Lost audio focus, STOP PLAYBACK
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d("Audio", "AUDIOFOCUS_LOSS");
                // A permanent loss stops playback without setting the resume flag, so a later gain
                // does not restart it.
                if (musicHelper != null) {
                    if (app.wasInBackground) {
                        musicHelper.stopForegroundPlay();
                        currentRadioChannel = musicHelper.getCurrentRadioChannel();
                        allChannelData = musicHelper.getChannelList();
                    }
                    musicHelper.stopPlayback();
                }
                
                break;
            default:
                Log.d("Audio", "other");
                break;
        }
    }
    
    public void openRegisterFragment(int type) {
        RegisterFragment fragment = new RegisterFragment();
        Bundle args = new Bundle();
        // The fragment reads the type under the key "TYPE".
        args.putInt("TYPE", type);
        fragment.setArguments(args);
        openFragment(fragment);
    }
    
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard for the window that holds the fragment container.
        imm.hideSoftInputFromWindow(findViewById(R.id.container).getWindowToken(), 0);
    }
    
    public void loginWithGoogle() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        // The result returns to onActivityResult under RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }
    
    private void openNoNetwork() {
        startActivity(new Intent(MainActivity.this, NoNetworkActivity.class));
    }
    
    private NetworkChangeReciever.NetworkChangedInterface networkChangeInterface = new NetworkChangeReciever.NetworkChangedInterface() {
        @Override
        public void onConnected(boolean isWiFi, boolean isMobile) {
            // On reconnect over mobile data, the question is asked only while playing and only if
            // mobile data is not yet allowed.
            if (isMobile && !app.getSettings().getEnableMobile() && musicHelper != null && musicHelper.isPlaying()) {
                showMobileDataDialog();
            }
        }
        
        @Override
        public void onConnectionLost() {
            // A lost connection opens the no-network screen.
            openNoNetwork();
        }
    };
    
    /**
     * The dialog is built once and reused, and a call while it is showing does nothing. Allow
     * saves the permission and resumes playback; cancel stops playback.
     */
    private void showMobileDataDialog() {
        if (dataDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.data_dialog_title));
            builder.setMessage(getString(R.string.data_dialog_message));
            
            builder.setPositiveButton(getString(R.string.data_dialog_allow), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    app.getSettings().setEnableMobile(true);
                    dialog.dismiss();
                    startPlayback();
                }
            });
            
            builder.setNegativeButton(getString(R.string.data_dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    stopPlayback();
                }
            });
            dataDialog = builder.create();
            dataDialog.show();
        } else {
            if (!dataDialog.isShowing()) {
                dataDialog.show();
            }
        }
    }
    
    private void deleteAlarms() {
        Realm database = app.getDatabase();
        RealmResults<Alarm> localAlarms = database.where(Alarm.class).findAll();
        if (localAlarms == null) {
            return;
        }
        
        database.beginTransaction();
        for (Alarm localAlarm : localAlarms) {
            AlarmClockManager.cancelAlarm(this, localAlarm, true);
            RealmList<RealmInt> alarmDays = localAlarm.getDays();
            if (alarmDays != null) {
                for (int i = alarmDays.size() - 1; i >= 0; i--) { // delete from the end, since deleting an object removes it from the list
                    RealmInt day = alarmDays.get(i);
                    if (day != null) {
                        day.deleteFromRealm();
                    }
                }
            }
            localAlarm.deleteFromRealm();
        }
        database.commitTransaction();
    }
    
    private final BroadcastReceiver screenBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both screen events call the same helper method.
            switch (action) {
                case Intent.ACTION_SCREEN_OFF:
                case Intent.ACTION_SCREEN_ON:
                    musicHelper.changeScreenState();
                    break;
            }
        }
    };
}
