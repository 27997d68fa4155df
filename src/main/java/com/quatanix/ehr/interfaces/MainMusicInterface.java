/*
 * Playback callbacks without ids, except when the channel changes.
 */
package com.quatanix.ehr.interfaces;

public interface MainMusicInterface {
    void onMusicBuffering();
    void onMusicStarted();
    void onMusicStopped();
    void onChannelChanged(int channelId);
}
