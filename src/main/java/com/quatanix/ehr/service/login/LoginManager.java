/*
 * Keeps one locally stored User profile and the LocalSongInfo vote rows in step with the server
 * across email and social sign-in flows. Each login entry point records currentLoginType and the
 * result listener, then starts a provider sign-in. The provider callback sends the returned id and
 * token either as an auth request (not yet logged in) or as a join request (already logged in).
 * Successful auth or profile responses go through loginUserWithData, which writes the profile to
 * Realm, copies session cookies into the webview store and reconciles song rows with the server's
 * liked list. The listener and currentLoginType are shared mutable fields, so a later login call
 * overwrites them and any request still pending reports to the new listener.
 */
package com.quatanix.ehr.service.login;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.quatanix.ehr.MainActivity;
import com.quatanix.ehr.R;
import com.quatanix.ehr.constants.RLinks;
import com.quatanix.ehr.database.LocalSongInfo;
import com.quatanix.ehr.database.User;
import com.quatanix.ehr.interfaces.ProfileUpdatedInterface;
import com.quatanix.ehr.objects.SongMeta;
import com.quatanix.ehr.util.DataParser;
import com.quatanix.ehr.util.ReqUtil;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import io.realm.Realm;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Constructed with an open Realm, the request queue and the same CookieManager the queue's HTTP
 * stack writes into; logout and updateCookies read that store.
 */
public class LoginManager {

    /**
     * The one User row this class edits: either the first stored row, or a freshly built one on
     * first run; every change to it is wrapped in a Realm transaction.
     */
    public User user;
    private Realm realm;
    private Context ctx;
    private CookieManager cookieManager;

    private RequestQueue queue;
    private LoggedResult loggedResultInterface;
    /**
     * Set true after an email login, or a Twitter, Facebook or DR login, whose response carries
     * needExtraInfo; this class never clears it, only setShouldShowReg does.
     */
    private boolean shouldShowRegFragment;

    /**
     * Login type codes, sent to the server as the loginType parameter and compared in
     * isSocialLogin.
     */
    public static final int LOGIN_DR = 1;
    public static final int LOGIN_FB = 2;
    public static final int LOGIN_TW = 3;
    public static final int LOGIN_GO = 4;
    public static final int LOGIN_EMAIL = 5;

    private ProfileUpdatedInterface profileUpdatedInterface;

    public void setLoggedResultInterface(LoggedResult loggedResultInterface) {
        this.loggedResultInterface = loggedResultInterface;
    }

    public void setProfileUpdatedInterface(ProfileUpdatedInterface profileUpdatedInterface) {
        this.profileUpdatedInterface = profileUpdatedInterface;
    }

    /**
     * Written by each loginWith method and read later, when request bodies are built and when auth
     * responses are parsed.
     */
    private int currentLoginType;
    /**
     * Set only by loginWithDR; when true, saveDRData reports success without calling the auth or
     * join endpoint.
     */
    private boolean shareLogin;

    public LoginManager(Realm realm, Context ctx, RequestQueue queue,
                        CookieManager manager) {
        this.realm = realm;
        this.ctx = ctx;
        // getUser queries realm, so realm has to be assigned before this line.
        this.user = getUser();
        this.queue = queue;
        cookieManager = manager;
    }

    /**
     * Receives true after a successful login, join, unjoin or shared DR login, and false on logout
     * or on a failed auth request.
     */
    public interface LoggedResult {
        void onLoginResult(boolean success);
    }

    /**
     * Returns the first stored User. If none exists, it creates one with local id 0, empty strings
     * and isLogged false, inside its own transaction.
     */
    private User getUser() {
        User user = realm.where(User.class).findFirst();
        if (user == null) {
            realm.beginTransaction();

            user = new User();
            user.setLocalId(0);
            user.setImageUrl("");
            user.setSongsArray("");
            user.setFullName("");
            user.setIsLogged(false);
            user.setBirthday("");
            user.setGender("");

            realm.copyToRealmOrUpdate(user);
            realm.commitTransaction();
        }
        return user;
    }

