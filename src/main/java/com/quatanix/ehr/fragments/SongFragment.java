/*
 * Shows one song's server metadata and lets the user vote on it, share it, or open its links.
 * onCreateView inflates the layout and wires the buttons and the thumbs animation. Each onResume
 * reads the "id" argument, loads the local vote record and queues a tagged GET request. The
 * response is parsed into currentSong, and populateViews then fills the screen on the UI thread.
 * Vote clicks store their direction, play the animation and notify the activity, while link clicks
 * go through the open methods, which do nothing until metadata has arrived.
 */
package com.quatanix.ehr.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quatanix.ehr.MainActivity;
import com.quatanix.ehr.R;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.constants.RLinks;
import com.quatanix.ehr.database.LocalSongInfo;
import com.quatanix.ehr.objects.SongMeta;
import com.quatanix.ehr.util.DataParser;

public class SongFragment extends Fragment implements View.OnClickListener {

    private ImageView ivChannelImage, ivChannelVoteDown, ivChannelVoteUp, ivChannelShare, ivChannelInfo, ivChannelItunes, ivChannelSpotify, ivChannelComments, ivChannelLyrics;
    private Animation thumbsAnimation;
    private MainActivity mainActivity;
    private App app;
    private View rootView;
    /**
     * Set from the arguments in retrieveSongInfo and used both for the metadata URL and for the
     * vote calls to the activity; it stays 0 until onResume has run.
     */
    private int id;
    /**
     * Direction of the latest vote click, read by updateThumbs when the animation ends; a second
     * click before then overwrites it.
     */
    private boolean isLiking;
    /**
     * Null until the first successful response; the open methods check for null, but populateViews
     * and enableView read it directly.
     */
    private SongMeta currentSong;
    /**
     * Reloaded on every onResume; updateThumbs and refreshThumbs read it without a null check, so
     * it is expected to be present once retrieveSongInfo has run.
     */
    private LocalSongInfo currentSongInfo;

