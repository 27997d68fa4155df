/*
 * Shows the station's podcast page inside a WebView and keeps browsing within that site.
 * onCreateView configures the WebView, builds a header map carrying the site's cookies, and loads
 * the podcast page. The web clients then drive the progress bar, the back button's visibility and
 * the handing of off-site links to other apps. A tab-click listener is registered with the parent
 * only between onResume and onPause, so tab clicks reload the page only while this fragment is in
 * front.
 */
package com.quatanix.ehr.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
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

import com.quatanix.ehr.MainActivity;
import com.quatanix.ehr.R;
import com.quatanix.ehr.app.App;

import java.util.HashMap;

public class PodcastFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private WebView wv;
    private HashMap<String, String> headers;
    private FrameLayout flBackContainer;
    private MainActivity mainActivity;
    private App app;
    private TabFragment parentFragment;
    private ProgressBar progressBar;

    /**
     * Every progress update makes the bar visible again and sets its value, and reaching 100 hides
     * it, so each new load shows the bar afresh.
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

    /**
     * Page start, page finish and each loaded resource all recheck the history, so the back
     * container follows the WebView's history as it changes.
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

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("ShouldOverride", url + " ");

            // Spotify tracks open in the Spotify app, falling back to the browser; other foreign links open externally
            if (url.startsWith("https://play.spotify.com/track/")) {
                String trackId = url.replace("https://play.spotify.com/track/", "");
                // If the URL is exactly the prefix, the id is empty and the method falls through
                // to return false, so the WebView loads it in place.
                if (!TextUtils.isEmpty(trackId)) {
                    String spotifyProtoUrl = String.format("spotify:track:%s", trackId);
                    Intent spotifyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(spotifyProtoUrl));
                    try {
                        startActivity(spotifyIntent);
                    } catch (ActivityNotFoundException ex) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }

                    return true;
                }
            } else if (!isStationUrl(url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
                return true;
            }

            return false;
        }
    };

    private TabFragment.TabClickInterface tabClickInterface = new TabFragment.TabClickInterface() {
        @Override
        public void onTabClick(int tabPosition) {
            // Only tab position 3 triggers a reload, and only when another page is showing, so the
            // page already on screen is not reloaded.
            if (tabPosition == 3) {
                if (!TextUtils.equals(wv.getUrl(), "https://www.station.example/podkasty")) {
                    wv.loadUrl("https://www.station.example/podkasty", headers);
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both casts assume the host activity is MainActivity and its application is App. Any
        // other host throws ClassCastException.
        app = (App) getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_top_songs, container, false);
        mainActivity = (MainActivity) getActivity();
        // This is null when the fragment is not nested, which is why onResume and onPause check
        // it.
        parentFragment = ((TabFragment) getParentFragment());

        flBackContainer = rootView.findViewById(R.id.flBackContainer);
        rootView.findViewById(R.id.ibBack).setOnClickListener(this);

        wv = rootView.findViewById(R.id.wvTopSongs);
        wv.setWebViewClient(webViewClient);
        wv.setWebChromeClient(webChromeClient);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setAppCacheEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv.getSettings().setSupportMultipleWindows(false);
        wv.getSettings().setDomStorageEnabled(true);

        progressBar = rootView.findViewById(R.id.progressBar);
        progressBar.getProgressDrawable().setColorFilter(
                ContextCompat.getColor(getActivity(), R.color.tabs_red), PorterDuff.Mode.SRC_IN);
        // Remote content debugging is turned on only for debuggable builds on KitKat or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        // Every request then carries the default user agent followed by the app suffix.
        wv.getSettings().setUserAgentString(appendUserAgent(wv.getSettings().getUserAgentString()));
        Log.d("useragent", wv.getSettings().getUserAgentString());

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // The cookies are read once here, and the same map is reused for every later tab reload.
        headers = generateHeaders();
        Log.d("Cookie_PODCASTS", "webkit: " + CookieManager.getInstance().getCookie("https://www.station.example")
                + " manager: " + cookieManager.getCookie("https://www.station.example"));
        wv.loadUrl("https://www.station.example/podkasty", headers);

        return rootView;
    }

    private void hideBar() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * This restores the bar after hideBar set it to GONE.
     */
    private void setProgressBar(int progress) {
        if (progressBar.getVisibility() == View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(progress);
    }

    private HashMap<String, String> generateHeaders() {
        HashMap<String, String> headers = new HashMap<>();

        // CookieManager returns null when the site has no cookies, so the map then holds a null
        // value for the header.
        String cookie = CookieManager.getInstance().getCookie("https://www.station.example");
        headers.put("Cookie", cookie);

        Log.d("Headers", headers.toString());
        return headers;
    }

    private String appendUserAgent(String userAgent) {
        return userAgent + " EHR/1.0.9";
    }

    private static boolean isStationUrl(String url) {
        Uri uri = Uri.parse(url);
        return "https".equals(uri.getScheme()) && "www.station.example".equalsIgnoreCase(uri.getHost());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is keyed as "tops" and is cleared under the same key in onPause.
        if (parentFragment != null) parentFragment.setTabClickListener(tabClickInterface, "tops");

        wv.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (parentFragment != null) parentFragment.setTabClickListener(null, "tops");

        wv.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops any load in progress once the fragment's view is torn down.
        wv.stopLoading();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibBack: {
                // With no history, the tap does nothing, and toggleBackButton keeps the container
                // hidden in that case.
                if (wv.canGoBack()) {
                    wv.goBack();
                }
            }
        }
    }

    private void toggleBackButton() {
        // Callbacks that arrive while the fragment is not resumed, such as a load finishing after
        // onPause, leave the back container unchanged.
        if (isResumed()) {
            flBackContainer.setVisibility(wv.canGoBack() ? View.VISIBLE : View.GONE);
        }
    }

}
