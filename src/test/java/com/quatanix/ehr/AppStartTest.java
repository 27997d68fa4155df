/*
 * Starts the launcher activity through Host.startMain, with the media session shadows that let the
 * app's controller reach the bound MusicService. It then checks the first screen: a TabFragment in
 * the container, five visible tab buttons over a five-page pager, and the player panel collapsed
 * with its player bar and start button shown.
 */
package com.quatanix.ehr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.quatanix.ehr.fragments.TabFragment;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Session.class, Host.Controller.class, Host.Controls.class})
public class AppStartTest {

    @After
    public void leaveTheScreen() {
        // No ApiServer is started in this test, so finish gets null. It still pauses the resumed
        // activity and clears the API domain property.
        Host.finish(null);
    }

    @Test
    public void launcherShowsTheTabScreenAndThePlayerPanel() {
        MainActivity activity = Host.startMain().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TabFragment);
        int[] tabs = {R.id.ibTab1, R.id.ibTab2, R.id.ibTab3, R.id.ibTab4, R.id.ibTab5};
        for (int tab : tabs) {
            assertEquals(View.VISIBLE, activity.findViewById(tab).getVisibility());
        }
        assertEquals(5, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layout);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        assertTrue(activity.findViewById(R.id.llPlayerView).isShown());
        assertTrue(activity.findViewById(R.id.ivPlayerStartButton).isShown());
    }
}
