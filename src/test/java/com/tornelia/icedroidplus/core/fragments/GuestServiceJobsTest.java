/*
 * Drives the guest-service dialogs end to end under Robolectric on a large landscape screen. Each
 * test starts the app from the guest settings, opens a dialog from the browser activity or through
 * the main-menu click listener, fills its fields, and checks what the test server stored. The
 * stored-record count is taken before each send, and waitFor returns the record at that index,
 * which is the first one stored afterwards, so records left by earlier tests do not disturb the
 * checks. The print test also starts a local printing server for printer searches and jobs, held
 * in a static field so it is started only once per class load.
 */
package com.tornelia.icedroidplus.core.fragments;

import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.light;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tornelia.icedroidplus.AppRun;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.BrowserIceActivity;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.listeners.MainMenuClickListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

import stubs.ics.IcsServer;
import stubs.printeron.PrinterOnServer;

/** Guest-service dialogs: share by e-mail, comment card, post card, print through PrinterOn. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-mdpi")
public class GuestServiceJobsTest {

	/**
	 * Printing server shared by every run of the print test in this class load: it is created on
	 * the first run and reused afterwards, so port 443 is not bound a second time.
	 */
	private static PrinterOnServer printerOn;

	@Test
	public void shareAPageByEmail() throws Exception {
		// Only the browser launched below is used, so the activity returned by follow is dropped.
		AppRun.follow(AppRun.start("settings/guest.json"), 1);
		// The shared page is an image on the test server, and its address must end the mail body.
		String page = AppRun.server().url() + "images/harbor-walk.png";
		Activity browser = browser(page);
		browser.findViewById(R.id.browseractivity_share).performClick();
		AppRun.idle();
		DialogFragment share = (DialogFragment) browser.getFragmentManager().findFragmentByTag("ShareDialogFragment");
		Dialog dialog = share.getDialog();
		// Mails already stored before any send; waitFor returns the record at this index, the
		// first mail sent after it.
		int mark = AppRun.server().records(IcsServer.EMAILS).size();

		// no address, then one with no domain; capitals are taken
		dialog.findViewById(R.id.sharedialog_send).performClick();
		assertError(dialog, R.id.sharedialog_emailaddresserror, IceDescriptions.get("share", "validationRequiredLabel"));
		((EditText) dialog.findViewById(R.id.sharedialog_emailaddress)).setText("Ana@");
		dialog.findViewById(R.id.sharedialog_send).performClick();
		// A local part followed by a bare @ is refused with the invalid label rather than the
		// required one.
		assertError(dialog, R.id.sharedialog_emailaddresserror, IceDescriptions.get("share", "validationInvalidLabel"));

		((EditText) dialog.findViewById(R.id.sharedialog_emailaddress)).setText("Ana@Example.org");
		((EditText) dialog.findViewById(R.id.sharedialog_comment)).setText("Meet at \"Pier 3\", café at 9");
		dialog.findViewById(R.id.sharedialog_send).performClick();
		JsonObject mail = waitFor(IcsServer.EMAILS, mark);
		assertEquals("Ana@Example.org", mail.get("emailaddress").getAsString());
		assertEquals("Tomas Okafor has shared content with you!", mail.get("subject").getAsString());
		// The body is the comment, two HTML line breaks, then the shared page address; the quotes
		// and the accented letter come through unescaped.
		assertEquals("Meet at \"Pier 3\", café at 9<br><br>" + page, mail.get("body").getAsString());
		AppRun.idle();
		// Sending closes the share dialog, so once idle has run its tag is no longer found.
		assertNull(browser.getFragmentManager().findFragmentByTag("ShareDialogFragment"));
	}

	@Test
	public void commentCardAnswersAreSaved() throws Exception {
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		// The dialog is opened by handing the menu listener a menu whose systemFunction is Comment
		// Card, not by tapping the main menu.
		Dialog dialog = openFromMainMenu(main, "Comment Card", "m-comment", "CommentCardDialogFragment", R.id.commentcarddialog_content);
		assertEquals("Comment Card", ((TextView) dialog.findViewById(R.id.commentcarddialog_title)).getText().toString());
		// light on the dark header bar
		assertTrue(light(dialog.findViewById(R.id.commentcarddialog_title)));
		assertEquals("Tell us about your stay", ((TextView) dialog.findViewById(R.id.commentcarddialog_subtitle)).getText().toString());
		ListView questions = (ListView) dialog.findViewById(R.id.commentcarddialog_questions);
		assertEquals(3, questions.getAdapter().getCount());
		// Taken before the empty submit, so the refused submit can be checked as storing nothing.
		int mark = AppRun.server().records(IcsServer.COMMENT_CARDS).size();

		// nothing answered: refused
		dialog.findViewById(R.id.commentcarddialog_submit).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.commentcarddialog_error).getVisibility());
		assertEquals(mark, AppRun.server().records(IcsServer.COMMENT_CARDS).size());

		// Rows are built fresh through getView rather than taken from the screen, yet the star
		// click and the typed text still reach the submitted card.
		View checkIn = questions.getAdapter().getView(0, null, questions);
		assertEquals("How was your check-in?", ((TextView) checkIn.findViewById(R.id.commentcardrating_question)).getText().toString());
		// the five stars stand side by side
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) checkIn.findViewById(R.id.commentcardrating_star0).getParent()).getOrientation());
		// Stars are numbered from 0, so star3 is the fourth star and the answer sent for q1 is
		// "4".
		checkIn.findViewById(R.id.commentcardrating_star3).performClick();
		View other = questions.getAdapter().getView(2, null, questions);
		((EditText) other.findViewById(R.id.commentcardfreeform_answer)).setText("Quiet room, great view");
		dialog.findViewById(R.id.commentcarddialog_submit).performClick();
		JsonObject card = waitFor(IcsServer.COMMENT_CARDS, mark);
		// RoomNo and GuestName come from the guest settings the app started with.
		assertEquals("1502", card.get("RoomNo").getAsString());
		assertEquals("Tomas Okafor", card.get("GuestName").getAsString());
		// Items come in question order: index 0 holds q1, and index 2 holds q3, so the unanswered
		// second question still takes index 1.
		List<JsonElement> items = card.getAsJsonObject("CommentCardRecorderItems").getAsJsonArray("item").asList();
		assertEquals("q1", items.get(0).getAsJsonObject().get("CommentItemId").getAsString());
		assertEquals("4", items.get(0).getAsJsonObject().get("CommentAnswer").getAsString());
		assertEquals("q3", items.get(2).getAsJsonObject().get("CommentItemId").getAsString());
		assertEquals("Quiet room, great view", items.get(2).getAsJsonObject().get("CommentAnswer").getAsString());
		// The card closes itself after a successful submit; waitGone polls for up to 10 seconds.
		waitGone(main, "CommentCardDialogFragment");
	}

	@Test
	public void postCardIsSentWithTheChosenPicture() throws Exception {
		Activity main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		Dialog dialog = openFromMainMenu(main, "Post Card", "m-postcard", "CommentCardDialogFragment", R.id.postcarddialog_content);
		ViewGroup pictures = (ViewGroup) dialog.findViewById(R.id.postcarddialog_imagepickerlayout);
		// Two pictures to choose from; the second is picked, and its large image URL is checked
		// after sending.
		assertEquals(2, pictures.getChildCount());
		assertTrue(light(dialog.findViewById(R.id.postcarddialog_title)));
		pictures.getChildAt(1).performClick();
		int mark = AppRun.server().records(IcsServer.POST_CARDS).size();

		// With nothing filled in, the recipient-name and message errors show while the message
		// body field is still hidden.
		dialog.findViewById(R.id.postcarddialog_submit).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.postcarddialog_tofielderror).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.postcarddialog_messagefielderror).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.postcarddialog_messagebodyfield).getVisibility());
		((EditText) dialog.findViewById(R.id.postcarddialog_recipientemail)).setText("grandma@example");
		dialog.findViewById(R.id.postcarddialog_submit).performClick();
		// An address whose domain has no dot is refused with the global invalid label.
		assertError(dialog, R.id.postcarddialog_recipientemailerror, IceDescriptions.get("global", "invalidLabel"));

		((EditText) dialog.findViewById(R.id.postcarddialog_recipientemail)).setText("grandma@example.org");
		((EditText) dialog.findViewById(R.id.postcarddialog_tofield)).setText("Grandma & Grandpa");
		// The message error label is clicked before the hidden body field is filled.
		dialog.findViewById(R.id.postcarddialog_messagefielderror).performClick();
		((EditText) dialog.findViewById(R.id.postcarddialog_messagebodyfield)).setText("Greetings from the harbor");
		((EditText) dialog.findViewById(R.id.postcarddialog_fromfield)).setText("Tomas");
		((EditText) dialog.findViewById(R.id.postcarddialog_useremail)).setText("tomas.okafor@example.com");
		dialog.findViewById(R.id.postcarddialog_submit).performClick();
		JsonObject card = waitFor(IcsServer.POST_CARDS, mark);
		assertEquals("grandma@example.org", card.get("toEmail").getAsString());
		// The ampersand in the recipient name is sent HTML-escaped as &amp;.
		assertEquals("Grandma &amp; Grandpa", card.get("toName").getAsString());
		assertEquals("tomas.okafor@example.com", card.get("fromEmail").getAsString());
		assertEquals("Greetings from the harbor", card.get("message").getAsString());
		// The failure message is the URL itself; it must point at the large size of the second
		// picture.
		assertTrue(card.get("imageUrl").getAsString(), card.get("imageUrl").getAsString().contains("images/pc-harbor.png?size=large"));
		waitVisible(dialog.findViewById(R.id.postcarddialog_responsemessagelayout));
		assertEquals(IceDescriptions.get("postcard", "confirmation"), ((TextView) dialog.findViewById(R.id.postcarddialog_responsemessage)).getText().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void printAPageOnAPrinterNearby() throws Exception {
		// Started lazily on the first run only, with the keystore from the stubs folder.
		if (printerOn == null) {
			printerOn = PrinterOnServer.start(443, new File("stubs/server/printeron.p12"));
		}
		// Query parameters on the settings path turn printing on and set the key and the search
		// radius; a radius of 5 shows up as geoProximity=5.0 in the search.
		AppRun.follow(AppRun.start("settings/guest.json?printerOnEnabled=true&printerOnApiKey=HC-PON-KEY&printerOnSearchRadius=5"), 1);
		ActivityController<BrowserIceActivity> controller = browserController(AppRun.server().url() + "images/harbor-walk.png");
		Activity browser = controller.get();
		assertEquals(View.VISIBLE, browser.findViewById(R.id.browseractivity_print).getVisibility());
		LocationManager locations = (LocationManager) browser.getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is enabled on the shadow so that the fixes from simulateLocation below
		// reach the dialog.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Searches and jobs recorded before this test; indexes taken from these counts pick out
		// this test's own requests.
		int searches = printerOn.searches().size();
		int jobs = printerOn.jobs().size();

		// the print button hands the dialog webView.capturePicture(); Robolectric's WebView draws nothing (an empty
		// picture), so the dialog gets a page drawn here, as the button would hand it
		Picture page = new Picture();
		// A 320 by 200 white page with a blue bar from (20,20) to (300,60); the pixel at (100,40)
		// lies inside the bar, and the decoded print is checked against it.
		Canvas canvas = page.beginRecording(320, 200);
		canvas.drawColor(Color.WHITE);
		Paint ink = new Paint();
		ink.setColor(Color.BLUE);
		canvas.drawRect(20, 20, 300, 60, ink);
		page.endRecording();
		// The dialog is built with the picture directly and shown under the tag that the lookups
		// below use.
		new PrintDialogFragment(page).show(browser.getFragmentManager(), "PrintDialogFragment");
		AppRun.idle();
		DialogFragment print = (DialogFragment) browser.getFragmentManager().findFragmentByTag("PrintDialogFragment");
		Dialog dialog = print.getDialog();
		// The fix is delivered only after the dialog is showing, and the test then waits for the
		// printer list it triggers.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(43.6591);
		here.setLongitude(-70.2568);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here);
		ListView printers = (ListView) dialog.findViewById(R.id.printdialog_printerlist);
		waitVisible(printers);
		String search = printerOn.searches().get(searches);
		// On failure the whole search string is shown.
		assertTrue(search, search.contains("clientSWKey=HC-PON-KEY") && search.contains("geoLocation=43.6591,-70.2568") && search.contains("geoProximity=5.0"));
		// the two printers in town, not the one in Boston
		assertEquals(2, printers.getAdapter().getCount());
		View first = printers.getAdapter().getView(0, null, printers);
		assertEquals("Harbor Crest Hotel", ((TextView) first.findViewById(R.id.printeritemlayout_orgname)).getText().toString());
		assertEquals("12 Wharf Street, Port Alder ME", ((TextView) first.findViewById(R.id.printeritemlayout_address)).getText().toString());

		// Choosing a printer shows the e-mail field, and printing then needs a valid address.
		printers.performItemClick(first, 0, 0);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.printdialog_emaillayout).getVisibility());
		dialog.findViewById(R.id.printdialog_print).performClick();
		assertError(dialog, R.id.printdialog_emailerror, IceDescriptions.get("printer", "printerOnUserEmailInvalidText"));
		((EditText) dialog.findViewById(R.id.printdialog_emailaddress)).setText("tomas.okafor@example.com");
		dialog.findViewById(R.id.printdialog_print).performClick();
		waitVisible(dialog.findViewById(R.id.printdialog_messageLayout));
		assertEquals(IceDescriptions.get("printer", "printerOnPrintJobQueuedText"), ((TextView) dialog.findViewById(R.id.printdialog_message)).getText().toString());
		// The job at the earlier count is the one just sent.
		PrinterOnServer.Job job = printerOn.jobs().get(jobs);
		assertEquals("PON-HC-LOBBY", job.fields.get("jobDestination"));
		assertEquals("tomas.okafor@example.com", job.fields.get("userEmail"));
		assertEquals("HC-PON-KEY", job.fields.get("clientSWKey"));
		assertEquals("print.png", job.fileName);
		// NATIVE graphics mode turns the recorded drawing into real pixels, so the decoded PNG
		// shows the blue bar and not a blank page.
		Bitmap printed = BitmapFactory.decodeByteArray(job.document, 0, job.document.length);
		assertEquals(320, printed.getWidth());
		assertEquals(Color.BLUE, printed.getPixel(100, 40));
		// Dismissed and idled so the next show does not find this fragment under the same tag.
		print.dismiss();
		AppRun.idle();

		// far from every printer: the dialog ends with its message
		new PrintDialogFragment(page).show(browser.getFragmentManager(), "PrintDialogFragment");
		AppRun.idle();
		dialog = ((DialogFragment) browser.getFragmentManager().findFragmentByTag("PrintDialogFragment")).getDialog();
		// Only the latitude moves, from 43.6591 to 44.8, on the same Location object.
		here.setLatitude(44.8);
		shadowOf(locations).simulateLocation(here);
		waitVisible(dialog.findViewById(R.id.printdialog_messageLayout));
		assertEquals(IceDescriptions.get("printer", "printerOnErrorLocatingPrinters"), ((TextView) dialog.findViewById(R.id.printdialog_message)).getText().toString());
		// The failed search sent no job: there is still exactly one more job than at the start.
		assertEquals(jobs + 1, printerOn.jobs().size());
		((DialogFragment) browser.getFragmentManager().findFragmentByTag("PrintDialogFragment")).dismiss();
		AppRun.idle();

		// the browser is recreated (a rotation) while the dialog is open: the dialog still prints the page
		new PrintDialogFragment(page).show(browser.getFragmentManager(), "PrintDialogFragment");
		AppRun.idle();
		// recreate rebuilds the activity, so the dialog must be looked up through the new
		// browser's fragment manager.
		browser = controller.recreate().get();
		AppRun.idle();
		dialog = ((DialogFragment) browser.getFragmentManager().findFragmentByTag("PrintDialogFragment")).getDialog();
		here.setLatitude(43.6591);
		// The fix goes back to the first latitude and is given the current time again.
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here);
		printers = (ListView) dialog.findViewById(R.id.printdialog_printerlist);
		waitVisible(printers);
		printers.performItemClick(printers.getAdapter().getView(0, null, printers), 0, 0);
		((EditText) dialog.findViewById(R.id.printdialog_emailaddress)).setText("tomas.okafor@example.com");
		dialog.findViewById(R.id.printdialog_print).performClick();
		waitVisible(dialog.findViewById(R.id.printdialog_messageLayout));
		assertEquals(IceDescriptions.get("printer", "printerOnPrintJobQueuedText"), ((TextView) dialog.findViewById(R.id.printdialog_message)).getText().toString());
		// One job was sent in the first part, so this one sits at index jobs + 1.
		job = printerOn.jobs().get(jobs + 1);
		printed = BitmapFactory.decodeByteArray(job.document, 0, job.document.length);
		// The blue pixel shows the page picture was still there after the activity was rebuilt.
		assertEquals(Color.BLUE, printed.getPixel(100, 40));
	}

	private static Activity browser(String url) throws Exception {
		return browserController(url).get();
	}

	/**
	 * Launches BrowserIceActivity with the url extra and runs setup() on it; the controller is
	 * returned so the print test can recreate the activity.
	 */
	private static ActivityController<BrowserIceActivity> browserController(String url) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserIceActivity.class);
		intent.putExtra("url", url);
		ActivityController<BrowserIceActivity> browser = Robolectric.buildActivity(BrowserIceActivity.class, intent).setup();
		AppRun.idle();
		return browser;
	}

	/**
	 * Builds a bare GenericMenu with the given id, using the function name as both systemFunction
	 * and title, and hands it to MainMenuClickListener.determineMenuAction. It then asserts that a
	 * dialog fragment exists under the tag, with the function name as the failure message, and
	 * waits until the content view inside it is visible.
	 */
	private static Dialog openFromMainMenu(Activity main, String function, String id, String tag, int content) throws Exception {
		GenericMenu menu = new GenericMenu();
		menu.id = id;
		menu.systemFunction = function;
		menu.title = function;
		new MainMenuClickListener(main, null, menu).determineMenuAction(menu);
		AppRun.idle();
		DialogFragment fragment = (DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
		assertNotNull(function, fragment);
		waitVisible(fragment.getDialog().findViewById(content));
		return fragment.getDialog();
	}

	/**
	 * Checks that the error label is visible and shows exactly the given text.
	 */
	private static void assertError(Dialog dialog, int id, String text) {
		TextView error = (TextView) dialog.findViewById(id);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(text, error.getText().toString());
	}

	/**
	 * Polls with AppRun.idle for up to 15 seconds; the final assert makes a timeout fail on the
	 * visibility value instead of looping on.
	 */
	private static void waitVisible(View view) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (view.getVisibility() != View.VISIBLE && System.currentTimeMillis() < deadline) {
			AppRun.idle();
		}
		assertEquals(View.VISIBLE, view.getVisibility());
	}

	/**
	 * Polls for up to 10 seconds until no fragment is found under the tag.
	 */
	private static void waitGone(Activity activity, String tag) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (activity.getFragmentManager().findFragmentByTag(tag) != null && System.currentTimeMillis() < deadline) {
			AppRun.idle();
		}
		assertNull(activity.getFragmentManager().findFragmentByTag(tag));
	}

	/**
	 * Polls for up to 10 seconds until the record list of that kind grows past mark, then returns
	 * the record at index mark. For example, with mark 2 and three records stored, it returns the
	 * third record.
	 */
	private static JsonObject waitFor(String kind, int mark) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			AppRun.idle();
			List<JsonObject> all = AppRun.server().records(kind);
			if (all.size() > mark) {
				return all.get(mark);
			}
		}
		throw new AssertionError("nothing stored under " + kind);
	}
}
