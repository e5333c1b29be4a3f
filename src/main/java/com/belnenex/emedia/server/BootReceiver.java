/*
 * The registration step runs before the action check, so even broadcasts that start nothing update
 * the saved MAC when the sync returns 0. The start steps run in a fixed order: the folder is
 * emptied, then CifsServer is ensured, then the other apps are signalled.
 */
package com.belnenex.emedia.server;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalletia.belnenex.server.utils.RegistrationHelper;
import com.belnenex.emedia.server.utils.FileUtils;

import java.util.List;

/**
 * Runs the registration check on every broadcast. On boot or the BELNENEX_SERVER action, it also
 * clears /data/netfs/, starts CifsServer if needed, and signals two other apps.
 */
public class BootReceiver extends BroadcastReceiver {
	
	/**
	 * Each broadcast is explicit, naming the receiver class, and sits in its own try, so a failure
	 * of the first still lets the second be sent.
	 */
	private void startServers(Context context) {
		
		// 开机启动 EAirPlay
		try {
			 
			Intent mediaIntent = new Intent("com.zalletia.intent.EAIRPLAY_SERVER");
			mediaIntent.setClassName("com.zalletia.eairplay", 
												"com.zalletia.eairplay.BootReceiver");
			context.sendBroadcast(mediaIntent);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// EMedia 
		try {

			Intent mediaIntent = new Intent("com.zalletia.intent.START_DLNA");
			mediaIntent.setClassName("com.zalletia.emedia", 
								"com.zalletia.emedia.BootReceiver");
			context.sendBroadcast(mediaIntent);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same check as in AgencyActivity: an exact class-name match among at most 30 running
	 * services.
	 */
	public boolean isServiceRunning(Context context, String serviceClassName){
		final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(30);
		if (services == null || services.size() <= 0)
			return false;

		int size = services.size();
		for (int i = 0; i < size; i++) {
			if (services.get(i).service.getClassName().equals(serviceClassName))
				return true;
		}
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// A sync result of 0 triggers reading and saving the MAC; any other result leaves the
		// saved MAC unchanged.
		if(RegistrationHelper.syncRegistration(RegistrationHelper.getSeries(context)) == 0) {
			String mac = RegistrationHelper.getMacAddress();
			RegistrationHelper.saveMac(context, mac);
		}
		  String action  =  intent.getAction();
		  if(Intent.ACTION_BOOT_COMPLETED.equals(action)  || "com.zalletia.intent.BELNENEX_SERVER".equals(action)) { 
			  
			  System.out.println("Server started");
			  // The folder is removed before CifsServer is started.
			  FileUtils.deleteDirectory("/data/netfs/");
		  	// The lock is this receiver instance, so it only orders calls made on the same object.
		  	synchronized (this) {
				if (isServiceRunning(context, "com.belnenex.emedia.server.CifsServer") == false) {
					context.startService(new Intent(context, CifsServer.class));
				}
				
				startServers(context);
			}
		  }    
	}
}
