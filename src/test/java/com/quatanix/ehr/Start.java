/*
 * Asserts nothing: it waits until the channel list has rows, prints the names, texts and player
 * bar the screen shows, and saves a bitmap of the whole window. The native graphics mode and fixed
 * screen qualifiers let the drawing produce real pixels at a phone-sized layout.
 */
package com.quatanix.ehr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.ApiServer;

/**
 * The app started as its users start it, with Robolectric as the device: the API server
 * stand-in runs, App and the launcher MainActivity go through their lifecycle, the first channel
 * refresh arrives, and what the main screen shows is printed and drawn to target/main-screen.png.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = {Host.Session.class, Host.Controller.class, Host.Controls.class})
public class Start {

    @Test
    public void start() throws Exception {
        ApiServer server = Host.startServer();
        System.out.println("API server stand-in: " + server.url());
        MainActivity activity = Host.startMain().get();
        // The wait's result is ignored, so printing goes ahead even if the list never fills.
        Host.idleUntil(() -> ((RecyclerView) activity.findViewById(R.id.rvScrollView)).getAdapter().getItemCount() > 0);

        StringBuilder names = new StringBuilder();
        for (com.quatanix.ehr.objects.RadioChannel channel : activity.allChannelData) {
            // The comma goes in only before the second and later names.
            names.append(names.length() > 0 ? ", " : "").append(channel.getName());
        }
        System.out.println("Channels: " + names);
        System.out.println("Main channel: " + text(activity, R.id.tvSongName));
        RecyclerView channels = activity.findViewById(R.id.rvScrollView);
        // Only rows the RecyclerView has laid out are its children, so channels off screen are not
        // printed.
        for (int i = 0; i < channels.getChildCount(); i++) {
            System.out.println("Channel row: " + texts(channels.getChildAt(i)));
        }
        System.out.println("Player bar: " + text(activity, R.id.tvPlayerTitle) + " / " + text(activity, R.id.tvPlayerArtist));

        View screen = activity.getWindow().getDecorView();
        // ARGB_8888 keeps full color; the bitmap matches the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target directory is absent; try-with-resources closes the
        // stream even when compress throws.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to target/main-screen.png");
        server.stop();
    }

    private static String text(MainActivity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    // Collects every TextView's text under a view depth-first, skipping empty results and joining
    // with " | "; a view that is neither a TextView nor a group gives an empty string.
    private static String texts(View view) {
        if (view instanceof TextView) {
            return String.valueOf(((TextView) view).getText());
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = texts(group.getChildAt(i));
                if (!child.isEmpty()) {
                    out.append(out.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return out.toString();
    }
}
