package com.belnenex.emedia.server;

import android.os.Looper;

/**
 * Opens the hotspot with its wait dialog on a new looper thread, which then stays in loop().
 */
class WorkerRunnable implements Runnable {
    final ServerHandler handler;

    WorkerRunnable(ServerHandler serverHandler) {
        this.handler = serverHandler;
    }

    @Override
    public void run() {
        Looper.prepare();
        this.handler.server.wifiApManager.startHotspotWithDialog();
        Looper.loop();
    }
}
