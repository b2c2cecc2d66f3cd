/*
 * Drives the app under Robolectric through AppRun on an extra-large landscape configuration,
 * against the IcsServer returned by AppRun.server(), whose logged calls and saved records are read
 * back. Each test starts an activity from a settings file, waits on the UI with the MenusJobsTest
 * helpers, and checks both the screen and what the server received. A count taken from ics.calls()
 * or ics.records() before an action marks where that action's traffic begins, so after(ics, mark,
 * method) and the record index see only new entries. Tests that change state the JVM keeps between
 * tests, the chosen language or the server's setting values, put it back in a finally block.
 */
package com.tornelia.icedroidplus.core.fragments;

import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.after;
import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.byText;
import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.click;
import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.dialog;
import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.enabled;
import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.waitFor;
import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.withAdapter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.view.View;

import com.google.gson.JsonObject;
import com.tornelia.icedroidplus.AppRun;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.MainIceActivity;
import com.tornelia.icedroidplus.core.domain.OrderInfo;
import com.tornelia.icedroidplus.core.global.domain.Message;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;
import java.util.List;

import stubs.ics.IcsServer;

/**
 * Jobs 26-30, the guest's account in the profile drawer: languages, messages, folio with express checkout, and
 * the settings (on the in-room dashboard).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-mdpi")
public class AccountJobsTest {

	/**
	 * Guest id that the folio request and the saved checkout are expected to carry for the default
	 * guest of settings/guest.json.
	 */
	private static final String TOMAS = "b7d2e4a9-1502-4c3e-8f10-2a9b6c4d1502";
	/**
	 * Language ids as sent in languageId fields and kept under the "language" cache key.
	 */
	private static final String ENGLISH = "6f1c2a3e-5b4d-4e8f-9a10-2b3c4d5e6f70";
	private static final String SPANISH = "7a9c1e3f-5b7d-4f1a-8c2e-4a6c8e0b2d4f";

	@Test
	public void choosingSpanishReloadsDescriptionsAndMenus() throws Exception {
		IcsServer ics = AppRun.server();
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		waitFor(() -> byText(main, "Hotel Information"));
		// the guest picks the language once the screen has settled: no English refresh still under way
		AppRun.settle();
		// Calls made before this point belong to the start-up and are skipped when the Spanish
		// reloads are checked.
		int mark = ics.calls().size();

		profileItem(main, R.id.profilefragmentlayout_languageitem);
		LanguagesFragment languages = waitFor(() -> shown(main, "LanguagesFragment", LanguagesFragment.class));
		AdapterView<?> list = (AdapterView<?>) languages.getView().findViewById(R.id.languagesfragmentlayout_languageslist);
		// Exactly two languages are offered; the second row is the one checkSpanish expects to be
		// Spanish.
		assertEquals(2, list.getAdapter().getCount());
		// the back button is the phone's
		assertEquals(View.GONE, languages.getView().findViewById(R.id.languagesfragmentlayout_back).getVisibility());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		LanguageConfirmationDialogFragment confirm = waitFor(() -> dialog(main, LanguageConfirmationDialogFragment.TAG,
				LanguageConfirmationDialogFragment.class));
		// Nothing changes until the confirmation dialog's confirm button is pressed.
		confirm.getDialog().findViewById(R.id.languageconfirmationdialog_confirm).performClick();

		// The finally block runs even if a check fails, so a failing assertion here does not leave
		// later tests in Spanish.
		try {
			checkSpanish(ics, main, mark);
		} finally {
			// back to the default language for the tests that follow in this JVM
			IceCache.put(main, "language", ENGLISH);
			GlobalSettings.getInstance().setLocale("en");
			IceDescriptions.loadICEDescriptions(main, ENGLISH);
		}
	}

	private void checkSpanish(IcsServer ics, Activity main, int mark) throws Exception {
		// The language change starts a new MainIceActivity and finishes the old one; follow(main,
		// 1) waits for that next activity.
		Activity restarted = AppRun.follow(main, 1);
		assertTrue(restarted instanceof MainIceActivity && restarted != main);
		assertTrue(main.isFinishing());
		assertEquals(SPANISH, IceCache.get(main, "language", ""));
		// The first call of each reload method after the mark must already carry the Spanish id.
		for (String method : new String[] {"GetIceDescriptions", "getHomeInfo", "getUser"}) {
			assertEquals(method, SPANISH, after(ics, mark, method).get(0).json.get("languageId").getAsString());
		}
		waitFor(() -> byText(restarted, "Información del hotel"));
		// getUserMainMenus may be called more than once after the restart, so only the last call
		// is checked.
		assertEquals(SPANISH, after(ics, mark, "getUserMainMenus").get(after(ics, mark, "getUserMainMenus").size() - 1)
				.json.get("languageId").getAsString());
		assertEquals("Ver todo", ((TextView) restarted.findViewById(R.id.menusViewAllButton)).getText().toString());
	}

	@Test
	public void readingAMessageLowersTheUnreadCount() throws Exception {
		IcsServer ics = AppRun.server();
		// The message is added before the app starts so it is in the first list the app loads.
		ics.addMessage(TOMAS, "Spa", "Your massage", "Your massage is booked for 4 PM.");
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);

		MessagesFragment messages = waitFor(() -> shown(main, "MessagesFragment", MessagesFragment.class));
		AdapterView<?> list = waitFor(() -> withAdapter((AdapterView<?>) messages.getView().findViewById(R.id.MessagesFragmentLayout_MessagesList)));
		int count = list.getAdapter().getCount();
		// the back button is the phone's
		assertEquals(View.GONE, messages.getView().findViewById(R.id.MessagesFragmentLayout_Back).getVisibility());
		TextView badge = (TextView) main.findViewById(R.id.messagescount);
		assertEquals(View.VISIBLE, badge.getVisibility());
		// The badge starts equal to the whole list count, so every listed message is taken to be
		// unread at this point.
		assertEquals(String.valueOf(count), badge.getText().toString());

		// Finds the row by subject; if none matched, position stays -1 and getView fails.
		int position = -1;
		for (int i = 0; i < count; i++) {
			if ("Your massage".equals(((Message) list.getAdapter().getItem(i)).messageSubject)) {
				position = i;
			}
		}
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		AppRun.idle();
		MessagesDetailFragment detail = waitFor(() -> shown(main, MessagesDetailFragment.TAG, MessagesDetailFragment.class));
		assertEquals("Your massage", ((TextView) detail.getView().findViewById(R.id.MessagesDetailFragmentLayout_Title)).getText().toString());
		assertEquals("Your massage is booked for 4 PM.",
				((TextView) detail.getView().findViewById(R.id.MessagesDetailFragmentLayout_Content)).getText().toString());
		// The row view that was clicked is the one checked: its unread indicator is no longer
		// activated.
		assertFalse(row.findViewById(R.id.MessageItemLayout_StatusIndicator).isActivated());
		assertEquals(String.valueOf(count - 1), badge.getText().toString());
		// Read state is kept in the private preferences file named by messages_read_cache, under
		// the messageId with the value "Read".
		assertEquals("Read", main.getSharedPreferences(main.getString(R.string.messages_read_cache), Context.MODE_PRIVATE)
				.getString(((Message) list.getAdapter().getItem(position)).messageId, null));

		// reading the same message again does not count twice
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AppRun.idle();
		assertEquals(String.valueOf(count - 1), badge.getText().toString());
	}

	@Test
	public void folioTotalsAndExpressCheckoutOnTheCheckoutDay() throws Exception {
		IcsServer ics = AppRun.server();
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		int mark = ics.calls().size();
		// Saved checkouts before this test; the one this test makes is then at index checkouts.
		int checkouts = ics.records(IcsServer.CHECKOUTS).size();

		FolioFragment folio = openFolio(main);
		AdapterView<?> charges = waitFor(() -> withAdapter((AdapterView<?>) folio.getView().findViewById(R.id.foliofragmentlayout_chargeslist)));
		BigDecimal sum = BigDecimal.ZERO;
		for (int i = 0; i < charges.getAdapter().getCount(); i++) {
			sum = sum.add(((OrderInfo) charges.getAdapter().getItem(i)).price.value);
		}
		// The charges must add up to at least 665.00, which shows the list has loaded.
		assertTrue(sum.compareTo(new BigDecimal("665.00")) >= 0);
		// the back button is the phone's
		assertEquals(View.GONE, folio.getView().findViewById(R.id.foliofragmentlayout_back).getVisibility());
		String total = ((TextView) folio.getView().findViewById(R.id.foliofragmentlayout_total)).getText().toString();
		// Keeps only digits and dots, so a total shown as "$665.00" becomes 665.00; compareTo
		// ignores scale, so 665.0 and 665.00 count as equal.
		assertEquals(0, new BigDecimal(total.replaceAll("[^0-9.]", "")).compareTo(sum));
		assertEquals(TOMAS, after(ics, mark, "GetFolioCharge").get(0).json.get("guestId").getAsString());

		// Tapping the first charge opens its detail, titled with that charge's type.
		charges.performItemClick(charges.getAdapter().getView(0, null, charges), 0, 0);
		FolioDetailFragment detail = waitFor(() -> shown(main, "FolioDetailFragment", FolioDetailFragment.class));
		assertEquals(((OrderInfo) charges.getAdapter().getItem(0)).type,
				((TextView) detail.getView().findViewById(R.id.foliodetailfragment_title)).getText().toString());

		// Tomas checks out today and the hotel has express checkout on, with the e-mail required
		View express = waitFor(() -> enabled(folio.getView().findViewById(R.id.foliofragmentlayout_expresscheckout)));
		click(express);
		ExpressCheckoutDialogFragment checkout = waitFor(() -> dialog(main, "ExpressCheckoutDialogFragment", ExpressCheckoutDialogFragment.class));
		// Waits for at least two setting lookups since the mark so that the dialog's settings have
		// arrived before any address is submitted.
		waitFor(() -> after(ics, mark, "GetSettingValueByKey").size() >= 2);
		AppRun.idle();
		assertEquals(total, ((TextView) checkout.getDialog().findViewById(R.id.expresscheckoutdialog_total)).getText().toString());
		TextView error = (TextView) checkout.getDialog().findViewById(R.id.expresscheckoutdialog_emailaddresserror);
		// An empty address gives the required message, a text without a proper address gives the
		// invalid one, and the dialog stays open for both.
		submitCheckout(checkout, "");
		assertEquals("Validation required", error.getText().toString());
		submitCheckout(checkout, "tomas at example");
		assertEquals("Validation invalid", error.getText().toString());
		assertTrue(checkout.getDialog().isShowing());

		// The valid address is saved exactly as typed, case included, and Total is the same text
		// the folio showed.
		submitCheckout(checkout, "Tomas.Okafor@Example.com");
		waitFor(() -> ics.records(IcsServer.CHECKOUTS).size() > checkouts);
		JsonObject saved = ics.records(IcsServer.CHECKOUTS).get(checkouts);
		assertEquals(TOMAS, saved.get("GuestId").getAsString());
		assertEquals("1502", saved.get("RoomID").getAsString());
		assertEquals("Tomas.Okafor@Example.com", saved.get("CheckoutEmail").getAsString());
		assertEquals(total, saved.get("Total").getAsString());
		// The dialog is removed once the checkout is saved.
		assertNull(main.getFragmentManager().findFragmentByTag("ExpressCheckoutDialogFragment"));
	}

	@Test
	public void expressCheckoutNeedsTheCheckoutDayAndTheSetting() throws Exception {
		IcsServer ics = AppRun.server();
		// The server's own settingValues object, so a change here reaches the app on its next
		// GetSettingValueByKey call.
		JsonObject values = ics.data().getAsJsonObject("settingValues");
		int checkouts = ics.records(IcsServer.CHECKOUTS).size();
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		// The finally block sets both keys back to on and true for the tests that follow, even if
		// a check here fails.
		try {
			// e-mail not required: an empty address is accepted
			synchronized (ics) {
				values.addProperty("EXPRESS_CHECKOUT_REQUIRE_EMAILFLAG", "false");
			}
			FolioFragment folio = openFolio(main);
			View express = waitFor(() -> enabled(folio.getView().findViewById(R.id.foliofragmentlayout_expresscheckout)));
			int mark = ics.calls().size();
			click(express);
			ExpressCheckoutDialogFragment checkout = waitFor(() -> dialog(main, "ExpressCheckoutDialogFragment", ExpressCheckoutDialogFragment.class));
			waitFor(() -> !after(ics, mark, "GetSettingValueByKey").isEmpty());
			AppRun.idle();
			submitCheckout(checkout, "");
			waitFor(() -> ics.records(IcsServer.CHECKOUTS).size() > checkouts);
			// With the e-mail flag off, the empty address is saved as an empty string.
			assertEquals("", ics.records(IcsServer.CHECKOUTS).get(checkouts).get("CheckoutEmail").getAsString());

			// switched off at the hotel: no button
			synchronized (ics) {
				values.addProperty("EXPRESS_CHECKOUT_ON_OFF", "off");
			}
			// A fresh folio is opened so it reads the setting after the change; waiting for one
			// lookup after before ensures it has.
			int before = ics.calls().size();
			FolioFragment off = openFolio(main);
			waitFor(() -> after(ics, before, "GetSettingValueByKey").size() >= 1);
			AppRun.idle();
			assertEquals(View.GONE, off.getView().findViewById(R.id.foliofragmentlayout_expresscheckout).getVisibility());
		} finally {
			synchronized (ics) {
				values.addProperty("EXPRESS_CHECKOUT_ON_OFF", "on");
				values.addProperty("EXPRESS_CHECKOUT_REQUIRE_EMAILFLAG", "true");
			}
		}

		// Mara checks out tomorrow: no button even with the setting on
		Activity other = AppRun.follow(AppRun.start("settings/guest.json?guestSid=1001"), 1);
		int before = ics.calls().size();
		FolioFragment folio = openFolio(other);
		waitFor(() -> after(ics, before, "GetSettingValueByKey").size() >= 1);
		AppRun.idle();
		assertEquals(View.GONE, folio.getView().findViewById(R.id.foliofragmentlayout_expresscheckout).getVisibility());
	}

	@Test
	public void roomTabletSettingsChangeUnitsClockAndBrightness() throws Exception {
		Activity dashboard = AppRun.follow(AppRun.start("settings/inroom.json"), 1);
		click(waitFor(() -> enabled(dashboard.findViewById(R.id.dashboardlayout_settingsbutton))));
		SettingsFragment settings = waitFor(() -> shown(dashboard, "SettingsFragment", SettingsFragment.class));
		View view = settings.getView();

		assertEquals(View.VISIBLE, view.findViewById(R.id.settingsfragment_brightness_container).getVisibility());
		// The slider the brightness container shows has the id settingsfragment_volume.
		SeekBar brightness = (SeekBar) view.findViewById(R.id.settingsfragment_volume);
		// The fragment's listener is called around setProgress as a real drag would, so the new
		// value is applied when tracking stops.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(brightness).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(brightness);
		brightness.setProgress(51);
		drag.onStopTrackingTouch(brightness);
		// The expected values agree with 51 of 255: 0.2 as the window fraction and 20 as the
		// stored level.
		assertEquals(0.2f, dashboard.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(20, IceCache.get(dashboard, "brightnessLevel", 0));

		assertEquals(View.VISIBLE, view.findViewById(R.id.settingsfragment_timeframelayout).getVisibility());
		TextView clock = (TextView) dashboard.findViewById(R.id.timealarmlayout_timedisplay);
		view.findViewById(R.id.settingsfragment_time24).performClick();
		AppRun.idle();
		assertTrue(IceCache.get(dashboard, "time24Hour", false));
		// 24-hour time has no suffix, for example 13:05; 12-hour time ends in AM or PM with no
		// space, for example 1:05PM.
		assertTrue(clock.getText().toString(), clock.getText().toString().matches("\\d{1,2}:\\d\\d"));
		view.findViewById(R.id.settingsfragment_time12).performClick();
		AppRun.idle();
		assertFalse(IceCache.get(dashboard, "time24Hour", true));
		assertTrue(clock.getText().toString(), clock.getText().toString().matches("\\d{1,2}:\\d\\d[AP]M"));

		TextView temperature = (TextView) dashboard.findViewById(R.id.weather_currenttemptext);
		// The temperature must be shown before switching units so the switch has a value to
		// convert.
		waitFor(() -> temperature.getText().length() > 0);
		RadioButton celsius = (RadioButton) view.findViewById(R.id.settingsfragment_temperaturec);
		RadioButton fahrenheit = (RadioButton) view.findViewById(R.id.settingsfragment_temperaturef);
		boolean wasCelsius = celsius.isChecked();
		assertTrue(wasCelsius != fahrenheit.isChecked());
		// Clicks the unit not selected first and then the original, so each click changes the
		// setting and the test ends on the unit it started with.
		for (RadioButton unit : wasCelsius ? new RadioButton[] {fahrenheit, celsius} : new RadioButton[] {celsius, fahrenheit}) {
			unit.performClick();
			boolean c = unit == celsius;
			assertEquals(c ? "C" : "F", IceCache.get(dashboard, "users_preferred_weather_unit", ""));
			// weatherUnit is true for Celsius; the default passed is the opposite, so a missing
			// key fails.
			assertEquals(c, IceCache.get(dashboard, "weatherUnit", !c));
			assertEquals(c ? WeatherFragment.DEGREE_C : WeatherFragment.DEGREE_F,
					((TextView) dashboard.findViewById(R.id.weather_currenttempunit)).getText().toString());
		}
		// the hotel reports 54 F
		if (celsius.isChecked()) {
			// 54 F is (54 - 32) × 5 / 9 = 12.2 C, shown as 12.
			assertEquals("12", temperature.getText().toString());
		}

		// distanceUnit is false for miles and true for kilometres.
		view.findViewById(R.id.settingsfragment_distancemi).performClick();
		assertFalse(IceCache.get(dashboard, "distanceUnit", true));
		view.findViewById(R.id.settingsfragment_distancekm).performClick();
		assertTrue(IceCache.get(dashboard, "distanceUnit", false));
	}

	@Test
	public void guestTabletSettingsHaveNoClockOrBrightness() throws Exception {
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		profileItem(main, R.id.profilefragmentlayout_settingsitem);
		SettingsFragment settings = waitFor(() -> shown(main, "SettingsFragment", SettingsFragment.class));
		// On a guest tablet the brightness and clock groups are hidden, as is the fragment's own
		// back button.
		assertEquals(View.GONE, settings.getView().findViewById(R.id.settingsfragment_brightness_container).getVisibility());
		assertEquals(View.GONE, settings.getView().findViewById(R.id.settingsfragment_timeframelayout).getVisibility());
		assertEquals(View.GONE, settings.getView().findViewById(R.id.settingsfragment_back).getVisibility());
	}

	// ---------------------------------------------------------------- helpers

	static <T extends Fragment> T shown(Activity activity, String tag, Class<T> type) {
		// Returns null until a fragment under the tag has the type and a view, which the waitFor
		// calls here treat as not ready yet.
		Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
		return type.isInstance(fragment) && fragment.getView() != null ? type.cast(fragment) : null;
	}

	static void profileItem(Activity main, int id) throws Exception {
		// Items are clicked only once the profile drawer's fragment is shown, then the UI is idled
		// so the click's fragment change takes effect.
		Fragment profile = waitFor(() -> shown(main, "ProfileFragment", ProfileFragment.class));
		profile.getView().findViewById(id).performClick();
		AppRun.idle();
	}

	static FolioFragment openFolio(Activity main) throws Exception {
		// The folio already shown, if any; waiting until the shown one differs makes a reopen
		// return the new fragment, not the old one.
		Fragment old = main.getFragmentManager().findFragmentByTag("FolioFragment");
		profileItem(main, R.id.profilefragmentlayout_folioitem);
		return waitFor(() -> {
			FolioFragment folio = shown(main, "FolioFragment", FolioFragment.class);
			return folio != old ? folio : null;
		});
	}

	static void submitCheckout(ExpressCheckoutDialogFragment checkout, String email) throws InterruptedException {
		((EditText) checkout.getDialog().findViewById(R.id.expresscheckoutdialog_emailaddress)).setText(email);
		checkout.getDialog().findViewById(R.id.expresscheckoutdialog_submit).performClick();
		AppRun.idle();
	}
}
