package com.belnenex.emedia.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnenex.emedia.server.websocket.NetworkServerTask;

/**
 * On com.zalletia.belnenex.IP_CHANGE, stops the app-download server task and starts a new one so
 * that it listens on the new address.
 */
class IpChangeReceiver extends BroadcastReceiver {
	final AppDownloadServer server;

	IpChangeReceiver(AppDownloadServer server) {
		this.server = server;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (server.serverTask != null) {
			server.serverTask.stop();
		}
		server.serverTask = new NetworkServerTask(server, AppDownloadServer.executor);
		AppDownloadServer.executor.execute(server.serverTask);
	}
}
