/*
 * Exercises room controls reached from the in-room dashboard against a stub room-controls server
 * started from a JSON data file. The tests cover switching lights and setting the thermostat,
 * losing the gateway, opening the web page when the address holds "?", and registering the device
 * from hidden settings. One shared server is started on first use and kept for the whole class, so
 * tests mark the size of its command or registration lists first and check only later entries.
 * dashboard() stores the room in the cache and then starts the app with room controls enabled at
 * the given address.
 */
package com.tornelia.icedroidplus.core.activities;

import static com.tornelia.icedroidplus.AppRun.waitFor;
import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.drawn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fasterxml.jackson.databind.JsonNode;
import com.tornelia.android.widget.ThermostatControl;
import com.tornelia.icedroidplus.AppRun;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.utility.edison.RoomControlsGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;

import stubs.roomcontrols.RoomControlsServer;

/** Room controls from the in-room dashboard, native (socket.io gateway) and web, and the device registration. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-mdpi")
public class RoomControlsJobsTest {

	/**
	 * This server is shared by every test in the class and created by the first gateway() call.
	 */
	private static RoomControlsServer gateway;

	private static RoomControlsServer gateway() throws Exception {
		if (gateway == null) {
			gateway = RoomControlsServer.start(new File("stubs/server/data/roomcontrols.json"));
		}
		return gateway;
	}

	/**
	 * The room is cached before start so the dashboard reads it; an empty room means none is set.
	 */
	private static Activity dashboard(String room, String roomControlsUrl) throws Exception {
		IceCache.put(RuntimeEnvironment.getApplication(), "roomControlsRoom", room);
		return AppRun.follow(AppRun.start("settings/inroom.json?roomControlsEnabled=true&roomControlsUrl=" + roomControlsUrl), 1);
	}

	@Test
	public void nativeRoomControlsSwitchLightsAndSetTheThermostat() throws Exception {
		// Commands already sent by earlier tests are skipped using this mark.
		int marked = gateway().commands().size();
		// These cache entries make the thermostat use Celsius.
		IceCache.put(RuntimeEnvironment.getApplication(), "users_preferred_weather_unit", "C");
		IceCache.put(RuntimeEnvironment.getApplication(), "weatherUnit", true);
		Activity d = dashboard("1204", gateway().url());
		assertEquals(View.VISIBLE, d.findViewById(R.id.dashboardlayout_roomcontrolslayout).getVisibility());
		d.findViewById(R.id.dashboardlayout_roomcontrolsbutton).performClick();
		final Activity rc = AppRun.follow(d, 1);
		assertEquals(RoomControlsIceActivity.class, rc.getClass());

		// subscribe brings the room's controls: first view, the lights
		final ViewGroup grid = (ViewGroup) rc.findViewById(R.id.roomcontrols_grid);
		waitFor(() -> grid.getChildCount() > 0);
		assertTrue(gateway().subscriptions().contains("1204"));
		// The latest handshake's headers carry the app's version string and a 36-character
		// connection id, the length of a hyphenated UUID string.
		java.util.Map<String, List<String>> headers = gateway().handshakes().get(gateway().handshakes().size() - 1);
		assertEquals(rc.getString(R.string.version), headers.get("clientVersion").get(0));
		assertEquals(36, headers.get("connectionGUID").get(0).length());
		assertEquals("Lights", text(rc, R.id.roomcontrols_view));
		assertTrue(drawn(rc.getWindow().getDecorView(), R.id.roomcontrols_viewprevious, R.id.roomcontrols_viewnext));
		assertEquals(View.GONE, rc.findViewById(R.id.roomcontrols_nodata).getVisibility());
		// Controls are found by their label, which includes their state, so the text changes when
		// they switch.
		final RadioButton ceiling = (RadioButton) find(grid, "Ceiling off");
		waitFor(() -> find(grid, "Bedside on") != null); // the room's states follow its controls
		final RadioButton bedside = (RadioButton) find(grid, "Bedside on");
		assertTrue(bedside.isChecked());
		assertNotNull(find(grid, "All off"));

		ceiling.performClick();
		waitFor(() -> gateway().state("1204").at("/switches/ceiling").asBoolean());
		// The whole command JSON is compared, so both its field order and the string value "1"
		// matter.
		JsonNode command = gateway().commands().get(gateway().commands().size() - 1);
		assertEquals("{\"roomID\":\"1204\",\"viewID\":\"1\",\"controlID\":\"ceiling\",\"commandType\":\"state\",\"value\":\"1\"}", command.toString());
		assertEquals("Ceiling on", ceiling.getText().toString());

		// the gateway turns both lights off and tells the room
		find(grid, "All off").performClick();
		// The all-off command reaches the room through the gateway, which unchecks both buttons.
		waitFor(() -> !ceiling.isChecked() && !bedside.isChecked());
		assertEquals("Ceiling off", ceiling.getText().toString());
		assertFalse(gateway().state("1204").at("/switches/bedside").asBoolean());

		// next view: the thermostat, in the scale the guest uses (Celsius here)
		rc.findViewById(R.id.roomcontrols_viewnext).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Climate", text(rc, R.id.roomcontrols_view));
		final TextView target = (TextView) rc.findViewById(R.id.thermostat_temperature);
		// The target and current temperatures come from the gateway's room state as 21.5 and 23.5.
		waitFor(() -> target.getText().toString().startsWith("21.5"));
		assertEquals("celsius", gateway().state("1204").at("/thermostat/tempScale").asText());
		assertTrue(((TextView) rc.findViewById(R.id.thermostat_current)).getText().toString().startsWith("23.5"));

		// half a degree up, sent once the taps stop
		rc.findViewById(R.id.thermostat_temperatureup).performClick();
		// Two taps of half a degree show 22.5 at once. The command waits until three seconds of
		// looper time have passed with no more taps.
		rc.findViewById(R.id.thermostat_temperatureup).performClick();
		assertTrue(target.getText().toString().startsWith("22.5"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor(() -> gateway().state("1204").at("/thermostat/targetTemp").asDouble() == 22.5);

		// fan high, mode heat
		ThermostatControl thermostat = (ThermostatControl) find(grid, ThermostatControl.class);
		find(thermostat, "High").performClick();
		waitFor(() -> "high".equals(gateway().state("1204").at("/thermostat/fanSpeed").asText()));
		find(thermostat, "Heat").performClick();
		waitFor(() -> "heat".equals(gateway().state("1204").at("/thermostat/userMode").asText()));
		assertTrue(((RadioButton) find(thermostat, "Heat")).isChecked());

		List<JsonNode> commands = gateway().commands().subList(marked, gateway().commands().size());
		assertTrue(commands.toString().contains("\"commandType\":\"thermTargetTemp\",\"value\":\"22.5\""));
		// Splitting on the command type and subtracting one counts how often it appears, so
		// exactly one target command was sent for both taps.
		assertEquals(1, commands.toString().split("thermTargetTemp").length - 1);

		// the screen going off and on again connects once more and keeps the controls open
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(rc);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(rc);
		// Resuming reconnects, and the test waits until the gateway reports connected again.
		waitFor(() -> RoomControlsGateway.getInstance().isConnected());
		assertFalse(rc.isFinishing());

		// closing leaves the room and drops the connection (the system pauses the finishing screen)
		rc.findViewById(R.id.roomcontrols_close).performClick();
		assertTrue(rc.isFinishing());
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(rc);
		assertFalse(RoomControlsGateway.getInstance().isConnected());

		// a thermostat configured without its extra info steps by one degree
		Activity plain = dashboard("1206", gateway().url());
		plain.findViewById(R.id.dashboardlayout_roomcontrolsbutton).performClick();
		final Activity rc2 = AppRun.follow(plain, 1);
		waitFor(() -> rc2.findViewById(R.id.thermostat_temperature) != null
				&& ("21" + ThermostatControl.DEGREE_C).equals(text(rc2, R.id.thermostat_temperature)));
		rc2.findViewById(R.id.thermostat_temperatureup).performClick();
		assertEquals("22" + ThermostatControl.DEGREE_C, text(rc2, R.id.thermostat_temperature));
		rc2.findViewById(R.id.roomcontrols_close).performClick();
		// The pause after close drops this screen's connection too.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(rc2);
	}

	@Test
	public void lostGatewayDimsTheControlsAndClosesThemAfterTheRetries() throws Exception {
		// A separate server is used so that stopping it leaves the shared one running.
		RoomControlsServer lost = RoomControlsServer.start(new File("stubs/server/data/roomcontrols.json"));
		Activity d = dashboard("1204", lost.url());
		d.findViewById(R.id.dashboardlayout_roomcontrolsbutton).performClick();
		final Activity rc = AppRun.follow(d, 1);
		final ViewGroup grid = (ViewGroup) rc.findViewById(R.id.roomcontrols_grid);
		waitFor(() -> grid.getChildCount() > 0);
		// The dimmer stays hidden while connected.
		assertTrue(rc.findViewById(R.id.roomcontrols_dimmer_layout).getVisibility() != View.VISIBLE);

		lost.stop();
		waitFor(() -> rc.findViewById(R.id.roomcontrols_dimmer_layout).getVisibility() == View.VISIBLE);
		// four attempts, 1 + 5 + 10 + 15 s apart, then the screen closes
		long deadline = System.currentTimeMillis() + 60000;
		while (!rc.isFinishing() && System.currentTimeMillis() < deadline) {
			AppRun.idle();
			Thread.sleep(500);
		}
		assertTrue(rc.isFinishing());
	}

	@Test
	public void roomControlsNeedARoomAndAQuestionMarkSelectsTheWebPage() throws Exception {
		// no room set in hidden settings: a message, nothing opened
		Activity d = dashboard("", gateway().url());
		d.findViewById(R.id.dashboardlayout_roomcontrolsbutton).performClick();
		AppRun.idle();
		// With no room set, no activity is started; the assertion message prints any intent that
		// was started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// "?" in the address: the gateway's web page for the room
		d = dashboard("1204", gateway().url() + "/?client=web");
		d.findViewById(R.id.dashboardlayout_roomcontrolsbutton).performClick();
		Activity web = AppRun.follow(d, 1);
		assertEquals(FullScreenWebIceActivity.class, web.getClass());
		String url = shadowOf((android.webkit.WebView) web.findViewById(R.id.fullscreenwebactivity_webview)).getLastLoadedUrl();
		// The web address holds the room, a device id, the language and the colours.
		assertTrue(url, url.startsWith(gateway().url() + "/clients/grid/?room=1204&deviceID="));
		assertTrue(url, url.contains("&lang=en&colorActive="));
		// The page is fetched from the stub server to show the address resolves to the room's
		// page.
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, page.getResponseCode());
		assertTrue(read(page.getInputStream()).contains("Harbor Suite"));
	}

	@Test
	public void hiddenSettingsRegisterTheDeviceWithTheGateway() throws Exception {
		int marked = gateway().registrations().size();
		Activity d = dashboard("1204", gateway().url());
		View logo = d.findViewById(R.id.dashboard_logo);
		// Five taps on the logo open the passcode prompt, and the passcode entered here opens
		// global settings.
		for (int i = 0; i < 5; i++) {
			logo.performClick();
		}
		AppRun.idle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText("2468");
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final Activity settings = AppRun.follow(d, 1);
		assertEquals(GlobalSettingsIceActivity.class, settings.getClass());

		assertEquals("1204", text(settings, R.id.globalsettings_roomcontrolsroom));
		settings.findViewById(R.id.globalsettings_registerroomcontrols).performClick();
		// The button is disabled while the request runs, so the test waits for it to be enabled
		// again.
		waitFor(() -> settings.findViewById(R.id.globalsettings_registerroomcontrols).isEnabled());
		assertEquals("Room controls registered successfully", ShadowToast.getTextOfLatestToast());
		List<JsonNode> registrations = gateway().registrations().subList(marked, gateway().registrations().size());
		assertEquals(1, registrations.size());
		assertEquals("1204", registrations.get(0).get("roomID").asText());
		assertFalse(registrations.get(0).get("deviceID").asText().isEmpty());

		// a room the gateway does not know is refused
		((EditText) settings.findViewById(R.id.globalsettings_roomcontrolsroom)).setText("9999");
		settings.findViewById(R.id.globalsettings_registerroomcontrols).performClick();
		waitFor(() -> settings.findViewById(R.id.globalsettings_registerroomcontrols).isEnabled());
		assertEquals("There was a problem registering room controls", ShadowToast.getTextOfLatestToast());
	}

	// ---------------------------------------------------------------- helpers

	private static void assertNull(Object o) {
		// The object's string form is used as the failure message, so a failure shows what was
		// started.
		org.junit.Assert.assertNull(String.valueOf(o), o);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String read(InputStream in) {
		// With the \A delimiter, Scanner reads the whole stream as one token; an empty stream
		// returns "".
		try (Scanner s = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}


	/** The view under root showing the text. */
	private static View find(View root, String text) {
		// Matches the exact whole text, searching depth-first and returning the first match in
		// child order.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View find(View root, Class<?> type) {
		// The root itself is checked first, then its children depth-first; the first instance of
		// the type found is returned, or null if there is none.
		if (type.isInstance(root)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
