/*
 * Turns network broadcasts into messages on the server's handler. States that report a connection
 * or an enabled radio send the IP_CHANGE broadcast and message 11, states that report a loss send
 * 12, and RSSI changes send 11 alone. eventFlag is reset to 0 on every broadcast before the action
 * is examined.
 */
package com.belnenex.emedia.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

class WifiStateReceiver extends BroadcastReceiver {
    final CifsServer server;

    WifiStateReceiver(CifsServer server) {
        this.server = server;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        server.eventFlag = 0;
        String action = intent.getAction();
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            // Only a connected NetworkInfo triggers anything for this action; a disconnect here
            // sends no message.
            NetworkInfo netWorkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
            if ((netWorkInfo != null) && netWorkInfo.isConnected()) {
                server.sendBroadcast(new Intent("com.zalletia.belnenex.IP_CHANGE"));
                server.handler.sendEmptyMessage(11);
            }
        }
        else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // Enabled returns right after its messages, and unknown breaks out to the 12 sent
            // after the switch. Any other state, such as enabling or disabling, returns with
            // nothing sent.
            switch (intent.getIntExtra("wifi_state", WifiManager.WIFI_STATE_UNKNOWN)) {
                case WifiManager.WIFI_STATE_ENABLED:
                    server.sendBroadcast(new Intent("com.zalletia.belnenex.IP_CHANGE"));
                    server.handler.sendEmptyMessage(11);
                    return;
                case WifiManager.WIFI_STATE_DISABLED:
                    server.handler.sendEmptyMessage(12);
                    break;
                case WifiManager.WIFI_STATE_UNKNOWN:
                    break;
                default:
                    return;
            }
            server.handler.sendEmptyMessage(12);
        }
        else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
            // The hotspot state is read as a plain integer with default 0. 13 is handled like an
            // enabled Wi-Fi, 11 like a disabled one, and other values send nothing.
            switch (intent.getIntExtra("wifi_state", 0)) {
                case 11:
                    server.handler.sendEmptyMessage(12);
                    break;
                case 13:
                    server.sendBroadcast(new Intent("com.zalletia.belnenex.IP_CHANGE"));
                    server.handler.sendEmptyMessage(11);
                    break;
            }
        }
        else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
            // Unlike the first branch, any state that is not connected here, including a missing
            // NetworkInfo, sends 12.
            NetworkInfo netWorkInfo = (NetworkInfo) intent.getExtras().get("networkInfo");
            if ((netWorkInfo != null) && netWorkInfo.isConnected()) {
                server.sendBroadcast(new Intent("com.zalletia.belnenex.IP_CHANGE"));
                server.handler.sendEmptyMessage(11);
            } else {
                server.handler.sendEmptyMessage(12);
            }
        } else if ("android.net.wifi.RSSI_CHANGED".equals(action)) {
            server.handler.sendEmptyMessage(11);
        }
        return;
    }
}
