/*
 * Robolectric tests that start the image viewer, mirror viewer, copy screen and document screen
 * with hand-built Intents, and then check what each screen shows, caches, writes or toasts. Every
 * download goes to a com.sun HttpServer on loopback. Its single handler first looks for a per-path
 * handler in special, then for bytes in files, and otherwise answers 404. Tests that talk to
 * CifsServer call startServer first, so the activities bind to that one instance. waitFor pumps
 * the paused main looper against a wall-clock deadline while background threads fetch, and later
 * moves the looper clock for delayed work.
 */
package com.belnenex.emedia.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.belnenex.emedia.server.utils.ExpandableByteBuffer;
import com.belnenex.emedia.server.utils.FrameBuffer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Image viewer, mirror viewer, copy and document screens, each started with the Intent the app
 * builds; files come over HTTP from a small server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {

	private Application app;
	private HttpServer http;
	private String base;
	/**
	 * Response bodies keyed by URL path, for example "/mnt/sdcard/a.jpg". Concurrent because the
	 * server's pool threads read it while tests add entries.
	 */
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/**
	 * Per-path handlers that take precedence over files. Tests use them to stall, split or
	 * redirect a response with latches.
	 */
	private final Map<String, HttpHandler> special = new ConcurrentHashMap<>();
	/**
	 * Set only by startServer, so tearDown shuts CifsServer down only in tests that started it.
	 */
	private ServiceController<CifsServer> service;
	private File dir;
	/**
	 * Client sockets opened by tests, closed in tearDown so no connection outlives its test.
	 */
	private final List<Socket> sockets = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Local files named in intents live here; a local file may be a bare path that is never
		// written.
		dir = Files.createTempDirectory("viewer").toFile();
		// Port 0 asks the OS for a free port, and backlog 0 takes the system default.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				String path = ex.getRequestURI().getPath();
				// Matching uses only the URI path, so a query string never selects a different
				// handler.
				HttpHandler h = special.get(path);
				if (h != null) {
					h.handle(ex);
					return;
				}
				byte[] body = files.get(path);
				if (body == null) {
					// A length of -1 sends the 404 with no body.
					ex.sendResponseHeaders(404, -1);
				} else {
					// A fixed Content-Length equal to the body size, so the client sees the whole
					// body once the exchange closes.
					ex.sendResponseHeaders(200, body.length);
					ex.getResponseBody().write(body);
				}
				ex.close();
			}
		});
		http.setExecutor(Executors.newCachedThreadPool()); // a slow answer holds up no other
		http.start();
		// Built after start from the port the server actually bound, since the port is chosen at
		// bind time.
		base = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	@After
	public void tearDown() throws Exception {
		// stop(0) does not wait for open exchanges. shutdownNow then interrupts handlers still
		// parked on a latch, whose InterruptedException is swallowed.
		http.stop(0);
		((ExecutorService) http.getExecutor()).shutdownNow();
		for (Socket s : sockets) {
			s.close();
		}
		if (service != null) {
			// a receive in progress holds the socket's lock on Java 17, so disconnect would wait
			CifsServer.broadcastSocket.close();
			// Destroyed only after the broadcast socket is closed, so onDestroy does not block.
			service.destroy();
		}
	}

	/** Starts CifsServer and lets the screens bind to it, as Android would. */
	private CifsServer startServer() {
		Intent intent = new Intent(app, CifsServer.class);
		// create() runs only onCreate; no start command is delivered.
		service = Robolectric.buildService(CifsServer.class, intent).create();
		// Any bindService for this component now gets this instance's binder, so screens and test
		// share one CifsServer.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CifsServer.class),
				service.get().onBind(intent));
		return service.get();
	}

	/**
	 * Solid colour with a sparse diagonal of white dots so the JPEG is not uniform. With w=320 and
	 * h=240, x=3 gives y=21 and x=36 gives y=252%240=12.
	 */
	private static byte[] jpeg(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		for (int x = 0; x < w; x += 3) {
			b.setPixel(x, (x * 7) % h, Color.WHITE);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private File local(String name, byte[] data) throws Exception {
		File f = new File(dir, name);
		// Creates nested parents for names such as "mnt/sdcard/movie.bin"; with null data only the
		// path exists, not the file.
		f.getParentFile().mkdirs();
		if (data != null) {
			Files.write(f.toPath(), data);
		}
		return f;
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/** Runs the main looper (without moving its clock) until the check holds. */
	private static void waitFor(String what, Check check) throws Exception {
		// A 15 s real-time budget; fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 15000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// idle runs only messages already due, without moving the paused clock. The sleep
			// gives HTTP and executor threads time to post their results.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One more pass runs anything posted after the check turned true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void later(long millis) {
		// Moves the paused looper clock forward and runs every message that falls due within that
		// span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The intent tasks/ClientHandler builds for an image with neighbours (Openfile, image type). */
	private Intent imageIntent(File file, String http, File prev, String httpPrev, File next, String httpNext) {
		Intent intent = new Intent(app, HTTPImagePlayer.class);
		// Neighbour extras are added only when given, so an image with no neighbours carries just
		// httpPath and the data URI.
		if (prev != null) intent.putExtra("prePath", prev.getPath());
		if (next != null) intent.putExtra("nextPath", next.getPath());
		if (httpPrev != null) intent.putExtra("httpprePath", httpPrev);
		if (httpNext != null) intent.putExtra("httpnextPath", httpNext);
		intent.putExtra("httpPath", http);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The data URI is the local file, while httpPath holds the URL the bytes are fetched from.
		intent.setDataAndType(Uri.fromFile(file), "image/jpeg");
		return intent;
	}

	private static Bitmap shown(HTTPImagePlayer p) {
		return p.imageView.getBitmap();
	}

	private static String toast() {
		CharSequence t = ShadowToast.getTextOfLatestToast();
		return t == null ? null : t.toString();
	}

	@Test
	public void imageViewerShowsTheImagePreloadsNeighboursAndObeysTheServer() throws Exception {
		final CifsServer server = startServer();
		files.put("/mnt/sdcard/a.jpg", jpeg(320, 240, Color.RED));
		files.put("/mnt/sdcard/b.jpg", jpeg(200, 100, Color.BLUE));
		files.put("/mnt/sdcard/c.jpg", jpeg(120, 90, Color.GREEN));
		File a = local("a.jpg", null), b = local("b.jpg", null), c = local("c.jpg", null);
		final HTTPImagePlayer p = Robolectric.buildActivity(HTTPImagePlayer.class,
				imageIntent(a, base + "/mnt/sdcard/a.jpg", null, null, b, base + "/mnt/sdcard/b.jpg")).setup().get();

		// Waits for both the shown image and the preloaded neighbour b; cache is keyed by local
		// path.
		waitFor("first image", () -> shown(p) != null && p.cache.get(b.getPath()) != null);
		assertEquals(320, shown(p).getWidth());
		assertFalse(p.progressDialog.isShowing());
		IRemotePlayer remote = server.mediaManager;
		assertNotNull("viewer registered with CifsServer", remote);
		assertEquals("a@$", remote.getState()); // savedState starts as "a"; "$" once shown

		// next image (preloaded): slides in from the cache
		remote.showMedia(b.getPath(), a.getPath(), c.getPath(), base + "/mnt/sdcard/b.jpg",
				base + "/mnt/sdcard/a.jpg", base + "/mnt/sdcard/c.jpg");
		waitFor("next image", () -> shown(p).getWidth() == 200);
		// 1 marks a forward move, from a to its next image b.
		assertEquals(1, p.slideDirection);
		assertEquals(b.getPath() + "@$", remote.getState());
		waitFor("c preloaded", () -> p.cache.get(c.getPath()) != null);

		// A 90-degree turn swaps the sides of the 200x100 image b, which the next asserts check as
		// 100x200.
		remote.seekTo(90);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(100, shown(p).getWidth());
		assertEquals(200, shown(p).getHeight());

		// openUrl loads only when registered; the licence stand-in refuses
		remote.openUrl(c.getPath(), base + "/mnt/sdcard/c.jpg");
		// Gives any delayed load half a second of looper time; imageUri still being b shows c was
		// not opened.
		later(500);
		assertEquals(Uri.fromFile(b), p.imageUri);

		remote.stop();
		assertTrue(p.isFinishing());
	}

	/** The host's wallpaper service (Robolectric's own shadow needs classes of a newer SDK than 35). */
	@Implements(WallpaperManager.class)
	public static class Wallpaper {
		/**
		 * Static so the test can read what the shadowed WallpaperManager received; it is not reset
		 * between tests.
		 */
		static Bitmap set;

		@Implementation
		protected void setBitmap(Bitmap bitmap) {
			set = bitmap;
		}
	}

	@Test
	@Config(shadows = Wallpaper.class)
	public void resumeSetsTheWallpaperSavesThemeAndGoesHome() throws Exception {
		final CifsServer server = startServer();
		files.put("/a.jpg", jpeg(320, 240, Color.RED));
		final HTTPImagePlayer p = Robolectric.buildActivity(HTTPImagePlayer.class,
				imageIntent(local("a.jpg", null), base + "/a.jpg", null, null, null, null)).setup().get();
		waitFor("image", () -> shown(p) != null);

		// resume is expected to save the shown image as theme.jpg, set it as wallpaper and start
		// the home screen.
		server.mediaManager.resume();
		final File theme = new File(p.getFilesDir(), "theme.jpg");
		// peek leaves the intent queued so getNextStartedActivity can take it below.
		waitFor("home screen", () -> shadowOf(app).peekNextStartedActivity() != null);
		byte[] saved = Files.readAllBytes(theme.toPath());
		assertEquals(320, BitmapFactory.decodeByteArray(saved, 0, saved.length).getWidth());
		assertEquals(320, Wallpaper.set.getWidth());
		Intent home = shadowOf(app).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void imageFallsBackToItsOwnFileAndWallpaperFailureToastsOnTheScreen() throws Exception {
		final CifsServer server = startServer();
		final File a = local("a.jpg", jpeg(320, 240, Color.RED));
		final File other = local("other.jpg", jpeg(64, 64, Color.BLUE));
		// One-slot array so the handler lambda can reach the activity, which is built after the
		// lambda.
		final HTTPImagePlayer[] holder = new HTTPImagePlayer[1];
		// Holds the handler until holder[0] is set; without it the handler could dereference null.
		final CountDownLatch created = new CountDownLatch(1);
		// the viewer moves on to another picture while this one is still being fetched
		special.put("/a.jpg", ex -> {
			try {
				created.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// The viewer's current image changes during the fetch, and the 404 that follows makes
			// it fall back to local file a.
			holder[0].imageUri = Uri.fromFile(other);
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		Intent intent = imageIntent(a, base + "/a.jpg", null, null, null, null);
		// Only onCreate runs here, which is enough to start the fetch.
		final HTTPImagePlayer p = holder[0] = Robolectric.buildActivity(HTTPImagePlayer.class, intent).create().get();
		created.countDown();
		waitFor("file fallback", () -> p.cache.get(a.getPath()) != null && !p.loading);
		// The cached buffer decodes to 320 pixels wide, the width of local a, because the server
		// sent nothing.
		assertEquals(320, p.bitmapLoader.decodeBuffer((ExpandableByteBuffer) p.cache.get(a.getPath())).getWidth());

		// the next picture is no picture: the wallpaper task reports its failure through the screen
		files.put("/b.jpg", "not a picture".getBytes());
		// b is never written, so the text served for /b.jpg is the only source for that picture.
		final File b = new File(dir, "b.jpg");
		final HTTPImagePlayer q = Robolectric.buildActivity(HTTPImagePlayer.class,
				imageIntent(a, base + "/a.jpg", null, null, b, base + "/b.jpg")).setup().get();
		waitFor("b preloaded", () -> q.cache.get(b.getPath()) != null);
		// Makes the undecodable b current, so the following resume has no bitmap to set as
		// wallpaper.
		server.mediaManager.showMedia(b.getPath(), a.getPath(), a.getPath(), base + "/b.jpg", base + "/a.jpg", null);
		server.mediaManager.resume();
		waitFor("failure toast", () -> q.getString(R.string.photo_error).equals(toast()));
	}

	@Test
	public void undecodableDownloadFallsBackToTheFileAndAStaleFetchLeavesTheNewImage() throws Exception {
		final CifsServer server = startServer();
		// The server's bytes for a cannot be decoded, while the local a is a real 320x240 JPEG.
		files.put("/a.jpg", "not a picture".getBytes());
		files.put("/b.jpg", jpeg(200, 100, Color.BLUE));
		final File a = local("a.jpg", jpeg(320, 240, Color.RED)), b = local("b.jpg", null), c = local("c.jpg", null);
		// asked trips when c's request reaches the server; answer releases c's response.
		final CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		special.put("/c.jpg", ex -> {
			asked.countDown();
			try {
				answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			byte[] body = jpeg(120, 90, Color.GREEN);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		final HTTPImagePlayer p = Robolectric.buildActivity(HTTPImagePlayer.class,
				imageIntent(a, base + "/a.jpg", null, null, null, null)).setup().get();
		final ThreadPoolExecutor tasks = (ThreadPoolExecutor) p.executor;
		// True when every task submitted to the viewer's executor has finished, running or queued
		// alike.
		final Check idle = () -> tasks.getCompletedTaskCount() == tasks.getTaskCount();
		waitFor("a loaded", idle);
		assertNotNull("the server's bytes are no picture: the local file is shown", shown(p));
		assertEquals(320, shown(p).getWidth());

		// the phone moves on to c, whose server is slow, then to b before c arrives
		IRemotePlayer remote = server.mediaManager;
		remote.showMedia(c.getPath(), null, null, base + "/c.jpg", null, null);
		// Makes sure c's fetch is in flight before the viewer is moved on to b.
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		remote.showMedia(b.getPath(), null, null, base + "/b.jpg", null, null);
		waitFor("b shown", () -> shown(p).getWidth() == 200);
		// c's response is released only after b is shown, so c arrives late.
		answer.countDown();
		waitFor("c's fetch ended", idle);
		// Turning to 100 wide proves the late c did not replace b, since c is 120x90.
		remote.seekTo(90);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("b turns", 100, shown(p).getWidth());

		// a call without a current image leaves the viewer as it is
		remote.showMedia(null, a.getPath(), null, null, base + "/a.jpg", null);
		// Still b, so the call without a current path changed nothing.
		assertEquals(Uri.fromFile(b), p.imageUri);
	}

	@Test
	public void mirrorViewerShowsStreamFramesAndClosesOnScreenCapFinish() throws Exception {
		final CifsServer server = startServer();
		// Started from the server context, as CifsServer itself would start it.
		Intent intent = new Intent(server, ScreenCapPlayer.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		final ScreenCapPlayer player = Robolectric.buildActivity(ScreenCapPlayer.class, intent).setup().get();
		// Set once the player has bound to CifsServer.
		assertNotNull(server.screenCapCallback);

		byte[] frame = jpeg(240, 136, Color.MAGENTA);
		Socket stream = new Socket("127.0.0.1", server.serverPort);
		sockets.add(stream);
		// Eight-byte frame header of four fixed marker bytes and then the JPEG length, big-endian.
		// A length of 0x1234 gives bytes 4-7 as 00 00 12 34.
		byte[] head = {'E', 'P', 'I', 'C', 0, 0, 0, 0};
		head[4] = (byte) (frame.length >> 24); head[5] = (byte) (frame.length >> 16);
		head[6] = (byte) (frame.length >> 8); head[7] = (byte) frame.length;
		stream.getOutputStream().write(head);
		stream.getOutputStream().write(frame);
		stream.getOutputStream().flush();
		// Poll until the decoded frame replaces the view's drawable.
		waitFor("frame shown", () -> player.screenView.getDrawable() instanceof BitmapDrawable);
		Bitmap shown = ((BitmapDrawable) player.screenView.getDrawable()).getBitmap();
		assertEquals(240, shown.getWidth());
		assertEquals(136, shown.getHeight());

		Socket control = new Socket("127.0.0.1", server.controlPort);
		sockets.add(control);
		// CRLF-separated request lines, ended by an empty line.
		control.getOutputStream().write("ScreenCap\r\nfinish\r\n\r\n".getBytes());
		control.getOutputStream().flush();
		// Message 1 is queued on the player's handler; the 600 ms advance below lets it run and
		// finish the activity.
		waitFor("finish queued", () -> player.handler.hasMessages(1));
		later(600);
		assertTrue(player.isFinishing());
	}

	@Test
	public void mirrorFramesTurnByTheirIdAndReuseThePooledBuffer() throws Exception {
		// No CifsServer here; the frame goes straight to the app's session, and tearDown skips the
		// service shutdown.
		final ScreenCapPlayer player = Robolectric.buildActivity(ScreenCapPlayer.class,
				new Intent(app, ScreenCapPlayer.class)).setup().get();
		AppContext ctx = (AppContext) app;
		byte[] frame = jpeg(160, 90, Color.CYAN);
		// obtain hands out a pooled FrameBuffer; store records rotation 90 and the JPEG bytes.
		final FrameBuffer fb = ctx.getCache().obtain();
		fb.store(90, frame, 0, frame.length);
		ctx.getSession().onResult(fb);
		waitFor("turned frame", () -> player.screenView.getDegrees() == 90 && player.currentBitmap != null
				&& player.screenView.getDrawable() != null);
		assertEquals(160, ((BitmapDrawable) player.screenView.getDrawable()).getBitmap().getWidth());
		// Once the frame is shown, the buffer is back in the pool, so the next obtain returns the
		// same instance.
		assertSame(fb, ctx.getCache().obtain());
	}

	/** The intent tasks/ClientHandler builds for Savefile. */
	private Intent copyIntent(String url, File mounted) {
		// Copies land in Upload under external storage; newPath is that folder plus the mounted
		// file's name.
		File upload = new File(Environment.getExternalStorageDirectory(), "Upload");
		upload.mkdirs();
		Intent intent = new Intent(app, CopyRateActivity.class);
		intent.putExtra("httpPath", base + url);
		intent.putExtra("sharePath", base);
		intent.putExtra("path", mounted.getPath());
		intent.putExtra("newPath", upload.getPath() + "/" + mounted.getName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	private static void space(long bytes) {
		// Free and available space in 4096-byte blocks: 100 MiB gives 25600 blocks, and 1000 bytes
		// gives 0.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, (int) (bytes / 4096),
				(int) (bytes / 4096));
	}

	@Test
	public void copyScreenCopiesTheFileShowsProgressAndAnswersCopyControl() throws Exception {
		final CifsServer server = startServer();
		space(100L << 20);
		final byte[] body = new byte[8192];
		// Each byte holds its index mod 256, so a misplaced chunk would fail the content check.
		for (int i = 0; i < body.length; i++) body[i] = (byte) i;
		final CountDownLatch half = new CountDownLatch(1);
		special.put("/mnt/sdcard/movie.bin", ex -> {
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			// Sends half the body and waits, so progress stops at 4096/8192 = 50% until half is
			// released.
			out.write(body, 0, 4096);
			out.flush();
			try {
				half.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			out.write(body, 4096, 4096);
			ex.close();
		});
		File mounted = local("mnt/sdcard/movie.bin", new byte[1]);
		final CopyRateActivity copy = Robolectric.buildActivity(CopyRateActivity.class,
				copyIntent("/mnt/sdcard/movie.bin", mounted)).setup().get();

		waitFor("half copied", () -> "50%".equals(copy.progressText.getText().toString()));
		assertEquals(copy.getString(R.string.copying) + " movie.bin", copy.textView.getText().toString());
		assertEquals(50, copy.progressBar.getProgress());
		// CopyControl answers in lines: command, file name, percent and a flag.
		assertEquals("getCopyProgress\r\nmovie.bin\r\n50\r\nF\r\n", server.copyCallback.getStatus());
		half.countDown();

		waitFor("copy finished", copy::isFinishing);
		File copied = new File(Environment.getExternalStorageDirectory(), "Upload/movie.bin");
		assertTrue(java.util.Arrays.equals(body, Files.readAllBytes(copied.toPath())));
		assertEquals("100%", copy.progressText.getText().toString());
		assertTrue(toast().startsWith(copy.getString(R.string.save_in)));
	}

	@Test
	public void copyFolderRecursivelyAndReportErrorsAndMissingSpace() throws Exception {
		space(100L << 20);
		files.put("/mnt/sdcard/pics/one.jpg", "one".getBytes());
		files.put("/mnt/sdcard/pics/sub/two.jpg", "two!".getBytes());
		// The folder is copied through the server, which holds a file one level down and another
		// two levels down.
		File folder = local("mnt/sdcard/pics/one.jpg", new byte[1]).getParentFile();
		local("mnt/sdcard/pics/sub/two.jpg", new byte[1]);
		final CopyRateActivity copy = Robolectric.buildActivity(CopyRateActivity.class,
				copyIntent("/mnt/sdcard/pics", folder)).setup().get();
		waitFor("folder copied", copy::isFinishing);
		File upload = new File(Environment.getExternalStorageDirectory(), "Upload/pics");
		assertEquals("one", new String(Files.readAllBytes(new File(upload, "one.jpg").toPath())));
		assertEquals("two!", new String(Files.readAllBytes(new File(upload, "sub/two.jpg").toPath())));

		// the phone's server answers 404
		final CopyRateActivity failed = Robolectric.buildActivity(CopyRateActivity.class,
				copyIntent("/mnt/sdcard/gone.bin", local("mnt/sdcard/gone.bin", new byte[1]))).setup().get();
		waitFor("error", failed::isFinishing);
		// The error toast is the target path followed by the error string.
		assertTrue(ShadowToast.showedToast(failed.getIntent().getStringExtra("newPath") + app.getString(R.string.error)));

		// a host that never accepts: the connect timeout ends the copy instead of hanging
		ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try {
			for (int i = 0; i < 4; i++) {
				Socket s = new Socket();
				s.connect(full.getLocalSocketAddress(), 300);
				sockets.add(s);
			}
		} catch (java.io.IOException queueFull) {
		}
		Intent stuck = copyIntent("/x.bin", local("mnt/sdcard/x.bin", new byte[1]));
		// Points the copy at the full listener, where its connect must time out.
		stuck.putExtra("httpPath", "http://127.0.0.1:" + full.getLocalPort() + "/x.bin");
		final CopyRateActivity timedOut = Robolectric.buildActivity(CopyRateActivity.class, stuck).setup().get();
		waitFor("connect timeout", timedOut::isFinishing);
		full.close();

		// Zero free blocks for a 64 KiB file, so the copy stops with finishFlag "SD".
		space(1000);
		files.put("/mnt/sdcard/big.bin", new byte[64 * 1024]);
		final CopyRateActivity noSpace = Robolectric.buildActivity(CopyRateActivity.class,
				copyIntent("/mnt/sdcard/big.bin", local("mnt/sdcard/big.bin", new byte[1]))).setup().get();
		waitFor("no space", noSpace::isFinishing);
		assertEquals("SD", noSpace.finishFlag);
		assertTrue(toast().endsWith(app.getString(R.string.sd_tip)));
	}

	@Test
	public void documentScreenDownloadsItsUrlShowingBytesPercentAndSpeed() throws Exception {
		space(100L << 20);
		final CountDownLatch go = new CountDownLatch(1);
		special.put("/docs/report.pdf", ex -> {
			try {
				go.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(200, 3072);
			ex.getResponseBody().write(new byte[3072]);
			ex.close();
		});
		Intent intent = new Intent(app, DocumentActivity.class).setData(Uri.parse(base + "/docs/report.pdf"));
		final DocumentActivity doc = Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
		// The text before any bytes arrive: size and speed both zero.
		assertEquals("0B  0B/S", doc.loadingText.getText().toString());
		go.countDown();
		waitFor("document downloaded", doc::isFinishing);
		File saved = new File(Environment.getExternalStorageDirectory(), "Upload/report.pdf");
		assertEquals(3072, saved.length());
		assertEquals("100%", doc.progressText.getText().toString());
		// Right after finishing, only the byte count is shown.
		assertEquals("3072B", doc.loadingText.getText().toString());
		later(1000);
		// Once a second of looper time passes, the speed is added: 3072 B / 1024 = 3.0 KB/s.
		assertEquals("3072B  3.0KB/S", doc.loadingText.getText().toString());
		assertTrue(toast().startsWith(doc.getString(R.string.save_in)));
	}
}
