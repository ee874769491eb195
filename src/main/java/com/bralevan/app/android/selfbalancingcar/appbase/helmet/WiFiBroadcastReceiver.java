/*
 * Listens for connectivity and Wi-Fi broadcasts and posts a WifiConnectionEvent on EventBus saying
 * whether the phone is on the helmet's network. That is judged by Wi-Fi being connected and the
 * gateway address equalling NetworkUtil.helmetAddress. Only CONNECTIVITY_ACTION posts a connected
 * event, carrying the gateway address, and records an analytics event. The two Wi-Fi actions post
 * only the not-connected event and merely log when the phone is connected.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.helmet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.bralevan.app.android.selfbalancingcar.appbase.ApplicationMain;

import org.greenrobot.eventbus.EventBus;

import unnamed.Analytics;
import unnamed.AppLog;
import unnamed.NetworkUtil;

public class WiFiBroadcastReceiver extends BroadcastReceiver {


    public static final String TAG = "WiFiBroadcastReceiver";

    public WiFiBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            AppLog.debug(TAG, "监听网络");
            if (NetworkUtil.isWifiConnected(context) &&
                    NetworkUtil.helmetAddress.equals(NetworkUtil.getGatewayAddress(context))) {
                // The gateway is read a second time to fill the event's address. It already
                // matched helmetAddress in the check above.
                String ip = NetworkUtil.getGatewayAddress(context);
                WifiConnectionEvent event = new WifiConnectionEvent(true, ip);
                EventBus.getDefault().post(event);

                // 统计
                Analytics.trackEvent(ApplicationMain.getInstance().getApplicationContext(),
                        "helmet_connected_ok");

                AppLog.debug(TAG, "CONNECTIVITY_ACTION connected to helmet");
            } else {
                WifiConnectionEvent event = new WifiConnectionEvent(false, "");
                EventBus.getDefault().post(event);
                AppLog.debug(TAG, "CONNECTIVITY_ACTION not connect to helmet");
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // When connected, this branch only logs, so subscribers learn of a helmet connection
            // only through CONNECTIVITY_ACTION.
            if (NetworkUtil.isWifiConnected(context) &&
                    NetworkUtil.helmetAddress.equals(NetworkUtil.getGatewayAddress(context))) {
                AppLog.debug(TAG, "WIFI_STATE_CHANGED_ACTION connected to helmet");
            } else {
                // 如果没连上目标wifi，也就是没连上头盔热点，发送未连接事件
                WifiConnectionEvent event = new WifiConnectionEvent(false, "");
                EventBus.getDefault().post(event);
                AppLog.debug(TAG, "WIFI_STATE_CHANGED_ACTION  not connect to helmet");
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            if (NetworkUtil.isWifiConnected(context) &&
                    NetworkUtil.helmetAddress.equals(NetworkUtil.getGatewayAddress(context))) {
                AppLog.debug(TAG, "NETWORK_STATE_CHANGED_ACTION connected to helmet");
            } else {
                WifiConnectionEvent event = new WifiConnectionEvent(false, "");
                EventBus.getDefault().post(event);
                AppLog.debug(TAG, "NETWORK_STATE_CHANGED_ACTION  not connect to helmet");
            }
        }
    }


    /**
     * Immutable event. The address holds the gateway when connected and an empty string otherwise.
     */
    public static class WifiConnectionEvent {
        private final boolean connected;
        private final String address;

        public WifiConnectionEvent(boolean connected, String address) {
            this.connected = connected;
            this.address = address;
        }

        public boolean isConnected() {
            return connected;
        }

        public String getAddress() {
            return address;
        }
    }
}
