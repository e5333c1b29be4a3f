/*
 * Shows one image from the intent's data URI and, in parallel, prepares the previous and next
 * images named by file-path extras. onCreate builds one ImageDecodeTask for the main image and one
 * ImageCacheLoader for each neighbour whose path parses. It then submits all of them to a cached
 * thread pool, so they can run at the same time. finish() cancels those tasks, empties both
 * caches, stops the pool and recycles the bitmaps of both image views. While the activity is in
 * the foreground it stays bound to CifsServer, and it registers its player callback with the
 * remote service whenever it holds a reference to that service.
 */
package com.belnenex.emedia.server;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import com.belnenex.emedia.server.utils.BitmapLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Activity that displays an image and preloads the previous and next ones in
 * the background.
 */
public class HTTPImagePlayer extends Activity {
	/**
	 * Set in onCreate when the Wi-Fi hotspot is enabled or enabling; otherwise it stays false.
	 */
	private boolean wifiApOn;

	BitmapCache bitmapCache;

	BitmapLoader bitmapLoader;
	String shownMark = "";
	String openedPath = "";
	ExecutorService executor;
	protected boolean settingWallpaper;
	MyImageView imageView;
	MyImageView nextImageView;
	/**
	 * The volatile fields are read and written from more than one thread, so a write on one thread
	 * is seen by the others without locking.
	 */
	volatile Uri imageUri;
	ProgressDialog progressDialog;
	Bitmap currentBitmap;
	Uri prevUri;
	Uri nextUri;
	ServerRegister remoteService;
	ImageDecodeTask imageLoadTask;
	Animation endAnimation;
	Animation startAnimation;
	private ServiceConnection serviceConnection = new PlayerServiceConnection(this);
	Handler handler;
	volatile int pendingRotation;
	protected int slideDirection;
	volatile boolean finished;
	/**
	 * Thread-safe map with an initial capacity of 3; both onCreate and finish() clear it.
	 */
	final Map cache = new ConcurrentHashMap(3);
	volatile boolean loading;
	volatile float scale;
	volatile float offsetX;
	volatile float offsetY;
	String savedState;
	boolean firstShown;
	ImageCacheLoader nextLoadTask;
	boolean pauseRequested;
	ImageCacheLoader prevLoadTask;
	ProgressBar loadingView;
	boolean imageLoaded;
	ImagePlayerCallbackStub remoteCallback;

	/**
	 * Scale starts at 1, which means no zoom. slideDirection stays -1 until it is set elsewhere.
	 */
	public HTTPImagePlayer() {
		scale = 1.0F;
		handler = new ImageHandler(this);
		slideDirection = -1;
		remoteCallback = new PlayerCallback(this);
	}

