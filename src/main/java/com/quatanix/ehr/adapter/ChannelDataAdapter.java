/*
 * Feeds a RecyclerView for a channel screen: position 0 is a large panel for the current song,
 * with player, vote, link and channel-arrow buttons, and each later position is a row for an
 * earlier song. setSongsArray keeps a reversed copy of the songs it is given, so the last song
 * passed in becomes the top panel. Clicks become an action code plus a song id for the
 * ChannelDataClickListener; the adapter itself only logs events and, for votes, plays an animation
 * whose end writes the thumb state to the local song record and rebinds. setIsPlaying and
 * setIsBuffering only redraw position 0.
 */
package com.quatanix.ehr.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quatanix.ehr.R;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.app.UserPreferences;
import com.quatanix.ehr.database.LocalSongInfo;
import com.quatanix.ehr.interfaces.ChannelDataClickListener;
import com.quatanix.ehr.objects.SongMeta;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

/**
 * One holder class serves both row layouts, and the shared fields below (songMeta,
 * currentSongInfo, isLiking) are overwritten on each bind or click, so all use must stay on the
 * main thread.
 */
public class ChannelDataAdapter extends RecyclerView.Adapter<ChannelDataAdapter.ViewHolder> {

    /**
     * View types returned by getItemViewType: only position 0 gets TOP_CONTAINER.
     */
    private static final int TOP_CONTAINER = 1;
    private static final int SONG_CONTAINER = 2;
    /**
     * Action codes passed as the first argument of ChannelDataClickListener.onClick; the second
     * argument is a song id, or 0 for the three player actions.
     */
    public static final int CHANNEL_SHARE = 11;
    public static final int CHANNEL_INFO = 12;
    public static final int CHANNEL_ITUNES = 13;
    public static final int CHANNEL_SPOTIFY = 14;
    public static final int CHANNEL_COMMENTS = 15;
    public static final int CHANNEL_LYRICS = 16;

    public static final int CHANNEL_SONG_VOTE_UP = 17;
    public static final int CHANNEL_SONG_VOTE_DOWN = 18;
    public static final int CHANNEL_SONG_OPEN = 19;
    public static final int CHANNEL_PLAY_STOP = 20;
    public static final int CHANNEL_PLAY_NEXT = 21;
    public static final int CHANNEL_PLAY_PREV = 22;

    private App app;
    private UserPreferences userPrefs;
    private Context ctx;
    private LayoutInflater inflater;
    /**
     * Used only for the big top image: cached in memory and on disk, faded in over 1000 ms, with
     * the large placeholder while loading or for an empty URI.
     */
    private DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .displayer(new FadeInBitmapDisplayer(1000))
            .showImageOnLoading(R.drawable.img_song_placeholder)
            .showImageForEmptyUri(R.drawable.img_song_placeholder)
            .build();
    /**
     * Songs in reverse of the order given to setSongsArray; index 0 is the current song, and a
     * null value means nothing has been set, so getItemCount returns 0.
     */
    private SongMeta[] prevSongsArray;
    /**
     * Song of the row being bound; onBindViewHolder sets it before enableView reads it.
     */
    private SongMeta songMeta;
    private ChannelDataClickListener channelDataClickListener;
    /**
     * Both flags change only through the setters below and are read only while binding position 0.
     */
    private boolean isPlaying;
    private boolean isBuffering;
    /**
     * Direction of the vote whose animation is running: set by startAnimation and read by
     * updateThumbs when the animation ends, so a second vote before the end replaces it.
     */
    private boolean isLiking;
    /**
     * Set after a next or previous channel click and reset on the next bind of the top panel.
     */
    private boolean changingChannel;

    /**
     * Played on a vote icon; its end triggers the database write. iconAnimation pulses the play
     * button while buffering.
     */
    private Animation thumbsAnimation;
    private Animation iconAnimation;
    private ImageLoader imageLoader;

    /**
     * Stored record for the song at index 0, reloaded before each use so it reflects the latest
     * database state.
     */
    private LocalSongInfo currentSongInfo;

