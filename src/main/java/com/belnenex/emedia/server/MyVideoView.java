/*
 * Plays a video URI on this surface through a MediaPlayer and exposes that player to a
 * MediaController. openVideo creates a new player and prepares it asynchronously, but only once
 * both a URI and a surface holder are present; setVideoUriAndHeaders triggers it, and the surface
 * callback object listens to the holder. Player events arrive at the listener objects built around
 * this view. start, pause and seekTo act at once when the player is past preparing; otherwise they
 * only record targetState or seekPosition. releaseMediaPlayer and stopPlayback both drop the
 * player and return currentState to idle.
 */
package com.belnenex.emedia.server;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import java.io.IOException;
import java.util.Map;

/**
 * currentState and targetState use -1 error, 0 idle, 1 preparing, 2 prepared, 3 started, 4 paused
 * and 5 completed.
 * targetState records what was requested, even before the player is ready.
 */
public class MyVideoView extends SurfaceView implements MediaPlayer.OnInfoListener,
		MediaController.MediaPlayerControl {

	int bufferPercentage;
	boolean canPauseFlag;
	boolean canSeekBackFlag;
	boolean canSeekForwardFlag;
	/**
	 * Holds the first positive duration reported in a playback state; openVideo resets it to 0,
	 * and so does any call to getDuration outside playback.
	 */
	private int cachedDuration;
	private Context context;
	int currentState;
	MediaPlayer.OnCompletionListener completionListener;
	MediaPlayer.OnErrorListener errorListener;
	private Uri videoUri;
	MediaPlayer.OnPreparedListener preparedListener;
	MediaPlayer mediaPlayer;
	private Map headers;
	int pixelAspectNum;
	int pixelAspectDen;
	int videoWidth;
	int videoHeight;
	SurfaceHolder surfaceHolder;
	int surfaceWidth;
	int surfaceHeight;
	MediaController mediaController;
	Handler handler;

	MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new VideoSizeListener(
			this);

	MediaPlayer.OnPreparedListener internalPreparedListener = new PreparedListener(
			this);

	private ControlVisibilityListener videoViewCallback;

	private MediaPlayer.OnCompletionListener internalCompletionListener = new CompletionListener(
			this);

	private MediaPlayer.OnErrorListener internalErrorListener = new ErrorListener(
			this);

	private MediaPlayer.OnBufferingUpdateListener bufferingListener = new BufferingListener(
			this);
	/**
	 * Position requested before the player was ready; getCurrentPosition reports it until then.
	 */
	int seekPosition;
	int targetState;
	String tag;
	SurfaceHolder.Callback surfaceCallback;

	public MyVideoView(Context context1) {
		super(context1);
		tag = "MyVideoView";
		currentState = 0;
		targetState = 0;
		surfaceHolder = null;
		mediaPlayer = null;
		mediaController = null;
		handler = new ControllerHideHandler(this);
		mediaPlayer = null;
		surfaceCallback = new SurfaceStateCallback(this);
		context = context1;
		initVideoView();
	}

	public MyVideoView(Context context1, AttributeSet attributeset) {
		this(context1, attributeset, 0);
		initVideoView();
	}

	public MyVideoView(Context context1, AttributeSet attributeset, int i) {
		super(context1, attributeset, i);
		tag = "MyVideoView";
		currentState = 0;
		targetState = 0;
		surfaceHolder = null;
		mediaPlayer = null;
		mediaController = null;
		handler = new ControllerHideHandler(this);
		mediaPlayer = null;
		surfaceCallback = new SurfaceStateCallback(this);
		context = context1;
		initVideoView();
	}

	/**
	 * When flag is true this also clears targetState; openVideo passes false, so a start or pause
	 * requested earlier survives reopening.
	 */
	final void releaseMediaPlayer(boolean flag) {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			currentState = 0;
			if (flag) {
				targetState = 0;
			}
		}
	}

	private void initVideoView() {
		videoWidth = 0;
		videoHeight = 0;
		getHolder().addCallback(surfaceCallback);
		// Older platforms need push buffers for MediaPlayer output.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Focus lets key events reach onKeyDown.
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		currentState = 0;
		targetState = 0;
	}

	final void openVideo() {
		// Returns without effect until both a URI and a surface holder are set.
		if (videoUri != null && surfaceHolder != null) {
			// Ask the music service to pause while the video plays
			Intent intent = new Intent("com.android.music.musicservicecommand");
			intent.putExtra("command", "pause");
			context.sendBroadcast(intent);
			// Any earlier player is released before the new one is built, and the requested state
			// is kept.
			releaseMediaPlayer(false);
			try {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnPreparedListener(internalPreparedListener);
				mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
				cachedDuration = 0;
				mediaPlayer
						.setOnCompletionListener(internalCompletionListener);
				mediaPlayer.setOnErrorListener(internalErrorListener);
				mediaPlayer
						.setOnBufferingUpdateListener(bufferingListener);
				mediaPlayer.setOnInfoListener(this);
				bufferPercentage = 0;
				mediaPlayer.setDataSource(context, videoUri, headers);
				mediaPlayer.setDisplay(surfaceHolder);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setScreenOnWhilePlaying(true);
				// Preparation continues in the background, so the player is not yet in a playback
				// state when this returns. Exceptions other than the two caught below propagate to
				// the caller.
				mediaPlayer.prepareAsync();
				currentState = 1;
				attachMediaController();
			} catch (IOException ioexception) {
				Log.w(tag, (new StringBuilder())
						.append("Unable to open content: ").append(videoUri)
						.toString(), ioexception);
				currentState = -1;
				targetState = -1;
				// Open failures go straight to the error listener as MEDIA_ERROR_UNKNOWN. Both
				// states are marked as error.
				internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			} catch (IllegalArgumentException illegalargumentexception) {
				Log.w(tag, (new StringBuilder())
						.append("Unable to open content: ").append(videoUri)
						.toString(), illegalargumentexception);
				currentState = -1;
				targetState = -1;
				internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}
	}

	private void attachMediaController() {
		if (mediaPlayer != null && mediaController != null) {
			mediaController.setMediaPlayer(this);
			View view;
			// The controller is anchored to the parent view when there is one, and enabled only in
			// a playback state.
			if (getParent() instanceof View) {
				view = (View) getParent();
			} else {
				view = this;
			}
			mediaController.setAnchorView(view);
			mediaController.setEnabled(isInPlaybackState());
		}
	}

	private void toggleMediaController() {
		if (mediaController.isShowing()) {
			mediaController.hide();
			return;
		} else {
			mediaController.show();
			return;
		}
	}

	// Not in error, idle or preparing state
	private boolean isInPlaybackState() {
		return mediaPlayer != null
				&& currentState != -1
				&& currentState != 0
				&& currentState != 1;
	}

	/**
	 * Unlike releaseMediaPlayer, this calls stop before release and always clears targetState.
	 */
	public void stopPlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			currentState = 0;
			targetState = 0;
		}
	}

	/**
	 * Headers may be null, and setVideoURI passes null. The pending seek is cleared before the new
	 * video is opened.
	 */
	public void setVideoUriAndHeaders(Uri videoUri, Map headers) {
		this.videoUri = videoUri;
		this.headers = headers;
		seekPosition = 0;
		openVideo();
		requestLayout();
		invalidate();
	}

	@Override
	public boolean canPause() {
		return canPauseFlag;
	}

	@Override
	public boolean canSeekBackward() {
		return canSeekBackFlag;
	}

	@Override
	public boolean canSeekForward() {
		return canSeekForwardFlag;
	}

	@Override
	public int getAudioSessionId() {
		// Returns 0 when there is no player.
		return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
	}

	@Override
	public int getBufferPercentage() {
		if (mediaPlayer != null) {
			return bufferPercentage;
		} else {
			return 0;
		}
	}

	@Override
	public int getCurrentPosition() {
		// Before playback is possible this returns the pending seek position rather than 0.
		if (isInPlaybackState()) {
			return mediaPlayer.getCurrentPosition();
		} else {
			return seekPosition;
		}
	}

	@Override
	public int getDuration() {
		if (isInPlaybackState()) {
			// A zero or negative value from the player is not cached, so the player is asked again
			// on the next call.
			if (cachedDuration > 0) {
				return cachedDuration;
			}
			cachedDuration = mediaPlayer.getDuration();
			return cachedDuration;
		} else {
			cachedDuration = 0;
			return cachedDuration;
		}
	}

	public ControlVisibilityListener getVideoViewCallback() {
		return videoViewCallback;
	}

	@Override
	public boolean isPlaying() {
		return isInPlaybackState() && mediaPlayer.isPlaying();
	}

	@Override
	public boolean onInfo(MediaPlayer mediaplayer, int what, int extra) {
		if (videoViewCallback == null) {
			return false;
		}
		// The callback is shown while buffering. Returns false in every case.
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			videoViewCallback.show();
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			videoViewCallback.hide();
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyCodeSupported;
		boolean handled;
		// Back, volume, menu and call keys are never handled here; they go to the superclass.
		if (keyCode != KeyEvent.KEYCODE_BACK
				&& keyCode != KeyEvent.KEYCODE_VOLUME_UP
				&& keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
				&& keyCode != KeyEvent.KEYCODE_VOLUME_MUTE
				&& keyCode != KeyEvent.KEYCODE_MENU
				&& keyCode != KeyEvent.KEYCODE_CALL
				&& keyCode != KeyEvent.KEYCODE_ENDCALL) {
			isKeyCodeSupported = true;
		} else {
			isKeyCodeSupported = false;
		}
		// Other keys are consumed only in a playback state with a controller attached. Play/pause
		// toggles playback, play only starts, stop and pause only pause, and any other key toggles
		// the controller.
		if (isInPlaybackState() && isKeyCodeSupported && mediaController != null) {
			if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
					|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
				if (mediaPlayer.isPlaying()) {
					pause();
					// show(0) keeps the controller visible while playback is paused.
					mediaController.show(0);
				} else {
					start();
					mediaController.hide();
				}
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
				if (!mediaPlayer.isPlaying()) {
					start();
					mediaController.hide();
				}
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
					|| keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
				if (mediaPlayer.isPlaying()) {
					pause();
					mediaController.show(0);
				}
			} else {
				toggleMediaController();
			}
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);
		// Shrinks one side so the box matches the video's aspect ratio. Example: a 1280x720 video
		// in a 1000x1000 box gives 1280*1000 > 720*1000, so height = 1000*720/1280 = 562 with
		// integer division.
		if (videoWidth > 0 && videoHeight > 0) {
			if (videoWidth * height > videoHeight * width) {
				height = (width * videoHeight) / videoWidth;
			} else if (videoWidth * height < videoHeight * width) {
				width = (height * videoWidth) / videoHeight;
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionevent) {
		// Returns false, so the event is not consumed.
		if (isInPlaybackState() && mediaController != null) {
			toggleMediaController();
		}
		return false;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent motionevent) {
		if (isInPlaybackState() && mediaController != null) {
			toggleMediaController();
		}
		return false;
	}

	@Override
	public void pause() {
		if (isInPlaybackState()) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				currentState = 4;
			}
		}
		// The requested state becomes paused even when the player cannot pause yet.
		targetState = 4;
	}

	@Override
	public void seekTo(int i) {
		// In a playback state the seek goes to the player and the pending position is cleared;
		// otherwise the position is stored for later.
		if (isInPlaybackState()) {
			mediaPlayer.seekTo(i);
			seekPosition = 0;
		} else {
			seekPosition = i;
		}
	}

	public void setMediaController(MediaController mediacontroller) {
		// The previous controller is hidden before it is replaced.
		if (mediaController != null) {
			mediaController.hide();
		}
		mediaController = mediacontroller;
		attachMediaController();
	}

	public void setOnCompletionListener(
			MediaPlayer.OnCompletionListener oncompletionlistener) {
		completionListener = oncompletionlistener;
	}

	public void setOnErrorListener(
			MediaPlayer.OnErrorListener onerrorlistener) {
		errorListener = onerrorlistener;
	}

	public void setOnPreparedListener(
			MediaPlayer.OnPreparedListener onpreparedlistener) {
		preparedListener = onpreparedlistener;
	}

	public void setVideoPath(String s) {
		setVideoURI(Uri.parse(s));
	}

	public void setVideoURI(Uri uri) {
		setVideoUriAndHeaders(uri, null);
	}

	public void setVideoViewCallback(
			ControlVisibilityListener controlvisibilitylistener) {
		videoViewCallback = controlvisibilitylistener;
	}

	@Override
	public void start() {
		if (isInPlaybackState()) {
			mediaPlayer.start();
			currentState = 3;
		}
		// The request is recorded even when the player is not ready yet.
		targetState = 3;
	}
}
