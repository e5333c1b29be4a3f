/*
 * Percent-codes paths one segment at a time in UTF-8 and keeps the slashes; decodePath returns its
 * input unchanged if decoding fails.
 */
package com.belnenex.emedia.server.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * UTF-8 percent coding of paths, segment by segment; the slashes stay.
 */
public class UrlCodec {

	public static String decodePath(String path) {
		try {
			// URLDecoder reads + as a space, so escaping it first keeps a literal plus.
			return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return path;
		}
	}

	public static String encodePath(String path) {
		StringBuilder sb = new StringBuilder();
		String[] segments = path.split("/", -1);
		for (int i = 0; i < segments.length; i++) {
			if (i > 0) {
				sb.append('/');
			}
			try {
				// URLEncoder writes a space as +, so "a b" becomes "a%20b".
				sb.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
			} catch (Exception e) {
				sb.append(segments[i]);
			}
		}
		return sb.toString();
	}
}
