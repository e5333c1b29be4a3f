/*
 * Receives raw PCM audio over UDP and plays it as it arrives. The constructor binds a datagram
 * socket. run, on its own thread, creates a streaming AudioTrack and loops receiving packets and
 * writing them to the track. The loop ends when stopAudio or release, called from another thread,
 * sets the volatile stopped flag.
 */
package com.belnenex.emedia.server;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class AudioStreamPlayer implements Runnable {

	private AudioTrack audioTrack;
	private DatagramSocket socket;
	private int port = 25123;
	private volatile boolean stopped = true;
	private int sampleRate = 11025;
	private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

	/**
	 * Binding starts at port 25123 and moves up by one after each failure, so getPort reports the
	 * port that was actually bound.
	 */
	public AudioStreamPlayer() {
		// try successive ports until one can be bound
		boolean created = false;
		while (!created) {
			try {
				socket = new DatagramSocket(port);
				created = true;
			} catch (SocketException e) {
				port++;
			}
		}

		try {
			socket.setReceiveBufferSize(4*1024);
			// With the 6500 ms timeout, a blocked receive ends with a timeout exception that the
			// loop catches, so stopped is checked at least that often.
			socket.setSoTimeout(6500);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	public int getPort() {
		return port;
	}

	public boolean isRunning() {
		return !stopped;
	}

	public void stopAudio() {
		stopped = true;
		try {
			if (audioTrack != null) {
				audioTrack.flush();
				audioTrack.stop();
				audioTrack.release();
				audioTrack = null;
			}
		} catch (Exception e) {
		}
	}

	public void release() {
		stopped = true;
		try {
			if (audioTrack != null) {
				audioTrack.flush();
				audioTrack.stop();
				audioTrack.release();
				audioTrack = null;
			}
		} catch (Exception e) {
		}
		if (socket != null) {
			socket.close();
			socket.disconnect();
		}
	}

	@Override
	public void run() {
		stopped = false;
		android.os.Process.setThreadPriority(
				android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		// There are 256 rotating 320-byte buffers. At 16-bit mono and 11025 Hz, one full buffer
		// holds 160 samples, about 14.5 ms of audio, and only packet.getLength() bytes of it are
		// written.
		byte[][] playerBuffer = new byte[256][320];

		int minFrameSize = AudioTrack.getMinBufferSize(sampleRate,
				channelConfig, audioFormat);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
				channelConfig, audioFormat, minFrameSize,
				AudioTrack.MODE_STREAM);

		try {
			audioTrack.play();
		} catch (Exception e) {
		}

		int idx = 0;
		while (!stopped) {
			try {
				byte[] receiverBuffer = playerBuffer[idx++ % playerBuffer.length];
				DatagramPacket packet = new DatagramPacket(receiverBuffer,
						receiverBuffer.length);
				socket.receive(packet);

				byte[] pcmBytes = packet.getData();
				audioTrack.write(pcmBytes, 0, packet.getLength());
				audioTrack.flush();
			} catch (Exception e) {
				// reopen the socket if it was closed while still running
				if (!stopped) {
					// If the socket reports that it is closed while playback is still running, it
					// is replaced with a new socket on the same port.
					if (e instanceof SocketException
							&& e.getMessage().contains("is closed")) {
						if (socket != null) {
							socket.disconnect();
							socket.close();
						}
						try {
							socket = new DatagramSocket(port);
						} catch (SocketException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		}
		stopped = true;
	}
}
