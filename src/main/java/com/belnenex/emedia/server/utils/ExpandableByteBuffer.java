/*
 * Growable in-memory OutputStream whose backing array can be read directly through getBuffer, with
 * size() telling how many bytes are valid. reset keeps the array for reuse, and writes grow it as
 * needed. Every public method is synchronized on the instance.
 */
package com.belnenex.emedia.server.utils;

import java.io.OutputStream;
import java.util.Arrays;

public class ExpandableByteBuffer extends OutputStream {
	
	private byte[] buffer;
	
	private int count = 0;
	
	public ExpandableByteBuffer() {
		this(32);
	}
	
	public ExpandableByteBuffer(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("Negative initial size: "
                                               + size);
        }
        buffer = new byte[size];
    }
	
	public synchronized void reset() {
        count = 0;
    }
	
	/**
	 * Returns the live array, not a copy. A later write that grows the buffer replaces the array,
	 * so a reference held across writes can go stale.
	 */
	public synchronized byte[] getBuffer() {
        return buffer;
    }
	
	public synchronized int size() {
        return count;
    }
	
	public synchronized String toString() {
        return new String(buffer, 0, count);
    }
	
	private void ensureCapacity(int minCapacity) {
        // overflow-conscious code
        if (minCapacity - buffer.length > 0)
            grow(minCapacity);
    }
	
	private void grow(int minCapacity) {
        // overflow-conscious code
        int oldCapacity = buffer.length;
        // Example: capacity 32 with room needed for 100 bytes doubles to 64, which is too small,
        // so 100 is used.
        int newCapacity = oldCapacity << 1;
        if (newCapacity - minCapacity < 0)
            newCapacity = minCapacity;
        if (newCapacity < 0) {
            // minCapacity itself wrapped below zero, so no array can hold it.
            if (minCapacity < 0) // overflow
                throw new OutOfMemoryError();
            newCapacity = Integer.MAX_VALUE;
        }
        buffer = Arrays.copyOf(buffer, newCapacity);
    }
	
	@Override
	public synchronized void write(int b) {
		ensureCapacity(count + 1);
		buffer[count] = (byte)b; count++;
	}
	
	@Override
    public synchronized void write(byte b[], int off, int len) {
        if ((off < 0) || (off > b.length) || (len < 0) ||
            ((off + len) - b.length > 0)) {
            throw new IndexOutOfBoundsException();
        }
        ensureCapacity(count + len);
        System.arraycopy(b, off, buffer, count, len);
        count += len;
    }
}
