package com.zalletia.mms;

/**
 * Audio output that hands one decoded buffer at a time from the decoding
 * thread over to the playback thread.
 */
public class QueuedAudioTrack extends AudioOutput {

	private short[] pendingBuffer;
	private int pendingBufferLength;

	/**
	 * @param sampleRate in Hz
	 */
	public QueuedAudioTrack(int sampleRate, int channels, int bufferBytes,
			PlayerListener listener) {
		super(sampleRate, channels, bufferBytes, listener);
	}

	// called by new thread
	@Override
	protected synchronized int awaitBuffer() {
		while (pendingBufferLength == 0) {	
			if (stopped)
				break;
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		buffer = pendingBuffer;
		int len = pendingBufferLength;
		pendingBuffer = null;
		pendingBufferLength = 0;
		notify();
		return len;
	}

	// call by another thread
	public synchronized boolean write(short[] buffer, int length) {
		while (pendingBuffer != null) {
			if (stopped)
				break;
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		pendingBuffer = buffer;
		pendingBufferLength = length;
		notify();
		return !stopped;
	}

	@Override
	protected void onBlockDone() {		
	}
}
