package com.zalletia.mms;

class PlayTask2 implements Runnable {

	final AbstractPlayer player;
	private final String url;
	private final int intBufferMillis;

	PlayTask2(AbstractPlayer player, String url, int intBufferMillis) {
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
