/*
 * Plays 16-bit PCM through an AudioTrack from a Runnable. run creates the track, repeatedly takes
 * a block from the subclass's awaitBuffer and writes it, then releases the track once stopped.
 * Playback begins only when the written data fills the track buffer. setPaused and stop are
 * synchronized and call notify, so a thread waiting inside a subclass's synchronized awaitBuffer
 * wakes up.
 */
package com.zalletia.mms;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public abstract class AudioOutput implements
		AudioTrack.OnPlaybackPositionUpdateListener, Runnable {

	private static final int AUDIO_TRACK_STREAM_TYPE = AudioManager.STREAM_MUSIC;
	private static final int POSITION_UPDATE_PERIOD_MILLIS = 200;

	protected int sampleRate;
	protected int channels;
	protected PlayerListener listener;

	protected AudioTrack track;
	protected boolean started;
	protected volatile boolean stopped;
	protected volatile boolean paused;
	protected short[] buffer;
	/**
	 * Counts 16-bit samples across all channels, not frames, which is why the conversions divide
	 * by sampleRate * channels.
	 */
	protected int writtenFrames = 0;
	protected int bufferBytes;
	protected int bufferMillis;

	/**
	 * @param sampleRate in Hz
	 */
	protected AudioOutput(int sampleRate, int channels, int bufferBytes,
			PlayerListener listener) {
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bufferBytes = bufferBytes;
		this.bufferMillis = bytesToMillis(bufferBytes, sampleRate, channels);
		this.listener = listener;
	}

	public static int millisToBytes(int millis, int sampleRate, int channels) {
		// Two bytes per sample, so this is millis * rate * channels * 2 / 1000; for example, 500
		// ms at 44100 Hz stereo is 88200 bytes.
		return (int) ((long) millis * sampleRate * channels / 500);
	}

	public static int millisToFrames(int millis, int sampleRate, int channels) {
		return (int) ((long) millis * sampleRate * channels / 1000);
	}

	public static int bytesToMillis(int bytes, int sampleRate, int channels) {
		// Inverse of millisToBytes; for example, 88200 bytes at 44100 Hz stereo is 500 ms.
		return (int) (500L * bytes / (sampleRate * channels));
	}

	public static int framesToMillis(int frames, int sampleRate, int channels) {
		return (int) (1000L * frames / (sampleRate * channels));
	}

	// called by new thread
	protected abstract int awaitBuffer();

	public synchronized void setPaused(boolean pause) {
		paused = pause;
		if (track != null) {
			if (pause) {
				track.pause();
			} else {
				track.play();
			}
		}
		notify();
	}

	/**
	 * Override in implementation
	 */
	protected abstract void onBlockDone();

	public synchronized void stop() {
		stopped = true;
		if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
			track.pause();
		notify();
	}

	@Override
	public void onMarkerReached(AudioTrack t) {
	}

	@Override
	public void onPeriodicNotification(AudioTrack t) {
		if (listener != null) {
			// Samples written minus samples played, expressed in ms, is the audio still queued
			// ahead of the playhead.
			int positionMillis = framesToMillis(
					writtenFrames - t.getPlaybackHeadPosition() * channels,
					sampleRate, channels);
			listener.onPosition(started, positionMillis, bufferMillis);
		}
	}

	@Override
	public void run() {

		track = new AudioTrack(AUDIO_TRACK_STREAM_TYPE, sampleRate,(channels == 1) ? AudioFormat.CHANNEL_CONFIGURATION_MONO 
										: AudioFormat.CHANNEL_CONFIGURATION_STEREO,AudioFormat.ENCODING_PCM_16BIT, bufferBytes,AudioTrack.MODE_STREAM);
	
		track.setPlaybackPositionUpdateListener(this);
		track.setPositionNotificationPeriod(millisToFrames(POSITION_UPDATE_PERIOD_MILLIS,sampleRate, channels));
		
		started = false;
		
		while (!stopped) {
			int blockLength = awaitBuffer();
			if (paused && !stopped)
				continue;

			// A stop while waiting returns without data, so only onBlockDone runs before the loop
			// ends.
			if (stopped) {
				onBlockDone();
				break;
			}
			
			int offset = 0;
			do {
				int written;
				if (!paused)
					written = track.write(buffer, offset, blockLength);
				else
					written = 0;
				if (stopped)
					break;
				
				// A negative write result is an AudioTrack error, which ends playback.
				if (written < 0) {
					stopped = true;
					break;
				}
				
				writtenFrames += written;
				int bufferedSamples = writtenFrames - track.getPlaybackHeadPosition()
						* channels;
				if (!started) {
					// Each sample is two bytes, so play starts once the buffered bytes reach the
					// track buffer size; for example, 44100 samples make 88200 bytes. Until then,
					// onPosition reports the fill level.
					if (bufferedSamples * 2 >= bufferBytes) {
						track.play();
						started = true;
					} else {
						if (listener != null) {
							int position = framesToMillis(writtenFrames,sampleRate, channels);
							listener.onPosition(started, position, bufferMillis);
						}
					}
				}
				
				// write may accept fewer samples than given, so the rest is retried from the new
				// offset.
				offset = offset + written;
				blockLength = blockLength - written;
			} while (blockLength > 0);

			onBlockDone();
		}

		// stop only runs on a track that was started; flush and release run either way.
		if (started)
			track.stop();
		track.flush();
		track.release();
	}
}
