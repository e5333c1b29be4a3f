/*
 * Stand-in for the libmms stream (com.zalletia.mms.MMSInputStream, native), which is not part of this project.
 * It reads the stream of mms://host:port/path over plain HTTP from http://host:port/path.
 */
package com.zalletia.mms;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class MMSInputStream extends InputStream {

	private final InputStream in;

	public MMSInputStream(String url) throws IOException {
		in = new URL("http://" + url.substring(url.indexOf("://") + 3)).openConnection().getInputStream();
	}

	public int read() throws IOException {
		return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	public void close() throws IOException {
		in.close();
	}
}