    /**
     * Clears the profile and all thumb-down marks in one transaction, then the webview cookies and
     * the Java cookie store. The listener then gets onLoginResult(false).
     */
    public void logoutUser() {
        realm.beginTransaction();
        user.setIsLogged(false);
        user.setFullName("");
        user.setImageUrl("");
        user.setSongsArray("");
        realm.copyToRealmOrUpdate(user);
        List<LocalSongInfo> localSongs = realm.where(LocalSongInfo.class).findAll();
        // Walks every stored song row and clears only the thumb-down mark; thumb-up and sync flags
        // are left as they are.
        for (int i = localSongs.size() - 1; i >= 0; i--) {
            LocalSongInfo info = localSongs.get(i);
            if (info.isThumbDown()) {
                info.setThumbDown(false);
                realm.copyToRealmOrUpdate(info);
            }
        }
        realm.commitTransaction();
        // The webview's copies of the session cookies go too, so its pages are signed out as well.
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
        cookieManager.getCookieStore().removeAll();

        // The Facebook SDK session is ended too, so a later Facebook login does not silently reuse
        // it.
        com.facebook.login.LoginManager.getInstance().logOut();
        // Called last, after the database and both cookie stores are cleared.
        if (loggedResultInterface != null) {
            loggedResultInterface.onLoginResult(false);
        }
    }

    /**
     * Used by the social auth response, which supplies no email, phone, gender or birthday: these
     * become empty and the location becomes 0.
     */
    private boolean loginUserWithData(String id, String imageUrl, String songs, String fullname) {
        return loginUserWithData(id, imageUrl, songs, fullname, "", "", "", "", 0);
    }

    /**
     * Writes every profile field and sets isLogged true in one transaction. It then copies
     * cookies, reconciles song rows and notifies the profile listener, in that order. The return
     * value is always true and every caller here ignores it.
     */
    private boolean loginUserWithData(String id, String imageUrl, String songs, String fullname, String email, String phone, String gender, String bday, long locationId) {
        realm.beginTransaction();
        user.setId(id);
        user.setImageUrl(imageUrl);
        user.setSongsArray(songs);
        user.setFullName(fullname);
        user.setEmail(email);
        user.setPhone(phone);
        user.setIsLogged(true);
        user.setLocationId(locationId);
        user.setBirthday(bday);
        user.setGender(gender);
        realm.copyToRealmOrUpdate(user);
        realm.commitTransaction();
        // Copies whatever the Java cookie store holds for the site at this moment, which is after
        // the login response was received.
        updateCookies();
        // Reads user.getSongsArray, so it must run after the commit above has stored the new songs
        // string.
        updateLikedSongsDB();

        if (profileUpdatedInterface != null)
            profileUpdatedInterface.onUpdated();
        return true;
    }

    /**
     * Each cookie the Java store holds for the site URI is set in the webview store under the
     * cookie's domain. Only name=value is passed, so attributes such as path or expiry are not
     * carried over.
     */
    private void updateCookies() {
        List<HttpCookie> cookies = cookieManager.getCookieStore().get(URI.create("https://www.music-site.example"));
        for (HttpCookie cookie : cookies) {
            android.webkit.CookieManager.getInstance().setCookie(cookie.getDomain(), String.format("%s=%s", cookie.getName(), cookie.getValue()));
        }
    }