	/**
	 * Writes the bitmap as a JPEG into the app-private file fileName. Quality is clamped to 1..100,
	 * so 150 becomes 100 and 0 becomes 1. Returns false after any exception, having logged the
	 * message or, if there is none, the stack trace.
	 */
	final boolean saveBitmap(Activity activity, Bitmap bitmap, String fileName, int quality) {
		boolean saved = true;
		if (quality > 100)
			quality = 100;
		else if (quality < 1)
			quality = 1;
		FileOutputStream fileoutputstream = null;
		try {
			// MODE_PRIVATE overwrites an existing file of that name.
			fileoutputstream = activity.openFileOutput(fileName, MODE_PRIVATE);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileoutputstream);
			fileoutputstream.flush();
			fileoutputstream.close();
		} catch (Exception e) {
			if (e.getMessage() != null)
				Log.w("Common.LOGCAT_TAG", e.getMessage());
			else
				e.printStackTrace();
			saved = false;
			// A failure anywhere, including in compress or flush, lands here; the stream is closed
			// quietly so that a second exception cannot escape.
			try {
				if (fileoutputstream != null)
					fileoutputstream.close();
			} catch (Exception e1) {
			}
		}
		return saved;
	}

	@Override
	public void finish() {
		// Raised before any task is cancelled, so it is already true while the tasks are being
		// stopped.
		finished = true;
		// The dialog exists only when the intent carried a data URI, so a null or already
		// dismissed dialog must not stop the cleanup below.
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
		}
		bitmapCache.clear();
		if (null != nextLoadTask) {
			nextLoadTask.cancel();
			nextLoadTask = null;
		}
		if (null != imageLoadTask) {
			imageLoadTask.cancel();
			imageLoadTask = null;
		}
		if (null != prevLoadTask) {
			prevLoadTask.cancel();
			prevLoadTask = null;
		}
		cache.clear();
		// shutdownNow interrupts any task still running after the cancel calls above and rejects
		// new submissions.
		executor.shutdownNow();
		// Both views' bitmaps are recycled only after every loader has been cancelled.
		imageView.recycleBitmap();
		nextImageView.recycleBitmap();
		super.finish();
		System.gc();
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.imagebrowser);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		imageView = (MyImageView) findViewById(R.id.image_view);
		nextImageView = (MyImageView) findViewById(R.id.my_view_next);
		bitmapCache = BitmapCache.getInstance();
		bitmapLoader = BitmapLoader.getInstance();
		executor = Executors.newCachedThreadPool();
		loadingView = (ProgressBar) findViewById(R.id.loading_view);
		cache.clear();
		imageUri = getIntent().getData();
		Intent intent = getIntent();
		// A missing extra gives a null path, and new File(null) throws NullPointerException, so
		// the URI falls back to null and no loader is created for that side.
		try {
			prevUri = Uri.fromFile(new File(intent.getStringExtra("prePath")));
		} catch (Exception e) {
			prevUri = null;
		}
		try {
			nextUri = Uri.fromFile(new File(intent.getStringExtra("nextPath")));
		} catch (Exception e1) {
			nextUri = null;
		}
		if (null != prevUri) {
			prevLoadTask = new ImageCacheLoader(this, prevUri,
					intent.getStringExtra("httpprePath"));
		}
		if (null != nextUri) {
			nextLoadTask = new ImageCacheLoader(this, nextUri,
					intent.getStringExtra("httpnextPath"));
		}
		endAnimation = AnimationUtils.loadAnimation(this, R.anim.end);
		startAnimation = AnimationUtils.loadAnimation(this, R.anim.start);
		savedState = "a";
		int state = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
				.getWifiApState();
		if (state == WifiManager.WIFI_AP_STATE_ENABLED || state == WifiManager.WIFI_AP_STATE_ENABLING) {
			wifiApOn = true;
		}
		// Without a data URI nothing is loaded and no progress dialog is created.
		if (null != imageUri) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setCanceledOnTouchOutside(false);
			handler.sendEmptyMessage(2);
			imageLoadTask = new ImageDecodeTask(this, imageUri,
					intent.getStringExtra("httpPath"));
			// The main image is submitted first; a cached pool gives each task its own thread, so
			// the neighbours load alongside it.
			executor.execute(imageLoadTask);
			if (null != nextLoadTask) {
				executor.execute(nextLoadTask);
			}
			if (null != prevLoadTask) {
				executor.execute(prevLoadTask);
			}
		}
	}

	@Override
	protected void onPause() {
		try {
			// unbindService throws when the connection is not bound, and that exception is ignored
			// here.
			unbindService(serviceConnection);
		} catch (Exception e) {
		}
		if (remoteService != null) {
			try {
				remoteService.unregisterImagePlayerCallback();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Registration runs only when a service reference is already held; binding follows in
		// every case, and BIND_AUTO_CREATE starts the service if needed.
		if (remoteService != null) {
			try {
				remoteService.registerImagePlayerCallback(remoteCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		bindService(new Intent(this, CifsServer.class), serviceConnection,
				BIND_AUTO_CREATE);
		super.onResume();
	}
}
