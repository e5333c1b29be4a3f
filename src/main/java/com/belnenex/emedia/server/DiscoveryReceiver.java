/*
 * Receive loop on the shared broadcast socket that reads 1450-byte datagrams and dispatches on the
 * int at offset 0. Type 0 carries a text request that is answered with a colon-separated reply
 * listing the SSID and server ports. Type 1 goes to the stream parser, and type 26 keeps frame
 * capture running and sends back the latest captured frame. Any exception closes the socket and
 * ends the loop.
 */
package com.belnenex.emedia.server;

import com.belnenex.emedia.server.utils.MediaStreamParser;
import com.belnenex.emedia.server.utils.WifiApManager;

import java.net.DatagramPacket;

class DiscoveryReceiver extends ControllableRunnable {

    DiscoveryReceiver(CifsServer cifsServer) {
        server = cifsServer;
    }

    @Override
    public void run() {
    	// Message 1 is posted only when the previous run did not end through the loop exit below,
    	// which sets receiverStopped; the flag is then cleared for this run.
    	if (!server.receiverStopped) {
    		server.handler.sendEmptyMessageDelayed(1, 1000);
    	}
    	server.receiverStopped = false;
        byte recvBuffer[] = new byte[1450];
        while (!stopped) {

            try {

                DatagramPacket packet = new DatagramPacket(recvBuffer, recvBuffer.length);
                CifsServer.broadcastSocket.receive(packet);
                // Each received packet of any type starts the control socket while the server is
                // started and not destroyed.
                if (server.started && !server.destroyed) {
                  server.startControlSocket();
                }
                int m_type = MediaStreamParser.readInt(recvBuffer, 0);
                if (m_type == 0) {
                    // The text length is read at offset 12 and the text starts at offset 20.
                    // Lengths that would read past the 1450-byte buffer, anything over 1430, are
                    // skipped.
                    int length = MediaStreamParser.readInt(recvBuffer, 12);
                    if (length < 0 || length > recvBuffer.length - 20) {
                        continue;
                    }
                    // Decoded with the platform default charset.
                    String request = new String(recvBuffer, 20, length);
                    if (request.startsWith("FindECloudBox")) {
						if (server.started && !server.destroyed) {
                          server.startControlSocket();
                        }
						// A request containing at least one colon also starts the worker on the
						// executor if it exists and is not already running.
						if (request.split(":").length > 1) {
                            
	                        if (CifsServer.worker != null && !CifsServer.worker.isRunning()) {
	                            CifsServer.executor.execute(CifsServer.worker);
	                        }	
						}	
                        // Reply fields in order: SSID, control port, worker port, server port, the
                        // device flags after "sn=", then the number 5.
                        byte response[] = ("ECloudBox516:" + WifiApManager.getSsid(server) + ":" + server.controlPort +
                        		":" + CifsServer.worker.getPort() + ":" + server.serverPort + ":sn=" + CifsServer.deviceFlags
                        		+":" + 5 ).getBytes();
						DatagramPacket responsePacket = new DatagramPacket(response, response.length, packet.getSocketAddress());
					    CifsServer.broadcastSocket.send(responsePacket);
                    }
                    continue;
                } 
                
                if (m_type == 1) {
                    String client = packet.getAddress().getHostAddress();
                    // Clearing this lets CifsPacketListener start the player again for the new
                    // stream.
                    server.screenCapLaunched = false;
                    server.streamParser.handlePacket(client, recvBuffer);
                    continue;
                }

                if (m_type == 26)
                {
                	byte[] old;
                	// Message 10 is removed and reposted three seconds later on every type-26
                	// packet, so it fires only after these packets stop for three seconds.
                	server.handler.removeMessages(10);
                	synchronized (server.lock) {
                		// The buffer reference is read under the server lock. Nothing is sent
                		// until a first frame exists, but frameCount grows on every type-26
                		// packet.
                		old = server.buffer;
					}
                	if (!server.capturing) {
                		CifsServer.executor.execute(server.frameUpdater);
                		server.capturing = true;
                	}
                	server.handler.sendEmptyMessageDelayed(10, 3000);
                	if (old != null) {
                	server.streamParser.sendPackets(System.currentTimeMillis(), server.frameCount, 0,  recvBuffer, old, packet.getSocketAddress());
                	}
                	server.frameCount++;
                }
            } catch (Exception exception) {

                // Closing the static socket also affects its other users, such as
                // CifsPacketListener.onPacket.
                try {
                    CifsServer.broadcastSocket.disconnect();
                    CifsServer.broadcastSocket.close();
                    
                } catch (Exception exception1) {
                }
                break;
            }
        }
        server.receiverStopped = true;
        
    }
 
    final CifsServer server;

}
