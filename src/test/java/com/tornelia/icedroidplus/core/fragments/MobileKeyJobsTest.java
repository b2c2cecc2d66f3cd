/*
 * Robolectric tests that drive the Mobile Key dialogs opened from the guest main menu, checking
 * both what each dialog shows and what the IcsServer logged or stored. Each test must call open()
 * first, because it sets server and main, which every helper reads. A step takes a mark from
 * server.calls().size() before acting, and paths(mark) then lists only the calls made after it.
 * request() walks the invitation and guest dialogs and returns the newest MOBILE_KEY record, while
 * reopen() dismisses the intro and taps the menu again so the status shown is fetched fresh;
 * IceCache keys are read and seeded to steer that status.
 */
package com.tornelia.icedroidplus.core.fragments;

import static com.tornelia.icedroidplus.core.fragments.FlightsEventsMapsJobsTest.waitFor;
import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.click;
import static com.tornelia.icedroidplus.core.fragments.FlightsEventsMapsJobsTest.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tornelia.icedroidplus.AppRun;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.IceCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.ics.IcsServer;

/**
 * The mobile key, from the phone main menu's Mobile Key item, against the URLs the stand-in hands out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "normal-port-xhdpi")
public class MobileKeyJobsTest {

	/**
	 * Set by open(); calls() is an ordered log used through marks, and records(MOBILE_KEY) holds
	 * the JSON objects the key endpoints stored.
	 */
	private IcsServer server;
	/**
	 * Activity reached after start and follow in open(); every tag lookup in dialog() goes through
	 * its fragment manager.
	 */
	private Activity main;

	/**
	 * Follows a device with no registration from the intro through invitation checks, device
	 * registration and guest form checks, and ends on a guest info URL that gets no answer.
	 */
	@Test
	public void mobileKey_firstDevice_invitationCodeDeviceRegistrationAndGuestInfoChecks() throws Exception {
		open();
		DialogFragment intro = dialog("MobileKeyMainDialogFragment");
		assertEquals("Mobile Key", text(intro, R.id.mobile_key_intro_dialog_title));
		assertEquals("Enter the invitation code from your confirmation e-mail.", text(intro, R.id.mobile_key_intro_dialog_description));
		assertEquals("I have a code", text(intro, R.id.mobile_key_intro_dialog_submit));
		assertTrue(view(intro, R.id.mobile_key_intro_dialog_submit).isShown());

		// the invitation code: required, checked by the key service
		click(view(intro, R.id.mobile_key_intro_dialog_submit));
		final DialogFragment invitation = dialog("MobileKeyInvitationDialogFragment");
		// Tapping submit replaces the intro rather than stacking the invitation dialog on it.
		assertFalse(intro.isAdded());
		waitFor("invitation form", () -> view(invitation, R.id.mobile_key_invitation_dialog_content).isShown());
		assertEquals("Invitation code", text(invitation, R.id.mobile_key_invitation_dialog_title));
		// Submitting with the code field empty shows the field error.
		click(view(invitation, R.id.mobile_key_invitation_dialog_submit));
		assertTrue(view(invitation, R.id.mobile_key_invitation_dialog_field_error).isShown());
		// Example: with 5 calls logged, paths(5) holds only the paths of the sixth call onward, so
		// the next asserts see just this attempt.
		int mark = server.calls().size();
		type(invitation, R.id.mobile_key_invitation_dialog_code, "XX0000");
		click(view(invitation, R.id.mobile_key_invitation_dialog_submit));
		waitFor("code refused", () -> view(invitation, R.id.mobile_key_invitation_dialog_error).isShown());
		assertEquals("That code is not valid.", text(invitation, R.id.mobile_key_invitation_dialog_error));
		// The wrong code reached the confirm endpoint, but no device registration followed it.
		assertTrue(paths(mark).contains("/MobileKey/invitations/confirm"));
		assertFalse(paths(mark).contains("/MobileKey/devices"));

		// the right code registers the device for pushes and opens the guest details
		int devices = server.records(IcsServer.MOBILE_KEY).size();
		type(invitation, R.id.mobile_key_invitation_dialog_code, "HC4821");
		click(view(invitation, R.id.mobile_key_invitation_dialog_submit));
		waitFor("guest details", () -> main.getFragmentManager().findFragmentByTag("MobileKeyGuestInfoDialogFragment") != null);
		// The count read before the right code is the index of the first new record; with 2 stored
		// earlier, get(2) is the device just registered.
		JsonObject device = server.records(IcsServer.MOBILE_KEY).get(devices);
		assertEquals("harbor-crest", device.get("projectId").getAsString());
		// The push address is "gcm:" followed by the registration id the app cached.
		assertEquals("gcm:" + IceCache.get(main, "registration_id", ""), device.get("pushAddress").getAsString());
		// The cached update URL is built from the server URL and the stored device id, tying later
		// updates to this record.
		assertEquals(server.url() + "MobileKey/devices/" + device.get("id").getAsString(), IceCache.get(main, "MobileKeyGcmUpdateUrl", ""));

		// the guest details' own checks
		final DialogFragment guest = dialog("MobileKeyGuestInfoDialogFragment");
		waitFor("guest form", () -> view(guest, R.id.mobile_key_guest_info_dialog_content).isShown());
		assertEquals("Your details", text(guest, R.id.mobile_key_guest_info_dialog_title));
		click(view(guest, R.id.mobile_key_guest_info_dialog_submit));
		// An empty submit shows all four field errors at once.
		for (int id : new int[] {R.id.mobile_key_guest_info_dialog_nameerror, R.id.mobile_key_guest_info_dialog_emailerror,
				R.id.mobile_key_guest_info_dialog_phoneerror, R.id.mobile_key_guest_info_dialog_confirmerror}) {
			assertTrue(view(guest, id).isShown());
		}
		fill(guest, "Tomas Okafor", "tomas@", "+12075550142", "R-204502");
		click(view(guest, R.id.mobile_key_guest_info_dialog_submit));
		// With only the e-mail malformed, just its error is shown and the name passes.
		assertEquals("Validation invalid", text(guest, R.id.mobile_key_guest_info_dialog_emailerror));
		assertFalse(view(guest, R.id.mobile_key_guest_info_dialog_nameerror).isShown());

		// valid details: the key vendor (MobileKeyInterfaceNone) cannot initialize: the general error and the form come back, nothing is submitted
		mark = server.calls().size();
		fill(guest, "Tomas Okafor", "tomas@example.com", "+12075550142", "R-204502");
		click(view(guest, R.id.mobile_key_guest_info_dialog_submit));
		// Runs the pending work so the failed initialization has finished before the spinner and
		// form are checked.
		AppRun.idle();
		assertFalse(view(guest, R.id.mobile_key_guest_info_dialog_progress).isShown());
		assertTrue(view(guest, R.id.mobile_key_guest_info_dialog_content).isShown());
		assertEquals("Something went wrong.", text(guest, R.id.mobile_key_guest_info_dialog_overall_error));
		assertFalse(paths(mark).contains("/MobileKey/requests"));

		// the same details whose info the key service does not answer: an error in place of the spinner
		guest.dismiss();
		// Lets the dismissal finish so the lookup under the same tag later finds the new fragment
		// and not this one.
		AppRun.idle();
		// Copies the earlier dialog's arguments and replaces only icsUrl, pointing it at the
		// no-info path.
		Bundle arguments = new Bundle(guest.getArguments());
		arguments.putString("icsUrl", server.url() + "MobileKey/no-info");
		final DialogFragment unanswered = new MobileKeyGuestInfoDialogFragment();
		unanswered.setArguments(arguments);
		// Shown under the tag the app uses, so the waits and the view() helper find it.
		unanswered.show(main.getFragmentManager(), "MobileKeyGuestInfoDialogFragment");
		// When the info is not answered, the spinner, form and submit buttons all stay hidden and
		// only the overall error shows.
		waitFor("info error", () -> view(unanswered, R.id.mobile_key_guest_info_dialog_overall_error).isShown());
		assertEquals("Unable to retrieve needed Mobile Key Info", text(unanswered, R.id.mobile_key_guest_info_dialog_overall_error));
		assertFalse(view(unanswered, R.id.mobile_key_guest_info_dialog_progress).isShown());
		assertFalse(view(unanswered, R.id.mobile_key_guest_info_dialog_content).isShown());
		assertFalse(view(unanswered, R.id.mobile_key_guest_info_dialog_submit_container).isShown());
	}

	/**
	 * Seeds the cache so the app treats the device as already registered, then runs three
	 * requests: pending, rejected and verified.
	 */
	@Test
	public void mobileKey_registeredDevice_submissionThenPendingVerifiedAndRejected() throws Exception {
		open();
		// Written after open(), so they hold for the request() that follows; with them set, no
		// device registration call is expected.
		IceCache.put(main, "MobileKeySDKRegistered", true);
		IceCache.put(main, "MobileKeyMKSDeviceID", "dev-earlier");

		// a reservation still to arrive: submitted, thanked, then pending
		int mark = server.calls().size();
		JsonObject request = request("R-205118");
		assertEquals("dev-earlier", request.get("guestDeviceId").getAsString());
		assertEquals("inv-HC4821", request.get("invitationId").getAsString());
		assertFalse(paths(mark).contains("/MobileKey/devices"));
		// Status 2 is what the cache holds right after a submission still waiting on the
		// reservation.
		assertEquals(2, IceCache.get(main, "MobileKeyStatus", -1));
		DialogFragment thanks = dialog("MobileKeyErrorDialogFragment");
		assertEquals("Thank you", text(thanks, R.id.mobile_key_error_dialog_title));
		assertEquals("Your request was sent", text(thanks, R.id.mobile_key_error_dialog_subtitle));
		// The yes button closes the thank-you dialog and removes its fragment.
		click(view(thanks, R.id.mobile_key_error_dialog_yes));
		assertNull(dialog("MobileKeyErrorDialogFragment"));

		mark = server.calls().size();
		// Reopening the intro asks the server about the stored request by its id.
		DialogFragment intro = reopen();
		assertTrue(paths(mark).contains("/MobileKey/requests/" + request.get("id").getAsString()));
		assertEquals("Thank you", text(intro, R.id.mobile_key_intro_dialog_title));
		assertEquals("We will let you know when your key is ready.", text(intro, R.id.mobile_key_intro_dialog_description));
		assertEquals(2, IceCache.get(main, "MobileKeyStatus", -1));

		// a new request (the old one released) with an unknown confirmation number: rejected
		release(intro);
		// release() has already asserted status 0, so this request starts from no registration.
		request("NO-SUCH-1");
		click(view(dialog("MobileKeyErrorDialogFragment"), R.id.mobile_key_error_dialog_yes));
		intro = reopen();
		assertEquals("Sorry", text(intro, R.id.mobile_key_intro_dialog_title));
		assertEquals("Please see the front desk.", text(intro, R.id.mobile_key_intro_dialog_description));
		// The unknown confirmation number leaves status 4 and the front-desk text.
		assertEquals(4, IceCache.get(main, "MobileKeyStatus", -1));

		// an in-house guest's reservation: verified, so the device's lock screen is asked for before the keys
		release(intro);
		request("R-204502");
		click(view(dialog("MobileKeyErrorDialogFragment"), R.id.mobile_key_error_dialog_yes));
		reopen();
		// Status 3 marks the verified reservation.
		assertEquals(3, IceCache.get(main, "MobileKeyStatus", -1));
		// Because open() made the keyguard secure, the verified status starts the
		// confirm-credential activity for a result.
		Intent confirm = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.getAction());
	}

	// ---------------------------------------------------------------- steps

	/** Starts the app as a guest's phone with a lock screen and Bluetooth LE, then taps Mobile Key. */
	private void open() throws Exception {
		server = AppRun.server();
		main = AppRun.follow(AppRun.start("settings/guest.json"), 1);
		KeyguardManager keyguard = (KeyguardManager) main.getSystemService(Context.KEYGUARD_SERVICE);
		// The lock screen and BLE feature are set before the menu tap, so the dialog opened
		// afterwards sees them.
		shadowOf(keyguard).setIsKeyguardSecure(true);
		shadowOf(keyguard).setIsDeviceSecure(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		click(waitText(main.getWindow().getDecorView(), "Mobile Key"));
		final DialogFragment intro = dialog("MobileKeyMainDialogFragment");
		waitFor("mobile key info", () -> view(intro, R.id.mobile_key_intro_dialog_content).isShown());
		// The intro's unlock image must be an animation drawable.
		assertTrue(((ImageView) view(intro, R.id.mobile_key_intro_dialog_key_unlock_anim)).getDrawable() instanceof AnimationDrawable);
	}

	/**
	 * Dismisses the intro if it is still added, taps Mobile Key again and returns the new intro
	 * instance.
	 */
	private DialogFragment reopen() throws Exception {
		final DialogFragment old = dialog("MobileKeyMainDialogFragment");
		if (old != null && old.isAdded()) {
			old.dismiss();
			AppRun.idle();
		}
		click(waitText(main.getWindow().getDecorView(), "Mobile Key"));
		// Comparing with old keeps the dismissed instance from counting. The started-activity
		// check covers the verified case, where the wait may end before the form shows.
		waitFor("info and status", () -> dialog("MobileKeyMainDialogFragment") != old && (shadowOf(main).peekNextStartedActivityForResult() != null
				|| view(dialog("MobileKeyMainDialogFragment"), R.id.mobile_key_intro_dialog_content).isShown()));
		return dialog("MobileKeyMainDialogFragment");
	}

	/** Confirms the release of the registration the device has. */
	private void release(DialogFragment intro) throws Exception {
		// The intro's submit opens a popup whose "Remove" button releases the registration, after
		// which the status must be 0.
		click(view(intro, R.id.mobile_key_intro_dialog_submit));
		View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		click(waitText(popup, "Remove"));
		assertEquals(0, IceCache.get(main, "MobileKeyStatus", -1));
	}

	/** From the intro, the invitation code HC4821 and the guest's details; returns what the key service stored. */
	private JsonObject request(String confirmation) throws Exception {
		DialogFragment intro = (DialogFragment) main.getFragmentManager().findFragmentByTag("MobileKeyMainDialogFragment");
		if (intro != null && intro.isAdded()) {
			click(view(intro, R.id.mobile_key_intro_dialog_submit));
		}
		final DialogFragment invitation = dialog("MobileKeyInvitationDialogFragment");
		waitFor("invitation form", () -> view(invitation, R.id.mobile_key_invitation_dialog_content).isShown());
		type(invitation, R.id.mobile_key_invitation_dialog_code, "HC4821");
		click(view(invitation, R.id.mobile_key_invitation_dialog_submit));
		waitFor("guest details", () -> dialog("MobileKeyGuestInfoDialogFragment").isAdded()
				&& view(dialog("MobileKeyGuestInfoDialogFragment"), R.id.mobile_key_guest_info_dialog_content).isShown());
		DialogFragment guest = dialog("MobileKeyGuestInfoDialogFragment");
		fill(guest, "Tomas Okafor", "tomas@example.com", "+12075550142", confirmation);
		// The record count before submitting lets the wait end only once a new record exists and
		// the result dialog appeared.
		final int before = server.records(IcsServer.MOBILE_KEY).size();
		click(view(guest, R.id.mobile_key_guest_info_dialog_submit));
		waitFor("submission", () -> server.records(IcsServer.MOBILE_KEY).size() > before
				&& main.getFragmentManager().findFragmentByTag("MobileKeyErrorDialogFragment") != null);
		List<JsonObject> records = server.records(IcsServer.MOBILE_KEY);
		// The newest record is the request just made, and it must carry the confirmation number
		// typed into the form.
		JsonObject request = records.get(records.size() - 1);
		assertEquals("request", request.get("kind").getAsString());
		assertEquals(confirmation, request.get("confirmationCode").getAsString());
		return request;
	}

	// ---------------------------------------------------------------- helpers

	private void fill(DialogFragment guest, String name, String email, String phone, String confirmation) {
		type(guest, R.id.mobile_key_guest_info_dialog_name, name);
		type(guest, R.id.mobile_key_guest_info_dialog_email, email);
		type(guest, R.id.mobile_key_guest_info_dialog_phone, phone);
		type(guest, R.id.mobile_key_guest_info_dialog_confirm, confirmation);
	}

	/**
	 * Works only while mark is at most the log size; a mark equal to the size gives an empty list.
	 */
	private List<String> paths(int mark) {
		List<String> paths = new java.util.ArrayList<String>();
		List<IcsServer.Call> calls = server.calls();
		for (IcsServer.Call call : calls.subList(mark, calls.size())) {
			paths.add(call.path);
		}
		return paths;
	}

	/**
	 * findFragmentByTag returns null when no fragment has the tag, which the null checks in the
	 * tests and reopen() rely on.
	 */
	private DialogFragment dialog(String tag) {
		return (DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Needs the fragment's dialog to exist, so call it only after the fragment has been shown.
	 */
	private static View view(DialogFragment dialog, int id) {
		return dialog.getDialog().getWindow().getDecorView().findViewById(id);
	}

	private static String text(DialogFragment dialog, int id) {
		return ((TextView) view(dialog, id)).getText().toString();
	}

	/**
	 * Sets the whole text at once and does not send key events.
	 */
	private static void type(DialogFragment dialog, int id, String text) {
		((TextView) view(dialog, id)).setText(text);
	}
}
