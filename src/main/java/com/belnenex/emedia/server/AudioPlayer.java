/*
 * Plays one audio file from the intent's URI on a landscape screen, with play, pause, 5-second
 * seek, previous and next buttons, progress and volume bars, cover art and synced lyrics.
 * loadMedia drives each track: it replaces the player and progress ticker and takes the title from
 * the file name. It then uses a cached cover or runs CoverLoader, and runs SentenceLoader when a
 * matching .lrc exists; both loaders share a five-thread pool. Player callbacks post numbered
 * messages to the handler, and pendingAction records the last requested transition. onPause stops
 * playback and finishes the screen, and finish cancels all background work.
 */
package com.belnenex.emedia.server;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalletia.belnenex.server.utils.RegistrationHelper;
import com.belnenex.emedia.server.utils.LrcParser;
import com.belnenex.emedia.server.utils.LrcView;
import com.belnenex.emedia.server.utils.Md5Util;
import com.belnenex.emedia.server.utils.LyricLine;
import com.belnenex.emedia.server.utils.UrlCodec;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public class AudioPlayer extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, View.OnClickListener {
	
	/**
	 * True from onCreate until finish; static, so other classes can read it without an instance.
	 */
	public static volatile boolean isActive;
	/**
	 * Cover images are cached here as <md5 of media path>.jpg.
	 */
	final String cacheDir;
	/**
	 * Last requested transition: 0 after loadMedia, -1 on error, -2 for next or completion, -3 for
	 * back, -4 for previous.
	 */
	int pendingAction;
	ImageButton playButton;
	ImageButton pauseButton;
	
	private ImageButton rewindButton;
	private ImageButton forwardButton;
	private ImageButton prevButton;
	private ImageButton nextButton;
	
	String filePath;
	ImageView coverView;
	TextView currentTimeView;
	TextView artistView;
	TextView noLrcView;
	ServerRegister remoteService;
	PlayerCallbackStub playerListener;
	
	SeekBar progressBar;
	Uri mediaUri;
	Uri coverUri;
	/**
	 * Position saved by onPause for onResume to seek to; -1 means nothing to restore.
	 */
	private int resumePosition = -1;
	int duration = 0;
	boolean autoPlay = true;
	boolean coverExtracted;
	List lyricLines = new ArrayList();
	SeekBar volumeBar;
	private AudioManager audioManager;
	LrcView lrcView;
	int currentLyricIndex = 0;
	MediaPlayerWrapper mediaPlayer;
	Handler handler = new AudioPlayerHandler(this);
	private int currentPosition = 0;
	private int totalDuration = 0;
	String artistText = "";
	String lrcPath = "";
	String coverName;
	String folderName;
	String sourceName;
	LrcParser lrcParser;
	private ExecutorService executor;
	
	/**
	 * Held strongly from the loader thread's decode until message 6 shows it; recycled when the
	 * track changes or the screen closes.
	 */
	final AtomicReference coverBitmapRef = new AtomicReference(null);
	
	private final String sdcardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
	ProgressTicker progressTicker;
	CoverLoader metadataTask;
	SentenceLoader lrcTask;
	private TextView titleView;

	public AudioPlayer() {
		this.cacheDir = sdcardRoot + "/.belnenex_cache";
		playerListener = new AudioPlayerStub(this);
	}
	
	/**
	 * Reads four bytes big-endian; the masks stop the sign of bytes 1 to 3 from spreading into
	 * higher bits. Example: {0x00, 0x00, 0x01, 0x02} gives 256 + 2 = 258.
	 */
	public static int readInt(byte[] buffer, int start) {
		return (buffer[start + 0] << 24) | (buffer[start + 1] << 16) & 0xff0000 | (buffer[start + 2] << 8) & 0xff00 | (buffer[start + 3]) & 0xff;
	}
	
	/**
	 * Decodes twice: first only the bounds, then the pixels with a sample size that scales the
	 * larger side down toward 250 px.
	 */
	final Bitmap decodeThumbnail(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		
		opts.inJustDecodeBounds = true;
		opts.inSampleSize = 1;
								
		BitmapFactory.decodeFile(path, opts);
		
		// The division is integer before ceil, so a 600 x 400 image gives hr = 2 and wr = 1, for a
		// sample size of 2; anything under 500 px on both sides decodes at full size.
		int hr = (int) Math.ceil(opts.outHeight / 250);
		int wr = (int) Math.ceil(opts.outWidth / 250);
		
		if (hr > 1 || wr > 1) {
			opts.inSampleSize = hr > wr ? hr : wr;
		} else {
			opts.inSampleSize = 1;
		}
		
		opts.inJustDecodeBounds = false;
		
		return BitmapFactory.decodeFile(path, opts);
	}
	
	/**
	 * Returns null when the file has no embedded picture or cannot be read; getEmbeddedPicture
	 * then returns null, and the buffer.length access throws into the RuntimeException catch.
	 */
	final Bitmap extractEmbeddedCover(String path) throws IOException {
		Bitmap output = null;
		
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		
		try {
			retriever.setDataSource(path);
			
			byte[] buffer = retriever.getEmbeddedPicture();
			
			output = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);

		} catch (IllegalArgumentException e) {
			
		} catch (RuntimeException ex) {
			
		} finally {
			// Released in finally, so the retriever is freed on every path.
			retriever.release();
		}
		
		return output;
	}
	
	final void loadMedia() {
		String pathname = new File(mediaUri.getPath()).getName();
		pathname = UrlCodec.decodePath(pathname);
		int pos = pathname.length();
		// Drops the extension for the title: "a.b.mp3" becomes "a.b"; a name with no dot stays whole.
		pathname = pathname.substring(0, pathname.lastIndexOf('.') != -1 ? pathname.lastIndexOf('.') : pos);
		// The cover cache key is the MD5 of the full path, so the same file always maps to the
		// same cached image.
		this.coverName = Md5Util.md5(mediaUri.getPath());
		this.titleView.setText(pathname);
		this.pendingAction = 0;
		this.duration = 0;
		// The volume bar's range and value mirror the music stream's current system volume.
		int maxSys = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentSys = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		this.volumeBar.setMax(maxSys);
		this.volumeBar.setProgress(currentSys);
		
		// The previous player is suspended and dropped before a new one is made, so only one track
		// plays at once.
		if (mediaPlayer != null) {
			mediaPlayer.suspend();
			mediaPlayer = null;
		}
		
		mediaPlayer = new MediaPlayerWrapper(this);
		
		
		// Each track gets a fresh ticker thread; the old one is cancelled first so two tickers
		// never run together.
		if (progressTicker != null) {
			progressTicker.cancel();
		}
		progressTicker = new ProgressTicker(this);
		new Thread(progressTicker).start();
		
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnPreparedListener(this);
		
		// The URI is set only when the registration check returns 0; otherwise the player gets no
		// source.
		if(RegistrationHelper.checkStatus(this) == 0 && (mediaPlayer != null && mediaUri!= null)) {
			mediaPlayer.setVideoURI(mediaUri);
		}
		
		this.filePath = mediaUri.getPath();
		// Builds the parent folder: "/sdcard/music/a.mp3" splits to "", "sdcard", "music",
		// "a.mp3"; joining all but the last gives "//sdcard/music", and substring(1) leaves
		// "/sdcard/music".
		String[] pathSplit = this.filePath.split("/");
		String folderName = "";
		for (int i = 0; i < pathSplit.length - 1; i++) {
			folderName += "/" + pathSplit[i];
		}
		this.folderName = folderName.substring(1);
		File coverFile = new File(this.cacheDir + '/' + this.coverName + ".jpg");
		this.coverUri = Uri.fromFile(coverFile);
		
		// A cached, non-empty cover on mounted storage skips extraction and posts message 3;
		// otherwise any running CoverLoader is cancelled and a new one is queued.
		if (coverFile.exists() && coverFile.length() > 0
						&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			handler.sendEmptyMessage(3);
		} else {
			if (metadataTask != null) {
				metadataTask.cancel();
			}
			boolean isMp3;
			// The .mp3 test here ignores case, unlike the lyric suffix checks below.
			if (null != filePath && this.filePath.toLowerCase().endsWith(".mp3")) {
				isMp3 = true;
			} else {
				isMp3 = false;
			}
			
			metadataTask = new CoverLoader(this, isMp3);
			executor.execute(metadataTask);
			
		}
		
		// These suffix checks are case-sensitive, and only the extension at the end is swapped.
		// Other extensions have no lyrics file: lrcPath becomes "".
		if (this.filePath.endsWith(".mp3")) {
			this.lrcPath = this.filePath.substring(0, this.filePath.length() - 4) + ".lrc";
		} else if (this.filePath.endsWith(".wma")) {
			this.lrcPath = this.filePath.substring(0, this.filePath.length() - 4) + ".lrc";
		} else {
			this.lrcPath = "";
		}
		
		File lrcFile = new File(this.lrcPath);
		// Any earlier lyrics task is cancelled before a new one is queued; with no lyric file, the
		// lyric and artist views are hidden and the no-lyrics text is shown.
		if (lrcFile.exists() == true && this.lrcPath != "") {
			if (lrcTask != null) {
				lrcTask.cancel();
			}
			
			lrcTask = new SentenceLoader(this);
			executor.execute(lrcTask);

		} else {
			noLrcView.setVisibility(View.VISIBLE);
			lrcView.setVisibility(View.GONE);
			artistView.setVisibility(View.GONE);
		}
	}
	

	public int getCurrentLyricIndex() {

		// Stays -1 when the player is at 0, at or past the end, the list is empty, or no line
		// matches.
		this.currentLyricIndex = -1;

		try {
			this.currentPosition = mediaPlayer.getCurrentPosition();
		} catch (Exception e) {
		}
		this.totalDuration = mediaPlayer.getDuration();
		if (this.mediaPlayer != null && mediaPlayer.getCurrentPosition() > 0) {
			if (this.currentPosition < this.totalDuration) {

				// The search expects lines in time order. Before the first time gives 0, strictly
				// between line i and i+1 gives i, and after the last gives the last. With times 0,
				// 5000 and 9000 ms, position 6000 gives 1 and 9500 gives 2; a position exactly
				// equal to a line time matches none and stays -1.
				for (int i = 0; i < this.lyricLines.size(); i++) {
					if (i < this.lyricLines.size() - 1) {

						if (currentPosition < (int) ((LyricLine) lyricLines.get(i)).getTime() && i == 0) {
							currentLyricIndex = i;
							break;
						}
						if (currentPosition > ((LyricLine) lyricLines.get(i)).getTime()
										&& currentPosition < ((LyricLine) lyricLines.get(i + 1)).getTime()) {
							currentLyricIndex = i;
							break;
						}
					}
					if (i == (this.lyricLines.size() - 1)
									&& currentPosition > ((LyricLine) lyricLines.get(i)).getTime()) {
						currentLyricIndex = i;
						break;
					}

				}
			}
		}

		return currentLyricIndex;
	}
	
	@Override
	public void finish() {
		// Runs super first, then releases state; the cover bitmap is recycled here, so nothing may
		// draw it afterwards.
		super.finish();
		this.isActive = false;

		if (this.coverBitmapRef.get() != null) {
			((Bitmap) this.coverBitmapRef.get()).recycle();
			
		}
		
		// Sends the SERVER_FOREGROUND broadcast as the player closes.
		sendBroadcast(new Intent("com.zalletia.SERVER_FOREGROUND"));
		
		if (progressTicker != null) {
			progressTicker.cancel();
		}
		
		if (lrcTask != null) {
			lrcTask.cancel();
		}

		if (metadataTask != null) {
			metadataTask.cancel();
		}

		if (executor != null) {
			// shutdown lets queued loader tasks finish but accepts no new ones, so loadMedia
			// cannot queue work after finish.
			executor.shutdown();
		}
	}
	
	@Override
	public void onBackPressed() {
		this.pendingAction = -3;
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prev:
			this.pendingAction = -4;
			break;
		case R.id.next:
			this.pendingAction = -2;
			break;
		case R.id.play:
			mediaPlayer.start();
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
			break;
		case R.id.pause:
			mediaPlayer.pause();
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
			break;
			
		case R.id.ffwd:
			// Seeks 5000 ms forward or back from the current position; onSeekComplete then
			// restarts playback if it was paused.
			mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() + 5000);
			break;
			
		case R.id.rew:
			mediaPlayer.seekTo(mediaPlayer.getCurrentPosition() - 5000);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (progressTicker != null) {
			progressTicker.cancel();
		}
		if (lrcTask != null) {
			lrcTask.cancel();
		}
		if (metadataTask != null) {
			metadataTask.cancel();
		}
		this.pendingAction = -2;
		
		this.handler.sendEmptyMessageDelayed(9, 15000L);
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mediaUri = getIntent().getData();
		
		this.isActive = true;
		setContentView(R.layout.audioplayer);
		
		executor = Executors.newFixedThreadPool(5);
		
		titleView = (TextView) findViewById(R.id.musictitle);
				
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		if (wifiManager.getWifiApState() != WifiManager.WIFI_AP_STATE_ENABLED) {
		}
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		progressBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
		volumeBar = (SeekBar) findViewById(R.id.volumn_progress);
		pauseButton = ((ImageButton) findViewById(R.id.pause));
		this.pauseButton.setOnClickListener(this);
		playButton = ((ImageButton) findViewById(R.id.play));
		this.playButton.setOnClickListener(this);
		rewindButton = ((ImageButton) findViewById(R.id.rew));
		this.rewindButton.setOnClickListener(this);
		forwardButton = ((ImageButton) findViewById(R.id.ffwd));
		this.forwardButton.setOnClickListener(this);
		prevButton = ((ImageButton) findViewById(R.id.prev));
		this.prevButton.setOnClickListener(this);
		nextButton = ((ImageButton) findViewById(R.id.next));
		this.nextButton.setOnClickListener(this);
		
		lrcView = (LrcView) findViewById(R.id.LyricShow);
		noLrcView = (TextView) findViewById(R.id.no_lrc);
		artistView = (TextView) findViewById(R.id.musicAuthor);

		coverView = (ImageView) findViewById(R.id.musicphoto);
		
		File cacheFolder = new File(this.cacheDir);
		if (!cacheFolder.exists()) {
			cacheFolder.mkdirs();
		}
		
		progressBar.setOnSeekBarChangeListener(new SeekBarListener(this));
		this.audioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
		
		loadMedia();
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		this.pendingAction = -1;
		if (progressTicker != null) {
			progressTicker.cancel();
		}
		if (lrcTask != null) {
			lrcTask.cancel();
		}
		if (metadataTask != null) {
			metadataTask.cancel();
		}

		this.handler.sendEmptyMessageDelayed(9, 15000L);
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not also
		// called.
		return true;
	}
	
	@Override
	public void onPause() {
		try {
			unbindService(serviceConnection);
		} catch (Exception e) {
		}
		
		// Saves the position before stopping so onResume can seek back to it.
		this.resumePosition = mediaPlayer.getCurrentPosition();
		mediaPlayer.stop();
		super.onPause();

		// Finishing here means the screen never survives leaving the foreground.
		finish();
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		// The progress bar's range is the track length in milliseconds, known only once prepared.
		this.duration = mp.getDuration();
		mp.setOnSeekCompleteListener(this);
		progressBar.setMax(this.duration);
		progressBar.setProgress(mp.getCurrentPosition());
		this.handler.sendEmptyMessage(2);
	}
	
	@Override
	public void onResume() {
		
		// Binds to CifsServer on each resume; onPause unbinds and ignores the exception when no
		// binding exists.
		bindService(new Intent(this, CifsServer.class), serviceConnection, Context.BIND_AUTO_CREATE);
		
		if (this.resumePosition >= 0) {
			mediaPlayer.seekTo(this.resumePosition);
			this.resumePosition = -1;
		}
		super.onResume();
	}
	
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Any completed seek resumes playback if the player was paused.
		if (!mediaPlayer.isPlaying()) {
			mediaPlayer.start();
		}
	}
	
	@Override
	public void onStart() {
		// Starts playback each time the screen becomes visible.
		mediaPlayer.start();

		super.onStart();
	}
	
	private ServiceConnection serviceConnection = new AudioServiceConnection(this);
	
}
