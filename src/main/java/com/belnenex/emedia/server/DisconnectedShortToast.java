/*
 * Shows the short Wi-Fi-disconnected toast from the calling thread using its own Looper.
 * Looper.loop blocks until that looper is quit.
 */
package com.belnenex.emedia.server;

import android.os.Looper;
import android.widget.Toast;

class DisconnectedShortToast implements Runnable
{
	DisconnectedShortToast(CifsServer cifsServer)
	{
		this.server = cifsServer;
	}

	@Override
	public void run() {
       Looper.prepare();
		Toast.makeText(server, R.string.WiFidisconnected3, Toast.LENGTH_SHORT).show();
       ToastLooper.quitAfterToast();
      Looper.loop();
	}
	final CifsServer server;
}
