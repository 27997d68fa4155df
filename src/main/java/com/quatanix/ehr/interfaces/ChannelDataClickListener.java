package com.quatanix.ehr.interfaces;

/**
 * Receives the action that was clicked and the id of its song, or 0 for the play actions.
 */
public interface ChannelDataClickListener {
    void onClick(int actionType, int songId);
}
