package com.quatanix.ehr;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.media.MediaBrowserServiceCompat;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.quatanix.ehr.common.MusicServiceConnection;
import com.quatanix.ehr.constants.RLinks;
import com.quatanix.ehr.media.MusicService;
import com.quatanix.ehr.objects.RadioChannel;
import com.quatanix.ehr.util.DataParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import server.ApiServer;

/**
 * The host's part that Robolectric leaves to its caller, as a device's system does it: binding
 * media.MusicService for the app's media browser, playing the channels' streams (the audio device),
 * pointing RLinks' setting at the API server stand-in, a display whose frames come as time passes
 * (so the app's endless animations don't hold up the looper), and carrying media session commands and
 * metadata between the app's controller and the service's session (a device's media session
 * service does that between processes). Tests and the start use it with
 * {@code @Config(shadows = {Host.Session.class, Host.Controller.class, Host.Controls.class})}.
 */
public final class Host {

    /**
     * Every session and controller made since the last bindMusicService. The shadows pair them by
     * session token.
     */
    private static final List<MediaSession> sessions = new ArrayList<>();
    private static final List<MediaController> controllers = new ArrayList<>();

    private Host() {
    }

    /**
     * Starts the API server stand-in with the given data, points RLinks at it and lets the audio
     * device play each channel's stream (buffering for 100 ms).
     */
    public static ApiServer startServer(ApiServer server) throws IOException {
        System.setProperty(RLinks.API_DOMAIN_PROPERTY, server.url());
        try (InputStream in = new URL(RLinks.getChannelAll()).openStream()) {
            for (RadioChannel channel : DataParser.parseChannels(new String(in.readAllBytes(), StandardCharsets.UTF_8))) {
                // Duration -1 with a 100 ms preparation delay; the shadow player rejects sources
                // that were never registered.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(channel.getStream_aac()), new ShadowMediaPlayer.MediaInfo(-1, 100));
            }
        }
        return server;
    }

    public static ApiServer startServer() throws IOException {
        return startServer(ApiServer.start());
    }