    /**
     * Reconciles local rows with the server's liked list in three transactions. Example: server
     * likes [3, 7]; local rows are 3 (not liked), 5 (liked, no sync pending) and 9 (liked, sync
     * pending). Pass one marks 3 liked, unmarks 5 and leaves 9, leaving [7]. Pass two creates row
     * 7 as liked. Pass three deletes 5 unless it is thumb-down.
     */
    private void updateLikedSongsDB() {
        SongMeta[] songs = DataParser.parseSongsInfo(user.getSongsArray());
        List<Integer> serverIds = new ArrayList<>();
        for (int i = 0; i < songs.length; i++) {
            serverIds.add(songs[i].getId());
        }
        List<LocalSongInfo> localSavedInfo = realm.where(LocalSongInfo.class).findAll();

        realm.beginTransaction();

        // ids left in serverIds afterwards are liked on the server but not stored locally yet
        for (int i = 0; i < localSavedInfo.size(); i++) {
            LocalSongInfo localInfo = localSavedInfo.get(i);

            boolean serverContains = false;
            for (int j = 0; j < serverIds.size(); j++) {
                if (serverIds.get(j) == localInfo.getId()) {
                    serverContains = true;
                    // Removing the matched id stops it from being re-created in the second pass;
                    // the break is needed because indexes after j have shifted.
                    serverIds.remove(j);
                    break;
                }
            }

            if (serverContains) {
                localInfo.setThumbUp(true);
            } else if(!localInfo.isSyncRequired()){
                localInfo.setThumbUp(false);
            }
            realm.copyToRealmOrUpdate(localInfo);
        }

        realm.commitTransaction();
        realm.beginTransaction();

        // These rows come from the server's list, so they are written as liked and already in
        // sync.
        for (int i = 0; i < serverIds.size(); i++) {
            LocalSongInfo info = new LocalSongInfo();
            info.setId(serverIds.get(i));
            info.setThumbUp(true);
            info.setSyncRequired(false);
            realm.copyToRealmOrUpdate(info);
        }

        realm.commitTransaction();

        realm.beginTransaction();

        // This runs after the first two passes, so it removes every row that is not liked, not
        // disliked and not waiting to be synced: rows the server dropped and rows never voted on.
        List<LocalSongInfo> forDelete = realm.where(LocalSongInfo.class).equalTo("thumbUp", false)
                .equalTo("thumbDown", false).equalTo("syncRequired", false).findAll();

        // Walking from the end keeps the remaining indexes valid if the live result list shrinks
        // as rows are deleted.
        for (int i = forDelete.size() - 1; i >= 0; i--) {
            LocalSongInfo info = forDelete.get(i);
            info.deleteFromRealm();
        }

        realm.commitTransaction();
    }

