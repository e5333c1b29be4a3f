/*
 * Switches the device between running a Wi-Fi hotspot and joining a given network as a client.
 * connect turns the hotspot off, waits on a scan for the target's BSSID if none was given, builds
 * an open, WEP or passphrase configuration, registers stateReceiver and posts a WifiCheckTask on
 * the handler. Through the package-private fields, that task later either dismisses the progress
 * dialog once an IP address exists, or removes the network and brings the hotspot back. The
 * hotspot is toggled through VendorApi.call with the name setWifiApEnabled, using an SSID from
 * getSsid. init must run before the other instance methods, since it sets context, handler,
 * wifiManager and the filter.
 */
package com.belnenex.emedia.server.utils;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.belnenex.emedia.server.AppContext;
import com.belnenex.emedia.server.CifsServer;
import com.belnenex.emedia.server.R;
import com.belnenex.registration.NetworkUtil;
import com.belnenex.update.ServerConfig;

import java.util.ArrayList;
import java.util.List;

public class WifiApManager {

	/**
	 * Registered with filter at the end of connect; WifiCheckTask unregisters it when the
	 * connection times out.
	 */
	BroadcastReceiver stateReceiver;
	WifiConfiguration config;
	/**
	 * Set from addNetwork in the open-network branch of connect; WifiCheckTask removes this id on
	 * timeout.
	 */
	int networkId;
	WifiManager wifiManager;
	Context context;

	private ProgressDialog progressDialog = null;
	Handler handler;
	/**
	 * True from the end of connect until the timeout task gives up; the task acts only while it is
	 * true.
	 */
	boolean connecting;
	ReadyCheck listener;
	private IntentFilter filter;
	private String password = "";
	private WifiScanReceiver scanReceiver;
	private int attempts = 0;
	/**
	 * Chooses a 120 s connect timeout instead of 45 s.
	 */
	private boolean longTimeout = false;
	Runnable timeoutTask = new WifiCheckTask(this);
	
	public WifiApManager(Context c, Handler h) {
		stateReceiver = new WifiStateReceiver( this );
		
		init(c, h);
	}

	/**
	 * The system-alert window type lets the dialog be shown from a context that is not an
	 * Activity.
	 */
	private ProgressDialog createDialog(String indicator) {
		ProgressDialog dlg;
		dlg = new ProgressDialog(context);
		dlg.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dlg.setMessage(indicator);
		dlg.setIndeterminate(false);
		dlg.setCancelable(true);
		return dlg;
	}
	
