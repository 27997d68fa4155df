/*
 * Broadcast receiver that, on each broadcast, reads the active network from ConnectivityManager
 * and reports it to one optional listener. When a network exists it calls onConnected with WIFI
 * and MOBILE flags, and when none does it calls onConnectionLost.
 */
package com.quatanix.ehr.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.quatanix.ehr.app.App;

public class NetworkChangeReciever extends BroadcastReceiver {
    private App app;
    private NetworkChangedInterface networkChangedInterface;

    public interface NetworkChangedInterface{
        void onConnected(boolean isWifi, boolean isMobile);
        void onConnectionLost();
    }

    /**
     * Replaces any earlier listener; with none set, onReceive only logs.
     */
    public void setNetworkChangedInterface(NetworkChangedInterface networkChangedInterface){
        this.networkChangedInterface = networkChangedInterface;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        app = (App) context.getApplicationContext();

        Log.d("EHR_network", "network change detected");
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means no active network and leads to onConnectionLost.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if(networkChangedInterface != null){
                // Other network types, such as ethernet, yield onConnected(false, false).
                networkChangedInterface.onConnected(activeNetwork.getType()==ConnectivityManager.TYPE_WIFI, activeNetwork.getType()==ConnectivityManager.TYPE_MOBILE);
            }
        } else {
            if(networkChangedInterface != null){
                networkChangedInterface.onConnectionLost();
            }
        }
    }
}
