/*
 * Frames media data in two ways. sendPackets cuts a frame into headed chunks for the listener's
 * onPacket, and handlePacket joins such chunks back in smallCache. feed reads a byte stream where
 * each frame follows Protocol.MAGIC and a 4-byte length, and collects the frame in largeCache. A
 * finished frame goes to onComplete; both caches are reused for later frames, so the listener must
 * copy what it keeps.
 */
package com.belnenex.emedia.server.utils;

import java.net.SocketAddress;
import java.util.Arrays;

public class MediaStreamParser {
	
	/**
	 * Cleared when a chunk arrives out of order, so the frame being built is delivered as not
	 * valid; it is set again after each delivery.
	 */
	private boolean ready = true;
	
	private boolean receiving = false;
	private int expectedSize = 0;
	/**
	 * These caches are static, so every instance shares them, and two instances in use at once
	 * would mix their frames.
	 */
	private final static ExpandableByteBuffer smallCache = new ExpandableByteBuffer(512000);
	private final static ExpandableByteBuffer largeCache = new ExpandableByteBuffer(1048576);
	private byte[] pendingBytes = new byte[16384];
	private int pendingLength = 0;
	private boolean hasPending = false;
	
	// Knuth-Morris-Pratt search for target in data
	public static int indexOf(byte[] data, byte[] target) {
		int[] failure = computeFailure(target);
		int j = 0;
		for (int i = 0; i < data.length; i++) {
			while (j > 0 && target[j] != data[i]) {
				j = failure[j - 1];
			}
			if (target[j] == data[i]) {
				j++;
			}
			if (j == target.length) {
				return i - target.length + 1;
			}
		}
		return -1;
	}

	/**
	 * failure[i] is the length of the longest proper prefix that also ends at i; for bytes A B A B
	 * it is 0 0 1 2.
	 */
	private static int[] computeFailure(byte[] data) {
		int[] failure = new int[data.length];
		int j = 0;
		for (int i = 1; i < data.length; i++) {
			while (j > 0 && data[j] != data[i]) {
				j = failure[j - 1];
			}
			if (data[j] == data[i]) {
				j++;
			}
			failure[i] = j;
		}
		return failure;
	}

	public static int readInt(byte[] bytes, int index) {
		// Reads big-endian: bytes 00 00 01 2C give 300. The first byte keeps its sign, and the
		// others are masked to 8 bits.
		return (bytes[index + 0] << 24) | (bytes[index + 1] << 16 & 0x00ff0000)
				| (bytes[index + 2] << 8 & 0x0000ff00) | (bytes[index + 3] & 0x000000ff);
	}

	public static void writeInt(byte[] data, int start, int i) {
		data[start] = (byte) (i >> 24 & 0xFF);
		data[start + 1] = (byte) (i >> 16 & 0xFF);
		data[start + 2] = (byte) (i >> 8 & 0xFF);
		data[start + 3] = (byte) (i & 0xFF);
	}

	public static long readLong(byte[] bytes, int index) {
		long res = 0;
		for (int iX = index; iX < index + 8; iX++) {
			long k = bytes[iX] & 0xFF;
			res = (res << 8) ^ k;
		}
		return res;
	}

	public static void writeLong(byte[] data, int start, long l) {
		data[start] = (byte) (l >> 56 & 0xFF);
		data[start + 1] = (byte) (l >> 48 & 0xFF);
		data[start + 2] = (byte) (l >> 40 & 0xFF);
		data[start + 3] = (byte) (l >> 32 & 0xFF);
		data[start + 4] = (byte) (l >> 24 & 0xFF);
		data[start + 5] = (byte) (l >> 16 & 0xFF);
		data[start + 6] = (byte) (l >> 8 & 0xFF);
		data[start + 7] = (byte) (l & 0xFF);
	}
	
	public void reset() {
		receiving = false;
		hasPending = false;
	}
	
	// Splits pbuf into packets of at most 1400 bytes, each with a 44-byte header in d
	public void sendPackets(long timestamp, long id, int tid, byte[] d, byte[] pbuf, SocketAddress address) {
		int MAX_PACKET_LENGTH = 1400;
		final int last;
		// last is the final chunk's index. 3000 bytes give chunks 0 and 1 of 1400 and chunk 2 of
		// 200, so last is 2; 2800 bytes give two full chunks, so last is 1.
		if (pbuf.length % MAX_PACKET_LENGTH > 0) {
			last = pbuf.length / MAX_PACKET_LENGTH;
		}
		else {
			last = pbuf.length / MAX_PACKET_LENGTH - 1;
		}
		for (int i = 0; i < (pbuf.length / MAX_PACKET_LENGTH); i++) {
			// The offsets written here are the same ones handlePacket reads. d must hold at least
			// 1444 bytes and is rewritten for every chunk, so onPacket must send or copy it before
			// returning.
			MediaStreamParser.writeInt(d, 0, 1);
			MediaStreamParser.writeInt(d, 4, 1);
			MediaStreamParser.writeLong(d, 8, id);
			MediaStreamParser.writeInt(d, 16, pbuf.length);
			MediaStreamParser.writeInt(d, 20, i);
			MediaStreamParser.writeInt(d, 24, last);
			MediaStreamParser.writeLong(d, 28, timestamp);
			MediaStreamParser.writeInt(d, 36, MAX_PACKET_LENGTH);
			MediaStreamParser.writeInt(d, 40, tid);
			System.arraycopy(pbuf, i * MAX_PACKET_LENGTH, d, 44, MAX_PACKET_LENGTH);
			if (listener != null) {
				listener.onPacket(d, address);
			}
		}
		if (pbuf.length % MAX_PACKET_LENGTH > 0) {
			MediaStreamParser.writeInt(d, 0, 1);
			MediaStreamParser.writeInt(d, 4, 1);
			MediaStreamParser.writeLong(d, 8, id);
			MediaStreamParser.writeInt(d, 16, pbuf.length);
			MediaStreamParser.writeInt(d, 20, pbuf.length / MAX_PACKET_LENGTH);
			MediaStreamParser.writeInt(d, 24, last);
			MediaStreamParser.writeLong(d, 28, timestamp);
			MediaStreamParser.writeInt(d, 36, pbuf.length % MAX_PACKET_LENGTH);
			MediaStreamParser.writeInt(d, 40, tid);
			System.arraycopy(pbuf, (pbuf.length / MAX_PACKET_LENGTH) * MAX_PACKET_LENGTH, d, 44, pbuf.length % MAX_PACKET_LENGTH);
			if (listener != null) {
				listener.onPacket(d, address);
			}
		}
	}
	
