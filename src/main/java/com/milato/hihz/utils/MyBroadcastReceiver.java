/*
 * Turns connectivity and Wi-Fi Direct broadcasts into a ConnectDvrObserable notification once the
 * isAgreeIn preference is true. Any other action, or a false preference, does nothing.
 */
package com.milato.hihz.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;

public class MyBroadcastReceiver extends BroadcastReceiver {

    private final String Tag = this.getClass().getName();
    private WifiManager wifiManager = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(!(Boolean) SPUtils.get(context,"isAgreeIn",false)){
            return;
        }
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The connectivity action is matched ignoring case and the four Wi-Fi P2P actions exactly.
        // Observers are not told which event fired.
        if (action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION) || (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) ||
                (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) || (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) || (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action))) {
            ConnectDvrObserable.getInstance().update();

        }
    }
}
