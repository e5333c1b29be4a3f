package com.belnenex.emedia.server;

/**
 * Any path selected or cleared re-evaluates the connection status label via message 2.
 */
class ClientStatusListener implements PathCallback {
    final CifsClientActivity activity;

    ClientStatusListener(CifsClientActivity clientActivity) {
        this.activity = clientActivity;
    }

    @Override
    public void onPathSelected(String path) {
        this.activity.handler.sendEmptyMessage(2);
    }

    @Override
    public void onPathCleared(String path) {
        this.activity.handler.sendEmptyMessage(2);
    }
}
