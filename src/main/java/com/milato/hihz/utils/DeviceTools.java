package com.milato.hihz.utils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.milato.hihz.vlc.VLCApplication;

/**
 * The camera is the Wi-Fi access point, so its address is the Wi-Fi gateway.
 */
public class DeviceTools {

    /** The Wi-Fi gateway in dotted form (DhcpInfo stores it low byte first), or null without one. */
    public static String getWifiGateWay() {
        WifiManager wifiManager = (WifiManager) VLCApplication.getAppContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo == null || dhcpInfo.gateway == 0) {
            return null;
        }
        int gateway = dhcpInfo.gateway;
        return (gateway & 0xFF) + "." + (gateway >> 8 & 0xFF) + "." + (gateway >> 16 & 0xFF) + "." + (gateway >>> 24);
    }
}
