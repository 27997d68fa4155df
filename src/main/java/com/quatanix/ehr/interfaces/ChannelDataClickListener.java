package com.quatanix.ehr.interfaces;

/**
 * Receives the list position and the id of the channel that was clicked.
 */
public interface ChannelDataClickListener {
    void onClick(int position, int channel_id);
}
