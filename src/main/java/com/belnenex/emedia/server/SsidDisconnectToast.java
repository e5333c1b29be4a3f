/*
 * Shows a short toast with the SSID of the WifiInfo given at construction, formatted into the
 * disconnect string. The calling thread gets its own Looper, and Looper.loop blocks until that
 * looper is quit.
 */
package com.belnenex.emedia.server;

import android.net.wifi.WifiInfo;
import android.os.Looper;
import android.widget.Toast;

class SsidDisconnectToast implements Runnable
{
	SsidDisconnectToast(CifsServer cifsServer, WifiInfo wifiinfo)
	{
		this.server = cifsServer;
		wifiInfo = wifiinfo;
	}

	@Override
	public void run() {
        Looper.prepare();
		Toast.makeText(server, String.format (server.getString(R.string.WiFidisconnected4), wifiInfo.getSSID()), Toast.LENGTH_SHORT).show();
        ToastLooper.quitAfterToast();
        Looper.loop();
	}
	final CifsServer server;
	private final WifiInfo wifiInfo;
}
