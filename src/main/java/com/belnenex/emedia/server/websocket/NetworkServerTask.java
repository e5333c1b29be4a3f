/*
 * Serves HTTP from one accept loop, and each accepted socket is handled on the executor. A
 * WebSocket upgrade gets the handshake and is handed to WebSocketManager; any other request gets a
 * file from the app's files folder or a 404, and then its socket is closed. run publishes
 * UpdateNotifier.instance while it loops. stop closes the server socket, waits briefly for run to
 * end, then closes the WebSocket clients and clears the notifier.
 */
package com.belnenex.emedia.server.websocket;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The app-download HTTP server (port 80, the next free port if taken). WebSocket upgrades get the
 * handshake and join WebSocketManager; other GETs serve the files of the app's files folder by
 * name, 404 otherwise.
 */
public class NetworkServerTask implements Runnable {

	public int port = 80;
	private Context context;
	private ExecutorService executor;
	private ServerSocket serverSocket;
	private volatile boolean stopped;
	private final CountDownLatch ended = new CountDownLatch(1);

	public NetworkServerTask(Context context, ExecutorService executor) {
		this.context = context;
		this.executor = executor;
		// The constructor binds the socket, trying 80, then 81 and so on until a bind succeeds;
		// port then holds the bound number.
		while (serverSocket == null) {
			try {
				serverSocket = new ServerSocket(port);
			} catch (IOException e) {
				port++;
			}
		}
	}

	public void stop() {
		// This is set before the close, so the accept failure that the close causes is treated as
		// a stop and is not printed.
		stopped = true;
		try {
			serverSocket.close();
			// the port is free only once run() has left accept(), so a new task can take it again
			ended.await(1, TimeUnit.SECONDS);
		} catch (Exception e) {
		}
		WebSocketManager.getInstance().closeAll();
		UpdateNotifier.instance = null;
	}

	@Override
	public void run() {
		UpdateNotifier.instance = new UpdateNotifier();
		while (!stopped) {
			try {
				// Each connection goes to the executor, so a slow client does not hold up the next
				// accept.
				final Socket socket = serverSocket.accept();
				executor.execute(new Runnable() {
					public void run() {
						handle(socket);
					}
				});
			} catch (Exception e) {
				if (!stopped) {
					e.printStackTrace();
				}
				// Any accept failure ends the loop, including the one caused by the close in stop.
				break;
			}
		}
		// Releases the wait in stop.
		ended.countDown();
	}

	private void handle(Socket socket) {
		try {
			HttpRequest request = new HttpRequest(socket.getInputStream());
			OutputStream os = socket.getOutputStream();
			if (WebSocketUtils.isWebSocketUpgrade(request)) {
				WebSocketUtils.buildHandshake(request).write(os);
				// From here the socket stays open and belongs to the WebSocket connection;
				// returning skips the close below.
				WebSocketManager.getInstance().addClient(new WebSocketConnection(request, socket));
				return;
			}
			// Only the last path segment names the file, so "/dl/app.apk?v=2" serves app.apk from
			// the files folder, and no subfolder can be reached.
			String name = request.getUri();
			if (name.indexOf('?') >= 0) {
				name = name.substring(0, name.indexOf('?'));
			}
			name = name.substring(name.lastIndexOf('/') + 1);
			File file = new File(context.getFilesDir(), name);
			HttpResponse response;
			// A bare "/" leaves an empty name, and that gets a 404, as does any method other than
			// GET.
			if ("GET".equals(request.getMethod()) && name.length() > 0 && file.isFile()) {
				response = new HttpResponse(200);
				response.setReason("OK");
				String type = URLConnection.guessContentTypeFromName(name);
				response.setContentType(type != null ? type : "application/octet-stream");
				response.setBody(readFile(file));
			} else {
				response = new HttpResponse(404);
				response.setReason("Not Found");
				response.setBody("Not Found".getBytes("UTF-8"));
			}
			// Every reply that is not a WebSocket handshake says close, which matches the socket
			// close that follows.
			response.addHeader("Connection", "close");
			response.write(os);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This is reached after a reply and also after any failure, such as a bad request line.
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	private static byte[] readFile(File file) throws IOException {
		// The whole file is read into memory; if it shrinks meanwhile, the loop stops early and
		// the rest of the array stays zero.
		byte[] data = new byte[(int) file.length()];
		InputStream in = new FileInputStream(file);
		try {
			for (int n = 0; n < data.length;) {
				int read = in.read(data, n, data.length - n);
				if (read < 0) {
					break;
				}
				n += read;
			}
		} finally {
			in.close();
		}
		return data;
	}
}
