/*
 * Drives the home screen and the screens around it under Robolectric. Each test starts the app
 * from a settings document, follows it to the first activity, then taps, drags or advances the
 * main looper's clock to set off timed work. Assertions read both the views and what the server
 * recorded. A call count or record count taken before the action serves as a mark, so only later
 * entries are checked. Background results are awaited with waitFor, while timed UI steps such as
 * image and announcement rotation are forced by idling the main looper for a set duration.
 */
package com.tornelia.icedroidplus.core.activities;

import static com.tornelia.icedroidplus.AppRun.waitFor;
import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.drawn;
import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.light;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.tornelia.icedroidplus.AppRun;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.AdvertisingInfo;
import com.tornelia.icedroidplus.core.global.utility.IceCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.ics.IcsServer;

/**
 * Jobs of the home screen (MainIceActivity): images, guest, main menu, profile drawer, navigation,
 * announcements, welcome video and the hidden staff settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-mdpi")
public class HomeJobsTest {

	/**
	 * Covers the guest home screen: header texts, menu tiles against the server's menus, image
	 * timing, the profile drawer, and a tile tap that both starts an activity and is logged.
	 */
	@Test
	public void homeScreenShowsGuestMenuAndDrawerAndDispatchesAMenuTap() throws Exception {
		IcsServer server = AppRun.server();
		// The mark is taken before the start, so the calls the start itself makes are counted as
		// well.
		int mark = server.calls().size();
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		assertTrue(main instanceof MainIceActivity);

		assertEquals("Tomas Okafor", text(main, R.id.MainLayout_GuestName));
		assertEquals("1502", text(main, R.id.MainLayout_Room));

		// the main menu: one tile per card of getUserMainMenus
		assertFalse(after(server, mark, "getUserMainMenus").isEmpty());
		View recycler = main.findViewById(R.id.menusRecylerView);
		// Tiles appear asynchronously, so the test waits for at least one before comparing counts.
		waitFor(() -> !texts(recycler).isEmpty());
		// texts counts only views with id menuItemName, which gives one per tile, so tiles are
		// compared one to one with the menus array.
		assertEquals(server.data().getAsJsonArray("menus").size(), texts(recycler).size());
		assertEquals("Hotel Information", texts(recycler).get(0).getText().toString());

		// home images (getHomeInfo, in ImageOrder): the first one now, the next one 30 s later
		List<String> images = imageCalls(server, mark);
		// Only the first image is fetched at start. Idling the main looper 30 s runs the delayed
		// switch, and waitFor covers the fetch that follows it.
		assertTrue(images.contains("/images/harbor.png"));
		assertFalse(images.contains("/images/lobby.png"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitFor(() -> imageCalls(server, mark).contains("/images/lobby.png"));

		// the profile drawer opens from the profile button and closes with a tap on the overlay
		View drawer = main.findViewById(R.id.MainLayout_ProfileWrapper);
		assertEquals(View.GONE, drawer.getVisibility());
		main.findViewById(R.id.profile).performClick();
		assertEquals(View.VISIBLE, drawer.getVisibility());
		// its entries, light text, stand on the dark base colour
		View entries = (View) main.findViewById(R.id.profilefragmentlayout_messagesitem).getParent();
		// OPAQUE means the entries' background has no transparency, so the light texts sit on a
		// solid colour.
		assertEquals(PixelFormat.OPAQUE, entries.getBackground().getOpacity());
		// the phone's flag spinner is not the tablet's
		assertEquals(View.GONE, main.findViewById(R.id.profilefragmentlayout_languageflagprogress).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.MainLayout_ModalOverlay).getVisibility());
		// A raw down and up pair stands for a finger tap. The one-second idle lets posted or
		// delayed closing work run before the visibility is read.
		tap(main.findViewById(R.id.MainLayout_ModalOverlay));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, drawer.getVisibility());

		// a tile tap is logged with the server and dispatched
		int activities = server.records(IcsServer.ACTIVITY).size();
		((View) find(recycler, "Map & Directions").getParent()).performClick();
		// getNextStartedActivity takes the intent off the queue, so each read in a test sees the
		// next started activity in order.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MapIceActivity.class.getName(), started.getComponent().getClassName());
		waitFor(() -> server.records(IcsServer.ACTIVITY).size() > activities);
		JsonObject logged = last(server.records(IcsServer.ACTIVITY));
		assertEquals("Map & Directions", logged.get("functionName").getAsString());
		assertEquals("b7d2e4a9-1502-4c3e-8f10-2a9b6c4d1502", logged.get("userId").getAsString());
	}

	@Test
	public void logoOpensTheNavigationDialogWhichReturnsToTheDashboard() throws Exception {
		Activity dashboard = AppRun.follow(AppRun.start("settings/inroom.json"), 1);
		assertTrue(dashboard instanceof DashboardIceActivity);
		// The click must wait for both the enabled button and a non-empty guest id, so the home
		// screen opens with the guest already loaded.
		waitFor(() -> dashboard.findViewById(R.id.dashboardlayout_mainmenubutton).isEnabled()
				&& !com.tornelia.icedroidplus.core.domain.GuestUserInfo.getInstance().guestUserId.isEmpty());
		dashboard.findViewById(R.id.dashboardlayout_mainmenubutton).performClick();
		Activity main = AppRun.follow(dashboard, 1);
		assertTrue(main instanceof MainIceActivity);

		main.findViewById(R.id.MainLayout_LogoImage).performClick();
		// dialogView idles first, so the fragment transaction that shows the dialog has been
		// committed when the tag is looked up.
		View dialog = dialogView(main, "NavigationDialogFragment");
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.navigationDialog_dashboardLayout).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.navigationDialog_parentLayout).getVisibility());
		assertTrue(drawn(dialog, R.id.navigationDialog_property, R.id.navigationDialog_dashboard));
		dialog.findViewById(R.id.navigationDialog_dashboard).performClick();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DashboardIceActivity.class.getName(), started.getComponent().getClassName());
		// CLEAR_TOP closes the activities above an existing dashboard instead of stacking a new
		// one on top.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void navigationDialogOffersServicesAndTheParentOnlyWhenEnabled() throws Exception {
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		main.findViewById(R.id.MainLayout_LogoImage).performClick();
		View dialog = dialogView(main, "NavigationDialogFragment");
		// a guest device has no dashboard, and this home screen was not opened from a parent
		assertEquals(View.GONE, dialog.findViewById(R.id.navigationDialog_dashboardLayout).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.navigationDialog_parentLayout).getVisibility());
		assertTrue(drawn(dialog, R.id.navigationDialog_property));
		dialog.findViewById(R.id.navigationDialog_property).performClick();
		Intent services = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainIceActivity.class.getName(), services.getComponent().getClassName());
		assertTrue((services.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// With true as the default, this check fails if the extra is missing, so the intent must
		// carry false explicitly.
		assertFalse(services.getBooleanExtra("enableActivityBackNavigation", true));

		// opened with back navigation (as from a parent screen): the parent entry leaves this one
		Intent withParent = new Intent(main, MainIceActivity.class).putExtra("enableActivityBackNavigation", true);
		// Built directly instead of through the launcher, so the back-navigation extra is present
		// from onCreate; setup drives the activity to resumed and visible.
		Activity child = org.robolectric.Robolectric.buildActivity(MainIceActivity.class, withParent).setup().get();
		AppRun.idle();
		child.findViewById(R.id.MainLayout_LogoImage).performClick();
		View childDialog = dialogView(child, "NavigationDialogFragment");
		assertEquals(View.VISIBLE, childDialog.findViewById(R.id.navigationDialog_parentLayout).getVisibility());
		assertTrue(drawn(childDialog, R.id.navigationDialog_parent));
		childDialog.findViewById(R.id.navigationDialog_parent).performClick();
		// Choosing the parent entry finishes this screen and starts the home screen with EXIT set;
		// the default false means the extra must be present and true.
		assertTrue(child.isFinishing());
		Intent parent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainIceActivity.class.getName(), parent.getComponent().getClassName());
		assertTrue(parent.getBooleanExtra("EXIT", false));
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
	public void announcementsRotateInTheBannerAndOpenWithTheirLink() throws Exception {
		IcsServer server = AppRun.server();
		int mark = server.calls().size();
		// The impression count is taken before the start, so the impression for the first banner
		// shows up as index views.
		int views = server.records(IcsServer.AD_VIEWS).size();
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		String guestId = "b7d2e4a9-1502-4c3e-8f10-2a9b6c4d1502";

		// the banner shows the first announcement of getUserAdvertisings, and its impression is saved
		assertEquals(guestId, after(server, mark, "getUserAdvertisings").get(0).json.get("guestId").getAsString());
		View banner = main.findViewById(R.id.MainLayout_Announcement);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// Either of the switcher's two children may hold the shown title, so the texts of both are
		// searched.
		assertTrue(switcherTexts(main, R.id.MainLayout_AnouncementTitle).contains("Sunday Harbor Brunch"));
		waitFor(() -> server.records(IcsServer.AD_VIEWS).size() > views);
		JsonObject view = server.records(IcsServer.AD_VIEWS).get(views);
		assertEquals("ad-brunch", view.get("AdvertisingId").getAsString());
		assertEquals(guestId, view.get("GuestId").getAsString());

		// ten seconds later the next one
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(switcherTexts(main, R.id.MainLayout_AnouncementTitle).contains("Spa Week: 20% off massages"));
		assertFalse(switcherTexts(main, R.id.MainLayout_AnouncementTitle).contains("Sunday Harbor Brunch"));
		waitFor(() -> "ad-spa".equals(last(server.records(IcsServer.AD_VIEWS)).get("AdvertisingId").getAsString()));

		// a tap opens it in the detail dialog (another impression); More opens its link and saves the click
		int spaViews = server.records(IcsServer.AD_VIEWS).size();
		int clicks = server.records(IcsServer.AD_CLICKS).size();
		banner.performClick();
		View dialog = dialogView(main, "AnnouncementDetailDialogFragment");
		assertEquals("Spa Week: 20% off massages", ((TextView) dialog.findViewById(R.id.announcementdetails_title)).getText().toString());
		// on a wide tablet too, the picture leaves room for the texts under it
		assertTrue(dialog.findViewById(R.id.announcementdetails_subtitle).getGlobalVisibleRect(new Rect()));
		waitFor(() -> server.records(IcsServer.AD_VIEWS).size() > spaViews);
		assertEquals("ad-spa", last(server.records(IcsServer.AD_VIEWS)).get("AdvertisingId").getAsString());
		View more = dialog.findViewById(R.id.announcementdetails_more);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BrowserIceActivity.class.getName(), browser.getComponent().getClassName());
		// The announcement's link is expected to resolve against the server's base URL.
		assertEquals(server.url() + "spa/spa-week", browser.getStringExtra("url"));
		waitFor(() -> server.records(IcsServer.AD_CLICKS).size() > clicks);
		JsonObject click = last(server.records(IcsServer.AD_CLICKS));
		assertEquals("ad-spa", click.get("advertisingId").getAsString());
		assertEquals(guestId, click.get("GuestId").getAsString());

		// the first announcement has no link: no More button
		dialog.findViewById(R.id.announcementdetails_forward).performClick();
		// The one-second idle lets the forward switch finish before the title and the More button
		// are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Sunday Harbor Brunch", ((TextView) dialog.findViewById(R.id.announcementdetails_title)).getText().toString());
		assertEquals(View.GONE, more.getVisibility());

		// once no announcement has impressions left, forward keeps the one shown
		for (AdvertisingInfo ad : AdvertisingInfo.getInstance().advertisings) {
			ad.allImpressions = false;
			ad.perUser = 0;
		}
		dialog.findViewById(R.id.announcementdetails_forward).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Sunday Harbor Brunch", ((TextView) dialog.findViewById(R.id.announcementdetails_title)).getText().toString());
	}

	@Test
	public void welcomeVideoPlaysOncePerGuestOrAlways() throws Exception {
		IcsServer server = AppRun.server();
		int plays = server.records(IcsServer.VIDEO_PLAYS).size();

		// "once": the first start shows it; when it plays, PlayVideo is recorded
		Activity main = AppRun.follow(AppRun.start("settings/guest.json?welcomeVideoFrequency=once"), 1);
		DialogFragment video = (DialogFragment) main.getFragmentManager().findFragmentByTag("VideoDialogFragment");
		assertNotNull(video);
		VideoView player = (VideoView) video.getDialog().findViewById(R.id.videodialog_video);
		assertEquals(server.url() + "videos/welcome.mp4", shadowOf(player).getVideoURIString());
		// played to its end: the progress task, which polls without pause, publishes 100 and stops
		shadowOf(player).setDuration(60000);
		player.seekTo(60000);
		shadowOf(player).getOnPreparedListener().onPrepared(null);
		shadowOf(player).getOnCompletionListener().onCompletion(null);
		waitFor(() -> server.records(IcsServer.VIDEO_PLAYS).size() > plays);
		JsonObject played = last(server.records(IcsServer.VIDEO_PLAYS));
		assertEquals("v-welcome", played.get("videoId").getAsString());
		assertEquals("b7d2e4a9-1502-4c3e-8f10-2a9b6c4d1502", played.get("userId").getAsString());

		// the same guest and video again: not shown
		Activity again = AppRun.follow(AppRun.start("settings/guest.json?welcomeVideoFrequency=once"), 1);
		assertNull(again.getFragmentManager().findFragmentByTag("VideoDialogFragment"));

		// "always": shown at every start; "never" (the default): not shown
		Activity always = AppRun.follow(AppRun.start("settings/guest.json?welcomeVideoFrequency=always"), 1);
		assertNotNull(always.getFragmentManager().findFragmentByTag("VideoDialogFragment"));
		// Without the query the frequency is the default, so no video dialog appears.
		Activity never = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		assertNull(never.getFragmentManager().findFragmentByTag("VideoDialogFragment"));
	}

	@Test
	public void hiddenSettingsOpenWithThePasscodeAndSavingRelaunches() throws Exception {
		IcsServer server = AppRun.server();
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		View hidden = main.findViewById(R.id.MainLayout_HiddenSettings);

		// a wrong passcode locks the prompt
		tapFiveTimes(hidden);
		// A wrong passcode gives the lockout toast; five more clicks during the lockout get a
		// different toast.
		enter(ShadowAlertDialog.getLatestAlertDialog(), "1357");
		assertEquals("Invalid password. Please wait 5 seconds before trying again", ShadowToast.getTextOfLatestToast());
		AlertDialog wrong = ShadowAlertDialog.getLatestAlertDialog();
		tapFiveTimes(hidden);
		assertEquals("Please wait for lockout time to elapse.", ShadowToast.getTextOfLatestToast());
		// Same instance: no new prompt was made while locked out.
		assertTrue(wrong == ShadowAlertDialog.getLatestAlertDialog());

		// after the lockout, the staff passcode opens the settings screen
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		tapFiveTimes(hidden);
		enter(ShadowAlertDialog.getLatestAlertDialog(), "2468");
		// The right passcode finishes the home screen. The mark is taken after this, so only the
		// calls of the settings screen are counted.
		assertTrue(main.isFinishing());
		int mark = server.calls().size();
		Activity settings = AppRun.follow(main, 1);
		assertTrue(settings instanceof GlobalSettingsIceActivity);

		// the remote settings; the guest SID of the settings is checked at once
		assertEquals(server.url(), text(settings, R.id.globalsettings_remoteicsurl));
		assertEquals("1002", text(settings, R.id.globalsettings_remoteguestsid));
		assertEquals("HC-TABLET", text(settings, R.id.globalsettings_remotetabletdeviceid));
		waitFor(() -> "Tomas Okafor".equals(text(settings, R.id.globalsettings_userName)));
		// The settings screen checks its own SID with getSidInfo before any edit is made.
		assertEquals("1002", after(server, mark, "getSidInfo").get(0).json.get("sid").getAsString());
		assertEquals("1502", text(settings, R.id.globalsettings_roomNumber));

		// another SID: checked and its guest shown
		((EditText) settings.findViewById(R.id.globalsettings_usersid)).setText("1001");
		settings.findViewById(R.id.globalsettings_verify).performClick();
		waitFor(() -> "Mara Lindqvist".equals(text(settings, R.id.globalsettings_userName)));
		assertEquals("1204", text(settings, R.id.globalsettings_roomNumber));

		// refresh from another settings document
		EditText url = (EditText) settings.findViewById(R.id.globalsettings_remotesettingsurl);
		url.setText(server.url() + "settings/inroom.json");
		settings.findViewById(R.id.globalsettings_remotesettingsurlrefresh).performClick();
		// The refresh loads the in-room document; the fields change to its device id, SID and
		// dashboard flag.
		waitFor(() -> "HC-ROOM-1204".equals(text(settings, R.id.globalsettings_remotetabletdeviceid)));
		assertEquals("1001", text(settings, R.id.globalsettings_remoteguestsid));
		assertEquals("true", text(settings, R.id.globalsettings_remotedashboardenabled));

		// saving relaunches the app with the new settings
		settings.findViewById(R.id.globalsettings_savebutton).performClick();
		// Saving writes the new settings URL into IceCache under remoteSettingsURL before the
		// relaunch.
		assertEquals(server.url() + "settings/inroom.json", IceCache.get(settings, "remoteSettingsURL", ""));
		Activity relaunched = AppRun.follow(settings, 1);
		assertTrue(relaunched instanceof IceApplication);
		// The relaunch goes through IceApplication again and then on to the dashboard, because the
		// in-room settings enable it.
		assertTrue(AppRun.follow(relaunched, 1) instanceof DashboardIceActivity);
	}

	@Test
	@Config(qualifiers = "normal-port-xhdpi")
	public void phoneHomeShowsTheMenuGridAndTheDrawerOpensWithADrag() throws Exception {
		IcsServer server = AppRun.server();
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		assertTrue(main instanceof MainIceActivity);

		// On the phone layout the menu is an AdapterView; waitFor holds until its adapter is set.
		android.widget.AdapterView<?> grid = (android.widget.AdapterView<?>) main.findViewById(R.id.menusList);
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(server.data().getAsJsonArray("menus").size(), grid.getAdapter().getCount());
		// the title is light on the dark header bar
		TextView title = (TextView) ((ViewGroup) main.findViewById(R.id.MainLayout_TitleText)).getChildAt(0);
		assertTrue(light(title));

		// dragging the right edge more than half the drawer width to the left opens the drawer
		View edge = main.findViewById(R.id.MainLayout_GestureOverlay);
		View drawer = main.findViewById(R.id.MainLayout_ProfileWrapper);
		// The drag starts 5 px from the right edge, passes mid-screen and ends at 5 px, so it
		// covers width minus 10 px, far beyond half the drawer's width.
		int width = main.getResources().getDisplayMetrics().widthPixels;
		long now = android.os.SystemClock.uptimeMillis();
		edge.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width - 5, 300, 0));
		edge.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, width / 2, 300, 0));
		edge.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 5, 300, 0));
		assertEquals(View.VISIBLE, drawer.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.MainLayout_ModalOverlay).getVisibility());
		tap(main.findViewById(R.id.MainLayout_ModalOverlay));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, drawer.getVisibility());

		// a grid tap is logged and dispatched like a tile tap
		int activities = server.records(IcsServer.ACTIVITY).size();
		// Stays -1 if no item has the title, and getView would then fail; if several items match,
		// the last one wins.
		int position = -1;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if ("Map & Directions".equals(((com.tornelia.icedroidplus.core.domain.GenericMenu) grid.getAdapter().getItem(i)).title)) {
				position = i;
			}
		}
		// performItemClick needs a view, so one is made from the adapter for that position; the
		// position is passed as the id as well.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MapIceActivity.class.getName(), started.getComponent().getClassName());
		waitFor(() -> server.records(IcsServer.ACTIVITY).size() > activities);
		assertEquals("Map & Directions", last(server.records(IcsServer.ACTIVITY)).get("functionName").getAsString());
	}

	@Test
	public void staffSettingsRejectAnUnknownSidAndAUrlThatIsNotHttps() throws Exception {
		IcsServer server = AppRun.server();
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		View hidden = main.findViewById(R.id.MainLayout_HiddenSettings);
		tapFiveTimes(hidden);
		enter(ShadowAlertDialog.getLatestAlertDialog(), "2468");
		Activity settings = AppRun.follow(main, 1);
		waitFor(() -> "Tomas Okafor".equals(text(settings, R.id.globalsettings_userName)));

		// a SID that is not assigned: the server's message, the guest fields cleared
		((EditText) settings.findViewById(R.id.globalsettings_usersid)).setText("9999");
		settings.findViewById(R.id.globalsettings_verify).performClick();
		// The name field turning empty marks the end of the failed lookup.
		waitFor(() -> text(settings, R.id.globalsettings_userName).isEmpty());
		assertEquals("", text(settings, R.id.globalsettings_roomNumber));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The SID 9999 is not assigned to a room.", shadowOf(error).getMessage().toString());
		// The rejected SID must not replace the guest SID kept in GlobalSettings.
		assertEquals("1002", com.tornelia.icedroidplus.core.global.utility.GlobalSettings.getInstance().guestSID);

		// a settings URL that is not https: neither refreshed nor saved
		int mark = server.calls().size();
		((EditText) settings.findViewById(R.id.globalsettings_remotesettingsurl)).setText("http://localhost/settings/guest.json");
		settings.findViewById(R.id.globalsettings_remotesettingsurlrefresh).performClick();
		// Refresh with an http URL is turned down at once with a toast, before any request.
		assertEquals("A URL must start with 'https://'", ShadowToast.getTextOfLatestToast());
		settings.findViewById(R.id.globalsettings_savebutton).performClick();
		// Save must neither finish the screen nor start any activity.
		assertFalse(settings.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		AppRun.idle();
		// After idling, no call since the mark may match the http document's path.
		assertTrue(after(server, mark, "/settings/guest.json").isEmpty());
	}

	// ---------------------------------------------------------------- helpers

	private static View dialogView(Activity activity, String tag) throws Exception {
		AppRun.idle();
		DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, fragment);
		return fragment.getDialog().getWindow().getDecorView();
	}

	/** The texts of a TextSwitcher's two views (which one is on screen is not tracked the same way under Robolectric). */
	private static List<String> switcherTexts(Activity activity, int id) {
		ViewGroup switcher = (ViewGroup) activity.findViewById(id);
		List<String> result = new ArrayList<>();
		for (int i = 0; i < switcher.getChildCount(); i++) {
			result.add(((TextView) switcher.getChildAt(i)).getText().toString());
		}
		return result;
	}

	/**
	 * Five clicks with no idle between them, then one idle so any dialog or toast they post is
	 * shown.
	 */
	private static void tapFiveTimes(View view) {
		for (int i = 0; i < 5; i++) {
			view.performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Treats the prompt's custom view as the EditText itself; after the positive button, the idle
	 * lets the result (a toast, a new prompt or an activity start) appear.
	 */
	private static void enter(AlertDialog prompt, String passcode) {
		((EditText) shadowOf(prompt).getView()).setText(passcode);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Paths containing /images/ since the mark, in call order, with repeats kept.
	 */
	private static List<String> imageCalls(IcsServer server, int mark) {
		List<String> result = new ArrayList<>();
		List<IcsServer.Call> calls = server.calls();
		for (IcsServer.Call call : calls.subList(mark, calls.size())) {
			if (call.path.contains("/images/")) {
				result.add(call.path);
			}
		}
		return result;
	}

	/**
	 * Matches a call's method exactly or as its last segment: for getUser, both getUser and
	 * a/getUser match, but getUserMainMenus does not.
	 */
	private static List<IcsServer.Call> after(IcsServer server, int mark, String method) {
		List<IcsServer.Call> result = new ArrayList<>();
		List<IcsServer.Call> calls = server.calls();
		for (IcsServer.Call call : calls.subList(mark, calls.size())) {
			if (call.method.equals(method) || call.method.endsWith("/" + method)) {
				result.add(call);
			}
		}
		return result;
	}

	/**
	 * Throws on an empty list, so callers first wait for a record to arrive.
	 */
	private static JsonObject last(List<JsonObject> records) {
		return records.get(records.size() - 1);
	}


	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first, in child order, so index 0 is the first menuItemName text in layout order.
	 */
	private static List<TextView> texts(View root) {
		List<TextView> result = new ArrayList<>();
		collect(root, result);
		return result;
	}

	private static void collect(View view, List<TextView> result) {
		if (view instanceof TextView && view.getId() == R.id.menuItemName) {
			result.add((TextView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), result);
			}
		}
	}

	/**
	 * Returns the first tile whose text matches exactly, or fails the test with the wanted text.
	 */
	private static TextView find(View root, String text) {
		for (TextView view : texts(root)) {
			if (text.equals(view.getText().toString())) {
				return view;
			}
		}
		throw new AssertionError("no tile " + text);
	}

	/**
	 * Down and up at the same point, 10 px into the view and 50 ms apart, with no move in between,
	 * so the events read as a tap and not a drag.
	 */
	private static void tap(View view) {
		long now = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}
}