    /**
     * Shared by both animations, but only the end of the thumbs animation does work; the pulse
     * animation ending is ignored.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }
        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation == thumbsAnimation) {
                updateThumbs();
            }
        }
        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
    /**
     * Starts empty rather than null so the first non-null URL always differs and is loaded.
     */
    private String currentBigImage = "";
    private String channelPlaceholder;
    /**
     * Decide whether the next and previous channel arrows are shown; updated on every
     * setSongsArray call, even when the songs array is null.
     */
    private boolean canPlayNext;
    private boolean canPlayPrev;

    /**
     * ctx.getApplicationContext() must be the App class, or the cast fails.
     */
    public ChannelDataAdapter(Context ctx, ImageLoader imageLoader, ChannelDataClickListener channelDataClickListener, boolean isPlaying) {
        this.app = (App) ctx.getApplicationContext();
        userPrefs = app.getUserPreferences();
        this.ctx = ctx;
        this.imageLoader = imageLoader;
        inflater = LayoutInflater.from(ctx);
        this.channelDataClickListener = channelDataClickListener;
        // Each animation is loaded once and reused for every click, which is why a single isLiking
        // flag is enough to carry the vote direction.
        thumbsAnimation = AnimationUtils.loadAnimation(ctx, R.anim.anim_image);
        thumbsAnimation.setAnimationListener(animationListener);
        iconAnimation = AnimationUtils.loadAnimation(ctx, R.anim.anim_pulse);
        iconAnimation.setAnimationListener(animationListener);
        // Goes through the setter so isBuffering also starts false.
        setIsPlaying(isPlaying);
    }

