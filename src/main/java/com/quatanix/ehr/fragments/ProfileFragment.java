/*
 * Shows the profile tab: sign-in buttons when logged out, or the user's picture, name, up to five
 * favourite songs and a contests pager when logged in. onResume sends the profile, switches the
 * layout to the login manager's current state and registers login and profile-update callbacks
 * with the shared LoginManager, and onPause clears them again. A finished login and a profile
 * update both lead to populateLoggedViews, which also starts a network request for contests. The
 * parsed response goes into the inner pager adapter. Requests carry the class name as their tag,
 * so onDestroyView can cancel any that are still pending.
 */
package com.quatanix.ehr.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quatanix.ehr.MainActivity;
import com.quatanix.ehr.R;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.constants.RLinks;
import com.quatanix.ehr.custom.indicator.LinePageIndicator;
import com.quatanix.ehr.custom.views.RoundedImageView;
import com.quatanix.ehr.database.Contest;
import com.quatanix.ehr.interfaces.ProfileUpdatedInterface;
import com.quatanix.ehr.objects.SongMeta;
import com.quatanix.ehr.service.login.LoginManager;
import com.quatanix.ehr.util.DataParser;
import com.quatanix.ehr.util.ReqUtil;

import java.util.List;
import java.util.Map;

public class ProfileFragment extends Fragment implements View.OnClickListener {


