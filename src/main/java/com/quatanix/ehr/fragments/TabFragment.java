/*
 * Hosts a five-page ViewPager behind a row of five tab buttons, with a sliding selector image
 * under the tabs and two promotional banners laid over the pages. onCreateView inflates the
 * layout, wires the buttons, places the selector, attaches the pager adapter and its page
 * listener, then requests the large-banner list and shows at most one full-screen banner. Each
 * onResume fetches the small banner and starts its sliding loop, and onPause ends it. Child pages
 * register TabClickInterface listeners by key so tab presses can be forwarded to them, and the
 * owning MainActivity is held between onAttach and onDetach for panel and web-page calls.
 */
package com.quatanix.ehr.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quatanix.ehr.MainActivity;
import com.quatanix.ehr.R;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.constants.RLinks;
import com.quatanix.ehr.util.DeviceUtil;
import com.quatanix.ehr.util.ReqUtil;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment container with 5 tabs
 *
 */


public class TabFragment extends Fragment implements View.OnClickListener{
    private DemoCollectionPagerAdapter mDemoCollectionPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Moved only through its translation X so it sits under the active tab; see
     * setSelectorStartPos and updateSelectorPos.
     */
    private ImageView selector;
    private View rootView;
    /**
     * Child listeners keyed by fragment tag; a child that unregisters leaves its key mapped to
     * null, which is why sendTabClickEvent checks both the key and the value.
     */
    private HashMap<String, TabClickInterface> interfaceHashMap = new HashMap<>();
    private App app;
    /**
     * One fifth of the screen width in pixels, set once by setSelectorStartPos and used for every
     * selector position.
     */
    private int tabWidth;
    /**
     * Set in onAttach and cleared in onDetach; showBanner and loadSmallBanner check it for null
     * before touching the activity.
     */
    private MainActivity mainActivity;
    /**
     * Raw body of the last large-banner response, stored before it is parsed.
     */
    private String bannersJSONString;
    /**
     * Built lazily on the first resumed post of the small banner and reused afterwards; it stays
     * null until then, which onPause checks.
     */
    private AnimatorSet smallBannerAnimation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tabs, container, false);
        // Cast to the app's App class, which supplies the settings, request queue, image loader
        // and analytics used throughout this fragment.
        app = (App) getActivity().getApplicationContext();

        // initialize must run before setSelectorStartPos, because it looks up the selector image
        // that setSelectorStartPos translates.
        initialize();
        setSelectorStartPos();

        mDemoCollectionPagerAdapter =
                new DemoCollectionPagerAdapter(
                        getChildFragmentManager());
        mViewPager = rootView.findViewById(R.id.pager);
        mViewPager.setAdapter(mDemoCollectionPagerAdapter);

        mViewPager.addOnPageChangeListener(pageChangeListener);

        // The listener walks the data array in order and shows the first entry that is a main
        // banner, lies inside its start and end window and is due, then stops. An entry is due
        // when its recorded last-shown time is 0, or when showAlways is set and that time is more
        // than 10800 seconds old. Example: start 100, end 200, now 150 and last shown 0 shows the
        // banner; last shown 140 with showAlways shows nothing.
        StringRequest request = new StringRequest(Request.Method.GET, RLinks.getBigBanner(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    bannersJSONString = response;
                    // getJSONArray and the per-field getters throw on a missing key, which ends
                    // the whole scan through the catch without showing a banner.
                    JSONArray banners = new JSONObject(response).getJSONArray("data");
                    for(int i = 0; i < banners.length(); i++){
                        JSONObject banner = banners.getJSONObject(i);
                        String imgUrl = banner.getString("image");
                        String targetUrl = banner.getString("url");
                        int bannerId = banner.getInt("id");
                        long start = banner.getLong("startTimestamp");
                        long end = banner.getLong("endTimestamp");
                        // Milliseconds divided by 1000, so the banner timestamps are compared as
                        // Unix seconds; both bounds are strict, so a banner whose start equals now
                        // is skipped.
                        long now = new Date().getTime() / 1000;
                        if(banner.getBoolean("mainBanner")) {
                            if (start < now && now < end) {
                                if (banner.getBoolean("showAlways")) {
                                    if ((app.getSettings().getBannerLastShown(bannerId) == 0) || (now - app.getSettings().getBannerLastShown(bannerId) > 60 * 60 * 3)) { // 3 hours later, in seconds
                                        showBanner(bannerId, imgUrl, targetUrl);
                                        break;
                                    }
                                } else {
                                    if (app.getSettings().getBannerLastShown(bannerId) == 0) {
                                        showBanner(bannerId, imgUrl, targetUrl);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("DrShare", error.getMessage() + " ");
                // On a failed request no banner appears, so the activity panel is restored.
                mainActivity.showPanel();
            }
        });
        // Tagged with the class name so requests from this fragment can be cancelled together by
        // tag through the Volley queue.
        request.setTag(getClass().getName());
        app.getRequestQueue().add(request);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getContext is the host activity here, so the cast requires this fragment to live in
        // MainActivity.
        mainActivity = (MainActivity) getContext();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }

    /**
     * Set once a large banner has been shown; onResume then leaves the panel alone. This class
     * never sets it back to false.
     */
    private boolean bannerShown = false;
    /**
     * Shows the full-screen banner over a dim background and hides the activity panel; it does
     * nothing while the fragment is detached. All three controls close the banner, record the
     * dismissal time for bannerId in settings and show the panel again; the image and the
     * more-info button first open targetLink in the activity's web screen. That recorded time is
     * what the large-banner scan compares against.
     */
    public void showBanner(final int bannerId, String imageLink, final String targetLink){
        if(mainActivity != null) {
            bannerShown = true;
            mainActivity.hidePanel();
            rootView.findViewById(R.id.wholeBanner).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.dimBg).setVisibility(View.VISIBLE);
            app.getImageLoader().displayImage(imageLink, (ImageView) rootView.findViewById(R.id.ivBanner));
            rootView.findViewById(R.id.btnCancel).setOnClickListener(view -> {
                hideBanner();
                app.getSettings().setBannerLastShown(bannerId);
                mainActivity.showPanel();
            });
            rootView.findViewById(R.id.btnMoreInfo).setOnClickListener(view -> {
                hideBanner();
                mainActivity.openWebActivity(targetLink, "");
                app.getSettings().setBannerLastShown(bannerId);
                mainActivity.showPanel();
            });
            rootView.findViewById(R.id.ivBanner).setOnClickListener(view -> {
                hideBanner();
                mainActivity.openWebActivity(targetLink, "");
                app.getSettings().setBannerLastShown(bannerId);
                mainActivity.showPanel();
            });

        }
    }

    /**
     * Runs on every resume. A body whose image is null is ignored; otherwise active chooses
     * between showing the strip and hiding it with GONE. The animation starts from a posted
     * Runnable so the strip is laid out and generateAnimation can read real widths.
     */
    public void loadSmallBanner(){
        if(mainActivity != null){
        StringRequest request = new StringRequest(Request.Method.GET, RLinks.getSmallBanner(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject banner = new JSONObject(response);
                    if(!banner.isNull("image")){
                        final String url = banner.getString("url");
                        String text = banner.getString("text");
                        boolean active = banner.getBoolean("active");
                        final LinearLayout smallBanner = rootView.findViewById(R.id.smallBanner);
                        if(active) {
                            smallBanner.setVisibility(View.VISIBLE);
                            smallBanner.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The animation is built once and reused across resumes;
                                    // generateAnimation already starts it, so the first run calls
                                    // start twice. A screen paused or closed meanwhile starts it
                                    // on its next resume.
                                    if(!isResumed()) return;
                                    if(smallBannerAnimation == null)
                                        generateAnimation(smallBanner);
                                    smallBannerAnimation.start();
                                }
                            });
                            smallBanner.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The stored url goes through ReqUtil.createUrl on each click
                                    // before it is opened in the web screen.
                                    mainActivity.openWebActivity(ReqUtil.createUrl(app, url), "");
                                    Log.e("KESTREL url", ReqUtil.createUrl(app, url));
                                }
                            });
                            ((TextView) rootView.findViewById(R.id.smallBannerText)).setText(text);
                            // The image loader fetches and sets the banner picture asynchronously.
                            app.getImageLoader().displayImage(banner.getString("image"), (ImageView) rootView.findViewById(R.id.smallBannerImage));
                        } else {
                            smallBanner.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mainActivity, "Couldn't change settings.", Toast.LENGTH_SHORT).show();
                if(error != null) Log.e("KESTREL PushNotifsError", error.getMessage() + " ");
            }
        });
        // Same tag as the large-banner request, so both can be cancelled together.
        request.setTag(this.getClass().getName());
        app.getRequestQueue().add(request);
        }
    }

    /**
     * Builds a four-step cycle on the strip's x: slide from hiddenX to shownX over 1 s, hold 1 s,
     * slide back over 1 s, hold hidden 5 s, 8 s in all. hiddenX leaves only the banner image's
     * width visible at the right edge; shownX leaves the whole strip visible. Example: a 1080 px
     * window, 120 px image and 600 px strip give hiddenX 960 and shownX 480.
     */
    private void generateAnimation(LinearLayout smallBanner) {
        int hiddenX = mainActivity.getWindow().getDecorView().getWidth() - rootView.findViewById(R.id.smallBannerImage).getWidth();
        int shownX = mainActivity.getWindow().getDecorView().getWidth() - smallBanner.getWidth();
        ObjectAnimator bannerOutAnimator = ObjectAnimator.ofFloat(smallBanner, "x", hiddenX, shownX);
        bannerOutAnimator.setDuration(1000);
        ObjectAnimator bannerWait1Animator = ObjectAnimator.ofFloat(smallBanner, "x", shownX, shownX);
        bannerWait1Animator.setDuration(1000);
        ObjectAnimator bannerInAnimator = ObjectAnimator.ofFloat(smallBanner, "x", shownX, hiddenX);
        bannerInAnimator.setDuration(1000);
        ObjectAnimator bannerWait2Animator = ObjectAnimator.ofFloat(smallBanner, "x", hiddenX, hiddenX);
        bannerWait2Animator.setDuration(5000);
        smallBannerAnimation = new AnimatorSet();
        smallBannerAnimation.playSequentially(bannerOutAnimator, bannerWait1Animator, bannerInAnimator, bannerWait2Animator);
        smallBannerAnimation.start();
        // Restarting on end makes the set loop while the fragment is resumed; onPause calls end(),
        // which also fires this listener, and the loop stops there until loadSmallBanner starts it.
        smallBannerAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (isResumed()) smallBannerAnimation.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Hides only the banner views; callers restore the panel and record the dismissal themselves.
     */
    public void hideBanner(){
        rootView.findViewById(R.id.wholeBanner).setVisibility(View.GONE);
        rootView.findViewById(R.id.dimBg).setVisibility(View.GONE);
    }

    /**
     * Track the tab selection from parent fragment.
     * @param tabClickInterface listener to notify, or null to remove it
     * @param fragmentTag key of the child fragment
     */
    public void setTabClickListener(TabClickInterface tabClickInterface, String fragmentTag){
        // Each tag holds at most one listener; a later call replaces it, and passing null keeps
        // the key mapped to null.
        interfaceHashMap.put(fragmentTag, tabClickInterface);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches the small banner on every resume, restarting its animation loop.
        loadSmallBanner();
        // The panel is shown unless the activity has frozen it or a large banner was shown.
        if(!mainActivity.freezePanel && !bannerShown)
            mainActivity.showPanel();
        // openChannels is a one-shot request from the activity: the pager jumps to the first page
        // and the flag is cleared so later resumes don't jump again.
        if(mainActivity.openChannels) {
            mViewPager.setCurrentItem(0);
            mainActivity.openChannels = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check covers a pause before any small banner was animated.
        if(smallBannerAnimation != null)
            smallBannerAnimation.end();
    }

    /**
     * Creates a new page fragment per position; FragmentStatePagerAdapter may destroy off-screen
     * pages and re-create them from saved state. Positions 0 to 4 match the five tab buttons and
     * the indices sent to tab listeners.
     */
    public class DemoCollectionPagerAdapter extends FragmentStatePagerAdapter {
        public DemoCollectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position){
                case 0:
                    return new ChannelsFragment();
                case 1:
                    return new TopSongsFragment();
                case 2:
                    return new PodcastsFragment();
                case 3:
                    return new SleepTimerFragment();
                case 4:
                    return new SettingsFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem, the five tab buttons and the division by 5 in
            // setSelectorStartPos.
            return 5;
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The selector follows the finger: positionOffset is the 0..1 scroll offset toward page
            // position+1.
            updateSelectorPos(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // Page 1 sends a screen name and an event, pages 2 and 4 log events, and pages 0 and 3
            // report nothing; any other position falls through to case 0.
            switch (position){
                default:
                case 0:
                    break;
                case 1:
                    TabFragment.this.app.sendScreen("Tops");
                    TabFragment.this.app.logEvent("page_charts");
                    break;
                case 2:
                    TabFragment.this.app.logEvent("page_podcasts");
                    break;
                case 3:
                    break;
                case 4:
                    TabFragment.this.app.logEvent("page_settings");
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * All five tab buttons share this fragment's onClick, which switches on the view id.
     */
    private void initialize(){
        selector = rootView.findViewById(R.id.ivSelector);

        rootView.findViewById(R.id.ibTab1).setOnClickListener(this);
        rootView.findViewById(R.id.ibTab2).setOnClickListener(this);
        rootView.findViewById(R.id.ibTab3).setOnClickListener(this);
        rootView.findViewById(R.id.ibTab4).setOnClickListener(this);
        rootView.findViewById(R.id.ibTab5).setOnClickListener(this);
    }

    private void setSelectorStartPos(){
        // Integer division drops up to four pixels of width; 1080 gives 216, so the selector
        // starts at 108, centred under the first tab.
        tabWidth = DeviceUtil.getScreenWidth() /5;

        selector.setTranslationX(tabWidth/2);
    }

    private void updateSelectorPos(int position, float positionOffset){
        // The selector is placed at the centre of the current tab plus the scroll fraction; with a
        // 1080 width, tabWidth 216, position=1 and positionOffset=0.5 give 216 + 108 + 108 = 432.
        selector.setTranslationX(tabWidth *position + positionOffset*tabWidth + tabWidth/2);
    }

    /**
     * Forwards a tab press to the listeners under news, tops and podcasts, in that order, skipping
     * missing or null ones; listeners registered under any other key are never called.
     */
    private void sendTabClickEvent(int tabId) {
        if (interfaceHashMap.containsKey("news") && interfaceHashMap.get("news") != null) {
            interfaceHashMap.get("news").onTabClick(tabId);
        }

        if (interfaceHashMap.containsKey("tops") && interfaceHashMap.get("tops") != null) {
            interfaceHashMap.get("tops").onTabClick(tabId);
        }

        if (interfaceHashMap.containsKey("podcasts") && interfaceHashMap.get("podcasts") != null) {
            interfaceHashMap.get("podcasts").onTabClick(tabId);
        }
    }

    @Override
    public void onClick(View view) {
        // A press moves the pager, whose page listener then updates the selector and analytics,
        // and tells child listeners the same index even when that page is already current.
        switch (view.getId()){
            case R.id.ibTab1:
                mViewPager.setCurrentItem(0);
                sendTabClickEvent(0);
                break;
            case R.id.ibTab2:
                mViewPager.setCurrentItem(1);
                sendTabClickEvent(1);
                break;
            case R.id.ibTab3:
                mViewPager.setCurrentItem(2);
                sendTabClickEvent(2);
                break;
            case R.id.ibTab4:
                mViewPager.setCurrentItem(3);
                sendTabClickEvent(3);
                break;
            case R.id.ibTab5:
                mViewPager.setCurrentItem(4);
                sendTabClickEvent(4);
                break;
        }
    }

    /**
     * Callback for tab button presses; position is the tab index 0 to 4.
     */
    public interface TabClickInterface{
        void onTabClick(int position);
    }
}
