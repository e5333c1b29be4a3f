/*
 * Drives the control protocol end to end. Each test creates a real CifsServer under Robolectric,
 * opens a socket to its control port and writes text requests. Replies carry no terminator, so
 * they are read back by byte count. Side effects are checked through shadows: started activities,
 * toasts, dialogs, audio and Wi-Fi state, and the input events captured by InjectedInput. The
 * server works on its own threads and posts UI work to the main thread, so waitFor polls while
 * idling the main looper.
 */
package com.belnenex.emedia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.input.InputManagerGlobal;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.belnenex.emedia.server.utils.DeviceCipher;
import com.zalletia.belnenex.server.utils.RegistrationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** The 8121 text commands of tasks.ClientHandler, sent by a client on 127.0.0.1 to the running CifsServer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CommandTest.InjectedInput.class)
public class CommandTest {

	/** The device's input system: records the key and pointer events the handler injects. */
	@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
	public static class InjectedInput extends ShadowInputManagerGlobal {
		/**
		 * The list is static so the shadow and the test share it; it is copy-on-write because
		 * events may be added on another thread while the test thread reads and clears them.
		 */
		static final List<String> events = new CopyOnWriteArrayList<>();

		@Implementation
		protected boolean injectInputEvent(InputEvent event, int mode) {
			// A key is recorded as "key <action> <code>", with 0 for down and 1 for up. Anything
			// else is taken to be a MotionEvent and is recorded as "touch <masked action>" plus
			// each pointer's rounded x,y, for example "touch 2 768,288" for a move with one
			// pointer.
			if (event instanceof KeyEvent) {
				KeyEvent key = (KeyEvent) event;
				events.add("key " + key.getAction() + " " + key.getKeyCode());
			} else {
				MotionEvent motion = (MotionEvent) event;
				StringBuilder sb = new StringBuilder("touch " + motion.getActionMasked());
				for (int i = 0; i < motion.getPointerCount(); i++) {
					sb.append(" ").append(Math.round(motion.getX(i))).append(",").append(Math.round(motion.getY(i)));
				}
				events.add(sb.toString());
			}
			return true;
		}

		/**
		 * The overload that takes a uid delegates, so events are recorded whichever variant the
		 * platform calls.
		 */
		@Implementation
		protected boolean injectInputEvent(InputEvent event, int mode, int uid) {
			return injectInputEvent(event, mode);
		}
	}

	private Application app;
	private ServiceController<CifsServer> service;
	private CifsServer server;
	private Socket client;

