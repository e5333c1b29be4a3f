/*
 * Builds a help screen whose titles are filled with the device family name from a settings file
 * and, for the install step, the hotspot SSID in colored HTML. The install wording depends on
 * whether the Wi-Fi access point is on or starting. A network receiver is registered in onResume
 * and unregistered in onPause, so those two must stay paired. After each resume it posts message 1
 * to the handler and, once a non-zero local IP exists, makes sure AppDownloadServer is running. A
 * shared-preferences counter records how many times the screen has closed.
 */
package com.belnenex.emedia.server;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belnenex.emedia.server.utils.WifiApManager;
import com.belnenex.registration.NetworkUtil;
import com.belnenex.update.ServerConfig;

import java.util.List;

/**
 * Help screen that shows the device name, the hotspot SSID and the client address. It closes on
 * Home or the finish button, and it posts message 3 to ActivityHandler once, 15 minutes after
 * creation.
 */
public class AgencyActivity extends Activity implements View.OnClickListener , CompoundButton.OnCheckedChangeListener  {
	
	/**
	 * Set to 0 by initViews; nothing else here reads or changes it.
	 */
	private int pageIndex;
	private Button finishButton;
	TextView clientIpView;
	TextView httpTextView;
	WifiManager wifiManager;
	private AgencyNetworkReceiver networkReceiver;
	/**
	 * Comes from the "finish_counter" extra (1 when absent) and drops by one on every onPause.
	 */
	private int finishCounter;
	String deviceName;

	/**
	 * Receives message 1 on every resume, and again 100 ms after post-resume when an IP is
	 * present.
	 */
	Handler handler = new ActivityHandler(this);

	private void initViews() {

		this.pageIndex = 0;
		clientIpView = (TextView)findViewById(R.id.client_ip); 
		
		httpTextView = (TextView)findViewById(R.id.http_txt); 
		String help_title = String.format(getString(R.string.help_title), deviceName);
		((TextView)findViewById(R.id.help_title)).setText(help_title);

		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		String appinstall_title;
		// Both ENABLED and ENABLING pick the first install text, so a hotspot still starting up
		// counts as on; any other state uses app_install_title1.
		if (wifiManager.getWifiApState() == WifiManager.WIFI_AP_STATE_ENABLED
						|| wifiManager.getWifiApState() == WifiManager.WIFI_AP_STATE_ENABLING ) {
			
			// The SSID is wrapped in a font tag so Html.fromHtml below renders it in the given
			// color; the format string takes the device name on both sides of it.
			appinstall_title = String.format(getString(R.string.app_install_title), deviceName, "<font color=\"#DB881B\">" + WifiApManager.getSsid(this) + "</font>", deviceName);
		} else {
			appinstall_title = String.format(getString(R.string.app_install_title1), deviceName, "<font color=\"#DB881B\">" + WifiApManager.getSsid(this) + "</font>", deviceName);
		}
		((TextView)findViewById(R.id.app_install_title)).setText(Html.fromHtml(appinstall_title));

		((TextView)findViewById(R.id.app_start)).setText(Html.fromHtml(String.format(getString(R.string.app_start_title), deviceName)));

		finishButton = (Button)  findViewById(R.id.finish_btn);
		finishButton.setOnClickListener(this);
	}

	/**
	 * Scans at most 30 running services, since getRunningServices(30) caps the list, comparing
	 * full class names exactly; a null or empty list, or a match beyond the cap, gives false.
	 */
	public boolean isServiceRunning(String serviceClassName){
		final ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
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
	public boolean dispatchKeyEvent(KeyEvent event) {	
		boolean result = true;
		
		// Home is consumed on both down and up: the down event finishes the screen and the up
		// event returns true, so super.dispatchKeyEvent never sees either.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {  
			switch (event.getKeyCode()) {  
	        	case KeyEvent.KEYCODE_HOME:
	        		 finish();
	        		return result;
				default:
					break;
			}
		} else if (event.getAction() == KeyEvent.ACTION_UP) {  
			
			switch (event.getKeyCode()) {  
	        	case KeyEvent.KEYCODE_HOME:
	        		// avoid home is pressed
					return result;
					
				default:
					break;
			}
		} 
		
		result = super.dispatchKeyEvent(event);
		return result;
	}
	  
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The checkbox state is saved as show_help_flag with commit, which writes before
		// returning.
		getSharedPreferences("setting",MODE_PRIVATE).edit().putBoolean("show_help_flag",isChecked).commit();
		// Unchecking also resets to 0 the show_help close counter kept by onDestroy, so counting
		// restarts.
		if(!isChecked){
			SharedPreferences sharedPreferences = getSharedPreferences("setting",MODE_PRIVATE);  
			sharedPreferences.edit().putInt("show_help", 0).commit();
		}
	}

	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.finish_btn:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		Intent mIntent = getIntent();
		finishCounter = mIntent.getIntExtra("finish_counter", 1);
		
		ServerConfig config = ServerConfig.getInstance("/system/ecloud/eeshare_settings.xml");
		
		// A null or empty family name falls back to "BelneNex", which feeds every title on the
		// screen.
		deviceName = TextUtils.isEmpty(config.getDeviceFamilyName()) ? "BelneNex" : config.getDeviceFamilyName();
		setContentView(R.layout.win8_help_layout);

		// Created here but registered only in onResume, so it exists before the first
		// registration.
		networkReceiver = new AgencyNetworkReceiver(this);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
 		initViews();

		handler.sendEmptyMessageDelayed(3, 1000 * 60 * 15); // 15 minutes
	}

	@Override
	protected void onDestroy() {
		SharedPreferences sharedPreferences = getSharedPreferences("setting",MODE_PRIVATE);  
		// Counts every close: a stored 2 becomes 3; a missing key starts from 0, so the first
		// close stores 1.
		int show_help_count = sharedPreferences.getInt("show_help", 0) + 1;
		sharedPreferences.edit().putInt("show_help", show_help_count).commit();
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean result = true;

		// Home finishes the screen and returns true; every other key goes to the default handling.
		if (KeyEvent.KEYCODE_HOME == keyCode) {
			finish();
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes the registration from onResume; calling it without a matching registration throws
		// IllegalArgumentException.
		unregisterReceiver(networkReceiver);
		finishCounter--;
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		String ip = NetworkUtil.getLocalIpAndMac(this)[0];

		if (!ip.equals("0.0.0.0")) {
			// A second message 1, 100 ms later, follows the one already sent from onResume.
			handler.sendEmptyMessageDelayed(1, 100);
			
			// Starts the download server only when its class name is not among the running
			// services; startService on a running service delivers another start command, not a
			// second instance.
			if (isServiceRunning("com.belnenex.cvt.server.AppDownloadServer") == false) {
				startService(new Intent(this, AppDownloadServer.class));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Queued on every resume, whether or not a network broadcast ever arrives.
		handler.sendEmptyMessage(1);

		IntentFilter filter = new IntentFilter();
		// The receiver hears both general connectivity changes and Wi-Fi access point state
		// changes.
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);

		registerReceiver(networkReceiver, filter);
	}

}
