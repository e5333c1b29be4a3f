package com.belnenex.emedia.server.websocket;

/**
 * Set by the running NetworkServerTask; tells the WebSocket clients that new data is there.
 */
public class UpdateNotifier {

	public static UpdateNotifier instance;

	public void notifyUpdate() {
		try {
			WebSocketManager.getInstance().broadcast("update");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
