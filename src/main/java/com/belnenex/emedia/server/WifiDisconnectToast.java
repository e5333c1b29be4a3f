/*
 * Shows a short toast with the network's SSID formatted into the WiFidisconnected4 string.
 * Looper.prepare gives the running thread a message queue so the Toast can be created there, and
 * Looper.loop then keeps that thread processing it.
 */
package com.belnenex.emedia.server;

import android.net.wifi.WifiInfo;
import android.os.Looper;
import android.widget.Toast;

class WifiDisconnectToast implements Runnable{
    private final WifiInfo wifiInfo;

    final CifsServer server;

    WifiDisconnectToast(CifsServer server, WifiInfo wifiInfo) {
        this.server = server;
        this.wifiInfo = wifiInfo;
    }

    @Override
    public void run() {
        Looper.prepare();
        Toast.makeText(
                server,
                String.format(
                        server.getString(R.string.WiFidisconnected4),
                        wifiInfo.getSSID()),
                Toast.LENGTH_SHORT).show();
        ToastLooper.quitAfterToast();
        Looper.loop();
    }

}
