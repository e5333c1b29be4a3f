/*
 * Runs as a long-lived Android service that makes this device discoverable and controllable over
 * the local network. On creation it checks registration, computes the feature flags and binds a
 * UDP socket plus two TCP listening sockets, probing upward for free ports. It then runs the
 * accept tasks and a discovery receiver on a shared cached thread pool. Sockets, tasks, the pool
 * and the audio worker are static, so each new instance stops or closes what a previous one left
 * before replacing it. As the static commandListener it serves remote requests: joining Wi-Fi,
 * driving a video player, reporting volume and scan results as quoted strings, and injecting key
 * presses.
 */
package com.belnenex.emedia.server;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ServiceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.IWindowManager;

import com.zalletia.belnenex.server.utils.RegistrationHelper;
import com.belnenex.emedia.server.tasks.TaskManager;
import com.belnenex.emedia.server.utils.FileUtils;
import com.belnenex.emedia.server.utils.MediaStreamParser;
import com.belnenex.emedia.server.utils.ShellUtil;
import com.belnenex.emedia.server.utils.WifiApManager;
import com.belnenex.registration.NetworkUtil;
import com.belnenex.update.ServerConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CifsServer extends Service implements FileTransferCallback {

	public static final ConcurrentHashMap sessions = new ConcurrentHashMap();
	/**
	 * Handed to every client in onBind; it wraps this service so bound callers reach its methods.
	 */
	private ServerRegisterStub binder = new CifsServerListener(this);
	public PlayerController playerController;
	final FrameUpdater frameUpdater;
	public IRemotePlayer mediaManager;
	public ICopyCallback copyCallback;
	public ScreenCapPlayerCallback screenCapCallback;
	public int versionCode;
	public Handler handler;
	/**
	 * The task fields are static so a re-created service can stop the previous instance's tasks
	 * before starting its own.
	 */
	private static ControllableRunnable controlTask;
	static AudioStreamPlayer worker;
	static ControllableRunnable udpTask;
	/**
	 * Starting port only; startControlSocket raises it until a bind succeeds, and the broadcast
	 * packet advertises the final value.
	 */
	int controlPort;
	/**
	 * Starting port only; startServerSocket raises it until a bind succeeds, so the real port may
	 * be higher than 56789.
	 */
	int serverPort;
	private KeyEventSender keyEventSender;
	private static ControllableRunnable serverTask;
	public String volumeInfo;
	public static FileTransferCallback commandListener;
	volatile boolean started;
	boolean enabled;
	public AppContext appContext;
	int sequence;
	/**
	 * Kept when the app mode is neither the pro value nor a hex string; initFeatures otherwise
	 * overwrites it.
	 */
	public static String deviceFlags = "0x001f";
	/**
	 * Only a template until initFeatures replaces it with the full string that includes version,
	 * model and app name.
	 */
	public static String featuresInfo = "server_features:sn=%s v=";
	public static int welcomeTextSize;
	private WifiStateReceiver wifiReceiver;
	public static String wifiSummary;
	public static int wifiSignalIcon;
	volatile boolean running;
	InputStream inputStream;

	/**
	 * Built on the first sendBroadcastPacket call and then reused, so later sends carry the SSID
	 * and ports from that first call.
	 */
	private byte[] packetData;
	private InetAddress broadcastAddress;
	byte[] buffer;
	static ServerSocket serverSocket;
	MediaStreamParser streamParser;
	private StubReceiver backgroundReceiver;
	final Object lock = new Object();
	TaskManager taskManager;
	long frameCount;
	public static boolean proMode;
	WifiApManager wifiApManager;
	IWindowManager windowManager;
	static ExecutorService executor;
	volatile boolean capturing;
	static DatagramSocket broadcastSocket;
	volatile boolean destroyed;
	static ServerSocket controlSocket;
	volatile boolean paused;
	volatile boolean ready;
	volatile boolean receiverStopped;
	int refreshCount;
	volatile boolean screenCapLaunched;
	volatile boolean socketBusy;
	volatile boolean readEnded;
	volatile boolean connected;
	int eventFlag;

	/**
	 * The parser, task manager, frame updater and handler are created here, so they already exist
	 * when onCreate and later callbacks use them.
	 */
	public CifsServer() {
		this.controlPort = 8121;
		this.serverPort = 56789;
		this.streamParser = new MediaStreamParser();
		this.taskManager = TaskManager.create();
		this.frameUpdater = new FrameUpdater(this);
		this.handler = new ServerHandler(this);
	}

	/**
	 * Example: with mode "0x1F" and settings features "0x3f", deviceFlag is 0x1f and
	 * serverFeatures 0x3f; 0x20 | 0x1f gives "0x3f", and bit 4 is set, so proMode becomes true.
	 */
	public static void initFeatures(Context context) {
		ServerConfig setting = ServerConfig
				.getInstance("/system/ecloud/eeshare_settings.xml");
		String mode = RegistrationHelper.getAppMode(context);
		String feature = setting.getServerFeatures();
		// The pro mode string takes the settings file's feature string verbatim.
		if (mode.equals("BelneNex_pro")) {
			deviceFlags = feature;
			proMode = true;
		} else if (mode.startsWith("0x") || mode.startsWith("0X")) {
			// Lowercasing first lets the later replace("0x", "") strip an uppercase "0X" prefix
			// too.
			deviceFlags = mode.toLowerCase(Locale.ENGLISH);
			try {
				int deviceFlag = Integer.valueOf(deviceFlags.replace("0x", ""),
						16);
				int serverFeatures = Integer.valueOf(
						feature.replace("0x", ""), 16);

				// bit 0x20 comes from the settings file, the rest is the intersection
				deviceFlag = serverFeatures & 0x20 | deviceFlag & serverFeatures;
				deviceFlags = "0x" + Integer.toHexString(deviceFlag);
				// Bit 4 (0x10) of the merged flags alone decides pro mode.
				proMode = (deviceFlag >> 4 & 1) == 1;
			} catch (Exception e) {
				// On a parse failure deviceFlags stays the lowercased mode string and proMode
				// keeps its previous value.
				e.printStackTrace();
			}
		}
		// Produces text such as "server_features:sn=0x3f v=<versionCode> m=<model> ap=<app name>".
		featuresInfo = String.format("server_features:sn=%s v=", deviceFlags)
				+ getVersionCode(context) + " m=" + Build.MODEL + " ap="
				+ context.getString(R.string.app_name);
	}

	/**
	 * Reads the version of a fixed package name rather than the context's own; returns 0 when that
	 * package is not installed.
	 */
	private static int getVersionCode(Context context) {// 获取版本号
		int versioncode = 0;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					"com.belnenex.emedia.server", 0);
			versioncode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versioncode;
	}

	/**
	 * Sends two explicit broadcasts to receivers in other packages; each has its own try, so a
	 * failure in the first does not stop the second.
	 */
	private void sendBootBroadcasts(Context context) {
		try {
	        /* 启动eAirplay的广播，设置广播action和组件 */
			Intent intent = new Intent("com.zalletia.intent.EAIRPLAY_SERVER");
			intent.setClassName("com.zalletia.eairplay",
					"com.zalletia.eairplay.BootReceiver");
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			/* 启动emedia服务的广播，设置广播action和组件 */
			Intent intent = new Intent("com.zalletia.intent.START_DLNA");
			intent.setClassName("com.zalletia.emedia",
					"com.zalletia.emedia.BootReceiver");
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The pre-script runner starts on its own thread and runs alongside the rest of onCreate.
		new Thread(new PreScriptRunner(this)).start();
		int registrationCode = RegistrationHelper.syncRegistration(RegistrationHelper.getSeries(this));
		// A registration code of 0 triggers storing the MAC address and the ANDROID_ID.
		if (registrationCode == 0) {
			RegistrationHelper.saveMac(this, RegistrationHelper.getMacAddress());
			RegistrationHelper.saveChipMsg(this, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
		}
		if (RegistrationHelper.checkStatus(this) == 0) {
			sendBootBroadcasts(this);
		}
		updateWifiInfo();
		updateWelcomeTextSize();
		setForeground(true);
		initFeatures(this);
		commandListener = this;
		keyEventSender = new KeyEventSender(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zalletia.SERVER_BACKGROUND");
		filter.addAction("com.zalletia.SERVER_FOREGROUND");
		// Connectivity changes reach the background receiver only when the registration status is
		// non-zero.
		if (RegistrationHelper.checkStatus(this) != 0) {
		    filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		}
		backgroundReceiver = new StubReceiver(this);
		registerReceiver(backgroundReceiver, filter);

		versionCode = getVersionCode(this);

		// The pool is static, so the previous instance's pool is shut down, interrupting its
		// tasks, before a new one is made.
		if (executor != null) {
			executor.shutdownNow();
		}
		executor = Executors.newCachedThreadPool();
		if (!ShellUtil.isEclnetfsInstalled(this)) {
			executor.execute(new NetFsInstallTask(this));
		}
		// Stops the task manager and releases the old static worker before creating a new worker,
		// so only one audio player exists.
		this.taskManager.stop();
		if (worker != null) {
			worker.release();
		}
		worker = new AudioStreamPlayer();
		wifiApManager = new WifiApManager(this, handler);
		started = true;
		appContext = (AppContext) getApplication();
		windowManager = IWindowManager.Stub.asInterface(ServiceManager
				.getService(Context.WINDOW_SERVICE));
		streamParser.setListener(new CifsPacketListener(this));
		// Closes a socket left by an earlier instance so port 48689 can be bound again.
		if (broadcastSocket != null) {
			broadcastSocket.close();
			broadcastSocket.disconnect();
			broadcastSocket = null;
		}
		try {
			broadcastSocket = new DatagramSocket(48689);
			broadcastSocket.setReuseAddress(true);
		} catch (SocketException e) {
			// If the direct bind fails, an unbound socket gets reuse enabled before bind, so the
			// option is in effect at bind time; a second failure is swallowed.
			try {
				broadcastSocket = new DatagramSocket(null);
				broadcastSocket.setReuseAddress(true);
				broadcastSocket
						.bind(new InetSocketAddress(48689));
			} catch (Exception e1) {
			}
		}
		this.volumeInfo = getVolumeString();
		if (udpTask != null) {
			udpTask.stop();
		}
		udpTask = new DiscoveryReceiver(this);
		// Both listening sockets are bound before the discovery task is queued, so their final
		// port numbers are already set.
		startControlSocket();
		startServerSocket();
		executor.execute(udpTask);

		wifiReceiver = new WifiStateReceiver(CifsServer.this);
		IntentFilter wifiFilter = new IntentFilter();
		wifiFilter.addAction(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);
		wifiFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		wifiFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(wifiReceiver, wifiFilter);

		// The download service is started only if it is not among the running services listed by
		// isServiceRunning.
		if (!isServiceRunning("com.belnenex.emedia.server.AppDownloadServer")) {
			startService(new Intent(this, AppDownloadServer.class));
		}
		// Queues message 7 for 10 seconds and message 11 for 1.5 seconds after creation, so 11 is
		// handled first.
		handler.sendEmptyMessageDelayed(7, 10 * 1000);
		handler.sendEmptyMessageDelayed(11, 1500);
	}

	/**
	 * Posts message 0 after 5 seconds; two calls queue two messages, and cancelCheck removes every
	 * pending one at once.
	 */
	public void scheduleCheck() {
		Message message = Message.obtain();
		message.what = 0;
		handler.sendMessageDelayed(message, 5000);
	}

	public void cancelCheck() {
		handler.removeMessages(0);
	}

	@Override
	public void onDestroy() {
		// The flag is set and the listener cleared before sockets close, so no new commands are
		// routed to this instance during teardown.
		destroyed = true;
		commandListener = null;
		try {
			// Wrapped in a try because the control socket may be null or already closed.
			controlSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (broadcastSocket != null) {
			broadcastSocket.close();
			broadcastSocket.disconnect();
		}
		this.frameUpdater.stop();
		try {
			if (this.wifiReceiver != null) {
				unregisterReceiver(this.wifiReceiver);
			}
		} catch (Exception e) {
		}
		// The worker and executor are dereferenced without null checks, so teardown relies on
		// onCreate having completed.
		worker.release();
		if (backgroundReceiver != null) {
			unregisterReceiver(backgroundReceiver);
		}
		taskManager.stop();
		appContext.getCache().clear();
		executor.shutdownNow();
		// Removes the /data/netfs/ directory on every shutdown.
		FileUtils.deleteDirectory("/data/netfs/");
		stopService(new Intent(this, AppDownloadServer.class));
		super.onDestroy();
	}

	/**
	 * Port probing: if 56789 is busy it tries 56790, 56791 and so on, and loops until some bind
	 * succeeds.
	 */
	private void startServerSocket() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
				serverSocket = null;
			} catch (Exception e) {
			}
		}
		for (boolean success = false; !success;) {
			try {
				serverSocket = new ServerSocket(serverPort);
				success = true;
			} catch (IOException e) {
				serverPort++;
			}
		}
		// Cleared before the new accept task starts, after any previous server task has been told
		// to stop.
		running = false;
		if (serverTask != null) {
			serverTask.stop();
		}
		serverTask = new ServerAcceptThread(this);
		executor.execute(serverTask);
	}

	/**
	 * Binds the control listener with the same upward probing from 8121, then replaces any
	 * previous accept task.
	 */
	final void startControlSocket() {
		if (serverSocket != null) {
			try {
				controlSocket.close();
				controlSocket = null;
			} catch (Exception e) {
			}
		}
		for (boolean success = false; !success;) {
			try {
				controlSocket = new ServerSocket(controlPort);
				success = true;

			} catch (IOException e) {
				controlPort++;
			}
		}
		if (controlTask != null) {
			controlTask.stop();
		}
		controlTask = new ConnectionAcceptor(this);
		executor.execute(controlTask);
	}

	// Announces this server and its ports on the local network
	final void sendBroadcastPacket() throws IOException {
		// The announcement holds the SSID, control port, audio worker port, server port and flags,
		// separated by colons; the target host comes from the system property
		// emedia.announce.host, defaulting to the limited broadcast address.
		if (packetData == null) {
			String ssid = WifiApManager.getSsid(this);
			String str = "ECloudBox516:" + ssid + ":" + controlPort + ":"
					+ worker.getPort() + ":" + serverPort + ":sn="
					+ deviceFlags;
			packetData = str.getBytes();
			broadcastAddress = InetAddress.getByName(System.getProperty("emedia.announce.host", "255.255.255.255"));
		}
		DatagramPacket packet = new DatagramPacket(packetData,
				packetData.length, broadcastAddress, 48689);
		// Each call sends the cached bytes again to port 48689 through the shared broadcast
		// socket.
		broadcastSocket.send(packet);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if it is killed; the start intent itself is
        // ignored.
        return START_STICKY;
	}

	@Override
	public void connectWifi(String action, String ssid, String password,
			String username, String security) {
		WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The "openap" action only posts message 5, and only when the access point is neither
		// enabled nor enabling.
		if (action.equalsIgnoreCase("openap")) {
			int state = wifiMgr.getWifiApState();
			if ((state == WifiManager.WIFI_AP_STATE_ENABLED)
					|| (state == WifiManager.WIFI_AP_STATE_ENABLING)) {
				return;
			}
			handler.sendEmptyMessage(5);
			return;
		}
		if (NetworkUtil.isWifiConnected(this)) {
			WifiInfo connection = wifiMgr.getConnectionInfo();
			// getSSID may return the name wrapped in quotes, so both forms are compared; if
			// already connected to that network, a toast thread runs and nothing else happens.
			if (connection.getSSID().equalsIgnoreCase(ssid) || connection.getSSID().equalsIgnoreCase("\"" + ssid + "\"")) {
				new Thread(new WifiDisconnectToast(this, connection)).start();
				return;
			}
		}
		boolean wep = false;
		boolean open = false;
		// With no security hint, an empty password means an open network; otherwise "wep" selects
		// WEP, "open" selects open, and any other value counts as neither. The match is
		// case-sensitive.
		if (TextUtils.isEmpty(security)) {
			if (TextUtils.isEmpty(password)) {
				open = true;
			} else {
				open = false;
			}
		} else {
			if (security.contains("wep")) {
				wep = true;
				open = false;
			} else if (security.contains("open")) {
				wep = false;
				open = true;
			} else {
				wep = false;
				open = false;
			}
		}
		// Example: security "wpa" with password "abc" has length 3, so the request is rejected
		// with the short-password toast.
		if (!open && password.length() < 8) {
			new Thread(new DisconnectedShortToast(this)).start();
			return;
		}
		new Thread(new DisconnectedLongToast(this)).start();

		List<WifiConfiguration> configured = wifiMgr.getConfiguredNetworks();
		// the list is null while Wi-Fi is off
		if (Build.VERSION.SDK_INT < 16 && configured != null) {
			for (WifiConfiguration config : configured) {
				if (config.SSID.equalsIgnoreCase("\"" + ssid
						+ "\"")) {
					int newNetId = wifiMgr.updateNetwork(config);
					wifiMgr.removeNetwork(newNetId);
				}
			}
		}
		// The handler reads the list in this order: username, password, ssid; arg1 flags open and
		// arg2 flags WEP.
		ArrayList configInfo = new ArrayList();
		configInfo.add(username);
		configInfo.add(password);
		configInfo.add(ssid);
		Message message = new Message();
		message.obj = configInfo;
		message.arg1 = (open ? 1 : 0);
		message.arg2 = (wep ? 1 : 0);
		message.what = 4;
		// dispatchMessage handles message 4 synchronously on the calling thread instead of
		// queueing it.
		handler.dispatchMessage(message);
	}

	@Override
	public void connectWifi(String action, String ssid, String password) {
		WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (action.equalsIgnoreCase("openap")) {
			int state = wifiMgr.getWifiApState();
			if ((state == WifiManager.WIFI_AP_STATE_ENABLED)
					|| (state == WifiManager.WIFI_AP_STATE_ENABLING)) {
				return;
			}
			handler.sendEmptyMessage(5);
			return;
		}
		if (NetworkUtil.isWifiConnected(this)) {
			WifiInfo connection = wifiMgr.getConnectionInfo();
			if (connection.getSSID().equalsIgnoreCase(ssid) || connection.getSSID().equalsIgnoreCase("\"" + ssid + "\"")) {
				new Thread(new SsidDisconnectToast(this, connection)).start();
				return;
			}
		}
		boolean open = TextUtils.isEmpty(password);
		if ((!open) && (password.length() < 8)) {
			new Thread(new DisconnectToastRunnable(this)).start();
			return;
		}
		new Thread(new DisconnectedLongToast(this)).start();
		List<WifiConfiguration> configured = wifiMgr.getConfiguredNetworks();
		// the list is null while Wi-Fi is off
		if (configured != null) {
			for (WifiConfiguration config : configured) {
				if (config.SSID.equalsIgnoreCase("\"" + ssid + "\"")) {
					int newNetId = wifiMgr.updateNetwork(config);
					wifiMgr.removeNetwork(newNetId);
				}
			}
		}
		List networkInfo = new ArrayList();
		networkInfo.add("");
		networkInfo.add(password);
		networkInfo.add(ssid);
		Message message = new Message();
		message.obj = networkInfo;
		message.arg1 = (open ? 1 : 0);
		message.arg2 = 0;
		message.what = 4;
		handler.dispatchMessage(message);
	}

	@Override
	public void controlPlayer(String type, String message) {
		String url;
		// setUri expects at least two '&'-separated parts, the second holding "uri=<url>"; for
		// "id=1&uri=movie.mp4" the player opens movie.mp4.
		if (type.equalsIgnoreCase("setUri")) {
			String[] parts = message.split("&");
			url = parts[1].replace("uri=", "");
			Intent intent = new Intent(CifsServer.this, VideoPlayer.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setDataAndType(Uri.parse(url), "video/*");
			try {
				startActivity(intent);
			} catch (Exception e) {
			}
		} else if (type.equalsIgnoreCase("play")) {
			if (playerController != null) {
				try {
					playerController.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (type.equalsIgnoreCase("pause")) {
			if (playerController != null) {
				try {
					playerController.pause();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (type.equalsIgnoreCase("finish")) {
			if (playerController != null) {
				try {
					playerController.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Only the first 30 running services returned by the system are checked against the exact
	 * class name.
	 */
	public boolean isServiceRunning(String className) {
		List<ActivityManager.RunningServiceInfo> services = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
				.getRunningServices(30);
		if (services != null && services.size() > 0) {
			int size = services.size();
			for (int i = 0; i < size; i++) {
				if (services.get(i).service.getClassName().equals(className)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	@Override
	public void sendKey(int keyCode) {
		keyEventSender.sendKeyPress(keyCode);
	}

	@Override
	public void setTitle(String title) {
	}

	@Override
	public void setUrl(String url) {
	}

	/**
	 * Does nothing when no worker exists or it is not running.
	 */
	public void stopWorker() {
		if (worker == null) {
			return;
		}
		if (worker.isRunning()) {
			worker.stopAudio();
		}
	}

	/**
	 * Formats current over max for the music stream, for example "7/15", and caches it in
	 * volumeInfo.
	 */
	public String getVolumeString() {
		AudioManager audioMgr = (AudioManager) getSystemService(AUDIO_SERVICE);
		int max_val = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int current_val = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		this.volumeInfo = current_val + "/" + max_val;
		return volumeInfo;
	}

	/**
	 * Shows the system volume UI while setting the music stream, then refreshes volumeInfo.
	 */
	public void setVolume(int volume) {
		AudioManager audioManager = (AudioManager) getSystemService("audio");
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
		getVolumeString();
	}

	@Override
	public String getDeviceIdString() {
		return "";
	}

	@Override
	public String getDeviceName() {
		return "";
	}

	@Override
	public String getVolumeJson() {
		AudioManager audioManager = (AudioManager) getSystemService("audio");
		int current_val = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int max_val = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		boolean isMut = audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
		// Uses single quotes, for example
		// {'status':'ok','action':'get_volume','currentVolume':'7','maxVolume':'15','mute':'false'}.
		return "{'status':'ok','action':'get_volume'," + "'currentVolume':'"
				+ current_val + "','maxVolume':'" + max_val + "','mute':'"
				+ isMut + "'}";
	}

	@Override
	public String getWifiListJson() {
		WifiManager wifiManager = (WifiManager) getSystemService("wifi");
		List wifiList = wifiManager.getScanResults();
		// Only a non-empty scan replaces the stored list, so an empty scan falls back to the last
		// results kept in appContext.
		if ((wifiList != null) && (wifiList.size() > 0)) {
			this.appContext.setList(wifiList);
		}
		if (this.appContext.getList() != null) {
			Collections
					.sort(this.appContext.getList(), new ScanResultComparator(this));
			StringBuilder json = new StringBuilder();
			json
					.append("{status:'ok',action:'get_wifi_list',wifi_list:[ ");
			StringBuilder entries = new StringBuilder();
			String ssid = "";
			try {
				ssid = wifiManager.getConnectionInfo().getSSID();
			} catch (Exception e) {
			}
			for (ScanResult scanResult : (List<ScanResult>) appContext.getList()) {
				// Skips the network whose SSID matches the current connection's SSID.
				if (!scanResult.SSID.equals(ssid)) {
					entries.append("{ssid:");
					entries.append("'");
					entries.append(scanResult.SSID);
					entries.append("'");
					entries.append(",");
					entries.append("bssid:");
					entries.append("'");
					entries.append(scanResult.BSSID);
					entries.append("'");
					entries.append(",");
					entries.append("capabilites:");
					// WEP is tested before WPA, and anything else is reported as open.
					if (scanResult.capabilities.contains("WEP")) {
						entries.append("'web'");
					} else if (scanResult.capabilities.contains("WPA")) {
						entries.append("'wpa'");
					} else {
						entries.append("'open'");
					}
					entries.append("},");
				}
			}

			json.append(entries);
			// Removes the last character: the trailing comma after the last entry, or with no
			// entries the space after "[", which leaves "[]".
			json.deleteCharAt(json.length() - 1);
			json.append("]}");
			return json.toString();
		}
		return "{status:'ok',action:'get_wifi_list',wifi_list:[]}";
	}

	public void uninstallPackage(String packageName) {
		Uri packageUri = Uri.parse("package:" + packageName);
		// Opens the system uninstall screen for the package as a new task; a failure to start it
		// is only printed.
		Intent intent = new Intent("android.intent.action.DELETE", packageUri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("auto_finished", true);
		try {
			startActivity(intent);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The worker is submitted only when not already running, so repeated calls do not run it twice
	 * at once.
	 */
	public void startWorker() {
		if (worker == null)
			return;
		if (!worker.isRunning()) {
			executor.execute(worker);
		}
	}

	public void shutdownWorker() {
		this.stopWorker();
	}

	/**
	 * Uses 38 for the CN and TW locale country codes and 30 for all others.
	 */
	private void updateWelcomeTextSize() {
		String country = getResources().getConfiguration().locale.getCountry();
		if (country.equalsIgnoreCase("cn") || country.equalsIgnoreCase("tw")) {
			welcomeTextSize = 38;
		} else {
			welcomeTextSize = 30;
		}
	}

	final void updateWifiInfo() {
		WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		// In access point mode the icon shows full signal and the summary shows the access point's
		// SSID.
		if ((wifiMgr.getWifiApState() == WifiManager.WIFI_AP_STATE_ENABLED)
				|| (wifiMgr.getWifiApState() == WifiManager.WIFI_AP_STATE_ENABLING)) {
			wifiSignalIcon = R.drawable.ic_wifi_signal_4;
			try {
				wifiSummary = WifiApManager.getSsid(this);
			} catch (Exception e) {
			}
		} else {
			WifiInfo wifiConnection = wifiMgr.getConnectionInfo();

			if (wifiConnection.getSSID() != null) {
				// The summary is the SSID plus link speed, with a negative speed shown as 0, for
				// example "\"Home\" 0Mbps".
				wifiSummary = (wifiConnection.getSSID())
						+ " "
						+ (wifiConnection.getLinkSpeed() > 0 ? wifiConnection
								.getLinkSpeed() : 0) + "Mbps";

				// RSSI is bucketed into levels 0 to 4, and each level picks its own icon.
				int status = WifiManager.calculateSignalLevel(
						wifiConnection.getRssi(), 5);

				wifiSignalIcon = R.drawable.ic_wifi_signal_1;

				switch (status) {
				case 0:
					wifiSignalIcon = R.drawable.ic_wifi_signal_none;
					break;
				case 1:
					wifiSignalIcon = R.drawable.ic_wifi_signal_1;
					break;
				case 2:
					wifiSignalIcon = R.drawable.ic_wifi_signal_2;
					break;
				case 3:
					wifiSignalIcon = R.drawable.ic_wifi_signal_3;
					break;
				case 4:
					wifiSignalIcon = R.drawable.ic_wifi_signal_4;
					break;
				default:
					break;
				}

			} else {
				wifiSummary = "";
				wifiSignalIcon = R.drawable.ic_wifi_signal_none;
			}
		}
	}

}
