package com.belnenex.emedia.server.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnenex.emedia.server.AppContext;

/**
 * Registered by WifiApManager.connect while it waits for a scan: each new scan result list is kept
 * as the application's Wi-Fi list (the list the server reports to clients).
 */
class WifiScanReceiver extends BroadcastReceiver {

	final WifiApManager manager;
	WifiScanReceiver(WifiApManager manager) {
		this.manager = manager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		((AppContext) context.getApplicationContext()).setList(manager.wifiManager.getScanResults());
	}

}
