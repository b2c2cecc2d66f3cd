/*
 * Exercises RequestDialogFragment on an extra-large landscape configuration: opening it as a menu
 * item or an info page's booking button would, filling the fields its RequestType shows,
 * submitting, and reading what IcsServer saved under REQUESTS. A record count taken before each
 * submit is the index waitForRecord returns, so each check sees the record that submit created.
 * Private form fields are reached by reflection through field(), and pickers and option lists
 * through the application's latest popup window. The tests also cover validation messages, the
 * in-room check-out limit, authentication by last name, access code or full name with arrival
 * date, SMS fields, the phone's separate confirmation and the request history.
 */
package com.tornelia.icedroidplus.core.fragments;

import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.byText;
import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.click;
import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.content;
import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.drawn;
import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.enabled;
import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.waitFor;
import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.withAdapter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tornelia.icedroidplus.AppRun;
import com.tornelia.android.widget.DatePicker;
import com.tornelia.android.widget.TimePicker;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.enums.RequestType;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.listeners.MainMenuClickListener;
import com.tornelia.icedroidplus.core.utility.listeners.MainMenuItemClickListener;
import com.tornelia.icedroidplus.core.utility.listeners.MenuClickListener;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

import stubs.ics.IcsServer;

/** Requests: the request form for each request type, its checks, guest authentication, request history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-mdpi")
public class RequestJobsTest {

	/** Each request type: where its menu item is ("" = main menu, "special" = the action of an info page), the item
	 *  or section id, and what the stand-in must have stored besides the common fields. */
	private static final String[][] TYPES = {
			{"Cleaning", "Housekeeping", "hk-clean", "SaveCleaningRequest", "systemFunction=Cleaning"},
			{"Turn Down Service", "Housekeeping", "hk-turndown", "SaveCleaningRequest", "systemFunction=Turn Down Service", "cleaningTime="},
			{"Engineering", "Housekeeping", "hk-eng", "SaveEngineeringRequest", "item=Television", "Description=Shower drips"},
			{"Wake-up Call", "", "m-wakeup", "SaveWakeupRequest", "SnoozeTime=5", "IfSecondCall=No"},
			{"Valet Parking", "", "m-valet", "SaveParkingRequest", "Ticket=T-4417"},
			{"Custom Valet", "", "m-customvalet", "WSValetParking.asmx/SaveCustomRequest", "Ticket=T-4417", "MenuId=m-customvalet"},
			{"Concierge", "", "m-concierge", "SaveConciergeRequest", "Phone=2075550199", "RequestType=Theater tickets", "Description=Shower drips"},
			{"Custom Concierge", "", "m-customconcierge", "WSGuestService.asmx/SaveCustomRequest", "Phone=2075550199", "RequestType=Whale watching", "MenuId=m-customconcierge"},
			{"Custom Miscellaneous", "", "m-misc", "WSGuestService.asmx/SaveCustomRequest", "Phone=2075550199", "Type=Pillow Menu", "MenuId=m-misc", "Description=Shower drips"},
			{"Taxi", "Transportation", "tr-taxi", "SaveTaxiRequest", "PickUpAdd=Hotel lobby", "Destination=Union Station"},
			{"Luxury", "Transportation", "tr-luxury", "SaveLuxuryRequest", "PickUpAdd=Hotel lobby", "Destination=Union Station"},
			{"Railway", "Transportation", "tr-railway", "SaveRailwayRequest", "Departure=Hotel lobby", "Arrival=Union Station", "Passengers=2", "phoneLeftNumber=2075550199"},
			{"Airport Shuttle", "Transportation", "tr-shuttle", "SaveAirShuttleRequest"},
			{"Rent A Car", "Transportation", "tr-rentcar", "SaveRentCarRequest"},
			{"Restaurant Reservations", "special", "d-tidewater", "SaveRestaurantRequest", "PeopleNumber=3", "RestaurantId=d-tidewater"},
			{"Golf", "special", "rec-golf", "SaveGolfRequest", "Golfers=3", "Course=Alder Links Golf", "RecreationSection=rec-golf", "Phone=2075550199", "Type=Golf"},
			{"Personal Trainer", "special", "rec-trainer", "SavePersonalTrainerRequest", "fitnessID=rec-trainer", "Phone=2075550199"},
	};

	@Test
	public void eachRequestTypeSavesWhatTheGuestEntered() throws Exception {
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		// Adding a RequestType without a row here makes the count differ and the test fail.
		assertEquals(RequestType.values().length - 1, TYPES.length); // all but EXPRESS_CHECKOUT (the folio's)
		for (String[] type : TYPES) {
			int mark = AppRun.server().records(IcsServer.REQUESTS).size();
			RequestDialogFragment form = open(main, type[0], type[1], type[2]);
			Dialog dialog = waitForForm(form);
			// the pickers show their icons; the picture's gradient is the phone's
			assertTrue(type[0], drawn(dialog.getWindow().getDecorView(), R.id.requestdialog_imgDatePicker, R.id.imgDatePicker, R.id.imgTimePicker, R.id.requestdialog_imagegradient));
			fill(form, dialog);
			dialog.findViewById(R.id.requestdialog_submit).performClick();
			AppRun.idle();
			JsonObject saved = waitForRecord(mark);

			// The method path is matched by its end, so the service prefix may vary; the custom
			// rows include the service to tell the two SaveCustomRequest endpoints apart.
			assertTrue(type[0] + " went to " + saved.get("method"), saved.get("method").getAsString().endsWith(type[3]));
			assertEquals("Tomas Okafor", saved.get("GuestName").getAsString());
			assertEquals("1502", saved.get("RoomID").getAsString());
			for (int i = 4; i < type.length; i++) {
				// The limit of 2 keeps any "=" inside the value; a missing value is compared as
				// "".
				String[] kv = type[i].split("=", 2);
				// text() gives null for an absent key, so a field the form never sent fails
				// against the expected string.
				assertEquals(type[0] + " " + kv[0], kv.length > 1 ? kv[1] : "", text(saved.get(kv[0])));
			}
			if (type[0].equals("Custom Miscellaneous")) {
				// The two answers come from the extra fields that fill types into for this type.
				assertEquals("[{\"name\":\"Firmness\",\"value\":\"Firmness answer\"},{\"name\":\"Quantity\",\"value\":\"Quantity answer\"}]",
						saved.getAsJsonObject("RequestTypes").get("item").toString());
			}
			// a tablet shows the confirmation in the form
			waitUntil(dialog.findViewById(R.id.requestdialog_submitted), View.VISIBLE);
			// The form is dismissed before the next type so open finds the new fragment under the
			// same tag.
			form.dismiss();
			AppRun.idle();
		}
	}

	@Test
	public void theFormRefusesEmptyFieldsBadNumbersAndTimesOutOfRange() throws Exception {
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		String required = IceDescriptions.get("request", "validationRequiredLabel");
		String invalid = IceDescriptions.get("request", "validationInvalidLabel");

		// taxi without pick-up and destination
		int saves = AppRun.server().calls("SaveTaxiRequest").size();
		RequestDialogFragment form = open(main, "Taxi", "Transportation", "tr-taxi");
		Dialog dialog = waitForForm(form);
		dialog.findViewById(R.id.requestdialog_submit).performClick();
		AppRun.idle();
		assertShown(dialog, R.id.requestdialog_fromfielderror, required);
		assertShown(dialog, R.id.requestdialog_tofielderror, required);

		// a time before now + lead time is not taken from the time picker
		String shown = ((TextView) dialog.findViewById(R.id.requestdialog_timefield)).getText().toString();
		dialog.findViewById(R.id.requestdialog_timefield).performClick();
		TimePicker picker = (TimePicker) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.timePickerPopupLayout_timePicker);
		// The picker's time is set straight to now, which is earlier than now plus the lead time.
		picker.dateTime = IceCalendarManager.getInstance();
		picker.doneButton.performClick();
		assertShown(dialog, R.id.requestdialog_timefielderror, invalid);
		assertEquals(shown, ((TextView) dialog.findViewById(R.id.requestdialog_timefield)).getText().toString());
		form.dismiss();
		AppRun.idle();

		// concierge: no option chosen, a phone number that is none
		form = open(main, "Concierge", "", "m-concierge");
		dialog = waitForForm(form);
		((EditText) field(form, "phoneNumberField")).setText("12ab");
		dialog.findViewById(R.id.requestdialog_submit).performClick();
		AppRun.idle();
		assertEquals(invalid, ((TextView) field(form, "phoneNumberFieldError")).getText().toString());
		assertEquals(View.VISIBLE, ((View) field(form, "phoneNumberFieldError")).getVisibility());
		assertEquals(required, ((TextView) field(form, "optionsFieldError")).getText().toString());
		assertEquals(View.VISIBLE, ((View) field(form, "optionsFieldError")).getVisibility());
		form.dismiss();
		AppRun.idle();
		assertEquals(saves, AppRun.server().calls("SaveTaxiRequest").size());
		// No concierge save body contains the bad number.
		assertEquals(0, AppRun.server().calls("SaveConciergeRequest").stream().filter(c -> c.body.contains("12ab")).count());
	}

	@Test
	public void inRoomTheRequestTimeMustBeBeforeCheckOut() throws Exception {
		Activity dashboard = AppRun.follow(AppRun.start("settings/inroom.json"), 1);
		int mark = AppRun.server().records(IcsServer.REQUESTS).size();
		RequestDialogFragment form = open(dashboard, "Cleaning", "Housekeeping", "hk-clean");
		Dialog dialog = waitForForm(form);
		TextView date = (TextView) dialog.findViewById(R.id.requestdialog_datefield);
		String today = date.getText().toString();
		// Mara Lindqvist (room 1204) checks out tomorrow at 11 AM: the day after is not offered, tomorrow is
		DateTime tomorrow = IceCalendarManager.getInstance().plusDays(1);
		date.performClick();
		// The date picker stays open for a day after the check-out day, so pickDay returns false
		// and the date field keeps today.
		assertTrue(!pickDay(tomorrow.plusDays(1)));
		assertEquals(today, date.getText().toString());
		assertTrue(pickDay(tomorrow));
		assertEquals(IceCalendarManager.printDateWithLocale(tomorrow), date.getText().toString());
		// but not after 11 AM
		TextView time = (TextView) dialog.findViewById(R.id.requestdialog_timefield);
		String shown = time.getText().toString();
		time.performClick();
		TimePicker picker = (TimePicker) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.timePickerPopupLayout_timePicker);
		// Two hours after check-out is refused and leaves the time field as it was; two hours
		// before is accepted.
		picker.dateTime = GuestUserInfo.getInstance().checkOutDate.plusHours(2);
		picker.doneButton.performClick();
		assertShown(dialog, R.id.requestdialog_timefielderror, IceDescriptions.get("request", "validationInvalidLabel"));
		assertEquals(shown, time.getText().toString());
		picker.dateTime = GuestUserInfo.getInstance().checkOutDate.minusHours(2);
		picker.doneButton.performClick();
		assertEquals(IceCalendarManager.printTimeWithLocale(picker.dateTime), time.getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.requestdialog_timefielderror).getVisibility());

		dialog.findViewById(R.id.requestdialog_submit).performClick();
		AppRun.idle();
		JsonObject saved = waitForRecord(mark);
		assertEquals("1204", saved.get("RoomID").getAsString());
		// RequestDateTime is the chosen time printed in UTC with the pattern "E MMM d H:mm:ss yyyy
		// z".
		assertEquals(IceCalendarManager.getDateTimeFormat("E MMM d H:mm:ss yyyy z").withZoneUTC().print(GuestUserInfo.getInstance().checkOutDate.minusHours(2)),
				saved.get("RequestDateTime").getAsString());
		form.dismiss();
		AppRun.idle();
	}

	/** Taps the day in the open date picker (its grid fills in the background); false if the picker did not take it. */
	static boolean pickDay(DateTime day) throws Exception {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		DatePicker picker = (DatePicker) popup.getContentView().findViewById(R.id.datePickerPopupLayout_datePicker);
		GridView days = (GridView) picker.findViewById(R.id.datepicker_daygrid);
		// Looks at most at the shown month and the one after it before giving up.
		for (int month = 0; month < 2; month++) {
			Object adapter = days.getAdapter();
			long deadline = System.currentTimeMillis() + 5000;
			// Waits up to 5 seconds for the grid's adapter; for the second month it also waits
			// until month-forward has replaced the adapter.
			while ((days.getAdapter() == null || days.getAdapter() == adapter && month > 0) && System.currentTimeMillis() < deadline) {
				AppRun.idle();
			}
			// Lets Robolectric create the grid's child views so getChildAt(i) returns the cell to
			// click.
			shadowOf(days).populateItems();
			for (int i = 0; i < days.getCount(); i++) {
				DateTime shown = (DateTime) days.getItemAtPosition(i);
				// Days are compared by date only, ignoring the time of day.
				if (DateTimeComparator.getDateOnlyInstance().compare(shown, day) == 0) {
					days.performItemClick(days.getChildAt(i), i, i);
					AppRun.idle();
					// The picker closes only when it takes the day, so a popup still showing means
					// the day was refused.
					return !popup.isShowing();
				}
			}
			picker.findViewById(R.id.datepicker_monthforward).performClick();
		}
		// The day was in neither month.
		throw new AssertionError(day + " not in the date picker");
	}

	@Test
	public void guestsAuthenticateByLastNameAndRoomOrAccessCode() throws Exception {
		Activity main = AppRun.follow(AppRun.start("settings/guest.json?authentication=name"), 1);
		String invalid = IceDescriptions.get("request", "validationInvalidLabel");
		int mark = AppRun.server().records(IcsServer.REQUESTS).size();

		// wrong last name for the room: refused by getAccessLastName, nothing saved
		RequestDialogFragment form = open(main, "Valet Parking", "", "m-valet");
		Dialog dialog = waitForForm(form);
		// With name authentication the access code field is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.requestdialog_accesscodewrapper).getVisibility());
		fill(form, dialog);
		((EditText) dialog.findViewById(R.id.requestdialog_name)).setText("");
		((EditText) dialog.findViewById(R.id.requestdialog_room)).setText("");
		dialog.findViewById(R.id.requestdialog_submit).performClick();
		AppRun.idle();
		// Empty name and room are each reported as required.
		assertShown(dialog, R.id.requestdialog_nameerror, IceDescriptions.get("request", "validationRequiredLabel"));
		assertShown(dialog, R.id.requestdialog_roomerror, IceDescriptions.get("request", "validationRequiredLabel"));
		((EditText) dialog.findViewById(R.id.requestdialog_name)).setText("Lindqvist");
		((EditText) dialog.findViewById(R.id.requestdialog_room)).setText("1502");
		dialog.findViewById(R.id.requestdialog_submit).performClick();
		AppRun.idle();
		// The form content shows again once the server check has answered, and only then are the
		// error labels checked.
		waitUntil(dialog.findViewById(R.id.requestdialog_content), View.VISIBLE);
		assertShown(dialog, R.id.requestdialog_nameerror, invalid);
		assertShown(dialog, R.id.requestdialog_roomerror, invalid);
		// The body is compared with its spaces removed.
		assertEquals("{\"lastName\":\"Lindqvist\",\"roomNo\":\"1502\"}", last("getAccessLastName").body.replace(" ", ""));
		// the right name is saved under the name and room given
		((EditText) dialog.findViewById(R.id.requestdialog_name)).setText("Okafor");
		dialog.findViewById(R.id.requestdialog_submit).performClick();
		AppRun.idle();
		JsonObject saved = waitForRecord(mark);
		assertEquals("Okafor", saved.get("GuestName").getAsString());
		assertEquals("1502", saved.get("RoomID").getAsString());
		// Exactly one record was added, so the refused attempts saved nothing.
		assertEquals(mark + 1, AppRun.server().records(IcsServer.REQUESTS).size());
		form.dismiss();
		AppRun.idle();

		// access code only: the code is checked with getAccess; a name that is not the room's guest gets the 401
		main = AppRun.follow(AppRun.start("settings/guest.json?authentication=accessCode"), 1);
		form = open(main, "Valet Parking", "", "m-valet");
		dialog = waitForForm(form);
		fill(form, dialog);
		((EditText) dialog.findViewById(R.id.requestdialog_name)).setText("Okafor");
		((EditText) dialog.findViewById(R.id.requestdialog_room)).setText("1502");
		((EditText) dialog.findViewById(R.id.requestdialog_accesscode)).setText("0000");
		// The code 0000 is refused with the invalid message.
		dialog.findViewById(R.id.requestdialog_submit).performClick();
		AppRun.idle();
		waitUntil(dialog.findViewById(R.id.requestdialog_content), View.VISIBLE);
		assertShown(dialog, R.id.requestdialog_accesscodeerror, invalid);
		((EditText) dialog.findViewById(R.id.requestdialog_accesscode)).setText("7310");
		((EditText) dialog.findViewById(R.id.requestdialog_room)).setText("1204");
		// The old error is hidden by hand so the next assert can only pass if the new attempt
		// shows it again.
		dialog.findViewById(R.id.requestdialog_accesscodeerror).setVisibility(View.GONE);
		// Waits up to 10 seconds until another SaveParkingRequest call has been logged, that is,
		// until the save for room 1204 has been tried.
		int unauthorized = AppRun.server().calls("SaveParkingRequest").size();
		dialog.findViewById(R.id.requestdialog_submit).performClick();
		AppRun.idle();
		long deadline = System.currentTimeMillis() + 10000;
		while (AppRun.server().calls("SaveParkingRequest").size() == unauthorized && System.currentTimeMillis() < deadline) {
			AppRun.idle();
		}
		waitUntil(dialog.findViewById(R.id.requestdialog_content), View.VISIBLE);
		assertShown(dialog, R.id.requestdialog_accesscodeerror, invalid);
		// The refused save added no record.
		assertEquals(mark + 1, AppRun.server().records(IcsServer.REQUESTS).size());
		((EditText) dialog.findViewById(R.id.requestdialog_room)).setText("1502");
		dialog.findViewById(R.id.requestdialog_submit).performClick();
		AppRun.idle();
		saved = waitForRecord(mark + 1);
		assertEquals("1502", saved.get("RoomID").getAsString());
		// The access code check sends only the code.
		assertEquals("{\"AccessCode\":\"7310\"}", last("getAccess").body.replace(" ", ""));
		form.dismiss();
		AppRun.idle();

		// a menu item that overrides the authentication asks for the full name and arrival date instead
		GenericMenu menu = new GenericMenu();
		menu.id = "m-valet";
		menu.systemFunction = "Valet Parking";
		menu.overrideAuthentication = true;
		// Called directly with a menu built here, since overrideAuthentication is set on the menu
		// object.
		new MainMenuClickListener(main, null, menu).determineMenuAction(menu);
		AppRun.idle();
		form = (RequestDialogFragment) main.getFragmentManager().findFragmentByTag("RequestDialogFragment");
		dialog = waitForForm(form);
		assertEquals(View.GONE, dialog.findViewById(R.id.requestdialog_roomwrapper).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.requestdialog_arrivaldatewrapper).getVisibility());
		fill(form, dialog);
		((EditText) dialog.findViewById(R.id.requestdialog_name)).setText("Ines Duarte");
		dialog.findViewById(R.id.requestdialog_submit).performClick();
		AppRun.idle();
		saved = waitForRecord(mark + 2);
		// The arrival date is appended in parentheses: a three-letter word and two two-digit
		// groups, joined by dots.
		assertTrue(saved.get("GuestName").getAsString(), saved.get("GuestName").getAsString().matches("Ines Duarte \\(\\w{3}\\.\\d\\d\\.\\d\\d\\)"));
		// With no room field, the room is saved as "Unknown".
		assertEquals("Unknown", saved.get("RoomID").getAsString());
		form.dismiss();
		AppRun.idle();
	}

	@Test
	public void smsNumberAndProviderGoWithTheRequest() throws Exception {
		Activity main = AppRun.follow(AppRun.start("settings/guest.json?smsField=smsWithProvider"), 1);
		int mark = AppRun.server().records(IcsServer.REQUESTS).size();
		RequestDialogFragment form = open(main, "Airport Shuttle", "Transportation", "tr-shuttle");
		Dialog dialog = waitForForm(form);
		EditText sms = (EditText) field(form, "smsField");
		// A number this short is refused; the valid one next then shows the provider error until a
		// provider is chosen.
		sms.setText("555-01");
		dialog.findViewById(R.id.requestdialog_submit).performClick();
		AppRun.idle();
		assertEquals(View.VISIBLE, ((View) field(form, "smsFieldError")).getVisibility());
		sms.setText("207 555 0123");
		dialog.findViewById(R.id.requestdialog_submit).performClick();
		AppRun.idle();
		assertEquals(View.VISIBLE, ((View) field(form, "providerError")).getVisibility());
		((View) field(form, "provider")).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.optionspicker_items);
		shadowOf(list).populateItems();
		// The second provider row is picked; the saved SmsProvider for it is "2".
		list.performItemClick(list.getChildAt(1), 1, 1);
		dialog.findViewById(R.id.requestdialog_submit).performClick();
		AppRun.idle();
		JsonObject saved = waitForRecord(mark);
		// IfSmsRequest is "1" when an SMS number was given.
		assertEquals("1", saved.get("IfSmsRequest").getAsString());
		assertEquals("207 555 0123", saved.get("SmsPhone").getAsString());
		assertEquals("2", saved.get("SmsProvider").getAsString());
		form.dismiss();
		AppRun.idle();
	}

	@Test
	@Config(qualifiers = "normal-port-xhdpi")
	public void onAPhoneTheConfirmationIsADialogOfItsOwn() throws Exception {
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		// the descriptions that load after the start reset the form's confirmation texts: open it after them
		AppRun.settle();
		int mark = AppRun.server().records(IcsServer.REQUESTS).size();
		GenericMenu menu = new GenericMenu();
		menu.id = "m-wakeup";
		menu.systemFunction = "Wake-up Call";
		// On a phone the wake-up form is opened through MainMenuItemClickListener, with no
		// fragment stack listener.
		new MainMenuItemClickListener(main, (BaseIceFragment.PhoneFragmentStackListener) null).determineMenuAction(menu);
		AppRun.idle();
		RequestDialogFragment form = (RequestDialogFragment) main.getFragmentManager().findFragmentByTag("RequestDialogFragment");
		Dialog dialog = waitForForm(form);
		assertTrue(drawn(dialog.getWindow().getDecorView(), R.id.requestdialog_close));
		dialog.findViewById(R.id.requestdialog_submit).performClick();
		AppRun.idle();
		// Drops everything up to the last slash of the method path.
		assertEquals("SaveWakeupRequest", waitForRecord(mark).get("method").getAsString().replaceAll(".*/", ""));
		long deadline = System.currentTimeMillis() + 5000;
		// Waits up to 5 seconds for the form to close before looking for the confirmation.
		while (main.getFragmentManager().findFragmentByTag("RequestDialogFragment") != null && System.currentTimeMillis() < deadline) {
			AppRun.idle();
		}
		// The confirmation dialog is found under the tag "TermsAndConditionsDialogFragment".
		PhoneRequestSubmittedDialogFragment done = (PhoneRequestSubmittedDialogFragment) main.getFragmentManager().findFragmentByTag("TermsAndConditionsDialogFragment");
		assertNotNull(done);
		assertEquals("Wake-up call set", ((TextView) done.getDialog().findViewById(R.id.phonerequestsubmitted_title)).getText().toString());
		assertEquals("Sleep well.", ((TextView) done.getDialog().findViewById(R.id.phonerequestsubmitted_subtitle)).getText().toString());
		done.getDialog().findViewById(R.id.phonerequestsubmitted_done).performClick();
	}

	@Test
	public void requestHistoryShowsWhatWasSaved() throws Exception {
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		int mark = AppRun.server().records(IcsServer.REQUESTS).size();
		RequestDialogFragment form = open(main, "Rent A Car", "Transportation", "tr-rentcar");
		// Rent A Car has no required fields, so submitting the empty form saves a request.
		waitForForm(form).findViewById(R.id.requestdialog_submit).performClick();
		AppRun.idle();
		waitForRecord(mark);
		form.dismiss();
		AppRun.idle();

		ProfileFragment profile = (ProfileFragment) main.getFragmentManager().findFragmentByTag("ProfileFragment");
		profile.getView().findViewById(R.id.profilefragmentlayout_requestsitem).performClick();
		AppRun.idle();
		RequestFragment requests = (RequestFragment) main.getFragmentManager().findFragmentByTag("RequestFragment");
		ListView list = (ListView) requests.getView().findViewById(R.id.requestsfragment_requests);
		assertEquals(View.GONE, requests.getView().findViewById(R.id.requestsfragment_back).getVisibility()); // the phone's
		long deadline = System.currentTimeMillis() + 10000;
		// Waits up to 10 seconds for the history to get its adapter.
		while (list.getAdapter() == null && System.currentTimeMillis() < deadline) {
			AppRun.idle();
		}
		// Creates the list's child views so rows can be read and clicked.
		shadowOf(list).populateItems();
		int row = -1;
		// Finds the Rent A Car row by its title; if several match, the last one is opened.
		for (int i = 0; i < list.getCount(); i++) {
			View item = list.getAdapter().getView(i, null, list);
			if (((TextView) item.findViewById(R.id.requestitemlayout_title)).getText().toString().equals("Rent A Car")) {
				row = i;
				assertEquals("Pending", ((TextView) item.findViewById(R.id.requestitemlayout_status)).getText().toString());
			}
		}
		assertTrue("Rent A Car in the history", row >= 0);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		AppRun.idle();
		RequestDetailFragment detail = (RequestDetailFragment) main.getFragmentManager().findFragmentByTag(RequestDetailFragment.TAG);
		assertEquals("Rent A Car", ((TextView) detail.getView().findViewById(R.id.requestsdetailfragment_title)).getText().toString());
		assertEquals("Pending", ((TextView) detail.getView().findViewById(R.id.requestsdetailfragment_status)).getText().toString());
		assertTrue(((TextView) detail.getView().findViewById(R.id.requestsdetailfragment_date)).getText().length() > 0);
	}

	static void assertShown(Dialog dialog, int id, String text) {
		// The label must be visible and show exactly this text.
		TextView view = (TextView) dialog.findViewById(id);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(text, view.getText().toString());
	}

	static IcsServer.Call last(String method) throws Exception {
		// The most recent call of the method; fails if there was none.
		List<IcsServer.Call> calls = AppRun.server().calls(method);
		return calls.get(calls.size() - 1);
	}

	/** Opens the form the way the menu item of that function does. */
	static RequestDialogFragment open(Activity main, String function, String parent, String id) throws Exception {
		// A menu with only id, function and title set, as the click listeners here need.
		GenericMenu menu = new GenericMenu();
		menu.id = id;
		menu.systemFunction = function;
		menu.title = function;
		// An empty parent is a main menu item, any other name but special is a submenu, and
		// special books through an info page.
		if (parent.isEmpty()) {
			new MainMenuClickListener(main, null, menu).determineMenuAction(menu);
		} else if (!parent.equals("special")) {
			new MenuClickListener(main, parent, null, menu).determineMenuAction(menu);
		} else {
			// as the guest books from an info page: its tile, the page, the item, the page's booking button
			JsonObject section = AppRun.server().data().getAsJsonObject(id.startsWith("d-") ? "restaurants" : "sections").getAsJsonObject(id);
			// Presses back at most five times to return to the main menu.
			for (int back = 0; content(main, MainMenuFragment.class) == null && back < 5; back++) {
				main.onBackPressed();
				AppRun.idle();
			}
			MainMenuFragment home = waitFor(() -> content(main, MainMenuFragment.class));
			// The tile is Dining for restaurants and Recreation otherwise; the section's title
			// then picks the info page.
			click(waitFor(() -> byText(home.getView(), id.startsWith("d-") ? "Dining" : "Recreation")));
			MenuFragment sub = waitFor(() -> content(main, MenuFragment.class));
			click(waitFor(() -> byText(sub.getView(), section.get("SectionTitle").getAsString())));
			InfoFragment page = waitFor(() -> content(main, InfoFragment.class));
			ListView items = (ListView) page.getView().findViewById(R.id.infofragment_sectionlistview);
			waitFor(() -> withAdapter(items));
			// Opens the first item of the page so its booking button applies to it.
			items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
			AppRun.idle();
			// the item's description shows beside the booking button
			assertTrue(id, page.getView().findViewById(R.id.infofragment_sectiontext).getGlobalVisibleRect(new Rect()));
			click(enabled(page.getView().findViewById(R.id.infofragment_action)));
		}
		AppRun.idle();
		RequestDialogFragment form = (RequestDialogFragment) main.getFragmentManager().findFragmentByTag("RequestDialogFragment");
		// Fails with the function's name if no form opened.
		assertNotNull(function, form);
		return form;
	}

	/** Fills every field the form shows for its type: picks the second option, types the rest. */
	static void fill(RequestDialogFragment form, Dialog dialog) throws Exception {
		RequestType type = (RequestType) field(form, "type");
		// Takes the second option, as pickOption(form, 1) selects position 1.
		if (type.isOptionListVisible()) {
			pickOption(form, 1);
		}
		if (type.isTicketNumberVisible()) {
			((EditText) field(form, "ticketNumberField")).setText("T-4417");
		}
		// Railway counts passengers with a plus button; one tap is what its TYPES row expects as
		// Passengers=2.
		if (type.isPersonsVisible() && type == RequestType.RAILWAY) {
			((View) field(form, "plusQuantity")).performClick();
		} else if (type.isPersonsVisible()) {
			((EditText) field(form, "personsField")).setText("3");
		}
		if (type.isPhoneNumberVisible()) {
			((EditText) field(form, "phoneNumberField")).setText("2075550199");
		}
		if (type.isFromToVisible()) {
			((EditText) dialog.findViewById(R.id.requestdialog_fromfield)).setText("Hotel lobby");
			((EditText) dialog.findViewById(R.id.requestdialog_tofield)).setText("Union Station");
		}
		if (type.isCommentVisible()) {
			((EditText) dialog.findViewById(R.id.requestdialog_commentfield)).setText("Shower drips");
		}
		// The extra fields have no layout id; they are found by Math.abs of the field name's
		// hashCode, so the form must create them with that id.
		if (type == RequestType.MISCELLANEOUS) {
			for (String name : new String[] {"Firmness", "Quantity"}) {
				((EditText) dialog.findViewById(Math.abs(name.hashCode()))).setText(name + " answer");
			}
		}
	}

	static void pickOption(RequestDialogFragment form, int position) throws Exception {
		((View) field(form, "optionsField")).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.optionspicker_items);
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		AppRun.idle();
	}

	static Object field(Object owner, String name) throws Exception {
		// Looks only at fields declared in RequestDialogFragment; a renamed field throws
		// NoSuchFieldException.
		Field f = RequestDialogFragment.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static String text(JsonElement e) {
		// null for an absent key or JSON null, the plain value for a primitive, and the JSON text
		// for an object or array.
		return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static Dialog waitForForm(RequestDialogFragment form) throws Exception {
		// The form has loaded once its progress view is gone.
		waitUntil(form.getDialog().findViewById(R.id.requestdialog_progress), View.GONE);
		return form.getDialog();
	}

	static void waitUntil(View view, int visibility) throws Exception {
		// Idles for up to 10 seconds until the visibility matches, then asserts, so a timeout
		// fails here.
		long deadline = System.currentTimeMillis() + 10000;
		while (view.getVisibility() != visibility && System.currentTimeMillis() < deadline) {
			AppRun.idle();
		}
		assertEquals(visibility, view.getVisibility());
	}

	/**
	 * Returns the record at index mark, the first one saved after that count was taken; fails if
	 * none appears within 10 seconds.
	 */
	static JsonObject waitForRecord(int mark) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			AppRun.idle();
			List<JsonObject> all = AppRun.server().records(IcsServer.REQUESTS);
			if (all.size() > mark) {
				return all.get(mark);
			}
		}
		throw new AssertionError("nothing saved");
	}
}
