/*
 * Full-screen landscape activity that plays the video URI from its launching intent in a
 * MyVideoView, with a controller bar of buttons, a 0-1000 seek bar and time labels. Player
 * callbacks set playState and post numbered messages to VideoPlayerHandler. The activity binds to
 * CifsServer on each resume. On pause it unbinds, stops playback and finishes, so leaving the
 * screen always ends playback. Broadcasts are sent on create and on finish.
 */
package com.belnenex.emedia.server;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalletia.belnenex.server.utils.RegistrationHelper;

import java.util.Formatter;
import java.util.Locale;

public class  VideoPlayer extends Activity implements MediaPlayer.OnBufferingUpdateListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
ProgressBar progressBar;
    
    private StringBuilder formatBuilder;  
    private Formatter formatter; 
    private ImageButton pauseButton;
    private ImageButton fastForwardButton;
    private ImageButton rewindButton;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private TextView durationText;
    private TextView currentTimeText;
    private ProgressBar seekBar;
	ServerRegister remoteService;
	MyVideoView videoView;
	/**
	 * -1 means there is no position to restore.
	 */
	private int resumePosition = -1;
 private boolean wifiApActive;
 private Uri videoUri;
 int duration = 0;
 /**
  * 0 while preparing or prepared, -1 after an error, -3 after completion, back press or pause;
  * volatile so updates are visible across threads.
  */
 volatile int playState;
 volatile boolean finishing;
 boolean controllerVisible = true;
	Handler messageHandler = new VideoPlayerHandler(this);

	private ServiceConnection serviceConnection = 
				 new VideoServiceConnection(this);
	/**
	 * Turns milliseconds into clock text using the shared builder, which is cleared on every call,
	 * so bindViews must run first. For example, 3725000 ms becomes 1:02:05 and 65000 ms becomes
	 * 01:05.
	 */
	private String formatTime(int mTime) {  
		int totalSeconds = mTime / 1000;
	    

		int seconds = totalSeconds % 60;  
		int minutes = (totalSeconds / 60) % 60;  
		int hours   = totalSeconds / 3600;  
		  
		formatBuilder.setLength(0);  
		return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()  
		: formatter.format("%02d:%02d", minutes, seconds).toString();  
		}
	PlayerCallbackStub playbackCallback = new VideoPlayerControl(this);
	private void bindViews() {
		pauseButton = (ImageButton) findViewById(R.id.pause);
    	if (pauseButton != null) {
    		pauseButton.setOnClickListener(this);
    	}
    	fastForwardButton = (ImageButton) findViewById(R.id.ffwd);
    	if (fastForwardButton != null) {
    		fastForwardButton.setOnClickListener(this);

    	}
    	rewindButton = (ImageButton) findViewById(R.id.rew);
    	if (rewindButton != null) {
    		rewindButton.setOnClickListener(this);
    	}
    	nextButton = (ImageButton) findViewById(R.id.next);
    	prevButton = (ImageButton) findViewById(R.id.prev);
    	seekBar = (ProgressBar) findViewById(R.id.mediacontroller_progress);
    	if (seekBar != null) {
    		if (seekBar instanceof SeekBar) {
    			((SeekBar) seekBar).setOnSeekBarChangeListener(this);
    			
    		}
    		// A maximum of 1000 makes progress a per-mille value.
    		seekBar.setMax(1000);
    	}
    	 durationText = (TextView) findViewById(R.id.time);  
         currentTimeText = (TextView) findViewById(R.id.time_current);  
		 formatBuilder = new StringBuilder();  
		 formatter = new Formatter(formatBuilder, Locale.getDefault());  
	}
	 /**
	  * When the duration is known, the pause button image follows the playing state. The layout is
	  * made visible, message 1 is sent at once, and message 0 is sent after the timeout if the
	  * timeout is positive.
	  */
	 final void showController(int timeout) {
		 controllerVisible = true;
		if (duration > 0) {
			if (videoView.isPlaying()) {
				pauseButton.setBackgroundResource(R.drawable.media_play);
			} else {
				pauseButton.setBackgroundResource(R.drawable.media_pause);
			}
		}
		findViewById(R.id.mediacontroller_layout).setVisibility(View.VISIBLE);
		messageHandler.sendEmptyMessage(1);
		if (timeout > 0) {
			messageHandler.sendEmptyMessageDelayed(0, timeout);
		}
	 }
	/**
	 * Returns the current position in milliseconds and refreshes the cached duration. Long
	 * arithmetic avoids overflow, so 30000 of 120000 ms gives progress 250. Buffer percent times
	 * 10 matches the 0-1000 range.
	 */
	final int updateProgress() {
		int pos;
		if (videoView == null) return 0;
		pos = videoView.getCurrentPosition();
		duration = videoView.getDuration();
		
		if (seekBar != null) {
			if (duration > 0) {
				// use long to avoid overflow
				seekBar.setProgress((int) (1000L * pos / duration));
			}
			int percent = videoView.getBufferPercentage();
			seekBar.setSecondaryProgress(percent * 10);
		}


		if (durationText != null) {
			durationText.setText(formatTime(duration));
		}
		if (currentTimeText != null) {
			currentTimeText.setText(formatTime(pos));
		}
		return pos;
	}
	protected void hideController() {
		controllerVisible = false;
		findViewById(R.id.mediacontroller_layout).setVisibility(View.GONE);	
	}
	@Override
	public void finish() {
		// The flag is set before the broadcast and before the activity actually finishes.
		finishing = true;
		sendBroadcast(new Intent("com.zalletia.SERVER_FOREGROUND"));
		super.finish();
	}
	@Override
	public void onBackPressed() {

		playState = -3;
		super.onBackPressed();
	}
	public void onBufferingUpdate(MediaPlayer mediaplayer, int percent) {
	}




	public void onClick(View view) {
	}
	@Override
	public void onCompletion(MediaPlayer mediaplayer) {
		// Message 2 is posted three seconds after completion.
		playState = -3;
		messageHandler.sendEmptyMessageDelayed(2, 3000);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoUri = getIntent().getData();
		playState = 0;
		setContentView(R.layout.videoplayer);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		// Records whether the device's own hotspot is enabled or enabling.
		int wifiState = wifiManager.getWifiApState();
		if (wifiState == WifiManager.WIFI_AP_STATE_ENABLED || 
				wifiState == WifiManager.WIFI_AP_STATE_ENABLING) {
			wifiApActive = true;
		}
		sendBroadcast(new Intent("com.zalletia.SERVER_BACKGROUND"));
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		videoView = (MyVideoView)findViewById(R.id.video_view);	
		
		videoView.setVideoViewCallback(new ControlVisibilityAdapter(this));
		bindViews();
		videoView.setOnCompletionListener(this);
	    videoView.setOnErrorListener(this);
	    videoView.setOnPreparedListener(this);
	      	// The unbraced if guards only setVideoURI. With a non-zero registration status, no
	      	// video is loaded and onPrepared is never reached.
	      	if (RegistrationHelper.checkStatus(this) == 0)
	    videoView.setVideoURI(videoUri);
	}

	@Override
	public boolean onError(MediaPlayer mediaplayer, int arg1, int arg2) {
		// Message 3 is sent at once and message 2 after three seconds. Returning true marks the
		// error as handled, so the completion listener is not called for it.
		playState = -1;
		messageHandler.sendEmptyMessage(3);
		messageHandler.sendEmptyMessageDelayed(2, 3000);
		return true;
	}

	@Override
	public void onPause() {
		try {
		// Unbinding is wrapped so that an unbound connection does not stop the pause.
		unbindService(serviceConnection);
		} catch (Exception e) {
		}
		// The position is read before stopPlayback releases the player.
		resumePosition = videoView.getCurrentPosition();
		videoView.stopPlayback();
		super.onPause();
		playState = -3;
		finish();
	}

	public void onPrepared(MediaPlayer mediaplayer) {
		showController(5000);
		mediaplayer.setOnBufferingUpdateListener(this);
		// update the duration ASAP
		duration = mediaplayer.getDuration();
		playState = 0;
		messageHandler.sendEmptyMessage(3);
		mediaplayer.setOnSeekCompleteListener(this);
	}

	@Override
	public void onResume() {
		Intent intent = new Intent(VideoPlayer.this,CifsServer.class);
		// Paired with the unbind in onPause; every resume binds again.
		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		
		// Seeks back to the position saved on pause, then clears it so the seek happens once.
		if (resumePosition >= 0) {				
			videoView.seekTo(resumePosition);
			resumePosition = -1;
		}
		super.onResume();
	}
	public void onProgressChanged(SeekBar seekBar, int progress,
								  boolean fromUser) {
	}
public void onSeekComplete(MediaPlayer mp) {

								// Playback resumes after a seek if it was not already playing.
								if (!mp.isPlaying()) {

										videoView.start();


								}


						}

	@Override
	
	public void onStart() {
	      	videoView.start();
	      	super.onStart();
	}


	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
	}

}
