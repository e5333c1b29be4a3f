/*
 * Stand-in for the parent class of the native WMA decoder (com.zalletia.mms.Decoder), which is not part of this
 * project. It names the decoder's calls and carries Decoder.Info: the stream's sample rate and channel count, and
 * the number of samples the last decode call gave.
 */
package com.zalletia.mms;

public abstract class Decoder {

	public abstract Info start(ArrayBufferReader reader);

	public abstract Info decode(short[] samples, int count);

	public abstract void stop();

	public static class Info {
		private final int sampleRate;
		private final int channels;
		private final int roundSamples;

		public Info(int sampleRate, int channels, int roundSamples) {
			this.sampleRate = sampleRate;
			this.channels = channels;
			this.roundSamples = roundSamples;
		}

		public int getSampleRate() {
			return sampleRate;
		}

		public int getChannels() {
			return channels;
		}

		public int getRoundSamples() {
			return roundSamples;
		}
	}
}
