/*
 * Checks data rules on the running App's own objects: channel feed parsing and colours, cookie
 * persistence, song rows, triangle drawing, failed downloads and logout. The cookie store,
 * database and login manager all belong to App. Each check therefore writes through one handle and
 * reads back through a new PersistentCookieStore or a fresh database query, so what is tested is
 * the stored state rather than an in-memory copy.
 */
package com.quatanix.ehr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.webkit.CookieManager;

import com.quatanix.ehr.app.App;
import com.quatanix.ehr.custom.PersistentCookieStore;
import com.quatanix.ehr.custom.views.triangle.Direction;
import com.quatanix.ehr.custom.views.triangle.Triangle;
import com.quatanix.ehr.database.LocalSongInfo;
import com.quatanix.ehr.database.User;
import com.quatanix.ehr.objects.RadioChannel;
import com.quatanix.ehr.service.login.LoginManager;
import com.quatanix.ehr.util.DataParser;
import com.quatanix.ehr.util.FileUtil;
import com.quatanix.ehr.util.VisualUtil;

import java.io.File;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules the app rests on: the feed, its colours, cookies and the stored rows. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void channelFeedIsParsedOnlyWhenOk() {
        // The first channel has a now_playing entry with a null song_name and an RGB colour
        // string. The second channel has only an id and a name, which exercises fields missing
        // from the JSON.
        String feed = "{\"status\":\"ok\",\"data\":[{\"id\":3,\"name\":\"Main\",\"color\":\"RGB(10, 20, 30)\","
                + "\"now_playing\":[{\"id\":7,\"song_artist\":\"A\",\"song_name\":null}]},{\"id\":4,\"name\":\"Other\"}]}";
        List<RadioChannel> channels = DataParser.parseChannels(feed);
        assertEquals(2, channels.size());
        assertEquals("A", channels.get(0).getNow_playing()[0].getSong_artist());
        // A JSON null song_name comes back as an empty string, while a missing now_playing array
        // stays null.
        assertEquals("", channels.get(0).getNow_playing()[0].getSong_name());
        assertEquals(null, channels.get(1).getNow_playing());
        assertEquals(Color.rgb(10, 20, 30), VisualUtil.parseRgbColor(channels.get(0).getColor()));
        // Only the RGB(r, g, b) form is read. A hex string such as #ff0000 gives Color.TRANSPARENT
        // rather than red.
        assertEquals(Color.TRANSPARENT, VisualUtil.parseRgbColor("#ff0000"));

        // A status other than ok yields an empty list even when data is present. An empty body
        // also yields an empty list rather than null.
        assertTrue(DataParser.parseChannels("{\"status\":\"error\",\"data\":[{\"id\":3}]}").isEmpty());
        assertTrue(DataParser.parseChannels("").isEmpty());
    }

    @Test
    public void cookiesOutliveANewStoreUntilTheyExpire() {
        URI site = URI.create("http://api.example.test/x");
        PersistentCookieStore store = new PersistentCookieStore(app);
        HttpCookie session = new HttpCookie("session", "abc");
        session.setDomain("api.example.test");
        session.setPath("/");
        store.add(site, session);
        HttpCookie expiring = new HttpCookie("short", "1");
        expiring.setDomain("api.example.test");
        expiring.setMaxAge(1);
        store.add(site, expiring);

        // A max age of one second has not run out when the store is read back at once, so both
        // cookies are expected. They are read through a new instance, which must load what the
        // first instance saved.
        List<HttpCookie> again = new PersistentCookieStore(app).get(site);
        assertEquals(2, again.size());
        assertTrue(new PersistentCookieStore(app).get(URI.create("http://other.example.test/")).isEmpty());

        // Max age zero makes HttpCookie.hasExpired true. Adding that cookie again for the same
        // site must drop the stored copy, leaving only session.
        expiring.setMaxAge(0);
        store.add(site, expiring);
        List<HttpCookie> left = new PersistentCookieStore(app).get(site);
        assertEquals(1, left.size());
        assertEquals("abc", left.get(0).getValue());

        store.removeAll();
        assertTrue(new PersistentCookieStore(app).getCookies().isEmpty());
    }

    @Test
    public void songInfoRowIsMadeOnceAndFoundAfter() {
        // getSongInfo creates the row for an unseen id and returns that same object on a later
        // call, so exactly one LocalSongInfo row exists.
        LocalSongInfo made = app.getUserPreferences().getSongInfo(42);
        assertSame(made, app.getUserPreferences().getSongInfo(42));
        assertEquals(1, app.getDatabase().where(LocalSongInfo.class).findAll().size());

        app.getUserPreferences().updateSongThumbs(42, true, false);
        assertTrue(app.getDatabase().where(LocalSongInfo.class).equalTo("id", 42).findFirst().isThumbUp());
        // Changing the thumbs a second time is expected to mark the row as needing sync. The test
        // checks that flag, not the thumbs themselves.
        app.getUserPreferences().updateSongThumbs(42, false, true);
        assertTrue(app.getDatabase().where(LocalSongInfo.class).equalTo("id", 42).findFirst().isSyncRequired());
    }

    /** Side 100: the apex stands 86.6 from the base, so the point 75 from the base is inside. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void equilateralTrianglesReachTheirApexFromTheBase() {
        // The attributes ask for an equilateral triangle filled with opaque black. Each case below
        // only changes the direction, so one view is reused for all four.
        Triangle triangle = new Triangle(app, Robolectric.buildAttributeSet().addAttribute(R.attr.direction, "left")
                .addAttribute(R.attr.equilateral, "true").addAttribute(R.attr.fillColor, "#ff000000").build());
        // Each row holds direction, width, height, probe x and probe y. For LEFT the base lies at
        // x 87, so x 12 is 75 from it, where the triangle is still 100 × (86.6 − 75) / 86.6 ≈ 13
        // wide around y 50.
        int[][] cases = {{Direction.LEFT, 87, 100, 12, 50}, {Direction.UP, 100, 87, 50, 12},
                {Direction.RIGHT, 87, 100, 75, 50}, {Direction.DOWN, 100, 87, 50, 75}};
        for (int[] c : cases) {
            triangle.setDirection(c[0]);
            triangle.layout(0, 0, c[1], c[2]);
            Bitmap bitmap = Bitmap.createBitmap(c[1], c[2], Bitmap.Config.ARGB_8888);
            triangle.draw(new Canvas(bitmap));
            assertEquals("direction " + c[0], Color.BLACK, bitmap.getPixel(c[3], c[4]));
        }
    }

    @Test
    public void aFailedDownloadGivesNoPath() {
        // A file URI for a file that does not exist makes the download fail. The path expected in
        // that case is an empty string.
        assertEquals("", FileUtil.downloadFileAndsave(new File(app.getFilesDir(), "missing.mp3").toURI().toString(), app));
    }

    @Test
    public void loginManagerKeepsOneUserRowAndLogoutClearsIt() {
        LoginManager manager = app.getLoginManager();
        // Getting the login manager leaves exactly one User row, not logged in, before anything is
        // written.
        assertEquals(1, app.getDatabase().where(User.class).findAll().size());
        assertFalse(manager.user.isLogged());

        // The user row and the thumbed-down song row are changed inside one transaction, so
        // logoutUser finds both committed.
        app.getDatabase().beginTransaction();
        manager.user.setIsLogged(true);
        manager.user.setFullName("Anna");
        LocalSongInfo down = new LocalSongInfo();
        down.setId(5);
        down.setThumbDown(true);
        app.getDatabase().copyToRealmOrUpdate(down);
        app.getDatabase().commitTransaction();
        // Cookies go into both stores that logout must clear: the app's java.net cookie manager
        // and the WebView CookieManager.
        app.getCookieManager().getCookieStore().add(URI.create("http://api.example.test/"), new HttpCookie("session", "abc"));
        CookieManager.getInstance().setCookie("https://www.music-site.example", "session=abc");

        manager.logoutUser();

        User stored = app.getDatabase().where(User.class).findFirst();
        assertNotNull(stored);
        assertFalse(stored.isLogged());
        assertEquals("", stored.getFullName());
        // Logout clears thumb-down marks but keeps the song row itself, since findFirst must still
        // return it.
        assertFalse(app.getDatabase().where(LocalSongInfo.class).equalTo("id", 5).findFirst().isThumbDown());
        assertTrue(app.getCookieManager().getCookieStore().getCookies().isEmpty());
        assertNull("the web pages are signed out too", CookieManager.getInstance().getCookie("https://www.music-site.example"));
        assertEquals(1, app.getDatabase().where(User.class).findAll().size());
    }
}
