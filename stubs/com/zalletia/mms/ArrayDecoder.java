/*
 * Stand-in for the native WMA decoder (com.zalletia.mms.ArrayDecoder, a JNI library), which is not part of this
 * project and loads no native library here. It treats the stream as raw 16-bit little-endian PCM, 44100 Hz, 2
 * channels: decode fills the array with the samples read from the reader and gives their count (0 at the end).
 */
package com.zalletia.mms;

public class ArrayDecoder extends Decoder {

	private static final int SAMPLE_RATE = 44100;
	private static final int CHANNELS = 2;

	private ArrayBufferReader reader;
	private byte[] bytes = new byte[0];

	/** The audio type picks the native codec; the PCM stand-in has only one. */
	public static ArrayDecoder create(int audioType) {
		return new ArrayDecoder();
	}

	public Info start(ArrayBufferReader reader) {
		this.reader = reader;
		return new Info(SAMPLE_RATE, CHANNELS, 0);
	}

	public Info decode(short[] samples, int count) {
		ArrayBufferReader in = reader;
		int want = count * 2;
		if (bytes.length < want) {
			bytes = new byte[want];
		}
		int total = 0;
		while (in != null && total < want) {
			int n = in.read(bytes, total, want - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		int n = total / 2;
		for (int i = 0; i < n; i++) {
			samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
		}
		return new Info(SAMPLE_RATE, CHANNELS, n);
	}

	public void stop() {
		reader = null;
	}
}
