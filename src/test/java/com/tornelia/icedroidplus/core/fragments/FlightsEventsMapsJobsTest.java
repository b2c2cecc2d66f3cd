/*
 * Robolectric tests that drive the app from its start to the flight status, airline check-in,
 * daily events with floor plans, and map and directions screens, on a tablet or a phone
 * configuration. They check both what is shown and the requests sent to the IcsServer test server.
 * Each step follows one pattern: note the server's call count, tap a view, wait for a matching
 * call after that mark, then wait until the views show the result. The static helpers below poll
 * the app with waitFor, read a list's texts through its adapter, and pick rows in lists, popups
 * and date grids. The map tests also rely on a directions server on port 80, which is started once
 * and kept in a static field.
 */
package com.tornelia.icedroidplus.core.fragments;

import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.click;
import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.drawn;
import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.light;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tornelia.icedroidplus.AppRun;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.BrowserIceActivity;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import stubs.directions.DirectionsServer;
import stubs.ics.IcsServer;

/**
 * Flight status, daily events and floor plans, map and directions, each from the start of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightsEventsMapsJobsTest {

	// ---------------------------------------------------------------- flight status

	@Test
	@Config(qualifiers = "xlarge-land-mdpi")
	public void flightStatus_tablet_airportTypeTimeRangeAndAirline() throws Exception {
		IcsServer server = AppRun.server();
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		View root = main.getWindow().getDecorView();
		click(waitText(root, "Transportation"));
		// The call count before the tap becomes the mark, so waitCall looks only at requests made
		// after it and cannot match an earlier getAirlineInfo call.
		int mark = server.calls().size();
		click(waitText(root, "Flight Information"));
		IcsServer.Call first = waitCall(server, mark, "getAirlineInfo");
		// The first request after opening the screen names the hotel's airport and type "1". The
		// arrivals request further down sends "0" instead.
		assertEquals("PAJ", first.json.get("airportCode").getAsString());
		assertEquals("1", first.json.get("type").getAsString());
		TextView airport = (TextView) root.findViewById(R.id.flightstatsfragment_airport);
		assertEquals("(PAJ) Port Alder Jetport", airport.getText().toString());
		assertTrue(drawn(root, R.id.flightstatsfragment_imagegradient));

		// the time range holding flight 412 (90 minutes from now, hotel time)
		mark = server.calls().size();
		click(root.findViewById(R.id.flightstatsfragment_timerange));
		// timeRangeOf(90) gives the label of the 4-hour slot that holds flight 412. The picker's
		// rows must have that exact text for pick to find it.
		pick(popupList(), timeRangeOf(90));
		waitCall(server, mark, "getAirlineInfo");
		final ListView stats = (ListView) root.findViewById(R.id.flightstatsfragment_detailsstats);
		// The list fills in after the server replies, so the test polls for the row instead of
		// reading the list once.
		waitFor("departures listed", () -> rows(stats).contains("NA 412"));
		assertTrue(rows(stats).contains("Northeast Air"));

		// one airline of the departures
		mark = server.calls().size();
		click(root.findViewById(R.id.flightstatsfragment_airline));
		pick(popupList(), "Northeast Air");
		waitCall(server, mark, "getAirlineInfo");
		// rows() reads through the adapter, so the isShown check is what ensures the list is
		// actually visible and not just filled.
		waitFor("one airline", () -> stats.isShown() && rows(stats).contains("NA 412"));
		assertEquals("Northeast Air", ((TextView) root.findViewById(R.id.flightstatsfragment_airline)).getText().toString());
		// its flights of the same published time in the order of their estimates; 502, without one, at its published time
		assertEquals(Arrays.asList("NA 412", "NA 502", "NA 503", "NA 501"),
				rows(stats).stream().filter(row -> row.startsWith("NA ")).collect(Collectors.toList()));

		// arrivals: flight 221 of Casco Bay Airways, 90 minutes from now (in the same time range)
		mark = server.calls().size();
		// The airline filter stays in effect when switching to arrivals. The next lines show that
		// this leaves the error view instead of a list.
		click(root.findViewById(R.id.flightstatsfragment_arrivals));
		IcsServer.Call arrivals = waitCall(server, mark, "getAirlineInfo");
		assertEquals("0", arrivals.json.get("type").getAsString());
		// still filtered by Northeast Air: none
		final View none = root.findViewById(R.id.flightstatsfragment_errorwrapper);
		// The none view is looked up once and reused. Its visibility alone shows that the filtered
		// arrivals came back empty.
		waitFor("no arrivals of that airline", () -> none.isShown());
		assertEquals(IceDescriptions.get("flightstats", "noFlightLabel"),
				((TextView) root.findViewById(R.id.flightstatsfragment_errortext)).getText().toString());
		mark = server.calls().size();
		click(root.findViewById(R.id.flightstatsfragment_airline));
		// The "all" label is read from IceDescriptions, like the error text above. This keeps the
		// test tied to the app's own wording rather than a copied literal.
		pick(popupList(), IceDescriptions.get("flightstats", "allLabel"));
		waitCall(server, mark, "getAirlineInfo");
		waitFor("arrivals listed", () -> stats.isShown() && rows(stats).contains("CB 221"));
		assertTrue(rows(stats).contains("New York, NY - John F. Kennedy Intl (JFK)"));
		// Once the airline filter is cleared, the error view must be hidden again. This checks
		// that it does not stay visible over the list.
		assertFalse(none.isShown());
	}





	/**
	 * The same screen in the phone layout. Type, time range and airport are chosen in a filter
	 * page, and nothing is requested until its done button is tapped.
	 */
	@Test
	@Config(qualifiers = "normal-port-xhdpi")
	public void flightStatus_phone_filterTypeTimeRangeThenAirportWithoutFlights() throws Exception {
		IcsServer server = AppRun.server();
		final Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		View root = main.getWindow().getDecorView();
		click(waitText(root, "Transportation"));
		int mark = server.calls().size();
		click(waitText(root, "Flight Information"));
		// On the phone the first request also asks for departures (type "1") before any filter is
		// set.
		assertEquals("1", waitCall(server, mark, "getAirlineInfo").json.get("type").getAsString());

		// the filter: arrivals in the time range of flight 221
		click(main.findViewById(R.id.flightstatsfragment_contentheader));
		// The filter page's views are found through the activity, because on the phone they are
		// opened by tapping the content header.
		click(main.findViewById(R.id.flightstatsfilterfragment_arrivals));
		click(main.findViewById(R.id.flightstatsfilterfragment_timerange));
		pick((ListView) main.findViewById(R.id.flightstatinfopicker_items), timeRangeOf(90));
		// The label is checked before done is tapped, so a mismatch here points at the picker and
		// not at the reload.
		assertEquals(timeRangeOf(90), ((TextView) main.findViewById(R.id.flightstatsfilterfragment_timerange)).getText().toString());
		mark = server.calls().size();
		// Done sends the request with the chosen type and time range. The mark is taken just
		// before it.
		click(main.findViewById(R.id.flightstatsfilterfragment_done));
		IcsServer.Call arrivals = waitCall(server, mark, "getAirlineInfo");
		assertEquals("0", arrivals.json.get("type").getAsString());
		final ListView stats = (ListView) main.findViewById(R.id.flightstatsfragment_detailsstats);
		waitFor("arrivals listed", () -> stats.isShown() && rows(stats).contains("CB 221"));
		assertEquals(IceDescriptions.get("flightstats", "arrivalsLabel"), ((TextView) main.findViewById(R.id.flightstatsfragment_type)).getText().toString());
		// the page covers the home screen under it; its title is light on the dark header bar
		assertEquals(PixelFormat.OPAQUE, ((View) stats.getParent().getParent().getParent()).getBackground().getOpacity());
		assertTrue(light(main.findViewById(R.id.flightstatsfragment_title)));
		// the departures / arrivals switch is the tablet's: a phone picks the type in the filter
		assertFalse(main.findViewById(R.id.flightstatsfragment_departures).isShown());

		// another airport: no flights there
		click(main.findViewById(R.id.flightstatsfragment_contentheader));
		click(main.findViewById(R.id.flightstatsfilterfragment_airport));
		ListView airports = (ListView) main.findViewById(R.id.flightstatinfopicker_items);
		// Every row containing the airport name is clicked. The loop has no break and goes on
		// through the rest of the list.
		for (int i = 0; i < airports.getAdapter().getCount(); i++) {
			if (rows(airports).get(i).contains("Boston Logan")) {
				airports.performItemClick(airports.getAdapter().getView(i, null, airports), i, i);
			}
		}
		// Idling lets the picker's selection settle before the mark is taken, so done's request is
		// the first one counted after it.
		AppRun.idle();
		mark = server.calls().size();
		click(main.findViewById(R.id.flightstatsfilterfragment_done));
		assertEquals("BOS", waitCall(server, mark, "getAirlineInfo").json.get("airportCode").getAsString());
		waitFor("no flights", () -> main.findViewById(R.id.flightstatsfragment_errorwrapper).isShown());
		// Unlike the tablet test, the error text here is compared with a literal and not with an
		// IceDescriptions value.
		assertEquals("No flight", ((TextView) main.findViewById(R.id.flightstatsfragment_errortext)).getText().toString());
		// stats is the reference taken before the airport changed. It must now be hidden behind
		// the error view.
		assertFalse(stats.isShown());
	}

	/**
	 * Airline check-in cards on the tablet. Tapping one opens the app's browser activity on that
	 * airline's page from the server.
	 */
	@Test
	@Config(qualifiers = "xlarge-land-mdpi")
	public void airlineCheckIn_tablet_cardsOpenTheAirlinesPages() throws Exception {
		IcsServer server = AppRun.server();
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		View root = main.getWindow().getDecorView();
		// The mark is taken before Transportation is opened, so the path check at the end covers
		// every request since then.
		int mark = server.calls().size();
		click(waitText(root, "Transportation"));
		click(waitText(root, "Airline Check-in"));
		assertNotNull(waitText(root, "Northeast Air"));
		click(waitText(root, "Casco Bay Airways"));
		// getNextStartedActivity takes the earliest intent the shadow application has recorded and
		// removes it from the queue. The card tap must therefore be the first start after launch
		// that is still queued.
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BrowserIceActivity.class.getName(), browser.getComponent().getClassName());
		// The page URL is built on the test server's base URL, so the assertion holds whatever
		// port the server runs on.
		assertEquals(server.url() + "pages/checkin-cb.html", browser.getStringExtra("url"));
		assertTrue(paths(server, mark).contains("/WSTransportationService.asmx/getUserAirlineInfo"));
	}

	// ---------------------------------------------------------------- daily events and floor plans

	@Test
	@Config(qualifiers = "xlarge-land-mdpi")
	public void dailyEvents_tablet_byCompanyAndDate_thenFloorPlans() throws Exception {
		// The tablet shows the events list and its company and date pickers on one screen. The
		// floor plans open in a separate activity.
		IcsServer server = AppRun.server();
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		View root = main.getWindow().getDecorView();
		int mark = server.calls().size();
		click(waitText(root, "Daily Events"));
		IcsServer.Call all = waitCall(server, mark, "getCompanyEventsByDate");
		// Before any company is picked, the request carries an empty company id and today's list
		// shows every company's events.
		assertEquals("", all.json.get("companyId").getAsString());
		final ListView events = (ListView) root.findViewById(R.id.dailyevents_events);
		waitFor("today's events", () -> events.isShown() && rows(events).contains("Lighthouse Room"));
		assertTrue(rows(events).containsAll(Arrays.asList("Northwind Partners", "Meeting", "9:00 AM - 12:00 PM", "Lunch", "Terrace")));
		// An event of the next day must not show up in today's list.
		assertFalse(rows(events).contains("Tidewater Grill"));
		// the phone's filter container, empty here, leaves its room to the list
		assertEquals(0, root.findViewById(R.id.dailyevents_filterfragment).getHeight());
		assertTrue(drawn(root, R.id.imgDatePicker, R.id.dailyevents_shadow));

		// the wedding's events of tomorrow
		mark = server.calls().size();
		click(root.findViewById(R.id.dailyevents_company));
		// The company picker is a popup. Its list is found inside popup()'s content, which also
		// checks that the popup is showing.
		pick((ListView) popup().findViewById(R.id.optionspicker_items), "Larsen - Ito Wedding");
		assertEquals("co-wed", waitCall(server, mark, "getCompanyEventsByDate").json.get("companyId").getAsString());
		// The wedding has no event today, so the wait ends once the list is back without today's
		// room.
		waitFor("no wedding event today", () -> events.isShown() && !rows(events).contains("Lighthouse Room"));
		mark = server.calls().size();
		click(root.findViewById(R.id.dailyevents_date));
		// The date popup is read through popup() as soon as the date view is tapped. pickTomorrow
		// then waits for the day grid's adapter itself.
		pickTomorrow(popup());
		waitCall(server, mark, "getCompanyEventsByDate");
		waitFor("tomorrow's wedding event", () -> events.isShown() && rows(events).contains("Tidewater Grill"));

		// floor plans: the first plan's image is shown, a tap shows another
		click(root.findViewById(R.id.dailyevents_floorplans));
		// The floor plans button starts a new activity, which the test follows from main.
		Activity plans = AppRun.follow(main, 1);
		final WebView image = (WebView) plans.findViewById(R.id.floorplansfragment_image);
		// String.valueOf turns a null URL into "null", so the check is simply false until the
		// first image loads instead of failing.
		waitFor("first plan", () -> String.valueOf(shadowOf(image).getLastLoadedUrl()).endsWith("images/fp-level2.png"));
		ListView list = (ListView) plans.findViewById(R.id.floorplansfragment_floorplans);
		// rows() returns a flat list of every text view in all rows. Index 2 is the third text
		// overall, which is not necessarily the third plan.
		assertEquals("Rooftop", rows(list).get(2));
		// clickRow passes the adapter's item id, and the shown image must switch to the roof plan.
		clickRow(list, 1);
		assertTrue(shadowOf(image).getLastLoadedUrl().endsWith("images/fp-roof.png"));
	}

	/**
	 * On the phone, events open in their own activity with a filter page and a switch between
	 * events and floor plans. The plan's detail shows in that same activity.
	 */
	@Test
	@Config(qualifiers = "normal-port-xhdpi")
	public void dailyEvents_phone_filterThenFloorPlanDetail() throws Exception {
		IcsServer server = AppRun.server();
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		click(waitText(main.getWindow().getDecorView(), "Daily Events"));
		// On the phone the events screen is another activity, unlike the tablet where the list
		// sits in main.
		final Activity activity = AppRun.follow(main, 1);
		final ListView events = (ListView) activity.findViewById(R.id.dailyevents_events);
		waitFor("today's events", () -> events.isShown() && rows(events).contains("Lighthouse Room"));
		// the switch's light labels stand on the dark base colour
		View toggles = (View) activity.findViewById(R.id.dailyeventsactivity_floorplanstoggle).getParent();
		assertEquals(PixelFormat.OPAQUE, toggles.getBackground().getOpacity());
		// and the titles are light on the dark header bars
		assertTrue(light(activity.findViewById(R.id.dailyevents_title)));
		// the floor plans button is the tablet's: a phone has the switch
		assertFalse(activity.findViewById(R.id.dailyevents_floorplans).isShown());

		// the filter: company and date, then done
		click(activity.findViewById(R.id.dailyevents_filter));
		assertTrue(light(activity.findViewById(R.id.dailyeventsfilter_title)));
		assertTrue(drawn(activity.findViewById(R.id.dailyevents_filterfragment), R.id.imgDatePicker));
		click(activity.findViewById(R.id.dailyeventsfilter_company));
		pick((ListView) popup().findViewById(R.id.optionspicker_items), "Larsen - Ito Wedding");
		click(activity.findViewById(R.id.dailyeventsfilter_date));
		pickTomorrow(popup());
		// The mark is taken after both pickers, because only done sends the request.
		int mark = server.calls().size();
		click(activity.findViewById(R.id.dailyeventsfilter_done));
		assertEquals("co-wed", waitCall(server, mark, "getCompanyEventsByDate").json.get("companyId").getAsString());
		waitFor("tomorrow's wedding event", () -> events.isShown() && rows(events).contains("Tidewater Grill"));
		assertFalse(rows(events).contains("Lighthouse Room"));
		// After done the filter page is gone, so its done button is no longer found in the
		// activity.
		assertEquals(null, activity.findViewById(R.id.dailyeventsfilter_done));

		// floor plans, then one plan's detail
		click(activity.findViewById(R.id.dailyeventsactivity_floorplanstoggle));
		final ListView plans = (ListView) activity.findViewById(R.id.floorplansfragment_floorplans);
		// The plans list has two rows once loaded. It is captured once, so a later null check
		// would only matter if it were absent from the start.
		waitFor("floor plans", () -> plans != null && plans.getAdapter() != null && plans.getAdapter().getCount() == 2);
		clickRow(plans, 1);
		// The detail image is another view from the list's image, and it shows the plan tapped at
		// row 1.
		WebView detail = (WebView) activity.findViewById(R.id.floorplansdetailfragment_image);
		assertTrue(shadowOf(detail).getLastLoadedUrl().endsWith("images/fp-roof.png"));

		// back to the events
		click(activity.findViewById(R.id.dailyeventsactivity_eventstoggle));
		// Switching back to events removes the plan's detail view from the activity.
		assertEquals(null, activity.findViewById(R.id.floorplansdetailfragment_image));
		// The list is looked up again on each poll instead of reusing events, since the switch may
		// have rebuilt the events view.
		waitFor("tomorrow's events again", () -> rows((ListView) activity.findViewById(R.id.dailyevents_events)).contains("Tidewater Grill"));
	}

	/** The content of the latest popup window. */
	static View popup() {
		// Robolectric records popups, so the latest one is whatever the last tap opened. It must
		// still be showing, or the tap's popup did not appear.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(popup);
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	/** Picks tomorrow (hotel date) in a date picker popup. */
	static void pickTomorrow(View popup) throws Exception {
		// Tomorrow is one day on from today by the hotel calendar, as pickDay reckons it.
		pickDay(popup, 1);
	}

	/** Picks the day so many days from today (hotel date) in a date picker popup. */
	static void pickDay(View popup, int days) throws Exception {
		// The day grid's adapter items are DateTime values, and they are matched by local date
		// only, so the time of day is ignored.
		final GridView grid = (GridView) popup.findViewById(R.id.datepicker_daygrid);
		waitFor("days", () -> grid.getAdapter() != null);
		// The target day comes from IceCalendarManager, so it follows the same hotel calendar as
		// the picker and not the test machine's date.
		DateTime tomorrow = IceCalendarManager.getInstance().plusDays(days);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			DateTime day = (DateTime) grid.getAdapter().getItem(i);
			if (day.toLocalDate().equals(tomorrow.toLocalDate())) {
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
				AppRun.idle();
				return;
			}
		}
		// Reached only when no day in the grid has the target date, for example a day beyond the
		// month that is shown.
		fail(days + " days from today not in the picker");
	}

	// ---------------------------------------------------------------- map and directions

	@Test
	@Config(qualifiers = "xlarge-land-mdpi")
	public void mapAndDirections_tablet_markersRouteModeAndShare() throws Exception {
		// The directions server must be running before the app asks for a route. directions()
		// starts it at most once.
		directions();
		IcsServer server = AppRun.server();
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		click(waitText(main.getWindow().getDecorView(), "Map & Directions"));
		final Activity map = AppRun.follow(main, 1);
		waitFor("map", () -> map.getFragmentManager().findFragmentById(R.id.mapsactivity_mapfragment) instanceof MapFragment);
		final GoogleMap google = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.mapsactivity_mapfragment)).getMap();
		// Three markers are expected, the hotel and two direction items. Marker 0 is the hotel and
		// marker 2 is the station item.
		waitFor("hotel and direction items on the map", () -> google.getMarkers().size() == 3);
		assertEquals("Harbor Crest Hotel", google.getMarkers().get(0).getTitle());
		assertEquals(43.6462, google.getMarkers().get(1).getPosition().latitude, 1e-6);
		// The camera target's latitude differs from marker 1's. It is checked against a fixed
		// 43.6591, which is also where the route line below begins.
		assertEquals(43.6591, google.getCameraUpdate().getTarget().latitude, 1e-6);
		assertEquals("Map & Directions", ((TextView) map.findViewById(R.id.mapsactivity_title)).getText().toString());

		// a direction item's info window on the map: its route (the hotel's own does nothing)
		final TextView end = (TextView) map.findViewById(R.id.mapsactivity_directionsendlocation);
		// The listener is called directly, which stands in for tapping an info window. The hotel's
		// own window must leave all three markers in place.
		google.getOnInfoWindowClickListener().onInfoWindowClick(google.getMarkers().get(0));
		AppRun.idle();
		assertEquals(3, google.getMarkers().size());
		// An item's info window starts a route. The map then keeps two markers, down from three.
		google.getOnInfoWindowClickListener().onInfoWindowClick(google.getMarkers().get(2));
		waitFor("route to the station", () -> end.isShown() && end.getText().toString().equals("Amtrak Station"));
		assertEquals(2, google.getMarkers().size());

		// back to the locations (the directions header), then one of the list: the route from the hotel, steps listed and drawn
		click(map.findViewById(R.id.mapsactivity_directionsheader));
		final ListView locations = (ListView) map.findViewById(R.id.mapsactivity_locationslist);
		waitFor("locations again", () -> locations.isShown() && google.getMarkers().size() == 3);
		clickRow(locations, 0);
		final ListView steps = (ListView) map.findViewById(R.id.mapsactivity_directions);
		// getChildCount() > 0 is required as well, so the rows are laid out on screen and not just
		// present in the adapter.
		waitFor("route steps, on screen", () -> steps.getAdapter() != null && steps.getAdapter().getCount() == 2 && steps.getChildCount() > 0);
		// The adapter has two steps, yet indexes 1 and 4 are used. rows() flattens every text view
		// of both rows, so these are text positions and not step numbers.
		assertEquals("Head south from Harbor Crest Hotel", rows(steps).get(1));
		assertEquals("Turn right and head west to Port Alder Jetport", rows(steps).get(4));
		final TextView overview = (TextView) map.findViewById(R.id.mapsactivity_directionsoverview);
		assertEquals("5.7 km - 8 mins", overview.getText().toString());
		assertEquals(2, google.getMarkers().size());
		List<LatLng> line = google.getPolylines().get(0).getPoints();
		// The line starts at latitude 43.6591, the same value as the camera target, and ends at
		// longitude -70.3093. A tolerance of 1e-5 allows for rounding.
		assertEquals(43.6591, line.get(0).latitude, 1e-5);
		assertEquals(-70.3093, line.get(line.size() - 1).longitude, 1e-5);
		// The driving text is saved so the wait below can tell when the walking overview has
		// replaced it.
		final String driving = overview.getText().toString();

		// walking: the same route at walking pace
		click(findText(map.getWindow().getDecorView(), "Walk"));
		// The wait ends on any change of text. The exact walking time is then checked separately.
		waitFor("walking route", () -> !overview.getText().toString().equals(driving) && overview.isShown());
		assertEquals("5.7 km - 1 hour 8 mins", overview.getText().toString());

		// share by e-mail
		int emails = server.records(IcsServer.EMAILS).size();
		click(map.findViewById(R.id.mapsactivity_share));
		// The share dialog is a DialogFragment found by its tag. Its views live in the dialog's
		// own window, not the activity's.
		android.app.DialogFragment share = (android.app.DialogFragment) map.getFragmentManager().findFragmentByTag("ShareDialogFragment");
		View dialog = share.getDialog().getWindow().getDecorView();
		((TextView) dialog.findViewById(R.id.sharedialog_emailaddress)).setText("friend@example.com");
		click(dialog.findViewById(R.id.sharedialog_send));
		waitFor("e-mail sent", () -> server.records(IcsServer.EMAILS).size() > emails);
		JsonObject email = server.records(IcsServer.EMAILS).get(emails);
		assertEquals("friend@example.com", email.get("emailaddress").getAsString());
		// The email body is HTML. Each route step is a table row with its number, text and
		// distance.
		assertTrue(email.get("body").getAsString().contains("<td>2. Turn right and head west to Port Alder Jetport</td><td>4.2 km</td>"));
	}


	/**
	 * On the phone, with miles as the unit, the test opens a route from an item's info window,
	 * then searches with the dialog. It checks that a destination is required and that an unknown
	 * place leaves the current route.
	 */
	@Test
	@Config(qualifiers = "normal-port-xhdpi")
	public void directionsSearch_phone_inMilesRequiredDestinationAndUnknownPlace() throws Exception {
		directions();
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		// the settings screen's distance unit: miles
		IceCache.put(main, "distanceUnit", false);
		try {
			click(waitText(main.getWindow().getDecorView(), "Map & Directions"));
			final Activity map = AppRun.follow(main, 1);
			final View search = map.findViewById(R.id.mapsactivity_search);
			waitFor("map ready", () -> search.isShown());
			assertTrue(drawn(map.getWindow().getDecorView(), R.id.mapsactivity_search, R.id.mapsactivity_close));

			// a direction item's info window on the map opens the route to it
			final GoogleMap places = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.mapsactivity_mapfragment)).getMap();
			waitFor("direction items on the map", () -> places.getMarkers().size() == 3);
			// On the phone the info window opens the directions fragment. Popping the back stack
			// then returns to the map with the search button.
			places.getOnInfoWindowClickListener().onInfoWindowClick(places.getMarkers().get(2));
			AppRun.idle();
			final View toItem = map.getFragmentManager().findFragmentById(R.id.mapsactivity_directionsfragment).getView();
			waitFor("route to the station", () -> "Amtrak Station".equals(((TextView) toItem.findViewById(R.id.mapsdirectionsfragment_directionsendlocation)).getText().toString()));
			map.getFragmentManager().popBackStackImmediate();
			AppRun.idle();

			click(search);
			MapSearchDialogFragment dialog = (MapSearchDialogFragment) map.getFragmentManager().findFragmentByTag("MapSearchDialogFragment");
			View form = dialog.getDialog().getWindow().getDecorView();
			// The origin field's hint is the hotel's street address, which is used when the field
			// is left empty.
			assertEquals("18 Quayside Row", dialog.origin.getHint().toString());
			// the destination is required
			click(form.findViewById(R.id.mapsearchdialog_search));
			// Searching with no destination shows the error and keeps the dialog open, with no
			// request and no new fragment.
			assertTrue(form.findViewById(R.id.mapsearchdialog_destinationerror).isShown());
			assertTrue(dialog.getDialog().isShowing());
			dialog.destination.setText("Amtrak Station");
			click(form.findViewById(R.id.mapsearchdialog_search));

			// A successful search puts a MapDirectionsFragment in the directions container. Its
			// own MapFragment holds the route's markers and line.
			final MapDirectionsFragment route = (MapDirectionsFragment) map.getFragmentManager().findFragmentById(R.id.mapsactivity_directionsfragment);
			assertNotNull(route);
			final View page = route.getView();
			final ListView steps = (ListView) page.findViewById(R.id.mapsdirectionsfragment_directions);
			waitFor("route steps", () -> steps.getAdapter() != null && steps.getAdapter().getCount() > 0);
			// 1.6 mi is the distance in miles for the unit set above.
			assertEquals("1.6 mi - 4 mins", ((TextView) page.findViewById(R.id.mapsdirectionsfragment_directionsoverview)).getText().toString());
			assertEquals("18 Quayside Row, Port Alder 04199", ((TextView) page.findViewById(R.id.mapsdirectionsfragment_directionsstartaddress)).getText().toString());
			assertTrue(drawn(page, R.id.mapsdirectionsfragment_directionsstarticon, R.id.mapsdirectionsfragment_directionsendicon, R.id.mapsdirectionsfragment_search));
			GoogleMap google = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.mapsdirectionsfragment_mapfragment)).getMap();
			assertEquals("Amtrak Station", google.getMarkers().get(1).getTitle());
			assertEquals(1, google.getPolylines().size());
			// The phone shows the route's map first. The steps stay hidden until the directions
			// toggle is tapped.
			assertFalse(steps.isShown());
			click(page.findViewById(R.id.mapsdirectionsfragment_directionstoggle));
			waitFor("steps on screen", () -> steps.isShown() && steps.getChildCount() > 0);
			// the steps cover the map, below the route's header, over a third of the screen
			Rect seen = new Rect();
			// The visible rect measures how much of the list is really on screen. It must be over
			// a third of the window's height.
			assertTrue(steps.getGlobalVisibleRect(seen) && seen.height() > map.getWindow().getDecorView().getHeight() / 3);

			// a place the directions service does not know: an error, the route stays
			click(page.findViewById(R.id.mapsdirectionsfragment_search));
			// A new search dialog is found again by tag, since the earlier one was dismissed after
			// its search.
			dialog = (MapSearchDialogFragment) map.getFragmentManager().findFragmentByTag("MapSearchDialogFragment");
			dialog.destination.setText("Nowhere Lane");
			click(dialog.getDialog().getWindow().getDecorView().findViewById(R.id.mapsearchdialog_search));
			// The error dialog is recognised by its text, because ShadowDialog's latest dialog
			// could be another one.
			waitFor("error dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
					&& findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "No directions error") != null);
			// The earlier route's end marker is still there after the failed search.
			assertEquals("Amtrak Station", google.getMarkers().get(1).getTitle());
			// and the kept route is drawn again on the map
			ShadowDialog.getLatestDialog().dismiss();
			// With the error dismissed and the map shown again, exactly one route line must be
			// drawn, not a copy added to it.
			click(page.findViewById(R.id.mapsdirectionsfragment_maptoggle));
			assertEquals(1, google.getPolylines().size());
		} finally {
			IceCache.put(main, "distanceUnit", true);
		}
	}

	/**
	 * Turns on the China mapping option in the server's data. The app then shows a static web map
	 * with pins instead of the map fragment, and a list row opens a maps app.
	 */
	@Test
	@Config(qualifiers = "xlarge-land-mdpi")
	public void map_optimizedForChina_webMapWithPins() throws Exception {
		IcsServer server = AppRun.server();
		// The server's data object is changed in place. A deep copy is kept so the finally block
		// can put the whole entry back.
		JsonObject map = server.data().getAsJsonObject("mapDirections");
		JsonObject saved = map.deepCopy();
		// The changes are made while holding the server's lock, and so is the restore below.
		synchronized (server) {
			map.addProperty("OptimizeForMappingInChina", true);
			map.addProperty("CoordinatesGCJ02", "(43.6611,-70.2521)");
			map.getAsJsonArray("DirectionItems").get(0).getAsJsonObject().addProperty("CoordinatesGCJ02", "(43.6482,-70.3046)");
		}
		try {
			Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
			click(waitText(main.getWindow().getDecorView(), "Map & Directions"));
			final Activity activity = AppRun.follow(main, 1);
			waitFor("web map", () -> {
				// the web map loads its image a moment after it is laid out
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				WebView web = (WebView) activity.findViewById(R.id.webmap_webview);
				return web != null && shadowOf(web).getLastLoadedUrl() != null;
			});
			WebView web = (WebView) activity.findViewById(R.id.webmap_webview);
			String url = shadowOf(web).getLastLoadedUrl();
			// The image URL carries two pins in order, the hotel's GCJ02 coordinates and then the
			// first direction item's.
			assertTrue(url, url.startsWith("https://dev.virtualearth.net/REST/v1/Imagery/Map/Road?pp=43.6611,-70.2521;1&pp=43.6482,-70.3046;7&ms="));
			// The URL must end with the Chinese locale and the map key from GlobalSettings.
			assertTrue(url, url.endsWith("&c=zh-CN&key=" + GlobalSettings.getInstance().bingMapsKey));

			// a location of the list opens a maps app at its coordinates
			Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:(43.6482,-70.3046)"));
			// A resolver for the geo intent is registered with the shadow package manager, so an
			// app can be found to handle the location.
			ResolveInfo maps = new ResolveInfo();
			maps.activityInfo = new ActivityInfo();
			maps.activityInfo.packageName = "maps.app";
			maps.activityInfo.name = "maps.app.Map";
			shadowOf(activity.getPackageManager()).addResolveInfoForIntent(geo, maps);
			ListView locations = (ListView) activity.findViewById(R.id.mapsactivity_locationslist);
			clickRow(locations, 0);
			// The started intent's data is the first item's GCJ02 coordinates in the geo URI.
			assertEquals(geo.getData(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
		} finally {
			synchronized (server) {
				// The saved copy replaces the changed entry even if the test failed, so later
				// tests get the original map data.
				server.data().add("mapDirections", saved);
			}
		}
	}

	/** Starts the directions stand-in once per JVM (on port 80, where the app's http URL goes). */
	static void directions() throws Exception {
		// The field stays null until the first call. After a start, or a failed bind, it is
		// non-null and later calls do nothing.
		if (directions == null) {
			try {
				// Port 80 is where the app's http directions URL points. The server answers from
				// the hotel data file.
				directions = DirectionsServer.start(80, new File("stubs/server/data/hotel.json"));
			} catch (java.net.BindException e) {
				// If port 80 is already taken, the field gets a non-null marker so no further
				// start is tried.
				directions = "started in another sandbox of this JVM";
			}
		}
	}

	/**
	 * Static, so one directions server serves every test in the JVM.
	 */
	private static Object directions;

	// ---------------------------------------------------------------- helpers (also used by MobileKeyJobsTest)

	/** The hotel-time range ("h:mm a - h:mm a") of the 4-hour slot holding now + minutes, or now - minutes past midnight. */
	static String timeRangeOf(int minutes) {
		// Hotel time is a fixed UTC-5 offset, with no daylight saving changes.
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.ofHours(-5));
		// If now + minutes falls on the next day, now - minutes is used. For example, at 22:30
		// with 90 minutes, 00:00 is tomorrow, so 21:00 is used.
		ZonedDateTime at = now.plusMinutes(minutes).toLocalDate().equals(now.toLocalDate()) ? now.plusMinutes(minutes) : now.minusMinutes(minutes);
		// Integer division floors the hour to its 4-hour slot. For example, 21 / 4 * 4 = 20,
		// giving "8:00 PM - 12:00 AM", and 11:45 gives "8:00 AM - 12:00 PM".
		int start = at.getHour() / 4 * 4;
		return clock(start) + " - " + clock(start + 4);
	}

	private static String clock(int hour) {
		// Hour 0, 12 and 24 all show as 12. The modulo 24 makes hour 24 show as AM, the midnight
		// that ends the last slot.
		int h = hour % 12 == 0 ? 12 : hour % 12;
		return h + ":00 " + (hour % 24 < 12 ? "AM" : "PM");
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is 20 seconds of wall clock time. Each loop idles the app before checking
		// the condition again.
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			AppRun.idle();
			Boolean done;
			try {
				// A RuntimeException from the condition, such as a view not yet there, counts as
				// not done. Checked exceptions are not caught and end the wait.
				done = condition.call();
			} catch (RuntimeException e) {
				done = false;
			}
			// A null result counts as false, so only a real TRUE ends the wait.
			if (Boolean.TRUE.equals(done)) {
				return;
			}
		}
		fail("timed out waiting for: " + what);
	}

	static List<String> paths(IcsServer server, int mark) {
		List<String> paths = new ArrayList<String>();
		List<IcsServer.Call> calls = server.calls();
		// subList throws if mark is beyond the current call count. Paths come back in the order
		// the calls were made.
		for (IcsServer.Call call : calls.subList(mark, calls.size())) {
			paths.add(call.path);
		}
		return paths;
	}

	/** Waits for the first call to method after the mark. */
	static IcsServer.Call waitCall(final IcsServer server, final int mark, final String method) throws Exception {
		// A one-element array holds the result, because the lambda can only capture effectively
		// final variables.
		final IcsServer.Call[] found = new IcsServer.Call[1];
		waitFor("call " + method, () -> {
			List<IcsServer.Call> calls = server.calls();
			for (IcsServer.Call call : calls.subList(mark, calls.size())) {
				// The method may match exactly or as the last path segment. For example,
				// "/getAirlineInfo" matches "getAirlineInfo".
				if (call.method.equals(method) || call.method.endsWith("/" + method)) {
					found[0] = call;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	static TextView findText(View view, String text) {
		// Text is compared trimmed and case-insensitively, and hidden views are skipped. The first
		// match in depth-first child order wins.
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)
				&& view.isShown()) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static TextView waitText(final View root, final String text) throws Exception {
		waitFor("text " + text, () -> findText(root, text) != null);
		// The tree is searched again after the wait, so the view returned is the first match at
		// this moment.
		return findText(root, text);
	}

	/** Clicks one row of a list, as a tap on it does. */
	static void clickRow(ListView list, int position) throws Exception {
		assertTrue(list.isShown());
		// The item id comes from the adapter, unlike pick, which passes the position as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		AppRun.idle();
	}

	/** The texts a list's adapter shows, row by row (each row's text views joined). */
	static List<String> rows(ListView list) {
		List<String> result = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Passing null as the convert view makes the adapter build a fresh row. This reads
			// data that has not been laid out or scrolled into view.
			collect(adapter.getView(i, null, list), result);
		}
		return result;
	}

	private static void collect(View view, List<String> into) {
		// Any TextView subclass, buttons included, adds its text. Nested layouts are walked
		// depth-first, so rows give a flat list with no row boundaries.
		if (view instanceof TextView) {
			into.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), into);
			}
		}
	}

	/** The list of the latest popup window. */
	static ListView popupList() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(popup);
		// The popup must hold the flight picker's list. For another popup, findViewById returns
		// null.
		return (ListView) popup.getContentView().findViewById(R.id.flightstatinfopicker_items);
	}

	/** Clicks the row of a list whose item's text is the given one. */
	static void pick(ListView list, String item) throws Exception {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The match uses the item's string form, so it depends on the adapter item's toString
			// and not on the row's text views.
			if (String.valueOf(list.getAdapter().getItem(i)).equals(item)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				AppRun.idle();
				return;
			}
		}
		// The failure message lists every text of the list, as rows() reads them, to show what was
		// available.
		fail(item + " not in " + rows(list));
	}
}
