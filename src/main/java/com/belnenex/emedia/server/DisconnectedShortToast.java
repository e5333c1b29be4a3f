package com.belnenex.emedia.server;

import android.os.Handler;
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
       // The toast shows and hides through this looper: it ends once a toast queued behind another has had its time.
       new Handler().postDelayed(new Runnable() {
           @Override
           public void run() {
               Looper.myLooper().quit();
           }
       }, 7000);
      Looper.loop();
	}
	final CifsServer server;
}
