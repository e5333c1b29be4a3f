/*
 * Receives MediaStreamParser's assembled frames through onComplete and its outgoing chunk packets
 * through onPacket.
 */
package com.belnenex.emedia.server.utils;

import java.net.SocketAddress;

public interface StreamListener {
	public void onComplete(int packetId, int tid, ExpandableByteBuffer buffer, boolean valid, String host, long dataId);
	public void onPacket(byte[] packet, SocketAddress addr);
}
