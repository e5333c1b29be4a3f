/*
 * Stand-in for the stream reader of the native WMA decoder library (com.zalletia.mms.ArrayBufferReader), which is
 * not part of this project. Run on its own thread, it reads the InputStream into a ring buffer of the given
 * capacity; the decoder takes the bytes out with read() as they come. stop() ends both sides.
 */
package com.zalletia.mms;

import java.io.IOException;
import java.io.InputStream;

public class ArrayBufferReader implements Runnable {

	private final byte[] ring;
	private final InputStream in;
	private int head;
	private int count;
	private boolean ended;
	private volatile boolean stopped;

	public ArrayBufferReader(int capacity, InputStream in) {
		this.ring = new byte[capacity > 0 ? capacity : 4096];
		this.in = in;
	}

	public void run() {
		byte[] chunk = new byte[Math.min(ring.length, 4096)];
		try {
			int n;
			while (!stopped && (n = in.read(chunk)) >= 0) {
				put(chunk, n);
			}
		} catch (IOException e) {
		} catch (InterruptedException e) {
		} finally {
			synchronized (this) {
				ended = true;
				notifyAll();
			}
			close();
		}
	}

	private synchronized void put(byte[] b, int n) throws InterruptedException {
		int off = 0;
		while (off < n && !stopped) {
			while (count == ring.length && !stopped) {
				wait();
			}
			int tail = (head + count) % ring.length;
			int len = Math.min(n - off, Math.min(ring.length - count, ring.length - tail));
			System.arraycopy(b, off, ring, tail, len);
			count += len;
			off += len;
			notifyAll();
		}
	}

	/** Blocks until bytes are there; -1 at the end of the stream or after stop(). */
	public synchronized int read(byte[] b, int off, int len) {
		while (count == 0 && !ended && !stopped) {
			try {
				wait();
			} catch (InterruptedException e) {
				return -1;
			}
		}
		if (count == 0 || stopped) {
			return -1;
		}
		int n = Math.min(len, Math.min(count, ring.length - head));
		System.arraycopy(ring, head, b, off, n);
		head = (head + n) % ring.length;
		count -= n;
		notifyAll();
		return n;
	}

	public void stop() {
		synchronized (this) {
			stopped = true;
			notifyAll();
		}
		close();
	}

	private void close() {
		try {
			in.close();
		} catch (IOException e) {
		}
	}
}