    /**
     * Handles both layouts; only the fields of the layout it was built for are set, the others
     * stay null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView ivSongImage;
        private TextView tvPrevSongArtist, tvPrevSongTitle;
        private RelativeLayout rlPrevSongContainer;

        private ImageView ivChannelImage;
        private TextView tvChannelArtist, tvChannelTitle;
        private ImageView ivChannelShare, ivChannelInfo, ivChannelItunes, ivChannelSpotify, ivChannelComments, ivChannelLyrics;
        private ImageView ivChannelVoteUp, ivChannelVoteDown;
        private ImageView ivChannelPlayerPlay;
        private ImageView ivChannelArrowNext, ivChannelArrowPrev;

        public ViewHolder(View itemView) {
            super(itemView);
            // The view type arrives as the view tag set in onCreateViewHolder, since the
            // constructor has no other way to learn it.
            int viewType = (int)itemView.getTag();
            switch (viewType) {
                case TOP_CONTAINER:
                    ivChannelImage = itemView.findViewById(R.id.ivChannelImage);
                    ivChannelPlayerPlay = itemView.findViewById(R.id.ivChannelPlayerPlay);
                    tvChannelArtist = itemView.findViewById(R.id.tvChannelArtist);
                    tvChannelTitle = itemView.findViewById(R.id.tvChannelTitle);
                    ivChannelPlayerPlay = itemView.findViewById(R.id.ivChannelPlayerPlay);
                    ivChannelShare = itemView.findViewById(R.id.ivChannelShare);
                    ivChannelInfo = itemView.findViewById(R.id.ivChannelInfo);
                    ivChannelItunes = itemView.findViewById(R.id.ivChannelItunes);
                    ivChannelSpotify = itemView.findViewById(R.id.ivChannelSpotify);
                    ivChannelComments = itemView.findViewById(R.id.ivChannelComments);
                    ivChannelLyrics = itemView.findViewById(R.id.ivChannelLyrics);
                    ivChannelVoteUp = itemView.findViewById(R.id.ivChannelVoteUp);
                    ivChannelVoteDown = itemView.findViewById(R.id.ivChannelVoteDown);
                    ivChannelArrowNext = itemView.findViewById(R.id.ivChannelArrowNext);
                    ivChannelArrowPrev = itemView.findViewById(R.id.ivChannelArrowPrev);

                    // Share and comments get a listener but are never made unclickable by
                    // enableView; the other toolbar buttons can be turned off per song.
                    ivChannelShare.setOnClickListener(this);
                    ivChannelInfo.setOnClickListener(this);
                    ivChannelItunes.setOnClickListener(this);
                    ivChannelSpotify.setOnClickListener(this);
                    ivChannelComments.setOnClickListener(this);
                    ivChannelLyrics.setOnClickListener(this);
                    ivChannelVoteDown.setOnClickListener(this);
                    ivChannelVoteUp.setOnClickListener(this);
                    ivChannelPlayerPlay.setOnClickListener(this);
                    ivChannelArrowNext.setOnClickListener(this);
                    ivChannelArrowPrev.setOnClickListener(this);
                    break;
                // In a song row the whole container is the click target and carries the song id as
                // its tag.
                case SONG_CONTAINER:
                    ivSongImage = itemView.findViewById(R.id.ivSongImage);
                    tvPrevSongArtist = itemView.findViewById(R.id.tvPrevSongArtist);
                    tvPrevSongTitle = itemView.findViewById(R.id.tvPrevSongTitle);
                    rlPrevSongContainer = itemView.findViewById(R.id.rlPrevSongContainer);

                    rlPrevSongContainer.setOnClickListener(this);
                    break;
            }
        }

        /**
         * Tags on the clicked views hold the song id set in onBindViewHolder; the player buttons
         * carry no tag and send 0.
         */
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.rlPrevSongContainer:
                    app.logEvent("station_archive");
                    // Opening an earlier song logs an event, then hands the id of the tapped row
                    // to the listener.
                    channelDataClickListener.onClick(CHANNEL_SONG_OPEN, (int)view.getTag());
                    break;
                case R.id.ivChannelVoteUp:
                    app.logEvent("song_like");
                    Log.d("RecyclerOnCLick", "ivChannelVoteUp");
                    // The vote is not stored here; storage happens when the animation ends, via
                    // updateThumbs. The listener is told at once.
                    startAnimation(view, true);
                    channelDataClickListener.onClick(CHANNEL_SONG_VOTE_UP, (int)view.getTag());
                    break;
                case R.id.ivChannelVoteDown:
                    app.logEvent("song_dislike");
                    Log.d("RecyclerOnCLick", "ivChannelVoteDown");
                    startAnimation(view, false);
                    channelDataClickListener.onClick(CHANNEL_SONG_VOTE_DOWN, (int)view.getTag());
                    break;
                case R.id.ivChannelShare:
                    Log.d("RecyclerOnCLick", "ivChannelShare");
                    channelDataClickListener.onClick(CHANNEL_SHARE, (int)view.getTag());
                    break;
                case R.id.ivChannelInfo:
                    app.logEvent("song_info");
                    Log.d("RecyclerOnCLick", "ivChannelInfo");
                    channelDataClickListener.onClick(CHANNEL_INFO, (int)view.getTag());
                    break;
                case R.id.ivChannelItunes:
                    app.logEvent("song_apple");
                    Log.d("RecyclerOnCLick", "ivChannelItunes");
                    channelDataClickListener.onClick(CHANNEL_ITUNES, (int)view.getTag());
                    break;
                case R.id.ivChannelSpotify:
                    app.logEvent("song_spotify");
                    Log.d("RecyclerOnCLick", "ivChannelSpotify");
                    channelDataClickListener.onClick(CHANNEL_SPOTIFY, (int)view.getTag());
                    break;
                case R.id.ivChannelComments:
                    Log.d("RecyclerOnCLick", "ivChannelComments");
                    channelDataClickListener.onClick(CHANNEL_COMMENTS, (int)view.getTag());
                    break;
                case R.id.ivChannelLyrics:
                    app.logEvent("song_lyrics");
                    Log.d("RecyclerOnCLick", "ivChannelLyrics");
                    channelDataClickListener.onClick(CHANNEL_LYRICS, (int)view.getTag());
                    break;
                case R.id.ivChannelPlayerPlay:
                    channelDataClickListener.onClick(CHANNEL_PLAY_STOP, 0);
                    break;
                case R.id.ivChannelArrowNext:
                    channelDataClickListener.onClick(CHANNEL_PLAY_NEXT, 0);
                    // Set after the listener call, so the flag is raised even if the listener
                    // rebinds synchronously.
                    changingChannel = true;
                    break;
                case R.id.ivChannelArrowPrev:
                    channelDataClickListener.onClick(CHANNEL_PLAY_PREV, 0);
                    changingChannel = true;
                    break;
            }
        }
    }

    /**
     * A new play state always clears buffering, then only the top panel is redrawn. Example:
     * setIsBuffering(true) then setIsPlaying(true) leaves the stop icon without the pulse.
     */
    public void setIsPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
        this.isBuffering = false;
        notifyItemChanged(0);
    }

    /**
     * Runs when the thumbs animation ends. It makes the two thumbs mutually exclusive: a like sets
     * up on and down off, a dislike the reverse, and a repeat vote in the same direction leaves
     * the flags unchanged but still saves and rebinds.
     */
    private void updateThumbs() {
        refreshCurrentSongInfo();
        app.getDatabase().beginTransaction();
        if (isLiking) {
            if (!currentSongInfo.isThumbUp()) {
                currentSongInfo.setThumbUp(true);
                currentSongInfo.setThumbDown(false);
            }
        } else {
            if (!currentSongInfo.isThumbDown()) {
                currentSongInfo.setThumbUp(false);
                currentSongInfo.setThumbDown(true);
            }
        }
        // The record is saved inside the transaction begun above whether or not a flag changed.
        app.getDatabase().copyToRealmOrUpdate(currentSongInfo);
        app.getDatabase().commitTransaction();
        // Every row is rebound, which redraws the vote icons from the saved record.
        notifyDataSetChanged();
    }

    /**
     * A null array leaves the rows as they were. Without forceChange, a shorter array is ignored:
     * with 5 rows stored, an array of 4 is dropped, while 5 or 6 replace them.
     */
    public void setSongsArray(SongMeta[] songsArray, boolean forceChange, String channelPlaceholder, boolean canPlayNext, boolean canPlayPrev) {
        this.channelPlaceholder = channelPlaceholder;
        this.canPlayNext = canPlayNext;
        this.canPlayPrev = canPlayPrev;
        if (songsArray != null) {
            if (prevSongsArray == null || forceChange) {
                prevSongsArray = reverseArray(songsArray);
                notifyDataSetChanged();
            } else {
                if (prevSongsArray.length <= songsArray.length) {
                    prevSongsArray = reverseArray(songsArray);
                    notifyDataSetChanged();
                }
            }
            // Reloads the stored record for the new index 0, so prevSongsArray must hold at least
            // one song here.
            refreshCurrentSongInfo();
        }
    }

    /**
     * Reads element 0, so it needs prevSongsArray to be set and non-empty; getSongInfo receives
     * the song id of the top panel.
     */
    private void refreshCurrentSongInfo() {
        currentSongInfo = app.getUserPreferences().getSongInfo(prevSongsArray[0].getId());
    }

    /**
     * Returns a new array and leaves the input unchanged. Example with [A, B, C]: the copy is [A,
     * B, C], the loop runs once for i = 0 and writes C to index 0 and A to index 2, giving [C, B,
     * A]; the middle element stays from the copy.
     */
    private SongMeta[] reverseArray(SongMeta[] array) {
        SongMeta[] reverseArray = new SongMeta[array.length];
        System.arraycopy(array, 0, reverseArray, 0, array.length);
        for (int i = 0; i < array.length / 2; i++)
        {
            SongMeta holder = array[i];
            reverseArray[i] = array[array.length - i - 1];
            reverseArray[array.length - i - 1] = holder;
        }
        return reverseArray;
    }

    /**
     * Position 0 draws the top panel from songMeta and currentSongInfo; other positions draw a
     * song row.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        songMeta = prevSongsArray[position];
        switch (getItemViewType(position)) {
            case TOP_CONTAINER:
                // The vote icons below reflect the database state at bind time, including a vote
                // just saved by updateThumbs.
                refreshCurrentSongInfo();
                String imageUrl = songMeta.getSong_image_url();
                if (changingChannel) {
                    changingChannel = false;
                }
                // Image fallback: the song image URL, else the channel placeholder URL, else null,
                // which shows the bundled placeholder.
                if (TextUtils.isEmpty(imageUrl)) {
                    if (!TextUtils.isEmpty(channelPlaceholder)) {
                        imageUrl = channelPlaceholder;
                    } else {
                        imageUrl = null;
                    }
                }
                // The big image is reloaded only when its URL changes. This keeps a rebind from
                // restarting the fade-in. When no URL is available, the local placeholder is shown
                // and currentBigImage is cleared, so a later return to a URL loads it again.
                if (imageUrl != null) {
                    if (!imageUrl.equals(currentBigImage)) {
                        Log.d("BigImage", "starting to load");
                        imageLoader.displayImage(imageUrl, holder.ivChannelImage, defaultOptions);
                        currentBigImage = imageUrl;
                    }
                } else {
                    holder.ivChannelImage.setImageResource(R.drawable.img_song_placeholder);
                    currentBigImage = null;
                }
                holder.tvChannelTitle.setText(songMeta.getSong_name());
                holder.tvChannelArtist.setText(songMeta.getSong_artist());
                if (isPlaying) {
                    holder.ivChannelPlayerPlay.setImageResource(R.drawable.ic_player_stop);
                } else {
                    holder.ivChannelPlayerPlay.setImageResource(R.drawable.ic_player_play);
                }
                // The pulse runs only while buffering; clearAnimation stops it on the next bind
                // after buffering ends.
                if (isBuffering) {
                    holder.ivChannelPlayerPlay.startAnimation(iconAnimation);
                } else {
                    holder.ivChannelPlayerPlay.clearAnimation();
                }
                // Together with the next check, this gives: up only shows up selected; down only
                // shows down selected; neither shows both plain. If both flags are true, the
                // second check wins and down shows selected.
                if (currentSongInfo.isThumbUp()) {
                    holder.ivChannelVoteUp.setImageResource(R.drawable.ic_vote_up_selected);
                    holder.ivChannelVoteDown.setImageResource(R.drawable.ic_vote_down);
                } else {
                    holder.ivChannelVoteUp.setImageResource(R.drawable.ic_vote_up);
                }
                if (currentSongInfo.isThumbDown()) {
                    holder.ivChannelVoteUp.setImageResource(R.drawable.ic_vote_up);
                    holder.ivChannelVoteDown.setImageResource(R.drawable.ic_vote_down_selected_2);
                } else {
                    holder.ivChannelVoteDown.setImageResource(R.drawable.ic_vote_down);
                }
                // enableView reads the songMeta field, so it must run after songMeta is set for
                // this position.
                enableView(holder.ivChannelShare);
                enableView(holder.ivChannelInfo);
                enableView(holder.ivChannelItunes);
                enableView(holder.ivChannelSpotify);
                enableView(holder.ivChannelComments);
                enableView(holder.ivChannelLyrics);
                // Each button carries the song id, which onClick casts back to int for the
                // listener.
                holder.ivChannelShare.setTag(songMeta.getId());
                holder.ivChannelInfo.setTag(songMeta.getId());
                holder.ivChannelItunes.setTag(songMeta.getId());
                holder.ivChannelSpotify.setTag(songMeta.getId());
                holder.ivChannelComments.setTag(songMeta.getId());
                holder.ivChannelLyrics.setTag(songMeta.getId());
                holder.ivChannelVoteUp.setTag(songMeta.getId());
                holder.ivChannelVoteDown.setTag(songMeta.getId());
                // Hidden arrows use GONE, so they take no space in the layout.
                holder.ivChannelArrowNext.setVisibility(canPlayNext ? View.VISIBLE : View.GONE);
                holder.ivChannelArrowPrev.setVisibility(canPlayPrev ? View.VISIBLE : View.GONE);
                break;
            case SONG_CONTAINER:
                // Same fallback as the top panel, but with the small placeholder and default
                // loader options, and the image is requested on every bind.
                String imageUrl2 = songMeta.getSong_image_url();
                if (TextUtils.isEmpty(imageUrl2)) {
                    if (!TextUtils.isEmpty(channelPlaceholder)) {
                        imageUrl2 = channelPlaceholder;
                    } else {
                        imageUrl2 = null;
                    }
                }
                if (imageUrl2 != null) {
                    imageLoader.displayImage(imageUrl2, holder.ivSongImage);
                } else {
                    holder.ivSongImage.setImageResource(R.drawable.img_song_placeholder_small);
                }
                holder.tvPrevSongTitle.setText(songMeta.getSong_name());
                holder.tvPrevSongArtist.setText(songMeta.getSong_artist());
                holder.rlPrevSongContainer.setTag(songMeta.getId());
                break;
        }
    }

    /**
     * Shows an active, clickable icon when the song has the needed link and an inactive,
     * unclickable one otherwise: info needs an artist URL, Apple an iTunes id, Spotify a Spotify
     * id, and lyrics both a song URL and the lyrics flag. Share and comments have no case and keep
     * their state.
     */
    private void enableView(ImageView view) {
        switch (view.getId()) {
            case R.id.ivChannelInfo:
                if (!TextUtils.isEmpty(songMeta.getArtist_url())) {
                    view.setImageResource(R.drawable.btn_toolbar_info);
                    view.setClickable(true);
                } else {
                    view.setImageResource(R.drawable.ic_toolbar_info_selected);
                    view.setClickable(false);
                }
                break;
            case R.id.ivChannelItunes:
                if (!TextUtils.isEmpty(songMeta.getItunes_id())) {
                    view.setImageResource(R.drawable.btn_toolbar_apple);
                    view.setClickable(true);
                } else {
                    view.setImageResource(R.drawable.ic_toolbar_apple_selected);
                    view.setClickable(false);
                }
                break;
            case R.id.ivChannelSpotify:
                if (!TextUtils.isEmpty(songMeta.getSpotify_id())) {
                    view.setImageResource(R.drawable.btn_toolbar_spotify);
                    view.setClickable(true);
                } else {
                    view.setImageResource(R.drawable.ic_toolbar_spotify_selected);
                    view.setClickable(false);
                }
                break;
            case R.id.ivChannelLyrics:
                if (!TextUtils.isEmpty(songMeta.getSong_url()) && songMeta.isLyrics()) {
                    view.setImageResource(R.drawable.btn_toolbar_lyrics);
                    view.setClickable(true);
                } else {
                    view.setImageResource(R.drawable.ic_toolbar_lyrics_selected);
                    view.setClickable(false);
                }
                break;
        }
    }

    /**
     * Tags the inflated view with its type so the ViewHolder constructor can choose which views to
     * look up.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TOP_CONTAINER)
            view = inflater.inflate(R.layout.row_channel_top, parent, false);
        else
            view = inflater.inflate(R.layout.row_prev_song, parent, false);
        view.setTag(viewType);
        return new ViewHolder(view);
    }

    /**
     * Zero until setSongsArray has stored an array.
     */
    @Override
    public int getItemCount() {
        if (prevSongsArray != null)
            return prevSongsArray.length;
        return 0;
    }

    /**
     * Redraws only position 0, where the play button starts or stops its pulse.
     */
    public void setIsBuffering(boolean isBuffering) {
        this.isBuffering = isBuffering;
        notifyItemChanged(0);
    }

    /**
     * Marks the stored record of the current song for syncing. An IllegalStateException from the
     * setter is printed and the save and commit still run.
     */
    private void setSyncRequired() {
        refreshCurrentSongInfo();
        app.getDatabase().beginTransaction();
        try {
            currentSongInfo.setSyncRequired(true);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        app.getDatabase().copyToRealmOrUpdate(currentSongInfo);
        app.getDatabase().commitTransaction();
    }

    /**
     * The flag must be set before the animation starts, since its end reads it through
     * updateThumbs.
     */
    private void startAnimation(View view, boolean isLiking) {
        this.isLiking = isLiking;
        view.startAnimation(thumbsAnimation);
    }

    /**
     * Only index 0 is the top panel, so a one-song array shows the panel and no song rows.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return TOP_CONTAINER;
        else
            return SONG_CONTAINER;
    }
}
