/*
 * Starts the app from settings documents and checks the first screen, what it shows and which
 * server calls the start made. It also checks the error dialog for a start that fails. Each test
 * reads the server's call count before starting and inspects only the calls after that mark. The
 * raised minimum version is restored in finally, so later starts see the usual minimum again.
 */
package com.tornelia.icedroidplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.DashboardIceActivity;
import com.tornelia.icedroidplus.core.activities.IceApplication;
import com.tornelia.icedroidplus.core.activities.MainIceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import stubs.ics.IcsServer;

/** Start-up: remote settings, device check, session, first screen; and the errors on the way. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-mdpi")
public class StartUpTest {

	/**
	 * subList throws if mark is larger than the current number of calls.
	 */
	private static List<IcsServer.Call> callsSince(int mark) throws Exception {
		List<IcsServer.Call> calls = AppRun.server().calls();
		return calls.subList(mark, calls.size());
	}

	/**
	 * The paths are joined with spaces and later checked with contains, so a wanted name also
	 * matches any longer path that includes it.
	 */
	private static String methods(List<IcsServer.Call> calls) {
		StringBuilder names = new StringBuilder();
		for (IcsServer.Call call : calls) {
			names.append(call.path).append(' ');
		}
		return names.toString();
	}

	@Test
	public void guestTabletOpensTheHomeScreenOfTheGuestOfItsSid() throws Exception {
		int mark = AppRun.server().calls().size();
		Activity first = AppRun.follow(AppRun.start("settings/guest.json"), 1);

		assertTrue(first instanceof MainIceActivity);
		assertEquals("Tomas Okafor", ((TextView) first.findViewById(R.id.MainLayout_GuestName)).getText().toString());
		assertEquals("1502", ((TextView) first.findViewById(R.id.MainLayout_Room)).getText().toString());
		String made = methods(callsSince(mark));
		// Only presence is checked here, not order or count.
		for (String call : new String[] {"settings/guest.json", "CheckDeviceVersion", "getLanguages", "getHotelInfo", "getHomeInfo", "getUser"}) {
			assertTrue(call + " in " + made, made.contains(call));
		}
	}

	@Test
	public void inRoomTabletOpensTheDashboard() throws Exception {
		int mark = AppRun.server().calls().size();
		Activity first = AppRun.follow(AppRun.start("settings/inroom.json"), 1);

		assertTrue(first instanceof DashboardIceActivity);
		assertTrue(methods(callsSince(mark)).contains("settings/inroom.json"));
	}

	@Test
	public void startFailsWithTheReasonGiven() throws Exception {
		// With the minimum raised, the dialog must show the server data's versionMessage word for
		// word.
		AppRun.server().setMinVersion("9.0.0");
		try {
			assertEquals(AppRun.server().data().get("versionMessage").getAsString(), errorShown((IceApplication) AppRun.start("settings/guest.json")));
		} finally {
			AppRun.server().setMinVersion("4.0.0");
		}
		// a settings URL that is not https, and one that nothing answers
		assertEquals("Remote Settings URL Must start with https://", errorShown((IceApplication) AppRun.start("http://localhost/settings/guest.json")));
		// Port 1 on localhost gets no answer, so only the connection wording is matched, not the
		// whole message.
		assertTrue(errorShown((IceApplication) AppRun.start("https://localhost:1/settings/guest.json")).contains("internet connection"));
	}

	/** The message of the error dialog that the start shows, waiting for it up to 20 s. */
	private static String errorShown(IceApplication app) throws Exception {
		// Each round idles, then looks for the dialog by its tag. The dialog's view must exist
		// too, because the message text lives in it. After 400 rounds it returns an empty string,
		// so the caller's assertion fails on the text instead of throwing.
		for (int i = 0; i < 400; i++) {
			AppRun.idle();
			DialogFragment dialog = (DialogFragment) app.getFragmentManager().findFragmentByTag("IceModalDialog");
			if (dialog != null && dialog.getView() != null) {
				return ((TextView) dialog.getView().findViewById(R.id.icemodaldialog_message)).getText().toString();
			}
		}
		return "";
	}
}
