/*
 * Playback callbacks that each carry the affected channel's id.
 */
package com.quatanix.ehr.interfaces;

public interface LocalMusicInterface {
    void onMusicBuffering();
    void onMusicStarted(int channelId);
    void onMusicStopped(int channelId);
    void onChannelChanged(int channelId);
}
