/*
 * Updates the client activity's network info and connection status on the handler thread. Code 0
 * reads the local address and refreshes the Wi-Fi info and QR image. Code 2 sets the status label
 * from whether CifsServer has any sessions.
 */
package com.belnenex.emedia.server;

import android.os.Handler;
import android.os.Message;

import com.belnenex.registration.NetworkUtil;

class ClientHandler extends Handler {
    final CifsClientActivity activity;

    ClientHandler(CifsClientActivity clientActivity) {
        this.activity = clientActivity;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 0:
                String[] localIpAndMac = NetworkUtil.getLocalIpAndMac(this.activity);
                this.activity.ipAddress = localIpAndMac[0];
                if (this.activity.ipAddress.equals("0.0.0.0")) {
                    // An all-zero address means no network yet, so the check is retried every
                    // second until one appears, while this pass still refreshes the views.
                    sendEmptyMessageDelayed(0, 1000);
                }
                this.activity.refreshWifiInfo();
                this.activity.qrView.setImageBitmap(CifsClientActivity.createQrBitmap("www.vendor.example/downloads"));
                return;
            case 2:
                if (CifsServer.sessions.isEmpty()) {
                    this.activity.connectStatusView.setText(R.string.staus_waiting);
                    return;
                } else {
                    this.activity.connectStatusView.setText(R.string.staus_connected);
                    return;
                }
            default:
                return;
        }
    }
}
