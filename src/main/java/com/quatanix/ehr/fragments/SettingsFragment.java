/*
 * Shows three toggles, for push notifications, mobile-data use and autoplay, each backed by a
 * value in the app-wide settings object. onCreateView finds the toggles, attaches one shared
 * listener to them and then loads their stored states. The listener writes each change back by
 * view id. Switching push also re-registers the push token through the activity and sets the
 * OneSignal subscription to match.
 */
package com.quatanix.ehr.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.quatanix.ehr.MainActivity;
import com.quatanix.ehr.R;
import com.quatanix.ehr.app.App;
import com.onesignal.OneSignal;

public class SettingsFragment extends Fragment {

    private View rootView;
    private ToggleButton sPushNotifs, sLTE, sAutoPlay;
    private App app;
    private MainActivity mainActivity;

    /**
     * Dispatches on the view id, so one listener serves all three toggles.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.sAutoPlay:
                    app.getSettings().setAutoPlayback(isChecked);
                    break;
                case R.id.sLTE:
                    app.getSettings().setEnableMobile(isChecked);
                    break;
                case R.id.sPushNotifs:
                    // The new value is saved first, then the token registration and the OneSignal
                    // subscription are brought in line with it.
                    app.getSettings().setEnablePush(isChecked);
                    mainActivity.registerPushTokenFromPrefs();
                    OneSignal.setSubscription(isChecked);
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        app = (App) getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        initViews();
        // The listener is already attached, so setChecked calls it whenever a stored value differs
        // from the toggle's initial state; it writes the same value back, and for push it also
        // re-registers and updates the subscription.
        setSwitchStates();
        return rootView;
    }

    private void setSwitchStates() {
        sPushNotifs.setChecked(app.getSettings().getEnablePush());
        sAutoPlay.setChecked(app.getSettings().getAutoPlayback());
        sLTE.setChecked(app.getSettings().getEnableMobile());
    }

    private void initViews() {
        sPushNotifs = rootView.findViewById(R.id.sPushNotifs);
        sLTE = rootView.findViewById(R.id.sLTE);
        sAutoPlay = rootView.findViewById(R.id.sAutoPlay);
        ((TextView) rootView.findViewById(R.id.tvVersionName)).setText(getString(R.string.settings_version) + " " + "1.1.5");

        sPushNotifs.setOnCheckedChangeListener(checkedChangeListener);
        sLTE.setOnCheckedChangeListener(checkedChangeListener);
        sAutoPlay.setOnCheckedChangeListener(checkedChangeListener);
    }
}
