/*
 * Tests the main screen, registration, widget, update and data-update paths, the app-download
 * server and the agency screen under Robolectric. Activities and services are built through
 * Robolectric controllers, and the main looper is moved forward either by a fixed time with idle
 * or by polling with await for work done on other threads. Remote files come from a JDK HttpServer
 * on a loopback port chosen by the system, which serves whatever the files map holds at each
 * request. The app-download server is reached over raw sockets with hand-built HTTP requests and
 * WebSocket frames. tearDown destroys every service a test built and resets the process-wide state
 * the tests change.
 */
package com.belnenex.emedia.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.belnenex.emedia.server.websocket.UpdateNotifier;
import com.belnenex.registration.NetworkUtil;
import com.belnenex.registration.RegistrationActivity;
import com.belnenex.update.UpdateManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Main screen, registration, widget, update check, data update, app-download server, agency screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.HostWidgets.class)
public class MainScreenTest {

	/** The widget host's part: an update by provider replaces the views of each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class HostWidgets extends ShadowAppWidgetManager {
		/**
		 * Forwards the provider-wide overload to the per-id overload with every id bound to that
		 * provider, so an update by component reaches each widget the test created.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Request path to response body; the stub handler looks it up per request, so tests can swap
	 * or remove an entry between calls.
	 */
	private final Map<String, byte[]> files = new HashMap<>();
	/**
	 * Every service a test builds through service, so tearDown can destroy it.
	 */
	private final List<ServiceController<?>> services = new ArrayList<>();
	/**
	 * Created by the first serve call and left null in tests that serve nothing, which tearDown
	 * checks.
	 */
	private HttpServer http;

	@After
	public void tearDown() {
		for (ServiceController<?> service : services) {
			if (service.get() instanceof CifsServer && CifsServer.broadcastSocket != null) {
				// The JVM's DatagramSocket.disconnect() waits for a pending receive; closing first
				// lets CifsServer.onDestroy finish, as it does on the device.
				CifsServer.broadcastSocket.close();
			}
			service.destroy();
		}
		if (http != null) {
			http.stop(0);
		}
		// The update-host property and the Wi-Fi signal percent are process-wide, so both are
		// reset to keep one test's values out of the next.
		System.clearProperty("emedia.update.host");
		ShadowWifiManager.setSignalLevelInPercent(1f);
	}

	@Test
	public void launcherShowsWifiHelpQrStatusAndStartsServices() {
		connectWifi("HomeNet", 54, -50);
		ActivityController<CifsClientActivity> screen = launchController();
		CifsClientActivity activity = screen.get();
		// Lets delayed work posted during setup run before the screen is read.
		idle(600);
		// With the signal level at 100 percent the four-bar icon is expected, and the lower-case
		// MAC given to connectWifi is expected back in upper case.
		assertEquals("HomeNet 54Mbps", text(activity, R.id.wifi_ssid));
		assertEquals("MAC: AA:BB:CC:DD:EE:FF", text(activity, R.id.wifi_mac));
		assertEquals(R.drawable.ic_wifi_signal_4, icon(activity, R.id.wifi_signal));
		assertTrue(text(activity, R.id.help_step1).contains("HomeNet"));
		assertTrue(text(activity, R.id.help_step2).contains("www.download.example/apps/windows-ios-andoid"));
		assertTrue(text(activity, R.id.help_step3).startsWith("3. "));
		assertNotNull(((ImageView) activity.findViewById(R.id.qr_view)).getDrawable());
		assertEquals(activity.getString(R.string.staus_waiting), text(activity, R.id.connect_staus));
		List<String> started = new ArrayList<>();
		// Drains every service start the screen queued and keeps the class names, so a failing
		// assertion lists all of them.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			started.add(i.getComponent().getClassName());
		}
		assertTrue(started.toString(), started.contains(CifsServer.class.getName()));
		assertTrue(started.toString(), started.contains(AppDownloadServer.class.getName()));
		// The wake lock must be held while the screen is shown and released once it is destroyed.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		screen.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void wifiBroadcastAndClientChangesRefreshTheScreen() {
		connectWifi("HomeNet", 54, -50);
		CifsClientActivity activity = launch();
		// Half the signal percent is expected to give the two-bar icon after the RSSI broadcast.
		ShadowWifiManager.setSignalLevelInPercent(0.5f);
		connectWifi("Other", 72, -70);
		app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
		idle(10);
		assertEquals("Other 72Mbps", text(activity, R.id.wifi_ssid));
		assertEquals(R.drawable.ic_wifi_signal_2, icon(activity, R.id.wifi_signal));

