/*
 * Robolectric tests that open the video, audio and radio screens with Intents shaped like the
 * service's, then check their views and the PlayerController each one registers with CifsServer.
 * setUp creates the service and hands its binder to the shadow application, so the screens'
 * bindService reaches this instance. It also resets the PcmTrack counters and starts a local HTTP
 * server whose /radio context streams a 16-bit sample ramp for 20 s. The main looper is paused, so
 * each test runs it by hand through idle() or waitFor() after every step that posts work. The
 * radio tests watch PcmTrack, which counts the samples the screen writes to AudioTrack.
 */
package com.belnenex.emedia.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnenex.emedia.server.utils.LyricLine;
import com.belnenex.emedia.server.utils.Md5Util;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** The video, audio and radio screens, opened with the Intents the service builds, and their remote control. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayerTest.PcmTrack.class)
public class PlayerTest {

	/** Counts the PCM the radio writes to AudioTrack (the framework shadow has no short[] write). */
	@Implements(AudioTrack.class)
	public static class PcmTrack extends ShadowAudioTrack {
		/**
		 * Running total of shorts written over all writes. setUp and each round of the radio loop
		 * reset it to 0, since a static outlives a test.
		 */
		static final AtomicLong samples = new AtomicLong();
		/**
		 * volatile so that a value set on whichever thread writes the audio is seen by the test
		 * thread polling in waitFor. It stays null until the first write.
		 */
		static volatile short[] first;

