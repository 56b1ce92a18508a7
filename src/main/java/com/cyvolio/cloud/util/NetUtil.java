/*
 * Announces network changes with short toasts. NetworkMonitorReceiver handles connectivity
 * broadcasts and classifies the connection as none, mobile or Wi-Fi. It compares that with the
 * state and name remembered from the previous broadcast, so a toast appears only when the kind of
 * network or its name changes. Because it is an inner, non-static class, each instance needs an
 * enclosing NetUtil.
 */
package com.cyvolio.cloud.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

/**
 * 该类主要是网络的各种操作
 */
public class NetUtil {
    public class NetworkMonitorReceiver extends BroadcastReceiver {
        /**
         * -1 means no connection, 0 means mobile and 1 means Wi-Fi. As an int field it starts at
         * 0, so the first broadcast is treated as coming from mobile.
         */
        private int lastNetworkState;
        /**
         * Holds the SSID or mobile extra info last seen, and a toast is skipped when the new name
         * matches it.
         */
        private String lastNetworkName;

        @Override
        public void onReceive(Context context, Intent intent) {
            //网络状况的改变
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm = (ConnectivityManager) (context.getSystemService(context.CONNECTIVITY_SERVICE));
                NetworkInfo moible = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // lastNetworkName is left as it is here, since the next Wi-Fi or mobile
                // announcement after no network replaces it without comparing.
                if ((moible == null || moible.isConnected() == false) && wifi.isConnected() == false) {
                	//没有网络
                	lastNetworkState = -1;
                	Toast.makeText(context, "无网络连接", Toast.LENGTH_SHORT).show();
                } else if (wifi.isConnected()) {
                	//连接了wifi网络
                	// From no network or from mobile data, the Wi-Fi network's name is announced.
                	if (-1 == lastNetworkState || 0 == lastNetworkState) {
                		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                		lastNetworkName = wifiInfo.getSSID();
                		if (null != lastNetworkName) {
                			Toast.makeText(context, "当前网络为WLAN-" + lastNetworkName, Toast.LENGTH_SHORT).show();
                		} else {
                			Toast.makeText(context, "当前网络为WLAN", Toast.LENGTH_SHORT).show();
                		}
                	} else if (1 == lastNetworkState) {
                		// Wi-Fi to Wi-Fi toasts only when the SSID is new or differs ignoring
                		// case. A switch from "home" to "office" names the office, "HOME" to
                		// "home" stays silent, and a null SSID gets the generic WLAN toast.
                		String tmp = null;
                		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                		tmp = wifiInfo.getSSID();
                		if ((null == lastNetworkName && null != tmp)
                				||(null != lastNetworkName && null != tmp && !lastNetworkName.equalsIgnoreCase(tmp))) {
                			Toast.makeText(context, "当前网络为WLAN-" + tmp, Toast.LENGTH_SHORT).show();
                		} else if (null != lastNetworkName && null != tmp && lastNetworkName.equalsIgnoreCase(tmp)) {
                		} else {
                			Toast.makeText(context, "当前网络为WLAN", Toast.LENGTH_SHORT).show();
                		}
                		
                		lastNetworkName = tmp;
                	}
                	// Set after every Wi-Fi branch, so the next broadcast compares against Wi-Fi.
                	lastNetworkState = 1;
                } else if (moible != null && moible.isConnected()) {
                	//连接了手机网络
                	if (-1 == lastNetworkState) {
                		// Coming from no network, the mobile extra info is announced without
                		// comparing.
                		String tmp = moible.getExtraInfo();
                		lastNetworkName = tmp;
                		
                		if (null != tmp) {
                			Toast.makeText(context, "当前网络为:" + tmp, Toast.LENGTH_SHORT).show();
                		} else {
                			Toast.makeText(context, "当前网络为非WLAn", Toast.LENGTH_SHORT).show();
                		}                		
                	} else if (0 == lastNetworkState) {
                		// Mobile to mobile follows the same rule as Wi-Fi to Wi-Fi, with the extra
                		// info as the name.
                		String tmp = null;
                		tmp = moible.getExtraInfo();
                		if ((null == lastNetworkName && null != tmp)
                				||(null != lastNetworkName && null != tmp && !lastNetworkName.equalsIgnoreCase(tmp))) {
                			Toast.makeText(context, "当前网络为:" + tmp, Toast.LENGTH_SHORT).show();
                		} else if (null != lastNetworkName && null != tmp && lastNetworkName.equalsIgnoreCase(tmp)) {
                		} else {
                			Toast.makeText(context, "当前网络为非WLAN", Toast.LENGTH_SHORT).show();
                		}
                		
                		lastNetworkName = tmp;
                	} else if (1 == lastNetworkState) {
                		// Coming from Wi-Fi, the mobile name replaces the SSID, and a toast shows
                		// in either branch.
                		lastNetworkName = moible.getExtraInfo();
                		if (null != lastNetworkName) {
                			Toast.makeText(context, "当前网络为:" + lastNetworkName, Toast.LENGTH_SHORT).show();
                		} else {
                			Toast.makeText(context, "当前网络为非WLAN", Toast.LENGTH_SHORT).show();
                		}
                	}
                	
                	lastNetworkState = 0;
                }

            }
        }
    }
}
