/*
 * Shows a web chart page inside a WebView, with a progress bar and a back button that appears once
 * the WebView has history. onCreateView configures the WebView, adds a suffix to its user agent,
 * builds a Cookie header from CookieManager and loads the top-40 page with it. Links under the
 * site stay in the WebView, other links go to an external app, and track links first try an
 * app-scheme URI. While resumed, the fragment registers with its parent TabFragment under the tops
 * key, so pressing the second tab reloads the chart page if another page is showing.
 */
package com.quatanix.ehr.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.quatanix.ehr.MainActivity;
import com.quatanix.ehr.R;
import com.quatanix.ehr.app.App;

import java.util.HashMap;

/**
 * Top Songs tab loads web page
 *
 */


public class TopSongsFragment extends Fragment implements View.OnClickListener {

    /**
     * Base of the site: its cookies are sent with the chart page, and links outside it leave the
     * WebView.
     */
    private static final String MUSIC_URL = "https://www.radio-portal.example";

    private MainActivity mainActivity;
    private View rootView;
    private WebView wv;
    private ProgressBar progressBar;
    private TabFragment parentFragment;
    private FrameLayout flBackContainer;
    private App app;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (App) getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_top_songs, container, false);
        mainActivity = (MainActivity) getActivity();
        // The cast requires this fragment to be a child of TabFragment, as the pager adapter
        // creates it.
        parentFragment = (TabFragment) getParentFragment();
        flBackContainer = rootView.findViewById(R.id.flBackContainer);

        rootView.findViewById(R.id.ibBack).setOnClickListener(this);

        wv = rootView.findViewById(R.id.wvTopSongs);
        // Both clients are field initialisers, so they exist before onCreateView attaches them.
        wv.setWebViewClient(webViewClient);
        wv.setWebChromeClient(webChromeClient);
        // JavaScript, popups and DOM storage are turned on for the chart page; a popup opens in this
        // same WebView.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv.getSettings().setSupportMultipleWindows(false);
        wv.getSettings().setDomStorageEnabled(true);

        progressBar = rootView.findViewById(R.id.progressBar);
        progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.tabs_red), PorterDuff.Mode.SRC_IN);

        // Remote WebView debugging is enabled only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Appends a fixed EHR token to the WebView's default user agent.
        wv.getSettings().setUserAgentString(appendUserAgent(wv.getSettings().getUserAgentString()));
        Log.d("useragent", wv.getSettings().getUserAgentString());

        final CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);

        // Built once and reused by the tab-click reload, so cookies stored after this point are
        // not in those headers.
        headers = generateHeaders();

        Log.d("Cookie_TOPI", "webkit: " + (CookieManager.getInstance().getCookie(MUSIC_URL) != null) + " manager: " + (cm.getCookie(MUSIC_URL) != null));
        wv.loadUrl(MUSIC_URL + "/topi/top-40", headers);

        return rootView;
    }

    private HashMap<String, String> headers;

    private WebChromeClient webChromeClient = new WebChromeClient(){
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar reappears on any progress change and is hidden again at 100.
            setProgressBar(newProgress);
            if(newProgress == 100) hideBar();
            super.onProgressChanged(view, newProgress);
        }
    };

    private WebViewClient webViewClient = new WebViewClient(){
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Page start, page finish and each resource load all refresh the back button, so it
            // follows the history as it changes.
            toggleBackButton();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            toggleBackButton();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            toggleBackButton();
        }

        // Returning true cancels the WebView navigation after handing the link to another app;
        // false lets the WebView load it. A track link with an empty id falls through to the
        // WebView. Any other URL outside the site prefix, including non-web schemes, goes to
        // ACTION_VIEW and is dropped with a stack trace if no app handles it.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("ShouldOverride", url + " ");
            if(url.startsWith("https://play.spotify.com/track/")){
                // replace strips the prefix, so the id is everything after it, including any query
                // string.
                String trackId = url.replace("https://play.spotify.com/track/", "");
                if(!TextUtils.isEmpty(trackId)){
                    // Prefer the Spotify app, fall back to the browser
                    String spotify = String.format("spotify:track:%s", trackId);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(spotify));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // No app handles the scheme URI, so the original web link is opened
                        // instead.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                    return true;
                }
                return false;
            } else {
                // The trailing slash means only paths under the site count as internal; the bare
                // site URL without a slash is sent out.
                if(!url.startsWith(MUSIC_URL + "/")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                    }
                    return true;
                } else return false;
            }
        }
    };

    private void hideBar() {
        progressBar.setVisibility(View.GONE);
    }

    private void setProgressBar(int newProgress) {
        if(progressBar.getVisibility() == View.GONE) progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(newProgress);
    }

    private HashMap<String, String> generateHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        // CookieManager returns null when no cookie is stored, which leaves the header value null.
        headers.put("Cookie", CookieManager.getInstance().getCookie(MUSIC_URL));
        Log.d("Headers", headers.keySet().toString());
        return headers;
    }

    private String appendUserAgent(String userAgentString) {
        return userAgentString + " EHR/1.1.5";
    }

    /**
     * Reloads the chart page when tab index 1 is pressed, unless the WebView already shows exactly
     * that URL; other indices are ignored.
     */
    private TabFragment.TabClickInterface tabClickInterface = new TabFragment.TabClickInterface() {
        @Override
        public void onTabClick(int position) {
            if(position == 1){
                if(!TextUtils.equals(wv.getUrl(), MUSIC_URL + "/topi/top-40"))
                wv.loadUrl(MUSIC_URL + "/topi/top-40", headers);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause; onPause maps the key to null again.
        parentFragment.setTabClickListener(tabClickInterface, "tops");
        // Pauses and resumes the WebView's own processing together with the fragment.
        wv.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        parentFragment.setTabClickListener(null, "tops");
        wv.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops any pending load once the view is torn down.
        wv.stopLoading();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.ibBack:
                // Steps back in the WebView's own history; nothing happens when there is none.
                if (wv.canGoBack()) wv.goBack();
                break;
        }
    }

    private void toggleBackButton() {
        // Skipped while not resumed, since the WebView callbacks can still fire after the fragment
        // pauses.
        if(isResumed())
        flBackContainer.setVisibility(wv.canGoBack() ? View.VISIBLE : View.GONE);
    }
}
