/*
 * Shows the long Wi-Fi-disconnected toast from the calling thread by preparing a Looper for it.
 * Looper.loop then blocks that thread until its looper is quit.
 */
package com.belnenex.emedia.server;

import android.os.Looper;
import android.widget.Toast;

class DisconnectedLongToast implements Runnable
{
	DisconnectedLongToast(CifsServer cifsServer)
	{
		this.server = cifsServer;
	}
	@Override
	public void run() {
        Looper.prepare();
		Toast.makeText(server, R.string.WiFidisconnected5, Toast.LENGTH_LONG).show();
        ToastLooper.quitAfterToast();
        Looper.loop();
		
	}
	
	final CifsServer server;
}
