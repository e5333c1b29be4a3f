/*
 * Displays screen frames handed in from elsewhere. onResume registers a FrameQueueSink as the
 * app's session callback. A background FrameQueueConsumer thread, started in onCreate, takes work
 * from a one-slot queue. Leaving the foreground clears the session, unregisters from the remote
 * service and finishes the activity. finish() then stops the thread and frees the current bitmap
 * and the cache.
 */
package com.belnenex.emedia.server;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ScreenCapPlayer extends Activity {
	Handler handler;

	Bitmap currentBitmap;
	ScreencapView screenView;
	volatile int degrees;
	volatile boolean keyFrame;
	volatile boolean stopped;
	private Thread captureThread;
	BlockingQueue frameQueue;
	BitmapCache bitmapCache;
	protected int lastState;
	ServerRegister remoteService;
	private ServiceConnection serviceConnection = new ScreenCapServiceConnection(this);

	private boolean wifiApOn;

	private FrameResultListener playerCallback = new FrameQueueSink(this);

	private AppContext appContext;

	boolean connected;
	ScreenCapPlayerCallbackStub remoteCallback;

	public ScreenCapPlayer() {
		handler = new ScreenCapHandler(this);
		remoteCallback = new ScreenCapFrameListener(this);
	}

	@Override
	public void finish() {
		super.finish();
		// The stop flag is set before the thread is interrupted.
		stopped = true;
		if (captureThread != null) {
			captureThread.interrupt();
		}
		if (currentBitmap != null) {
			currentBitmap.recycle();
		}
		bitmapCache.clear();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (AppContext) getApplication();
		setContentView(R.layout.screencap_player);
		// Capacity 1, so at most one item waits at a time.
		frameQueue = new ArrayBlockingQueue(1);
		bitmapCache = BitmapCache.getInstance();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		screenView = (ScreencapView) findViewById(R.id.image_view);
		int state = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
				.getWifiApState();
		if (state == WifiManager.WIFI_AP_STATE_ENABLED || state == WifiManager.WIFI_AP_STATE_ENABLING) {
			wifiApOn = true;
		}
		captureThread = new Thread(new FrameQueueConsumer(this));
		captureThread.start();
	}

	@Override
	protected void onPause() {
		try {
			unbindService(serviceConnection);
		} catch (Exception e1) {
		}
		appContext.clearSession();
		if (remoteService != null) {
			try {
				remoteService.unregisterScreenCapCallback();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		super.onPause();
		// Pausing always ends this activity, so it is never resumed after leaving the foreground.
		finish();
	}

	@Override
	protected void onResume() {
		// Registration runs only when a service reference is already held; the session callback is
		// set after binding in every case.
		if (remoteService != null) {
			try {
				remoteService.registerScreenCapCallback(remoteCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		bindService(new Intent(this, CifsServer.class), serviceConnection,
				BIND_AUTO_CREATE);
		appContext.setSession(playerCallback);
		super.onResume();
	}
}
