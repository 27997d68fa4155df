package com.quatanix.ehr.base;

import androidx.appcompat.app.AppCompatActivity;

import com.quatanix.ehr.singleton.VisibilityManager;

/**
 * Base of the app's screens. Marks the screen visible in {@link VisibilityManager} while it is
 * started, keyed by its class name, so code such as MusicHelper can ask whether any screen of the
 * app is in the foreground.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onStart() {
        super.onStart();
        // The key is the class name, so two started instances of the same screen share one entry.
        VisibilityManager.getInstance().setVisibility(getClass().getName(), true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        VisibilityManager.getInstance().setVisibility(getClass().getName(), false);
    }
}
