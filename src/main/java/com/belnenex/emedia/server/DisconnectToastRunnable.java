package com.belnenex.emedia.server;

import android.os.Looper;
import android.widget.Toast;

/**
 * Shows the Wi-Fi disconnected toast from a thread that needs its own Looper. The thread then
 * remains in loop() for the toast's time.
 */
class DisconnectToastRunnable implements Runnable {
    final CifsServer server;

    DisconnectToastRunnable(CifsServer cifsServer) {
        this.server = cifsServer;
    }

    @Override
    public void run() {
        Looper.prepare();
        Toast.makeText(this.server, R.string.WiFidisconnected3, Toast.LENGTH_SHORT).show();
        ToastLooper.quitAfterToast();
        Looper.loop();
    }
}