	/**
	 * The events are cleared because the static list outlives a test. Building the service calls
	 * only onCreate, and the tests connect to controlPort right after that.
	 */
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		InjectedInput.events.clear();
		service = Robolectric.buildService(CifsServer.class).create();
		server = service.get();
	}

	@After
	public void tearDown() throws Exception {
		if (client != null) {
			client.close();
		}
		// Destroying the service ends its sessions. Waiting until the static sessions map is empty
		// keeps one test's session from leaking into the next.
		service.destroy();
		waitFor("the sessions to end", () -> CifsServer.sessions.isEmpty());
	}

	private Socket connect() throws Exception {
		Socket s = new Socket("127.0.0.1", server.controlPort);
		// A missing reply then fails after 10 s instead of blocking the test forever.
		s.setSoTimeout(10000);
		return s;
	}

	/** One request: the name line, the argument lines, an empty line. */
	private static String request(String... lines) {
		// For example, request("KEYEVENT", "24") gives "KEYEVENT\r\n24\r\n\r\n".
		return String.join("\r\n", lines) + "\r\n\r\n";
	}

	/** Writes the requests on the shared client connection. */
	private void write(String requests) throws Exception {
		// All requests in a test share one connection, which is opened on first use.
		if (client == null) {
			client = connect();
		}
		client.getOutputStream().write(requests.getBytes(StandardCharsets.UTF_8));
		client.getOutputStream().flush();
	}

	private void send(String... lines) throws Exception {
		write(request(lines));
	}

	private byte[] read(int n) throws Exception {
		byte[] data = new byte[n];
		// readFully blocks until all n bytes have arrived; DataInputStream adds no buffer, so no
		// bytes are lost between calls.
		new DataInputStream(client.getInputStream()).readFully(data);
		return data;
	}

	private String reply(String expected) throws Exception {
		// Exactly the UTF-8 length of the expected text is read, so the comparison also checks
		// that the reply was not cut short.
		return new String(read(expected.getBytes(StandardCharsets.UTF_8).length), StandardCharsets.UTF_8);
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, which is where toasts and label changes are
		// posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(String what, Callable<Boolean> cond) throws Exception {
		// Polls every 20 ms for up to 10 s, idling the main looper each time so that work posted
		// there can make the condition true.
		long end = System.currentTimeMillis() + 10000;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			idle();
			Thread.sleep(20);
		}
	}

	private Intent nextStarted(String what) throws Exception {
		Intent[] started = new Intent[1];
		// The array carries the intent out of the lambda; getNextStartedActivity removes what it
		// returns, so each call sees the next start.
		waitFor(what, () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		return started[0];
	}

	private void events(String... expected) throws Exception {
		// Waits for at least the expected number of events, then compares the whole list in order,
		// so an extra event also fails; clearing lets the next check start from empty.
		waitFor("events " + String.join("; ", expected), () -> InjectedInput.events.size() >= expected.length);
		assertEquals(Arrays.asList(expected), new ArrayList<>(InjectedInput.events));
		InjectedInput.events.clear();
	}

	private static int le(byte[] b, int off) {
		// Lengths on the wire are 4-byte little-endian ints, so the bytes 10 00 00 00 read as 16.
		return ByteBuffer.wrap(b, off, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	@Test
	public void queriesAreAnswered() throws Exception {
		// Simple queries answer with text: a liveness reply, the version, the features string, and
		// the screen size as two lines.
		send("CheckACK", "x");
		assertEquals("CheckACK online", reply("CheckACK online"));
		send("serverinfo", "x");
		assertEquals("version:" + server.versionCode, reply("version:" + server.versionCode));
		// a request whose end comes in a later write, after a whole one
		write(request("CheckACK", "x") + "serverinfo\r\n");
		// The pause makes the first write arrive on its own. The handler must answer the whole
		// request and hold the partial "serverinfo" until its argument and empty line come. Both
		// replies are then read as one, with nothing between them.
		Thread.sleep(200);
		write("x\r\n\r\n");
		assertEquals("CheckACK online" + "version:" + server.versionCode, reply("CheckACK online" + "version:" + server.versionCode));
		send("getFeatures", "x");
		assertEquals(CifsServer.featuresInfo, reply(CifsServer.featuresInfo));
		// The features text starts with a fixed prefix followed by the version code.
		assertTrue(CifsServer.featuresInfo.startsWith("server_features:sn=0x001f v=" + server.versionCode));
		send("GETFBINFO", "x");
		// Width and height come back as two lines, each ending in CRLF.
		assertEquals("1280\r\n720\r\n", reply("1280\r\n720\r\n"));
	}

	@Test
	public void connectingAndEndingShowOnTheMainScreen() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		CifsClientActivity main = Robolectric.buildActivity(CifsClientActivity.class, launch).setup().get();
		TextView status = main.findViewById(R.id.connect_staus);
		String waiting = main.getString(R.string.staus_waiting);
		String connected = main.getString(R.string.staus_connected);
		assertEquals(waiting, status.getText().toString());

		// sayHello names the client, and the sessions map then holds "Pixel". Once the main looper
		// runs, the label reads connected and a welcome toast shows the name.
		send("sayHello", "Pixel");
		waitFor("the session", () -> CifsServer.sessions.containsValue("Pixel"));
		idle();
		assertEquals(connected, status.getText().toString());
		assertEquals(main.getString(R.string.welcome) + " Pixel", ShadowToast.getTextOfLatestToast());
		send("sayByebye", "Pixel");
		// sayByebye shows a goodbye toast. The session is seen to end only after the socket
		// closes, and then the label goes back to waiting.
		waitFor("the goodbye", () -> (main.getString(R.string.byebye) + " Pixel").equals(ShadowToast.getTextOfLatestToast()));

		client.close();
		// Set to null so that tearDown skips it.
		client = null;
		waitFor("the session to end", () -> CifsServer.sessions.isEmpty());
		waitFor("the waiting label", () -> waiting.equals(status.getText().toString()));
	}

	@Test
	public void muteAndVolumeKeysChangeTheVolumeTheClientReads() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Volume 6 is the known starting point; max comes from the shadow, so the expected text is
		// built from it.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		send("MediaControl", "getCurrentVolume");
		assertEquals("CurrentVolume:6/" + max, reply("CurrentVolume:6/" + max));
		// Muting makes the read volume 0. After key 24 is injected as a down then an up, the
		// volume reads 6 again, not 7.
		send("SETMUTEEVENT", "x");
		send("MediaControl", "getCurrentVolume");
		assertEquals("CurrentVolume:0/" + max, reply("CurrentVolume:0/" + max));

		send("KEYEVENT", "24");
		events("key 0 24", "key 1 24");
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		send("MediaControl", "getCurrentVolume");
		assertEquals("CurrentVolume:6/" + max, reply("CurrentVolume:6/" + max));
		// Key 66 is also injected as a down and up pair.
		send("KEYEVENT", "66");
		events("key 0 66", "key 1 66");
	}

	@Test
	public void touchpadMovesTheCursorAndTapsClick() throws Exception {
		// A quick tap: the three requests in one write, as a phone sends them within 200 ms.
		write(request("TOUCHEVENT", "0", "{10,20}") + request("TOUCHEVENT", "2", "{60,45}") + request("TOUCHEVENT", "1", "{110,70}"));
		// The finger moves 100,50 in all, from 10,20 to 110,70, and the tap is injected as a down
		// and up at 100,50; the click that follows lands on the same point.
		events("touch 0 100,50", "touch 1 100,50");
		send("AIRCLICKEVENT", "x");
		events("touch 0 100,50", "touch 1 100,50");
	}

	@Test
	public void directTouchSlideAndMirrorTouchInjectScreenPoints() throws Exception {
		// After SWICHEVENT 1, the touch point is injected as sent. The slide {400,250} with action
		// 2 arrives as a move at 400,0, and the two mirror points become one down event with two
		// pointers.
		send("SWICHEVENT", "1");
		send("TOUCHEVENT", "0", "{300,200}");
		events("touch 0 300,200");
		send("SLIDEEVENT", "0", "2", "{400,250}");
		events("touch 2 400,0");
		send("MIRRORTOUCHEVENT", "0", "{50,60}{70,80}");
		events("touch 0 50,60 70,80");
	}

	@Test
	public void gyroscopeAndAirMouseMoveThePointer() throws Exception {
		// GYROSCOPEEVENT 500,300 with 0 gives a down at that point, and the air-mouse values give
		// a move to 768,288. After the large gyroscope step, the click lands at 1268,0.
		send("GYROSCOPEEVENT", "500", "300", "0");
		events("touch 0 500,300");
		send("AIRMOUSEEVNET", "0.981", "-0.981", "2");
		events("touch 2 768,288");
		send("GYROSCOPEEVENT", "5000", "-50", "-1");
		send("AIRCLICKEVENT", "x");
		events("touch 0 1268,0", "touch 1 1268,0");
	}

	@Test
	public void screenImageAndAppListAreLengthPrefixed() throws Exception {
		send("STARTIMAGEEVENT", "x");
		// The length counts its own 4 bytes, so length - 4 JPEG bytes follow it.
		int length = le(read(4), 0);
		byte[] jpeg = read(length - 4);
		Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertNotNull(frame);

		send("GETAPPINFOSEVNET", "x");
		byte[] head = read(4);
		byte[] blob = read(le(head, 0) - 4);
		List<String> fields = new ArrayList<>();
		// Each field is a 4-byte length followed by that many UTF-8 bytes; a field "ab" takes 6
		// bytes and moves off on by 6.
		for (int off = 0; off < blob.length;) {
			int n = le(blob, off);
			fields.add(new String(blob, off + 4, n, StandardCharsets.UTF_8));
			off += 4 + n;
		}
		// The entries are five fields each, and the app's label comes right before its package
		// name.
		assertEquals(0, fields.size() % 5);
		int entry = fields.indexOf(app.getPackageName());
		assertEquals(app.getString(R.string.app_name), fields.get(entry - 1));
	}

	@Test
	public void launchCommandsStartTheirScreens() throws Exception {
		// Each command starts one activity, and they are read back in order: fixed music and
		// browser components, this app's launcher activity, a global search intent for the quick
		// search box, and a delete intent for the named package.
		send("STARTMUSICEVENT", "x");
		assertEquals(new ComponentName("com.android.music", "com.android.music.MusicBrowserActivity"), nextStarted("music").getComponent());
		send("STARTBROWSEREVENT", "x");
		assertEquals(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"), nextStarted("browser").getComponent());
		send("STARTAPPEVNET", app.getPackageName());
		assertEquals(CifsClientActivity.class.getName(), nextStarted("app").getComponent().getClassName());
		send("STARTAPPEVNET", "com.android.quicksearchbox");
		assertEquals("android.search.action.GLOBAL_SEARCH", nextStarted("search").getAction());
		send("uninstallApp", "com.example.game");
		Intent delete = nextStarted("uninstall");
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.example.game", delete.getDataString());
	}

	@Test
	public void openNetWorkFileDecryptsTheUrlAndOpensThePlayer() throws Exception {
		String series = RegistrationHelper.getSeries(app);
		String radio = "http://127.0.0.1:9/live.wma";
		// The argument line is "x <Base64 ciphertext> <type>", encrypted under this device's
		// series; the title line is "x <title>" and arrives as the Title extra. The type picks the
		// player: WMA radio opens RadioPlayer, and MP4 opens VideoPlayer.
		send("OpenNetWorkFile", "x " + DeviceCipher.processWithFixedKey(app, series, radio) + " radio/x-ms-wma", "x News");
		Intent started = nextStarted("the radio");
		assertEquals(RadioPlayer.class.getName(), started.getComponent().getClassName());
		assertEquals(radio, started.getDataString());
		assertEquals("radio/x-ms-wma", started.getType());
		assertEquals("News", started.getStringExtra("Title"));

		String video = "http://127.0.0.1:9/clip.mp4";
		send("OpenNetWorkFile", "x " + DeviceCipher.processWithFixedKey(app, series, video) + " video/mp4", "x Clip");
		started = nextStarted("the video");
		assertEquals(VideoPlayer.class.getName(), started.getComponent().getClassName());
		assertEquals(video, started.getDataString());
	}

	@Test
	public void openfileOnTheSharePathTakesTheViewPathWithoutLicence() throws Exception {
		// auth sets /mnt/sdcard on port 8080 as the share. A file under it opens through an
		// implicit VIEW on a path under the netfs folder for the client's host, and the URI keeps
		// %20; the toast shows the decoded name.
		send("auth", "/mnt/sdcard 8080 x");
		send("Openfile", "x /mnt/sdcard/Movies/a%20b.mp4 video/mp4");
		Intent view = nextStarted("the viewer");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertNull(view.getComponent());
		assertEquals("file:///data/netfs/127.0.0.1/mnt/sdcard/Movies/a%20b.mp4", view.getDataString());
		assertEquals("video/mp4", view.getType());
		waitFor("the toast", () -> (app.getString(R.string.streaming) + " \"a b.mp4\"").equals(ShadowToast.getTextOfLatestToast()));

		send("Savefile", "x /mnt/sdcard/Movies/a%20b.mp4");
		// The serverinfo reply shows that Savefile was handled before the started-activity check
		// runs.
		send("serverinfo", "x");
		reply("version:" + server.versionCode);
		assertNull("nothing is mounted, so nothing is copied", shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void closedAndVendorOnlyCommandsAnswerNothingAndKeepTheConnection() throws Exception {
		// None of these requests gets an answer. The serverinfo reply shows that the connection
		// still works and that the requests were handled in order, and no input events were
		// injected.
		send("ImageControl", "getState");
		send("CopyControl", "getInfo");
		send("MediaControl", "pause");
		send("CONTENT", "1", "x hello");
		send("MOUSEENABLEEVENT", "1");
		send("serverinfo", "x");
		assertEquals("version:" + server.versionCode, reply("version:" + server.versionCode));
		assertTrue(InjectedInput.events.isEmpty());
	}

	@Test
	public void screenCapStartsAndStopsThePcmReceiverAndFinishClosesTheViewer() throws Exception {
		send("ScreenCap", "start");
		// ScreenCap start and stop turn the static worker on and off.
		waitFor("the PCM receiver", () -> CifsServer.worker.isRunning());
		send("ScreenCap", "stop");
		waitFor("the PCM receiver to stop", () -> !CifsServer.worker.isRunning());

		// This makes bindService from ScreenCapPlayer connect to this server's binder. Idling
		// delivers the connection, after which the server holds the viewer's callback.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CifsServer.class),
				server.onBind(new Intent(app, CifsServer.class)));
		ScreenCapPlayer viewer = Robolectric.buildActivity(ScreenCapPlayer.class).setup().get();
		idle();
		assertNotNull(server.screenCapCallback);
		send("ScreenCap", "finish");
		waitFor("the viewer to close", () -> {
			// Each poll moves the main looper clock on 100 ms, so tasks posted with a delay also
			// run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return viewer.isFinishing();
		});
	}

	@Test
	public void wifiCommandsOpenTheHotspotAndJoinTheNetwork() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		// OpenWifiAP turns Wi-Fi off and shows the hotspot dialog.
		send("OpenWifiAP", "x");
		waitFor("Wi-Fi off for the hotspot", () -> !wifi.isWifiEnabled());
		waitFor("the hotspot dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

		// The password "abc" is refused with the WiFidisconnected3 toast, and the wait dialog
		// closes. A longer password with a BSSID saves a network with a quoted SSID and key, and
		// Wi-Fi comes back on.
		send("ControlWifi", "MyNet", "abc", "WPA", "0", "0");
		waitFor("the short password refusal", () -> app.getString(R.string.WiFidisconnected3).equals(ShadowToast.getTextOfLatestToast()));
		waitFor("the wait dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
		send("ControlWifi", "HomeNet", "secret123", "00:11:22:33:44:55", "0", "0");
		waitFor("the network", () -> !wifi.getConfiguredNetworks().isEmpty());
		WifiConfiguration config = wifi.getConfiguredNetworks().get(0);
		assertEquals("\"HomeNet\"", config.SSID);
		assertEquals("00:11:22:33:44:55", config.BSSID);
		assertEquals("\"secret123\"", config.preSharedKey);
		assertTrue(wifi.isWifiEnabled());
		ServerTest.passTheWifiCheckAndCloseDialogs();
	}
}
