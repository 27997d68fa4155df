/*
 * Robolectric tests that start MainActivity against a local ApiServer and drive the account
 * screens through their real views. They cover the e-mail login and contact edit, the Facebook,
 * Twitter, Google and Draugiem logins, profile linking and the profile page. Each test calls
 * startApp first, which fills server, main and activity, and stopServer hands server to
 * Host.finish after every test. Provider logins are answered by feeding a result intent to the
 * activity that the click started. Requests to the providers' own servers are caught on the app's
 * Volley queue by holdProviderCalls and failed as a lost connection.
 */
package com.quatanix.ehr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.database.User;
import com.quatanix.ehr.fragments.AllFavSongsFragment;
import com.quatanix.ehr.fragments.IntroFragment;
import com.quatanix.ehr.fragments.ProfileFragment;
import com.quatanix.ehr.fragments.RegisterFragment;
import com.quatanix.ehr.fragments.TabFragment;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.ApiServer;

/** The account screens: e-mail and social logins, linked providers, the profile. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Session.class, Host.Controller.class, Host.Controls.class})
public class AccountTest {

    // user() and holdProviderCalls reach the login manager and the request queue through this
    // application.
    private final App app = (App) RuntimeEnvironment.getApplication();
    // Still null if a test fails before startApp; it is passed to Host.finish either way.
    private ApiServer server;
    private ActivityController<MainActivity> main;
    private MainActivity activity;

    @After
    public void stopServer() {
        Host.finish(server);
    }

    // Waits for tvChannelTitle, so the main screen is laid out before any test clicks; idleUntil's
    // false result fails the test.
    private void startApp(ApiServer apiServer) throws Exception {
        server = Host.startServer(apiServer);
        main = Host.startMain();
        activity = main.get();
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.tvChannelTitle) != null));
    }

    private User user() {
        return app.getLoginManager().user;
    }

    // The fragment now in MainActivity's container, or null when it is empty.
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Hosts a fragment in MainActivity's container, as MainActivity.openFragment does. */
    private void host(Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
        // commit is asynchronous, so this waits until the fragment is both shown and resumed and
        // its views exist.
        assertTrue(Host.idleUntil(() -> shown() == fragment && fragment.isResumed()));
    }

    private void waitFor(Class<? extends Fragment> type) {
        // Requiring resumed, not only present, means the fragment's views can already be found and
        // clicked.
        assertTrue(Host.idleUntil(() -> type.isInstance(shown()) && shown().isResumed()));
    }

    private void submit(String email, String secondField) {
        ((EditText) activity.findViewById(R.id.etRegisterEmail)).setText(email);
        // The second field goes wherever RegisterFragment left a field visible, e.g. in
        // TYPE_CONTACT_INFO the password is GONE, so secondField lands in the phone.
        int second = activity.findViewById(R.id.etRegisterPassword).getVisibility() == View.VISIBLE
                ? R.id.etRegisterPassword : R.id.etRegisterPhone;
        ((EditText) activity.findViewById(second)).setText(secondField);
        activity.findViewById(R.id.btnRegisterSubmit).performClick();
    }

    /** The login activity that a click started, answered as the provider's sign-in screen would. */
    private void answerLogin(int requestCode, Intent data) {
        // Takes the activity that the click started, checks its request code, then delivers
        // RESULT_OK with data to MainActivity.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, login.requestCode);
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, data);
    }

    // A Facebook result for userId with a fixed token; the server stub names the user "Listener "
    // plus that id, as the tests assert.
    private static Intent facebook(String userId) {
        return new Intent().putExtra(com.facebook.login.LoginManager.EXTRA_USER_ID, userId)
                .putExtra(com.facebook.login.LoginManager.EXTRA_TOKEN, "fb-token");
    }

    private Dialog loginDialog() {
        activity.showLoginDialog();
        // The dialog that showLoginDialog just opened.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void emailLoginAndContactInfo() throws Exception {
        startApp(ApiServer.start());
        activity.openRegisterFragment(RegisterFragment.TYPE_LOGIN);
        waitFor(RegisterFragment.class);
        submit("anna@example.test", "radio123");
        // A successful login goes back, which here ends on TabFragment.
        assertTrue(Host.idleUntil(() -> user().isLogged() && shown() instanceof TabFragment));
        assertEquals("Anna Bērziņa", user().getFullName());

        activity.openRegisterFragment(RegisterFragment.TYPE_CONTACT_INFO);
        waitFor(RegisterFragment.class);
        // The contact form is prefilled with the stored phone.
        assertEquals("+371 20000000", ((TextView) activity.findViewById(R.id.etRegisterPhone)).getText().toString());
        submit("anna@example.test", "+371 29999999");
        assertTrue(Host.idleUntil(() -> activity.getString(R.string.login_data_updated).equals(ShadowToast.getTextOfLatestToast())));
        // The new phone only shows in the user after this call and a later refresh.
        activity.sendUserProfile();
        assertTrue(Host.idleUntil(() -> "+371 29999999".equals(user().getPhone())));
    }

    @Test
    public void emailLoginFromTheLoginDialogRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        startApp(ApiServer.start());
        loginDialog().findViewById(R.id.ivLoginEM).performClick();
        waitFor(RegisterFragment.class);
        submit("anna@example.test", "");
        // No idle is needed: the empty check toasts during performClick, before any request.
        assertEquals(activity.getString(R.string.register_error_empty), ShadowToast.getTextOfLatestToast());
        submit("anna@example.test", "wrong");
        // The wrong password gets an error toast, the user stays logged out, and the form stays
        // up.
        assertTrue(Host.idleUntil(() -> activity.getString(R.string.auth_error_400).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(user().isLogged());
        assertTrue(shown() instanceof RegisterFragment);
    }

    @Test
    public void facebookLoginFromTheLoginDialogSignsTheUserIn() throws Exception {
        startApp(ApiServer.start());
        loginDialog().findViewById(R.id.ivLoginFB).performClick();
        answerLogin(com.facebook.login.LoginManager.REQUEST_CODE, facebook("fb-7"));
        assertTrue(Host.idleUntil(() -> user().isLogged()));
        assertEquals("Listener fb-7", user().getFullName());

        // Without birthday, phone and the rest the user may not vote: a contest asks for them.
        host(new ProfileFragment());
        // The contest card appears only once the profile's data has loaded.
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.rlMainLayout) != null));
        activity.findViewById(R.id.rlMainLayout).performClick();
        waitFor(RegisterFragment.class);
        // A visible phone field shows the contact form opened, not the login.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.etRegisterPhone).getVisibility());
    }

    @Test
    public void twitterLoginFromTheIntroSignsInAndAsksForContactInfo() throws Exception {
        startApp(ApiServer.start());
        IntroFragment intro = new IntroFragment();
        host(intro);
        // The player is read before the pause, so the assert checks that this same player was
        // released.
        MediaPlayer video = ReflectionHelpers.getField(intro, "videoPlayer");
        main.pause().resume();
        assertEquals("a pause hands the video to a new player", ShadowMediaPlayer.State.END, shadowOf(video).getState());
        activity.findViewById(R.id.ivLoginTW).performClick();
        answerLogin(TwitterAuthClient.REQUEST_CODE, new Intent().putExtra(TwitterAuthClient.EXTRA_USER_ID, 31L)
                .putExtra(TwitterAuthClient.EXTRA_TOKEN, "tw-token").putExtra(TwitterAuthClient.EXTRA_SECRET, "tw-secret"));
        assertTrue(Host.idleUntil(() -> user().isLogged()));
        assertEquals("Listener 31", user().getFullName());
        // After a Twitter login the app opens the contact form by itself.
        waitFor(RegisterFragment.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.etRegisterPhone).getVisibility());
    }

    @Test
    public void socialProfilesLinkAndUnlinkAProvider() throws Exception {
        startApp(ApiServer.start());
        // A null callback, since no RegisterFragment takes part here.
        app.getLoginManager().loginWithMail("anna@example.test", "radio123", null);
        assertTrue(Host.idleUntil(() -> user().isLogged()));
        activity.openSocialFragment();
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.rlFacebook_join) != null));
        // Before any link, the list of joined providers is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.llJoinedContainer).getVisibility());

        activity.findViewById(R.id.rlFacebook_join).performClick();
        answerLogin(com.facebook.login.LoginManager.REQUEST_CODE, facebook("fb-9"));
        // Linking swaps Facebook's join row for its disjoin row, leaves Twitter's join row, and
        // keeps the e-mail account's name.
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.rlFacebook_disjoin).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, activity.findViewById(R.id.rlFacebook_join).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlTwitter_join).getVisibility());
        assertEquals("Anna Bērziņa", user().getFullName());

        activity.findViewById(R.id.rlFacebook_disjoin).performClick();
        assertTrue(Host.idleUntil(() -> activity.findViewById(R.id.rlFacebook_join).getVisibility() == View.VISIBLE));
        // After unlinking, the user's connected profiles are empty again.
        assertEquals("[]", user().getConnectedProfiles());
    }

    @Test
    public void profileShowsNameFavouritesAndContests() throws Exception {
        // A copy of the stub data with six liked songs instead of two.
        Path data = Files.createTempFile("six-liked", ".json");
        Files.writeString(data, Files.readString(Paths.get("stubs", "server", "data.json"))
                .replace("\"liked\": [101, 103]", "\"liked\": [101, 102, 103, 104, 105, 106]"));
        startApp(ApiServer.start(data));
        app.getLoginManager().loginWithMail("anna@example.test", "radio123", null);
        assertTrue(Host.idleUntil(() -> user().isLogged()));
        host(new ProfileFragment());
        assertEquals("Anna Bērziņa", ((TextView) activity.findViewById(R.id.tvUserName)).getText().toString());
        // With six liked songs the profile lists five, so the sixth only shows on the full list
        // below, which holds 6.
        assertEquals("five songs and four dividers", 9, ((LinearLayout) activity.findViewById(R.id.llsongsContainer)).getChildCount());
        ViewPager contests = activity.findViewById(R.id.vpProfilePager);
        // The contests load asynchronously; two are expected.
        assertTrue(Host.idleUntil(() -> contests.getAdapter().getCount() == 2 && activity.findViewById(R.id.rlMainLayout) != null));
        assertEquals("Concert tickets", ((TextView) activity.findViewById(R.id.tvContestText)).getText().toString());
        activity.findViewById(R.id.rlMainLayout).performClick();
        Intent contest = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.radio-site.example/contests/21", contest.getStringExtra("web_url"));
        activity.findViewById(R.id.rlSendEmail).performClick();
        // The started intent wraps the mail intent in its EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getScheme());
        assertEquals(activity.getString(R.string.profile_email_adress), mail.getData().getSchemeSpecificPart());

        activity.findViewById(R.id.rlViewAll).performClick();
        waitFor(AllFavSongsFragment.class);
        assertTrue(Host.idleUntil(() -> ((RecyclerView) activity.findViewById(R.id.rvFavsList)).getAdapter().getItemCount() == 6));

        // Back on the profile with the session gone: it shows the logins, which start the same logins.
        server.dropSessions();
        // With the server's sessions dropped, coming back to the profile ends the login.
        activity.goBack();
        assertTrue(Host.idleUntil(() -> !user().isLogged()
                && activity.findViewById(R.id.llNotLoggedContainer).getVisibility() == View.VISIBLE));
        activity.findViewById(R.id.ivLoginFB).performClick();
        // The logged-out profile starts the same provider logins as the dialog.
        assertEquals(com.facebook.login.LoginManager.REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        activity.findViewById(R.id.ivLoginTW).performClick();
        assertEquals(TwitterAuthClient.REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    /** Calls to the sign-in providers' own servers, answered as an unreachable host (they are not rebuilt). */
    private final List<Request<?>> providerCalls = new CopyOnWriteArrayList<>();

    // Must run after startApp, since it reads server.url(). Any queued request outside the stub
    // server is recorded in queue order, failed with NoConnectionError and cancelled, so it never
    // leaves the test.
    private void holdProviderCalls() {
        app.getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && !request.getUrl().startsWith(server.url())) {
                providerCalls.add(request);
                request.deliverError(new NoConnectionError());
                request.cancel();
            }
        });
    }

    @Test
    public void googleReachesItsTokenRequestAndDraugiemItsAuthorizeCall() throws Exception {
        startApp(ApiServer.start());
        holdProviderCalls();
        loginDialog().findViewById(R.id.ivLoginGO).performClick();
        answerLogin(1912, new Intent().putExtra(GoogleSignInApi.EXTRA_ID, "g-5").putExtra(GoogleSignInApi.EXTRA_SERVER_AUTH_CODE, "code-1"));
        // The Google result's server auth code is exchanged at Google's token endpoint, the first
        // held call.
        assertEquals("https://www.googleapis.com/oauth2/v4/token", providerCalls.get(0).getUrl());
        assertTrue(new String(providerCalls.get(0).getBody()).contains("code=code-1"));

        // The installed package's signing certificate, which a device's package manager reports.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{0})};
        loginDialog().findViewById(R.id.ivLoginDR).performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // Draugiem's login opens a web page with request code 700.
        assertEquals(700, login.requestCode);
        // The hash sent to Draugiem is compared with a fixed value derived from the one-byte test
        // certificate above.
        assertEquals("the certificate's SHA-1 in Base64", "W6k8nbDP+T9StSHXQg5D9u2ieE8=",
                Uri.parse(login.intent.getStringExtra("web_url")).getQueryParameter("hash"));
        // Builds the web activity from the started intent to check that it loads the same URL.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, login.intent).setup().get();
        WebView wv = web.findViewById(R.id.wv);
        assertEquals(login.intent.getStringExtra("web_url"), shadowOf(wv).getLastLoadedUrl());
        // Simulates Draugiem redirecting with an auth code; the web activity then sends its
        // authorize call, the second held call.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, "http://www.draugiem.lv/ehr?dr_auth_status=ok&dr_auth_code=c-77", null);
        assertTrue(providerCalls.get(1).getUrl().matches("https://api\\.draugiem\\.lv/json/\\?action=authorize&app=.*&code=c-77"));
        assertTrue(web.isFinishing());
        // After that call fails, the web activity finishes with empty result_data.
        assertEquals("", shadowOf(web).getResultIntent().getStringExtra("result_data"));
        shadowOf(activity).receiveResult(login.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        // Relaying that empty result leaves the user logged out.
        assertFalse(user().isLogged());

        // With the provider's data, the app's own server signs the Draugiem user in.
        loginDialog().findViewById(R.id.ivLoginDR).performClick();
        // result_data carries Draugiem's reply as JSON with apikey and uid, which the stub server
        // accepts as user 77.
        answerLogin(700, new Intent().putExtra("result_data", "{\"apikey\":\"k-1\",\"uid\":\"77\"}"));
        assertTrue(Host.idleUntil(() -> user().isLogged()));
        assertEquals("Listener 77", user().getFullName());
    }
}
