/*
 * Runs the app the way a device's host would, for a fixed span of wall-clock time. run prepares
 * the device, then alternates sleeping and step. step advances the main looper and passes each
 * service or activity start the app queued to startService or launch. launch and the final pass of
 * run hand screens to show, which walks the view tree and writes the images. The services map and
 * screens list are the shared state: services are created once per class and destroyed only when
 * run ends, while screens only grow and are destroyed when they finish or at the end.
 */
package com.belnenex.emedia.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start of the program: Robolectric stands in for Android, and this runner does the host's part
 * and no more. It delivers BOOT_COMPLETED, starts the services the app asks for, launches the
 * manifest's launcher activity, then keeps the main looper running in real time for
 * -Ddevice.seconds, launching each activity or service the app starts, printing each screen's class
 * and texts and saving a PNG of it under target/screens/. Its external storage has the machine's free
 * space, and its audio output takes the PCM the app writes.
 * Run: mvn -B test -Dtest=Device -Ddevice.seconds=600
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = PlayerTest.PcmTrack.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

	/**
	 * One controller per service class, kept in first-start order, which is also the destroy order
	 * at the end of run; a later start of the same class reuses it.
	 */
	private final Map<Class<?>, ServiceController<?>> services = new LinkedHashMap<>();
	/**
	 * Holds every screen ever launched, finished ones included, so each pass over it checks
	 * isFinishing or isDestroyed first.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();
	private Application app;
	/**
	 * Screenshot counter, pre-incremented in show, so the first PNG is numbered 01.
	 */
	private int shot;

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Falls back to 60 seconds when -Ddevice.seconds is not set.
		long seconds = Long.getLong("device.seconds", 60);
		// Gives any code that reads Settings.Secure.ANDROID_ID the same fixed value on every run.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e7b0c1d2a3f4e56");
		// the device's external storage has the free space of the machine's file system under it
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		// StatFs takes block counts, not bytes, so each byte figure is divided by the shadow's
		// block size and truncated; for example, 8192 free bytes with 4096-byte blocks registers
		// as 2 free blocks.
		int block = ShadowStatFs.BLOCK_SIZE;
		ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / block),
				(int) (storage.getFreeSpace() / block), (int) (storage.getUsableSpace() / block));
		System.out.println("[device] external storage: " + storage.getAbsolutePath());
		// The boot broadcast and 100 ms of looper time come first, so any service starts the
		// receivers queue are started before the launcher screen opens.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		step(100);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launch(launcher);
		// Each pass idles the looper by the real time since the last pass, not a fixed 20 ms, so
		// delayed messages fire close to their wall-clock due time even when a step runs long.
		long end = System.currentTimeMillis() + seconds * 1000;
		long last = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			Thread.sleep(20);
			long now = System.currentTimeMillis();
			step(now - last);
			last = now;
		}
		// Every open screen is captured before any is torn down, so each final image shows a live
		// screen.
		for (ActivityController<?> screen : screens) {
			if (!screen.get().isFinishing()) {
				show(screen.get(), "at the end");
			}
		}
		for (ActivityController<?> screen : screens) {
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
		for (ServiceController<?> service : services.values()) {
			// Services are destroyed only after all screens are gone.
			service.destroy();
		}
	}

	/** Lets the main looper run for the given real time, then starts what the app asked for. */
	private void step(long millis) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		looper.idleFor(Duration.ofMillis(millis));
		ShadowApplication shadowApp = shadowOf(app);
		Intent intent;
		// Queued service starts are handled before queued activity starts, so a service requested
		// in the same step exists before the new screen is set up.
		while ((intent = shadowApp.getNextStartedService()) != null) {
			startService(intent);
		}
		while ((intent = shadowApp.getNextStartedActivity()) != null) {
			launch(intent);
		}
		// A screen that called finish() goes through pause, stop and destroy here, as the host
		// would do; a screen already destroyed is skipped, so none is destroyed twice.
		for (ActivityController<?> screen : new ArrayList<>(screens)) {
			Activity activity = screen.get();
			if (activity.isFinishing() && !activity.isDestroyed()) {
				System.out.println("[device] screen closed: " + activity.getClass().getName());
				screen.pause().stop().destroy();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) throws Exception {
		ComponentName component = intent.getComponent();
		// An implicit intent is resolved through the package manager; an intent that names no
		// declared service is logged and dropped instead of failing the run.
		if (component == null) {
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			if (info == null) {
				System.out.println("[device] no service for " + intent);
				return;
			}
			component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
		}
		try {
			app.getPackageManager().getServiceInfo(component, 0);
		} catch (PackageManager.NameNotFoundException e) {
			System.out.println("[device] no service for " + intent);
			return;
		}
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
		ServiceController<?> controller = services.get(type);
		// Only the first start of a class creates the service and calls onBind once with that
		// start intent.
		if (controller == null) {
			System.out.println("[device] service started: " + type.getName());
			controller = Robolectric.buildService(type, intent).create();
			services.put(type, controller);
			IBinder binder = controller.get().onBind(intent);
			if (binder != null) {
				// the app binds only to the service that has a binder
				shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
			}
		}
		// The start id is the number of distinct services so far, not a per-start count: the first
		// service gets 1, a second class gets 2, and a restart of the first also gets 2.
		controller.withIntent(intent).startCommand(0, services.size());
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent) throws Exception {
		ComponentName component = intent.getComponent();
		// Resolves the same way as startService, against declared activities.
		if (component == null) {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			if (info == null) {
				System.out.println("[device] no activity for " + intent);
				return;
			}
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		try {
			app.getPackageManager().getActivityInfo(component, 0);
		} catch (PackageManager.NameNotFoundException e) {
			System.out.println("[device] no activity for " + intent);
			return;
		}
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
		System.out.println("[device] screen opened: " + type.getName() + " " + intent);
		ActivityController<? extends Activity> controller;
		try {
			// setup drives create, start, postCreate, resume and visible; an exception thrown from
			// that lifecycle code is printed and the screen is skipped, so one broken screen does
			// not end the run.
			controller = Robolectric.buildActivity(type, intent).setup();
		} catch (RuntimeException e) {
			e.printStackTrace(System.out);
			return;
		}
		screens.add(controller);
		// Half a second of looper time lets posted layout and drawing work finish before the
		// screen is captured.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		show(controller.get(), "opened");
	}

	/** Prints the screen's texts and saves a PNG of it. */
	private void show(Activity activity, String when) throws Exception {
		View root = activity.getWindow().getDecorView();
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		String name = activity.getClass().getSimpleName();
		System.out.println("[device] " + name + " (" + when + "): " + texts);
		// A window that has not been laid out has zero size, and createBitmap rejects zero
		// dimensions, so such a screen gets only its text line.
		if (root.getWidth() <= 0 || root.getHeight() <= 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// The counter is zero-padded to two digits, so the third capture of CifsClientActivity is
		// saved as 03-CifsClientActivity.png.
		File file = new File(dir, String.format("%02d-%s.png", ++shot, name));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[device] saved " + file.getPath());
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// A view that is not VISIBLE prunes its whole subtree, so texts of hidden or gone children
		// are never printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Each non-empty text adds " | text" in depth-first tree order; empty TextViews add
		// nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append(" | ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
