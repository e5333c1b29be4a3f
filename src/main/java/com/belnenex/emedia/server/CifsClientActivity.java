/*
 * Android screen that shows the device's Wi-Fi or hotspot details, a setup guide and connection
 * status, and starts the background servers and update checks. onCreate takes a wake lock,
 * registers a Wi-Fi/connectivity receiver, binds the views, fills them through refreshWifiInfo and
 * posts a delayed message to ClientHandler. When the device has an IP and is registered, it also
 * starts an app update check and an UpdateDataChecker thread. The update fields are shared with
 * fetchUpdateInfo and checkAndApplyUpdate, which only find a remote name to verify against after
 * fetchUpdateInfo has run. onResume installs a status listener on AppContext and onPause removes
 * it.
 */
package com.belnenex.emedia.server;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.belnenex.emedia.server.websocket.UpdateNotifier;
import com.belnenex.emedia.server.utils.Md5Util;
import com.belnenex.emedia.server.utils.WifiApManager;
import com.belnenex.registration.NetworkUtil;
import com.belnenex.registration.RegistrationActivity;
import com.belnenex.update.ServerConfig;
import com.belnenex.update.UpdateInfoParser;
import com.belnenex.update.UpdateManager;
import com.zalletia.belnenex.server.utils.RegistrationHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class CifsClientActivity extends Activity {

	private TextView titleView;
	private TextView wifiSsidView;
	private TextView wifiMacView;
	private ImageView wifiSignalView;

	private TextView helpStep1View;
	private TextView helpStep2View;
	private TextView helpStep3View;
	private Button finishButton;

	private PowerManager.WakeLock wakeLock;

	private ClientWifiReceiver wifiReceiver;

	/**
	 * Replaced with the hotspot SSID in onCreate, and again by refreshWifiInfo while a hotspot is
	 * on; used as the highlighted name in help step 3.
	 */
	private String deviceName = "Unknow";

	TextView connectStatusView;

	String ipAddress = "0.0.0.0";

	ImageView qrView;

	private String versionName;

	/**
	 * The host comes from the "emedia.update.host" system property, falling back to a built-in
	 * default, so both update URLs follow one setting.
	 */
	private String updateXmlUrl = "http://" + System.getProperty("emedia.update.host", "updates.example:8001") + "/app/update/update_data.xml";
	private String updateDataUrl = "http://" + System.getProperty("emedia.update.host", "updates.example:8001") + "/app/update/data.js";
	/**
	 * Stays 0 until fetchUpdateInfo parses a numeric "version"; remoteName stays null unless the
	 * parsed map has a "name" entry.
	 */
	int remoteVersion = 0;
	private String remoteName = null;
	private String dataFileName = "data";
	String updateXmlFile = "belnenex_update_data.xml";
	AppContext appContext;

	Handler handler = new ClientHandler(this);

	/**
	 * Each module of the encoded matrix becomes one opaque pixel, black when set and white when
	 * clear, written row by row; for a 100x100 matrix, module (x=3, y=2) lands at index 2*100+3 =
	 * 203 of the 10000-entry array.
	 */
	public static Bitmap encodeBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
		String encoding = detectCharset(contents);
		// Hints stay null for text where every char is at most 0xFF, so the writer keeps its
		// default charset; only wider text forces UTF-8.
		Hashtable hints = null;
		if (encoding != null) {
			hints = new Hashtable(2);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}

		MultiFormatWriter writer = new MultiFormatWriter();
		BitMatrix bitMatrix = writer.encode(contents, format, width, height, hints);
		int matrixWidth = bitMatrix.getWidth();
		int matrixHeight = bitMatrix.getHeight();
		int[] pixels = new int[matrixWidth * matrixHeight];

		for (int y = 0; y < matrixHeight; y++) {
			int offset = y * matrixWidth;
			for (int x = 0; x < matrixWidth; x++) {
				pixels[offset + x] = (bitMatrix.get(x, y) ? 0xff000000 : 0xffffffff);
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);

		return bitmap;
	}

	/**
	 * Returns "UTF-8" at the first char above 0xFF, e.g. any CJK character, and null for empty or
	 * all-Latin-1 input.
	 */
	private static String detectCharset(CharSequence latin) {
		for (int i = 0; i < latin.length(); i++) {
			if (latin.charAt(i) > 0xFF) {
				return "UTF-8";
			}
		}
		return null;
	}

	/**
	 * Has two paths: while the hotspot is enabling or enabled it shows the hotspot SSID at full
	 * signal and returns early; otherwise it shows the joined network's SSID, link speed, MAC and
	 * signal bars.
	 */
	final void refreshWifiInfo() {
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		if (wifiManager.getWifiApState() == WifiManager.WIFI_AP_STATE_ENABLING || wifiManager.getWifiApState() == WifiManager.WIFI_AP_STATE_ENABLED) {
			wifiSignalView.setImageResource(R.drawable.ic_wifi_signal_4);
			deviceName = WifiApManager.getSsid(this);
			wifiSsidView.setText(deviceName);
			String[] ipmac = NetworkUtil.getLocalIpAndMac(this);
			// An all-zero MAC counts as "no MAC": the MAC label is blanked, but help step 2 gets
			// the same download text either way.
			if (ipmac[1].equals("00:00:00:00:00:00")) {
				wifiMacView.setText("");
				String macTxt = "www.download.example/apps/windows-ios-andoid";
				helpStep2View.setText(Html.fromHtml(String.format(getString(R.string.help_step2),
						"<font color=\"#EBFB39\">" + macTxt + "</font>")));
			} else {
				wifiMacView.setText("MAC: " + ipmac[1]);
				helpStep2View.setText(Html.fromHtml(String.format(getString(R.string.help_step2),
						"<font color=\"#EBFB39\">" + "www.download.example/apps/windows-ios-andoid" + "</font>")));
			}
			helpStep1View.setText(Html.fromHtml(String.format(getString(R.string.help_step1),
					"<font color=\"#EBFB39\">" + deviceName + "</font>")));
			helpStep3View.setText(Html.fromHtml(String.format(getString(R.string.help_step3),
					"<font color=\"#EBFB39\">" + deviceName + "</font>")));

			return;
		}
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String mac = NetworkUtil.getLocalIpAndMac(this)[1];
		if (mac.equals("00:00:00:00:00:00")) {
			mac = "";
		}
		String ssid = wifiInfo.getSSID();
		if (null != ssid) {
			// Android reports SSIDs in quotes, so "\"Home\"" becomes "Home"; an unquoted SSID is
			// left as is.
			if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
				ssid = ssid.replace("\"", "");
			}
			// A link speed of zero or below is shown as 0Mbps.
			wifiSsidView.setText(ssid + " " + (wifiInfo.getLinkSpeed() > 0 ? wifiInfo.getLinkSpeed() : 0) + "Mbps");
			if (null != wifiInfo.getMacAddress()) {
				wifiMacView.setText("MAC: " + wifiInfo.getMacAddress().toUpperCase());
			} else {
				wifiMacView.setText("");
			}

			int drawable;
			// Buckets RSSI into levels 0..4. Level 0 also clears the SSID and MAC text, so a
			// nearly lost link looks like no connection.
			switch (WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5)) {
			case 0:
				drawable = R.drawable.ic_wifi_signal_none;
				wifiSsidView.setText("");
				wifiMacView.setText("");
				break;
			case 1:
				drawable = R.drawable.ic_wifi_signal_1;
				break;
			case 2:
				drawable = R.drawable.ic_wifi_signal_2;
				break;
			case 3:
				drawable = R.drawable.ic_wifi_signal_3;
				break;
			case 4:
				drawable = R.drawable.ic_wifi_signal_4;
				break;
			default:
				drawable = R.drawable.ic_wifi_signal_1;
				break;
			}
			wifiSignalView.setImageResource(drawable);
		} else {
			wifiSsidView.setText("");
			wifiMacView.setText("");
			wifiSignalView.setImageResource(R.drawable.ic_wifi_signal_none);
		}
		helpStep1View.setText(Html
				.fromHtml(String.format(getString(R.string.help_step1), "<font color=\"#EBFB39\">" + ssid + "</font>")));
		// Help step 2 shows the download text only when a nonzero MAC was read; mac was cleared to
		// "" above for an all-zero MAC.
		String macTxt = TextUtils.isEmpty(mac) ? "" : "www.download.example/apps/windows-ios-andoid";
		helpStep2View.setText(Html
				.fromHtml(String.format(getString(R.string.help_step2), "<font color=\"#EBFB39\">" + macTxt + "</font>")));
		helpStep3View
				.setText(Html.fromHtml(String.format(getString(R.string.help_step3), "<font color=\"#EBFB39\">" + deviceName + "</font>")));
	}

	/**
	 * Fails silently. If the connection cannot be opened, nothing is touched. If the copy fails
	 * part way, the partial file is deleted, so only a fully copied download stays under fileName
	 * in private app storage.
	 */
	private void downloadToFile(String url, String fileName) {
		InputStream is = null;
		try {
			URL fileUrl = new URL(url);
			HttpURLConnection httpConn = (HttpURLConnection) fileUrl.openConnection();
			is = httpConn.getInputStream();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}

		FileOutputStream fout = null;
		try {
			// Any old copy is removed before the new one is written; a missing file is not an
			// error here.
			deleteFile(fileName);
		} catch (Exception e) {
		}
		try {
			fout = openFileOutput(fileName, Context.MODE_PRIVATE);
			byte[] data = new byte[4096];
			while (true) {
				int size = is.read(data);
				if (size == -1)
					break;
				fout.write(data, 0, size);
			}

			fout.flush();
		} catch (Exception e) {
			e.printStackTrace();
			deleteFile(fileName);
		} finally {
			try {
				if (fout != null)
					fout.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null instead of throwing when encoding fails, so callers must handle a null bitmap.
	 */
	public static Bitmap createQrBitmap(String content) {
		Bitmap bitmap = null;
		try {
			bitmap = encodeBitmap(content, BarcodeFormat.QR_CODE, 100, 100);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Status 0 means registered. Any other status opens RegistrationActivity on top of a cleared
	 * stack and returns false, so onCreate skips the update checks.
	 */
	private boolean checkRegistered() {
		int result = RegistrationHelper.checkStatus(this);
		if (result != 0) {
			Intent intent = new Intent(this, RegistrationActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return (result == 0);
	}

	private void showAboutDialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		// Not cancelable, so only the OK button, handled by CancelDialogListener, closes it.
		builder.setIcon(R.drawable.icon).setTitle("About")
				.setMessage(getString(R.string.app_name) + "  " + versionName)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,new CancelDialogListener(this));

		builder.create().show();
	}

	/**
	 * On lookup failure versionName keeps its previous value, null on first use, which the about
	 * dialog then prints.
	 */
	private void loadAppVersion() {
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false only when the connection fails. A parse failure or a missing or non-numeric
	 * "version" still returns true, leaving remoteName and remoteVersion at their old values.
	 */
	final boolean fetchUpdateInfo() {
		InputStream xml = null;
		try {
			URL url = new URL(updateXmlUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			xml = conn.getInputStream();
		} catch (IOException e) {
			return false;
		}

		HashMap<String, String> updateInfoMap = null;

		UpdateInfoParser parser = new UpdateInfoParser();
		try {
			updateInfoMap = parser.parse(xml);
			xml.close();
		} catch (Exception e) {
			try {
				xml.close();
			} catch (Exception ex) {
			}
		}

		if (updateInfoMap != null) {
			try {
				remoteName = updateInfoMap.get("name");
				remoteVersion = Integer.valueOf(updateInfoMap.get("version"));
			} catch (Exception e) {
			}
		}

		return true;
	}

	/**
	 * Makes up to three attempts. Each downloads the data file and checks its MD5 against
	 * remoteName. A mismatch deletes the file and tries again. A match downloads the XML next to
	 * it and notifies UpdateNotifier if an instance exists. A null remoteName stops after the
	 * first download without a check.
	 */
	final void checkAndApplyUpdate() {
		for (int i = 0; i < 3; i++) {
			downloadToFile(updateDataUrl, dataFileName);
			if (remoteName == null) {
				break;
			}

			if (!Md5Util.checkMd5(remoteName, dataFileName, this)) {
				deleteFile(dataFileName);
				continue;
			}

			downloadToFile(updateXmlUrl, updateXmlFile);
			if (UpdateNotifier.instance != null) {
				UpdateNotifier.instance.notifyUpdate();
			}
			break;
		}
	}

	/**
	 * Returns -1 when the file does not exist, 0 when it cannot be parsed or has no numeric
	 * "version", and otherwise the parsed version.
	 */
	public int readLocalVersion(Activity activity, String fileName) {
		try {
			InputStream is = activity.openFileInput(fileName);
			HashMap<String, String> updateInfoMap = null;

			UpdateInfoParser parser = new UpdateInfoParser();
			try {
				updateInfoMap = parser.parse(is);
				is.close();
			} catch (Exception e) {
				try {
					is.close();
				} catch (Exception ex) {
				}
			}

			try {
				return updateInfoMap != null ? Integer.valueOf(updateInfoMap.get("version")) : 0;
			} catch (Exception e) {
			}

		} catch (FileNotFoundException e) {
			return -1;
		}

		return 0;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (AppContext) getApplication();
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// The screen is kept on, dimmed, for as long as this activity lives; onDestroy releases
		// the lock.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "wifi netfs");
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}

		wifiReceiver = new ClientWifiReceiver(this);
		IntentFilter filter = new IntentFilter();
		// Hotspot state changes are matched by their raw action string; together with RSSI and
		// connectivity changes these go to ClientWifiReceiver.
		filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(wifiReceiver, filter);

		setContentView(R.layout.main);

		titleView = (TextView) findViewById(R.id.belnenex);
		qrView = (ImageView) findViewById(R.id.qr_view);
		wifiSsidView = (TextView) findViewById(R.id.wifi_ssid);
		wifiMacView = (TextView) findViewById(R.id.wifi_mac);
		wifiSignalView = (ImageView) findViewById(R.id.wifi_signal);
		connectStatusView = (TextView) findViewById(R.id.connect_staus);
		helpStep1View = (TextView) findViewById(R.id.help_step1);
		helpStep2View = (TextView) findViewById(R.id.help_step2);
		helpStep3View = (TextView) findViewById(R.id.help_step3);
		finishButton = (Button) findViewById(R.id.finish);
		finishButton.setOnClickListener(new CloseClickListener(this));

		// Shows "connected" if CifsServer already has sessions when the screen opens, and
		// "waiting" otherwise.
		if (CifsServer.sessions.isEmpty()) {
			connectStatusView.setText(R.string.staus_waiting);
		} else {
			connectStatusView.setText(R.string.staus_connected);
		}

		deviceName = WifiApManager.getSsid(this);

		ipAddress = NetworkUtil.getLocalIpAndMac(this)[0];

		// Must run after the views are bound above, since it writes into them.
		refreshWifiInfo();
		handler.sendEmptyMessageDelayed(0, 500);

		if (!ipAddress.equals("0.0.0.0")) {
			if (checkRegistered()) {
				// If the system settings file exists, its configured address is used for the app
				// update check; otherwise a URL on the update host is. An empty configured value
				// skips the app update and the data update thread.
				File configFile = new File("/system/ecloud/eeshare_settings.xml");
				boolean isCore = configFile.exists();
				String url = isCore ? ServerConfig.getInstance("/system/ecloud/eeshare_settings.xml").getBelnenex()
						: "http://" + System.getProperty("emedia.update.host", "updates.example:8001") + "/app/update/tv_update_emedia_cvt.xml";
				if (!TextUtils.isEmpty(url)) {
					UpdateManager updater = new UpdateManager(this, url, "com.belnenex.emedia.server");
					updater.checkInBackground();

					new Thread(new UpdateDataChecker(this)).start();
				}
			}
		}

		if (!ipAddress.equals("0.0.0.0") && !isServiceRunning("com.belnenex.emedia.server.AppDownloadServer")) {
			Intent appDownloadIntent = new Intent(this, AppDownloadServer.class);
			startService(appDownloadIntent);
		}

		// Registration sync runs whatever the network state; the MAC is saved only when the sync
		// returns 0.
		int status = RegistrationHelper.syncRegistration(RegistrationHelper.getSeries(this));
		if (status == 0) {
			RegistrationHelper.saveMac(this, RegistrationHelper.getMacAddress());
		}

		
		// Started only when not already listed as running, so reopening the screen does not issue
		// a second start.
		if (!isServiceRunning("com.belnenex.emedia.server.CifsServer")) {
			Intent startServiceIntent = new Intent(this, CifsServer.class);
			startService(startServiceIntent);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Looks at no more than 30 running services and compares full class names exactly, so a
	 * service outside those 30 is reported as not running.
	 */
	public boolean isServiceRunning(String className) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(30);
		if (serviceList != null && serviceList.size() > 0) {
			int size = serviceList.size();
			for (int i = 0; i < size; i++) {
				ActivityManager.RunningServiceInfo service = serviceList.get(i);
				String serviceClassName = service.service.getClassName();
				if (serviceClassName.equals(className)) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	protected void onDestroy() {
		// Both steps swallow exceptions, so a lock that was never acquired or a receiver already
		// unregistered cannot stop super.onDestroy.
		try {
			wakeLock.release();
		} catch (Exception e) {
		}
		try {
			if (wifiReceiver != null)
				unregisterReceiver(wifiReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.aboutcontrol:
			loadAppVersion();
			showAboutDialog();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void onPause() {
		// Clearing the listener here pairs with onResume, so the app context never holds a
		// listener for a paused screen.
		appContext.setConnection(null);
		super.onPause();
	}

	protected void onResume() {
		// Each resume installs a fresh listener and posts another delayed handler message, and
		// restarts the download server if it stopped while the screen was away.
		appContext.setConnection(new ClientStatusListener(this));
		String ip = NetworkUtil.getLocalIpAndMac(this)[0];
		if (!ip.equals("0.0.0.0") && !isServiceRunning("com.belnenex.emedia.server.AppDownloadServer")) {
			Intent appDownloadIntent = new Intent(this, AppDownloadServer.class);
			startService(appDownloadIntent);
		}
		handler.sendEmptyMessageDelayed(0, 500);
		super.onResume();
	}
}
