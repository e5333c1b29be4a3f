/*
 * Runs when connect's timeout ends. With an IP address it closes the dialog; without one, while
 * still connecting, it shows a toast, removes the network, unregisters the receiver and resets the
 * hotspot.
 */
package com.belnenex.emedia.server.utils;

import android.widget.Toast;

import com.belnenex.emedia.server.R;

class WifiCheckTask implements Runnable {
	final WifiApManager owner;
	
	WifiCheckTask( WifiApManager owner ) {
		this.owner = owner;
	}

	@Override
	public void run() {
		if (!owner.hasIpAddress()) {
			if (owner.connecting) {
				Toast.makeText(owner.context,
						owner.context.getResources().getString(R.string.WiFiconnecttimeout),
						Toast.LENGTH_SHORT).show();
				owner.wifiManager.removeNetwork(owner.networkId);
				owner.context.unregisterReceiver(owner.stateReceiver);
				owner.connecting = false;
				owner.resetHotspot();
			}
		} else {
			owner.dismissDialog();
		}
	}
}
