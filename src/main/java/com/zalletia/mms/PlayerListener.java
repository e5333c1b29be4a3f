/*
 * Callbacks for playback start, decode speed, errors and buffered position.
 */
package com.zalletia.mms;

public interface PlayerListener {
	void onPlaybackStart();

	void onProgress(int progress);

	void onError(Throwable err);

	void onPosition(boolean playbackStarted, int positionMillis,
			int totalBufferLengthMillis);

}
