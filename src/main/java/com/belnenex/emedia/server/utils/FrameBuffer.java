package com.belnenex.emedia.server.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * One encoded mirror frame, kept in ObjectPool. store copies the bytes into an array that grows
 * only when a frame is larger than any before, so a pooled buffer is reused frame after frame.
 * decodeBitmap and reset mark it empty again, which lets ObjectPool hand it out once more.
 */
public class FrameBuffer {
	private byte[] data = new byte[0];
	private int length;
	private int frameId;
	private boolean keyFrame;
	private volatile boolean empty = true;

	public boolean isEmpty() {
		return empty;
	}

	public synchronized void store(int frameId, byte[] buffer, int off, int len) {
		if (data.length < len) {
			data = new byte[len];
		}
		System.arraycopy(buffer, off, data, 0, len);
		this.length = len;
		this.frameId = frameId;
		empty = false;
	}

	public void setKeyFrame(boolean keyFrame) {
		this.keyFrame = keyFrame;
	}

	public boolean isKeyFrame() {
		return keyFrame;
	}

	public int getFrameId() {
		return frameId;
	}

	public synchronized Bitmap decodeBitmap() {
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length);
		reset();
		return bitmap;
	}

	public synchronized void reset() {
		length = 0;
		empty = true;
	}
}
