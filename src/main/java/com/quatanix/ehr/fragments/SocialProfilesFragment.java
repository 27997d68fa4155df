/*
 * Shows which social login providers are linked to the current user and lets the user link or
 * unlink each one. populateViews parses the user's connected-profile ids from a JSON array string.
 * It then sets a join or an unlink row for each provider and the visibility of the joined and
 * unjoined containers. It runs in onResume and again whenever the login manager calls the
 * ProfileUpdatedInterface registered there. Join clicks start that provider's login flow and
 * unlink clicks call sendUnjoinProfile; both report to loggedResultInterface, which asks the
 * activity to send the user profile.
 */
package com.quatanix.ehr.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quatanix.ehr.MainActivity;
import com.quatanix.ehr.R;
import com.quatanix.ehr.app.App;
import com.quatanix.ehr.interfaces.ProfileUpdatedInterface;
import com.quatanix.ehr.service.login.LoginManager;

import org.json.JSONArray;
import org.json.JSONException;

public class SocialProfilesFragment extends Fragment implements View.OnClickListener {

	private App app;
	private MainActivity mainActivity;
	private View rootView;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		app = (App) getActivity().getApplicationContext();
		mainActivity = (MainActivity) getActivity();
		rootView = inflater.inflate(R.layout.fragment_social_profiles, container, false);
		initViews();
		return rootView;
	}

	/**
	 * Join and unlink rows all get the same click listener whatever their visibility;
	 * populateViews decides which of each pair is shown, and onClick tells them apart by view id.
	 */
	private void initViews() {
		rootView.findViewById(R.id.rlFacebook_join).setOnClickListener(this);
		rootView.findViewById(R.id.rlTwitter_join).setOnClickListener(this);
		rootView.findViewById(R.id.rlDraugiem_join).setOnClickListener(this);
		rootView.findViewById(R.id.rlFacebook_disjoin).setOnClickListener(this);
		rootView.findViewById(R.id.rlTwitter_disjoin).setOnClickListener(this);
		rootView.findViewById(R.id.rlDraugiem_disjoin).setOnClickListener(this);
		rootView.findViewById(R.id.rlGoogle_join).setOnClickListener(this);
		rootView.findViewById(R.id.rlGoogle_disjoin).setOnClickListener(this);
		rootView.findViewById(R.id.ivNavBack).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// populateViews runs on every resume, so links changed in a login flow outside this
		// fragment show up on return.
		mainActivity.hideKeyboard();
		populateViews();
		// The callback is registered on every resume, so profile updates that arrive while this
		// fragment is shown redraw the rows.
		app.getLoginManager().setProfileUpdatedInterface(profileUpdatedInterface);
	}

	/**
	 * Calls populateViews, which uses rootView, so it depends on the view having been created.
	 */
	private ProfileUpdatedInterface profileUpdatedInterface = new ProfileUpdatedInterface() {
        @Override
        public void onUpdated() {
            Log.d("Profile","was updated social");
            populateViews();
        }
	};

	private void populateViews() {
		int[] profiles = null;
		try {
			// The connected profiles are expected as a JSON array string of integer ids, e.g.
			// "[2,4]" gives profiles {2, 4}; a non-array string raises JSONException.
			JSONArray jsonArray = new JSONArray(app.getLoginManager().user.getConnectedProfiles());
			profiles = new int[jsonArray.length()];
			for (int i = 0; i < jsonArray.length(); i++) {
				// Each element must be a JSON integer. A string or decimal element makes this cast
				// throw ClassCastException, which the JSONException handler below does not catch.
				profiles[i] = (Integer) jsonArray.get(i);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// When parsing fails, the rows and containers keep whatever visibility they already had.
		if (profiles == null)
			return;

        boolean fb = false;
        boolean tw = false;
        boolean dr = false;
        boolean gg = false;
        // Profile ids: 1 Draugiem, 2 Facebook, 3 Twitter, 4 Google
        for (int profile : profiles) {
            // Ids outside the four known constants are ignored, and a repeated id only sets the
            // same flag again.
            switch (profile) {
                case LoginManager.LOGIN_FB:
                    fb = true;
                    break;
                case LoginManager.LOGIN_TW:
                    tw = true;
                    break;
                case LoginManager.LOGIN_DR:
                    dr = true;
                    break;
                case LoginManager.LOGIN_GO:
                    gg = true;
                    break;
            }
        }

        // With all four linked, only the joined container shows; with none linked, only the
        // unjoined one; otherwise both. Example: [2,4] sets fb and gg, so both containers are
        // shown, with unlink rows for Facebook and Google and join rows for Twitter and Draugiem.
        if (tw && dr && fb && gg) {
            rootView.findViewById(R.id.llUnjoinedContainer).setVisibility(View.GONE);
            rootView.findViewById(R.id.llJoinedContainer).setVisibility(View.VISIBLE);
            checkSeparateButtons(fb, tw,dr,gg);
        } else if (!tw && !dr && !fb && !gg) {
            rootView.findViewById(R.id.llUnjoinedContainer).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.llJoinedContainer).setVisibility(View.GONE);
            checkSeparateButtons(fb, tw,dr,gg);
        } else {
            rootView.findViewById(R.id.llUnjoinedContainer).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.llJoinedContainer).setVisibility(View.VISIBLE);
            checkSeparateButtons(fb, tw,dr,gg);
        }
	}

	/**
	 * One callback serves every join and unlink action. It ignores the result flag and always asks
	 * the activity to send the user profile.
	 */
	private LoginManager.LoggedResult loggedResultInterface = new LoginManager.LoggedResult() {
        @Override
        public void onLoginResult(boolean result) {
            mainActivity.sendUserProfile();
        }
	};

	/**
	 * For each provider, exactly one of its join and unlink rows is left visible.
	 */
	private void checkSeparateButtons(boolean fb, boolean tw, boolean dr, boolean gg) {
		showFacebookButton(fb);
		showTwitterButton(tw);
		showDraugiemButton(dr);
		showGoogleButton(gg);
	}

	private void showGoogleButton(boolean gg) {
		if (gg) {
			rootView.findViewById(R.id.rlGoogle_join).setVisibility(View.GONE);
			rootView.findViewById(R.id.rlGoogle_disjoin).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.rlGoogle_join).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.rlGoogle_disjoin).setVisibility(View.GONE);
		}
	}

	private void showDraugiemButton(boolean dr) {
		if (dr) {
			rootView.findViewById(R.id.rlDraugiem_join).setVisibility(View.GONE);
			rootView.findViewById(R.id.rlDraugiem_disjoin).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.rlDraugiem_join).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.rlDraugiem_disjoin).setVisibility(View.GONE);
		}
	}

	private void showFacebookButton(boolean fb) {
		if (fb) {
			rootView.findViewById(R.id.rlFacebook_join).setVisibility(View.GONE);
			rootView.findViewById(R.id.rlFacebook_disjoin).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.rlFacebook_join).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.rlFacebook_disjoin).setVisibility(View.GONE);
		}
	}

	private void showTwitterButton(boolean tw) {
		if (tw) {
			rootView.findViewById(R.id.rlTwitter_join).setVisibility(View.GONE);
			rootView.findViewById(R.id.rlTwitter_disjoin).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.rlTwitter_join).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.rlTwitter_disjoin).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		// Each join case starts that provider's login with the activity as host; each unlink case
		// passes the matching LoginManager id constant to sendUnjoinProfile.
		switch (view.getId()) {
			case R.id.ivNavBack:
				mainActivity.goBack();
				break;
			case R.id.rlFacebook_join:
			    app.getLoginManager().loginWithFacebook(mainActivity,loggedResultInterface);
				break;
			case R.id.rlTwitter_join:
                app.getLoginManager().loginWithTW(mainActivity,loggedResultInterface);
				break;
			case R.id.rlDraugiem_join:
                app.getLoginManager().loginWithDR(mainActivity,loggedResultInterface,false);
				break;
			case R.id.rlGoogle_join:
			    app.getLoginManager().loginWithGoogle(mainActivity,loggedResultInterface);
			    break;

			case R.id.rlDraugiem_disjoin:
				app.getLoginManager().sendUnjoinProfile(LoginManager.LOGIN_DR,loggedResultInterface);
				break;
			case R.id.rlTwitter_disjoin:
				app.getLoginManager().sendUnjoinProfile(LoginManager.LOGIN_TW,loggedResultInterface);
				break;
			case R.id.rlFacebook_disjoin:
				app.getLoginManager().sendUnjoinProfile(LoginManager.LOGIN_FB,loggedResultInterface);
				break;
			case R.id.rlGoogle_disjoin:
				app.getLoginManager().sendUnjoinProfile(LoginManager.LOGIN_GO,loggedResultInterface);
				break;
		}
	}

}
