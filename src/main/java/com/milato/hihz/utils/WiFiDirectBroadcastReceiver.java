/*
 * Receives Wi-Fi Direct broadcasts and reacts to them only once the user has agreed, which is the
 * stored isAgreeIn flag. State changes show a toast. Peer changes ask the manager for the peer
 * list and hand it to the given PeerListListener. Connection and this-device changes are only
 * logged. The flag is read both when the receiver is built and on every broadcast.
 */
package com.milato.hihz.utils;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.milato.hihz.vlc.VLCApplication;

/**
 *
 * 监听wifi p2p状态改变广播
 * 自定义广播接收者类
 */

public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {

    private String Tag = getClass().getSimpleName();
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private Activity activity;
    WifiP2pManager.PeerListListener myPeerListListener;

    public WiFiDirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
                                       Activity activity, WifiP2pManager.PeerListListener myPeerListListener) {
        // Without consent at construction the fields stay null, so later peer broadcasts skip
        // requestPeers even if consent is given afterwards.
        boolean isAgreeIn = (boolean) SPUtils.get(VLCApplication.getAppContext(), "isAgreeIn", false);
        if (isAgreeIn) {
            this.manager = manager;
            this.channel = channel;
            this.activity = activity;
            this.myPeerListListener = myPeerListListener;
        }
    }
    /**
     * 广播接收者接收广播时回调的方法
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // The flag is checked again for each broadcast, so a false flag makes the receiver ignore
        // broadcasts while it stays registered.
        boolean isAgreeIn = (boolean) SPUtils.get(context, "isAgreeIn", false);
        if(!isAgreeIn){
            return;
        }
        String action = intent.getAction();
        // 检测wifi p2p状态是否发生改变
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {

            // 检测wifi p2p是否可用
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            // Any state other than enabled shows the unavailable toast, including the -1 default
            // used when the extra is missing.
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED)
                Toast.makeText(context, "Wifi P2P模式可用", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(context, "Wi-Fi P2P不可用", Toast.LENGTH_LONG).show();

        }
        // 搜索到了其它的p2p设备
        else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {

            Log.e(Tag,"WIFI_P2P_PEERS_CHANGED_ACTION");
            // 请求对等设备的列表
            if (manager != null) {
                // Without fine-location permission the peer request is skipped silently and the
                // listener is not called.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                manager.requestPeers(channel, myPeerListListener);
            }

        }
        else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            Log.e(Tag,"WIFI_P2P_CONNECTION_CHANGED_ACTION");
        }else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            Log.e(Tag,"WIFI_P2P_THIS_DEVICE_CHANGED_ACTION");
        }
    }
}
