/*
 * Shows the news portal in a WebView inside a parent TabFragment. A chrome client feeds page
 * progress to a bar that hides at 100, and page events toggle a back button that is visible only
 * while the WebView has history. Links are intercepted: Spotify track URLs go to an app, other
 * links outside the portal open externally, and portal pages load in place. While resumed, the
 * fragment registers a tab listener with its parent that reloads the portal home on tab 2.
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
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.quatanix.ehr.MainActivity;
import com.quatanix.ehr.R;

public class NewsFragment extends Fragment implements View.OnClickListener {

    private MainActivity mainActivity;

    private View rootView;

    private WebView wv;
    private ProgressBar progressBar;
    private FrameLayout flBackContainer;

    /**
     * Progress arrives as 0 to 100; each update reshows the bar if it was hidden, and 100 hides it
     * again.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            setProgressBar(newProgress);

            if(newProgress == 100) hideBar();

            super.onProgressChanged(view, newProgress);
        }
    };

    /**
     * Page start, finish and resource loads all re-check the back button, because history can
     * change at any of them.
     */
    private WebViewClient webViewClient = new WebViewClient(){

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

        // Spotify track links go to the Spotify app, other outside links to an external viewer
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.d("ShouldOverride",url + " ");

            if(url.startsWith("https://play.spotify.com/track/")){

                String trackId = url.replace("https://play.spotify.com/track/","");

                // A URL that is exactly the prefix yields an empty id, skips this block and
                // reaches return false, so it loads inside the WebView.
                if(!TextUtils.isEmpty(trackId)){

                    String trackUri = String.format("spotify:track:%s", trackId);

                    Intent spotifyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(trackUri));

                    try {
                        startActivity(spotifyIntent);
                    } catch (ActivityNotFoundException ex) {

                        Intent openTrackURLIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(openTrackURLIntent);

                    }

                    // Returning true stops the WebView from loading the Spotify page itself.
                    return true;
                }

            } else if(!url.startsWith("https://www.news-portal.example/")){

                // Any URL not starting with the portal prefix is handed to another app. true is
                // returned even when no app handles it, so the WebView never loads it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }

                return true;
            }

            // Portal pages load inside the WebView.
            return false;
        }


    };

    /**
     * Tab 2 reloads the portal home unless the WebView's current URL is exactly that string.
     */
    private TabFragment.TabClickInterface tabClickInterface = new TabFragment.TabClickInterface() {
        @Override
        public void onTabClick(int tabId) {

            if(tabId == 2){
                if(!TextUtils.equals(wv.getUrl(),"https://www.news-portal.example")) {
                    wv.loadUrl("https://www.news-portal.example");
                }
            }

        }
    };

    private TabFragment parentFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_news,container,false);

        mainActivity = ((MainActivity)getActivity());
        // This is null when the fragment has no parent, and both lifecycle methods below check for
        // that before calling the parent.
        parentFragment = ((TabFragment) getParentFragment());

        flBackContainer = rootView.findViewById(R.id.flBackContainer);
        rootView.findViewById(R.id.ibBack).setOnClickListener(this);

        wv = rootView.findViewById(R.id.wvNews);

        wv.setWebViewClient(webViewClient);
        wv.setWebChromeClient(webChromeClient);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv.getSettings().setSupportMultipleWindows(false);
        wv.getSettings().setDomStorageEnabled(true);

        progressBar = rootView.findViewById(R.id.progressBar);

        progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(getActivity(),R.color.tabs_red), PorterDuff.Mode.SRC_IN);


        // Remote debugging of web contents is turned on only when the app's FLAG_DEBUGGABLE bit is
        // set.
        WebView.setWebContentsDebuggingEnabled((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // The default agent string gets " EHR/1.1.5" appended, for example "<default> EHR/1.1.5".
        wv.getSettings().setUserAgentString(appendUserAgent(wv.getSettings().getUserAgentString()));

        Log.d("useragent",wv.getSettings().getUserAgentString());

        wv.loadUrl("https://www.news-portal.example");

        return rootView;
    }

    private void hideBar() {

        progressBar.setVisibility(View.GONE);

    }

    /**
     * Because hideBar sets GONE at 100, the next load's first progress update is what makes the
     * bar visible again.
     */
    private void setProgressBar(int progress){

        if(progressBar.getVisibility() == View.GONE) progressBar.setVisibility(View.VISIBLE);

        progressBar.setProgress(progress);

    }

    private String appendUserAgent(String ua){

        return ua + " EHR/1.1.5";

    }


    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered under the key "news" only while this fragment is resumed and
        // is cleared in onPause, so tab taps reach it only while it is in front.
        if (parentFragment != null) parentFragment.setTabClickListener(tabClickInterface,"news");
        wv.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (parentFragment != null) parentFragment.setTabClickListener(null,"news");
        wv.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops any page load still running once the view is torn down.
        wv.stopLoading();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.ibBack: if(wv.canGoBack()) wv.goBack(); break;

        }

    }

    /**
     * Events arriving while the fragment is not resumed leave the visibility unchanged, and the
     * next page event after resume corrects it.
     */
    private void toggleBackButton(){

        if(isResumed()) flBackContainer.setVisibility(wv.canGoBack() ? View.VISIBLE : View.GONE);

    }

}
