package com.belnenex.emedia.server;

import android.os.Looper;

import java.util.ArrayList;

/**
 * Shows the list on a fresh thread given its own Looper. loop() keeps the thread alive so handlers
 * and windows created by showList keep working.
 */
class PlaylistRunner implements Runnable {
    final ServerHandler handler;
    private final ArrayList list;
    private final boolean arg1Flag;
    private final boolean arg2Flag;

    PlaylistRunner(ServerHandler serverHandler, ArrayList arrayList, boolean enable, boolean stillShow) {
        this.handler = serverHandler;
        this.list = arrayList;
        this.arg1Flag = enable;
        this.arg2Flag = stillShow;
    }

    @Override
    public void run() {
        Looper.prepare();
        this.handler.server.wifiApManager.connect(this.list, this.arg1Flag, this.arg2Flag);
        Looper.loop();
    }
}
