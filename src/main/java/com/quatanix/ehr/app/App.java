package com.quatanix.ehr.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quatanix.ehr.R;
import com.quatanix.ehr.custom.PersistentCookieStore;
import com.quatanix.ehr.database.Migration;
import com.quatanix.ehr.service.login.LoginManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.onesignal.OneSignal;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class that represents base {@link android.app.Application} class. All the necessary instances are getting
 * loaded in {@link App#onCreate()} method.
 * Also class contains {@link App#sendScreen(String)} method, which sends user current state across
 * screens in the application, so {@link App#sendScreen(String)} refer to {@link GoogleAnalytics}.
 *
 * @see android.app.Application
 * @see Realm
 * @see GoogleAnalytics
 */
public class App extends MultiDexApplication {

    public static final String DEFAULT_CHANNEL = "default";
    private static String TWITTER_KEY;
    private static String TWITTER_SECRET;
    public volatile boolean wasInBackground = true;
    /**
     * How long the app waits after an activity stops before treating the app as backgrounded; a
     * new activity that starts within this time stops the timer first.
     */
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;
    private RequestQueue requestQueue; //RequestQueue instance
    private ImageLoader imageLoader; //ImageLoader instance
    private Settings settings; //Settings instance
    private Realm realm; //Realm database instance
    private UserPreferences userPreferences; //UserPreferences instance
    private LoginManager loginManager;
    private CookieManager cookieManager; //Application CookieManager
    private Tracker tracker; //Tracker that we have gotten from GoogleAnalytics object
    private PersistentCookieStore persistentCookieStore;
    private AppStateListener appStateListener;
    private TimerTask mActivityTransitionTimerTask;
    private Timer mActivityTransitionTimer;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext, before onCreate, so classes in secondary dex files can
        // load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        TWITTER_KEY = getResources().getString(R.string.twitter_key);
        TWITTER_SECRET = getResources().getString(R.string.twitter_secret);
        TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);
        TwitterCore.initialize(authConfig);
        persistentCookieStore = new PersistentCookieStore(this);
        //Initializing application cookie manager
        cookieManager = new CookieManager(persistentCookieStore, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        // Set as the process-wide default so HttpURLConnection-based requests share the persisted
        // cookies.
        CookieHandler.setDefault(cookieManager);

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true) //Enable in-memory caching
                .cacheOnDisk(true) //Enable disk caching
                .displayer(new FadeInBitmapDisplayer(0)) //Enable fade-in for image displayer
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions) //Allows using default options
                .threadPoolSize(2) //Thread pool size of task executors
                .build(); //Build config
        //Init Realm database
        Realm.init(this);
        // Schema version 4 with deleteRealmIfMigrationNeeded: if migration cannot be applied the
        // stored data is dropped instead of crashing.
        RealmConfiguration realmConfig = new RealmConfiguration.Builder()
                .name("default.realm")
                .migration(new Migration())
                .deleteRealmIfMigrationNeeded()
                .schemaVersion(4)
                .build();
        Realm.setDefaultConfiguration(realmConfig);
        // Opened once on the main thread; Realm instances are thread-confined, so this one must
        // only be used on that thread.
        realm = Realm.getInstance(realmConfig);
        //Creating notification channels (push, alarm and default)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            CharSequence name = getString(R.string.notification_channel_name_push);
            String description = getString(R.string.notification_channel_description_push);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // This id must match the one NotificationService posts to.
            NotificationChannel pushChannel = new NotificationChannel("notif_channel_push", name, importance);
            pushChannel.setDescription(description);
            // Configure the notification channel.
            pushChannel.enableLights(false);
            pushChannel.setLightColor(Color.RED);
            pushChannel.enableVibration(false);


            CharSequence alarmName = getString(R.string.notification_channel_name_alarm);
            String alarmDescription = getString(R.string.notification_channel_description_alarm);
            int alarmImportance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel alarmChannel = new NotificationChannel("notif_channel_alarm", alarmName, alarmImportance);
            alarmChannel.setDescription(alarmDescription);
            // Configure the notification channel.
            alarmChannel.enableLights(true);
            alarmChannel.setLightColor(Color.BLUE);
            alarmChannel.enableVibration(false);

            NotificationChannel defaultChannel = new NotificationChannel(DEFAULT_CHANNEL, "Default channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            defaultChannel.setLightColor(Color.GREEN);
            // The default channel plays no sound.
            defaultChannel.setSound(null, null);
            defaultChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(pushChannel);
                notificationManager.createNotificationChannel(alarmChannel);
                notificationManager.createNotificationChannel(defaultChannel);
            }
        }
        // Realm and cookieManager must be ready before this point since LoginManager and
        // UserPreferences receive them.
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        settings = new Settings(getApplicationContext());
        loginManager = new LoginManager(realm, getApplicationContext(), requestQueue, cookieManager);
        userPreferences = new UserPreferences(realm, getApplicationContext());
        //OneSignal initialization
        OneSignal.startInit(this)
                .disableGmsMissingPrompt(true)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .init();
        OneSignal.sendTag("flavour", "khr".toUpperCase());
        //Google adwords module
        if (TextUtils.equals("khr", "ehr")) {
            AdWordsConversionReporter.reportWithConversionId(this, "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", "0", false);
        }
        logEvent("open_app");
    }

    public void setAppStateListener(AppStateListener appStateListener) {
        this.appStateListener = appStateListener;
    }

    /**
     * Starting timer that listens activating transition of application from in-focus state to in-background state
     */
    public void startActivityTransitionTimer() {
        Log.d("AppState", "timerStarted");
        // Each call makes a new Timer; a matching stopActivityTransitionTimer call cancels the
        // previous one.
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                Log.d("AppState", "wentInBackground");
                // Runs on the Timer thread, not the main thread, so the listener is called off the
                // UI thread.
                wasInBackground = true;
                if (appStateListener != null) {
                    appStateListener.wentInBackground();
                }
            }
        };
        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Stopping timer that listens activating transition of application from in-focus state to in-background state
     */
    public void stopActivityTransitionTimer() {
        Log.d("AppState", "timerStopped");
        stopTimers();
        // Clears the flag and notifies the listener on every call, even if the timer never fired.
        wasInBackground = false;
        if (appStateListener != null) {
            appStateListener.returnFromBackground();
        }
    }

    public void stopTimers() {
        if (this.mActivityTransitionTimerTask != null) {
            // Cancelling the task and the timer is safe to repeat; a cancelled Timer cannot be
            // reused, which is why start makes a new one.
            this.mActivityTransitionTimerTask.cancel();
        }
        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }
    }

    /**
     * Method for getting {@link RequestQueue} instance
     *
     * @return {@link App#requestQueue}
     */
    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Method for getting {@link ImageLoader} instance
     *
     * @return {@link App#imageLoader}
     */
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Method for getting {@link Settings}
     *
     * @return {@link App#settings}
     */
    public Settings getSettings() {
        return settings;
    }

    /**
     * Method for getting {@link Realm}
     *
     * @return {@link App#realm}
     */
    public Realm getDatabase() {
        return realm;
    }

    public UserPreferences getUserPreferences() {
        return userPreferences;
    }

    public LoginManager getLoginManager() {
        return loginManager;
    }

    public CookieManager getCookieManager() {
        return cookieManager;
    }


    /**
     * Method for getting {@link Tracker}
     *
     * @return {@link App#tracker}
     */
    private Tracker getTracker() {
        // Created lazily on first use and then reused.
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker("YOUR_TRACKING_ID");
        }
        return tracker;
    }

    /**
     * Method that sets current screen for user (refer to {@link GoogleAnalytics} for reason why this
     * method is essential)
     *
     * @param screenValue Key of the screen
     */
    public void sendScreen(String screenValue) {
        HitBuilders.ScreenViewBuilder viewBuilder = new HitBuilders.ScreenViewBuilder();
        getTracker().setScreenName(screenValue);
        send(viewBuilder.build());
    }

    /**
     * Method for sending event
     *
     * @param hitBuilderMap Map object
     */
    private void send(Map<String, String> hitBuilderMap) {
        // Compares two equal fixed strings, so no hit is ever sent to the tracker.
        if (!TextUtils.equals("khr", "khr")) {
            getTracker().send(hitBuilderMap);
        }
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public void logEvent(String name) {
        getFirebaseAnalytics().logEvent(name, null);
    }

    public void logEvent(String name, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        getFirebaseAnalytics().logEvent(name, bundle);
    }

    public interface AppStateListener {
        void wentInBackground();

        void returnFromBackground();
    }
}