		/**
		 * Stands in for the native write. Every call reports all size samples as written, so the
		 * caller never sees a short write.
		 */
		@Implementation
		protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
			// Only the first write is kept, so the radio test compares the very start of the
			// stream. copyOfRange pads with zeros if fewer than four samples follow off.
			if (first == null) {
				first = java.util.Arrays.copyOfRange(data, off, off + 4);
			}
			// size counts shorts, not frames: 1500 ms of 44100 Hz stereo is 44100 × 2 × 1.5 =
			// 132300, the CHUNK the radio tests wait for.
			samples.addAndGet(size);
			return size;
		}
	}

	/** One decoded chunk of the radio: 1500 ms of 44100 Hz stereo. */
	private static final int CHUNK = 132300;

	/**
	 * A fresh folder per test, deleted afterwards, that holds the songs, lyric files and cover
	 * images.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	/**
	 * Kept so that tearDown can destroy the service created in setUp.
	 */
	private ServiceController<CifsServer> service;
	private CifsServer server;
	private HttpServer http;
	/**
	 * Counted down by the /radio handler when an exchange ends in an exception. The count is 1, so
	 * the latch stays open after the first time.
	 */
	private final CountDownLatch streamClosed = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// create() runs only onCreate; the service is not started but is reached through its
		// binder below.
		service = Robolectric.buildService(CifsServer.class).create();
		server = service.get();
		// Without this binding, the screens' bindService would not reach this instance and
		// server.playerController would stay null.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CifsServer.class),
				server.onBind(new Intent(app, CifsServer.class)));
		// Statics survive between tests in one JVM, so the counters are cleared here.
		PcmTrack.samples.set(0);
		PcmTrack.first = null;
		// Any code that checks the external storage state sees it mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 takes any free port; url() reads back the one chosen.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The /radio handler holds its thread for up to 20 s, so each exchange gets its own pooled
		// thread and a second connection is not kept waiting.
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/radio", ex -> {
			// A length of 0 makes the response chunked, with no end given in advance.
			ex.sendResponseHeaders(200, 0);
			byte[] block = new byte[65536];
			int n = 0;
			long end = System.currentTimeMillis() + 20000;
			try (OutputStream out = ex.getResponseBody()) {
				while (System.currentTimeMillis() < end) {
					// Writes sample n as n*7 in little-endian byte order, with n carrying on from
					// block to block. Samples 0, 1, 2 and 3 give 0, 7, 14 and 21, the values
					// radioPlaysHttpAndMmsStreams expects first; higher values wrap at 16 bits
					// through the byte casts.
					for (int i = 0; i < block.length; i += 2, n++) {
						block[i] = (byte) (n * 7);
						block[i + 1] = (byte) ((n * 7) >> 8);
					}
					out.write(block);
					out.flush();
					// Paces the stream at no more than one 64 KiB block per 5 ms over the 20 s.
					Thread.sleep(5);
				}
			} catch (Exception e) {
				// Any exception, such as a write after the client has closed its end, ends the
				// exchange and counts the latch down. Reaching the 20 s end without one leaves the
				// latch up.
				streamClosed.countDown();
			}
		});
		http.start();
	}

	@After
	public void tearDown() {
		// stop(0) does not wait for the exchanges still running.
		http.stop(0);
		service.destroy();
	}

	private String url(String scheme, String path) {
		return scheme + "://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	private static void idle() {
		// Runs every task due now on the paused main looper, such as results posted by background
		// threads and by bindService.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background threads post to it). */
	private static void waitFor(String what, Callable<Boolean> cond) throws Exception {
		// Fails after 15 s. Each round runs the main looper first, because the condition often
		// depends on what background threads have posted to it.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (cond.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Gives the background threads time to make progress before the next check.
			Thread.sleep(20);
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	/** Intent as CifsServer/tasks.ClientHandler build it for the radio and video screens. */
	private Intent streamIntent(Class<?> screen, String url, String mime) {
		// Built on the service's context, which is not an activity, so NEW_TASK is needed to start
		// a screen from it. The "News" title is what the radio test finds in its title view.
		Intent intent = new Intent(server, screen);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setDataAndType(Uri.parse(url), mime);
		intent.putExtra("Title", "News");
		return intent;
	}

	/** Intent as tasks.ClientHandler (Openfile) builds it for the audio screen. */
	private Intent audioIntent(File file) {
		// There is no Title extra: the screen names the track from its file, so My%20Song.mp3
		// shows as "My Song".
		Intent intent = new Intent(server, AudioPlayer.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setDataAndType(Uri.fromFile(file), "audio/mpeg");
		return intent;
	}

	private <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup() takes the screen through create, start and resume; idle() then runs what those
		// steps posted, such as the service connection that registers the player.
		T a = Robolectric.buildActivity(screen, intent).setup().get();
		idle();
		return a;
	}

	// ---- video ----

	@Test
	public void videoPlayerShowsSpinnerRegistersAndObeysRemote() throws Exception {
		VideoPlayer a = open(VideoPlayer.class, streamIntent(VideoPlayer.class, url("http", "/v.mp4"), "video/mp4"));
		assertEquals(View.VISIBLE, visibility(a, R.id.progressBar));
		// Opening the screen registers its PlayerController, which reports the source kind as
		// "video" and a duration of 0.
		PlayerController pc = server.playerController;
		assertNotNull("VideoPlayer registers with CifsServer", pc);
		assertEquals("video", pc.getDataSource());
		assertEquals(0, pc.getDuration());

		// A remote seek to 4000 ms is reported back unchanged and shown in mm:ss form, as "00:04".
		pc.seekTo(4000);
		idle();
		assertEquals(4000, pc.getPosition());
		assertEquals("00:04", text(a, R.id.time_current));
		// start hides the media controller, and pause shows it again.
		pc.start();
		idle();
		assertEquals(View.GONE, visibility(a, R.id.mediacontroller_layout));
		pc.pause();
		idle();
		assertEquals(View.VISIBLE, visibility(a, R.id.mediacontroller_layout));
		// release leaves the screen open; only stop finishes it. After stop, the position query
		// answers -3, as it also does for the audio and radio screens.
		pc.release();
		assertFalse(a.isFinishing());
		pc.stop();
		assertTrue(a.isFinishing());
		assertEquals(-3, pc.getPosition());
	}

	@Test
	public void controlPlayerOpensVideoAndDrivesIt() throws Exception {
		String url = url("http", "/movie.mp4");
		// setUri takes a query string and starts VideoPlayer on its uri value. Robolectric only
		// records the started Intent, so the test opens it by hand.
		server.controlPlayer("setUri", "name=movie&uri=" + url);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), started.getComponent().getClassName());
		assertEquals(url, started.getDataString());
		VideoPlayer a = open(VideoPlayer.class, started);

		// play, pause and finish reach the registered player as start, pause and stop.
		server.controlPlayer("play", "");
		idle();
		assertEquals(View.GONE, visibility(a, R.id.mediacontroller_layout));
		server.controlPlayer("pause", "");
		idle();
		assertEquals(View.VISIBLE, visibility(a, R.id.mediacontroller_layout));
		server.controlPlayer("finish", "");
		assertTrue(a.isFinishing());
	}

	@Test
	public void mediaControlOver8121AnswersFromThePlayer() throws Exception {
		open(VideoPlayer.class, streamIntent(VideoPlayer.class, url("http", "/v.mp4"), "video/mp4"));
		server.playerController.seekTo(7000);
		// The request is the two lines "MediaControl" and the action. The answer is
		// "CurrentPosition:" or "MediaDuration:" followed by the player's value.
		assertEquals("CurrentPosition:7000", command("MediaControl\r\ngetCurrentPosition"));
		assertEquals("MediaDuration:0", command("MediaControl\r\ngetMediaDuration"));
	}

	private String command(String cmd) throws Exception {
		try (Socket s = new Socket("127.0.0.1", server.controlPort)) {
			s.setSoTimeout(10000);
			// The trailing pair of CRLFs ends the request with an empty line.
			s.getOutputStream().write((cmd + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			s.getOutputStream().flush();
			InputStream in = s.getInputStream();
			byte[] buf = new byte[256];
			// A single read of at most 256 bytes is taken as the whole answer; trim() drops the
			// line ending.
			int n = in.read(buf);
			return new String(buf, 0, n, StandardCharsets.UTF_8).trim();
		}
	}

	// ---- audio ----

	private File song(File dir, String name, byte[] data) throws Exception {
		// mkdirs() lets callers pass a folder that does not exist yet.
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), data);
		return f;
	}

	private static byte[] png() {
		// An 8 × 8 opaque image, small enough to put into a tag or next to a track.
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF3366CC);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** An mp3 whose ID3 tag holds an APIC picture frame, followed by silence. */
	private static byte[] mp3WithPicture(byte[] image) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An ID3v2.3 header ("ID3", version 3.0, no flags, all size bytes zero), directly followed
		// by an APIC frame ID.
		out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0, 'A', 'P', 'I', 'C'});
		// The frame size, written big-endian, holds the image length alone.
		out.write(new byte[] {(byte) (image.length >> 24), (byte) (image.length >> 16), (byte) (image.length >> 8), (byte) image.length});
		// Two frame flag bytes, then the text-encoding byte.
		out.write(new byte[] {0, 0, 0});
		out.write("image/png".getBytes(StandardCharsets.US_ASCII));
		// The MIME type's terminator, the picture-type byte and the empty description's
		// terminator.
		out.write(new byte[] {0, 0, 0});
		out.write(image);
		// 8 KiB of zeros after the picture stand in as the audio.
		out.write(new byte[8192]);
		return out.toByteArray();
	}

	@Test
	public void audioPlayerShowsTitleCoverLyricsAndTime() throws Exception {
		File dir = tmp.newFolder("album");
		// The %20 in the file name is decoded for the title, and the .lrc with the same base name
		// is picked up as the track's lyrics.
		File mp3 = song(dir, "My%20Song.mp3", mp3WithPicture(png()));
		// [ar:] fills the author and is not a lyric line, so two lines remain: [00:01.50] is 1.5
		// s, or 1500 ms, and [00:03] is 3000 ms.
		song(dir, "My%20Song.lrc", "[ar:The Band]\n[00:01.50]first line\n[00:03]second line\n".getBytes(StandardCharsets.UTF_8));
		AudioPlayer a = open(AudioPlayer.class, audioIntent(mp3));

		assertEquals("My Song", text(a, R.id.musictitle));
		waitFor("lyrics", () -> visibility(a, R.id.no_lrc) == View.GONE);
		assertEquals(View.VISIBLE, visibility(a, R.id.LyricShow));
		assertEquals("The Band", text(a, R.id.musicAuthor));
		assertEquals(2, a.lyricLines.size());
		LyricLine second = (LyricLine) a.lyricLines.get(1);
		assertEquals(1500, ((LyricLine) a.lyricLines.get(0)).getTime());
		assertEquals(3000, second.getTime());
		assertEquals("second line", second.getText());
		ImageView cover = a.findViewById(R.id.musicphoto);
		// A cleared background with a drawable set means the placeholder has given way to the
		// tag's picture.
		waitFor("embedded cover", () -> cover.getBackground() == null && cover.getDrawable() != null);
		waitFor("time", () -> "00:00".equals(text(a, R.id.time_current)));
	}

	@Test
	public void audioCoverComesFromTagCacheFolderOrPlaceholder() throws Exception {
		File dir = tmp.newFolder("music", "Album");
		File tagged = song(dir, "a.mp3", mp3WithPicture(png()));
		AudioPlayer first = open(AudioPlayer.class, audioIntent(tagged));
		// A cover taken from a tag is cached in the screen's cacheDir, named as the MD5 of the
		// track's path plus ".jpg".
		File cached = new File(first.cacheDir, Md5Util.md5(tagged.getPath()) + ".jpg");
		waitFor("cover cached", () -> cached.length() > 0);
		first.finish();

		// cached: the tag is gone, the cover file named after the track stays in use
		Files.write(tagged.toPath(), new byte[4096]);
		// With the tag overwritten by zeros, the cover is there as soon as the screen opens,
		// without waiting, so it comes from the cache file.
		AudioPlayer again = open(AudioPlayer.class, audioIntent(tagged));
		ImageView cover = again.findViewById(R.id.musicphoto);
		assertNull(cover.getBackground());
		assertNotNull(cover.getDrawable());
		again.finish();

		// folder image, matched whatever its case
		File other = tmp.newFolder("music", "Other");
		File ogg = song(other, "b.ogg", new byte[4096]);
		// The upper-case name is still found as the folder's cover.
		try (FileOutputStream out = new FileOutputStream(new File(other, "Cover.PNG"))) {
			out.write(png());
		}
		AudioPlayer folder = open(AudioPlayer.class, audioIntent(ogg));
		ImageView folderCover = folder.findViewById(R.id.musicphoto);
		waitFor("folder cover", () -> folderCover.getBackground() == null && folderCover.getDrawable() != null);
		folder.finish();

		// nothing found: the placeholder stays
		File bare = song(tmp.newFolder("music", "Bare"), "c.ogg", new byte[4096]);
		AudioPlayer none = open(AudioPlayer.class, audioIntent(bare));
		// There is no condition to wait for here, so the lookup gets 300 ms and one run of the
		// main looper before the placeholder is checked.
		Thread.sleep(300);
		idle();
		assertNotNull(((ImageView) none.findViewById(R.id.musicphoto)).getBackground());
	}

	@Test
	public void audioButtonsAndSeekBarWork() throws Exception {
		AudioPlayer a = open(AudioPlayer.class, audioIntent(song(tmp.newFolder(), "t.mp3", new byte[2048])));
		PlayerController pc = server.playerController;

		// pause and play each hide their own button and show the other one.
		a.findViewById(R.id.pause).performClick();
		assertEquals(View.VISIBLE, visibility(a, R.id.play));
		assertEquals(View.GONE, visibility(a, R.id.pause));
		a.findViewById(R.id.play).performClick();
		assertEquals(View.GONE, visibility(a, R.id.play));
		assertEquals(View.VISIBLE, visibility(a, R.id.pause));

		// Fast-forward from position 0 records 0 + 5000 in seekWhenPrepared.
		a.findViewById(R.id.ffwd).performClick();
		assertEquals(5000, a.mediaPlayer.seekWhenPrepared);
		SeekBar bar = a.findViewById(R.id.mediacontroller_progress);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		// Starting a drag clears autoPlay; ending it sets autoPlay again and seeks to the bar's
		// progress.
		drag.onStartTrackingTouch(bar);
		assertFalse(a.autoPlay);
		// setMax must come first: with the default maximum of 100, setProgress(42000) would be
		// clamped to 100.
		bar.setMax(100000);
		bar.setProgress(42000);
		drag.onStopTrackingTouch(bar);
		assertTrue(a.autoPlay);
		assertEquals(42000, a.mediaPlayer.seekWhenPrepared);

		// prev / next are reported to the phone through the position query
		a.findViewById(R.id.next).performClick();
		// The position query carries the buttons to the phone: next leaves -2 and prev leaves -4.
		assertEquals(-2, pc.getPosition());
		a.findViewById(R.id.prev).performClick();
		assertEquals(-4, pc.getPosition());
	}

	@Test
	public void audioRemoteControlSwitchesTracksAndMirrorsTheButtons() throws Exception {
		File dir = tmp.newFolder("songs");
		File mp3 = song(dir, "one.mp3", new byte[2048]);
		song(dir, "one.lrc", "[00:01.00]la\n".getBytes(StandardCharsets.UTF_8));
		song(dir, "cover.png", png());
		File flac = song(dir, "two.flac", new byte[2048]);
		AudioPlayer a = open(AudioPlayer.class, audioIntent(mp3));
		PlayerController pc = server.playerController;
		assertNotNull("AudioPlayer registers through registerPlayerCallback", pc);
		assertEquals("audio", pc.getDataSource());
		waitFor("lyrics", () -> visibility(a, R.id.LyricShow) == View.VISIBLE);
		ImageView cover = a.findViewById(R.id.musicphoto);
		// A folder cover is cached under cover/ as "$" + the MD5 of the folder's name + "$.jpg",
		// so every track in that folder shares it.
		File cached = new File(a.cacheDir, "cover/$" + Md5Util.md5(dir.getName()) + "$.jpg");
		waitFor("folder cover shown and cached", () -> cover.getBackground() == null && cached.length() > 0);

		// remote pause/start show the same buttons as the on-screen clicks
		pc.pause();
		idle();
		assertEquals(View.VISIBLE, visibility(a, R.id.play));
		assertEquals(View.GONE, visibility(a, R.id.pause));
		pc.start();
		idle();
		assertEquals(View.GONE, visibility(a, R.id.play));
		assertEquals(View.VISIBLE, visibility(a, R.id.pause));
		// setVolume moves the volume bar to the same value.
		pc.setVolume(3);
		assertEquals(3, ((SeekBar) a.findViewById(R.id.volumn_progress)).getProgress());

		// a .flac has no lyrics: the previous track's lyrics path is not kept
		pc.setDataSource(flac.getPath(), true);
		// Draws the cover view while it still holds the previous track's image, before idle() runs
		// the switch to the new track.
		cover.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))); // the old cover is still shown
		idle();
		assertEquals("two", text(a, R.id.musictitle));
		assertEquals(View.VISIBLE, visibility(a, R.id.no_lrc));
		assertEquals(View.GONE, visibility(a, R.id.LyricShow));
		// A new source starts at position 0.
		assertEquals(0, pc.getPosition());

		pc.stop();
		assertEquals(-3, pc.getPosition());
		idle();
		assertTrue(a.isFinishing());
		// Robolectric does not call onServiceDisconnected by itself; calling it on each bound
		// connection unregisters the player.
		for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
			c.onServiceDisconnected(new ComponentName(app, CifsServer.class));
		}
		assertNull("unregistered through unregisterPlayerCallback()", server.playerController);
	}

	// ---- radio ----

	@Test
	public void radioPlaysHttpAndMmsStreams() throws Exception {
		// The mms URL reaches the same HTTP server, and both schemes must deliver the ramp to
		// AudioTrack unchanged.
		for (String scheme : new String[] {"http", "mms"}) {
			PcmTrack.samples.set(0);
			PcmTrack.first = null;
			ActivityController<RadioPlayer> c = Robolectric.buildActivity(RadioPlayer.class,
					streamIntent(RadioPlayer.class, url(scheme, "/radio"), "radio/wma")).setup();
			RadioPlayer a = c.get();
			// Waiting for CHUNK samples means at least one 1500 ms chunk has reached AudioTrack.
			waitFor(scheme + " PCM", () -> PcmTrack.samples.get() >= CHUNK);
			assertArrayEquals(new short[] {0, 7, 14, 21}, PcmTrack.first);
			// While buffering, the title is the Intent's Title with the buffering text in
			// parentheses.
			assertEquals("News(" + a.getString(R.string.text_buffering) + ")", text(a, R.id.musictitle));
			// Takes the screen down so that the next scheme's screen runs alone.
			c.pause().stop().destroy();
		}
	}

	@Test
	public void radioRemoteControl() throws Exception {
		ActivityController<RadioPlayer> c = Robolectric.buildActivity(RadioPlayer.class,
				streamIntent(RadioPlayer.class, url("http", "/radio"), "radio/wma")).setup();
		RadioPlayer a = c.get();
		idle();
		PlayerController pc = server.playerController;
		// The radio screen reports its source as "brocast".
		assertEquals("brocast", pc.getDataSource());
		waitFor("PCM", () -> PcmTrack.samples.get() >= CHUNK);

		pc.pause();
		idle();
		assertEquals(View.VISIBLE, visibility(a, R.id.play));
		assertEquals(View.GONE, visibility(a, R.id.pause));
		pc.start();
		idle();
		assertEquals(View.GONE, visibility(a, R.id.play));
		assertEquals(View.VISIBLE, visibility(a, R.id.pause));

		// release closes the HTTP stream, so the /radio handler's next write fails and counts
		// streamClosed down, yet the screen stays open until stop.
		pc.release();
		assertTrue("release closes the stream", streamClosed.await(15, TimeUnit.SECONDS));
		assertFalse(a.isFinishing());
		pc.stop();
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
	}

	@Test
	public void radioClosesWhenTheStreamFails() throws Exception {
		for (String scheme : new String[] {"http", "mms"}) {
			// No context serves this path, so the HTTP server answers 404 and the screen closes
			// itself.
			RadioPlayer a = open(RadioPlayer.class, streamIntent(RadioPlayer.class, url(scheme, "/missing"), "radio/wma"));
			waitFor(scheme + " error closes the screen", a::isFinishing);
			// The position query then answers -3, as it does after a remote stop.
			assertEquals(-3, server.playerController.getPosition());
		}
	}
}
