/*
 * Runs a NetworkServerTask on a cached thread pool while the service lives, and listens for the
 * IP_CHANGE broadcast through IpChangeReceiver. onDestroy stops the task, shuts the pool down and
 * unregisters the receiver, undoing onCreate.
 */
package com.belnenex.emedia.server;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.belnenex.emedia.server.websocket.NetworkServerTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppDownloadServer extends Service {

	/**
	 * Static, so it outlives one service instance; onCreate shuts down any pool left by an earlier
	 * instance before making a new one.
	 */
	static ExecutorService executor;
	public static int runCount = 0;

	private IpChangeReceiver ipChangeReceiver;
	
	NetworkServerTask serverTask;
	@Override
	public IBinder onBind(Intent intent) { return null;  }

	@Override
	public void onCreate() {
		super.onCreate();

		if (executor != null) {
			executor.shutdownNow();
		}
		executor = Executors.newCachedThreadPool();

		serverTask = new NetworkServerTask(this, executor);
		executor.execute(serverTask);
		
		ipChangeReceiver = new IpChangeReceiver(this);

		IntentFilter ipChangeFilter = new IntentFilter();
		ipChangeFilter.addAction("com.zalletia.belnenex.IP_CHANGE");
		registerReceiver(ipChangeReceiver, ipChangeFilter);
				
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (serverTask != null) {
			serverTask.stop();
		}

		if (executor != null) {
			executor.shutdownNow();
		}

		unregisterReceiver(ipChangeReceiver);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the intent
		// itself is ignored.
		return START_STICKY;
	}

}
