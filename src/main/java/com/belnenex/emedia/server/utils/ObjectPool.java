/*
 * Hands out the first pooled FrameBuffer whose isEmpty() is true, or makes and keeps a new one;
 * buffers stay pooled until clear().
 */
package com.belnenex.emedia.server.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObjectPool {
	private List<FrameBuffer> items = new CopyOnWriteArrayList<FrameBuffer>();

	public ObjectPool() {

	}

	public FrameBuffer obtain() {
		FrameBuffer buffer = null;
		for (FrameBuffer bb : items) {
			if (bb.isEmpty()) {
				buffer = bb;
				break;
			}
		}
		if (buffer == null) {
			buffer = new FrameBuffer();
			items.add(buffer);
		}
		return buffer;
	}

	public void clear() {
		items.clear();
	}
}