    /**
     * Links a social account to a user who is already logged in. The login type is sent from
     * currentLoginType as read when the request body is built, not when this method is called.
     */
    private void sendUserJoin(final String userId, final String accessToken) {

        // The response goes to parseUserJoin. An error goes to handleError, which can log the user
        // out but does not call the result listener.
        StringRequest sr = new StringRequest(Request.Method.POST, RLinks.getUserJoin(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("UserJoin", response);
                        parseUserJoin(response);
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("UserJoin_e", error.getMessage() + " ");
                handleError(error);

            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put("loginType", String.valueOf(currentLoginType));
                params.put("socUserId", userId);
                params.put("accessToken", accessToken);
                // Only the parameter names are logged, not the id or token values.
                Log.d("AuthParams", params.keySet().toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ReqUtil.generateHeaders(ctx);
            }
        };

        MainActivity.setRetryPolicy(sr, 5);
        queue.add(sr);
    }

    /**
     * Calls the listener with true only when status is "ok". Any other status, or JSON that fails
     * to parse, leaves the listener uncalled.
     */
    private void parseUserJoin(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            String status = obj.getString("status");
            if (status.equals("ok")) {
                if (loggedResultInterface != null)
                    loggedResultInterface.onLoginResult(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the stored listener with the one given. socType is sent as loginType and picks
     * which linked provider is detached. Errors are only logged, and no retry policy is set on
     * this request.
     */
    public void sendUnjoinProfile(final int socType, LoggedResult loggedResultInterface) {
        this.loggedResultInterface = loggedResultInterface;
        StringRequest sr = new StringRequest(Request.Method.POST, RLinks.getUserUnjoin(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("UserUnjoin", response);
                        parseUserUnjoin(response);
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("UserUnjoin_e", error.getMessage() + " ");
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put("loginType", String.valueOf(socType));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ReqUtil.generateHeaders(ctx);
            }
        };

        queue.add(sr);
    }

    /**
     * Same rule as parseUserJoin: only status "ok" calls the listener, with true.
     */
    private void parseUserUnjoin(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            String status = obj.getString("status");
            if (status.equals("ok")) {
                if (loggedResultInterface != null)
                    loggedResultInterface.onLoginResult(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used when no user is logged in. The response is handled by parseUserAuthResponse; any
     * network or HTTP error reports false to the listener.
     */
    private void sendUserAuthReq(final String userSocId, final String accessToken) {

        StringRequest sr = new StringRequest(Request.Method.POST, RLinks.getUserAuth(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("sendUserAuthReq", response);
                        parseUserAuthResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("sendUserAuthReq", error.getMessage() + " ");
                // The server's error body is logged when one came back.
                if (error.networkResponse != null && error.networkResponse.data != null)
                    Log.d("sendUserAuthReq_!", new String(error.networkResponse.data));
                if (loggedResultInterface != null)
                    loggedResultInterface.onLoginResult(false);
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put("loginType", String.valueOf(currentLoginType));
                params.put("socUserId", userSocId);
                params.put("accessToken", accessToken);
                Log.d("AuthParams", params.keySet().toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ReqUtil.generateHeaders(ctx);
            }
        };
        MainActivity.setRetryPolicy(sr, 5);
        queue.add(sr);
    }

    /**
     * Only an HTTP 400 response shows the auth error toast; any other status is ignored here.
     */
    private void handleAuthError(VolleyError error) {
        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 400)
            Toast.makeText(ctx, ctx.getString(R.string.auth_error_400), Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs the user out only when they are logged in and the error's string form equals the
     * AuthFailureError class name. A timeout shows a toast; other errors are only logged.
     */
    public void handleError(VolleyError error) {
        if (error != null) {
            Log.d("VoteDown", error.getMessage() + " " + error.toString());
            if (error.toString().equals("com.android.volley.AuthFailureError") && user.isLogged()) {
                logoutUser();
            } else if (error.toString().equals("com.android.volley.TimeoutError")) {
                Toast.makeText(ctx, "Network timeout, check connection", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A logged-in user gets their connected profiles, profile fields and song rows refreshed, and
     * the result listener is not called. Otherwise the response is handled as a fresh auth
     * response, which does call it.
     */
    public void parseProfileResponse(String response) {
        if (user.isLogged()) {
            updateConnectedProfiles(response);
            updateUserAndLikedSongsDB(response);
        } else {
            parseUserAuthResponse(response);
        }
    }

    /**
     * Stores data.connectedProfiles as JSON text. A missing key throws, is caught, and leaves the
     * stored value unchanged.
     */
    private void updateConnectedProfiles(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            String status = obj.getString("status");
            if (status.equals("ok")) {
                JSONObject data = obj.getJSONObject("data");
                JSONArray connectedProfiles = data.getJSONArray("connectedProfiles");
                updateUserConnectedProfiles(connectedProfiles.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateUserConnectedProfiles(String connectedProfiles) {
        realm.beginTransaction();
        user.setConnectedProfiles(connectedProfiles);
        realm.copyToRealmOrUpdate(user);
        realm.commitTransaction();
    }

    /**
     * name and imageUrl are read with getString, so a response missing either throws before
     * anything is written. The other fields are optional.
     */
    private void updateUserAndLikedSongsDB(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            String status = obj.getString("status");
            if (status.equals("ok")) {
                JSONObject data = obj.getJSONObject("data");
                final String id = data.optString("id");
                String name = data.getString("name");
                final String imageUrl = data.getString("imageUrl");
                JSONArray songsArray = data.optJSONArray("songs");
                String email = data.optString("email");
                String phone = data.optString("phone");
                String gender = data.optString("gender");
                String bday = data.optString("birthday");
                // optLong gives 0 when locationId is missing or not numeric.
                long locationId = data.optLong("locationId");

                // org.json renders a JSON null as the text "null" in optString and getString, so
                // these checks turn such values into empty strings.
                if (email.equals("null"))
                    email = "";

                if (phone.equals("null"))
                    phone = "";

                if (gender.equals("null"))
                    gender = "";

                if (bday.equals("null"))
                    bday = "";

                if (name.equals("null"))
                    name = "";

                // A missing or non-array songs value is stored as an empty string.
                String songs = songsArray != null ? songsArray.toString() : "";
                loginUserWithData(id, imageUrl, songs, name, email, phone, gender, bday, locationId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports false on a non-"ok" status or a parse failure. On success it stores the profile
     * first, then signals the listener.
     */
    private void parseUserAuthResponse(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            String status = obj.getString("status");
            if (status.equals("ok")) {
                JSONObject data = obj.getJSONObject("data");
                final String id = data.optString("id");
                String name = data.getString("name");
                final String imageUrl = data.getString("imageUrl");
                JSONArray songsArray = data.optJSONArray("songs");
                boolean shouldGetExtra = data.optBoolean("needExtraInfo");

                if (name.equals("null"))
                    name = "";

                String songs = songsArray != null ? songsArray.toString() : "";
                loginUserWithData(id, imageUrl, songs, name);

                if (loggedResultInterface != null) {
                    // The registration flag is set before the callback so the listener can read
                    // shouldShowReg inside it. A Google login cannot set it, because isSocialLogin
                    // excludes LOGIN_GO.
                    if (isSocialLogin() && shouldGetExtra)
                        setShouldShowReg(true);

                    loggedResultInterface.onLoginResult(true);
                }
            } else {
                if (loggedResultInterface != null)
                    loggedResultInterface.onLoginResult(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (loggedResultInterface != null)
                loggedResultInterface.onLoginResult(false);
        }
    }

    /**
     * Stores the login type, shareLogin and the listener before starting; saveDRData reads all
     * three later.
     */
    public void loginWithDR(Activity drAuthAct, LoggedResult loggedResultInterface, boolean shareLogin) {
        currentLoginType = LOGIN_DR;
        this.shareLogin = shareLogin;
        this.loggedResultInterface = loggedResultInterface;
        new DRAuthorize(drAuthAct).startLogin();
    }

    /**
     * Only records the type and listener here; handleGoogleSignInResult is the method in this
     * class that takes the resulting GoogleSignInResult.
     */
    public void loginWithGoogle(MainActivity activity, LoggedResult loggedResultInterface) {
        currentLoginType = LOGIN_GO;
        this.loggedResultInterface = loggedResultInterface;
        activity.loginWithGoogle();
    }

    public void loginWithTW(MainActivity activity, LoggedResult loggedResultInterface) {
        currentLoginType = LOGIN_TW;
        this.loggedResultInterface = loggedResultInterface;
        // On failure the error is only logged, so the listener is not called.
        activity.mTwitterAuthClient.authorize(activity, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                Log.d("success", result.data.toString());
                parseTwitterResponse(result);
            }

            @Override
            public void failure(TwitterException exception) {
                Log.d("failure", exception.getMessage() + " ");
            }
        });
    }

    public void loginWithFacebook(MainActivity activity, LoggedResult loggedResultInterface) {
        Log.d("Facebook", "loging in with facebook");
        currentLoginType = LOGIN_FB;
        this.loggedResultInterface = loggedResultInterface;
        // Clears any cached Facebook session first, so the SDK asks for a fresh login.
        com.facebook.login.LoginManager.getInstance().logOut();

        // Cancel and error are only logged, so the listener hears nothing in those cases. The
        // callback is registered on the activity's callbackManager, which has to receive the
        // activity result.
        com.facebook.login.LoginManager.getInstance().registerCallback(activity.callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d("Facebook_resp", "recieved");
                        parseFacebookResponse(loginResult);
                    }

                    @Override
                    public void onCancel() {
                        Log.d("Facebook", "onCancel_called");
                    }

                    @Override
                    public void onError(FacebookException err) {
                        Log.d("Facebook", "onError_called");
                    }
                });
        // Passing null asks for no explicit read permissions.
        com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(activity, null);
    }

    /**
     * Email login sets currentLoginType to LOGIN_EMAIL, which isSocialLogin excludes.
     */
    public void loginWithMail(final String email, final String pw, LoggedResult loggedResultInterface) {
        // Unlike the social auth requests, no retry policy is set on this request.
        this.loggedResultInterface = loggedResultInterface;
        currentLoginType = LOGIN_EMAIL;

        StringRequest sr = new StringRequest(Request.Method.POST, RLinks.getLoginMail(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Login_mail", response);
                        parseMailResponse(response);
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Login_e", error.getMessage() + " ");
                if (error.networkResponse != null && error.networkResponse.data != null)
                    Log.d("Login_e", new String(error.networkResponse.data) + " ");
                // handleError runs first and may log the user out; handleAuthError then toasts on
                // a 400. The listener is not called on this path.
                handleError(error);
                handleAuthError(error);
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("password", pw);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ReqUtil.generateHeaders(ctx);
            }
        };
        queue.add(sr);
    }

    /**
     * name, imageUrl, email and phone are read with getString, so if any is missing nothing is
     * stored and the listener is not called. needExtraInfo raises the registration flag here
     * whatever the login type.
     */
    private void parseMailResponse(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            String status = obj.getString("status");
            if (status.equals("ok")) {
                JSONObject data = obj.getJSONObject("data");
                final String id = data.optString("id");
                String username = data.getString("name");
                final String imageUrl = data.getString("imageUrl");
                String email = data.getString("email");
                JSONArray songsArray = data.optJSONArray("songs");
                String phone = data.getString("phone");
                boolean shouldGetExtra = data.optBoolean("needExtraInfo");
                String gender = data.optString("gender");
                String bday = data.optString("birthday");
                long locationId = data.optLong("locationId");

                if (phone.equals("null"))
                    phone = "";

                if (gender.equals("null"))
                    gender = "";

                if (bday.equals("null"))
                    bday = "";

                if (username.equals("null"))
                    username = "";

                String songs = songsArray != null ? songsArray.toString() : "";


                loginUserWithData(id, imageUrl, songs, username, email, phone, gender, bday, locationId);
                // Re-parses the same response and stores connected profiles in a separate
                // transaction, after loginUserWithData has already notified the profile listener.
                updateConnectedProfiles(response);

                if (loggedResultInterface != null) {
                    if (shouldGetExtra)
                        setShouldShowReg(true);

                    loggedResultInterface.onLoginResult(true);
                }
            } else {
                if (loggedResultInterface != null)
                    loggedResultInterface.onLoginResult(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the stored full name along with the new email and phone. The local User is not changed
     * here; a successful response only shows a toast.
     */
    public void editUserInfo(final String newEmail, final String newPhone) {
        final String name = user.getFullName();

        StringRequest sr = new StringRequest(Request.Method.POST, RLinks.getEditInfo(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("EditInfo", response);
                        parseEditResponse(response);
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; the caller gets no signal.
                Log.d("EditInfo_e", error.getMessage() + " ");
                if (error.networkResponse != null && error.networkResponse.data != null)
                    Log.d("EditInfo_e", new String(error.networkResponse.data) + " ");
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put("email", newEmail);
                params.put("phone", newPhone);
                params.put("name", name);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ReqUtil.generateHeaders(ctx);
            }
        };
        queue.add(sr);
    }

    /**
     * Shows a toast on status "ok"; any other status is ignored.
     */
    private void parseEditResponse(String response) {
        try {
            JSONObject obj = new JSONObject(response);
            String status = obj.getString("status");
            if (status.equals("ok")) {
                Toast.makeText(ctx, ctx.getString(R.string.login_data_updated), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A logged-out user is authenticated with the Facebook id and token; a logged-in user has the
     * Facebook account joined to the current one.
     */
    private void parseFacebookResponse(LoginResult loginResult) {
        final String userId = loginResult.getAccessToken().getUserId();
        String token = loginResult.getAccessToken().getToken();

        Log.d("LoginFB", loginResult.getAccessToken().toString());
        Log.d("LoginFB", "userId; " + userId);

        if (!user.isLogged()) sendUserAuthReq(userId, token);
        else sendUserJoin(userId, token);
    }

    /**
     * Exchanges the server auth code at the Google OAuth token endpoint, using the web client id
     * and secret from resources, then authenticates or joins with the access token it gets back.
     * This request sends no custom headers, unlike the app server requests.
     */
    public void handleGoogleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acc = result.getSignInAccount();
            if (acc != null) {
                final String authCode = acc.getServerAuthCode();
                final String userId = acc.getId();
                Log.d("LoginGO", "userId: " + userId);

                // exchange the server auth code for an access token
                StringRequest sr = new StringRequest(Request.Method.POST, "https://www.googleapis.com/oauth2/v4/token",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d("AuthCode", "token response received");
                                try {
                                    JSONObject obj = new JSONObject(response);
                                    String accessToken = obj.getString("access_token");
                                    // An empty access_token stops here without calling the
                                    // listener; a missing key throws and is caught the same way.
                                    if (!TextUtils.isEmpty(accessToken)) {
                                        if (!user.isLogged())
                                            sendUserAuthReq(userId, accessToken);
                                        else sendUserJoin(userId, accessToken);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("AuthCode_e", error.getMessage() + " ");
                        if (error.networkResponse != null && error.networkResponse.data != null)
                            Log.d("AuthCode_e", new String(error.networkResponse.data) + " ");
                        if (loggedResultInterface != null)
                            loggedResultInterface.onLoginResult(false);
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {

                        Map<String, String> params = new HashMap<>();
                        params.put("grant_type", "authorization_code");
                        params.put("client_id", ctx.getResources().getString(R.string.google_web_app_id));
                        params.put("client_secret", ctx.getResources().getString(R.string.google_web_app_secret));
                        params.put("redirect_uri", "");
                        params.put("code", authCode);
                        return params;
                    }
                };
                queue.add(sr);
            }
        } else {
            // An unsuccessful sign-in is only logged; the listener is not called. A successful
            // result with a null account also does nothing.
            Log.d("LoginGO", "login result unsuccessful status: " + result.getStatus().getStatusCode() + " string: " + CommonStatusCodes.getStatusCodeString(result.getStatus().getStatusCode()));
        }
    }

    private void parseTwitterResponse(Result<TwitterSession> result) {
        final String userId = String.valueOf(result.data.getUserId());
        final String id = String.valueOf(result.data.getId());
        // The token comes from the SDK's active session rather than from the result passed in.
        TwitterAuthToken authToken = TwitterCore.getInstance().getSessionManager().getActiveSession().getAuthToken();
        // the server expects token and secret joined by a colon
        String token = authToken.token + ":" + authToken.secret;

        // The session id is only logged; userId is the value sent to the server.
        Log.d("LoginTW", "userId; " + userId + " id: " + id);

        if (!user.isLogged()) sendUserAuthReq(userId, token);
        else sendUserJoin(userId, token);
    }

    /**
     * Reads apikey and uid from the JSON and stores apikey into the static
     * DRAuthorize.AUTH_API_KEY before uid is read. A payload without uid therefore still updates
     * the key but sends nothing. Returns true even when parsing fails.
     */
    public boolean saveDRData(String data) {
        try {
            JSONObject object = new JSONObject(data);
            String key = object.getString("apikey");
            DRAuthorize.AUTH_API_KEY = key;
            String uniqueId = object.getString("uid");

            if (shareLogin) {
                if (loggedResultInterface != null)
                    loggedResultInterface.onLoginResult(true);
            } else {
                // Outside share mode, the key is sent as the access token, with the same
                // auth-or-join choice as the other providers.
                if (!user.isLogged()) sendUserAuthReq(uniqueId, key);
                else sendUserJoin(uniqueId, key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Read by the UI after onLoginResult(true); it stays true until setShouldShowReg(false) is
     * called.
     */
    public boolean shouldShowReg() {
        return shouldShowRegFragment;
    }

    /**
     * Twitter, Facebook and DR count as social logins; Google and email do not.
     */
    private boolean isSocialLogin() {
        return currentLoginType == LoginManager.LOGIN_TW || currentLoginType == LoginManager.LOGIN_FB
                || currentLoginType == LoginManager.LOGIN_DR;
    }

    public void setShouldShowReg(boolean shouldShowRegFragment) {
        this.shouldShowRegFragment = shouldShowRegFragment;
    }
}
