/*
 * Serves one upgraded socket on an executor thread. For /chat URIs it broadcasts a greeting, then
 * reads frames, relays each text frame's unmasked payload to every client, and broadcasts a
 * goodbye on a close frame. send is synchronized so that broadcasts from several reader threads do
 * not interleave their frames on one stream. closed is volatile because close and the read loop
 * run on different threads.
 */
package com.belnenex.emedia.server.websocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class WebSocketConnection implements Runnable {

	public static int bufferSize = 1024 * 16;
	private Socket socket;
	private volatile boolean closed;
	private HttpRequest request;

	public WebSocketConnection(HttpRequest request, Socket s) {
		this.request = request;
		socket = s;
	}

	public void close() {
		closed = true;
		try {
			socket.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public synchronized void send(String content) throws IOException {
		if (closed)
			return;
		OutputStream os = socket.getOutputStream();
		os.write(WebSocketUtils.encodeFrame(content));
		os.flush();
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public void run() {
		try {
			if (request.getUri().startsWith("/chat")) {
				WebSocketManager.getInstance().broadcast("welcome");
			}
			InputStream is = socket.getInputStream();
			if (is == null)
				return;
			byte[] buffer = new byte[bufferSize];
			int len = 0;
			do {
				try {
					// Each read is parsed as one frame whose header starts at buffer[0].
					len = is.read(buffer, 0, bufferSize);
					// End of stream (-1) or an empty read ends the loop.
					if (len <= 0)
						break;
					// first header byte: FIN flag, RSV bits and opcode
					int firstByte = buffer[0] & 0xff;
					boolean fin = (firstByte & 0x80) > 0;
					int rsv = (firstByte & 0x70) >>> 4;
					byte opcode = (byte) (firstByte & 0x0f);
					if (request.getUri().startsWith("/chat")) {
						System.out.println(fin + " " + rsv + " " + opcode);
						if (opcode == 0x1) {
							String content = WebSocketUtils.unmaskText(buffer,
									len);
							System.out.println("tt:" + content);
							WebSocketManager.getInstance().broadcast(content);
						} else if (opcode == 0x8) {
							WebSocketManager.getInstance().broadcast("byebye");
							closed = true;
						}
					}
				} catch (SocketTimeoutException e) {
					// Timeouts and decoding errors are logged and reading continues; other
					// exceptions end the loop through the outer catch.
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} while (!closed);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closed = true;
			// Runs on every exit path, so the manager drops this connection.
			WebSocketManager.getInstance().removeClient(this);
		}

	}

}
