package com.tornelia.icedroidplus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tornelia.icedroidplus.activities.IceLauncherActivity;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.utility.BatteryStatusMonitor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubs.ics.IcsServer;

/**
 * Runs the app as its host does here: the ICS stand-in on loopback, the remote-settings URL in the cache,
 * then IceLauncherActivity and each activity that the app starts in turn.
 */
public final class AppRun {

	private static IcsServer server;

	public static IcsServer server() throws IOException {
		if (server == null) {
			// Port 0 takes any free port; one server serves every test in the run.
			server = IcsServer.start(0, new File("stubs/server/data/hotel.json"));
		}
		return server;
	}

	/** Starts the app with the settings document at settingsPath on the stand-in ("settings/guest.json", or a whole URL). */
	public static Activity start(String settingsPath) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A test's application is new, but the app's singletons outlive it: drop the one bound to the old one.
		Field battery = BatteryStatusMonitor.class.getDeclaredField("instance");
		battery.setAccessible(true);
		battery.set(null, null);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Paths under settings/ get the server's URL in front; any other value is used as it is.
		IceCache.put(app, "remoteSettingsURL", settingsPath.startsWith("settings/") ? server().url() + settingsPath : settingsPath);
		Activity launcher = Robolectric.buildActivity(IceLauncherActivity.class, new Intent(app, IceLauncherActivity.class)).setup().get();
		// The launcher starts one activity, and that activity is the one returned.
		return follow(launcher, 1);
	}

	/** Starts each activity that the app starts, until `count` have started or 30 s have passed; returns the last. */
	public static Activity follow(Activity current, int count) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long deadline = System.currentTimeMillis() + 30000;
		while (count > 0 && System.currentTimeMillis() < deadline) {
			idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null) {
				// Nothing has started yet, so background work gets time before the next look.
				Thread.sleep(20);
				continue;
			}
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			current = Robolectric.buildActivity(type, next).setup().get();
			count--;
		}
		idle();
		return current;
	}

	/** Runs the main looper until the condition holds; fails after 30 s, as a slow machine may need. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			idle();
		}
	}

	/** Waits until the app has made no call to the stand-in for a second: its start-up refreshes, descriptions among them, are done. */
	public static void settle() throws Exception {
		// calls starts at -1 so the loop runs at least once; it stops when a one-second sleep adds
		// no calls, or after 10 tries.
		for (int calls = -1, tries = 0; calls != server().calls().size() && tries < 10; tries++) {
			calls = server().calls().size();
			Thread.sleep(1000);
			idle();
		}
	}

	/** Lets the main looper run what the background tasks have posted, for up to a second of quiet. */
	public static void idle() throws InterruptedException {
		// Sleeping between idles lets background threads post more work, which the next idle then
		// runs.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
