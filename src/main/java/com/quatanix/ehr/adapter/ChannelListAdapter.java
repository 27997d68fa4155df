/*
 * Binds a list of radio channels to rows that show each channel's image, background colour and the
 * artist and title of its current song. The first channel in the list is never shown, so row
 * positions are offset by one when reading the list. The id of the playing channel is held here,
 * and every row is rebound when it changes, so that only the matching row is highlighted and
 * pulsing. Each row stores its channel id as a view tag, and a tap reads it back and passes it to
 * the listener with a flag telling a row tap from a play-button tap.
 */
package com.quatanix.ehr.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quatanix.ehr.R;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.interfaces.OnClickListener;
import com.quatanix.ehr.objects.RadioChannel;
import com.quatanix.ehr.objects.SongMeta;
import com.quatanix.ehr.util.VisualUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for giving {@link RadioChannel} data to a {@link RecyclerView}
 *
 * @see ViewHolder
 * @see RecyclerView.Adapter
 */

public class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.ViewHolder> {

    private Context ctx; //Context
    private App app; //Application object
    private List<RadioChannel> dataList; //Data that we want to navigate through
    private ImageLoader imageLoader; //Image loader instance
    private LayoutInflater inflater; //Inflater for XML's
    private int playingChannelId;
    /**
     * Scratch reference overwritten on every bind; it only holds the channel of the row bound most
     * recently.
     */
    private RadioChannel channel;
    private OnClickListener onClickListener;
    /**
     * Loaded once in the constructor, and the same instance is started on whichever row matches
     * the playing channel.
     */
    private Animation pulseAnimation;

    /**
     * Constructor of this class instance
     *
     * @param context     Context object user which inflating underlying Layouts
     * @param imageLoader Object that loads circle channel image from server
     *                    @param onClickListener listener notified when a channel is clicked
     */
    public ChannelListAdapter(Context context, ImageLoader imageLoader, OnClickListener onClickListener) {
        this.ctx = context;
        this.app = (App) context.getApplicationContext();
        this.imageLoader = imageLoader;
        inflater = LayoutInflater.from(ctx);
        dataList = new ArrayList<>();
        this.onClickListener = onClickListener;
        pulseAnimation = AnimationUtils.loadAnimation(ctx, R.anim.anim_pulse);

    }

    /**
     * This method allows us to change data within underlying RecyclerView
     *
     * @param data Data that we want to use (all channels); ignored when null
     */
    public void setDataList(List<RadioChannel> data) {
        if (data != null) {
            // The caller's list is stored as is, not copied, and every row is rebound from it.
            this.dataList = data;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Until this is called the value is 0, so only a channel whose id is 0 would be highlighted.
     */
    public void setPlayingChannelId(int playingChannelId) {
        this.playingChannelId = playingChannelId;
        // A full rebind is needed because both the row losing the highlight and the row gaining it
        // must redraw.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Inflate underlying layout
        View view = inflater.inflate(R.layout.row_channel_list, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // With four channels getItemCount returns 3, so positions 0, 1 and 2 read indices 1, 2 and
        // 3, and index 0 is never read.
        channel = dataList.get(position + 1); //Get current item, the first channel of the list is skipped

        imageLoader.displayImage(channel.getImage_app_url(), holder.sideImage); //Loading image in our view

        // Recycled rows are retagged on every bind, so a click always reads the id of the channel
        // now shown in that row.
        holder.sideImage.setTag(channel.getId());
        holder.ivChannelPlay.setTag(channel.getId());

        holder.rlImageContainer.setBackgroundColor(VisualUtil.parseRgbColor(channel.getColor()));


        // The last entry of the now-playing array is treated as the current song; for an array of
        // length 3 that is metas[2].
        SongMeta[] metas = channel.getNow_playing();

        holder.songArtist.setText(metas[metas.length - 1].getSong_artist());
        holder.songTitle.setText(metas[metas.length - 1].getSong_name());

        // Both branches set the background and the animation, because a recycled holder would
        // otherwise keep the highlight or pulse of its earlier channel.
        if (channel.getId() == playingChannelId) {
            holder.llMainLayout.setBackgroundColor(ContextCompat.getColor(ctx, R.color.channel_playing_background));
            holder.radioImage.startAnimation(pulseAnimation);
        } else {
            holder.llMainLayout.setBackgroundColor(ContextCompat.getColor(ctx, R.color.white));
            holder.radioImage.clearAnimation();
        }
    }

    private void setTop(final LinearLayout source, final ImageView victim) {
        source.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int firstTop = source.getTop();
                int newTop = (int) ((firstTop) * 1.15);
                Log.d("Tops", "first: " + firstTop + " second: " + newTop);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) victim.getLayoutParams();
                params.setMargins(params.leftMargin, newTop, params.rightMargin, params.bottomMargin);
                victim.setLayoutParams(params);
                source.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    @Override
    public int getItemCount() {
        // One less than the list size because the first channel is skipped in onBindViewHolder; an
        // empty list gives 0 here.
        return dataList != null ? Math.max(dataList.size() - 1, 0) : 0;
    }

    /**
     * Class which holds all underlying views
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView sideImage;
        public TextView songArtist, songTitle;
        public ImageView radioImage;
        private LinearLayout titlesContainer;
        private RelativeLayout rlImageContainer;
        private LinearLayout llChannelLayout;
        private LinearLayout llMainLayout;
        private ImageView ivChannelPlay;
        //constructor of the holder
        public ViewHolder(View itemView) {
            super(itemView);
            sideImage = itemView.findViewById(R.id.ivChannelListImage);
            songArtist = itemView.findViewById(R.id.tvChannelListArtist);
            songTitle = itemView.findViewById(R.id.tvChannelListTitle);
            radioImage = itemView.findViewById(R.id.ivRadioBlack);
            titlesContainer = itemView.findViewById(R.id.llTitlesContainer);
            rlImageContainer = itemView.findViewById(R.id.rlImageContainer);
            llChannelLayout = itemView.findViewById(R.id.llChannelLayout);
            llMainLayout = itemView.findViewById(R.id.llMainLayout);
            ivChannelPlay = itemView.findViewById(R.id.ivChannelPlay);

            // Both views share the one onClick below, which chooses the branch by the clicked
            // view's id.
            ivChannelPlay.setOnClickListener(this);
            llChannelLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (onClickListener != null) {
                switch (view.getId()) {
                    case R.id.llChannelLayout:
                        // findViewById searches the clicked layout and its children, and if the
                        // image is not found the tap is dropped.
                        ImageView imageView = view.findViewById(R.id.ivChannelListImage);
                        if (imageView != null) {
                            // The tag was set in onBindViewHolder as an Integer channel id, so the
                            // cast unboxes it.
                            int channelId = (int) view.findViewById(R.id.ivChannelListImage).getTag();
                            // true marks a tap on the row, and false (below) marks a tap on the
                            // play button.
                            onClickListener.onClick(channelId, true);
                        }
                        break;
                    case R.id.ivChannelPlay:
                        // Here the clicked view is the play button itself, which carries the same
                        // channel id tag as the side image.
                        int channelId = (int) view.getTag();
                        onClickListener.onClick(channelId, false);
                        break;
                }
            }
        }
    }
}