    private View rootView;
    private App app;
    private MainActivity mainActivity;
    private LayoutInflater inflater;
    private ViewPager contestsPager;
    private LinePageIndicator pageIndicator;
    private ContestsPagerAdapter contestsPagerAdapter;
    private int[] indicatorsIds;

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {}
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        mainActivity = (MainActivity) getActivity();
        app = (App) getActivity().getApplicationContext();
        // The inflater is kept because populateFavSongs inflates song rows with it long after
        // onCreateView returns, so it must be stored before initialize runs.
        this.inflater = inflater;
        initialize();
        return rootView;
    }

    private void initialize() {
        rootView.findViewById(R.id.ivLoginDR).setOnClickListener(this);
        rootView.findViewById(R.id.ivLoginTW).setOnClickListener(this);
        rootView.findViewById(R.id.ivLoginFB).setOnClickListener(this);
        rootView.findViewById(R.id.ivLoginEM).setOnClickListener(this);
        rootView.findViewById(R.id.ivLoginGO).setOnClickListener(this);
        rootView.findViewById(R.id.rlSendEmail).setOnClickListener(this);
        rootView.findViewById(R.id.rlViewAll).setOnClickListener(this);
        rootView.findViewById(R.id.rlSettings).setOnClickListener(this);
        rootView.findViewById(R.id.rlContactInfo).setOnClickListener(this);
        rootView.findViewById(R.id.rlSocial).setOnClickListener(this);
        contestsPager = rootView.findViewById(R.id.vpProfilePager);
        // The child fragment manager is used because each pager page is a fragment nested inside
        // this one.
        contestsPagerAdapter = new ContestsPagerAdapter(getChildFragmentManager());
        contestsPager.setAdapter(contestsPagerAdapter);
        pageIndicator = rootView.findViewById(R.id.indicators);
        pageIndicator.setSelectedColor(ContextCompat.getColor(getActivity(), R.color.tabs_red));
        // The indicator is bound after the adapter is set, so it reads the page count from the
        // pager.
        pageIndicator.setViewPager(contestsPager);
    }

    /**
     * Runs at the end of any login flow started in onClick. It sends the profile, rebuilds the
     * layout and re-registers the push token whatever the outcome. Only on success, and only when
     * the login manager asks for it, does it open the contact-info registration screen.
     */
    private LoginManager.LoggedResult loggedResultInterface = new LoginManager.LoggedResult() {
        @Override
        public void onLoginResult(boolean success) {
            Log.d("Profile", "onLoginResult");
            mainActivity.sendUserProfile();
            changeViewsIfUserLogged(success);
            mainActivity.registerPushTokenFromPrefs();
            if (success && app.getLoginManager().shouldShowReg()) {
                mainActivity.openRegisterFragment(RegisterFragment.TYPE_CONTACT_INFO);
            }
        }
    };
    /**
     * Redraws only the logged-in content without switching containers, since an update implies the
     * user is already logged in.
     */
    private ProfileUpdatedInterface profileUpdatedInterface = new ProfileUpdatedInterface() {
        @Override
        public void onUpdated() {
            Log.d("Profile", "updated profile");
            populateLoggedViews();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The layout is rebuilt from the current login state on every resume, because login may
        // have changed while another screen was showing.
        mainActivity.sendUserProfile();
        changeViewsIfUserLogged(app.getLoginManager().user.isLogged());
        // These callbacks are cleared in onPause, so the LoginManager doesn't call into a fragment
        // that is no longer in front.
        app.getLoginManager().setLoggedResultInterface(loggedResultInterface);
        app.getLoginManager().setProfileUpdatedInterface(profileUpdatedInterface);
    }

    @Override
    public void onPause() {
        super.onPause();
        app.getLoginManager().setLoggedResultInterface(null);
        app.getLoginManager().setProfileUpdatedInterface(null);
    }

    @Override
    public void onDestroyView() {
        // Cancels every request tagged in refreshContestData before the view is destroyed, so no
        // contest response reaches the adapter afterwards.
        app.getRequestQueue().cancelAll(getClass().getName());
        super.onDestroyView();
    }

    /**
     * Switches the two containers and the social and contact rows together. Only the logged-in
     * branch repopulates; the logged-out branch just hides the old content.
     */
    private void changeViewsIfUserLogged(boolean isLogged) {
        if (isLogged) {
            rootView.findViewById(R.id.llNotLoggedContainer).setVisibility(View.GONE);
            rootView.findViewById(R.id.llLoggedContainer).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.rlSocial).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.rlContactInfo).setVisibility(View.VISIBLE);
            populateLoggedViews();
        } else {
            rootView.findViewById(R.id.llNotLoggedContainer).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.llLoggedContainer).setVisibility(View.GONE);
            rootView.findViewById(R.id.rlSocial).setVisibility(View.GONE);
            rootView.findViewById(R.id.rlContactInfo).setVisibility(View.GONE);
        }
    }

    /**
     * Reads the song id that populateFavSongs stores as the tag of each row container; the cast
     * assumes that integer tag.
     */
    private View.OnClickListener favSongClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int songId = (int) view.getTag();
            Log.d("favClicked", songId + " ");
            mainActivity.openSongFragment(songId);
        }
    };

    /**
     * Reloads the image, name, contests and favourites on every call, which happens on each resume
     * while logged in and on each profile update.
     */
    private void populateLoggedViews() {
        Log.d("UserImage", "loading: " + app.getLoginManager().user.getImageUrl());
        app.getImageLoader().displayImage(app.getLoginManager().user.getImageUrl(), ((RoundedImageView) rootView.findViewById(R.id.ivUserImage)));
        ((TextView) rootView.findViewById(R.id.tvUserName)).setText(app.getLoginManager().user.getFullName());

        populateContestsPager(true);
        populateFavSongs();
    }

    /**
     * The list is rebuilt from scratch, and removeAllViews keeps repeated calls from stacking
     * duplicate rows.
     */
    private void populateFavSongs() {
        SongMeta[] songs = DataParser.parseSongsInfo(app.getLoginManager().user.getSongsArray());

        LinearLayout songsContainer = ((LinearLayout) rootView.findViewById(R.id.llsongsContainer));
        songsContainer.removeAllViews();
        // Caps the list at five rows. With 8 songs five rows show and the view-all row appears;
        // with 3 all three show and it hides; with 0 the loop is skipped and the no-favourites
        // message shows.
        int maxSize;
        if (songs.length > 5) {
            maxSize = 5;
        } else {
            maxSize = songs.length;
        }

        Log.d("populateFavSongs", "size: " + maxSize);

        for (int i = 0; i < maxSize; i++) {
            View songView = inflater.inflate(R.layout.row_prev_song, songsContainer, false);
            SongMeta song = songs[i];
            // Dividers go only between rows, so five rows get four dividers and a single row gets
            // none.
            boolean isLastRow = i == maxSize - 1;

            ImageView songImage = songView.findViewById(R.id.ivSongImage);
            // An empty or null image URL gets the bundled placeholder instead of a load request.
            if (!TextUtils.isEmpty(song.getSong_image_url())) {
                app.getImageLoader().displayImage(song.getSong_image_url(), songImage);
            } else {
                songImage.setImageResource(R.drawable.img_song_placeholder_small);
            }

            ((TextView) songView.findViewById(R.id.tvPrevSongTitle)).setText(song.getSong_name());
            ((TextView) songView.findViewById(R.id.tvPrevSongArtist)).setText(song.getSong_artist());
            // The tag is read back by favSongClickListener to open the matching song.
            songView.findViewById(R.id.rlPrevSongContainer).setTag(song.getId());
            songView.findViewById(R.id.rlPrevSongContainer).setOnClickListener(favSongClickListener);
            songsContainer.addView(songView);

            if (!isLastRow) {
                View divider = new View(getActivity());
                divider.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.channel_divider_gray));
                // Each divider spans the full width, with its height taken from the margin_height
                // dimension.
                divider.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.margin_height)));
                songsContainer.addView(divider);
            }

        }

        if (songs.length <= 5) {
            rootView.findViewById(R.id.rlViewAll).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.rlViewAll).setVisibility(View.VISIBLE);
        }

        if (songs.length < 1) {
            rootView.findViewById(R.id.tvNoFavsMessage).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.tvNoFavsMessage).setVisibility(View.GONE);
        }
    }

    /**
     * Every shown call passes true, so each populateLoggedViews triggers a fresh contest request.
     */
    private void populateContestsPager(boolean needRefresh) {
        if (needRefresh) {
            refreshContestData();
        }

    }

    /**
     * Sends a GET for the contests, and the parsed response goes to setData, which also shows or
     * hides the pager. The error listener does nothing, so after a failed request the pager keeps
     * its previous state.
     */
    private void refreshContestData() {
        StringRequest request = new StringRequest(Request.Method.GET, RLinks.getContests(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        contestsPagerAdapter.setData(DataParser.parseContests(response));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are built per request from the activity, at the time the queue sends it.
                return ReqUtil.generateHeaders(getActivity());
            }
        };
        // The tag is the same class name that onDestroyView passes to cancelAll.
        request.setTag(getClass().getName());
        app.getRequestQueue().add(request);
    }

    @Override
    public void onClick(View view) {
        // Each social login button starts its flow with loggedResultInterface as the callback,
        // while the email option opens the registration screen in login mode; the rest navigate
        // through the main activity.
        switch (view.getId()) {
            case R.id.ivLoginDR:
                app.getLoginManager().loginWithDR(mainActivity, loggedResultInterface, false);
                break;
            case R.id.ivLoginEM:
                mainActivity.openRegisterFragment(RegisterFragment.TYPE_LOGIN);
                break;
            case R.id.ivLoginFB:
                app.getLoginManager().loginWithFacebook(mainActivity, loggedResultInterface);
                break;
            case R.id.ivLoginTW:
                app.getLoginManager().loginWithTW(mainActivity, loggedResultInterface);
                break;
            case R.id.ivLoginGO:
                app.getLoginManager().loginWithGoogle(mainActivity, loggedResultInterface);
                break;
            case R.id.rlContactInfo:
                mainActivity.openRegisterFragment(RegisterFragment.TYPE_CONTACT_INFO);
                break;
            case R.id.rlSendEmail:
                sendEmail();
                break;
            case R.id.rlViewAll:
                mainActivity.openAllFavSongsFragment();
                break;
            case R.id.rlSettings:
                mainActivity.openSettingsFragment();
                break;
            case R.id.rlSocial:
                mainActivity.openSocialFragment();
                break;
        }
    }

    /**
     * Creates one SingleContestFragment per contest and passes the contest as a Parcelable
     * argument under "contest". As a state adapter it can destroy fragments that are far
     * off-screen and recreate them later through getItem.
     */
    public class ContestsPagerAdapter extends FragmentStatePagerAdapter {
        private List<Contest> contestList = null;

        /**
         * Replaces the list and records its size. The pager is hidden for a null or empty list,
         * and notifyDataSetChanged makes it re-read getCount. With null, actualListSize keeps its
         * previous value, but getCount returns 0.
         */
        public void setData(List<Contest> contests) {
            contestList = contests;
            if (contestList != null) {
                actualListSize = contestList.size();
            }
            if (contestList == null || contestList.isEmpty()) {
                contestsPager.setVisibility(View.GONE);
            } else {
                contestsPager.setVisibility(View.VISIBLE);
            }
            notifyDataSetChanged();
        }

        private int actualListSize;
        public int getActualListSize() {
            return actualListSize;
        }

        public ContestsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            SingleContestFragment fragment = new SingleContestFragment();
            // Since getCount equals the list size, positions map to themselves: with 3 contests,
            // position 2 gives 2 % 3 = 2.
            int contestIndex = position % getActualListSize();
            Bundle bundle = new Bundle();
            bundle.putParcelable("contest", contestList.get(contestIndex));
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            // There are zero pages until setData supplies a list, so getItem is never asked for a
            // page before data exists.
            return contestList != null ? contestList.size() : 0;
        }

    }

    /**
     * Builds a mailto intent to the support address from resources with a preset subject. The body
     * begins with four blank lines for the user's text, then the app version and build, the OS
     * release with its API level, e.g. 13 (33), and the device model. It is shown through a
     * chooser.
     */
    private void sendEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("text/plain");
        emailIntent.setData(Uri.parse("mailto:" + Uri.encode(getString(R.string.profile_email_adress))));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.profile_email_subject));
        String body = "\n\n\n\n" +
                getString(R.string.profile_email_review_app_version) + " " + "1.1.5" + " (45)" + "\n" +
                getString(R.string.profile_email_review_os_version) + " " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")" + "\n" +
                getString(R.string.profile_email_review_model) + " " + Build.MODEL;
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(emailIntent, getString(R.string.profile_email_chooser_text)));
    }
}
