/*
 * Walks the menu system under Robolectric, on a tablet configuration by default and a phone one
 * where a test overrides the qualifiers. Each test starts the app from a settings file, clicks
 * down through menus, grids and lists, then checks which fragment lands in the content or stacked
 * container, which dialog opens, which intent is started and which calls reached the test server.
 * The server call count is taken before the clicks, and after() returns only later calls whose
 * method matches. The lookup helpers return null until the screen is ready, and waitFor keeps
 * idling until they return something. Several helpers are public or package-wide; light, for one,
 * is imported by GuestServiceJobsTest.
 */
package com.tornelia.icedroidplus.core.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tornelia.icedroidplus.AppRun;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.BrowserIceActivity;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.ics.IcsServer;

/**
 * Jobs 5, 7, 8, 9, 12 and the premium/PIN gates: the main menu, "View all" and the sub-menus, dispatched by
 * systemFunction, down to the information pages, links and the in-app browser, video and the paywall.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-mdpi")
public class MenusJobsTest {

	@Test
	public void tabletSubMenuOpensAttractionPage() throws Exception {
		IcsServer ics = AppRun.server();
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		// Calls made while the app starts are counted out; after() sees only the calls that the
		// clicks below cause.
		int mark = ics.calls().size();

		// byText returns null until the menu text is on screen; click then climbs to the nearest
		// ancestor that handles the click.
		click(waitFor(() -> byText(main, "Local Attractions")));
		MenuFragment menu = waitFor(() -> content(main, MenuFragment.class));
		click(waitFor(() -> byText(menu.getView(), "Gull Point Lighthouse")));

		InfoFragment info = waitFor(() -> content(main, InfoFragment.class));
		TextView text = (TextView) info.getView().findViewById(R.id.infofragment_sectiontext);
		// Returns the TextView once its section text is filled, so waitFor receives a non-null
		// value.
		waitFor(() -> text.getText().length() > 0 ? text : null);
		// The font-size icon must show a picture, not an empty button box.
		assertTrue(drawn(info.getView(), R.id.infofragment_fontchangeicon));
		IcsServer.Call call = after(ics, mark, "getLASectionInfo").get(0);
		assertEquals("la-lighthouse", call.json.get("sectionId").getAsString());
		// The attractions sub-menu is fetched exactly once.
		assertEquals(1, after(ics, mark, "getUserLAMenus").size());

		// the sub-menu has its own "View all"
		main.onBackPressed();
		MenuFragment again = waitFor(() -> content(main, MenuFragment.class));
		// The View all button is looked up inside the sub-menu's own view.
		click(again.getView().findViewById(R.id.menusViewAllButton));
		waitFor(() -> content(main, AllMenusFragment.class));
		// The condition is a boolean, and waitFor keeps polling while it is false.
		waitFor(() -> !after(ics, mark, "GetAllMenuCards").isEmpty());
	}

	@Test
	public void tabletViewAllOpensHotelInformationAndRecreationPage() throws Exception {
		IcsServer ics = AppRun.server();
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		int mark = ics.calls().size();

		click(waitFor(() -> main.findViewById(R.id.menusViewAllButton)));
		AllMenusFragment all = waitFor(() -> content(main, AllMenusFragment.class));
		ListView sections = (ListView) all.getView().findViewById(R.id.allmenu_sections);
		waitFor(() -> sections.getAdapter());
		// The all-menus data is fetched exactly once.
		assertEquals(1, after(ics, mark, "GetAllMenuCards").size());

		// row 0 holds the main menus without children; the Recreation group has its own header and grid
		AdapterView<?> mainRow = grid(sections, 0);
		// Both grids are built before any click, because the first click puts an information page
		// into the content container in place of the all-menus list.
		AdapterView<?> recreation = grid(sections, rowAfterHeader(sections, "Recreation"));
		clickMenu(mainRow, "Hotel Information");
		InfoFragment hotel = waitFor(() -> content(main, InfoFragment.class));
		TextView text = (TextView) hotel.getView().findViewById(R.id.infofragment_sectiontext);
		waitFor(() -> text.getText().toString().startsWith("Open 24 hours") ? text : null);
		ListView subSections = (ListView) hotel.getView().findViewById(R.id.infofragment_sectionlistview);
		assertEquals(3, subSections.getAdapter().getCount());
		// Position 1 of the three sub-sections is Wi-Fi; the click changes the title and text
		// within the same page fragment.
		subSections.performItemClick(subSections.getAdapter().getView(1, null, subSections), 1, 1);
		assertEquals("Wi-Fi", ((TextView) hotel.getView().findViewById(R.id.infofragment_sectiontitle)).getText().toString());
		assertTrue(text.getText().toString().startsWith("Connect to HarborCrest-Guest"));
		// The full method path is passed, so it matches by equality.
		assertEquals(1, after(ics, mark, "WSGuestService.asmx/getHotelInfo").size());

		clickMenu(recreation, "Rooftop Pool");
		// A page of the same class is already in the container, so the wait is for a different
		// instance.
		waitFor(() -> content(main, InfoFragment.class) != hotel ? content(main, InfoFragment.class) : null);
		// Returns the first getRecreationSectionInfo call once one has arrived, and null before
		// then.
		IcsServer.Call page = waitFor(() -> after(ics, mark, "getRecreationSectionInfo").isEmpty() ? null : after(ics, mark, "getRecreationSectionInfo").get(0));
		assertEquals("rec-pool", page.json.get("sectionId").getAsString());
		TextView poolText = (TextView) content(main, InfoFragment.class).getView().findViewById(R.id.infofragment_sectiontext);
		waitFor(() -> poolText.getText().toString().startsWith("Open 7 AM") ? poolText : null);
	}

	/**
	 * The normal-size portrait qualifiers give the phone layout, where pages are checked in
	 * MainLayout_FragmentStack instead of the content container.
	 */
	@Test
	@Config(qualifiers = "normal-port-xhdpi")
	public void phoneSubMenuOpensRecreationDetail() throws Exception {
		IcsServer ics = AppRun.server();
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		int mark = ics.calls().size();

		// Waits until menusList exists and its adapter holds at least one item.
		AdapterView<?> menus = waitFor(() -> withAdapter((AdapterView<?>) main.findViewById(R.id.menusList)));
		clickMenu(menus, "Recreation");
		PhoneSubMenuFragment sub = waitFor(() -> stacked(main, PhoneSubMenuFragment.class));
		AdapterView<?> items = waitFor(() -> withAdapter((AdapterView<?>) sub.getView().findViewById(R.id.phonesubmenu_menus)));
		assertEquals(1, after(ics, mark, "getUserRecreationMenus").size());
		// the page covers the home screen below it
		assertEquals(PixelFormat.OPAQUE, sub.getView().getBackground().getOpacity());
		// The list can have items before its click listener is set, and performItemClick does
		// nothing without one, so the test waits for the listener first.
		waitFor(() -> items.getOnItemClickListener());
		clickMenu(items, "Rooftop Pool");

		InfoFragment page = waitFor(() -> stacked(main, InfoFragment.class));
		AdapterView<?> details = waitFor(() -> withAdapter((AdapterView<?>) page.getView().findViewById(R.id.infofragment_sections)));
		// The first section row of the page opens its detail.
		details.performItemClick(details.getAdapter().getView(0, null, details), 0, 0);
		PhoneInfoDetailFragment detail = waitFor(() -> stacked(main, PhoneInfoDetailFragment.class));
		TextView text = (TextView) detail.getView().findViewById(R.id.infodetailfragment_text);
		assertTrue(text.getText().toString(), text.getText().toString().startsWith("Open 7 AM to 10 PM"));
		assertEquals("rec-pool", after(ics, mark, "getRecreationSectionInfo").get(0).json.get("sectionId").getAsString());
	}

	@Test
	@Config(qualifiers = "normal-port-xhdpi")
	public void phoneHotelInformationShowsSectionDetail() throws Exception {
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);

		AdapterView<?> menus = waitFor(() -> withAdapter((AdapterView<?>) main.findViewById(R.id.menusList)));
		// "View all" is the tablet's: a phone shows none
		View viewAll = main.findViewById(R.id.menusViewAllButton);
		// Passes if the phone layout has no such button or has it but does not show it.
		assertTrue(viewAll == null || !viewAll.isShown());
		clickMenu(menus, "Hotel Information");
		InfoFragment page = waitFor(() -> stacked(main, InfoFragment.class));
		AdapterView<?> sections = waitFor(() -> withAdapter((AdapterView<?>) page.getView().findViewById(R.id.infofragment_sections)));
		assertEquals(3, sections.getAdapter().getCount());
		// Position 2 of the three sections is the Fitness Center.
		sections.performItemClick(sections.getAdapter().getView(2, null, sections), 2, 2);

		PhoneInfoDetailFragment detail = waitFor(() -> stacked(main, PhoneInfoDetailFragment.class));
		// the page covers what is under it
		assertEquals(PixelFormat.OPAQUE, detail.getView().getBackground().getOpacity());
		assertTrue(drawn(detail.getView(), R.id.infodetailfragment_fontsizeicon));
		assertEquals("Fitness Center", ((TextView) detail.getView().findViewById(R.id.infodetailfragment_subsectiontitle)).getText().toString());
		assertTrue(((TextView) detail.getView().findViewById(R.id.infodetailfragment_text)).getText().toString().startsWith("Level 2"));
	}

	@Test
	@Config(qualifiers = "normal-port-xhdpi")
	public void phoneAirlineCheckInWithoutAirlinesOpensTheTransportationMenu() throws Exception {
		IcsServer ics = AppRun.server();
		// The airline list is emptied in the server data before the app starts, so check-in has no
		// airline to show.
		JsonObject boarding = ics.data().getAsJsonObject("airlineInfo").getAsJsonObject("PassBoardingInfo");
		JsonArray airlines = boarding.getAsJsonArray("PassBoardingDetail");
		// The swap is made while holding the server object's monitor.
		synchronized (ics) {
			boarding.add("PassBoardingDetail", new JsonArray());
		}
		try {
			Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
			clickMenu(waitFor(() -> withAdapter((AdapterView<?>) main.findViewById(R.id.menusList))), "Transportation");
			PhoneSubMenuFragment transport = waitFor(() -> stacked(main, PhoneSubMenuFragment.class));
			AdapterView<?> items = waitFor(() -> withAdapter((AdapterView<?>) transport.getView().findViewById(R.id.phonesubmenu_menus)));
			waitFor(() -> items.getOnItemClickListener());
			// Counted after the transport menu has loaded, so only the calls caused by the
			// check-in click are checked.
			int mark = ics.calls().size();
			clickMenu(items, "Airline Check-in");

			// with no airline to list, the page shows the transportation menus
			PhoneSubMenuFragment page = waitFor(() -> stacked(main, PhoneSubMenuFragment.class) != transport ? stacked(main, PhoneSubMenuFragment.class) : null);
			AdapterView<?> menus = waitFor(() -> withAdapter((AdapterView<?>) page.getView().findViewById(R.id.phonesubmenu_menus)));
			assertEquals("Taxi", ((GenericMenu) menus.getAdapter().getItem(0)).title);
			assertEquals(1, after(ics, mark, "getUserTransportationMenus").size());
		} finally {
			// Puts the original airline array back even on failure, so later tests find the data
			// as it was.
			synchronized (ics) {
				boarding.add("PassBoardingDetail", airlines);
			}
		}
	}

	@Test
	public void internetAsksForPinThenOpensBrowserWithAddressBar() throws Exception {
		IcsServer ics = AppRun.server();
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);

		click(waitFor(() -> byText(main, "Internet")));
		// dialog() returns null until the PIN fragment has its Dialog.
		PinDialogFragment pin = waitFor(() -> dialog(main, "PinDialogFragment", PinDialogFragment.class));
		submitPin(pin, "1111");
		assertTrue(pin.getDialog().isShowing());
		assertEquals(View.VISIBLE, pin.getDialog().findViewById(R.id.pindialog_pinerror).getVisibility());
		// peekNextStartedActivity looks without taking the intent off the queue, so
		// startedActivities below still sees every intent.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

		submitPin(pin, "2580");
		// Drains the started-intent queue; the right PIN started exactly one activity.
		List<Intent> started = startedActivities();
		assertEquals(1, started.size());
		assertEquals(BrowserIceActivity.class.getName(), started.get(0).getComponent().getClassName());
		assertEquals(ics.url() + "pages/start.html", started.get(0).getStringExtra("url"));
		assertTrue(started.get(0).getBooleanExtra("showAddressBar", false));
		// Robolectric only records started intents, so the test starts the browser itself.
		main.startActivity(started.get(0));

		Activity browser = AppRun.follow(main, 1);
		assertTrue(browser instanceof BrowserIceActivity);
		WebView web = (WebView) browser.findViewById(R.id.browseractivity_webview);
		assertEquals(ics.url() + "pages/start.html", shadowOf(web).getLastLoadedUrl());
		EditText address = (EditText) browser.findViewById(R.id.browseractivity_address);
		assertEquals(View.VISIBLE, address.getVisibility());
		address.setText(ics.url() + "pages/spa.html");
		// The GO action on the address bar loads the typed address.
		address.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals(ics.url() + "pages/spa.html", shadowOf(web).getLastLoadedUrl());
		// the pages the web view has shown, as its history
		shadowOf(web).pushEntryToHistory(ics.url() + "pages/start.html");
		shadowOf(web).pushEntryToHistory(ics.url() + "pages/spa.html");
		// Back, forward and refresh each reach the web view once.
		browser.findViewById(R.id.browseractivity_back).performClick();
		browser.findViewById(R.id.browseractivity_forward).performClick();
		browser.findViewById(R.id.browseractivity_refresh).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		// the back key goes back a page too, and the browser stays
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(2, shadowOf(web).getGoBackInvocations());
		assertFalse(browser.isFinishing());
		assertEquals(1, shadowOf(web).getGoForwardInvocations());
		assertEquals(1, shadowOf(web).getReloadInvocations());

		// a bare word in the address bar becomes a search
		address.setText("harbor ferry");
		address.onEditorAction(EditorInfo.IME_ACTION_GO);
		// The space in the typed words becomes a '+' in the search query.
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("search?q=harbor+ferry"));
	}

	@Test
	public void partnerLinksOpenInTheBrowserAndTheirPinHolds() throws Exception {
		IcsServer ics = AppRun.server();
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		int mark = ics.calls().size();

		click(waitFor(() -> byText(main, "Partners")));
		MenuFragment partners = waitFor(() -> content(main, MenuFragment.class));
		click(waitFor(() -> byText(partners.getView(), "Casco Ferry Lines")));
		// The partners sub-menu is requested with menuId m-links.
		IcsServer.Call call = after(ics, mark, "getUserPartnerMenus").get(0);
		assertEquals("m-links", call.json.get("menuId").getAsString());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BrowserIceActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(ics.url() + "pages/ferry.html", started.getStringExtra("url"));
		// On a tablet the link opens the in-app browser without the address bar.
		assertFalse(started.getBooleanExtra("showAddressBar", false));

		// the marina link needs its PIN: a wrong one keeps the dialog, closing it opens nothing
		click(byText(partners.getView(), "Harbor Marina"));
		PinDialogFragment pin = waitFor(() -> dialog(main, "PinDialogFragment", PinDialogFragment.class));
		// An empty PIN is refused and the dialog stays open.
		submitPin(pin, "");
		assertTrue(pin.getDialog().isShowing());
		submitPin(pin, "7531");
		assertTrue(pin.getDialog().isShowing());
		// Closing the dialog removes it, and no activity is started.
		pin.getDialog().findViewById(R.id.pindialog_close).performClick();
		AppRun.idle();
		assertNull(main.getFragmentManager().findFragmentByTag("PinDialogFragment"));
		assertTrue(startedActivities().isEmpty());

		click(byText(partners.getView(), "Harbor Marina"));
		PinDialogFragment again = waitFor(() -> dialog(main, "PinDialogFragment", PinDialogFragment.class));
		// The marina's PIN, on a fresh dialog, opens its page.
		submitPin(again, "1357");
		List<Intent> opened = startedActivities();
		assertEquals(1, opened.size());
		assertEquals(ics.url() + "pages/marina.html", opened.get(0).getStringExtra("url"));
	}

	@Test
	@Config(qualifiers = "normal-port-xhdpi")
	public void phonePartnerLinksGoToTheSystemBrowser() throws Exception {
		IcsServer ics = AppRun.server();
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		int mark = ics.calls().size();

		clickMenu(waitFor(() -> withAdapter((AdapterView<?>) main.findViewById(R.id.menusList))), "Partners");
		PhoneSubMenuFragment sub = waitFor(() -> stacked(main, PhoneSubMenuFragment.class));
		AdapterView<?> links = waitFor(() -> withAdapter((AdapterView<?>) sub.getView().findViewById(R.id.phonesubmenu_menus)));
		waitFor(() -> links.getOnItemClickListener());
		assertEquals("m-links", after(ics, mark, "getUserPartnerMenus").get(0).json.get("menuId").getAsString());
		assertEquals(2, links.getAdapter().getCount());

		clickMenu(links, "Casco Ferry Lines");
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// An ACTION_VIEW intent with no component leaves the system to pick the browser; the URL
		// travels as the intent data.
		assertNull(started.getComponent());
		assertEquals(ics.url() + "pages/ferry.html", started.getDataString());

		clickMenu(links, "Harbor Marina");
		PinDialogFragment pin = waitFor(() -> dialog(main, "PinDialogFragment", PinDialogFragment.class));
		// A wrong PIN followed by close opens nothing.
		submitPin(pin, "0000");
		pin.getDialog().findViewById(R.id.pindialog_close).performClick();
		AppRun.idle();
		assertTrue(startedActivities().isEmpty());
		clickMenu(links, "Harbor Marina");
		PinDialogFragment again = waitFor(() -> dialog(main, "PinDialogFragment", PinDialogFragment.class));
		submitPin(again, "1357");
		List<Intent> opened = startedActivities();
		assertEquals(1, opened.size());
		assertEquals(ics.url() + "pages/marina.html", opened.get(0).getDataString());
	}

	@Test
	public void videoCardPlaysItsVideo() throws Exception {
		IcsServer ics = AppRun.server();
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);

		click(waitFor(() -> byText(main, "Welcome Video")));
		VideoDialogFragment video = waitFor(() -> dialog(main, "VideoDialogFragment", VideoDialogFragment.class));
		VideoView player = (VideoView) video.getDialog().findViewById(R.id.videodialog_video);
		// The player is given the welcome video's URL on the test server.
		assertEquals(ics.url() + "videos/welcome.mp4", shadowOf(player).getVideoURIString());
		video.getDialog().findViewById(R.id.videodialog_close).performClick();
		AppRun.idle();
		assertNull(main.getFragmentManager().findFragmentByTag("VideoDialogFragment"));
	}

	@Test
	public void premiumCardOpensOnlyAfterAPaidUpgrade() throws Exception {
		IcsServer ics = AppRun.server();
		String mara = "a3c1f7e2-1204-4b6d-9e21-5f0c8d2b1204";
		// The guest's premium expiry is set to 0 before the app starts.
		ics.setPremiumExpiry(mara, 0);
		Activity dashboard = AppRun.follow(AppRun.start("settings/inroom.json"), 1);
		// Waits until the app's current guest is this id and the dashboard's main-menu button is
		// enabled and visible, then clicks it.
		click(waitFor(() -> mara.equals(GuestUserInfo.getInstance().guestUserId) ? enabled(dashboard.findViewById(R.id.dashboardlayout_mainmenubutton)) : null));
		Activity main = AppRun.follow(dashboard, 1);
		int mark = ics.calls().size();

		click(waitFor(() -> byText(main, "Harbor Cinema")));
		PayWallDialogFragment payWall = waitFor(() -> dialog(main, "PayWallDialogFragment", PayWallDialogFragment.class));
		AdapterView<?> premium = waitFor(() -> withAdapter((AdapterView<?>) payWall.getDialog().findViewById(R.id.paywall_menus)));
		// Collects the titles of the premium menus the paywall lists; there must be exactly two.
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < premium.getAdapter().getCount(); i++) {
			titles.add(((GenericMenu) premium.getAdapter().getItem(i)).title);
		}
		assertTrue(titles.toString(), titles.contains("Harbor Cinema") && titles.contains("Old Port Market"));
		assertEquals(2, titles.size());

		// the server takes no payment: the guest stays without premium and the card stays shut
		View pay = payWall.getDialog().findViewById(R.id.paywall_upgrade);
		assertEquals(View.VISIBLE, pay.getVisibility());
		pay.performClick();
		// Waits until the purchase call has arrived while the upgrade button is still visible.
		waitFor(() -> !after(ics, mark, "GuestPurchasePremium").isEmpty() && pay.getVisibility() == View.VISIBLE);
		assertEquals(mara, after(ics, mark, "GuestPurchasePremium").get(0).json.get("guestId").getAsString());
		assertTrue(payWall.getDialog().isShowing());
		// No video opened, so the card is still shut.
		assertNull(main.getFragmentManager().findFragmentByTag("VideoDialogFragment"));

		// once the hotel has granted premium, the purchase answer unlocks the card
		ics.setPremiumExpiry(mara, System.currentTimeMillis() + 3600000L);
		try {
			pay.performClick();
			VideoDialogFragment video = waitFor(() -> dialog(main, "VideoDialogFragment", VideoDialogFragment.class));
			assertEquals(ics.url() + "videos/cinema.mp4",
					shadowOf((VideoView) video.getDialog().findViewById(R.id.videodialog_video)).getVideoURIString());
			assertNull(main.getFragmentManager().findFragmentByTag("PayWallDialogFragment"));
		} finally {
			// Sets the expiry back to 0 even on failure, so other tests see the guest without
			// premium.
			ics.setPremiumExpiry(mara, 0);
		}
	}

	@Test
	public void paywallOffersNoPaymentOffTheRoomTablet() throws Exception {
		Activity main = AppRun.follow(AppRun.start("settings/guest.json?guestSid=1001"), 1);

		click(waitFor(() -> byText(main, "Harbor Cinema")));
		PayWallDialogFragment payWall = waitFor(() -> dialog(main, "PayWallDialogFragment", PayWallDialogFragment.class));
		waitFor(() -> withAdapter((AdapterView<?>) payWall.getDialog().findViewById(R.id.paywall_menus)));
		// Under this guestSid the upgrade button is present but INVISIBLE, so there is nothing to
		// pay with.
		assertEquals(View.INVISIBLE, payWall.getDialog().findViewById(R.id.paywall_upgrade).getVisibility());
		payWall.getDialog().findViewById(R.id.paywall_close).performClick();
		AppRun.idle();
		assertNull(main.getFragmentManager().findFragmentByTag("VideoDialogFragment"));

		// a premium sub-menu item is behind the same wall
		click(waitFor(() -> byText(main, "Local Attractions")));
		MenuFragment menu = waitFor(() -> content(main, MenuFragment.class));
		click(waitFor(() -> byText(menu.getView(), "Old Port Market")));
		waitFor(() -> dialog(main, "PayWallDialogFragment", PayWallDialogFragment.class));
		// Nothing opened in the content container behind the wall.
		assertNull(content(main, InfoFragment.class));
	}

	// ---------------------------------------------------------------- helpers

	/** The activities started since the last look, taken off the list. */
	static List<Intent> startedActivities() {
		// Takes intents off the started-activity queue until it is empty, so a second call returns
		// only intents started after the first.
		List<Intent> started = new ArrayList<>();
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			started.add(next);
		}
		return started;
	}

	/**
	 * Returns the fragment in MainLayout_FragmentStack only if it has the asked type and its view
	 * already exists; otherwise null, so waitFor keeps polling.
	 */
	static <T extends Fragment> T stacked(Activity activity, Class<T> type) {
		Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.MainLayout_FragmentStack);
		return type.isInstance(fragment) && fragment.getView() != null ? type.cast(fragment) : null;
	}

	/**
	 * The type check runs before the cast to DialogFragment, and the fragment counts only once its
	 * Dialog exists.
	 */
	static <T extends Fragment> T dialog(Activity activity, String tag, Class<T> type) {
		Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
		return type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null ? type.cast(fragment) : null;
	}

	static AdapterView<?> withAdapter(AdapterView<?> list) {
		// Null until the list exists and its adapter has at least one item.
		return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0 ? list : null;
	}

	static View enabled(View view) {
		// The view is returned only when it is both enabled and VISIBLE.
		return view != null && view.isEnabled() && view.getVisibility() == View.VISIBLE ? view : null;
	}

	static void submitPin(PinDialogFragment pin, String text) throws InterruptedException {
		((EditText) pin.getDialog().findViewById(R.id.pindialog_pin)).setText(text);
		pin.getDialog().findViewById(R.id.pindialog_submit).performClick();
		// Idles after the submit so the dialog has reacted before the caller checks it.
		AppRun.idle();
	}

	/** The grid of the all-menus row at the given list position (built as the list builds it). */
	static AdapterView<?> grid(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		// The row is built fresh by the adapter and is not the one on screen; clicks on its grid
		// reach the listeners the adapter set while building it.
		return (AdapterView<?>) row.findViewById(R.id.allmenus_grid);
	}

	/**
	 * A group header is a bare TextView row, and the group's grid is the row after it. For
	 * example, a "Recreation" header at position 3 returns 4; a missing header fails.
	 */
	static int rowAfterHeader(ListView list, String header) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row instanceof TextView && header.equals(((TextView) row).getText().toString())) {
				return i + 1;
			}
		}
		throw new AssertionError("no group " + header);
	}

	/**
	 * Runs AppRun.idle and then the condition in a loop; a null or Boolean.FALSE result means not
	 * ready yet.
	 */
	static <T> T waitFor(Callable<T> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			AppRun.idle();
			T value = condition.call();
			// Any other value, including Boolean.TRUE, a view or a fragment, is returned as the
			// result.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			// The deadline is checked after the condition, so the condition gets one last try past
			// 20 seconds before the wait fails.
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting");
			}
		}
	}

	static List<IcsServer.Call> after(IcsServer ics, int mark, String method) {
		// mark must not exceed the current call count. The matches are copied into a new list, so
		// the result does not follow later calls.
		List<IcsServer.Call> calls = ics.calls().subList(mark, ics.calls().size());
		List<IcsServer.Call> result = new java.util.ArrayList<>();
		for (IcsServer.Call call : calls) {
			// Matches an exact method or a path ending in "/" plus the name; for example,
			// "svc/getLASectionInfo" matches "getLASectionInfo", but "getLASectionInfoX" does not.
			if (call.method.equals(method) || call.method.endsWith("/" + method)) {
				result.add(call);
			}
		}
		return result;
	}

	static <T extends Fragment> T content(Activity activity, Class<T> type) {
		// Like stacked, but reads the MainLayout_ContentFragment container.
		Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.MainLayout_ContentFragment);
		return type.isInstance(fragment) && fragment.getView() != null ? type.cast(fragment) : null;
	}

	/** Whether the text is light, as on the dark header bars. */
	public static boolean light(View text) {
		// White text has a luminance of 1.0 and black 0, so any colour above 0.5 counts as light.
		return Color.luminance(((TextView) text).getCurrentTextColor()) > 0.5f;
	}

	/** Whether none of these image views shows as an empty square: each one on screen has a picture, or a background other than the theme's plain button box. */
	public static boolean drawn(View root, int... ids) {
		for (int id : ids) {
			ImageView image = (ImageView) root.findViewById(id);
			// An image fails only when it is shown, has no drawable, and has either no background
			// or one made from the same resource as a fresh ImageButton's default background. Ids
			// that are missing or hidden pass, and with no ids the result is true.
			if (image != null && image.isShown() && image.getDrawable() == null && (image.getBackground() == null
					|| shadowOf(image.getBackground()).getCreatedFromResId() == shadowOf(new ImageButton(image.getContext()).getBackground()).getCreatedFromResId())) {
				return false;
			}
		}
		return true;
	}

	public static View byText(Activity activity, String text) {
		// Searches from the window's decor view, so dialogs in other windows are not searched.
		return byText(activity.getWindow().getDecorView(), text);
	}

	static View byText(View root, String text) {
		// Depth-first search in child order for an exact text match; the first match is returned.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = byText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks a view, or the nearest parent that takes clicks or is an item of an AdapterView (a check box or radio button takes its own). */
	public static void click(View view) throws InterruptedException {
		if (view == null) {
			throw new AssertionError("no view to click");
		}
		View current = view;
		while (current != null) {
			// At each level a click listener or a CompoundButton is checked before AdapterView
			// membership. For example, a title in a grid cell with no listener is climbed from
			// until the cell, a child of the grid, gets performItemClick at its own position.
			if (current.hasOnClickListeners() || current instanceof android.widget.CompoundButton) {
				current.performClick();
				AppRun.idle();
				return;
			}
			if (current.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) current.getParent();
				int position = list.getPositionForView(current);
				list.performItemClick(current, position, list.getItemIdAtPosition(position));
				AppRun.idle();
				return;
			}
			// Stops when the parent is not a View, such as the view root, and then the click
			// fails.
			current = current.getParent() instanceof View ? (View) current.getParent() : null;
		}
		throw new AssertionError("nothing handles a click on " + view);
	}

	/** Clicks the item with the given menu title in a list of menus. */
	static void clickMenu(AdapterView<?> list, String title) throws InterruptedException {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof GenericMenu && title.equals(((GenericMenu) item).title)) {
				// The first GenericMenu whose title matches gets the click, with a freshly built
				// view and the adapter's item id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				AppRun.idle();
				return;
			}
		}
		throw new AssertionError("no menu " + title);
	}
}
