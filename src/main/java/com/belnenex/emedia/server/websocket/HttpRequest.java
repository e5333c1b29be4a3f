package com.belnenex.emedia.server.websocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * One HTTP request read from a socket: request line, headers (names kept case-insensitive) and the
 * body. It reads no byte past the request, so a WebSocket connection can go on with the stream.
 */
public class HttpRequest {

	private String method;
	private String uri;
	private HashMap headers = new HashMap();
	private byte[] body = new byte[0];

	public HttpRequest(InputStream in) throws IOException {
		String line = readLine(in);
		if (line == null) {
			throw new IOException("no request");
		}
		String[] parts = line.split(" ");
		if (parts.length < 2) {
			throw new IOException("bad request line: " + line);
		}
		method = parts[0];
		uri = parts[1];
		while ((line = readLine(in)) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		// the old Key1/Key2 handshake sends 8 bytes after the headers without a Content-Length
		int length = hasHeader("Content-Length") ? Integer.parseInt(getHeader("Content-Length"))
				: (hasHeader("Sec-WebSocket-Key1") ? 8 : 0);
		body = new byte[length];
		for (int n = 0; n < length;) {
			int read = in.read(body, n, length - n);
			if (read < 0) {
				throw new IOException("body ended early");
			}
			n += read;
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		if (c == -1 && line.size() == 0) {
			return null;
		}
		return line.toString("ISO-8859-1");
	}

	public String getMethod() {
		return method;
	}

	public String getUri() {
		return uri;
	}

	public String getHeader(String name) {
		return (String) headers.get(name.toLowerCase());
	}

	public boolean hasHeader(String name) {
		return headers.containsKey(name.toLowerCase());
	}

	public byte[] getBody() {
		return body;
	}
}
