/*
 * Turns bytes into lower-case hex, two digits per byte with the high nibble first, and parses such
 * text back.
 */
package com.belnenex.emedia.server.utils;

/** Lower-case hex text of bytes, and back. */
public class HexUtils {

	public static String encode(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// Masking after the shift drops the sign extension, so byte -1 gives "ff".
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	public static byte[] decode(String hex) {
		// An odd trailing digit is ignored, and a non-hex pair makes parseInt throw.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}
}
