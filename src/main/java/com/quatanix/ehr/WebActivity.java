/*
 * Hosts a WebView that either shows a titled page or runs a sign-in flow, depending on the action
 * extra read in onCreate. In load mode the URL loads directly. In login mode a separate client
 * watches page starts for a redirect that carries an auth code, hands that code to DRAuthorize,
 * and finishes with the response as the result. When page script opens a window, a child WebView
 * is stacked into parentLayout and the main view stays hidden until that window closes. For the
 * lyrics title, a timer polls the channel list every ten seconds between onResume and onPause, and
 * reloads the page when the channel's latest song URL changes.
 */
package com.quatanix.ehr;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.base.BaseActivity;
import com.quatanix.ehr.constants.RLinks;
import com.quatanix.ehr.objects.RadioChannel;
import com.quatanix.ehr.objects.SongMeta;
import com.quatanix.ehr.receiver.NetworkChangeReciever;
import com.quatanix.ehr.service.login.DRAuthorize;
import com.quatanix.ehr.util.DataParser;
import com.quatanix.ehr.util.Network;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WebActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Intent extra keys read in onCreate; the URL, action and title are read from getExtras(),
     * while the channel id is read with a default.
     */
    public static final String URL = "web_url";
    public static final String ACTION = "action";
    public static final String TITLE = "title";
    public static final String CHANNEL_ID = "channel_id";

    /**
     * Values for the ACTION extra; the switch in onCreate has no default branch, so any other
     * value loads nothing.
     */
    public static final int ACTION_LOAD = 0;
    public static final int ACTION_LOGIN = 1;

    private App app;
    private String url;
    /**
     * Overwritten in onCreate by Bundle.getInt, which returns 0 when the key is absent, so a
     * missing extra means ACTION_LOAD.
     */
    private int action = ACTION_LOAD;
    /**
     * Holds -1 when the extra is absent; checkLyricsUrlChanged then matches only a channel whose
     * id is -1.
     */
    private int channelId;

    private DRAuthorize drAuthorize;

    private WebView wv;
    private String title;

    private HashMap<String, String> headers;
    private LinearLayout parentLayout;
    /**
     * The most recent popup view, or null once onCloseWindow runs; only the latest popup is
     * tracked here.
     */
    private WebView childView;
    /**
     * Written by the login client on every page start; it is true when the same URL starts twice
     * in a row, which blocks a second authorization request for one code.
     */
    private boolean authRequestStarted = false;

    /**
     * Created by startRefreshingChannels and cancelled from onPause, so polling runs only while
     * the activity is in the foreground.
     */
    private Timer mTimer;
    private boolean isLyricsOpen;
    private ProgressBar progressBar;

    private NetworkChangeReciever networkChangeReciever = new NetworkChangeReciever();

    /**
     * Client for ACTION_LOAD; returning false lets the WebView itself load every navigation.
     * startLogin replaces it with wvc.
     */
    private WebViewClient wvc_load = new WebViewClient(){
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
    };

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        app = (App) getApplicationContext();

        setContentView( R.layout.activity_web );

        wv = findViewById( R.id.wv );
        parentLayout = findViewById(R.id.parentLayout);
        ImageView ivBack = findViewById( R.id.ivNavBack );
        ivBack.setOnClickListener( this );
        progressBar = findViewById(R.id.progressBar);
        progressBar.getProgressDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.tabs_red), PorterDuff.Mode.SRC_IN);

        wv.setWebChromeClient(wcc);
        wv.setWebViewClient(wvc_load);

        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Together with the line above, this lets page script's window requests reach
        // wcc.onCreateWindow instead of replacing the current page.
        wv.getSettings().setSupportMultipleWindows(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setAllowFileAccess( true );
        wv.getSettings().setAllowContentAccess( true );

        // Get url, action, title and channel from intent extras
        url = getIntent().getExtras().getString( URL );
        action = getIntent().getExtras().getInt( ACTION );
        title = getIntent().getExtras().getString( TITLE );
        channelId = getIntent().getIntExtra(CHANNEL_ID, -1);
        // Lyrics mode is chosen by comparing the passed title with the lyrics string resource, not
        // by a separate flag.
        isLyricsOpen = TextUtils.equals(title, getString(R.string.title_lyrics));
        headers = generateHeaders();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String cookies = CookieManager.getInstance().getCookie("https://www.radio-site.example");
        // Cookies are written back under the same URL only when some exist; a null result leaves
        // the store untouched.
        if (cookies != null) cookieManager.setCookie("https://www.radio-site.example", cookies);
        Log.d("Cookie", "webkit: " + cookies + " manager: " + cookieManager.getCookie("https://www.radio-site.example"));
        // Remote debugging of the web contents is on only when the app was built debuggable.
        WebView.setWebContentsDebuggingEnabled( (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 );
        wv.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_NEVER_ALLOW );
        CookieManager.getInstance().setAcceptThirdPartyCookies( wv, true );

        // The app's suffix is appended to the WebView's own user agent, not substituted for it.
        wv.getSettings().setUserAgentString( appendUserAgent( wv.getSettings().getUserAgentString() ) );

        switch (action){
            case ACTION_LOAD:
                wv.loadUrl(url);
                TextView tvTitle = findViewById( R.id.tvTitle );
                tvTitle.setText( title );
                // The title row and status bar colouring apply only in load mode; login mode hides
                // the row entirely.
                changeStatusBarColor(true, ContextCompat.getColor(this, R.color.web_title_row_blue));
                break;
            case ACTION_LOGIN:
                startLogin();
                RelativeLayout rlTitleRow = findViewById(R.id.rlTitleRow);
                rlTitleRow.setVisibility(View.GONE);
                break;
        }
        // Only the callback is set here; the receiver is registered in onResume and unregistered
        // in onPause.
        networkChangeReciever.setNetworkChangedInterface(networkChangedInterface);
    }


    /**
     * Only connection loss is acted on; onConnected is left empty.
     */
    private NetworkChangeReciever.NetworkChangedInterface networkChangedInterface = new NetworkChangeReciever.NetworkChangedInterface() {
        @Override
        public void onConnectionLost() {
            openNoNetwork();
        }

        @Override
        public void onConnected(boolean wifi, boolean mobile) {

        }
    };

    private WebChromeClient wcc = new WebChromeClient(){

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar is shown again on any progress after hideBar, and it is hidden when a load
            // reaches 100.
            setProgressBar(newProgress);
            if (newProgress == 100) hideBar();
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            childView = new WebView(WebActivity.this);
            childView.getSettings().setJavaScriptEnabled(true);
            childView.getSettings().setSupportZoom(true);

            childView.getSettings().setBuiltInZoomControls(true);
            childView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            childView.getSettings().setSupportMultipleWindows(true);
            childView.getSettings().setDomStorageEnabled(true);
            childView.setWebViewClient(new FaceBookClient());
            childView.setWebChromeClient(this); // the popup can open further windows through this same client

            childView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            parentLayout.addView( childView );
            childView.requestFocus();
            wv.setVisibility( View.GONE );

            // The popup's content loads only after sendToTarget delivers the new view to the
            // requesting WebView.
            WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
            transport.setWebView(childView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            parentLayout.removeView( window );
            childView = null;
            // The main view reappears only when one child is left after the removal; while nested
            // popups are still attached it stays hidden.
            wv.setVisibility( parentLayout.getChildCount() == 1 ? View.VISIBLE : View.GONE );
            wv.requestFocus();
        }
    };

    private void hideBar() {
        progressBar.setVisibility(View.GONE);
    }

    private void setProgressBar(int progress) {
        if (progressBar.getVisibility() == View.GONE){
            progressBar.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(progress);
    }

    /**
     * Popup client that logs each requested URL and still lets the WebView load it.
     */
    private class FaceBookClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.i("REQUEST URL", url);
            return false;
        }

    }

    /**
     * Builds a Cookie header from the stored cookies; the value is null when none are stored.
     */
    private HashMap<String, String> generateHeaders(){
        HashMap<String, String> map = new HashMap<>();
        String cookies = CookieManager.getInstance().getCookie("https://www.radio-site.example");
        map.put("Cookie", cookies);
        Log.d("Headers", map.toString());
        return map;
    }

    /**
     * With translucent true, the window draws the system bar background itself, so that
     * setStatusBarColor takes effect.
     */
    private void changeStatusBarColor(boolean translucent, int color) {
        if (translucent) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        getWindow()
                .setStatusBarColor(color);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with startActivityTransitionTimer in onPause.
        app.stopActivityTransitionTimer();
        registerReceiver(networkChangeReciever, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Connectivity is checked right away, because the receiver reacts only to later changes.
        if (!Network.isNetworkAvailable(this)) openNoNetwork();
        wv.onResume();
        if (isLyricsOpen) startRefreshingChannels();
    }

    private void startRefreshingChannels() {
        // Any earlier timer is cancelled first, so a repeated resume never leaves two pollers
        // running.
        if (mTimer != null) mTimer.cancel();
        mTimer = new Timer();
        // A zero delay makes the first poll immediate; later polls come every 10000 ms.
        mTimer.scheduleAtFixedRate(new WebActivity.refreshChannelsTask(), 0, 10000);
    }

    /**
     * Runs on the Timer's background thread and only queues a Volley request; the response is
     * handled in the listener.
     */
    private class refreshChannelsTask extends TimerTask{
        @Override
        public void run() {
            refreshChannelsList();
        }
    }

    private void refreshChannelsList(){
        StringRequest request = new StringRequest(Request.Method.GET, RLinks.getChannelAll(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        List<RadioChannel> channels = DataParser.parseChannels(response);
                        checkLyricsUrlChanged(channels);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // The class-name tag lets onPause and onDestroy cancel pending polls with cancelAll.
        request.setTag(getClass().getName());
        app.getRequestQueue().add(request);
    }

    /**
     * Looks up the channel by channelId and treats the last now-playing entry as the current song;
     * with three entries, index 2 is used.
     */
    private void checkLyricsUrlChanged(List<RadioChannel> channels) {

        RadioChannel channel = null;
        for (RadioChannel radioChannel : channels) {
            if (radioChannel.getId() == channelId) {
                channel = radioChannel;
                break;
            }
        }

        // A missing channel or a null now-playing array leaves the page as it is.
        if (channel == null || channel.getNow_playing() == null) return;

        SongMeta[] songs = channel.getNow_playing();
        int index = songs.length - 1;
        String newUrl = songs[index].getSong_url();

        Log.d("Lyrics", "initial: " + wv.getUrl() + " new: " + newUrl);

        // The page reloads only when the URL differs, so an unchanged song does not reload it
        // every ten seconds.
        if (!TextUtils.equals(wv.getUrl(), newUrl)) {
            Log.d("Lyrics", "loading: " + newUrl);
            wv.loadUrl(newUrl);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.startActivityTransitionTimer();
        // Must stay paired with the registration in onResume; the receiver is registered again on
        // each resume.
        unregisterReceiver(networkChangeReciever);
        wv.onPause();
        if (isLyricsOpen) stopRefreshingChannels();
    }

    /**
     * Stops the timer and drops any poll still in the queue, so no reload arrives after pausing.
     */
    private void stopRefreshingChannels() {
        mTimer.cancel();
        app.getRequestQueue().cancelAll(getClass().getName());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending tagged requests so that no response reaches a destroyed activity.
        app.getRequestQueue().cancelAll(getClass().getName());
        wv.stopLoading();
    }

    private void openNoNetwork() {
        Intent intent = new Intent( this, NoNetworkActivity.class );
        startActivity( intent );
    }

    /**
     * Appends " EHR/1.1.5", so a user agent ending in "Mobile Safari/537.36" becomes "... Mobile
     * Safari/537.36 EHR/1.1.5".
     */
    private String appendUserAgent(String userAgent){
        return userAgent + " EHR/1.1.5";
    }

    /**
     * The client is swapped before loading, so that wvc sees the very first page start.
     */
    private void startLogin() {
        wv.setWebViewClient(wvc);
        wv.loadUrl(url);
    }


    private WebViewClient wvc = new WebViewClient(){

        // URL of the previous page start, compared with each new one to detect a repeated start.
        private String lastUrl = "";

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // If the success redirect starts twice, the second call finds lastUrl equal to url,
            // sets the flag true, and skips the request.
            authRequestStarted = lastUrl.equals(url);
            lastUrl = url;

            Log.d("WEBVIEW", "Page started: " + url);

            if (url.startsWith( "http://www.draugiem.lv/ehr?dr_auth_status=failed" )){

            } else if (url.startsWith( "http://www.draugiem.lv/ehr?dr_auth_status=ok&dr_auth_code=")){

                if (!authRequestStarted) {
                    // The auth code is the text after the marker, so a URL ending in
                    // "dr_auth_code=abc" yields "abc".
                    String data = url.split( "dr_auth_code=" )[1];
                    Log.d("This is", data);
                    // On response, the result is set to RESULT_OK with the response under
                    // DRAuthorize.RESULT_DATA, and the activity finishes so the caller receives
                    // it.
                    DRAuthorize.requestData(data, WebActivity.this, new DRAuthorize.AuthorizeListener() {
                        @Override
                        public void onRecieved(String response) {
                            Log.d("WebView", "revieved: " + response);

                            Intent intent = new Intent();
                            intent.putExtra(DRAuthorize.RESULT_DATA, response);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    });
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("webView", "loading: " + url);
            return false;
        }
    };

    @Override
    public void onClick( View v ) {
       if (v.getId() == R.id.ivNavBack){
           finish();
       }
    }

    /**
     * Back steps through the WebView's history first and leaves the activity only when there is
     * none.
     */
    @Override
    public void onBackPressed() {
        if (wv.canGoBack()){
            wv.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
