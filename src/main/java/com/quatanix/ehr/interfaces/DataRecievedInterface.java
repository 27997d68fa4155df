/*
 * Callback that receives a parsed list of radio channels.
 */
package com.quatanix.ehr.interfaces;

import com.quatanix.ehr.objects.RadioChannel;

import java.util.List;

public interface DataRecievedInterface {
    void onChannelDataRecieved(List<RadioChannel> channels);
}
