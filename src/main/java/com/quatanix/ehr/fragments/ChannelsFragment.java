/*
 * Lists the radio channels held by the hosting MainActivity and drives one main play button that
 * always targets the first channel in that list. A LocalMusicInterface registered with the
 * activity receives playback events and keeps both the button icon and the adapter's highlighted
 * row in step. On resume the fragment registers itself as the activity's DataRecievedInterface, so
 * each new channel list refills the adapter, the loader view and the song title. The shared list
 * mainActivity.allChannelData is read by the playback listener, the row and button click handlers,
 * and onResume, and element 0 is treated as the main channel throughout.
 */
package com.quatanix.ehr.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quatanix.ehr.MainActivity;
import com.quatanix.ehr.R;
import com.quatanix.ehr.adapter.ChannelListAdapter;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.custom.Divider;
import com.quatanix.ehr.interfaces.DataRecievedInterface;
import com.quatanix.ehr.interfaces.LocalMusicInterface;
import com.quatanix.ehr.interfaces.OnClickListener;
import com.quatanix.ehr.objects.RadioChannel;
import com.quatanix.ehr.objects.SongMeta;

import java.util.List;

public class ChannelsFragment extends Fragment implements View.OnClickListener, DataRecievedInterface {

    /**
     * Set in onCreateView; the listeners below dereference it without a null check, so they rely
     * on onCreateView having run first.
     */
    private MainActivity mainActivity;

    private View rootView;

    private ChannelListAdapter adapter;


    private RecyclerView scrollView;
    private ImageView ivPlayButton;
    private App app;


    /**
     * Receives playback events from the activity after onCreateView registers it.
     */
    private LocalMusicInterface localMusicInterface = new LocalMusicInterface() {
        @Override
        public void onMusicStopped(int channelId) {

            changePlayButton(false);
            // A stopped stream leaves no channel playing, so -1 is passed as the playing id and
            // the button goes back to the play icon.
            if(adapter != null) adapter.setPlayingChannelId(-1);

        }

        @Override
        public void onMusicBuffering() {

        }

        @Override
        public void onMusicStarted(int channelId) {

            // The stop icon appears only for the first list entry. For example, if
            // allChannelData.get(0).getId() is 7, starting channel 7 shows stop and starting
            // channel 9 shows play, because the button controls only channel 7.
            if(mainActivity.allChannelData != null && mainActivity.allChannelData.size() > 0){
                if(channelId == mainActivity.allChannelData.get(0).getId()){
                    changePlayButton(true);
                } else {
                    changePlayButton(false);
                }
            }

            if(adapter != null) adapter.setPlayingChannelId(channelId);

        }

        @Override
        public void onChannelChanged(int channelId) {

            // The row highlight moves only while playing; a change made while stopped leaves the
            // adapter's highlight as it was.
            if(adapter != null && mainActivity.isPlaying()) adapter.setPlayingChannelId(channelId);

            if(mainActivity.allChannelData != null && mainActivity.allChannelData.size() > 0) {

                // Same first-channel rule as onMusicStarted, but it also requires isPlaying
                // because a channel change can arrive while playback is stopped.
                if (channelId == mainActivity.allChannelData.get(0).getId() && mainActivity.isPlaying()) {
                    changePlayButton(true);
                } else {
                    changePlayButton(false);
                }

            }

        }
    };

    /**
     * Row taps from the adapter arrive here with the channel id and whether the player panel
     * should be forced open.
     */
    private OnClickListener onChannelClick = new OnClickListener() {
        @Override
        public void onClick(int channel_id, boolean forceExpand) {

            Log.d("onChannelClick",channel_id + " "
            );

            app.logEvent("open_station", "id", String.valueOf(channel_id));

            // The condition below reads allChannelData again, so if loadLatestChannels fills the
            // field before returning, the switch can still happen on this same tap.
            if(mainActivity.allChannelData == null){
                mainActivity.loadLatestChannels();
            }

            // changeChannel runs when a list exists and the tapped id differs from the current
            // one, or when the tapped id is the current channel but playback is stopped. A tap on
            // the channel that is already playing changes nothing and only expands the panel when
            // forceExpand is true.
            if ((mainActivity.allChannelData != null && channel_id != mainActivity.getCurrentChannelid()) || (!mainActivity.isPlaying() && channel_id == mainActivity.getCurrentChannelid())){
                mainActivity.changeChannel(channel_id, forceExpand);
            } else {

                if(forceExpand){
                    mainActivity.expandPanel();
                }

            }

        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_channels, container, false);

        // mainActivity and app must be set first, because the listener registration and initList
        // (which needs app.getImageLoader()) use them. initList must also run before
        // setInitialButtonState, which updates the adapter.
        mainActivity = ((MainActivity) getActivity());
        app = (App) getActivity().getApplicationContext();

        mainActivity.setLocalMusicInterface(localMusicInterface);

        initList();

        ivPlayButton = rootView.findViewById(R.id.ivPlayButton);
        setInitialButtonState();
        ivPlayButton.setOnClickListener(this);

        // The adapter has just been created here, so the loader is normally shown until onResume
        // or onChannelDataRecieved fills the list and calls checkLoader again.
        checkLoader();

        return rootView;
    }

