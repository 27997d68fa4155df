package com.quatanix.ehr.interfaces;

/**
 * Receives the id of the channel that was clicked and whether the player panel should expand.
 */
public interface OnClickListener {
    void onClick(int channelId, boolean expand);
}