	/**
	 * Builds the hotspot name from a prefix and the last six MAC characters. With MAC
	 * AA:BB:CC:DD:EE:FF and prefix AP- the colons are dropped and the result is AP-DDEEFF. A
	 * prefix containing * drops the MAC: Lobby* gives Lobby. A missing or all-zero MAC is replaced
	 * by the upper-cased ANDROID_ID.
	 */
	public synchronized static String getSsid(Context context) {
		String mac = NetworkUtil.getLocalIpAndMac(context)[1];
		if (mac == null || mac.equals("00:00:00:00:00:00")) {
			mac = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID).toUpperCase();
		} else {
			mac = mac.replace(":", "");
		}
		String apName = ServerConfig.getInstance("/system/ecloud/eeshare_settings.xml").getDevicePrefix();
		// With no configured prefix, the device model chooses between two built-in defaults.
		if (TextUtils.isEmpty(apName))
			if (android.os.Build.MODEL.contains("TVSC") || android.os.Build.MODEL.contains("Haier"))
				apName = "TVSC-";
			else
				apName ="Cast Hub-";
		String ssid;
		// Only an empty string satisfies both tests. The new random name replaces the apssid
		// preference whenever it differs, so each call here stores and returns a fresh name.
		if (TextUtils.isEmpty(mac) && mac.length() < 6) {
			// Rounding 1000 to 9999 keeps the suffix at four digits.
			long randomInt = Math.round(Math.random() * 8999 + 1000);
			ssid = apName + randomInt;
			SharedPreferences pr = context
					.getSharedPreferences("setting", Context.MODE_PRIVATE);
			if (!pr.getString("apssid", ssid).equalsIgnoreCase(ssid))
				pr.edit().putString("apssid", ssid).commit();

			ssid = pr.getString("apssid", ssid);
		} else {
			int len = mac.length();
			// Needs at least six characters; len is taken before trimming.
			mac = mac.trim().substring(len - 6);
			if (apName.indexOf("*") == -1)
				ssid = apName + mac;
			else
				ssid = apName.replace("*", "");
		}
		return ssid;
	}

	/**
	 * Keys of these hex lengths go into the configuration unquoted; connect quotes any other WEP
	 * password as text.
	 */
	private static boolean isWepKey(String key) {
		int len = key.length();
		if (len != 10 && len != 26 && len != 58)
			return false;

		return isHex(key);
	}

	/**
	 * An empty string passes, but isWepKey has already rejected it by length.
	 */
	private static boolean isHex(String key) {
		for (int i = key.length() - 1; i >= 0; --i) {
			int c = key.charAt(i);
			if ((c < '0' || c > '9') && (c < 'A' || c > 'F')
					&& (c < 'a' || c > 'f'))
				return false;
		}

		return true;
	}

	final boolean hasIpAddress() {
		String[] nets = NetworkUtil.getLocalIpAndMac(context);
		return !nets[0].equals("0.0.0.0");
	}

	final void dismissDialog() {
		if ( progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	public void showDialog() {
		if ( progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	public void init(Context c, Handler h) {
		context = c;
		progressDialog = createDialog(context.getResources().getString(
				R.string.pleasewaitWiFi));
		handler = h;
		connecting = false;
		wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
		}

		// Wi-Fi, supplicant, configured-network, connectivity and AP state broadcasts for
		// stateReceiver, which only connect registers.
		filter = new IntentFilter();
		filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.CONFIGURED_NETWORKS_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);
	}
	
	/**
	 * The hotspot must be off and client Wi-Fi on before adding the network. addNetwork's id is
	 * written back into conf, and enableNetwork with true disables the other networks so the
	 * device joins this one.
	 */
	public void connectWithConfig( WifiConfiguration conf ) {
		if ( conf != null ) {
			stopHotspot();
			conf.networkId = wifiManager.addNetwork(conf);
			wifiManager.enableNetwork(conf.networkId, true);	
		}
	}
	
	/**
	 * apnInfo must hold Strings: BSSID at 0, password at 1, SSID at 2. With an empty BSSID, this
	 * call blocks its thread for up to 30 s while scanning.
	 */
	public void connect( ArrayList apnInfo, 
						 boolean open,
						 boolean isWep ) {
		dismissDialog();
		// made on the looper thread that shows it, so a dismiss from another thread is posted here
		progressDialog = createDialog(context.getResources().getString(R.string.pleasewaitWiFi));
		showDialog();

		List<ScanResult> results;

		String bssid = (String) apnInfo.get(0);
		password = (String) apnInfo.get(1);
		String ssid = (String) apnInfo.get(2);
		String indicator;
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		// Below Jelly Bean, the SSID is shown in quotes.
		if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN )
			indicator = String.format(context.getString(R.string.pleasewaitWiFi),
								"\"" + ssid + "\"");
		else
			indicator = String.format(context.getString(R.string.pleasewaitWiFi),
					ssid);
		
		if ( progressDialog != null )
			progressDialog.setMessage(indicator);
		stopHotspot();
		if (TextUtils.isEmpty(bssid)) {
			scanReceiver = new WifiScanReceiver(this);
			context.registerReceiver(scanReceiver, new IntentFilter(
					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			wifiManager.startScan();
			results = wifiManager.getScanResults();

			// wait up to 30 seconds for the network to show up in the scan
			long startTime = System.currentTimeMillis();
			// Polls getScanResults every 200 ms. The first case-insensitive SSID match supplies
			// the BSSID and the scan's own SSID spelling.
			while (System.currentTimeMillis() - startTime < 30 * 1000) {

				if (results != null) {
					for (ScanResult s : results) {
						if (s.SSID.equalsIgnoreCase(ssid)) {
							bssid = s.BSSID;
							ssid = s.SSID;
							// This leaves only the for loop; the BSSID check below ends the while.
							break;
						}
					}
				}

				if (!TextUtils.isEmpty(bssid))
					break;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {

				}
				results = wifiManager.getScanResults();

			}
			((AppContext)((CifsServer)context).getApplication()).setList(results);
			context.unregisterReceiver(scanReceiver);
			// No match: the hotspot is restored and the method returns before registering the
			// receiver or posting a timeout.
			if (TextUtils.isEmpty(bssid)) {
				Toast.makeText(context,
						context.getResources().getString(
								R.string.WiFiconnecttimeout),
						Toast.LENGTH_SHORT).show();
				startHotspot();
				dismissDialog();
				return;
			}
		}
		if (open) {
			config = new WifiConfiguration();

			config.SSID = "\"" + ssid + "\"";
			config.BSSID = bssid;
			config.status = WifiConfiguration.Status.ENABLED;
			config.priority = 1;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			config.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			networkId = wifiManager.addNetwork(config);
			wifiManager.enableNetwork(networkId, true);
		} else {
			config = new WifiConfiguration();
			config.SSID = "\"" + ssid + "\"";
			config.BSSID = bssid;
			// Key slot 0 is the transmit key. Both WEP key sizes and both open and shared
			// authentication are allowed, so either kind of access point is accepted.
			if (isWep) {

				if (isWepKey(password)) {
					config.wepKeys[0] = password;
				} else {
					config.wepKeys[0] = "\"" + password + "\"";
				}
				config.wepTxKeyIndex = 0;

				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				config.allowedGroupCiphers
						.set(WifiConfiguration.GroupCipher.WEP104);
				config.allowedAuthAlgorithms
						.set(WifiConfiguration.AuthAlgorithm.OPEN);
				config.allowedAuthAlgorithms
						.set(WifiConfiguration.AuthAlgorithm.SHARED);

				config.priority = 1;
			} else {
				// A passphrase must be at least 8 characters. A shorter or null password stops
				// here, with no receiver or timeout set up.
				if(( password != null && password.length() < 8) || password == null ){
					Toast.makeText(context, context.getResources().getString(
							R.string.WiFidisconnected3), Toast.LENGTH_SHORT)
							.show();
					dismissDialog();
					return;
				}
				// Quoting marks the value as a passphrase rather than a raw hex key.
				config.preSharedKey = "\"" + password + "\"";
			}
			connectWithConfig( config );
		}

		// Registered only after a configuration was submitted, which pairs it with the timeout
		// task's unregister.
		context.registerReceiver(stateReceiver, filter);
		connecting = true;
		// Without a handler no timeout is posted, so WifiCheckTask never runs for this connect.
		if (handler != null) {
			if ( longTimeout )
				handler.postDelayed(timeoutTask, 120 * 1000);
			else
				handler.postDelayed(timeoutTask, 45 * 1000);
		}		
	}

	/**
	 * Posts an ApStateChecker 2 s later to check the hotspot after it starts.
	 */
	public void resetHotspot() {
		startHotspot();
		handler.postDelayed( new ApStateChecker(this), 2000 );
	}
	
	/**
	 * Client Wi-Fi is switched off first when it is enabled or enabling, then an open access point
	 * named by getSsid is requested.
	 */
	public void startHotspot() {
		int wifiState = wifiManager.getWifiState();
		if (wifiState == WifiManager.WIFI_STATE_ENABLING
				|| wifiState == WifiManager.WIFI_STATE_ENABLED)
			wifiManager.setWifiEnabled(false);

		WifiConfiguration netConfig = new WifiConfiguration();

		netConfig.SSID = getSsid(context);
		netConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		netConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		VendorApi.call(wifiManager, "setWifiApEnabled", netConfig, true);

	}
	
	/**
	 * The AP is turned off only when it is on or turning on, but client Wi-Fi is enabled in every
	 * case.
	 */
	public void stopHotspot() {
		int wifiState = wifiManager.getWifiApState();
		if (wifiState == WifiManager.WIFI_AP_STATE_ENABLED
				|| wifiState == WifiManager.WIFI_AP_STATE_ENABLING) {
			VendorApi.call(wifiManager, "setWifiApEnabled", null, false);
		}
		wifiManager.setWifiEnabled(true);
	}
	
	/**
	 * The dialog is handed to an ApStateDismissTask that runs 2 s later.
	 */
	public void startHotspotWithDialog() {
		startHotspot();
		ProgressDialog dialog = createDialog( context.getResources().getString(
				R.string.open_hotspot));
		dialog.show();
		handler.postDelayed( new ApStateDismissTask( this, dialog), 2000 );
	}
	

}