    /**
     * Creates the media service and lets the app bind it, then starts App's launcher activity.
     * The process-wide connection to the service of an earlier test is dropped first.
     */
    public static ActivityController<MainActivity> startMain() {
        // Binding must come first, so the activity's media browser finds the service when it
        // connects.
        bindMusicService();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static ServiceController<MusicService> bindMusicService() {
        // With the choreographer paused, frames come only as the looper clock advances, so endless
        // animations never keep the looper busy.
        ShadowChoreographer.setPaused(true);
        // MusicServiceConnection keeps a static instance. Clearing it makes the app connect to
        // this test's service instead of an earlier test's.
        ReflectionHelpers.setStaticField(MusicServiceConnection.class, "instance", null);
        sessions.clear();
        controllers.clear();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app, MusicService.class);
        // Created but not started. The binder from onBind is handed to any bindService call with
        // the intent below.
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        // The action and component must match the intent the media browser binds with.
        Intent intent = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.get().onBind(intent));
        return service;
    }

    /**
     * Ends a test: pauses the screens it leaves resumed, as leaving the app does, so that their
     * channel refresh timers stop, and stops the server (may be null) and RLinks' setting.
     */
    public static void finish(ApiServer server) {
        // Only resumed screens are paused; screens in other stages are left as they are.
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        }
        if (server != null) {
            server.stop();
        }
        System.clearProperty(RLinks.API_DOMAIN_PROPERTY);
    }

    /**
     * Runs the main looper, as the device would, until the condition holds or ten seconds pass;
     * network replies arrive from other threads meanwhile.
     */
    public static boolean idleUntil(BooleanSupplier condition) {
        // 500 rounds of 20 ms give ten seconds of looper time. The real 20 ms sleep lets replies
        // from other threads post to the looper.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // On interrupt, keep the flag set and give up with false.
                return false;
            }
        }
        // One last check after the final round.
        return condition.getAsBoolean();
    }

    /**
     * Null when no known session matches the controller's token.
     */
    private static MediaSession sessionOf(MediaController controller) {
        for (MediaSession session : sessions) {
            if (session.getSessionToken().equals(controller.getSessionToken())) {
                return session;
            }
        }
        return null;
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setMetadata(MediaMetadata metadata);

        @Direct
        void setPlaybackState(PlaybackState state);
    }

    /** The service's session, made known to the controllers, which get its metadata. */
    @Implements(MediaSession.class)
    public static class Session {
        @RealObject
        MediaSession real;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // A session becomes known on its first setMetadata or setPlaybackState; only then can
            // a controller's commands find it.
            if (!sessions.contains(real)) {
                sessions.add(real);
            }
            reflector(SessionReflector.class, real).setMetadata(metadata);
            // Iterates over a copy, so a controller made from a callback cannot change the list
            // mid-loop.
            for (MediaController controller : new ArrayList<>(controllers)) {
                if (real.getSessionToken().equals(controller.getSessionToken())) {
                    ((ShadowMediaController) Shadow.extract(controller)).executeOnMetadataChanged(metadata);
                }
            }
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            if (!sessions.contains(real)) {
                sessions.add(real);
            }
            reflector(SessionReflector.class, real).setPlaybackState(state);
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        MediaController real;

        @Override
        @Implementation
        protected void __constructor__(android.content.Context context, MediaSession.Token token) {
            // Calls super so ShadowMediaController keeps its own setup, then records the
            // controller for matching.
            super.__constructor__(context, token);
            controllers.add(real);
        }
    }

    /** A controller's commands, handed to its session as the system would. */
    @Implements(className = "android.media.session.MediaController$TransportControls")
    public static class Controls {
        @RealObject
        Object real;

        private void call(String name, ClassParameter<?>... args) {
            // this$0 is the enclosing MediaController of this inner TransportControls instance.
            MediaController controller = ReflectionHelpers.getField(real, "this$0");
            MediaSession session = sessionOf(controller);
            // A command for a session not yet known is dropped.
            if (session == null) {
                return;
            }
            ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
            // The session's dispatch methods take the caller first. It is given as this app's
            // package in this process.
            all[0] = ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                    new MediaSessionManager.RemoteUserInfo("com.quatanix.ehr", android.os.Process.myPid(), android.os.Process.myUid()));
            System.arraycopy(args, 0, all, 1, args.length);
            ReflectionHelpers.callInstanceMethod(session, name, all);
        }

        @Implementation
        protected void prepareFromMediaId(String id, Bundle extras) {
            call("dispatchPrepareFromMediaId", ClassParameter.from(String.class, id), ClassParameter.from(Bundle.class, extras));
        }

        @Implementation
        protected void playFromMediaId(String id, Bundle extras) {
            call("dispatchPlayFromMediaId", ClassParameter.from(String.class, id), ClassParameter.from(Bundle.class, extras));
        }

        @Implementation
        protected void prepareFromUri(Uri uri, Bundle extras) {
            call("dispatchPrepareFromUri", ClassParameter.from(Uri.class, uri), ClassParameter.from(Bundle.class, extras));
        }

        @Implementation
        protected void playFromUri(Uri uri, Bundle extras) {
            call("dispatchPlayFromUri", ClassParameter.from(Uri.class, uri), ClassParameter.from(Bundle.class, extras));
        }

        @Implementation
        protected void play() {
            call("dispatchPlay");
        }

        @Implementation
        protected void pause() {
            call("dispatchPause");
        }

        @Implementation
        protected void stop() {
            call("dispatchStop");
        }

        @Implementation
        protected void seekTo(long position) {
            // long.class rather than Long.class, so the primitive-parameter method is found.
            call("dispatchSeekTo", ClassParameter.from(long.class, position));
        }
    }
}
