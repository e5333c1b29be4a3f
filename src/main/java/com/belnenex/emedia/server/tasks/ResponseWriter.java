package com.belnenex.emedia.server.tasks;

import com.belnenex.emedia.server.CifsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

/**
 * Owns one control connection: runs its command handler on the executor and writes the replies.
 */
public class ResponseWriter {
	public final String clientKey;
	private final Socket socket;
	private OutputStream output;
	private volatile boolean closed;

	public ResponseWriter(String key, CifsServer server, ExecutorService executor, Socket socket) {
		this.clientKey = key;
		this.socket = socket;
		try {
			this.output = socket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		executor.execute(new ClientHandler(server, this, socket));
	}

	public synchronized void send(byte[] data) {
		if (closed || output == null) {
			return;
		}
		try {
			output.write(data);
			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Not synchronized: closing the socket wakes a send that is blocked on a client. */
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
