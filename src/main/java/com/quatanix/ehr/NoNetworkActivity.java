package com.quatanix.ehr;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.quatanix.ehr.base.BaseActivity;
import com.quatanix.ehr.receiver.NetworkChangeReciever;
import com.quatanix.ehr.util.Network;

/**
 * Says there is no connection. Closes itself as soon as a connection is back: when the
 * connectivity broadcast reports one, or when the screen is resumed with one already there.
 */
public class NoNetworkActivity extends BaseActivity {

    /**
     * One receiver instance is reused, because registering and unregistering must name the same
     * object.
     */
    private NetworkChangeReciever networkChangeReciever = new NetworkChangeReciever();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_network);
        networkChangeReciever.setNetworkChangedInterface(new NetworkChangeReciever.NetworkChangedInterface() {
            @Override
            public void onConnected(boolean isWifi, boolean isMobile) {
                finish();
            }

            @Override
            public void onConnectionLost() {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and unregistered in onPause, so every register has its
        // unregister. The check afterwards catches a connection that came back while the screen
        // was paused.
        registerReceiver(networkChangeReciever, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        if (Network.isNetworkAvailable(this)) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(networkChangeReciever);
    }
}
