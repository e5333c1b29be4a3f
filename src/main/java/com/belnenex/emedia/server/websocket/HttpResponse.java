/*
 * Builds an HTTP response from a status, a reason, headers in the order added, and an optional
 * content type and body. write sends the head in one block and then the body, and flushes once at
 * the end.
 */
package com.belnenex.emedia.server.websocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * An HTTP response: status line, headers in the order added, optional body; writes itself to a
 * stream.
 */
public class HttpResponse {

	private int status;
	private String version = "1.1";
	private String reason = "";
	private ArrayList headers = new ArrayList();
	private String contentType;
	private byte[] body;

	public HttpResponse(int status) {
		this.status = status;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void addHeader(String name, String value) {
		headers.add(name + ": " + value);
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public void write(OutputStream os) throws IOException {
		StringBuilder head = new StringBuilder();
		// With the default empty reason the status line ends in a space, for example "HTTP/1.1 404
		// ".
		head.append("HTTP/").append(version).append(' ').append(status).append(' ').append(reason).append("\r\n");
		for (int i = 0; i < headers.size(); i++) {
			head.append(headers.get(i)).append("\r\n");
		}
		if (contentType != null) {
			head.append("Content-Type: ").append(contentType).append("\r\n");
		}
		// Content-Length is taken from the body, and a null body writes neither this header nor
		// any body bytes.
		if (body != null) {
			head.append("Content-Length: ").append(body.length).append("\r\n");
		}
		head.append("\r\n");
		// The head is encoded as ISO-8859-1, which gives one byte per character.
		os.write(head.toString().getBytes("ISO-8859-1"));
		if (body != null) {
			os.write(body);
		}
		os.flush();
	}
}
