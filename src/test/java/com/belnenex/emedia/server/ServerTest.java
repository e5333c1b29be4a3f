/*
 * Robolectric tests that stand in for the phone against a CifsServer created fresh in setUp. They
 * cover discovery, frames and screen requests on UDP 48689, the control and mirror TCP ports, PCM
 * datagrams on the worker's port, commandListener calls, boot broadcasts and the handler's
 * messages 0 to 12. The helpers at the end form the phone's side: they build the binary requests,
 * frame chunks and EPIC stream frames, and read the answers back. The service keeps state in
 * statics such as sessions, worker, broadcastSocket and commandListener. So setUp clears sessions
 * before creating the service, and tearDown waits for the discovery receiver to stop before the
 * next test starts. Every socket opened goes into open and is closed in tearDown, and the paused
 * main looper is run through idleFor and waitFor.
 */
package com.belnenex.emedia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;

import com.belnenex.emedia.server.utils.FrameBuffer;
import com.belnenex.registration.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The service's jobs, driven as a phone drives them: UDP 48689 discovery and frames, TCP 56789
 * mirror stream, UDP PCM audio, the calls through CifsServer.commandListener, boot start and the
 * handler's messages. The announce goes to this machine (setting emedia.announce.host); the "phone" is 127.0.0.2, a loopback address.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerTest {

	/**
	 * System property naming where the service sends its announce. setUp points it at this
	 * machine, and tearDown puts back whatever value it had before.
	 */
	private static final String ANNOUNCE = "emedia.announce.host";
	/**
	 * The service's discovery port, which also takes frames and screen requests.
	 */
	private static final int DISCOVERY = 48689;
	/**
	 * Every socket the helpers open, closed in tearDown even when a test fails.
	 */
	private final List<Closeable> open = new ArrayList<>();
	private InetAddress local;
	/**
	 * A second loopback address, so the service can tell the phone's connections and datagrams
	 * apart from those coming from 127.0.0.1.
	 */
	private InetAddress phoneAddress;
	private Application app;
	private ServiceController<CifsServer> controller;
	private CifsServer server;
	/**
	 * The property's value before the test, or null when it was unset; restored in tearDown.
	 */
	private String announceHost;

	@Before
	public void setUp() throws Exception {
		local = InetAddress.getByName("127.0.0.1");
		phoneAddress = InetAddress.getByName("127.0.0.2");
		announceHost = System.getProperty(ANNOUNCE);
		System.setProperty(ANNOUNCE, "127.0.0.1");
		app = RuntimeEnvironment.getApplication();
		// a device always has one; Robolectric leaves it unset
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed0a11c0ffee42");
		// sessions is static and outlives the last test's service. Clearing it before create()
		// keeps old sessions out of the checks made on its keys.
		CifsServer.sessions.clear();
		controller = Robolectric.buildService(CifsServer.class).create();
		server = controller.get();
	}

	@After
	public void tearDown() throws InterruptedException {
		// Errors while closing are ignored, so every socket still gets its turn.
		for (Closeable c : open) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
		controller.destroy();
		// the discovery receiver closes CifsServer.broadcastSocket as it stops: it must stop before the next test's service makes a new one
		waitFor("the discovery receiver to stop", () -> server.receiverStopped);
		// clearProperty is used when there was no value, since System.setProperty throws on a null
		// value.
		if (announceHost == null) {
			System.clearProperty(ANNOUNCE);
		} else {
			System.setProperty(ANNOUNCE, announceHost);
		}
	}

	@Test
	public void findRequestIsAnsweredAndTheBoxIsAnnouncedEveryFiveSeconds() throws Exception {
		System.setProperty(ANNOUNCE, "127.0.0.2");
		DatagramSocket listener = new DatagramSocket(null);
		open.add(listener);
		// Must be set before bind so the listener can hold port 48689 beside the service's own
		// socket on that port.
		listener.setReuseAddress(true);
		listener.setSoTimeout(5000);
		listener.bind(new InetSocketAddress(phoneAddress, DISCOVERY));
		DatagramSocket phone = udp(local);

		// The declared length, 13, matches the length of "FindECloudBox".
		send(phone, request("FindECloudBox", 13), DISCOVERY);
		String reply = receive(phone);
		// The reply has seven colon-separated fields: the box name, one field not checked here,
		// the control, worker and stream ports, "sn=" with the device flags, and "5".
		String[] parts = reply.split(":");
		assertEquals(reply, 7, parts.length);
		assertEquals("ECloudBox516", parts[0]);
		assertEquals(String.valueOf(server.controlPort), parts[2]);
		assertEquals(String.valueOf(CifsServer.worker.getPort()), parts[3]);
		assertEquals(String.valueOf(server.serverPort), parts[4]);
		assertEquals("sn=" + CifsServer.deviceFlags, parts[5]);
		assertEquals("5", parts[6]);

		// The announce is the reply without its last field; for example, "A:B:C:D:E:F:5" gives
		// "A:B:C:D:E:F".
		String announce = reply.substring(0, reply.lastIndexOf(':'));
		// The first announce is due within a second and the next one five seconds later. idleFor
		// moves the looper's clock forward, so no real waiting is needed.
		idleFor(1);
		assertEquals(announce, receive(listener));
		idleFor(5);
		assertEquals(announce, receive(listener));
	}

	@Test
	public void datagramsWithALengthPastTheBufferLeaveTheReceiverAnsweringAndMessageOneRestartsAStoppedOne() throws Exception {
		DatagramSocket phone = udp(local);
		// Sends a request declaring 5000 text bytes in a 1450-byte datagram, then a type-1 frame
		// whose chunk length at offset 36 is 5000. Both point past the buffer, and the ordinary
		// request that follows still gets its reply.
		send(phone, request("FindECloudBox", 5000), DISCOVERY);
		byte[] frame = new byte[1450];
		ByteBuffer.wrap(frame).putInt(0, 1).putInt(36, 5000);
		send(phone, frame, DISCOVERY);
		send(phone, request("FindECloudBox", 13), DISCOVERY);
		assertTrue(receive(phone).startsWith("ECloudBox516:"));

		// the socket lost (as when the network goes): the receiver stops until message 1 rebuilds both
		CifsServer.broadcastSocket.close();
		waitFor("the receiver to stop", () -> server.receiverStopped);
		idleFor(5);
		send(phone, request("FindECloudBox", 13), DISCOVERY);
		assertTrue(receive(phone).startsWith("ECloudBox516:"));
	}

	@Test
	public void pcmReceiverStartsOnceFromScreenCapStartAndFindRequest() throws Exception {
		List<byte[]> played = new CopyOnWriteArrayList<>();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.add(data);
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			Socket control = control(local);
			// "ScreenCap" and "start", closed by a blank line, start the worker that receives PCM.
			control.getOutputStream().write("ScreenCap\r\nstart\r\n\r\n".getBytes());
			waitFor("started by ScreenCap start", () -> CifsServer.worker.isRunning());
			DatagramSocket phone = udp(local);
			// Two more find requests follow, and these must not start a second receiver.
			for (int i = 0; i < 2; i++) {
				// The declared length, 15, matches the length of "FindECloudBox:x".
				send(phone, request("FindECloudBox:x", 15), DISCOVERY);
				receive(phone);
			}
			// shorter than the receiver's 320-byte buffers, as a stream's last chunk: only its own bytes play
			byte[] pcm = new byte[200];
			Arrays.fill(pcm, (byte) 7);
			send(phone, pcm, CifsServer.worker.getPort());
			waitFor("pcm played", () -> !played.isEmpty());
			assertEquals(200, played.get(0).length);
			assertEquals(7, played.get(0)[0]);
			// Gives a second receiver, if one were started, time to appear among the threads
			// before they are counted.
			Thread.sleep(200);
			assertEquals(1, threadsIn(AudioStreamPlayer.class.getName()));
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void mirrorStreamFramesReachTheViewerAlsoAfterReconnecting() throws Exception {
		BlockingQueue<FrameBuffer> frames = new LinkedBlockingQueue<>();
		// setSession makes each decoded frame land in the queue in place of a viewer.
		server.appContext.setSession(frames::add);
		Socket first = stream();
		// bytes before the EPIC header are skipped; a header cut off at the end of a write waits for the rest of its frame
		byte[] next = epic(png(4, 4));
		// One write holds 4 stray bytes, a whole 7 × 5 frame and the first 3 bytes of the 4 × 4
		// frame's header. That frame completes only with the second write.
		first.getOutputStream().write(concat(concat("lost".getBytes(), epic(png(7, 5))), Arrays.copyOf(next, 3)));
		assertSize(frames.poll(5, TimeUnit.SECONDS), 7, 5);
		first.getOutputStream().write(Arrays.copyOfRange(next, 3, next.length));
		assertSize(frames.poll(5, TimeUnit.SECONDS), 4, 4);

		Socket second = stream();
		// Gives the new connection time to be accepted before it is written to.
		Thread.sleep(300);
		second.getOutputStream().write(epic(png(3, 2)));
		assertSize(frames.poll(5, TimeUnit.SECONDS), 3, 2);
	}

	@Test
	public void udpFramesAreAckedWithNextOnThePhonesConnection() throws Exception {
		// The phone's control connection, opened from 127.0.0.2.
		Socket control = control(phoneAddress);
		// the acceptor takes one connection at a time and gives it the writer that "next" goes out on after its session:
		// once the session of a second connection shows, the phone's connection has its writer
		control(local);
		waitFor("session", () -> CifsServer.sessions.keySet().toString().contains("127.0.0.1:"));
		DatagramSocket phone = udp(phoneAddress);
		byte[] png = png(6, 4);
		// Sends the 6 × 4 image in three datagrams; once the last chunk is in, "next" comes back
		// on the phone's control connection.
		sendFrame(phone, 1, png, 3);
		assertEquals("next", read(control, 4));
		// the viewer opens only when registered: the licence refuses
		assertNull(shadowOf(app).getNextStartedActivity());

		BlockingQueue<FrameBuffer> frames = new LinkedBlockingQueue<>();
		server.appContext.setSession(frames::add);
		// a frame in one datagram is taken as it comes
		sendFrame(phone, 2, png, 1);
		assertEquals("next", read(control, 4));
		assertSize(frames.poll(5, TimeUnit.SECONDS), 6, 4);
	}

	@Test
	public void screenRequestIsAnsweredInDatagramsUntilRequestsStop() throws Exception {
		DatagramSocket phone = udp(local);
		// Each attempt waits 300 ms for a reply.
		phone.setSoTimeout(300);
		byte[] request = new byte[1450];
		// Type 26 at offset 0 asks for the screen. The request is resent up to 20 times, until a
		// whole image comes back.
		ByteBuffer.wrap(request).putInt(0, 26);
		byte[] image = null;
		for (int i = 0; i < 20 && image == null; i++) {
			send(phone, request, DISCOVERY);
			try {
				image = screen(phone);
			} catch (SocketTimeoutException e) {
			}
		}
		assertNotNull("no screen sent", image);
		assertNotNull("not an image", BitmapFactory.decodeByteArray(image, 0, image.length));

		// After 3 s of looper time with no request, capture stops and the buffer is released.
		idleFor(3);
		waitFor("capture stopped", () -> server.buffer == null && !server.capturing);
	}

	@Test
	public void commandListenerReportsVolumeAndWifiList() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		JSONObject volume = new JSONObject(CifsServer.commandListener.getVolumeJson());
		assertEquals("get_volume", volume.getString("action"));
		assertEquals(5, volume.getInt("currentVolume"));
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getInt("maxVolume"));

		WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("weak", "00:00:00:00:00:01", "[WPA2-PSK-CCMP]", -80, 2412),
				ShadowScanResult.newInstance("near", "00:00:00:00:00:02", "[ESS]", -40, 2412),
				ShadowScanResult.newInstance("old", "00:00:00:00:00:03", "[WEP]", -60, 2412)));
		JSONArray list = new JSONObject(CifsServer.commandListener.getWifiListJson()).getJSONArray("wifi_list");
		assertEquals(3, list.length());
		// The list comes strongest first (-40, -60, then -80 dBm). "[ESS]" is reported as "open",
		// "[WEP]" as "web" and WPA2 as "wpa", under the key "capabilites".
		assertEquals("near", list.getJSONObject(0).getString("ssid"));
		assertEquals("open", list.getJSONObject(0).getString("capabilites"));
		assertEquals("web", list.getJSONObject(1).getString("capabilites"));
		assertEquals("00:00:00:00:00:01", list.getJSONObject(2).getString("bssid"));
		assertEquals("wpa", list.getJSONObject(2).getString("capabilites"));
	}

	@Test
	public void commandListenerOpensVideoAndDrivesTheRegisteredPlayer() throws Exception {
		// The query holds both id and uri; only the uri reaches the Intent.
		CifsServer.commandListener.controlPlayer("setUri", "id=1&uri=http://127.0.0.1:1/v.mp4");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), started.getComponent().getClassName());
		assertEquals("http://127.0.0.1:1/v.mp4", started.getDataString());

		List<String> calls = new ArrayList<>();
		// A proxy that records each PlayerController call by name and returns null.
		PlayerController player = (PlayerController) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {PlayerController.class}, (proxy, method, args) -> {
					calls.add(method.getName());
					return null;
				});
		// Registers through the service's binder, the same way the player screens do.
		ServerRegisterStub.asInterface(server.onBind(new Intent())).registerPlayerCallback(player);
		for (String type : new String[] {"play", "pause", "finish"}) {
			CifsServer.commandListener.controlPlayer(type, "");
		}
		// play, pause and finish map to start, pause and stop, in that order.
		assertEquals(Arrays.asList("start", "pause", "stop"), calls);
	}

	@Test
	public void commandListenerJoinsTheNamedNetwork() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
		// With the password "short", the answer is the WiFidisconnected3 toast.
		CifsServer.commandListener.connectWifi("connect", "Home", "short");
		waitFor("short password toast", () -> app.getString(R.string.WiFidisconnected3).equals(ShadowToast.getTextOfLatestToast()));

		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -50, 2412)));
		// Once the scan shows "Home", the same call adds that network, with the SSID and key in
		// quotes and the BSSID taken from the scan.
		CifsServer.commandListener.connectWifi("connect", "Home", "secret123");
		waitFor("the long toast from its own thread", () -> ShadowToast.showedToast(app.getString(R.string.WiFidisconnected5)));
		waitFor("joined", () -> !wifi.getConfiguredNetworks().isEmpty());
		WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
		assertEquals("\"Home\"", joined.SSID);
		assertEquals("00:11:22:33:44:55", joined.BSSID);
		assertEquals("\"secret123\"", joined.preSharedKey);
		// The connect posts a 45-s check and leaves dialogs open; this call lets the check run and
		// then closes them.
		passTheWifiCheckAndCloseDialogs();

		// asked to join the network it is on (its name in quotes, as Android gives it): a toast, on a thread that then ends
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Home");
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		CifsServer.commandListener.connectWifi("connect", "Home", "secret123");
		// WiFidisconnected4 is filled with the SSID exactly as getSSID() returns it.
		String onIt = String.format(app.getString(R.string.WiFidisconnected4), wifi.getConnectionInfo().getSSID());
		waitFor("the toast", () -> onIt.equals(ShadowToast.getTextOfLatestToast()));
		// Each round advances the looper by a second, so the toast's thread can finish.
		waitFor("its thread to end", () -> {
			idleFor(1);
			return threadsIn(SsidDisconnectToast.class.getName()) == 0;
		});
	}

	@Test
	public void bootAndServerActionStartTheService() {
		for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, "com.zalletia.intent.BELNENEX_SERVER"}) {
			// Drains intents left by earlier steps, so the one read after the broadcast belongs to
			// this action.
			while (shadowOf(app).getNextStartedService() != null) {
			}
			app.sendBroadcast(new Intent(action));
			// Delivers the broadcast to its receivers.
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(app).getNextStartedService();
			assertNotNull(action, started);
			assertEquals(CifsServer.class.getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void handlerMessagesZeroToTwelveRun() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
		// Wi-Fi starts off, so message 4 can be seen turning it on and message 5 can be seen
		// leaving it off.
		wifi.setWifiEnabled(false);
		for (int what = 0; what <= 12; what++) {
			// Message 4 takes a list of BSSID, password and SSID; every other message gets
			// "Phone".
			Object obj = what == 4 ? new ArrayList<>(Arrays.asList("00:11:22:33:44:55", "secret123", "Home")) : "Phone";
			// Uptime before sending, used as the base for the 45-s check's due time.
			long now = SystemClock.uptimeMillis();
			server.handler.sendMessage(Message.obtain(server.handler, what, 0, 0, obj));
			shadowOf(Looper.getMainLooper()).idle();
			String toast = ShadowToast.getTextOfLatestToast();
			if (what == 4) {
				// joins the network on its own looper thread behind a wait dialog, then posts the 45-s check
				waitFor("the wait dialog", () -> showing(String.format(app.getString(R.string.pleasewaitWiFi), "Home")));
				// A last scheduled task time of at least now + 45000 shows that the check has been
				// posted.
				waitFor("the 45-s check", () -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() >= now + 45000);
				assertEquals("\"Home\"", wifi.getConfiguredNetworks().get(0).SSID);
				assertTrue(wifi.isWifiEnabled());
				// the box joins: the state receiver closes the dialog on that thread and drops the 45-s check
				WifiInfo info = ShadowWifiInfo.newInstance();
				shadowOf(info).setBSSID("00:11:22:33:44:55");
				shadowOf(wifi).setConnectionInfo(info);
				NetworkInfo joined = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
				shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, joined);
				app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, joined));
				waitFor("the wait dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
				// No task is left scheduled at or after now + 45000, so the check has been
				// removed.
				assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() < now + 45000);
			} else if (what == 5) {
				// opens the hotspot on its own looper thread behind a dialog
				waitFor("the hotspot dialog", () -> showing(app.getString(R.string.open_hotspot)));
				assertFalse(wifi.isWifiEnabled());
				closeDialogs();
			} else if (what == 2) {
				// Messages 2, 3 and 6 toast the client name; only message 3 puts the name in
				// quotes.
				assertEquals(app.getString(R.string.welcome) + " Phone", toast);
			} else if (what == 3) {
				assertEquals(app.getString(R.string.streaming) + " \"Phone\"", toast);
			} else if (what == 6) {
				assertEquals(app.getString(R.string.byebye) + " Phone", toast);
			}
		}
		// Collects every broadcast action; at least one message must have sent the action checked
		// below.
		List<String> broadcasts = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			broadcasts.add(intent.getAction());
		}
		assertTrue(broadcasts.toString(), broadcasts.contains("com.zalletia.intent.EAIRPLAY_SERVER"));
	}

	private static boolean showing(String message) {
		// True only when the latest dialog is a ProgressDialog that is showing the given message.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof ProgressDialog && dialog.isShowing()
				&& message.equals(String.valueOf(shadowOf((ProgressDialog) dialog).getMessage()));
	}

	/**
	 * Lets the 45-s check that connect() posts to the main thread after it adds the network run: waits for the post,
	 * then idles past it. The check closes the wait dialog when the box has an address; then closes what stays open.
	 */
	static void passTheWifiCheckAndCloseDialogs() throws InterruptedException {
		// Uptime before the wait, used as the base for the check's due time.
		long now = SystemClock.uptimeMillis();
		waitFor("the 45-s check", () -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() >= now + 45000);
		// Forty-six seconds of looper time carry the clock past the 45-s check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
		waitFor("the wait dialog to close", () -> "0.0.0.0".equals(NetworkUtil.getLocalIpAndMac(RuntimeEnvironment.getApplication())[0])
				|| !ShadowDialog.getLatestDialog().isShowing());
		closeDialogs();
	}

	/**
	 * Closes, as the Back key does, each dialog still open, and waits until each dialog's own thread has taken it down:
	 * a window left open runs its next frame after Robolectric has reset the display under it, and its thread dies.
	 * The hotspot dialog stays open here: the app closes it once the hotspot is up, and this host has no vendor call to raise it.
	 */
	private static void closeDialogs() throws InterruptedException {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// cancel() closes a dialog the same way the Back key does.
			dialog.cancel();
		}
		waitFor("the dialogs to close", () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	// ---- the phone's side

	private void idleFor(int seconds) {
		// Advances the paused looper's clock, running every task due within that span, such as the
		// 5-s announce.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Gives up after 8 s; assertTrue then fails with the name of what was awaited.
		long end = System.currentTimeMillis() + 8000;
		while (!condition.getAsBoolean()) {
			assertTrue(what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private DatagramSocket udp(InetAddress address) throws IOException {
		// Bound to the given address so datagrams come from it, with a 5 s receive timeout.
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, 0));
		socket.setSoTimeout(5000);
		open.add(socket);
		return socket;
	}

	private Socket control(InetAddress from) throws IOException {
		Socket socket = new Socket(local, server.controlPort, from, 0);
		socket.setSoTimeout(5000);
		open.add(socket);
		return socket;
	}

	private Socket stream() throws IOException {
		Socket socket = new Socket(local, server.serverPort);
		socket.setSoTimeout(5000);
		open.add(socket);
		return socket;
	}

	private void send(DatagramSocket socket, byte[] data, int port) throws IOException {
		// Every datagram goes to the service at 127.0.0.1.
		socket.send(new DatagramPacket(data, data.length, local, port));
	}

	private static String receive(DatagramSocket socket) throws IOException {
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		socket.receive(packet);
		// Only the received length is decoded, using the platform charset.
		return new String(packet.getData(), 0, packet.getLength());
	}

	private static String read(Socket socket, int length) throws IOException {
		byte[] data = new byte[length];
		// readFully blocks until exactly length bytes arrive, or the 5 s timeout throws.
		new DataInputStream(socket.getInputStream()).readFully(data);
		return new String(data);
	}

	/** Discovery request: type 0, text length at byte 12, text at byte 20. */
	private static byte[] request(String text, int declaredLength) {
		// A zeroed buffer, so the type int at offset 0 is 0.
		byte[] data = new byte[1450];
		// The declared length may differ from the real text length, as in the test that points
		// past the buffer.
		ByteBuffer.wrap(data).putInt(12, declaredLength);
		// Copies one byte per character; for example, "FindECloudBox" fills bytes 20 to 32.
		System.arraycopy(text.getBytes(), 0, data, 20, text.length());
		return data;
	}

	/** A type-1 frame in datagrams: 44-byte header, then the chunk. */
	private void sendFrame(DatagramSocket socket, long id, byte[] image, int parts) throws IOException {
		for (int idx = 0; idx < parts; idx++) {
			// Splits the image evenly by integer division: 100 bytes in 3 parts gives 0–33, 33–66
			// and 66–100.
			int from = image.length * idx / parts, to = image.length * (idx + 1) / parts;
			ByteBuffer b = ByteBuffer.allocate(1450);
			// Header layout: type at 0, a zero int, id at 8, total length at 16, chunk index at
			// 20, last index at 24, time at 28, chunk length at 36 and a zero int at 40, 44 bytes
			// in all.
			b.putInt(1).putInt(0).putLong(id).putInt(image.length).putInt(idx).putInt(parts - 1)
					.putLong(System.currentTimeMillis()).putInt(to - from).putInt(0)
					.put(image, from, to - from);
			send(socket, b.array(), DISCOVERY);
		}
	}

	/** Collects one screen sent back in 1450-byte datagrams (type 1, chunks of up to 1400 bytes). */
	private static byte[] screen(DatagramSocket socket) throws IOException {
		byte[] image = null;
		int last = 0;
		// Stops after last + 1 datagrams, so a last index of 2 means three. Each chunk lands at
		// index × 1400, whatever order the chunks arrive in.
		for (int received = 0; image == null || received <= last; received++) {
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			socket.receive(packet);
			assertEquals(1450, packet.getLength());
			ByteBuffer b = ByteBuffer.wrap(packet.getData());
			assertEquals(1, b.getInt(0));
			if (image == null) {
				// The total length at offset 16 of the first datagram sizes the image.
				image = new byte[b.getInt(16)];
			}
			last = b.getInt(24);
			System.arraycopy(packet.getData(), 44, image, b.getInt(20) * 1400, b.getInt(36));
		}
		return image;
	}

	private static byte[] epic(byte[] image) {
		ByteBuffer b = ByteBuffer.allocate(8 + image.length);
		// "EPIC", a 4-byte big-endian length, then the image, so a frame is 8 bytes longer than
		// its PNG.
		b.put("EPIC".getBytes()).putInt(image.length).put(image);
		return b.array();
	}

	private static byte[] png(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff336699);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	private static void assertSize(FrameBuffer frame, int width, int height) {
		assertNotNull("no frame", frame);
		// Decoding proves that the frame's bytes form a whole image.
		Bitmap bitmap = frame.decodeBitmap();
		assertNotNull("frame does not decode", bitmap);
		assertEquals(width, bitmap.getWidth());
		assertEquals(height, bitmap.getHeight());
	}

	private static int threadsIn(String className) {
		int count = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				// A thread counts when its stack has a run() frame of that class; break makes sure
				// a thread with several such frames is counted once.
				if (frame.getClassName().equals(className) && frame.getMethodName().equals("run")) {
					count++;
					break;
				}
			}
		}
		return count;
	}
}
