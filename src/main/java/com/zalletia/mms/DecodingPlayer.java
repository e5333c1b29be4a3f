/*
 * Decodes on the calling thread into rotating PCM buffers, while a reader thread feeds the decoder
 * and a QueuedAudioTrack thread plays the output. The finally block stops all three parts and
 * resets the stop flag. It then joins the output thread and reports decode speed through
 * onProgress.
 */
package com.zalletia.mms;

import java.io.InputStream;

/*
 * The pipeline reader-decoder-output architecture To decouple dataflow and processing we run the
 * stream reader and the decoder-output block in separate threads. 
 * 
 * 长度为n的buffer数组，每个数组的长度为millisToFrames(chunkMillis,。。。)
 */
public class DecodingPlayer extends AbstractPlayer {

	private ArrayDecoder decoder; 

	public DecodingPlayer(ArrayDecoder decoder, PlayerListener listener,
                          int bufferMillis, int chunkMillis) {
		super(listener, bufferMillis, chunkMillis);
		this.decoder = decoder;
	}

	/**
	 * Uses the bufferMillis field, not decode's parameter of the same name.
	 */
	private QueuedAudioTrack createOutput(Decoder.Info inf) {
		final int bufferBytes = AudioOutput.millisToBytes(bufferMillis,
				inf.getSampleRate(), inf.getChannels());
		return new QueuedAudioTrack(inf.getSampleRate(),
				inf.getChannels(), bufferBytes, listener);
	}

	private short[][] allocateBuffers(int numBuffers, Decoder.Info inf) {
		// Each buffer holds chunkMillis worth of samples; for example, 100 ms at 44100 Hz stereo
		// is 8820 shorts.
		int bufferFrames = AudioOutput.millisToFrames(chunkMillis,
				inf.getSampleRate(), inf.getChannels());
		short[][] buffers = new short[numBuffers][];
		for (int i = 0; i < buffers.length; ++i) {
			buffers[i] = new short[bufferFrames];
		}
		return buffers;
	}

	@Override
	protected void decode(InputStream inputStream, int bufferMillis)
			throws InterruptedException {
		
		// bytesPerFrame computes bufferMillis * chunkMillis / 8 here; for example, 64 and 100 give
		// 800.
		int readBufferSize = bytesPerFrame(bufferMillis, chunkMillis);
		ArrayBufferReader reader = new ArrayBufferReader(readBufferSize, inputStream);
		
		Thread readerThread = new Thread(reader);
		readerThread.start();

		output = null;
		Thread playerThread = null;
		long decodingTotalTime = 0;
		long totalSamples = 0;
		long sampleChannels = 0;

		try {
			
			 Decoder.Info inf = decoder.start(reader);
			
			sampleChannels = inf.getSampleRate() * inf.getChannels();

			if (inf.getChannels() > 2) {
				// 仅仅支持单通道和双通道
				throw new RuntimeException("Too many channels detected: " + inf.getChannels());
			}

			
			// Three buffers let the decoder fill one while one waits in the output's pending slot
			// and one is being written to the track. Because write blocks while the pending slot
			// is full, a buffer still in use is never overwritten.
			short[][] decodedBuffers = allocateBuffers(3,inf);
				
			short[] buffer = decodedBuffers[0];
			int nextBufferIndex = 0;
			
			output = createOutput(inf);
			playerThread = new Thread(output);
			playerThread.start();

			int samples;

			int nrFrames = 0;

			do {
				long startTime = System.currentTimeMillis();
				samples = decoder.decode(buffer, buffer.length).getRoundSamples();
				decodingTotalTime += System.currentTimeMillis() - startTime;

				totalSamples += samples;
				++nrFrames;
				if (samples == 0 || stopRequested)
					break;
				
				// A false result means the output was stopped.
				if (!output.write(buffer, samples)) {
					break;
				}
				if (stopRequested)
					break;
				
				buffer = decodedBuffers[(++nextBufferIndex) % decodedBuffers.length];
			} while (!stopRequested);

		} finally {

			if (output != null)
				output.stop();

			decoder.stop();
			reader.stop();
			stopRequested = false;

			int percent = 0;
			if (decodingTotalTime > 0)
				percent = (int) (((totalSamples * 1000 / decodingTotalTime - sampleChannels) * 100) / sampleChannels);

			if (playerThread != null)
				playerThread.join(); // join thread running output to synchronize before callback
			if (listener != null)
				listener.onProgress(percent);
		}
	}

}
