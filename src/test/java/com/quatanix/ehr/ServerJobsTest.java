/*
 * Robolectric tests that run MainActivity against a local ApiServer and check how server answers
 * reach the screen, the local song database and the settings store. Most tests begin with
 * startApp, which starts the server through Host, builds the activity and waits until the first
 * channel's title shows. The server, controller and activity fields are shared state set there and
 * replaced inside tests that restart the server or rebuild the screen. Checks are wrapped in
 * Host.idleUntil because answers arrive after the click or lifecycle call that asked for them. The
 * @After hook passes whatever server the test left to Host.finish.
 */
package com.quatanix.ehr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.database.LocalSongInfo;
import com.quatanix.ehr.fragments.SongFragment;
import com.quatanix.ehr.util.DataParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.ApiServer;

/** The screens and actions that get their data from the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Session.class, Host.Controller.class, Host.Controls.class})
public class ServerJobsTest {

    // The Application Robolectric created for the test, cast to App to reach its database,
    // settings, request queue and login manager.
    private final App app = (App) RuntimeEnvironment.getApplication();
    // Replaced when a test restarts the server, so Host.finish receives the last one, even one a
    // test has already stopped.
    private ApiServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    // Runs after every test, failed ones included, so no server outlives its test.
    @After
    public void stopServer() {
        Host.finish(server);
    }

    /** Starts the server and the app, and waits for the first channel list in the panel. */
    private void startApp() throws Exception {
        server = Host.startServer();
        controller = Host.startMain();
        activity = controller.get();
        // Pasaka is the song on the first channel in the server's data; a false result means it
        // never appeared and the test fails here.
        assertTrue(Host.idleUntil(() -> "Pasaka".equals(text(R.id.tvChannelTitle))));
    }

    // Returns null when the id is absent from the current hierarchy, e.g. after a tab's view was
    // dropped, so polling conditions can call it safely.
    private String text(int id) {
        View view = activity.findViewById(id);
        return view == null ? null : String.valueOf(((TextView) view).getText());
    }

    // Null until the app has stored a row for that song id, which is why the vote checks test for
    // null before reading its flags.
    private LocalSongInfo song(int id) {
        return app.getDatabase().where(LocalSongInfo.class).equalTo("id", id).findFirst();
    }

    @Test
    public void channelListIsShownCachedAndKeptWhenTheFeedFails() throws Exception {
        startApp();
        // Waits for the channel list's adapter to hold two items.
        assertTrue(Host.idleUntil(() -> ((RecyclerView) activity.findViewById(R.id.rvScrollView)).getAdapter().getItemCount() == 2));
        assertEquals("Dons - Pasaka", text(R.id.tvSongName));
        assertEquals(View.GONE, activity.findViewById(R.id.loaderView).getVisibility());
        ViewPager tabs = activity.findViewById(R.id.pager);
        // Jumping three tabs away without animation lets the pager drop the first tab's view, so
        // its loader view leaves the hierarchy.
        tabs.setCurrentItem(3, false);
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.loaderView) == null));
        tabs.setCurrentItem(0, false);
        assertTrue("the list's view, built again, shows no loader",
                Host.idleUntil(() -> activity.findViewById(R.id.loaderView) != null && activity.findViewById(R.id.loaderView).getVisibility() == View.GONE));
        // The channel JSON kept in settings parses to three channels, which shows the refresh was
        // cached.
        assertEquals(3, DataParser.parseChannels(app.getSettings().getLatestChannels()).size());

        // An empty channel list: the error shows and the cached list stays.
        Path empty = Files.createTempFile("no-channels", ".json");
        // Valid JSON with every array empty: a reply without channels, which the app answers with
        // the no-data error toast.
        Files.writeString(empty, "{\"channels\":[],\"songs\":[],\"users\":[]}");
        server.stop();
        // The old server must be stopped before the new one, which serves the temporary file, is
        // handed to Host.
        server = Host.startServer(ApiServer.start(empty));
        // Pausing and resuming asks for the channels again, as the toast awaited next shows.
        controller.pause().resume();
        assertTrue(Host.idleUntil(() -> activity.getString(R.string.error_no_data).equals(ShadowToast.getTextOfLatestToast())));
        // The in-memory list still holds the three channels from before the empty reply.
        assertEquals(3, activity.allChannelData.size());
        assertEquals(3, DataParser.parseChannels(app.getSettings().getLatestChannels()).size());

        // No server at all: the cached list stays too.
        server.stop();
        // Clearing the field lets the next wait prove that the resume refilled it, here with no
        // server answering.
        activity.allChannelData = null;
        controller.pause().resume();
        assertTrue(Host.idleUntil(() -> activity.allChannelData != null));
        // The second channel's name comes from the data loaded before the server went away.
        assertEquals("EHR Latvian Hits", activity.allChannelData.get(1).getName());
    }

    @Test
    public void votesAreSentWithThePendingOnesAndMarkedSynced() throws Exception {
        startApp();
        // Each vote answer asks for the profile; the login waits until those answers are in.
        AtomicInteger profilesAsked = new AtomicInteger();
        // Counts profile requests in flight: queued adds 1, finished subtracts 1, any other event
        // adds 0, so zero means every one has completed.
        app.getRequestQueue().addRequestEventListener((request, event) -> {
            if (request.getUrl().endsWith("/api/user/profile")) {
                profilesAsked.addAndGet(event == RequestQueue.RequestEvent.REQUEST_QUEUED ? 1
                        : event == RequestQueue.RequestEvent.REQUEST_FINISHED ? -1 : 0);
            }
        });
        // With the server down, the vote on the current song 103 is saved locally and flagged for
        // a later sync.
        server.stop();
        activity.findViewById(R.id.ivChannelVoteUp).performClick();
        assertTrue(Host.idleUntil(() -> song(103).isThumbUp()));
        assertTrue("a vote that could not be sent waits for the next one", song(103).isSyncRequired());

        server = Host.startServer();
        // Channel 2's current song is 105, voted on next with the server running again.
        activity.changeChannel(2);
        assertTrue(Host.idleUntil(() -> "Dziesma".equals(text(R.id.tvChannelTitle))));
        activity.findViewById(R.id.ivChannelVoteUp).performClick();
        // The vote on 105 also sends the pending vote, so song 103 loses its sync flag in the same
        // round while keeping its thumb-up.
        assertTrue(Host.idleUntil(() -> song(105) != null && song(105).isThumbUp() && !song(105).isSyncRequired()));
        assertFalse(song(103).isSyncRequired());
        assertTrue(song(103).isThumbUp());

        activity.findViewById(R.id.ivChannelVoteDown).performClick();
        // Waiting for profilesAsked to drop to zero keeps the login below from overlapping profile
        // answers still arriving.
        assertTrue(Host.idleUntil(() -> song(105).isThumbDown() && !song(105).isSyncRequired() && profilesAsked.get() == 0));
        // A thumb-down replaces the earlier thumb-up on the same song.
        assertFalse(song(105).isThumbUp());

        app.getLoginManager().loginWithMail("anna@example.test", "radio123", null);
        assertTrue(Host.idleUntil(() -> app.getLoginManager().user.isLogged()));
        assertTrue("the liked songs that the login brings leave the thumb-down mark", song(105).isThumbDown());
    }

    @Test
    public void songPageLoadsTheSongAndEnablesItsButtons() throws Exception {
        startApp();
        // The previous-song box opens a SongFragment for song 102, titled Lullaby.
        activity.findViewById(R.id.rlPrevSongContainer).performClick();
        assertTrue(Host.idleUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SongFragment
                && "Lullaby".equals(text(R.id.tvChannelTitle))));
        // Searching the fragment's own view matters because the song page reuses the panel's ids.
        View page = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals("Instrumenti", ((TextView) page.findViewById(R.id.tvChannelArtist)).getText().toString());
        // Each link button is clickable only when the song has that link.
        assertTrue(page.findViewById(R.id.ivChannelSpotify).isClickable());
        assertTrue(page.findViewById(R.id.ivChannelLyrics).isClickable());
        assertFalse("song 102 has no iTunes link", page.findViewById(R.id.ivChannelItunes).isClickable());

        page.findViewById(R.id.ivChannelSpotify).performClick();
        // Robolectric records started activities instead of launching them; getNextStartedActivity
        // takes the oldest off that queue.
        Intent spotify = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://open.spotify.example/track/102", spotify.getDataString());
    }

    @Test
    public void bannersShowOnceAndOpenTheirPages() throws Exception {
        startApp();
        // The full-screen banner appears once the banner reply has arrived.
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.wholeBanner).getVisibility() == View.VISIBLE));
        activity.findViewById(R.id.btnMoreInfo).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.radio-site.example/concert", page.getStringExtra("web_url"));
        // Following the banner hides it and stores a show time for banner 12; banner 11 was not
        // shown and keeps 0.
        assertEquals(View.GONE, activity.findViewById(R.id.wholeBanner).getVisibility());
        assertTrue(app.getSettings().getBannerLastShown(12) > 0);
        assertEquals(0, app.getSettings().getBannerLastShown(11));

        assertTrue(Host.idleUntil(() -> "Win concert tickets".equals(text(R.id.smallBannerText))));
        activity.findViewById(R.id.smallBanner).performClick();
        assertEquals("https://www.radio-site.example/app-offer", shadowOf(activity).getNextStartedActivity().getStringExtra("web_url"));
        Fragment tabs = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The tab fragment keeps the slide animation in a private field, read through reflection
        // once it exists.
        assertTrue(Host.idleUntil(() -> ReflectionHelpers.getField(tabs, "smallBannerAnimation") != null));
        Animator slide = ReflectionHelpers.getField(tabs, "smallBannerAnimation");
        controller.pause();
        assertFalse("the banner rests while the screen is away", slide.isRunning());
        controller.resume();
        assertTrue(Host.idleUntil(slide::isRunning));

        // The activity is rebuilt to check that the stored show time keeps the full banner hidden
        // on the next launch.
        controller.pause().stop().destroy();
        controller = Host.startMain();
        MainActivity again = controller.get();
        Host.idleUntil(() -> "Win concert tickets".equals(((TextView) again.findViewById(R.id.smallBannerText)).getText().toString()));
        assertEquals("shown once", View.GONE, again.findViewById(R.id.wholeBanner).getVisibility());

        // Closed before the small banner's reply comes, the screen starts no banner.
        controller.pause().stop().destroy();
        // A second activity is destroyed right after creation, and the test waits past the reply
        // so the late answer meets a closed screen; it passes when nothing throws.
        Host.startMain().pause().stop().destroy();
        // A wall-clock deadline 1500 ms ahead; the condition turns true only once the clock passes
        // it.
        long replied = System.currentTimeMillis() + 1500;
        assertTrue(Host.idleUntil(() -> System.currentTimeMillis() > replied));
    }

    @Test
    public void deviceIsRegisteredForPushAndAgainWhenPushIsSwitchedOff() throws Exception {
        startApp();
        String udid = app.getSettings().getDeviceId();
        // The server keys device registrations by the app's device id; null until the registration
        // arrives.
        assertTrue(Host.idleUntil(() -> server.device(udid) != null));
        Map<String, String> device = server.device(udid);
        // The stored record carries the same OneSignal id and push token the app saved, and the
        // token is non-empty.
        assertEquals(app.getSettings().getOneSignalId(), device.get("oneSignalId"));
        assertEquals(app.getSettings().getPushToken(), device.get("token"));
        assertFalse(app.getSettings().getPushToken().isEmpty());

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(4);
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.sPushNotifs) != null));
        ((ToggleButton) activity.findViewById(R.id.sPushNotifs)).performClick();
        assertFalse(app.getSettings().getEnablePush());
        assertTrue(Host.idleUntil(() -> server.device(udid).get("token") == null));
    }

    @Test
    public void anExpiredSessionLogsTheUserOut() throws Exception {
        startApp();
        app.getLoginManager().loginWithMail("anna@example.test", "radio123", null);
        assertTrue(Host.idleUntil(() -> app.getLoginManager().user.isLogged()));
        assertEquals("Anna Bērziņa", app.getLoginManager().user.getFullName());

        // With the server's sessions dropped, the vote's answer reports the session as expired and
        // the app logs the user out.
        server.dropSessions();
        activity.findViewById(R.id.ivChannelVoteUp).performClick();
        assertTrue(Host.idleUntil(() -> !app.getLoginManager().user.isLogged()));
        assertEquals(activity.getString(R.string.session_expired), ShadowToast.getTextOfLatestToast());
        // After logout no stored song keeps a thumb-down, yet song 103's row remains.
        assertNull(app.getDatabase().where(LocalSongInfo.class).equalTo("thumbDown", true).findFirst());
        assertNotNull(song(103));
    }
}
