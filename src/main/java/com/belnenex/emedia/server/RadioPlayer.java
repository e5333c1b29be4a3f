/*
 * Streams the URL given as the intent's data and shows the title passed as an extra. When no URL
 * is supplied, onCreate finishes at once; otherwise it starts a decoding player that reports back
 * through the PlayerListener methods. Each callback only posts a runnable to a handler made in
 * onCreate, so the views change on the main thread. Pause and resume toggle the player's paused
 * flag and swap the views. The activity binds to CifsServer while in the foreground and releases
 * the player when it is destroyed.
 */
package com.belnenex.emedia.server;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalletia.mms.AbstractPlayer;
import com.zalletia.mms.ArrayDecoder;
import com.zalletia.mms.DecodingPlayer;
import com.zalletia.mms.PlayerListener;

/**
 * Activity for Internet radio streaming
 * 
 */
public class RadioPlayer extends Activity implements PlayerListener {

	TextView titleView;
	ImageButton playButton;
	ImageButton pauseButton;
	boolean playing;
	String title;
	private String streamUrl;
	private AbstractPlayer player;
	private AbstractPlayer decoder;
	private Handler handler;
	ServerRegister remoteService;

	PlayerCallbackStub listener = new RadioPlayerControl(this);

	private ServiceConnection conn = new RadioServiceConnection(this);

	int state;

	public RadioPlayer() {
		state = 0;
	}

	/**
	 * Does nothing before a player exists or after it has been released.
	 */
	final void pausePlayback() {
		if (player != null) {
			player.setPaused(true);
			handler.post(new ShowPrimaryViewRunnable(this));
		}
	}

	/**
	 * Releases the current player and starts streaming with a new one
	 * 
	 * @param audioType
	 */
	private void startPlayer(int audioType) {
		// Releasing first means at most one player streams at a time.
		releasePlayer();
		player = new DecodingPlayer(ArrayDecoder.create(audioType), this,
				4500, 1500);
		player.play(streamUrl);
	}

	final void resumePlayback() {
		if (player != null) {
			player.setPaused(false);
			handler.post(new ShowSecondaryViewRunnable(this));
		}
	}

	/**
	 * Stops and releases the decoder and the player
	 */
	final void releasePlayer() {
		if (decoder != null) {
			decoder.stop();
			decoder = null;
		}
		if (player != null) {
			player.stop();
			player = null;
		}
	}

	@Override
	public void onPlaybackStart() {
		handler.post(new BufferingTextRunnable(this));
	}

	@Override
	public void onProgress(int progress) {
		handler.post(new ResetBufferingRunnable(this));
	}

	@Override
	public void onError(Throwable err) {
		// Any player error leads to FinishRunnable, posted like the other callbacks.
		handler.post(new FinishRunnable(this));
	}

	@Override
	public void onPosition(boolean playbackStarted, int positionMillis, int totalBufferLengthMillis) {
		handler.post(new TextUpdateRunnable(this, playbackStarted));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radioplayer);
		handler = new Handler();
		title = getIntent().getStringExtra("Title");
		if (getIntent().getData() != null) {
			streamUrl = getIntent().getData().toString();
		}
		if (streamUrl == null) {
			finish();
		} else {
			titleView = (TextView) findViewById(R.id.musictitle);
			titleView.setText(getResources().getString(R.string.text_initing));
			playButton = (ImageButton) findViewById(R.id.play);
			pauseButton = (ImageButton) findViewById(R.id.pause);
			startPlayer(8);
		}
	}

	protected void onDestroy() {
		releasePlayer();
		super.onDestroy();
		// Set after the superclass has been destroyed.
		state = -3;
	}

	@Override
	protected void onPause() {
		try {
			unbindService(conn);
		} catch (Exception e) {
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		bindService(new Intent(this, CifsServer.class), conn,
				BIND_AUTO_CREATE);
		super.onResume();
	}
}
