package com.belnenex.emedia.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The client screen's own Wi-Fi receiver: every hotspot, signal or connectivity broadcast posts
 * message 0, which refreshes the address, Wi-Fi info and QR code.
 */
class ClientWifiReceiver extends BroadcastReceiver {
	final CifsClientActivity activity;

	ClientWifiReceiver(CifsClientActivity clientActivity) {
		this.activity = clientActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.activity.handler.sendEmptyMessage(0);
	}
}
