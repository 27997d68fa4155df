/*
 * Robolectric tests for settings toggles, the mobile data prompt, the no-network screen, the rate
 * dialog and ShareActivity. Tests that need the server start it and MainActivity through Host and
 * poll with Host.idleUntil. Network state is changed by setting the active NetworkInfo on the
 * shadow ConnectivityManager and, where the app must notice at once, broadcasting
 * CONNECTIVITY_ACTION; otherwise a pause and resume makes the activity look again. The share tests
 * use no server: they build ShareActivity directly and capture outgoing requests through a
 * RequestQueue listener that cancels them. The @After hook passes the server field, null in tests
 * that never set it, to Host.finish.
 */
package com.quatanix.ehr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.dialog.DRShareDialog;
import com.quatanix.ehr.dialog.RateDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import server.ApiServer;

/** Settings, the mobile data prompt, the no-network screen, the rate dialog and sharing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Session.class, Host.Controller.class, Host.Controls.class})
public class SettingsDialogsTest {

    // The Application Robolectric created, cast to App for its settings and request queue.
    private final App app = (App) RuntimeEnvironment.getApplication();
    private ApiServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void stopServer() {
        Host.finish(server);
    }

    // Waits only until the panel title exists, not for a particular song.
    private void startApp() throws Exception {
        server = Host.startServer();
        controller = Host.startMain();
        activity = controller.get();
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.tvChannelTitle) != null));
    }

    // The fifth tab button opens settings; the mobile data toggle appearing shows its view is
    // built.
    private void openSettingsTab() {
        activity.findViewById(R.id.ibTab5).performClick();
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.sLTE) != null));
    }

    /** Makes the device's active network one of the given type (-1: none). */
    private void network(int type) {
        // Any negative type clears the active network; otherwise a connected, available
        // NetworkInfo of that ConnectivityManager type with subtype 0.
        NetworkInfo info = type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /** Opens ShareActivity with the given extras and gives the package the signing certificate a device reports. */
    private ShareActivity share(Intent extras) {
        // The signature goes on the package info Robolectric keeps, and it must be set before the
        // activity is built, because setup runs onCreate immediately.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        // setClassName aims the caller's extras intent at ShareActivity; setup takes it through
        // create, start and resume.
        return Robolectric.buildActivity(ShareActivity.class, extras.setClassName(app, ShareActivity.class.getName())).setup().get();
    }

    @Test
    public void settingsTogglesStoreTheirValuesAndShowTheVersion() throws Exception {
        startApp();
        openSettingsTab();
        // The version line comes from the app's version name.
        assertEquals("Version 1.1.5", ((TextView) activity.findViewById(R.id.tvVersionName)).getText().toString());
        // Mobile data starts enabled, so one click turns it off, while one click on autoplay turns
        // it on.
        assertTrue(((ToggleButton) activity.findViewById(R.id.sLTE)).isChecked());
        activity.findViewById(R.id.sLTE).performClick();
        activity.findViewById(R.id.sAutoPlay).performClick();
        assertFalse(app.getSettings().getEnableMobile());
        assertTrue(app.getSettings().getAutoPlayback());
    }

    @Test
    public void mobileDataPromptCancelStopsAndAllowStoresItAndPlays() throws Exception {
        // The active network is mobile before the activity starts, so every channel change runs on
        // mobile data.
        network(ConnectivityManager.TYPE_MOBILE);
        startApp();
        openSettingsTab();
        // Turning mobile data off in settings makes the next channel change ask first.
        activity.findViewById(R.id.sLTE).performClick();

        activity.findViewById(R.id.ivChannelArrowNext).performClick();
        // ShadowDialog hands back the last dialog shown; the same AlertDialog object serves the
        // later prompts checked below.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue("the channel starts behind the prompt", Host.idleUntil(activity::isPlaying));
        // Cancel closes the prompt, stops playback and leaves mobile data off.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.idleUntil(() -> !prompt.isShowing() && !activity.isPlaying()));
        assertFalse(app.getSettings().getEnableMobile());

        activity.findViewById(R.id.ivChannelArrowPrev).performClick();
        assertTrue(prompt.isShowing());
        // Allow stores mobile data as enabled and lets playback go on.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.idleUntil(() -> !prompt.isShowing()));
        assertTrue(app.getSettings().getEnableMobile());
        assertTrue(Host.idleUntil(() -> activity.isPlaying()));

        // Moving onto mobile data while playing asks again when it is not allowed.
        app.getSettings().setEnableMobile(false);
        // The broadcast makes the app check the network while playing, and mobile data being
        // disallowed brings the prompt back.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Host.idleUntil(prompt::isShowing));
    }

    @Test
    public void noNetworkScreenOpensWithoutAConnectionAndClosesWhenItReturns() throws Exception {
        startApp();
        // With no active network, the pause and resume start NoNetworkActivity.
        network(-1);
        controller.pause().resume();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NoNetworkActivity.class.getName(), intent.getComponent().getClassName());
        // The recorded intent is built into a real activity, which stays open while there is still
        // no connection.
        NoNetworkActivity screen = Robolectric.buildActivity(NoNetworkActivity.class, intent).setup().get();
        assertFalse(screen.isFinishing());

        // WebActivity checks the connection too and sends the user to the same screen.
        Intent page = new Intent().setClassName(app, WebActivity.class.getName()).putExtra("web_url", "https://www.radio-site.example/");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        assertEquals(NoNetworkActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());

        network(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi plus the broadcast finishes the open no-network screen.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Host.idleUntil(screen::isFinishing));
        assertTrue("a screen resumed with a connection closes at once",
                Robolectric.buildActivity(NoNetworkActivity.class, intent).setup().get().isFinishing());

        // Losing the connection while the main screen is open.
        network(-1);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // peek leaves the intent on the queue so the next line can take and check it.
        assertTrue(Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals(NoNetworkActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateDialogShowsOnTheThirdLaunchAndOpensTheStore() throws Exception {
        server = Host.startServer();
        // Launches one and two must end without a RateDialog; only the third, below, shows it.
        for (int launch = 1; launch <= 2; launch++) {
            ActivityController<MainActivity> earlier = Host.startMain();
            // Runs until the small banner, the last reply of the launch, has started its animation.
            assertTrue(Host.idleUntil(() -> earlier.get().findViewById(R.id.ivPlayButton) != null && ReflectionHelpers.getField(
                    earlier.get().getSupportFragmentManager().findFragmentById(R.id.container), "smallBannerAnimation") != null));
            // Each earlier launch is destroyed fully before the next starts.
            assertFalse(ShadowDialog.getLatestDialog() instanceof RateDialog);
            earlier.pause().stop().destroy();
        }
        controller = Host.startMain();
        activity = controller.get();
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null));
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate instanceof RateDialog && rate.isShowing());
        rate.findViewById(R.id.rlRate).performClick();
        // The rate button opens the store through a market: URI for the app's package.
        assertEquals("market://details?id=com.quatanix.ehr", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareWithoutALinkSendsTheTextAndAFailedDraugiemLoginShowsNoDialog() {
        ShareActivity share = share(new Intent().putExtra("share_text", "Listening"));
        share.findViewById(R.id.btnShareApps).performClick();
        // The apps button starts a chooser whose wrapped send intent holds only the text when no
        // song link is given.
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Listening", send.getStringExtra(Intent.EXTRA_TEXT));

        share.findViewById(R.id.btnShareDraugiem).performClick();
        // The Draugiem button starts a login for result, which Robolectric holds until
        // receiveResult delivers an answer.
        ShadowActivity.IntentForResult login = shadowOf(share).getNextStartedActivityForResult();
        // A cancelled login shows no dialog.
        shadowOf(share).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowDialog.getLatestDialog());
        // A successful result whose JSON has an apikey but no uid still shows no dialog.
        shadowOf(share).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("result_data", "{\"apikey\":\"k1\"}"));
        assertNull("no uid: no share", ShadowDialog.getLatestDialog());
    }

    @Test
    public void shareActivitySharesThroughTheSheetAndShowsTheDraugiemShareAfterLogin() throws Exception {
        // The link carries a query, quotes and a fragment, so the checks show it passes through
        // the text, the dialog and the request unchanged.
        String link = "https://www.radio-site.example/lyrics/103?from=app&id=\"7\"#top";
        ShareActivity share = share(new Intent().putExtra("share_text", "Listening to Dons - Pasaka").putExtra("pic_url", "")
                .putExtra("song_url", link));
        share.findViewById(R.id.btnShareApps).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // With a link, the shared text is the message, one space, then the link.
        assertEquals("Listening to Dons - Pasaka " + link, send.getStringExtra(Intent.EXTRA_TEXT));

        share.findViewById(R.id.btnShareDraugiem).performClick();
        ShadowActivity.IntentForResult login = shadowOf(share).getNextStartedActivityForResult();
        // Request code 700 ties the returning login result to the Draugiem share.
        assertEquals(700, login.requestCode);
        assertEquals(WebActivity.class.getName(), login.intent.getComponent().getClassName());
        shadowOf(share).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("result_data", "{\"apikey\":\"k1\",\"uid\":\"42\"}"));
        // With both apikey and uid, DRShareDialog opens with the text and the link in separate
        // fields.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DRShareDialog && dialog.isShowing());
        assertEquals("Listening to Dons - Pasaka", ((TextView) dialog.findViewById(R.id.editShare)).getText().toString());
        assertEquals(link, ((TextView) dialog.findViewById(R.id.txLink)).getText().toString());

        List<Request<?>> sent = new ArrayList<>();
        // Records each queued request and cancels it so nothing leaves the test; sent.get(0) is
        // the share post.
        app.getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                sent.add(request);
                request.cancel();
            }
        });
        dialog.findViewById(R.id.btnShare).performClick();
        // The post travels as JSON in the data query parameter, under method then say_post;
        // Uri.parse decodes it.
        JSONObject post = new JSONObject(Uri.parse(sent.get(0).getUrl()).getQueryParameter("data"))
                .getJSONObject("method").getJSONObject("say_post");
        assertEquals(link, post.getString("link"));
        assertEquals("Listening to Dons - Pasaka", post.getString("text"));
    }
}
