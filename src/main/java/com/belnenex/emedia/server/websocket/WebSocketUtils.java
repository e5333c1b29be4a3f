package com.belnenex.emedia.server.websocket;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WebSocketUtils {

	/**
	 * Unmasks a client text frame in place (mask key in bytes 2-5 and payload
	 * from byte 6, or 4-7 and from byte 8 after a 16-bit length) and decodes
	 * the payload.
	 * 
	 * @param bytes
	 * @param len
	 * @throws UnsupportedEncodingException
	 */
	public static String unmaskText(byte[] bytes, int len)
			throws UnsupportedEncodingException {
		int mask = (bytes[1] & 0x7f) == 126 ? 4 : 2;
		for (int i = mask + 4; i <= len - 1; i++) {
			int j = mask + (i - mask) % 4;
			bytes[i] = (byte) (bytes[i] ^ bytes[j]);
		}
		return new String(bytes, mask + 4, len - mask - 4, "UTF-8");
	}

	private static void writeInt(byte[] arr, int offset, int i) {
		arr[offset++] = (byte) ((i >> 24) & 0xFF);
		arr[offset++] = (byte) ((i >> 16) & 0xFF);
		arr[offset++] = (byte) ((i >> 8) & 0xFF);
		arr[offset++] = (byte) (i & 0xFF);
	}

	private static void writeLong(byte[] arr, int offset, long i) {
		arr[offset++] = (byte) ((i >> 56) & 0xFF);
		arr[offset++] = (byte) ((i >> 48) & 0xFF);
		arr[offset++] = (byte) ((i >> 40) & 0xFF);
		arr[offset++] = (byte) ((i >> 32) & 0xFF);
		arr[offset++] = (byte) ((i >> 24) & 0xFF);
		arr[offset++] = (byte) ((i >> 16) & 0xFF);
		arr[offset++] = (byte) ((i >> 8) & 0xFF);
		arr[offset++] = (byte) (i & 0xFF);

	}

	public static boolean isWebSocketUpgrade(HttpRequest request) {
		return "Upgrade".equalsIgnoreCase(request.getHeader("Connection"))
				&& "websocket".equalsIgnoreCase(request.getHeader("Upgrade"));
	}

	/**
	 * Wraps the text in a single unmasked text frame.
	 * 
	 * @param content
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static byte[] encodeFrame(String content)
			throws UnsupportedEncodingException {
		byte[] messageBytes = content.getBytes("UTF-8");
		int extLen = messageBytes.length <= 125 ? 2 : (messageBytes.length > 65535 ? 10
				: (messageBytes.length > 125 ? 4 : 2));
		byte[] bytes = new byte[messageBytes.length + extLen];
		bytes[0] = (byte) (0x80 | 0x01);
		if (messageBytes.length <= 125) {
			bytes[1] = (byte) messageBytes.length;
		} else if (messageBytes.length > 65535) {
			bytes[1] = (byte) (127);
			writeLong(bytes, 2, messageBytes.length);
		} else if (messageBytes.length > 125) {
			bytes[1] = (byte) (126);
			bytes[2] = (byte) (messageBytes.length >> 8);
			bytes[3] = (byte) (messageBytes.length % 256);
		}
		for (int i = 0; i < messageBytes.length; i++) {
			bytes[i + extLen] = messageBytes[i];
		}
		return bytes;
	}

	/**
	 * Builds the 101 handshake response, supporting the Key1/Key2 handshake,
	 * the Sec-WebSocket-Accept handshake and the plain legacy one.
	 * 
	 * @param request
	 * @return
	 */
	public static HttpResponse buildHandshake(HttpRequest request) {
		boolean v13 = false;
		if (request.hasHeader("Sec-WebSocket-Version")) {
			int version = Integer.parseInt(request.getHeader("Sec-WebSocket-Version"));
			v13 = version >= 13;
		}
		if (!v13) {
			v13 = request.hasHeader("Sec-WebSocket-Origin")
					&& request.hasHeader("Sec-WebSocket-Key");
		}

		String status = v13 ? "Switching Protocols" : "Web Socket Protocol Handshake";
		HttpResponse response = new HttpResponse(101);
		response.setVersion("1.1");
		response.setReason(status);
		response.addHeader("Upgrade", request.getHeader("Upgrade"));
		response.addHeader("Connection", request.getHeader("Connection"));

		if (request.hasHeader("Sec-WebSocket-Key1")
				&& request.hasHeader("Sec-WebSocket-Key2")) {
			response.addHeader("Sec-WebSocket-Origin", request.getHeader("Origin"));
			response.addHeader("Sec-WebSocket-Location", buildLocation(request));
			String protocol = request.getHeader("Sec-WebSocket-Protocol");
			if (protocol != null) {
				response.addHeader("Sec-WebSocket-Protocol", protocol);
			}
			String key1 = request.getHeader("Sec-WebSocket-Key1");
			String key2 = request.getHeader("Sec-WebSocket-Key2");
			int part1 = (int) (Long.parseLong(extractDigits(key1)) / extractSpaces(
					key1).length());
			int part2 = (int) (Long.parseLong(extractDigits(key2)) / extractSpaces(
					key2).length());
			// then there's the last 8 bytes, transmitted at the end
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(
					request.getBody()));
			try {
				long key3 = in.readLong();
				byte[] input = new byte[16];
				writeInt(input, 0, part1);
				writeInt(input, 4, part2);
				writeLong(input, 8, key3);
				response.setBody(MessageDigest.getInstance("MD5").digest(input));
				response.setContentType("application/octet-stream");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (v13) {
				String protocol = request.getHeader("Sec-WebSocket-Protocol");
				if (protocol != null) {
					response.addHeader("Sec-WebSocket-Protocol", protocol);
				}
				String accept = computeAccept(request);

				response.addHeader("Sec-WebSocket-Accept", accept);
			} else {
				if (request.getHeader("Origin") != null) {
					response.addHeader("WebSocket-Origin", request.getHeader("Origin"));
				}
				String protocol = request.getHeader("WebSocket-Protocol");
				response.addHeader("WebSocket-Location", buildLocation(request));
				if (protocol != null) {
					response.addHeader("WebSocket-Protocol", protocol);
				}
			}

		}

		return response;
	}

	/**
	 * Extract all of the digit characters from the string.
	 * 
	 * @param key
	 *            a string representing a hash
	 * @return a string containing only the digit characters from the input
	 */
	private static String extractDigits(String key) {
		return key.replaceAll("\\D", "");
	}

	private static String buildLocation(HttpRequest request) {
		return "ws://" + request.getHeader("host") + request.getUri();
	}

	/**
	 * Extract all of the space characters from the string.
	 * 
	 * @param key
	 *            a string representing a hash
	 * @return a string containing only the space characters from the input
	 */
	private static String extractSpaces(String key) {
		return key.replaceAll("\\S", "");
	}

	/**
	 * @param request
	 *            request carrying Sec-WebSocket-Key
	 * @return the accept value, or the unhashed key on failure
	 */
	private static String computeAccept(HttpRequest request) {
		String clientKey = request.getHeader("Sec-WebSocket-Key");
		String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
		String key = clientKey + GUID;
		String acceptKey = key;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(key.getBytes("iso-8859-1"), 0, key.length());
			byte[] sha1Hash = md.digest();

			acceptKey = Base64.encodeToString(sha1Hash, Base64.NO_WRAP);

		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
		}
		return acceptKey;
	}

}
