/*
 * Shows one contest passed in the fragment arguments under the key "contest": its image, loaded
 * through the app's image loader, and its name. Tapping the main layout opens the contest URL in a
 * web activity when the logged-in user passes User.canVote; otherwise it opens the register
 * fragment at the contact-info step.
 */
package com.quatanix.ehr.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quatanix.ehr.MainActivity;
import com.quatanix.ehr.R;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.database.Contest;
import com.quatanix.ehr.database.User;

public class SingleContestFragment extends Fragment {

    private App app;
    private MainActivity mainActivity;
    private View rootView;

    private ImageView ivContestImage;
    private Contest contest;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        app = (App) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_single_contest, container, false);
        ivContestImage = rootView.findViewById(R.id.ivContestImage);
        // The fragment must be created with an arguments bundle; a missing "contest" entry gives
        // null, so the image and name stay unset and a tap opens no web page.
        contest = getArguments().getParcelable("contest");
        if (contest != null) {
            app.getImageLoader().displayImage(contest.getImageUrl(), ivContestImage);
            ((TextView) rootView.findViewById(R.id.tvContestText)).setText(contest.getName());
        }
        rootView.findViewById(R.id.rlMainLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check reads the current login user when the tap happens, not when the view
                // is built, so logging in after the view was built changes the result.
                if (User.canVote(app.getLoginManager().user)) {
                    if (contest != null)
                        mainActivity.openWebActivity(contest.getUrl(), getString(R.string.title_contests));
                    // This sits outside the null check, so the screen event is sent for a
                    // permitted tap even when no contest was passed.
                    app.sendScreen("Competitions");
                } else
                    mainActivity.openRegisterFragment(RegisterFragment.TYPE_CONTACT_INFO);
            }
        });
        return rootView;
    }
}