    // The vote is stored locally only after the thumbs animation has finished and the user is logged in
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Votes made while logged out still animate and still reach the activity, but the
            // local record is left unchanged.
            if(app.getLoginManager().user.isLogged()) {
                updateThumbs();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Parses the body into currentSong, then posts populateViews to the root view so the widgets
     * are updated from the UI thread.
     */
    private Response.Listener<String> listener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.d("SongFragment",response);
            currentSong = DataParser.parseSongInfo(response);
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    populateViews();
                }
            });

        }
    };

    /**
     * Failures change nothing: currentSong keeps its previous value, which is null on a first
     * load, so the link buttons keep their layout state.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both casts assume the host is MainActivity and the application is App; any other host
        // throws ClassCastException.
        mainActivity = (MainActivity) getActivity();
        app = (App) getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_song, container, false);
        // Must run after rootView is assigned, because initialize looks up every button inside it.
        initialize();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen re-reads the stored vote and fetches
        // the metadata again.
        retrieveSongInfo();
    }


    @Override
    public void onDestroyView() {
        // The tag is the class name, so every request tagged by any instance of this class is
        // cancelled, and a late response cannot touch a destroyed view.
        app.getRequestQueue().cancelAll(getClass().getName());
        super.onDestroyView();
    }

    private void initialize() {
        ivChannelImage = rootView.findViewById(R.id.ivChannelImage);
        ivChannelVoteDown = rootView.findViewById(R.id.ivChannelVoteDown);
        ivChannelVoteUp = rootView.findViewById(R.id.ivChannelVoteUp);
        ivChannelShare = rootView.findViewById(R.id.ivChannelShare);
        ivChannelInfo = rootView.findViewById(R.id.ivChannelInfo);
        ivChannelItunes = rootView.findViewById(R.id.ivChannelItunes);
        ivChannelSpotify = rootView.findViewById(R.id.ivChannelSpotify);
        ivChannelComments = rootView.findViewById(R.id.ivChannelComments);
        ivChannelLyrics = rootView.findViewById(R.id.ivChannelLyrics);

        ivChannelVoteDown.setOnClickListener(this);
        ivChannelVoteUp.setOnClickListener(this);
        ivChannelShare.setOnClickListener(this);
        ivChannelInfo.setOnClickListener(this);
        ivChannelItunes.setOnClickListener(this);
        ivChannelSpotify.setOnClickListener(this);
        ivChannelComments.setOnClickListener(this);
        ivChannelLyrics.setOnClickListener(this);
        rootView.findViewById(R.id.ivBack).setOnClickListener(this);

        // One animation instance serves both vote buttons, and its listener is what triggers
        // updateThumbs.
        thumbsAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_image);
        thumbsAnimation.setAnimationListener(animationListener);
    }

    /**
     * Sets or clears the thumbs-up flag inside a Realm write transaction and then redraws the
     * icons. For example, a dislike on a liked song sets thumbUp to false, and refreshThumbs shows
     * the unselected up icon again.
     */
    private void updateThumbs() {
        app.getDatabase().beginTransaction();
        if(isLiking) {
            if(!currentSongInfo.isThumbUp()) {
                currentSongInfo.setThumbUp(true);
            }
        } else {
            currentSongInfo.setThumbUp(false);
        }
        // Realm requires this write to happen between beginTransaction and commitTransaction.
        app.getDatabase().copyToRealmOrUpdate(currentSongInfo);
        app.getDatabase().commitTransaction();
        refreshThumbs();
    }

    private void retrieveSongInfo() {
        // The fragment must be created with an arguments bundle; if the key is missing, getInt
        // returns 0.
        id = getArguments().getInt("id");
        currentSongInfo = app.getUserPreferences().getSongInfo(id);

        StringRequest request = new StringRequest(Request.Method.GET, RLinks.getSongMeta(id), listener, errorListener);
        Log.d("SongFragment",RLinks.getSongMeta(id));
        // This tag matches the one cancelled in onDestroyView.
        request.setTag(getClass().getName());
        app.getRequestQueue().add(request);
    }

    /**
     * Uses the placeholder when the image URL is empty, so a song without artwork does not keep a
     * stale image.
     */
    private void populateViews() {
        if(!TextUtils.isEmpty(currentSong.getSong_image_url())) {
            app.getImageLoader().displayImage(currentSong.getSong_image_url(), ivChannelImage);
        } else {
            ivChannelImage.setImageResource(R.drawable.img_song_placeholder);
        }

        ((TextView) rootView.findViewById(R.id.tvChannelTitle)).setText(currentSong.getSong_name());
        ((TextView) rootView.findViewById(R.id.tvChannelArtist)).setText(currentSong.getSong_artist());

        // The thumb icons come from the local record, not from the server response.
        refreshThumbs();
        enableView(ivChannelInfo);
        enableView(ivChannelItunes);
        enableView(ivChannelSpotify);
        enableView(ivChannelLyrics);
    }

    /**
     * Only the up icon shows stored state. The down icon is always reset to unselected, so the
     * selected down icon set by startAnimation lasts only until the next refresh.
     */
    private void refreshThumbs() {
        if(currentSongInfo.isThumbUp()) {
            ivChannelVoteUp.setImageResource(R.drawable.ic_vote_up_selected);
        } else {
            ivChannelVoteUp.setImageResource(R.drawable.ic_vote_up);
        }

        ivChannelVoteDown.setImageResource(R.drawable.ic_vote_down);
    }

    /**
     * Share text is required; the image and page URLs are passed on even when they are empty.
     */
    public void openShare() {
        if(currentSong != null) {
            String text = currentSong.getShare_text();
            String imageUrl = currentSong.getSong_image_url();
            String url = currentSong.getSong_url();
            if(!TextUtils.isEmpty(text)) {
                mainActivity.openShareActivity(text, imageUrl, url);
            }
        }
    }

    public void openInfo() {
        if(currentSong != null) {
            String url = currentSong.getArtist_url();
            if(!TextUtils.isEmpty(url)) {
                mainActivity.openWebActivity(url, getString(R.string.title_info));
            }
        }
    }

    public void openLyrics() {
        if(currentSong != null) {
            String url = currentSong.getSong_url();
            if(!TextUtils.isEmpty(url)) {
                mainActivity.openWebActivity(url, getString(R.string.title_lyrics));
            }
        }
    }

    /**
     * If no installed app can handle the ACTION_VIEW intent, the ActivityNotFoundException is
     * caught and only its stack trace is printed.
     */
    public void openSpotify() {
        if(currentSong != null) {
            String spotifyUrl = currentSong.getSpotify_url();
            if (TextUtils.isEmpty(spotifyUrl)) {
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(spotifyUrl));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public void openComments(){
        if(currentSong != null) {
            String url = currentSong.getComments_url();
            if(!TextUtils.isEmpty(url)) {
                mainActivity.openWebActivity(url, getString(R.string.title_comments));
            }
        }
    }

    /**
     * Same behaviour as openSpotify, using the iTunes URL.
     */
    public void openItunes() {
        if(currentSong != null) {
            String itunesUrl = currentSong.getItunes_url();
            if (TextUtils.isEmpty(itunesUrl)) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(itunesUrl));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A button made non-clickable by enableView gets no touch clicks, so its case here is not
     * reached. Vote cases tell the activity about the vote even when the user is logged out.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivChannelVoteDown:
                app.logEvent("song_dislike");
                Log.d("SONGFRAGMENT", "ivChannelVoteDown");
                startAnimation(v, false);
                mainActivity.voteSongThumbDown(id);
                break;
            case R.id.ivChannelVoteUp:
                app.logEvent("song_like");
                Log.d("SONGFRAGMENT", "ivChannelVoteUp");
                startAnimation(v, true);
                mainActivity.voteSongThumbUp(id);
                break;
            case R.id.ivChannelShare:
                openShare();
                Log.d("SONGFRAGMENT", "ivChannelShare");
                break;
            case R.id.ivChannelInfo:
                app.logEvent("song_info");
                openInfo();
                Log.d("SONGFRAGMENT", "ivChannelInfo");
                break;
            case R.id.ivChannelLyrics:
                app.logEvent("song_lyrics");
                openLyrics();
                Log.d("SONGFRAGMENT", "ivChannelLyrics");
                break;
            case R.id.ivChannelComments:
                openComments();
                Log.d("SONGFRAGMENT", "ivChannelComments");
                break;
            case R.id.ivChannelItunes:
                app.logEvent("song_apple");
                openItunes();
                Log.d("SONGFRAGMENT", "ivChannelItunes");
                break;
            case R.id.ivChannelSpotify:
                app.logEvent("song_spotify");
                openSpotify();
                Log.d("SONGFRAGMENT", "ivChannelSpotify");
                break;
            case R.id.ivBack:
                mainActivity.goBack();
                break;
        }
    }

    /**
     * Stores the direction for updateThumbs. The down icon changes right away, but only for
     * logged-in users; the up icon changes only when updateThumbs redraws the icons after the
     * animation.
     */
    private void startAnimation(View v, boolean isLiking) {
        this.isLiking = isLiking;
        if(!isLiking) {
            if(app.getLoginManager().user.isLogged()) {
                ((ImageView) v).setImageResource(R.drawable.ic_vote_down_selected_2);
            }
        }
        v.startAnimation(thumbsAnimation);
    }

    /**
     * For each known button, a non-empty link field gives the active drawable and makes it
     * clickable; otherwise it gets the "selected" drawable and is not clickable. Views with any
     * other id are left as they are.
     */
    private void enableView(ImageView iv){
        switch (iv.getId()) {
            case R.id.ivChannelInfo:
                if(!TextUtils.isEmpty(currentSong.getArtist_url())) {
                    iv.setImageResource(R.drawable.btn_toolbar_info);
                    iv.setClickable(true);
                } else {
                    iv.setImageResource(R.drawable.ic_toolbar_info_selected);
                    iv.setClickable(false);
                }
            break;
            case R.id.ivChannelComments:
                if(!TextUtils.isEmpty(currentSong.getComments_url())) {
                    iv.setImageResource(R.drawable.btn_toolbar_comment);
                    iv.setClickable(true);
                } else {
                    iv.setImageResource(R.drawable.ic_toolbar_comments_selected);
                    iv.setClickable(false);
                }
                break;
            case R.id.ivChannelLyrics:
                // Lyrics need both a song URL and the lyrics flag; a URL with the flag false
                // leaves the button disabled.
                if(!TextUtils.isEmpty(currentSong.getSong_url()) && currentSong.isLyrics()) {
                    iv.setImageResource(R.drawable.btn_toolbar_lyrics);
                    iv.setClickable(true);
                } else {
                    iv.setImageResource(R.drawable.ic_toolbar_lyrics_selected);
                    iv.setClickable(false);
                }
                break;
                case R.id.ivChannelItunes:
                // This checks the iTunes id, while openItunes reads the iTunes URL, so a song that
                // has an id but no URL gets a clickable button that does nothing.
                if(!TextUtils.isEmpty(currentSong.getItunes_id())) {
                    iv.setImageResource(R.drawable.btn_toolbar_apple);
                    iv.setClickable(true);
                } else {
                    iv.setImageResource(R.drawable.ic_toolbar_apple_selected);
                    iv.setClickable(false);
                }
                break;
                case R.id.ivChannelShare:
                if(!TextUtils.isEmpty(currentSong.getShare_text())) {
                    iv.setImageResource(R.drawable.btn_toolbar_share);
                    iv.setClickable(true);
                } else {
                    iv.setImageResource(R.drawable.ic_toolbar_share_selected);
                    iv.setClickable(false);
                }
                break;
                case R.id.ivChannelSpotify:
                // As with iTunes, this checks the Spotify id, while openSpotify needs the Spotify
                // URL.
                if(!TextUtils.isEmpty(currentSong.getSpotify_id())) {
                    iv.setImageResource(R.drawable.btn_toolbar_spotify);
                    iv.setClickable(true);
                } else {
                    iv.setImageResource(R.drawable.ic_toolbar_spotify_selected);
                    iv.setClickable(false);
                }
                break;
        }
    }
}
