/*
 * Shows progress for a copy run in the background: onCreate builds a downloader with a progress
 * listener, reads the "path" extra and starts the copy task on a new thread. The activity binds to
 * CifsServer while resumed and unbinds on pause. Its handler and callback stub carry progress back
 * to the screen.
 */
package com.belnenex.emedia.server;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

public class CopyRateActivity extends Activity {

	ProgressBar progressBar;
	TextView textView;
	TextView progressText;
	int progress = 0;
	ServerRegister serverRegister;
	private ServiceConnection serviceConnection = new CopyServiceConnection(
			this);
	FileDownloader fileDownloader;
	CopyCallbackStub copyCallback = new CopyProgressCommand(this);
	public Handler handler = new CopyProgressHandler(this);

	String finishFlag;

	private void setupListener() {
		this.fileDownloader.setListener(new CopyProgressListener(this));
	}

	/**
	 * A file counts as visible only if its name does not start with a dot and the file system does
	 * not report it hidden.
	 */
	static boolean isVisible(File file) {
		return (!file.getName().startsWith(".")) && (!file.isHidden());
	}

	/**
	 * Moves the flag from "F" to "T" and resets progress and lastPath before closing.
	 */
	@Override
	public void finish() {
		if (finishFlag == "F") {
			finishFlag = "T";
		}
		progress = 0;
		this.lastPath = "";
		super.finish();
	}

	File file;

	String path;

	String lastPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finishFlag = "F";
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.copy);
		this.textView = ((TextView) findViewById(R.id.textview));
		this.progressText = ((TextView) findViewById(R.id.textpro));
		this.progressBar = ((ProgressBar) findViewById(R.id.progress));
		this.fileDownloader = new FileDownloader();
		setupListener();
		path = getIntent().getStringExtra("path");
		new Thread(new CopyTask(this)).start();
	}

	@Override
	protected void onPause() {
		try {
			// Unbinding when not bound throws, so the failure is ignored.
			unbindService(serviceConnection);
		} catch (Exception e) {
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		Intent intent = new Intent(this, CifsServer.class);

		// BIND_AUTO_CREATE starts CifsServer if it is not running yet.
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);

		super.onResume();
	}
}
