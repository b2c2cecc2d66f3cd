/*
 * Each test prepares a device with AppRun.start and a settings file, then clears Robolectric's
 * queues of earlier started services or activities. It then triggers a system event and takes the
 * service Intent the app asked for from the started-service queue and runs that service itself.
 * Effects are awaited with waitFor on the IcsServer stub (its call log or PUSH_DEVICES records),
 * on the registered geofences, on started activities or on posted notifications. The order drain,
 * trigger, startedService matters: startedService takes the first queued start of a class, so an
 * earlier start of the same service would be run instead.
 */
package com.tornelia.icedroidplus.core.utility;

import static com.tornelia.icedroidplus.AppRun.waitFor;
import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.light;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonObject;
import com.tornelia.icedroidplus.AppRun;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.IceApplication;
import com.tornelia.icedroidplus.core.activities.MainIceActivity;
import com.tornelia.icedroidplus.core.global.gcm.GCMIntentService;
import com.tornelia.icedroidplus.core.global.gcm.GCMRegistrar;
import com.tornelia.icedroidplus.core.global.location.IceLocationManager;
import com.tornelia.icedroidplus.core.utility.location.GeofenceIntentService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import stubs.ics.IcsServer;

/**
 * The parts the system starts: the boot receiver, the in-room refresh service, a push message and
 * the hotel geofence. Each is driven as the system would: a broadcast to the app's receivers, and
 * each service the app starts built and started here (Robolectric records startService only).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-mdpi")
public class SystemJobsTest {

	/**
	 * Used as the geofence request ID: hotelGeofence looks it up by this name, and fireTransition
	 * targets it.
	 */
	private static final String HOTEL = "Harbor Crest Hotel";

	@Test
	public void bootStartsTheInRoomAppAndReArmsTheGuestGeofence() throws Exception {
		Application app = RuntimeEnvironment.getApplication();

		// a guest device: the geofence, lost with the reboot, is made again from the cached hotel
		AppRun.follow(AppRun.start("settings/guest.json"), 1);
		// Removing the geofence stands in for its loss at reboot; the null check proves the boot
		// broadcast is what brings it back.
		IceLocationManager.getInstance().removeGeofence(app, HOTEL);
		assertTrue(hotelGeofence() == null);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Lets the boot receiver and any work it posts run before the geofence is looked up.
		AppRun.idle();
		Geofence geofence = hotelGeofence();
		assertNotNull(geofence);
		// Tolerances absorb float rounding of the stored coordinates and radius.
		assertEquals(43.6591, geofence.getLatitude(), 0.0001);
		assertEquals(-70.2568, geofence.getLongitude(), 0.0001);
		assertEquals(400f, geofence.getRadius(), 0.1f);
		// Clears activities started so far, so the in-room part below sees only its own start.
		drainStartedActivities();

		// an in-room device: the app starts
		AppRun.follow(AppRun.start("settings/inroom.json"), 1);
		// Removes the activity started by the in-room setup itself, so the next started activity
		// is the one the boot broadcast caused.
		drainStartedActivities();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppRun.idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(IceApplication.class.getName(), started.getComponent().getClassName());
		// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
		// is not an activity, such as a receiver.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void inRoomRefreshServiceReloadsContentWhileTheDashboardShows() throws Exception {
		IcsServer server = AppRun.server();
		Application app = RuntimeEnvironment.getApplication();
		AppRun.follow(AppRun.start("settings/inroom.json?updateInterval=1000"), 1);

		// IceApplication started the service; run it as the system would
		Intent start = startedService(IceUpdateService.class);
		// Flags 0 and start ID 1, as a first start by the system would deliver.
		Robolectric.buildService(IceUpdateService.class, start).create().startCommand(0, 1);
		// Only calls after this mark are counted, so the content loaded by the app's own start
		// does not satisfy the wait.
		int mark = server.calls().size();
		waitFor(() -> count(server, mark, "GetIceDescriptions") > 0 && count(server, mark, "getUserMainMenus") > 0);

		// once the device is no longer in-room (new settings), the service stops at its next tick
		AppRun.follow(AppRun.start("settings/guest.json"), 1);
		// The first pause gives the service time to reach a tick and stop; the count taken after
		// it excludes any call already in flight.
		Thread.sleep(2500);
		int after = server.calls().size();
		Thread.sleep(2500);
		// A second pause with no new GetIceDescriptions call shows the service stopped rather than
		// just being slow.
		assertEquals(0, count(server, after, "GetIceDescriptions"));
	}

	@Test
	public void pushMessageShowsANotificationThatOpensTheMessage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		// Prevents startedService from matching a GCMIntentService start left over from the app's
		// launch.
		drainStartedServices();

		// the push arrives at the app's GCM receiver, which hands it to GCMIntentService
		Bundle data = new Bundle();
		data.putString("type", "ics_message");
		data.putString("title", "Front desk");
		data.putString("message", "Your car is ready at the entrance.");
		app.sendBroadcast(GoogleCloudMessaging.newMessageIntent(app, data));
		AppRun.idle();
		Intent push = startedService(GCMIntentService.class);
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);

		// GCMIntentService rebroadcasts it; MessageBroadcastReceiver posts the notification
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted by a receiver after the rebroadcast, so it is polled for
		// rather than checked at once.
		waitFor(() -> shadowOf(notifications).getAllNotifications().size() > 0);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Front desk", shadowOf(notification).getContentTitle().toString());
		assertEquals("Your car is ready at the entrance.", shadowOf(notification).getContentText().toString());

		// opening it brings the message to the home screen, which is alive
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainIceActivity.class.getName(), open.getComponent().getClassName());
		// Delivered as onNewIntent to the running activity, as a tap reaches a home screen that is
		// already alive.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, open);
		AppRun.idle();
		DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("IceMessageDialogFragment");
		assertNotNull(dialog);
		assertEquals("Front desk", ((TextView) dialog.getDialog().findViewById(R.id.icemessagedialog_title)).getText().toString());
		// light on the dark header bar
		assertTrue(light(dialog.getDialog().findViewById(R.id.icemessagedialog_title)));
		assertEquals("Your car is ready at the entrance.", ((TextView) dialog.getDialog().findViewById(R.id.icemessagedialog_message)).getText().toString());
	}

	@Test
	public void geofenceEnterAndExitReportTheOnPropertyState() throws Exception {
		IcsServer server = AppRun.server();
		AppRun.follow(AppRun.start("settings/guest.json"), 1);
		assertNotNull(hotelGeofence());
		drainStartedServices();

		// Baseline count; each transition must add exactly one report on top of it.
		int records = server.records(IcsServer.PUSH_DEVICES).size();
		LocationServices.GeofencingApi.fireTransition(Geofence.GEOFENCE_TRANSITION_ENTER, HOTEL);
		runStartedService();
		waitFor(() -> server.records(IcsServer.PUSH_DEVICES).size() > records);
		JsonObject entered = last(server.records(IcsServer.PUSH_DEVICES));
		assertTrue(entered.get("onProperty").getAsBoolean());
		// The report is keyed by the GCM registration ID, not by the Robolectric device.
		assertEquals(GCMRegistrar.gcmRegistrationId, entered.get("deviceId").getAsString());

		LocationServices.GeofencingApi.fireTransition(Geofence.GEOFENCE_TRANSITION_EXIT, HOTEL);
		runStartedService();
		// records + 1: the exit report comes after the enter report.
		waitFor(() -> server.records(IcsServer.PUSH_DEVICES).size() > records + 1);
		assertFalse(last(server.records(IcsServer.PUSH_DEVICES)).get("onProperty").getAsBoolean());
	}

	@Test
	public void arrivingGuestAwayFromTheAppIsRemindedAtMostOnceIn72Hours() throws Exception {
		IcsServer server = AppRun.server();
		Application app = RuntimeEnvironment.getApplication();
		JsonObject hotel = server.data().getAsJsonObject("hotel");
		Activity main;
		synchronized (server) {
			// The reminder flag is on only while the app starts; the finally turns it off even if
			// the start fails, so other tests see the data unchanged.
			hotel.addProperty("AppUseReminder", true);
		}
		try {
			main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		} finally {
			synchronized (server) {
				hotel.addProperty("AppUseReminder", false);
			}
		}
		drainStartedServices();
		// the guest leaves the app (home button)
		InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(main);

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		LocationServices.GeofencingApi.fireTransition(Geofence.GEOFENCE_TRANSITION_ENTER, HOTEL);
		runStartedService();
		waitFor(() -> shadowOf(notifications).getAllNotifications().size() > 0);
		Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(app.getString(com.tornelia.icedroidplus.R.string.app_name), shadowOf(reminder).getContentTitle().toString());
		assertEquals(IceDescriptions.get(app, "notifications", "appUseReminderText"), shadowOf(reminder).getContentText().toString());
		assertEquals(MainIceActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());

		// arriving again the same day: reported, but no second reminder
		notifications.cancelAll();
		int records = server.records(IcsServer.PUSH_DEVICES).size();
		LocationServices.GeofencingApi.fireTransition(Geofence.GEOFENCE_TRANSITION_ENTER, HOTEL);
		runStartedService();
		waitFor(() -> server.records(IcsServer.PUSH_DEVICES).size() > records);
		// After the report arrives, idle lets any reminder that would follow it be posted before
		// counting.
		AppRun.idle();
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	// ---------------------------------------------------------------- helpers

	private static void runStartedService() throws Exception {
		// Takes the GeofenceIntentService start the transition caused and runs it.
		Intent intent = startedService(GeofenceIntentService.class);
		Robolectric.buildService(GeofenceIntentService.class, intent).create().startCommand(0, 1);
	}

	private static Geofence hotelGeofence() {
		for (Geofence geofence : LocationServices.GeofencingApi.getGeofences()) {
			if (HOTEL.equals(geofence.getRequestId())) {
				return geofence;
			}
		}
		return null;
	}

	private static Intent startedService(Class<?> type) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Polls for up to 10 seconds; starts of other classes are taken off the queue and
		// discarded, and the looper is idled only when the queue is empty so pending work can
		// still start the service.
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent != null && type.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
			if (intent == null) {
				AppRun.idle();
			}
		}
		// Reached only when no start of the wanted class turned up before the deadline.
		throw new AssertionError(type.getSimpleName() + " was not started");
	}

	private static void drainStartedServices() {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
			// earlier starts are not part of the job
		}
	}

	private static void drainStartedActivities() {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// earlier starts are not part of the job
		}
	}

	private static int count(IcsServer server, int mark, String method) {
		int n = 0;
		List<IcsServer.Call> calls = server.calls();
		// Counts only calls from mark onward; matching "/" + method on the end compares the whole
		// last path segment, so a method whose name merely ends in the same letters is not
		// counted.
		for (IcsServer.Call call : calls.subList(mark, calls.size())) {
			if (call.method.endsWith("/" + method)) {
				n++;
			}
		}
		return n;
	}

	private static JsonObject last(List<JsonObject> records) {
		// Throws on an empty list; callers use it only after waitFor has seen the list grow.
		return records.get(records.size() - 1);
	}

}
