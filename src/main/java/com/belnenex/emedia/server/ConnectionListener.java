package com.belnenex.emedia.server;

/**
 * Notified with the client's key both when it connects and when it disconnects.
 */
public interface ConnectionListener {
    void onConnected(String key);

    void onDisconnected(String key);
}
