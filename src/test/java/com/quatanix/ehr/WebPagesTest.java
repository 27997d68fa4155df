/*
 * Robolectric tests for the links the main panel opens, the WebView tabs and WebActivity. startApp
 * starts the ApiServer and MainActivity through Host and waits for the Pasaka title; click
 * performs a click and takes the next started intent, so null means the click started nothing. The
 * WebView tests take each view's WebViewClient from its shadow and call shouldOverrideUrlLoading
 * directly: false keeps the URL in the view, true means the app handled it, usually by starting an
 * activity. Turning checkActivities on makes startActivity fail for intents no registered activity
 * resolves, which models a device lacking a matching app.
 */
package com.quatanix.ehr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quatanix.ehr.fragments.NewsFragment;
import com.quatanix.ehr.fragments.PodcastFragment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import server.ApiServer;

/** The panel's song actions, the Tops and Podcasts tabs, WebActivity and the unlinked web pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Session.class, Host.Controller.class, Host.Controls.class})
public class WebPagesTest {

    // Set by startApp or by the WebActivity tests; Host.finish receives it after each test.
    private ApiServer server;
    private MainActivity activity;

    @After
    public void stopServer() {
        Host.finish(server);
    }

    private void startApp() throws Exception {
        server = Host.startServer();
        activity = Host.startMain().get();
        // Polls until the title exists and reads Pasaka, the first channel's current song.
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.tvChannelTitle) != null
                && "Pasaka".equals(((TextView) activity.findViewById(R.id.tvChannelTitle)).getText().toString())));
    }

    /** Clicks a view of the main screen and returns the activity it started, or null. */
    private Intent click(int id) {
        activity.findViewById(id).performClick();
        // getNextStartedActivity removes the intent it returns, so each click sees only what it
        // started itself.
        return shadowOf(activity).getNextStartedActivity();
    }

    // Flattens a WebActivity intent into short class name, URL, title and channel id; a missing
    // channel_id prints as 0.
    private static String webPage(Intent intent) {
        return intent.getComponent().getShortClassName() + " " + intent.getStringExtra("web_url") + " "
                + intent.getStringExtra("title") + " " + intent.getIntExtra("channel_id", 0);
    }

    @Test
    public void panelActionsOpenShareWebPagesAndStoreLinks() throws Exception {
        startApp();
        // Share opens ShareActivity with the message and the lyrics link of song 103.
        Intent share = click(R.id.ivChannelShare);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("Listening to Dons - Pasaka", share.getStringExtra("share_text"));
        assertEquals("https://www.radio-site.example/lyrics/103", share.getStringExtra("song_url"));
        // Only the Lyrics page carries channel id 1; Info and Comments get -1.
        assertEquals(".WebActivity https://www.radio-site.example/artists/dons Info -1", webPage(click(R.id.ivChannelInfo)));
        assertEquals(".WebActivity https://www.radio-site.example/lyrics/103 Lyrics 1", webPage(click(R.id.ivChannelLyrics)));
        assertEquals(".WebActivity https://www.radio-site.example/comments/103 Comments -1", webPage(click(R.id.ivChannelComments)));
        // iTunes opens as a plain VIEW intent on the song's link rather than in WebActivity.
        Intent itunes = click(R.id.ivChannelItunes);
        assertEquals(Intent.ACTION_VIEW, itunes.getAction());
        assertEquals(Uri.parse("https://music.example/itunes/103"), itunes.getData());
        assertNull("song 103 has no Spotify link", click(R.id.ivChannelSpotify));
    }

    @Test
    public void songsWithoutALinkOpenNothing() throws Exception {
        startApp();
        // Channel 2's current song is 105, which has a Spotify link but no comments or iTunes
        // link.
        activity.changeChannel(2, false, false);
        assertTrue(Host.idleUntil(() -> "Dziesma".equals(((TextView) activity.findViewById(R.id.tvChannelTitle)).getText().toString())));
        assertEquals(Uri.parse("https://open.spotify.example/track/105"), click(R.id.ivChannelSpotify).getData());
        assertNull("song 105 has no comments", click(R.id.ivChannelComments));
        assertNull("nor an iTunes link", click(R.id.ivChannelItunes));
        // Song 104 has nothing to open and 999 is an id with no song; if any of these calls
        // started an activity, the check below would see it.
        activity.openShare(104);
        activity.openInfo(104);
        activity.openComments(104);
        activity.openItunes(104);
        activity.openSpotify(104);
        activity.openLyrics(999);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void spotifyTrackLinksFallBackToTheWebPageAndABareOneStaysInside() throws Exception {
        startApp();
        activity.findViewById(R.id.ibTab2).performClick();
        WebView wv = webView(R.id.wvTopSongs);
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // A Spotify track URL with nothing after track/ stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(wv, "https://play.spotify.com/track/"));

        // A device with a browser and no Spotify app.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Only this exact web intent resolves, to the browser package; with checkActivities on,
        // any other intent the client tried would fail to start.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Main";
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.spotify.com/track/4uLU6h"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(page, browser);
        assertTrue(client.shouldOverrideUrlLoading(wv, "https://play.spotify.com/track/4uLU6h"));
        // The started intent carries the web URL itself.
        assertEquals(page.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    private WebView webView(int id) {
        // Waits for the tab's WebView to be created before handing it back.
        assertTrue(Host.idleUntil(() -> activity.findViewById(id) != null));
        return activity.findViewById(id);
    }

    @Test
    public void topsTabKeepsItsSiteInsideAndReloadsOnASecondTap() throws Exception {
        startApp();
        activity.findViewById(R.id.ibTab2).performClick();
        WebView wv = webView(R.id.wvTopSongs);
        // The Tops tab opens on its top-40 page.
        assertEquals("https://www.radio-portal.example/topi/top-40", shadowOf(wv).getLastLoadedUrl());
        // Links on the same site stay inside the view.
        assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://www.radio-portal.example/topi/dance"));
        wv.loadUrl("https://www.radio-portal.example/topi/dance");
        // Spotify track links turn into a spotify:track: URI with the id from the path, here
        // 4uLU6h.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://play.spotify.com/track/4uLU6h"));
        assertEquals(Uri.parse("spotify:track:4uLU6h"), shadowOf(activity).getNextStartedActivity().getData());
        // Links to other sites open outside through a VIEW intent.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://news.example/a"));
        assertEquals(Uri.parse("https://news.example/a"), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue("another host that begins with the site's name", shadowOf(wv).getWebViewClient()
                .shouldOverrideUrlLoading(wv, "https://www.radio-portal.example.other.test/"));
        // The host check is no prefix test: a longer host that begins with the site's name opens
        // outside.
        assertEquals("www.radio-portal.example.other.test", shadowOf(activity).getNextStartedActivity().getData().getHost());
        assertFalse("a popup opens in the page itself", wv.getSettings().supportMultipleWindows());
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on and nothing resolving market:, the link is still reported
        // handled but starts nothing.
        assertTrue("no app for this link", shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "market://details?id=x"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Switched back off so later started activities are recorded again without a resolve
        // check.
        shadowOf(activity.getApplication()).checkActivities(false);

        // Back inside the page, through the page history the web engine keeps.
        shadowOf(wv).pushEntryToHistory("https://www.radio-portal.example/topi/top-40");
        shadowOf(wv).pushEntryToHistory("https://www.radio-portal.example/topi/dance");
        ((View) wv.getParent()).findViewById(R.id.ibBack).performClick();
        assertEquals("https://www.radio-portal.example/topi/top-40", wv.getUrl());

        wv.loadUrl("https://www.radio-portal.example/topi/dance");
        // Tapping the current tab again reloads the start page even after moving elsewhere.
        activity.findViewById(R.id.ibTab2).performClick();
        assertEquals("https://www.radio-portal.example/topi/top-40", shadowOf(wv).getLastLoadedUrl());
    }

    @Test
    public void podcastsTabKeepsItsSiteInsideAndReloadsOnASecondTap() throws Exception {
        startApp();
        activity.findViewById(R.id.ibTab3).performClick();
        WebView wv = webView(R.id.wvPodcasts);
        // The Podcasts tab opens on its site's home page.
        assertEquals("https://www.podcasts-radio.example/", shadowOf(wv).getLastLoadedUrl());
        assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://www.podcasts-radio.example/show/7"));
        wv.loadUrl("https://www.podcasts-radio.example/show/7");
        // A link to another host opens outside through a VIEW intent.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://other.example/"));
        assertEquals(Uri.parse("https://other.example/"), shadowOf(activity).getNextStartedActivity().getData());
        // As on the Tops tab, a host that only begins with the site's name opens outside.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://www.podcasts-radio.example.other.test/"));
        assertEquals("www.podcasts-radio.example.other.test", shadowOf(activity).getNextStartedActivity().getData().getHost());

        // A second tap on the tab reloads the home page.
        activity.findViewById(R.id.ibTab3).performClick();
        assertEquals("https://www.podcasts-radio.example/", shadowOf(wv).getLastLoadedUrl());
    }

    /** WebActivity on the lyrics of song 102 of channel 1, as the panel's Lyrics button opens it. */
    private static Intent lyricsPage() {
        return new Intent(Intent.ACTION_VIEW).setClassName("com.quatanix.ehr", WebActivity.class.getName())
                .putExtra("web_url", "https://www.radio-site.example/lyrics/102").putExtra("title", "Lyrics").putExtra("channel_id", 1);
    }

    @Test
    public void webActivityShowsItsTitleFollowsTheLyricsAndGoesBack() throws Exception {
        server = Host.startServer();
        // setup runs create, start and resume, so WebActivity reads its extras immediately.
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, lyricsPage()).setup();
        WebActivity web = controller.get();
        assertEquals("Lyrics", ((TextView) web.findViewById(R.id.tvTitle)).getText().toString());
        WebView wv = web.findViewById(R.id.wv);
        // The page never loads insecure content into a secure page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, wv.getSettings().getMixedContentMode());
        // The page follows channel 1's current song: it opened on 102 and moves to 103 after the
        // channel refresh.
        assertTrue("the channel's current song is 103",
                Host.idleUntil(() -> "https://www.radio-site.example/lyrics/103".equals(wv.getUrl())));

        // The page history, as the web engine keeps it.
        shadowOf(wv).pushEntryToHistory("https://www.radio-site.example/lyrics/102");
        shadowOf(wv).pushEntryToHistory("https://www.radio-site.example/lyrics/103");
        // Back with an earlier history entry goes to that page instead of closing.
        web.onBackPressed();
        assertEquals("https://www.radio-site.example/lyrics/102", wv.getUrl());
        assertFalse(web.isFinishing());
        controller.pause();
        web.onBackPressed();
        // The second back, with no earlier entry left, finishes the activity.
        assertTrue(web.isFinishing());
    }

    @Test
    public void lyricsPageStaysWhileTheChannelHasNoSongs() throws Exception {
        // Copies the data file with the now_playing list emptied; replace needs that exact text,
        // so different spacing in data.json would leave the copy as it was.
        Path data = Files.createTempFile("no-songs", ".json");
        Files.writeString(data, Files.readString(Paths.get("stubs", "server", "data.json"))
                .replace("\"now_playing\": [101, 102, 103]", "\"now_playing\": []"));
        server = Host.startServer(ApiServer.start(data));
        WebActivity web = Robolectric.buildActivity(WebActivity.class, lyricsPage()).setup().get();
        // Waits 1.5 seconds of wall time for the refresh; the page must still show song 102
        // afterwards.
        long refreshed = System.currentTimeMillis() + 1500;
        assertTrue(Host.idleUntil(() -> System.currentTimeMillis() > refreshed));
        assertEquals("https://www.radio-site.example/lyrics/102", ((WebView) web.findViewById(R.id.wv)).getUrl());
    }

    // Starts the app, swaps the fragment into the main container with a back stack entry, and
    // waits for its WebView.
    private WebView host(Fragment fragment, int webViewId) throws Exception {
        startApp();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        return webView(webViewId);
    }

    @Test
    public void newsPageLoadsWhenHosted() throws Exception {
        WebView wv = host(new NewsFragment(), R.id.wvNews);
        // The news page loads its site's root URL.
        assertEquals("https://www.news-portal.example", shadowOf(wv).getLastLoadedUrl());
        shadowOf(activity.getApplication()).checkActivities(true);
        // A look-alike host is handled by the client, yet with checkActivities on nothing gets
        // started for it.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://www.news-portal.example.other.test/"));
        assertNull("no app for it here", shadowOf(activity).getNextStartedActivity());
        // The news site's own pages stay inside the view.
        assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://www.news-portal.example/zinas"));
    }

    @Test
    public void olderPodcastsPageLoadsWhenHosted() throws Exception {
        // PodcastFragment reuses the wvTopSongs view id, and its page is the station's podcast
        // address.
        WebView wv = host(new PodcastFragment(), R.id.wvTopSongs);
        assertEquals("https://www.station.example/podkasty", shadowOf(wv).getLastLoadedUrl());
    }
}
