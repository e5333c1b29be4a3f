/*
 * Opens the player's source, with the given buffer time, on whatever thread runs the task; any
 * exception goes to the player's listener if one is set, and is dropped otherwise.
 */
package com.zalletia.mms;

class PlayTask implements Runnable {

	final AbstractPlayer player;
	private final String url;
	private final int intBufferMillis;

	PlayTask(AbstractPlayer player, String url, int intBufferMillis) {
		this.player = player;
		this.url = url;
		this.intBufferMillis = intBufferMillis;
	}

	@Override
	public void run() {
		try {
			player.openSource(url, intBufferMillis);
		} catch (Exception e) {

			if (player.listener != null) {
				player.listener.onError(e);
			}
		}
	}
}
