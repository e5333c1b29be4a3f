package com.belnenex.emedia.server;

/**
 * Any client connected or disconnected re-evaluates the connection status label via message 2.
 */
class ClientStatusListener implements ConnectionListener {
    final CifsClientActivity activity;

    ClientStatusListener(CifsClientActivity clientActivity) {
        this.activity = clientActivity;
    }

    @Override
    public void onConnected(String key) {
        this.activity.handler.sendEmptyMessage(2);
    }

    @Override
    public void onDisconnected(String key) {
        this.activity.handler.sendEmptyMessage(2);
    }
}
