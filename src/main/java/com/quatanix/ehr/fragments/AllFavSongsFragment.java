/*
 * Shows the favourite songs of the login manager's user as a one-column list with dividers, and
 * opens a song's screen when one is tapped. The list is rebuilt in onResume, after onCreateView
 * has inflated rootView. Each rebuild uses a new adapter filled from the user's songs array, so
 * every return to the screen reflects that array. The back icon returns through the main activity.
 */
package com.quatanix.ehr.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quatanix.ehr.MainActivity;
import com.quatanix.ehr.R;
import com.quatanix.ehr.adapter.ProfileFavSongsAdapter;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.custom.Divider;
import com.quatanix.ehr.interfaces.ChannelDataClickListener;
import com.quatanix.ehr.util.DataParser;

public class AllFavSongsFragment extends Fragment implements View.OnClickListener {

    private MainActivity mainActivity;
    private App app;
    private View rootView;
    private RecyclerView rvFavsList;
    private ProfileFavSongsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both are taken from the host activity once here and used by later clicks and by every
        // list rebuild.
        app = (App) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();

        rootView = inflater.inflate(R.layout.fragment_all_fav_songs, container, false);
        ImageView ivNavBack = rootView.findViewById(R.id.ivNavBack);
        ivNavBack.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        initList();
    }

    private void initList() {
        rvFavsList = rootView.findViewById(R.id.rvFavsList);

        // A new adapter is made on every resume and replaces the previous one on the same
        // RecyclerView.
        adapter = new ProfileFavSongsAdapter(clickListener, getActivity(), app.getImageLoader());
        int dividerHeight = getResources().getDimensionPixelSize(R.dimen.main_row_divider);
        int dividerColor = ContextCompat.getColor(getActivity(), R.color.channel_divider_gray);
        Divider divider = new Divider(dividerHeight, dividerColor);
        // The divider is added once; the RecyclerView keeps it across resumes.
        if (rvFavsList.getItemDecorationCount() == 0) rvFavsList.addItemDecoration(divider);
        rvFavsList.setAdapter(adapter);
        // A grid with a span count of 1 lays the items out as a single vertical column.
        rvFavsList.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        rvFavsList.setItemAnimator(new DefaultItemAnimator());

        // The login manager's user must be set when this runs, because its songs array is read and
        // parsed on every resume.
        adapter.setData(DataParser.parseSongsInfo(app.getLoginManager().user.getSongsArray()), true);
        Log.d("AdapterItems", "count: " + adapter.getItemCount());
    }

    private ChannelDataClickListener clickListener = new ChannelDataClickListener() {
        @Override
        public void onClick(int position, int dataItemId) {
            // Only the data item id is used to open the song; the adapter position is ignored.
            mainActivity.openSongFragment(dataItemId);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivNavBack:
                mainActivity.goBack();
                break;
        }
    }
}