		// The session map and the connection callback change together, in this order, for a client
		// joining and then leaving.
		CifsServer.sessions.put("127.0.0.1:1", new Object());
		((AppContext) app).getConnection().onConnected("127.0.0.1:1");
		idle(10);
		assertEquals(activity.getString(R.string.staus_connected), text(activity, R.id.connect_staus));
		CifsServer.sessions.remove("127.0.0.1:1");
		((AppContext) app).getConnection().onDisconnected("127.0.0.1:1");
		idle(10);
		assertEquals(activity.getString(R.string.staus_waiting), text(activity, R.id.connect_staus));
	}

	@Test
	public void aboutShowsNameAndVersionAndFinishCloses() {
		CifsClientActivity activity = launch();
		shadowOf(activity).clickMenuItem(R.id.aboutcontrol);
		AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The message is the name, two spaces, then the version.
		assertEquals("EMedia Server  1.0", shadowOf(about).getMessage().toString());
		activity.findViewById(R.id.finish).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unregisteredScreenOpensRegistrationThatFails() throws Exception {
		launch();
		// A fresh install is unregistered, so launching the main screen queues
		// RegistrationActivity.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
		final RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
		// The registration screen's message is the first child of its content view; await polls
		// until it holds text.
		final TextView message = (TextView) ((ViewGroup) registration.findViewById(android.R.id.content)).getChildAt(0);
		String shown = await(new Callable<String>() {
			public String call() {
				return message.getText().length() > 0 ? message.getText().toString() : null;
			}
		});
		assertTrue(shown, shown.startsWith("Registration failed"));
		assertFalse(registration.isFinishing());
		// A failed registration neither closes the screen nor opens another one.
		assertNull(shadowOf(app).getNextStartedActivity());

		RegistrationOk ok = Robolectric.buildActivity(RegistrationOk.class, new Intent(app, RegistrationOk.class)).setup().get();
		ok.findViewById(R.id.registration_btn).performClick();
		assertTrue(ok.isFinishing());
	}

	@Test
	public void widgetShowsDeviceDataAndTapOpensMainScreen() {
		ShadowAppWidgetManager widgets = Shadow.extract(AppWidgetManager.getInstance(app));
		// Creating the widget lets the provider fill its views, which are then read back as an
		// inflated view.
		int id = widgets.createWidget(Widget.class, R.layout.widget);
		View view = widgets.getViewFor(id);
		assertTrue(text(view, R.id.sharename).startsWith("ID: "));
		assertEquals("MAC:" + NetworkUtil.getLocalIpAndMac(app)[1], text(view, R.id.wifi_mac));
		assertEquals("www.vendor.example/multicenters/windows-ios-andoid", text(view, R.id.wordcup));
		// The registration tip is visible because the app is not registered in this test.
		assertEquals(View.VISIBLE, view.findViewById(R.id.widget_reg_tip).getVisibility());
		assertNotNull(((ImageView) view.findViewById(R.id.qc)).getDrawable());
		assertTapOpensMainScreen(view);
	}

	@Test
	public void serverRefreshOfTheWidgetKeepsTheTap() {
		ShadowAppWidgetManager widgets = Shadow.extract(AppWidgetManager.getInstance(app));
		// Each update re-inflates the views from scratch, so the tap action must come with every
		// update rather than surviving from the first.
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		int id = widgets.createWidget(Widget.class, R.layout.widget);
		ServiceController<CifsServer> server = service(CifsServer.class);
		// Both handler message codes are expected to redraw the widget with the downloads text and
		// a working tap.
		for (int what : new int[] { 11, 12 }) {
			server.get().handler.sendEmptyMessage(what);
			idle(10);
			View view = widgets.getViewFor(id);
			assertEquals("www.vendor.example/downloads", text(view, R.id.wordcup));
			assertTapOpensMainScreen(view);
		}
	}

	@Test
	public void updateCheckOffersDialogDownloadsAndInstalls() throws Exception {
		// Version 9 is above the installed version; the tests below treat version 1 as current and
		// 2 as newer.
		byte[] apk = new byte[5000];
		serve("/emedia.apk", apk);
		serve("/update.xml", updateXml("9", "emedia.apk", "http://127.0.0.1:" + port() + "/emedia.apk"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CifsClientActivity activity = launch();
		// Drains the registration start and any other queued starts, so the next started activity
		// can only be the install intent.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		new UpdateManager(activity, "http://127.0.0.1:" + port() + "/update.xml", app.getPackageName()).checkInBackground();
		// The check runs off the main thread, so await idles the looper and polls until the offer
		// dialog exists.
		AlertDialog offer = await(new Callable<AlertDialog>() {
			public AlertDialog call() {
				return (AlertDialog) ShadowAlertDialog.getLatestDialog();
			}
		});
		assertEquals("New version 9.9", shadowOf(offer).getTitle().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(10);
		// The positive button must replace the offer with a separate progress dialog.
		final AlertDialog progress = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotSame(offer, progress);
		Intent install = await(new Callable<Intent>() {
			public Intent call() {
				return shadowOf(app).getNextStartedActivity();
			}
		});
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File file = new File(install.getData().getPath());
		assertEquals("emedia.apk", file.getName());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		// Allows for the bar stopping at 99 through rounding of the download percentage.
		assertTrue(((ProgressBar) progress.findViewById(R.id.update_progress)).getProgress() >= 99);
	}

	@Test
	public void updateCheckWantsANewerReadableVersion() throws Exception {
		serve("/same.xml", updateXml("1", "emedia.apk", "http://127.0.0.1/none"));
		serve("/newer.xml", updateXml("2", "emedia.apk", "http://127.0.0.1/none"));
		String base = "http://127.0.0.1:" + port();
		assertFalse(new UpdateManager(app, base + "/same.xml", app.getPackageName()).hasNewVersion());
		assertTrue(new UpdateManager(app, base + "/newer.xml", app.getPackageName()).hasNewVersion());
		// A 404 from the stub server must count as no new version.
		assertFalse(new UpdateManager(app, base + "/missing.xml", app.getPackageName()).hasNewVersion());
	}

	@Test
	public void dataUpdateStoresCheckedFilesAndNotifiesWebSocketClients() throws Exception {
		// its MD5 starts with a zero nibble, which the 32-digit hex keeps
		byte[] data = "var apps = [\"emedia\"];".getBytes(StandardCharsets.UTF_8);
		byte[] xml = updateXml("3", md5(data), "");
		serve("/app/update/data.js", data);
		serve("/app/update/update_data.xml", xml);
		// Points the data checker at the stub server for this test only; tearDown clears it.
		System.setProperty("emedia.update.host", "127.0.0.1:" + port());
		CifsClientActivity activity = launch();
		// The WebSocket client is connected before the check runs, so the update notice is
		// captured as a frame.
		Socket client = webSocket(downloadServer(), "/chat");
		assertEquals("welcome", readFrame(client));

		// run is called on the test thread, so the files are written by the time it returns.
		new UpdateDataChecker(activity).run();
		assertArrayEquals(data, Files.readAllBytes(activity.getFileStreamPath("data").toPath()));
		assertArrayEquals(xml, Files.readAllBytes(activity.getFileStreamPath("belnenex_update_data.xml").toPath()));
		assertEquals("update", readFrame(client));
		client.close();
	}

	@Test
	public void dataUpdateDropsBadOrMissingDataAndSkipsCurrentVersion() throws Exception {
		// First case: the served data does not match the listed MD5, so neither file may be
		// stored.
		serve("/app/update/data.js", "changed".getBytes(StandardCharsets.UTF_8));
		serve("/app/update/update_data.xml", updateXml("3", md5("original".getBytes(StandardCharsets.UTF_8)), ""));
		System.setProperty("emedia.update.host", "127.0.0.1:" + port());
		CifsClientActivity activity = launch();
		new UpdateDataChecker(activity).run();
		assertFalse(activity.getFileStreamPath("data").exists());
		assertFalse(activity.getFileStreamPath("belnenex_update_data.xml").exists());

		// Second case: the stored XML already has version 3, so the check is skipped and no data
		// appears.
		byte[] current = updateXml("3", md5("changed".getBytes(StandardCharsets.UTF_8)), "");
		serve("/app/update/update_data.xml", current);
		Files.write(activity.getFileStreamPath("belnenex_update_data.xml").toPath(), current);
		new UpdateDataChecker(activity).run();
		assertFalse(activity.getFileStreamPath("data").exists());

		// Third case: version 4 is newer but data.js now returns 404, so no data is stored and the
		// previous XML stays as it was.
		files.remove("/app/update/data.js");
		serve("/app/update/update_data.xml", updateXml("4", md5("changed".getBytes(StandardCharsets.UTF_8)), ""));
		new UpdateDataChecker(activity).run();
		assertFalse(activity.getFileStreamPath("data").exists());
		assertArrayEquals(current, Files.readAllBytes(activity.getFileStreamPath("belnenex_update_data.xml").toPath()));
	}

	@Test
	public void appDownloadServerServesFilesAndWebSocketChat() throws Exception {
		int port = downloadServer();
		Files.write(app.getFileStreamPath("data").toPath(), "payload".getBytes(StandardCharsets.UTF_8));
		assertEquals("HTTP/1.1 200 OK|payload", get(port, "/data"));
		assertTrue(get(port, "/nothing").startsWith("HTTP/1.1 404"));

		Socket chat = webSocket(port, "/chat");
		assertEquals("welcome", readFrame(chat));
		sendText(chat, "hi");
		assertEquals("hi", readFrame(chat));
		// 200 bytes exceeds 125, so this exercises the 16-bit length form in both directions.
		String line = "x".repeat(200);
		sendText(chat, line);
		assertEquals(line, readFrame(chat));
		UpdateNotifier.instance.notifyUpdate();
		assertEquals("update", readFrame(chat));
		chat.close();
	}

	@Test
	public void ipChangeRestartsTheServerTask() throws Exception {
		downloadServer();
		AppDownloadServer server = (AppDownloadServer) services.get(0).get();
		Object before = server.serverTask;
		// The new server task must reuse the old port and serve the file as it is after the
		// broadcast.
		int port = server.serverTask.port;
		Files.write(app.getFileStreamPath("data").toPath(), "after".getBytes(StandardCharsets.UTF_8));
		app.sendBroadcast(new Intent("com.zalletia.belnenex.IP_CHANGE"));
		idle(10);
		assertNotSame(before, server.serverTask);
		assertEquals(port, server.serverTask.port);
		assertEquals("HTTP/1.1 200 OK|after", get(port, "/data"));
	}

	@Test
	public void agencyScreenShowsAddressAndClosesOnButtonAndAfterFifteenMinutes() {
		Intent intent = new Intent(app, AgencyActivity.class);
		AgencyActivity agency = Robolectric.buildActivity(AgencyActivity.class, intent).setup().get();
		idle(200);
		String ip = NetworkUtil.getLocalIpAndMac(app)[0];
		assertEquals("http://" + ip, text(agency, R.id.http_txt));
		assertTrue(text(agency, R.id.client_ip).contains("http://" + ip));
		assertEquals("Connect to BelneNex", text(agency, R.id.help_title));
		agency.findViewById(R.id.finish_btn).performClick();
		assertTrue(agency.isFinishing());

		AgencyActivity left = Robolectric.buildActivity(AgencyActivity.class, intent).setup().get();
		// After 14 idle minutes the screen is still open; one more minute crosses the 15-minute
		// limit.
		idle(14 * 60 * 1000);
		assertFalse(left.isFinishing());
		idle(60 * 1000);
		assertTrue(left.isFinishing());
	}

	// ---- helpers

	private CifsClientActivity launch() {
		return launchController().get();
	}

	private ActivityController<CifsClientActivity> launchController() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Uses the launcher intent, the same one the system would send.
		return Robolectric.buildActivity(CifsClientActivity.class, launch).setup();
	}

	private void connectWifi(String ssid, int speed, int rssi) {
		// Builds a WifiInfo through its shadow and sets it on the Wi-Fi manager, so the app reads
		// these values as the current connection.
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo shadow = Shadow.extract(info);
		shadow.setSSID(ssid);
		shadow.setLinkSpeed(speed);
		shadow.setRssi(rssi);
		shadow.setMacAddress("aa:bb:cc:dd:ee:ff");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	private <T extends android.app.Service> ServiceController<T> service(Class<T> type) {
		// Only create is run, not startCommand; the controller is recorded for tearDown.
		ServiceController<T> controller = Robolectric.buildService(type).create();
		services.add(controller);
		return controller;
	}

	private int downloadServer() {
		return service(AppDownloadServer.class).get().serverTask.port;
	}

	private void assertTapOpensMainScreen(View view) {
		// Drains any earlier starts so the tap's intent is the next one returned.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		view.performClick();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertNotNull("tap opens nothing", tap);
		assertEquals(CifsClientActivity.class.getName(), tap.getComponent().getClassName());
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Polls up to 1000 times, 10 ms apart, idling the main looper each time, so waits total about
	 * ten seconds before failing; a null result means not ready yet.
	 */
	private static <T> T await(Callable<T> check) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = check.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	private static String text(Object root, int id) {
		// Accepts either a View, such as a widget, or an Activity as the root of the lookup.
		View view = root instanceof View ? ((View) root).findViewById(id) : ((android.app.Activity) root).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	private static int icon(android.app.Activity activity, int id) {
		// Gives the resource id the drawable was created from, so icons are compared by resource
		// rather than by pixels.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static byte[] updateXml(String version, String name, String url) {
		// The version name is always 9.9, which the update offer's title shows.
		return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><update><version>" + version + "</version><versionName>9.9</versionName>"
				+ "<name>" + name + "</name><url>" + url + "</url><detail>Fixes</detail></update>").getBytes(StandardCharsets.UTF_8);
	}

	private static String md5(byte[] data) throws Exception {
		// A signum of 1 keeps the digest positive, and %032x left-pads it with zeros to 32 hex
		// digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	private void serve(String path, final byte[] body) throws Exception {
		if (http == null) {
			// Port 0 lets the system choose a free loopback port, which port() reads back.
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) throws java.io.IOException {
					byte[] found = files.get(exchange.getRequestURI().getPath());
					// A length of -1 sends a 404 with no body; otherwise the exact body length is
					// declared.
					exchange.sendResponseHeaders(found == null ? 404 : 200, found == null ? -1 : found.length);
					if (found != null) {
						exchange.getResponseBody().write(found);
					}
					exchange.close();
				}
			});
			http.start();
		}
		files.put(path, body);
	}

	private int port() {
		return http.getAddress().getPort();
	}

	/** Status line and body of a GET to the app-download server, joined by '|'. */
	private static String get(int port, String path) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(5000);
		socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		// Reads until the server closes the connection, then keeps the status line and everything
		// after the blank line.
		String reply = new String(readAll(socket.getInputStream()), StandardCharsets.UTF_8);
		socket.close();
		return reply.substring(0, reply.indexOf("\r\n")) + "|" + reply.substring(reply.indexOf("\r\n\r\n") + 4);
	}

	/** Opens a WebSocket with RFC 6455's sample key and checks the handshake. */
	private static Socket webSocket(int port, String path) throws Exception {
		Socket socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(5000);
		socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		InputStream in = socket.getInputStream();
		StringBuilder head = new StringBuilder();
		// Reads one byte at a time up to the blank line, so no bytes of the first frame are
		// consumed with the headers.
		while (head.indexOf("\r\n\r\n") < 0) {
			head.append((char) in.read());
		}
		assertTrue(head.toString(), head.toString().startsWith("HTTP/1.1 101 Switching Protocols\r\n"));
		assertTrue(head.toString(), head.toString().contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
		return socket;
	}

	private static String readFrame(Socket socket) throws Exception {
		InputStream in = socket.getInputStream();
		// Expects a single unmasked final text frame; a length byte of 126 means the next two
		// bytes hold a big-endian length, so a 200-byte payload arrives as 126, 0x00, 0xC8.
		assertEquals(0x81, in.read());
		int length = in.read();
		byte[] payload = new byte[length == 126 ? in.read() << 8 | in.read() : length];
		// Keeps reading until the payload is full, since a read may return fewer bytes than asked.
		for (int n = 0; n < payload.length; n += in.read(payload, n, payload.length - n)) {
		}
		return new String(payload, StandardCharsets.UTF_8);
	}

	/** A masked text frame, as a browser sends it (16-bit length from 126 bytes on). */
	private static void sendText(Socket socket, String text) throws Exception {
		byte[] payload = text.getBytes(StandardCharsets.UTF_8);
		byte[] mask = { 1, 2, 3, 4 };
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x81);
		if (payload.length < 126) {
			frame.write(0x80 | payload.length);
		} else {
			frame.write(new byte[] { (byte) (0x80 | 126), (byte) (payload.length >> 8), (byte) payload.length });
		}
		frame.write(mask);
		for (int i = 0; i < payload.length; i++) {
			// Each payload byte is XORed with the mask byte at its index modulo 4; for example 'h'
			// (0x68) at index 0 becomes 0x69.
			frame.write(payload[i] ^ mask[i % 4]);
		}
		socket.getOutputStream().write(frame.toByteArray());
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Stops when read returns -1 at end of stream, or 0.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
