package com.belnenex.emedia.server;

import android.os.Looper;

import java.util.ArrayList;

/**
 * Joins a Wi-Fi network on a fresh thread given its own Looper. loop() keeps the thread alive so handlers
 * and the wait dialog created by connect keep working.
 */
class PlaylistRunner implements Runnable {
    final ServerHandler handler;
    private final ArrayList list;
    private final boolean open;
    private final boolean wep;

    PlaylistRunner(ServerHandler serverHandler, ArrayList arrayList, boolean open, boolean wep) {
        this.handler = serverHandler;
        this.list = arrayList;
        this.open = open;
        this.wep = wep;
    }

    @Override
    public void run() {
        Looper.prepare();
        this.handler.server.wifiApManager.connect(this.list, this.open, this.wep);
        Looper.loop();
    }
}
