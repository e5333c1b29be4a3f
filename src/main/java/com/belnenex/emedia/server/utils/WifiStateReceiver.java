/*
 * Follows a connection attempt that the manager marks with connecting. A supplicant error during
 * the attempt ends it and resets the hotspot. A supplicant connection change while Wi-Fi is not
 * connected retries with the manager's config. A connected network or enabled hotspot whose
 * current BSSID matches the config saves the configuration and calls the listener. On error or
 * success, the manager's stateReceiver is unregistered, connecting is cleared, the dialog is
 * dismissed and the timeout task is cancelled.
 */
package com.belnenex.emedia.server.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.widget.Toast;

import com.belnenex.emedia.server.R;

class WifiStateReceiver extends BroadcastReceiver {

	final WifiApManager manager;
	WifiStateReceiver(WifiApManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (intent.getAction().equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
			if (intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR) && manager.connecting) {
				Toast.makeText(manager.context, manager.context.getResources().getString(R.string.WiFidisconnected2), Toast.LENGTH_SHORT).show();
				manager.wifiManager.removeNetwork(manager.networkId);
				manager.context.unregisterReceiver(manager.stateReceiver);
				manager.connecting = false;
				manager.dismissDialog();
				if (manager.handler != null) {
					manager.handler.removeCallbacks(manager.timeoutTask);
				}
				manager.resetHotspot();
			}
			return;
		}
		// Reached for any other action; the Wi-Fi network state and the current connection are
		// read once for the checks below.
		String reason = intent.getStringExtra("reason");
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State netstate = info.getState();
		WifiInfo wifiinfo = manager.wifiManager.getConnectionInfo();
		if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
			if (NetworkInfo.State.CONNECTED != netstate) {
				manager.connectWithConfig(manager.config);
			}
		}
		// Only an AP state broadcast sets this. For other actions it stays disabled, so only a
		// connected Wi-Fi network can pass the next check.
		int wifistate = WifiManager.WIFI_AP_STATE_DISABLED;
		if (action.equals(WifiManager.WIFI_AP_STATE_CHANGED_ACTION)) {
			wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_AP_STATE, WifiManager.WIFI_AP_STATE_DISABLED);
		}
		if ((NetworkInfo.State.CONNECTED == netstate || wifistate == WifiManager.WIFI_AP_STATE_ENABLED) && manager.connecting) {
			// getBSSID is null while not associated, hence the null test before comparing with the
			// config.
			if (wifiinfo.getBSSID() != null && wifiinfo.getBSSID().equals(manager.config.BSSID)) {
				for (WifiConfiguration networkConfig : manager.wifiManager.getConfiguredNetworks()) {
					if (networkConfig.SSID.equalsIgnoreCase("\"" + wifiinfo.getSSID() + "\"") && networkConfig.networkId != wifiinfo.getNetworkId()) {
						int sdkver = Build.VERSION.SDK_INT;
					}
				}
				manager.wifiManager.saveConfiguration();
				manager.context.unregisterReceiver(manager.stateReceiver);
				manager.connecting = false;
				if (manager.listener != null) {
					manager.listener.isReady();
				}
				manager.dismissDialog();
				if (manager.handler != null) {
					manager.handler.removeCallbacks(manager.timeoutTask);
				}
			}
		}
	}
	
}
