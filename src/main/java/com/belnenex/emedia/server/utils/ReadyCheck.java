/*
 * Single callback that WifiStateReceiver calls once a connection attempt succeeds.
 */
package com.belnenex.emedia.server.utils;

public interface ReadyCheck {
	public boolean isReady();
}
