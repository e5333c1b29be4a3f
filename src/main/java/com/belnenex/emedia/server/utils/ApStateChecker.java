/*
 * Polls the hotspot state every 2000 ms on the manager's handler. An enabled hotspot closes the
 * manager's dialog and ends the polling, one still enabling is left alone, and any other state
 * makes the manager start the hotspot again.
 */
package com.belnenex.emedia.server.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

class ApStateChecker implements Runnable {

	final WifiApManager manager;
	ApStateChecker(WifiApManager manager) {
		this.manager = manager;
	}
	
	@Override
	public void run() {
		WifiManager wifiManager = (WifiManager) manager.context.getSystemService(Context.WIFI_SERVICE);
		int state = wifiManager.getWifiApState();
		switch (state) {
			case WifiManager.WIFI_AP_STATE_ENABLED:
				manager.dismissDialog();
				break;
			case WifiManager.WIFI_AP_STATE_ENABLING:
				break;
			case WifiManager.WIFI_AP_STATE_FAILED:
			case WifiManager.WIFI_AP_STATE_DISABLED:
			case WifiManager.WIFI_AP_STATE_DISABLING:
			default:
				manager.startHotspot();
				break;
		}
		// Poll again until the hotspot is enabled
		if (state != WifiManager.WIFI_AP_STATE_ENABLED) {
			manager.handler.postDelayed(this, 2000);
		}
	}
	
}
