/*
 * Base class for stream players. openSource picks an input by the form of the url, and playStream
 * resets per-run state and calls the subclass's decode, which runs on the calling thread until the
 * stream ends or stop is requested. stopRequested is volatile because stop is called from another
 * thread while decode polls the flag. stop also stops the output so a waiting write can return.
 * play and playInBackground hand the url to a PlayTask on a new thread.
 */
package com.zalletia.mms;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public abstract class AbstractPlayer {

	protected volatile boolean stopRequested;
	protected int bufferMillis;
	protected int chunkMillis;
	protected PlayerListener listener;

	QueuedAudioTrack output;
	
	private int frames = 0;
	private int bytes = 0;
	private int errors = 0;
	

	/**
	 * @param bufferQueueSize
	 *            Size of the PCM buffer in queue to the player
	 */
	protected AbstractPlayer(PlayerListener listener, int bufferQueueSize,
                             int decoderChunkSize) {
		setListener(listener);
		setBufferMillis(bufferQueueSize);
		setChunkMillis(decoderChunkSize);
	}

	protected static int bytesPerFrame(int bitsPerSample, int channels) {
		// For example, 16-bit stereo gives 16 * 2 / 8 = 4 bytes.
		return bitsPerSample * channels / 8;
	}

	public void stop() {
		stopRequested = true;
		if (output != null)
			output.stop();
	}

	public void setBufferMillis(int bufferMillis) {
		this.bufferMillis = bufferMillis;
	}

	public void setListener(PlayerListener listener) {
		this.listener = listener;
	}

	public final void playStream(InputStream inputStream, int bufferMillis)
			throws InterruptedException {
		stopRequested = false;
		if (listener != null) {
			listener.onPlaybackStart();
		}
		// Zero or negative values, such as the -1 passed by play, fall back to 64.
		int bufferSize = bufferMillis > 0 ? bufferMillis : 64;

		frames = 0;
		bytes = 0;

		decode(inputStream, bufferSize);
	}

	public void play(String url) {
		// Returns at once; playback runs on a background thread.
		playInBackground(url, -1);
	}
	
	public void playInBackground(String url, int intBufferMillis) {
		PlayTask task = new PlayTask(this, url, intBufferMillis);
		Thread thread = new Thread(task);
		thread.start();
	}

	protected void consumeHeaders(URLConnection connection) {

		for (Map.Entry<String, List<String>> e : connection.getHeaderFields()
				.entrySet()) {
			for (String value : e.getValue()) {

			}
		}
	}

	/**
	 * Override in implementation
	 * 
	 * @param inputStream
	 * @param bufferMillis
	 * @throws InterruptedException
	 */
	protected abstract void decode(InputStream inputStream, int bufferMillis)
			throws InterruptedException;

	/**
	 * 暂停
	 * 
	 * @param pause
	 */
	public void setPaused(boolean pause) {
		if (output != null) {
			if (pause) {
				output.setPaused(true);
			} else {
				output.setPaused(false);
			}
		}
	}

	

	/**
	 * @param chunkMillis
	 *            Size of each decoded chunk in ms
	 */
	public void setChunkMillis(int chunkMillis) {
		this.chunkMillis = chunkMillis;
	}

	public void openSource(String url, int intBufferMillis)
			throws IOException, InterruptedException {
		// mms urls go through MMSInputStream, and a stop requested while it connects skips
		// playback.
		if (url.startsWith("mms://")) {
			MMSInputStream mmsinput = new MMSInputStream(url);
			if (!stopRequested)
				playStream(mmsinput, intBufferMillis);
		} else if (url.indexOf(':') > 0) {
			URLConnection c = new URL(url).openConnection();
			c.connect();

			consumeHeaders(c);

			playStream(c.getInputStream(), intBufferMillis);
		} else {
			playStream(new FileInputStream(url), intBufferMillis);
		}
	}
}
