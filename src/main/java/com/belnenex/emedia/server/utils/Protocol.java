/*
 * Marker that feed finds before each stream frame's 4-byte length.
 */
package com.belnenex.emedia.server.utils;

public class Protocol {
	public static final byte[] MAGIC = new byte[] { (byte) 0x45, (byte) 0x50, (byte) 0x49, (byte) 0x43 };
}
