/*
 * StreamListener for the server's stream parser. onComplete sends "next" to each non-loopback
 * sender, then hands a valid frame to the current session through a pooled FrameBuffer. When no
 * session exists yet, it starts ScreenCapPlayer once and spins for up to three seconds while it
 * waits for a session. onPacket relays raw packets through the shared static broadcast socket.
 */
package com.belnenex.emedia.server;

import android.content.Intent;

import com.belnenex.emedia.server.utils.ExpandableByteBuffer;
import com.belnenex.emedia.server.utils.FrameBuffer;
import com.belnenex.emedia.server.utils.StreamListener;
import com.zalletia.belnenex.server.utils.RegistrationHelper;

import java.net.DatagramPacket;
import java.net.SocketAddress;

class CifsPacketListener implements StreamListener {

	CifsPacketListener(CifsServer cifsServer) {
		this.server = cifsServer;
	}

	@Override
	public void onComplete(int packetId, int tid, ExpandableByteBuffer buffer, boolean valid, String host, long dataId) {
		
		// The "next" reply goes out for every completed stream, valid or not, except those from
		// loopback.
		if (!host.equalsIgnoreCase("127.0.0.1")) {
			server.taskManager.send(host, "next".getBytes());
		}
		// Returning after the hand-off means the launch block below runs only while no session
		// exists.
		if (valid && server.appContext.getSession() != null) {
			try {
				FrameBuffer frameBuffer = server.appContext.getCache().obtain();
				int size = buffer.size();

				// When the cache gives no buffer, the frame is dropped.
				if (frameBuffer != null) {
					
					frameBuffer.setKeyFrame(packetId >= 520515);
					frameBuffer.store(tid, buffer.getBuffer(), 0, size);
					server.appContext.getSession().onResult(frameBuffer);
				}
			
				return;
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		// The player is started at most once until screenCapLaunched is reset, which
		// DiscoveryReceiver does on each type-1 packet, and only for dataId values up to 30.
		if (valid && !server.screenCapLaunched && dataId <= 30 ) {

			Intent intent = new Intent(server, ScreenCapPlayer.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				if (RegistrationHelper.checkStatus(server) == 0) {
					server.startActivity(intent);
					long startTime = System.currentTimeMillis();
					// wait up to 3 seconds for the player to come up
					while (server.appContext.getSession() == null && System.currentTimeMillis() - startTime < 3000) {
						Thread.yield();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Set even when the start threw or the registration status was non-zero, so no further
			// attempt is made until the flag is reset.
			server.screenCapLaunched = true;
		}
	}
	

    @Override
    public void onPacket(byte[] recvBuffer, SocketAddress remoteAddress) {
    	try {
	// The length is always 1450, whatever the content; a shorter recvBuffer makes the constructor
	// throw, and that exception is caught below.
	DatagramPacket packet = new DatagramPacket(recvBuffer, 1450, remoteAddress);

		CifsServer.broadcastSocket.send(packet);

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
    }

	final CifsServer server;
}
