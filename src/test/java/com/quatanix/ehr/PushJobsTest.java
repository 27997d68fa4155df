/*
 * Checks that a push handled by the app's NotificationService becomes a posted notification whose
 * tap steers MainActivity. A channel push plays its channel, a webview push opens WebActivity with
 * its URL, and a push without a type only opens the app. push runs the service with the push's
 * title, body and JSON data. tap fires the notification's PendingIntent and returns the activity
 * intent it started. The tests then give that intent to a running activity through newIntent, or
 * use it to build a new activity.
 */
package com.quatanix.ehr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.recyclerview.widget.RecyclerView;

import com.onesignal.NotificationExtenderService;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.app.NotificationService;
import com.quatanix.ehr.constants.RLinks;
import com.quatanix.ehr.service.MusicHelper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import server.ApiServer;

/** A push becomes a notification whose tap opens the app on its channel or page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Session.class, Host.Controller.class, Host.Controls.class})
public class PushJobsTest {

    private final App app = (App) RuntimeEnvironment.getApplication();
    private ApiServer server;

    @After
    public void stopServer() {
        Host.finish(server);
    }

    /** Delivers a push to the app's NotificationService, as the push SDK does; returns what it posts. */
    private Notification push(String title, String body, String data) {
        // The extras use the push SDK's own keys, so the service reads them as it would a
        // delivered push.
        Intent intent = new Intent(app, NotificationService.class)
                .putExtra(NotificationExtenderService.EXTRA_TITLE, title)
                .putExtra(NotificationExtenderService.EXTRA_BODY, body)
                .putExtra(NotificationExtenderService.EXTRA_ADDITIONAL_DATA, data);
        // create followed by startCommand, with flags 0 and start id 1, runs the service's
        // handling once on this thread.
        Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The push just handled is taken as the last entry of the posted list.
        return posted.get(posted.size() - 1);
    }

    /** Taps the notification: the activity its content intent starts. */
    private Intent tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        // Sending the PendingIntent only queues the activity start. Idling the main looper lets it
        // reach the application's started-activity list.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private ActivityController<MainActivity> startApp() throws Exception {
        server = Host.startServer();
        ActivityController<MainActivity> controller = Host.startMain();
        // Two rows show that the channel list from the server has loaded.
        assertTrue(Host.idleUntil(() -> ((RecyclerView) controller.get().findViewById(R.id.rvScrollView)).getAdapter().getItemCount() == 2));
        return controller;
    }

    private static boolean plays(MainActivity activity, String channelId) {
        MusicHelper helper = ReflectionHelpers.getField(activity, "musicHelper");
        return Host.idleUntil(() -> helper.playbackState.getValue().getState() == PlaybackStateCompat.STATE_PLAYING
                && channelId.equals(helper.nowPlaying.getValue().getDescription().getMediaId()));
    }

    @Test
    public void pushesOpenTheirChannelOrPageOrJustTheApp() throws Exception {
        ActivityController<MainActivity> controller = startApp();
        MainActivity main = controller.get();

        Notification channel = push("On air", "Latvian hits all day", "{\"type\":\"channel\",\"channelId\":2}");
        assertEquals("On air", shadowOf(channel).getContentTitle().toString());
        assertEquals("Latvian hits all day", shadowOf(channel).getContentText().toString());
        assertEquals("notif_channel_push", channel.getChannelId());
        // newIntent hands the tap to the running activity, which switches to channel 2 and plays
        // it.
        controller.newIntent(tap(channel));
        assertTrue(plays(main, "2"));
        assertEquals(2, main.getCurrentChannelid());

        Intent page = tap(push("News", "Read it", "{\"type\":\"webview\",\"url\":\"https://www.radio-site.example/news\"}"));
        controller.newIntent(page);
        // A webview push plays nothing; the activity starts WebActivity, passing the push's url in
        // the web_url extra.
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.radio-site.example/news", web.getStringExtra("web_url"));

        // This local Intent hides the field app for the rest of the method. With no type the tap
        // carries no EXTRA_TYPE, so nothing starts and channel 2 stays, although the data names
        // channel 3.
        Intent app = tap(push("Hello", "Just the app", "{\"channelId\":3}"));
        assertNull(app.getStringExtra(MainActivity.EXTRA_TYPE));
        controller.newIntent(app);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("the channel stays", 2, main.getCurrentChannelid());
    }

    /**
     * Tapped while the app is not running (its last channel list cached), a channel push opens it
     * on that channel too.
     */
    @Test
    public void channelPushStartsTheAppOnItsChannel() throws Exception {
        server = Host.startServer();
        // The feed is fetched straight from the server and saved as the latest channels, giving
        // the activity started from the tap a cached list in which to find channel 3.
        try (InputStream in = new URL(RLinks.getChannelAll()).openStream()) {
            app.getSettings().setLatestChannels(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Intent tap = tap(push("On air", "Acoustic", "{\"type\":\"channel\",\"channelId\":3}"));
        // The service is bound after the push is handled and before the activity is built, the
        // same order startMain uses.
        Host.bindMusicService();
        // The tap is the activity's starting intent here, so the channel push is handled during
        // setup rather than through newIntent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertTrue(plays(main, "3"));
        assertEquals(3, main.getCurrentChannelid());
    }

    /** A page push that opened its page once does not open it again when the screen is rebuilt. */
    @Test
    public void aHandledPushIsNotHandledAgainWhenTheScreenIsRecreated() throws Exception {
        server = Host.startServer();
        Intent tap = tap(push("News", "Read it", "{\"type\":\"webview\",\"url\":\"https://www.radio-site.example/news\"}"));
        Host.bindMusicService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals(WebActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // Rebuilt after a rotation, the screen gets the same intent again.
        controller.pause().stop().destroy();
        // The rebuilt screen gets the first screen's getIntent, so whatever the first screen
        // recorded on that intent carries over. It must start no second WebActivity.
        MainActivity rebuilt = Robolectric.buildActivity(MainActivity.class, controller.get().getIntent()).setup().get();
        assertNull(shadowOf(rebuilt).getNextStartedActivity());
    }
}