	private int chunkIndex;
	private int sessionId;
	private int lastFrameSize;
	private StreamListener listener;
	
	public MediaStreamParser() {
		
	}
	
	public void setListener(StreamListener l) {
		this.listener = l;
	}
	
	/**
	 * Chunks are expected in order 0, 1, 2 up to the last index. For three chunks, 0 starts the
	 * frame, 1 follows 0, and 2, being equal to the last index, delivers it.
	 */
	public void handlePacket(String host, byte[] buf) {
		int type = MediaStreamParser.readInt(buf, 0);
		int packetId = MediaStreamParser.readInt(buf, 4);
		long id = MediaStreamParser.readLong(buf, 8);
		int psz = MediaStreamParser.readInt(buf, 16);
		int idx = MediaStreamParser.readInt(buf, 20);
		int idmax = MediaStreamParser.readInt(buf, 24);
		long timestamp = MediaStreamParser.readLong(buf, 28);
		int length = MediaStreamParser.readInt(buf, 36);
		int tid = MediaStreamParser.readInt(buf, 40);
		
		boolean valid = false;
		
		if (type == 1 && length >= 0 && length <= buf.length - 44) {
			// This is the final chunk; a one-chunk frame has last index 0. The frame is valid only
			// if no chunk was missed and the collected size equals the declared total.
			if ((chunkIndex < idmax || idmax == 0) && idmax == idx) {
            	chunkIndex = 0;
            	smallCache.write(buf, 44, length);
            	if (ready && psz == smallCache.size()) {
            		valid = true;
            	}
            	if (listener != null) {
					listener.onComplete(packetId, sessionId, smallCache, valid, host, id);
				}
            	ready = true;
            	smallCache.reset();
            }
            else {
            	if (idx == 0 && chunkIndex == 0) {
            		smallCache.write(buf, 44, length);
            	}
            	else if (idx > 0 && idx == chunkIndex + 1) {
            		chunkIndex = idx;
            		smallCache.write(buf, 44, length);
            	}
            	else if (idx == 0 && chunkIndex > 0) {
            		// A chunk 0 arrived before the previous frame ended. That frame is delivered,
            		// valid only if no chunk was missed and it holds over 2500 bytes more than the
            		// last declared size, and then the new frame starts.
            		chunkIndex = idx;
            		if (ready && (lastFrameSize - smallCache.size()) < -2500) {
                		valid = true;
                	}
            		if (listener != null) {
    					listener.onComplete(packetId, sessionId, smallCache, valid, host, id);
    				}
            		ready = true;
            		smallCache.reset();
            		smallCache.write(buf, 44, length);
            	}
            	else {
            		// On a gap or repeat, the frame keeps building but will be delivered as not
            		// valid.
            		chunkIndex = idx;
            		ready = false;
            	}
            }
			lastFrameSize = psz;
			sessionId = tid;
		}
	}

	public void feed(byte[] data, int size) {
		int length = size;
		if (!receiving) {
			if (hasPending) {
				// The bytes kept from the last read go first: the header is looked for in them and the new data together
				byte[] joined = Arrays.copyOf(pendingBytes, pendingLength + size);
				System.arraycopy(data, 0, joined, pendingLength, size);
				data = joined;
				size = joined.length;
				hasPending = false;
			}
			// Without a whole 8-byte header, the last 7 bytes are kept: they may start one
			length = Math.max(size - 7, 0);
			int offset = indexOf(data, Protocol.MAGIC);
			// Example: MAGIC at offset 3 in 30 bytes declaring 10 copies bytes 11 to 20, consumes
			// 21 and keeps 9.
			if (offset > -1 && size >= 8 && offset + 8 <= size) {
				int declaredSize = MediaStreamParser.readInt(data, offset + 4);
				if (declaredSize >= 0) {
					expectedSize = declaredSize;
					largeCache.reset();
					int remain = Math.min(size - offset - 8, expectedSize);
					if (remain > 0) {
						largeCache.write(data, offset + 8, remain);
					}
					length = offset + 8 + remain;
					receiving = true;
				}
			}
		}
		else {
			if (expectedSize - largeCache.size() <= size) {
				length = expectedSize - largeCache.size();
			}
			largeCache.write(data, 0, length);
		}
		// Keep bytes past the current frame for the next one
		if (length < size) {
			if (size - length > pendingBytes.length) {
				pendingBytes = new byte[size - length];
			}
			System.arraycopy(data, length, pendingBytes, 0, size - length);
			pendingLength = size - length;
			hasPending = true;
		}
		
		if (receiving && largeCache.size() == expectedSize) {
			receiving = false;
			// listener must be set before a stream frame completes, because it is called here
			// without a null check.
			listener.onComplete(0, 0, largeCache, true, "127.0.0.1", 0);
			// A frame that came in the same read is taken now
			if (hasPending) {
				// A size of 0 makes the call search only the pending bytes.
				feed(data, 0);
			}
		}
	}
}