    /**
     * The loader view is visible exactly when the adapter reports zero items. It needs a non-null
     * adapter, so it must only be called after initList.
     */
    private void checkLoader() {

        rootView.findViewById(R.id.loaderView).setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

    }

    /**
     * Brings the button in line with playback that was already running before this view existed.
     * If playback is on but the list is null or empty, the icon is left as the layout sets it.
     */
    private void setInitialButtonState() {
        if(mainActivity.isPlaying()) {
            if(mainActivity.allChannelData != null && mainActivity.allChannelData.size() > 0){

                changePlayButton(mainActivity.getCurrentChannelid() == mainActivity.allChannelData.get(0).getId());

            }

            if(adapter != null) adapter.setPlayingChannelId(mainActivity.getCurrentChannelid());
        } else {

            changePlayButton(false);

        }

    }

    /**
     * true shows the stop icon and false shows the play icon.
     */
    private void changePlayButton(boolean isPlaying) {

        if(!isPlaying){
            ivPlayButton.setImageResource(R.drawable.ic_play_main);
        } else {
            ivPlayButton.setImageResource(R.drawable.ic_main_stop);
        }

    }

    private void initList() {
        scrollView = rootView.findViewById(R.id.rvScrollView);
        // Passing onChannelClick is what routes row taps back into this fragment.
        adapter = new ChannelListAdapter(getActivity(),app.getImageLoader(),onChannelClick);

        int dividerHeight = getResources().getDimensionPixelSize(R.dimen.main_row_divider);
        int dividerColor = ContextCompat.getColor(getActivity(),R.color.channel_divider_gray);

        Divider divider = new Divider(dividerHeight,dividerColor);

        scrollView.addItemDecoration(divider);

        // Declares that adapter changes do not change the RecyclerView's own size, so item updates
        // do not trigger a relayout of the view itself.
        scrollView.setHasFixedSize(true);
        scrollView.setAdapter(adapter);
        // A span count of 1 gives a single column, so the grid behaves like a vertical list.
        scrollView.setLayoutManager(new GridLayoutManager(getActivity(),1));
        scrollView.setItemAnimator(new DefaultItemAnimator());
    }


    @Override
    public void onResume() {
        super.onResume();
        if(mainActivity.allChannelData != null){
            adapter.setDataList(mainActivity.allChannelData);
            checkLoader();

            if(mainActivity.allChannelData.size() > 0) {
                updateMainChannel(mainActivity.allChannelData.get(0));
            }
        }

        // The dialog opens only when the counter equals RATE_ME_FINAL_COUNT exactly and the
        // "shown" flag is still false.
        if(app.getSettings().getRateMeCount() == MainActivity.RATE_ME_FINAL_COUNT && !app.getSettings().getRateMeShown()){
            mainActivity.showRateAppDialog();
        }

        // Registration is repeated on every resume, so channel updates are delivered here while
        // the fragment is in front.
        mainActivity.setDataRecievedInterface(this);

        // A TextView runs a marquee scroll only while it is selected.
        rootView.findViewById(R.id.tvSongName).setSelected(true);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {

        // With no channel list, a button tap does nothing.
        if(mainActivity.allChannelData != null && mainActivity.allChannelData.size() > 0){

            // Four cases: playing the first channel stops it, playing another channel switches to
            // the first, stopped on the first channel starts it, and stopped elsewhere switches to
            // the first.
            if(mainActivity.isPlaying()){
                if(mainActivity.allChannelData.get(0).getId() == mainActivity.getCurrentChannelid()){
                    mainActivity.stopPlayback();
                } else {
                    mainActivity.changeChannel(mainActivity.allChannelData.get(0).getId());
                }

            } else {
                if(mainActivity.allChannelData.get(0).getId() == mainActivity.getCurrentChannelid()){
                    mainActivity.startPlayback();
                } else {
                    mainActivity.changeChannel(mainActivity.allChannelData.get(0).getId());
                }
            }


        }
    }

    /**
     * A null list still goes to the adapter, but the title is updated only when at least one
     * channel exists.
     */
    @Override
    public void onChannelDataRecieved(List<RadioChannel> channels) {
        if(adapter != null) adapter.setDataList(channels);

        if(channels != null && channels.size() > 0) {
            updateMainChannel(channels.get(0));
        }

        checkLoader();
    }

    /**
     * The last element of now_playing is taken as the current song, so the array must be
     * non-empty. Example: artist "A" and song "B" produce the text "A - B".
     */
    private void updateMainChannel(RadioChannel channel) {

        SongMeta songMeta = channel.getNow_playing()[channel.getNow_playing().length - 1];

        String text = songMeta.getSong_artist() + " - " + songMeta.getSong_name();

        CharSequence lastText = ((TextView)rootView.findViewById(R.id.tvSongName)).getText();

        // Only a changed title is written, so repeated updates for the same song leave the view
        // untouched.
        if(lastText != null && !String.valueOf(lastText).equals(text)){

            ((TextView)rootView.findViewById(R.id.tvSongName)).setText(text);

        }

    }
}
