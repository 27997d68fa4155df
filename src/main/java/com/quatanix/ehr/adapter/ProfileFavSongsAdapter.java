/*
 * Shows an array of songs as rows with an image, title and artist. Unless full content is
 * requested, at most the first five songs are shown. Each row stores its song id as a tag, and a
 * tap passes that id to the listener together with the open-song action code.
 */
package com.quatanix.ehr.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quatanix.ehr.R;
import com.quatanix.ehr.interfaces.ChannelDataClickListener;
import com.quatanix.ehr.objects.SongMeta;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ProfileFavSongsAdapter extends RecyclerView.Adapter<ProfileFavSongsAdapter.ViewHolder> {

    /**
     * Row limit in short mode, where 8 songs show as 5 and 3 songs show as 3.
     */
    private static final int SHORT_CONTENT_SIZE = 5;
    /**
     * Reuses the channel-data adapter's action code, so one listener can handle song opens from
     * both lists the same way.
     */
    public static final int CHANNEL_SONG_OPEN = ChannelDataAdapter.CHANNEL_SONG_OPEN;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private Context ctx;
    private ChannelDataClickListener channelDataClickListener;
    private SongMeta songMeta;
    private boolean showFullContent;
    private SongMeta[] songMetas;

    public ProfileFavSongsAdapter(ChannelDataClickListener channelDataClickListener, Context ctx, ImageLoader imageLoader) {
        this.channelDataClickListener = channelDataClickListener;
        this.ctx = ctx;
        this.imageLoader = imageLoader;
        inflater = LayoutInflater.from(ctx);
    }

    /**
     * The array is held, not copied, and a null array gives zero rows.
     */
    public void setData(SongMeta[] metas, boolean showFullContent) {
        this.songMetas = metas;
        this.showFullContent = showFullContent;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.row_prev_song, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Shared field overwritten on every bind, and position stays below getItemCount, so it is
        // within the array.
        songMeta = songMetas[position];
        holder.rlPrevSongContainer.setTag(songMeta.getId());
        // A null or empty URL shows the placeholder, which also replaces any image left on a
        // recycled row.
        if (!TextUtils.isEmpty(songMeta.getSong_image_url()))
            imageLoader.displayImage(songMeta.getSong_image_url(), holder.ivSongImage);
        else holder.ivSongImage.setImageResource(R.drawable.img_song_placeholder_small);
        holder.tvPrevSongTitle.setText(songMeta.getSong_name());
        holder.tvPrevSongArtist.setText(songMeta.getSong_artist());
    }

    @Override
    public int getItemCount() {
        if (songMetas != null) {
            if (showFullContent) return songMetas.length;
            return songMetas.length > SHORT_CONTENT_SIZE ? SHORT_CONTENT_SIZE : songMetas.length;
        } else return 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView ivSongImage;
        private TextView tvPrevSongArtist, tvPrevSongTitle;
        private RelativeLayout rlPrevSongContainer;

        public ViewHolder(View view) {
            super(view);
            ivSongImage = view.findViewById(R.id.ivSongImage);
            tvPrevSongArtist = view.findViewById(R.id.tvPrevSongArtist);
            tvPrevSongTitle = view.findViewById(R.id.tvPrevSongTitle);
            rlPrevSongContainer = view.findViewById(R.id.rlPrevSongContainer);
            rlPrevSongContainer.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (channelDataClickListener != null) {
                // The tag holds the Integer song id set in onBindViewHolder, which the cast
                // unboxes.
                channelDataClickListener.onClick(CHANNEL_SONG_OPEN, (int) v.getTag());
            }
        }
    }

}
