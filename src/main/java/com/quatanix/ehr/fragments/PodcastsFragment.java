/*
 * Hosts the podcasts site in an embedded WebView inside a tab, with a tinted progress bar and a
 * back control that follows the page's history. onCreateView configures the WebView and loads the
 * base URL from resources. The Chrome client feeds load progress to the bar, and the view client
 * re-checks the back control on each page start, finish and resource load. The view client also
 * sends links that leave the site to outside apps. While resumed, the fragment registers a
 * tab-click listener with its parent TabFragment so a tap on the tab returns to the start page,
 * and onPause removes it.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.quatanix.ehr.MainActivity;
import com.quatanix.ehr.R;
import com.quatanix.ehr.app.App;

import java.util.HashMap;

public class PodcastsFragment extends Fragment implements View.OnClickListener {

    private App app;
    private View rootView;
    private MainActivity mainActivity;
    private TabFragment parentFragment;
    private WebView wv;
    private ProgressBar progressBar;
    private FrameLayout flBackContainer;
    private HashMap<String, String> headers;

    /**
     * Progress runs from 0 to 100; at 100 the bar is hidden, and the next report of a new load
     * makes it visible again through setProgressBar.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            setProgressBar(newProgress);
            if (newProgress == 100) {
                hideBar();
            }
            super.onProgressChanged(view, newProgress);
        }
    };

    private void hideBar() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Re-shows the bar if an earlier finished load hid it, so each new navigation starts with a
     * visible bar.
     */
    private void setProgressBar(int newProgress) {
        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }

        progressBar.setProgress(newProgress);
    }

    /**
     * All three page callbacks re-run toggleBackButton, because canGoBack can change at any point
     * during a load, not only when it finishes.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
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

        // Returning true stops the WebView from loading the URL itself. Only URLs on the podcasts
        // host (its address followed by a slash) load inside the page.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.d("ShouldOverride", url + " ");

            // A web track link is rewritten to the app URI form by stripping the prefix, e.g. the
            // prefix followed by abc123 becomes the URI ending in track:abc123.
            if (url.startsWith("https://play.spotify.com/track/")) {

                String trackId = url.replace("https://play.spotify.com/track/", "");
                // With nothing after the prefix, this branch is skipped and the method falls
                // through to return false, so the WebView loads the bare prefix itself.
                if (!TextUtils.isEmpty(trackId)) {
                    String spotifyUrl = String.format("spotify:track:%s", trackId);
                    Intent spotifyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(spotifyUrl));

                    // Fall back to the web page when no app can handle the Spotify URI.
                    try {
                        startActivity(spotifyIntent);
                    } catch (ActivityNotFoundException anfe) {
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(webIntent);
                    }
                    return true;
                }
            } else if (!url.startsWith("https://www.podcasts-radio.example/")) {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(webIntent);
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                }
                return true;
            }
            return false;
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        app = (App) getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_podcasts, container, false);
        mainActivity = (MainActivity) getActivity();
        parentFragment = (TabFragment) getParentFragment();
        flBackContainer = rootView.findViewById(R.id.flBackContainer);
        rootView.findViewById(R.id.ibBack).setOnClickListener(this);
        wv = rootView.findViewById(R.id.wvPodcasts);
        wv.setWebViewClient(webViewClient);
        wv.setWebChromeClient(webChromeClient);
        // JavaScript and DOM storage are enabled for the site's scripts; with multiple windows
        // off, new-window requests load in this same WebView.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv.getSettings().setSupportMultipleWindows(false);
        wv.getSettings().setDomStorageEnabled(true);
        progressBar = rootView.findViewById(R.id.progressBar);
        // SRC_IN keeps the progress drawable's shape but paints it entirely in the tabs color.
        progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.tabs_red), PorterDuff.Mode.SRC_IN);
        // Turns on remote inspection of web content only when the running build has the debuggable
        // flag set; the setting is static and covers every WebView in the process.
        WebView.setWebContentsDebuggingEnabled((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Keeps the default browser user agent and appends a space-separated app marker, so the
        // site can tell requests from this app apart.
        wv.getSettings().setUserAgentString(appendUserAgent(wv.getSettings().getUserAgentString()));
        Log.d("useragent", wv.getSettings().getUserAgentString());


        wv.loadUrl(getString(R.string.podcasts_base_url));

        return rootView;
    }


    private HashMap<String, String> generateHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        String cookie = CookieManager.getInstance().getCookie("https://www.podcasts-radio.example");
        headers.put("Cookie", cookie);
        Log.d("Headers", headers.toString());
        return headers;
    }

    private String appendUserAgent(String userAgentString) {
        return userAgentString + " EHR/1.1.5";
    }


    /**
     * Position 2 is treated as this fragment's tab; the base URL is reloaded only when the WebView
     * is somewhere else, so tapping while already on the start page does nothing.
     */
    private TabFragment.TabClickInterface tabClickInterface = new TabFragment.TabClickInterface() {
        @Override
        public void onTabClick(int position) {
            if (position == 2 && !TextUtils.equals(wv.getUrl(),getString(R.string.podcasts_base_url))) {
                wv.loadUrl(getString(R.string.podcasts_base_url));
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The listener is set here and cleared in onPause, so the parent only calls back while
        // this fragment is resumed; wv.onResume and wv.onPause resume and pause the WebView's own
        // processing alongside it.
        parentFragment.setTabClickListener(tabClickInterface,"podcasts");
        wv.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        parentFragment.setTabClickListener(null,"podcasts");
        wv.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops any load still in progress when the view is torn down.
        wv.stopLoading();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ibBack) {
            if (wv.canGoBack()) {
                wv.goBack();
            }
        }
    }


    /**
     * WebView callbacks can arrive while the fragment is not resumed, so visibility is only
     * changed when it is; the container shows only when there is history to go back to.
     */
    private void toggleBackButton() {
        if (isResumed()) {
            flBackContainer.setVisibility(wv.canGoBack() ? View.VISIBLE : View.GONE);
        }
    }
}
