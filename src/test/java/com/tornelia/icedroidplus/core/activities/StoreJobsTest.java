/*
 * Tests that drive the app from its start screen through a store's menus, item detail, option
 * selection, delivery time, cart prompt and order form, then check the order the server records
 * and the charge on the guest's folio. Every test shares the static StoreIceActivity.CART, the
 * static OPENED list and Joda's clock, which @Before fixes at 8:00 hotel time and @After restores.
 * Screens load asynchronously, so helpers poll with waitFor and flush the main looper with
 * AppRun.idle after each click. Counts of server records and calls are taken before a flow starts,
 * so later checks look only at what that flow produced.
 */
package com.tornelia.icedroidplus.core.activities;

import static com.tornelia.icedroidplus.AppRun.waitFor;
import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.byText;
import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.click;
import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.drawn;
import static com.tornelia.icedroidplus.core.fragments.MenusJobsTest.light;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.acker.simplezxing.activity.CaptureActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tornelia.android.widget.TimePicker;
import com.tornelia.icedroidplus.AppRun;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.fragments.StoreCategoryItemsDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreDateTimeDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreItemAvailabilityDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreItemDetailDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreOptionSelectionDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreOrderDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StorePromptDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreRemoteDeliveryLocationDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreRemoteDeliveryLocationRememberedDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreUpsellDialogFragment;
import com.tornelia.icedroidplus.core.fragments.TermsAndConditionsDialogFragment;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceStoreCartManager;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.ics.IcsServer;

/** Ordering from the stores (dining, spa, laundry/valet, request items, custom stores), on a phone; dining also on the tablet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "normal-port-xhdpi")
public class StoreJobsTest {

	/**
	 * The clock is fixed, not shifted, so every test starts at the same hotel hour; tests that
	 * move time add milliseconds to this value through DateTimeUtils.currentTimeMillis.
	 */
	@Before
	public void breakfastTime() {
		// the app's clock: 8:00 at the hotel (UTC-5), when breakfast is served
		DateTimeUtils.setCurrentMillisFixed(new DateTime(DateTimeZone.forOffsetHours(-5)).withTimeAtStartOfDay().plusHours(8).getMillis());
	}

	/**
	 * Undoes the static state that single tests change: the fixed clock, dialogs still attached to
	 * earlier activities, the paused Choreographer used by the NFC test and the scanner frame set
	 * by the QR test; without this the next test would inherit them.
	 */
	@After
	public void realTime() {
		DateTimeUtils.setCurrentMillisSystem();
		closeDialogs();
		ShadowChoreographer.setPaused(false);
		CaptureActivity.frame = null;
	}

	/**
	 * Activities opened by openStore, both the main screen and the store, kept so their dialog
	 * fragments can be dismissed before the next flow or test; closeDialogs empties it after each
	 * sweep.
	 */
	private static final List<Activity> OPENED = new java.util.ArrayList<Activity>();

	/** Dismisses the dialogs left open on earlier screens (a real device dismisses them when it destroys the activity). */
	private static void closeDialogs() {
		// dismissAllowingStateLoss is used because these activities may already have saved their
		// state, where a plain dismiss would throw IllegalStateException.
		for (Activity activity : OPENED) {
			for (Fragment f : activity.getFragmentManager().getFragments()) {
				if (f instanceof DialogFragment && f.isAdded()) {
					((DialogFragment) f).dismissAllowingStateLoss();
				}
			}
		}
		// Cleared before idling so activities are never swept twice; the idle lets the queued
		// dismissals run.
		OPENED.clear();
		try {
			// closeDialogs declares no checked exceptions, so an interrupt during idling is
			// rethrown unchecked.
			AppRun.idle();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs under the class's phone qualifiers; the tablet variant below reuses the same flow with
	 * the xlarge qualifier.
	 */
	@Test
	public void diningOrderWithOptionSetAndUpsell() throws Exception {
		orderBreakfastWithOptionSetAndUpsell();
	}

	@Test
	@Config(qualifiers = "xlarge-land-mdpi")
	public void diningOrderOnTheInRoomTablet() throws Exception {
		// The shared flow branches on the screen size it reads from the resources, so both devices
		// use one body.
		orderBreakfastWithOptionSetAndUpsell();
	}

	private void orderBreakfastWithOptionSetAndUpsell() throws Exception {
		// Marks taken before the flow: waitForOrder waits for the record count to pass orders, and
		// called scans the call log from index calls onward.
		int orders = AppRun.server().records(IcsServer.ORDERS).size();
		int calls = AppRun.server().calls().size();
		// This settings variant makes the order form take an SMS number, which the order is later
		// checked for.
		StoreIceActivity store = openStore("settings/guest.json?smsField=sms", "Dining", "In-Room Dining");

		// menus with their times
		View breakfast = section(store, 0);
		assertEquals("Breakfast", text(breakfast, R.id.menusection_header));
		assertEquals("6:00 AM - 11:00 AM", text(breakfast, R.id.menusection_timerange));
		assertTrue(light(store.findViewById(R.id.storeactivity_title)));
		// the first page has nothing to go back to: on a tablet its X closes the store
		assertEquals(View.GONE, store.findViewById(R.id.storeactivity_back).getVisibility());
		// the close buttons are the tablet's: a phone shows none
		boolean tablet = store.getResources().getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE);
		assertEquals(tablet, store.findViewById(R.id.storeactivity_close).isShown());
		clickSectionMenu(store, 0, "Breakfast Plates");

		// an optional set: its picked topping still needs the choice required under it before Done closes
		clickItem(store, "Steel-cut Oats");
		// waitDetail returns only once the detail's add button is enabled, so its option-set field
		// is ready to click.
		StoreItemDetailDialogFragment oats = waitDetail(store);
		oats.getView().findViewById(R.id.storeoptionsetfield_field).performClick();
		AppRun.idle();
		StoreOptionSelectionDialogFragment topping = waitDialog(store, StoreOptionSelectionDialogFragment.class);
		check(topping.getView(), "Topping", "Nuts");
		topping.getView().findViewById(R.id.storeoptionselection_done).performClick();
		AppRun.idle();
		// The first Done is refused: the dialog stays added because the picked topping opens a
		// nested section that still needs a choice.
		assertTrue(topping.isAdded());
		// The nested section that blocks Done is the one marked activated.
		assertTrue(findSection(topping.getView(), "Nut (Nuts)").isActivated());
		check(topping.getView(), "Nut (Nuts)", "Pecans");
		topping.getView().findViewById(R.id.storeoptionselection_done).performClick();
		AppRun.idle();
		assertFalse(topping.isAdded());
		// After the nested pick, the field shows only the top-level choice.
		assertEquals("Nuts", text(oats.getView(), R.id.storeoptionsetfield_field));
		// The oats are dismissed without being added, which is why the cart is still empty at the
		// next check.
		oats.dismiss();
		AppRun.idle();

		// items, then the item detail: quantity, instructions and the option set with its nested selection
		clickItem(store, "Harbor Benedict");
		View detailView = waitDetail(store).getView();
		detailView.findViewById(R.id.storeitemdetaildialog_plusquantity).performClick();
		// One press of plus raises the quantity from its start of 1 to 2.
		assertEquals("2", text(detailView, R.id.storeitemdetaildialog_quantity));
		assertTrue(light(detailView.findViewById(R.id.storeitemdetaildialog_title)));
		assertEquals(tablet, detailView.findViewById(R.id.storeitemdetaildialog_close).isShown());
		((EditText) detailView.findViewById(R.id.storeitemdetaildialog_specialinstructions)).setText("No capers");
		// a required option set left empty refuses the item
		detailView.findViewById(R.id.storeitemdetaildialog_add).performClick();
		AppRun.idle();
		// Still 0: the refused add put nothing in the cart, and the oats were never added either.
		assertEquals(0, StoreIceActivity.CART.getItemCount());
		assertEquals(View.VISIBLE, detailView.findViewById(R.id.storeoptionsetfield_error).getVisibility());
		// each nutrition fact has room
		assertTrue(detailView.findViewById(R.id.storeitemdetaildialog_carbs).getWidth() > 0);

		// Pairs of header and modifier: Rye under Toast, then the jam in the nested section that
		// Rye opens.
		pickOption(store, detailView, "Toast", "Rye", "Spread (Rye)", "Wild Blueberry Jam");
		detailView.findViewById(R.id.storeitemdetaildialog_add).performClick();
		AppRun.idle();

		// delivery date and time
		StoreDateTimeDialogFragment when = waitDialog(store, StoreDateTimeDialogFragment.class);
		assertTrue(text(when.getView(), R.id.storedatetimedialog_time).length() > 0);
		assertTrue(drawn(when.getView(), R.id.imgDatePicker, R.id.imgTimePicker));
		when.getView().findViewById(R.id.storedatetimedialog_done).performClick();
		AppRun.idle();
		// The count sums quantities: one line with quantity 2 counts as 2.
		assertEquals(2, StoreIceActivity.CART.getItemCount());

		// the cart: "view order" opens the order form, and for dining the upsell on top of it
		waitDialog(store, StorePromptDialogFragment.class).getView().findViewById(R.id.storepromptdialog_vieworder).performClick();
		AppRun.idle();
		StoreUpsellDialogFragment upsell = waitDialog(store, StoreUpsellDialogFragment.class);
		AdapterView<?> categories = (AdapterView<?>) upsell.getView().findViewById(R.id.storeupselldialog_categories);
		// The categories come from the server, so the test waits until Drinks is listed before
		// clicking it.
		waitForEntry(categories, "Drinks");
		clickMenu(categories, "Drinks");
		StoreCategoryItemsDialogFragment drinks = waitDialog(store, StoreCategoryItemsDialogFragment.class);
		AdapterView<?> drinkItems = (AdapterView<?>) drinks.getView().findViewById(R.id.storecategoryitemsdialog_categoryitems);
		waitForEntry(drinkItems, "Fresh Orange Juice");
		assertTrue(light(drinks.getView().findViewById(R.id.storecategoryitemsdialog_title)));
		// rowOf returns a fresh row from the adapter; clicking it runs that row's own listener.
		rowOf(drinkItems, "Fresh Orange Juice").performClick();
		AppRun.idle();
		waitDetail(store).getView().findViewById(R.id.storeitemdetaildialog_add).performClick();
		AppRun.idle();
		drinks.getView().findViewById(R.id.storecategoryitemsdialog_done).performClick();
		AppRun.idle();
		// 2 eggs plus 1 juice make 3, though the order later holds only two lines.
		assertEquals(3, StoreIceActivity.CART.getItemCount());
		// Both upsell requests must appear in the call log after the mark taken at the start.
		assertTrue(called(calls, "WSDiningService.asmx/getUpSellCategoriesbyTime"));
		assertTrue(called(calls, "WSDiningService.asmx/getItemsByCategory"));

		// the order form: serves, SMS number, terms, totals
		StoreOrderDialogFragment form = waitDialog(store, StoreOrderDialogFragment.class);
		View formView = form.getView();
		// drawn comes from the fragments test class; here it covers the form's date and time icons
		// and its close button.
		assertTrue(drawn(formView, R.id.storeorderdialog_imgDatePicker, R.id.storeorderdialog_imgTimePicker, R.id.storeorderdialog_close));
		// This plus raises the form's serves count to 2, which is later sent as NumPeople.
		formView.findViewById(R.id.storeorderdialog_plusquantity).performClick();
		((EditText) formView.findViewById(R.id.storeorderfield_text)).setText("2075550187");
		// the form left open an hour, past its delivery time: a later time from the picker becomes the order's time
		DateTimeUtils.setCurrentMillisFixed(DateTimeUtils.currentTimeMillis() + 3600000L);
		formView.findViewById(R.id.storeorderdialog_time).performClick();
		// The time field opens a PopupWindow, so the picker is reached through the newest popup
		// the application shadow recorded.
		TimePicker picker = (TimePicker) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.timePickerPopupLayout_timePicker);
		// The picker's value is set directly to 45 minutes after the current app time, then
		// confirmed with its own Done button.
		picker.dateTime = IceCalendarManager.getInstance().plusMinutes(45);
		picker.doneButton.performClick();
		AppRun.idle();
		// The cart's order time must be exactly the picker's value, not a recalculated one.
		assertEquals(picker.dateTime, StoreIceActivity.CART.orderDateTime);
		formView.findViewById(R.id.storeorderdialog_viewtermsbutton).performClick();
		AppRun.idle();
		TermsAndConditionsDialogFragment terms = waitDialog(store, TermsAndConditionsDialogFragment.class);
		assertEquals("A tray charge of $3.50 applies.", text(terms.getView(), R.id.storetermsdialog_description));
		assertTrue(light(terms.getView().findViewById(R.id.storetermsdialog_title)));
		terms.dismiss();
		// 2 x (18.00 + 0.50 jam) + 6.00 juice; 18% gratuity; tray fee 3.50; item taxes 2 x (1.44 + 0.04) + 0.48
		assertEquals("$57.68", text(formView, R.id.storeorderdialog_total));
		// No idle here: waitForOrder polls until the save request reaches the server.
		formView.findViewById(R.id.storeorderdialog_submit).performClick();

		// Returns the newest record once the count passes the mark taken at the start of the flow.
		JsonObject order = waitForOrder(orders);
		assertEquals("WSDiningService.asmx/SaveDiningOrder", order.get("method").getAsString());
		// assertAmount compares numbers, so "43.00" and a stored "43" would both pass.
		assertAmount("43.00", order, "SubTotal");
		assertAmount("3.44", order, "Tax");
		assertAmount("7.74", order, "Gratuity");
		assertAmount("3.50", order, "DeliveryFee");
		assertAmount("57.68", order, "TotalPrice");
		assertEquals("2", order.get("NumPeople").getAsString());
		assertEquals("1", order.get("IfSmsRequest").getAsString());
		assertEquals("2075550187", order.get("SmsPhone").getAsString());
		assertEquals("Tomas Okafor", order.get("GuestName").getAsString());
		// list accepts either a JSON array or a single object, so the line count does not depend
		// on how the lines were encoded.
		List<JsonElement> lines = list(order.getAsJsonObject("diningList").get("selectedItemData"));
		assertEquals(2, lines.size());
		JsonObject eggs = lines.get(0).getAsJsonObject();
		assertEquals("di-eggs", eggs.get("ItemId").getAsString());
		assertEquals("2", eggs.get("ItemNum").getAsString());
		assertEquals("No capers", eggs.get("instruction").getAsString());
		assertEquals("dm-breakfast", eggs.get("subMenuId").getAsString());
		assertEquals("ds-breakfast", eggs.get("topMenuId").getAsString());
		assertEquals("false", eggs.get("Upsell").getAsString());
		// The Rye modifier is sent with its own ModifierList, which holds the jam picked in the
		// nested section.
		JsonObject rye = eggs.getAsJsonObject("ModifierList").getAsJsonObject("ModifierGroup").getAsJsonObject("Modifiers")
				.getAsJsonObject("ModifierInfo");
		assertEquals("mod-rye", rye.get("ItemId").getAsString());
		assertEquals("mod-jam", rye.getAsJsonObject("ModifierList").getAsJsonObject("ModifierGroup").getAsJsonObject("Modifiers")
				.getAsJsonObject("ModifierInfo").get("ItemId").getAsString());
		// The juice added from the upsell dialog is the second line and carries the upsell flag.
		assertEquals("true", lines.get(1).getAsJsonObject().get("Upsell").getAsString());
		// The folio entry carries the subtotal, 43.00, not the 57.68 total.
		assertOnFolio("In-Room Dining order", "43.00");

		// done: the store closes without asking, the cart is empty
		waitForConfirmation(formView);
		// The same submit button, pressed once the confirmation view is visible, is what closes
		// the store.
		formView.findViewById(R.id.storeorderdialog_submit).performClick();
		AppRun.idle();
		assertTrue(store.isFinishing());
	}


	@Test
	public void laundryRequestItemsAndCustomStoreOrders() throws Exception {
		// menu path, menu in the store, item, save call, list tag, subtotal, tax, folio description
		String[][] stores = {
				{"Housekeeping/Laundry & Valet", "Laundry", "Suit", "WSLaundryValetStore.asmx/SaveLaundryOrderMulOptionSet", "laundryList", "30.00", "1.65", "Laundry & Valet order"},
				{"Housekeeping/Request Items", "", "Extra Towels", "WSRequestItemStore.asmx/SaveRequestItemOrder", "reqItemList", "0.00", "0.00", "Request Items order"},
				{"Gift Shop", "Souvenirs", "Harbor Mug", "WSDynamicStore.asmx/SaveStoreOrderMulOptionSet", "StoreList", "14.00", "0.77", "Gift Shop order"}};
		for (String[] st : stores) {
			int orders = AppRun.server().records(IcsServer.ORDERS).size();
			// The menu path is split on "/", so "Housekeeping/Request Items" opens two entries and
			// "Gift Shop" only one.
			StoreIceActivity store = openStore("settings/guest.json", st[0].split("/"));
			if (!st[1].isEmpty()) {
				clickSectionMenu(store, 0, st[1]);
			}
			clickItem(store, st[2]);
			View detail = waitDetail(store).getView();
			// Only the suit has an upgrade option: picking it from the popup changes the price
			// shown on the detail.
			if (st[2].equals("Suit")) {
				// the upgrade replaces the item's price
				detail.findViewById(R.id.storeoptionsetfield_field).performClick();
				// pickFromPopup matches by prefix, so the entry only has to start with "Same day".
				pickFromPopup("Same day");
				assertEquals("$30", text(detail, R.id.storeitemdetaildialog_price));
			}
			detail.findViewById(R.id.storeitemdetaildialog_add).performClick();
			AppRun.idle();
			// Each of these stores still asks for a delivery date and time before the item reaches
			// the cart.
			waitDialog(store, StoreDateTimeDialogFragment.class).getView().findViewById(R.id.storedatetimedialog_done).performClick();
			AppRun.idle();
			waitDialog(store, StorePromptDialogFragment.class).getView().findViewById(R.id.storepromptdialog_vieworder).performClick();
			AppRun.idle();
			View form = waitDialog(store, StoreOrderDialogFragment.class).getView();
			// a guest already known is asked for no name or room
			assertFalse(form.findViewById(R.id.storeorderdialog_name).isShown() || form.findViewById(R.id.storeorderdialog_room).isShown());
			form.findViewById(R.id.storeorderdialog_submit).performClick();

			JsonObject order = waitForOrder(orders);
			assertEquals(st[3], order.get("method").getAsString());
			assertAmount(st[5], order, "SubTotal");
			assertAmount(st[6], order, "Tax");
			assertAmount("0", order, "Gratuity");
			assertAmount("0", order, "DeliveryFee");
			// These stores add no gratuity or fee, so the total is subtotal plus tax, for example
			// 30.00 + 1.65 = 31.65.
			assertAmount(new BigDecimal(st[5]).add(new BigDecimal(st[6])).toPlainString(), order, "TotalPrice");
			// With one item, selectedItemData is read directly as an object rather than through
			// list.
			JsonObject line = order.getAsJsonObject(st[4]).getAsJsonObject("selectedItemData");
			assertEquals("1", line.get("ItemNum").getAsString());
			if (st[2].equals("Suit")) {
				// The upgrade is sent as its own id next to the item.
				assertEquals("up-express", line.get("selectedUpgradeId").getAsString());
			}
			if (st[2].equals("Harbor Mug")) {
				// Custom stores also send the main-menu id of the store they came from.
				assertEquals("m-shop", order.get("MainMenuId").getAsString());
			}
			// Each store's folio entry carries its subtotal, for example 14.00 for the mug.
			assertOnFolio(st[7], st[5]);
			waitForConfirmation(form);
			form.findViewById(R.id.storeorderdialog_submit).performClick();
			AppRun.idle();
			// Each round closes its store before the next row opens a new one.
			assertTrue(store.isFinishing());
		}
	}

	@Test
	public void spaBookingFreeAndTakenSlot() throws Exception {
		int orders = AppRun.server().records(IcsServer.ORDERS).size();
		int calls = AppRun.server().calls().size();
		StoreIceActivity store = openStore("settings/guest.json", "Spa");
		clickSectionMenu(store, 0, "Massages");
		clickItem(store, "Swedish Massage");
		View detail = waitDetail(store).getView();
		// Spa items show date and time fields on the detail itself instead of a later time dialog.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.storeitemdetaildialog_datetimefields).getVisibility());
		assertTrue(drawn(detail, R.id.storeitemdetaildialog_imgDatePicker, R.id.imgTimePicker));
		// The detail field then shows the picked therapist.
		pickOption(store, detail, "Therapist", "Female");
		// the reservation name is required before the spa is asked
		detail.findViewById(R.id.storeitemdetaildialog_add).performClick();
		AppRun.idle();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.storeitemdetaildialog_reservationnameerror).getVisibility());
		// The spa's availability service must not have been called: the missing name is caught on
		// the device.
		assertTrue(!called(calls, "WSSpaService.asmx/CheckActivityAvailabilityInfo"));

		// 8:35 is before the spa opens: the spa offers other times; the first one (9:00) is booked
		List<DateTime> offered = askSpa(store, detail);
		// The spa's first offer is 9:00, and askSpa books that first slot.
		assertEquals(9, offered.get(0).getHourOfDay());
		assertEquals(1, StoreIceActivity.CART.getItemCount());
		String booked = StoreIceActivity.CART.getItems().get(0).reservationId;
		// The reservation id comes back from the availability step and is kept on the cart item.
		assertTrue(booked.startsWith("SPA-"));

		// the same treatment again: 9:00 is now taken and no longer offered
		clickItem(store, "Swedish Massage");
		View again = waitDetail(store).getView();
		pickOption(store, again, "Therapist", "Male");
		offered = askSpa(store, again);
		// With 9:00 taken by the first booking, the first offer moves to 10:00.
		assertEquals(10, offered.get(0).getHourOfDay());
		assertEquals(2, StoreIceActivity.CART.getItemCount());

		// the order form: the guest phone is required
		store.findViewById(R.id.storeactivity_order).performClick();
		AppRun.idle();
		View form = waitDialog(store, StoreOrderDialogFragment.class).getView();
		form.findViewById(R.id.storeorderdialog_submit).performClick();
		AppRun.idle();
		// Without a phone number the form shows its field error and sends nothing, so the record
		// count is unchanged.
		assertEquals(View.VISIBLE, form.findViewById(R.id.storeorderfield_error).getVisibility());
		assertEquals(orders, AppRun.server().records(IcsServer.ORDERS).size());
		((EditText) form.findViewById(R.id.storeorderfield_text)).setText("2075550187");
		form.findViewById(R.id.storeorderdialog_submit).performClick();

		JsonObject order = waitForOrder(orders);
		assertEquals("WSSpaService.asmx/SaveSpaOrderMulOptionSet", order.get("method").getAsString());
		assertEquals("2075550187", order.get("GuestPhone").getAsString());
		// Spa orders are sent with Integrate set to 1.
		assertEquals("1", order.get("Integrate").getAsString());
		// 2 x 120.00; 6% tax; 20% gratuity
		assertAmount("240.00", order, "SubTotal");
		assertAmount("14.40", order, "Tax");
		assertAmount("48.00", order, "Gratuity");
		assertAmount("302.40", order, "TotalPrice");
		JsonObject first = list(order.getAsJsonObject("spaList").get("selectedItemData")).get(0).getAsJsonObject();
		// The first line is the first booking, so it carries the reservation id saved earlier.
		assertEquals(booked, first.get("ReservationId").getAsString());
		// The minutes are expected unpadded, exactly as the app formats 9:00.
		assertEquals("9:0 AM", first.get("spaTime").getAsString());
		assertEquals("Female", first.getAsJsonObject("OptionSetList").getAsJsonObject("selectedOptionData").get("selectedContent").getAsString());
		assertOnFolio("Driftwood Spa order", "240.00");
	}

	@Test
	public void poolsideLocationTypedThenRemembered() throws Exception {
		int orders = AppRun.server().records(IcsServer.ORDERS).size();
		// Adding the lemonade is what brings up the location dialog.
		StoreIceActivity store = openPoolBarWithLemonade();
		StoreRemoteDeliveryLocationDialogFragment where = waitDialog(store, StoreRemoteDeliveryLocationDialogFragment.class);
		((EditText) where.getView().findViewById(R.id.store_remote_delivery_location_dialog_manual_edittext)).setText("Lounger 12");
		where.getView().findViewById(R.id.store_remote_delivery_location_dialog_submit).performClick();
		AppRun.idle();
		waitDialog(store, StorePromptDialogFragment.class).getView().findViewById(R.id.storepromptdialog_vieworder).performClick();
		AppRun.idle();
		View form = waitDialog(store, StoreOrderDialogFragment.class).getView();
		// The typed location carries over onto the order form.
		assertEquals("Lounger 12", text(form, R.id.store_delivery_location_field_location));
		form.findViewById(R.id.storeorderdialog_submit).performClick();
		// Read straight from waitForOrder without idling, as the submit sends it.
		assertEquals("Lounger 12", waitForOrder(orders).get("Location").getAsString());
		waitForConfirmation(form);
		// Pressing submit after the confirmation closes the store, so the next call starts a fresh
		// store.
		form.findViewById(R.id.storeorderdialog_submit).performClick();
		AppRun.idle();

		// the next order offers the remembered spot
		store = openPoolBarWithLemonade();
		// Within four hours the store offers the saved location instead of asking for a new one.
		View remembered = waitDialog(store, StoreRemoteDeliveryLocationRememberedDialogFragment.class).getView();
		assertEquals("Lounger 12", text(remembered, R.id.store_remote_delivery_location_remembered_dialog_location));
		remembered.findViewById(R.id.store_remote_delivery_location_remembered_dialog_keep_location).performClick();
		AppRun.idle();
		// Keeping the location leaves no prompt open, so the order is opened from the store's
		// button.
		store.findViewById(R.id.storeactivity_order).performClick();
		AppRun.idle();
		waitDialog(store, StoreOrderDialogFragment.class).getView().findViewById(R.id.storeorderdialog_submit).performClick();
		// The first order was recorded after the mark, so this order is found past orders + 1.
		JsonObject order = waitForOrder(orders + 1);
		assertEquals("Lounger 12", order.get("Location").getAsString());
		// 7.00; 5.5% tax; 15% gratuity; 2.00 delivery
		assertAmount("0.3850", order, "Tax");
		// 7.00 x 0.15 = 1.05.
		assertAmount("1.05", order, "Gratuity");
		assertAmount("2.00", order, "DeliveryFee");

		// four hours later the spot is asked again
		DateTimeUtils.setCurrentMillisFixed(DateTimeUtils.currentTimeMillis() + (4 * 60 + 1) * 60000L);
		store = openPoolBarWithLemonade();
		// Finding the typed-location dialog again means the saved location was not offered.
		waitDialog(store, StoreRemoteDeliveryLocationDialogFragment.class);
	}

	@Test
	public void poolsideLocationScannedByQrAndNfc() throws Exception {
		// Moves the app clock 10 hours on (36,000,000 ms), from 8:00 to 18:00 hotel time.
		DateTimeUtils.setCurrentMillisFixed(DateTimeUtils.currentTimeMillis() + 10 * 3600000L);
		// Camera permission plus an NFC feature, NFC hardware and an enabled adapter let the
		// location dialog offer both scanning options.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);

		// QR: the scanner's camera sees the code on the lounger
		StoreIceActivity store = openPoolBarWithLemonade();
		View where = waitDialog(store, StoreRemoteDeliveryLocationDialogFragment.class).getView();
		// The scanner reads its static frame instead of a camera; @After clears it.
		CaptureActivity.frame = qrPicture("Cabana 3");
		where.findViewById(R.id.store_remote_delivery_location_dialog_qr_layout).performClick();
		// The scanner must finish with RESULT_OK, and its decoded text must become the cart's
		// delivery location.
		Activity scanner = returnResult(store, CaptureActivity.class, null);
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		assertEquals("Cabana 3", StoreIceActivity.CART.deliverLocation);
		waitDialog(store, StorePromptDialogFragment.class).getView().findViewById(R.id.storepromptdialog_vieworder).performClick();
		AppRun.idle();
		assertEquals("Cabana 3", text(waitDialog(store, StoreOrderDialogFragment.class).getView(), R.id.store_delivery_location_field_location));

		// leaving with the cart asks first; clearing it closes the store
		store.finish();
		AppRun.idle();
		// The red button clears the cart and lets the store close.
		ShadowDialog.getLatestDialog().findViewById(R.id.icealertdialog_red).performClick();
		AppRun.idle();
		assertTrue(store.isFinishing());
		assertEquals(0, StoreIceActivity.CART.getItemCount());

		// NFC: the tag on the lounger is read
		store = openPoolBarWithLemonade();
		where = waitDialog(store, StoreRemoteDeliveryLocationDialogFragment.class).getView();
		// The NFC option is shown only because of the NFC setup at the start of this test.
		assertEquals(View.VISIBLE, where.findViewById(R.id.store_remote_delivery_location_dialog_nfc_layout).getVisibility());
		where.findViewById(R.id.store_remote_delivery_location_dialog_nfc_layout).performClick();
		// the NFC screen's picture slides in an endless loop: frames only run when the test moves the clock
		ShadowChoreographer.setPaused(true);
		// A discovered-NDEF intent with one text record is handed to the NFC screen as a new
		// intent by returnResult.
		Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		tag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {new NdefMessage(NdefRecord.createTextRecord("en", "Cabana 9"))});
		Activity nfc = returnResult(store, NFCIceActivity.class, tag);
		// The NFC screen's two pictures must be drawn, and its tag text must become the delivery
		// location.
		assertTrue(drawn(nfc.getWindow().getDecorView(), R.id.nfcactivity_bg_image, R.id.nfcactivity_fg_image));
		assertTrue(light(nfc.findViewById(R.id.nfcactivity_title)));
		assertEquals("Cabana 9", StoreIceActivity.CART.deliverLocation);
	}

	@Test
	public void cartEditingClosedMenuAndLeavingWithCart() throws Exception {
		// noon at the hotel: breakfast is over
		DateTimeUtils.setCurrentMillisFixed(new DateTime(DateTimeZone.forOffsetHours(-5)).withTimeAtStartOfDay().plusHours(12).getMillis());
		StoreIceActivity store = openStore("settings/guest.json", "Dining", "In-Room Dining");
		// Waits for the second menu section to be built before the listener baseline is counted.
		section(store, 1);
		// Baseline of cart listeners while the first set of menu sections is shown.
		int listeners = cartListeners();
		addChowder(store);

		// leaving asks first; cancel keeps the store and the cart
		store.finish();
		AppRun.idle();
		// The gray button cancels, so the store stays open and keeps its one item.
		ShadowDialog.getLatestDialog().findViewById(R.id.icealertdialog_gray).performClick();
		AppRun.idle();
		assertTrue(!store.isFinishing());
		assertEquals(1, StoreIceActivity.CART.getItemCount());

		// the cart on the order form: editing an item's quantity updates the totals, removing the last empties the form
		store.findViewById(R.id.storeactivity_order).performClick();
		AppRun.idle();
		// Dining opens the upsell over the order form; it is dismissed to reach the form.
		waitDialog(store, StoreUpsellDialogFragment.class).dismiss();
		View form = waitDialog(store, StoreOrderDialogFragment.class).getView();
		AdapterView<?> cart = (AdapterView<?>) form.findViewById(R.id.storeorderdialog_items);
		// Row 0 is built fresh by the adapter; clicking its content opens the item detail for
		// editing.
		cart.getAdapter().getView(0, null, cart).findViewById(R.id.storeorderitem_content).performClick();
		AppRun.idle();
		View edit = waitDetail(store).getView();
		// Plus raises the quantity from 1 to 2, and add saves the edit over the same cart line.
		edit.findViewById(R.id.storeitemdetaildialog_plusquantity).performClick();
		edit.findViewById(R.id.storeitemdetaildialog_add).performClick();
		AppRun.idle();
		// 2 x 12.00; 18% gratuity; 2 x 0.96 tax; 3.50 tray fee
		assertEquals("$33.74", text(form, R.id.storeorderdialog_total));
		cart.getAdapter().getView(0, null, cart).findViewById(R.id.storeorderitem_remove).performClick();
		AppRun.idle();
		// Removing the only line shows the form's empty view.
		assertEquals(View.VISIBLE, form.findViewById(R.id.storeorderdialog_empty).getVisibility());
		waitDialog(store, StoreOrderDialogFragment.class).dismiss();
		AppRun.idle();
		// The item list is still on screen under the form, so chowder is added again to give the
		// menus an order time.
		clickItem(store, "Clam Chowder");
		addWithTime(store);

		// back at the menus, breakfast is closed for the order's time: opening it offers to clear the order
		store.getFragmentManager().popBackStackImmediate();
		AppRun.idle();
		// the menu sections shown before are gone and no longer listen to the cart
		section(store, 1);
		// Equal to the baseline: the new sections replaced the old ones as listeners instead of
		// adding to them.
		assertEquals(listeners, cartListeners());
		clickSectionMenu(store, 0, "Breakfast Plates");
		// The alert text must be the app's own description text for unavailable menus.
		assertEquals(IceDescriptions.get("stores", "menuUnavailableText"), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.icealertdialog_message));
		ShadowDialog.getLatestDialog().findViewById(R.id.icealertdialog_red).performClick();
		AppRun.idle();
		// The red button clears the cart, and breakfast items then load.
		assertEquals(0, StoreIceActivity.CART.getItemCount());
		AdapterView<?> items = (AdapterView<?>) store.findViewById(R.id.storeitemsfragment_items);
		waitForEntry(items, "Harbor Benedict");
	}

	@Test
	public void upsellAnsweredAfterTheStoreIsLeft() throws Exception {
		// Mark in the call log, so the upsell request below is looked for only in calls made after
		// it.
		int calls = AppRun.server().calls().size();
		StoreIceActivity store = openStore("settings/guest.json", "Dining", "In-Room Dining");
		addChowder(store);
		// the upsell asks for its categories; the answer comes only after the guest has left the store
		synchronized (AppRun.server()) {
			waitDialog(store, StorePromptDialogFragment.class).getView().findViewById(R.id.storepromptdialog_vieworder).performClick();
			waitDialog(store, StoreUpsellDialogFragment.class);
			store.finish();
			ShadowDialog.getLatestDialog().findViewById(R.id.icealertdialog_red).performClick();
			// The lifecycle is driven directly through the instrumentation, since nothing inside
			// the block idles the looper.
			InstrumentationRegistry.getInstrumentation().callActivityOnPause(store);
			InstrumentationRegistry.getInstrumentation().callActivityOnStop(store);
			InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(store);
		}
		AppRun.settle();
		// The request was made, the store is destroyed and the cart is empty, so the late answer
		// neither reopened anything nor refilled the cart.
		assertTrue(called(calls, "WSDiningService.asmx/getUpSellCategoriesbyTime"));
		assertTrue(store.isDestroyed());
		assertEquals(0, StoreIceActivity.CART.getItemCount());
	}

	@Test
	public void guestAuthenticationOnTheOrderForm() throws Exception {
		int orders = AppRun.server().records(IcsServer.ORDERS).size();
		int calls = AppRun.server().calls().size();
		// This settings variant makes the order form ask for an access code.
		StoreIceActivity store = openStore("settings/guest.json?authentication=accessCode", "Housekeeping", "Request Items");
		clickItem(store, "Extra Pillow");
		waitDetail(store).getView().findViewById(R.id.storeitemdetaildialog_add).performClick();
		AppRun.idle();
		waitDialog(store, StoreDateTimeDialogFragment.class).getView().findViewById(R.id.storedatetimedialog_done).performClick();
		AppRun.idle();
		store.findViewById(R.id.storeactivity_order).performClick();
		AppRun.idle();
		View form = waitDialog(store, StoreOrderDialogFragment.class).getView();
		// The credential fields are shown because this guest must identify on the form.
		assertEquals(View.VISIBLE, form.findViewById(R.id.storeorderdialog_globalusercredentials).getVisibility());
		EditText name = (EditText) form.findViewById(R.id.storeorderdialog_name);
		EditText room = (EditText) form.findViewById(R.id.storeorderdialog_room);
		EditText code = (EditText) form.findViewById(R.id.storeorderdialog_accesscode);
		// Name and room are cleared so all three credential fields start empty.
		name.setText("");
		room.setText("");

		// empty fields are refused by the form itself
		form.findViewById(R.id.storeorderdialog_submit).performClick();
		AppRun.idle();
		assertEquals(View.VISIBLE, form.findViewById(R.id.storeorderdialog_nameerror).getVisibility());
		assertEquals(View.VISIBLE, form.findViewById(R.id.storeorderdialog_roomerror).getVisibility());
		assertEquals(View.VISIBLE, form.findViewById(R.id.storeorderdialog_accesscodeerror).getVisibility());
		// No access check may reach the server while fields are empty.
		assertTrue(!called(calls, "WSGuestUser.asmx/getAccess"));

		// a wrong access code is refused by the hotel
		name.setText("Okafor");
		room.setText("1502");
		// A code the server refuses: the form must show its access-code error and send no order.
		code.setText("0000");
		form.findViewById(R.id.storeorderdialog_submit).performClick();
		final View accessError = form.findViewById(R.id.storeorderdialog_accesscodeerror);
		// Waits for both the access request and the error shown after its answer; this check scans
		// the call log from index 0.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return called(0, "WSGuestUser.asmx/getAccess") && accessError.getVisibility() == View.VISIBLE;
			}
		});
		AppRun.idle();
		// The count is unchanged, so the refused code sent no order.
		assertEquals(orders, AppRun.server().records(IcsServer.ORDERS).size());

		code.setText("7310");
		form.findViewById(R.id.storeorderdialog_submit).performClick();
		// The accepted code lets the order through with the typed name and room.
		JsonObject order = waitForOrder(orders);
		assertEquals("WSRequestItemStore.asmx/SaveRequestItemOrder", order.get("method").getAsString());
		assertEquals("Okafor", order.get("GuestName").getAsString());
		assertEquals("1502", order.get("RoomNumber").getAsString());
		assertEquals("ri-pillow", order.getAsJsonObject("reqItemList").getAsJsonObject("selectedItemData").get("ItemId").getAsString());
	}

	// ------------------------------------------------------------------------------------------ helpers

	private static StoreIceActivity openPoolBarWithLemonade() throws Exception {
		// Opens the Pool Bar, its Drinks menu and Mint Lemonade, and adds one; the location dialog
		// that follows is left to the caller.
		StoreIceActivity store = openStore("settings/guest.json", "Pool Bar");
		clickSectionMenu(store, 0, "Drinks");
		clickItem(store, "Mint Lemonade");
		View detail = waitDetail(store).getView();
		detail.findViewById(R.id.storeitemdetaildialog_add).performClick();
		AppRun.idle();
		return store;
	}

	/**
	 * The dining store's second section holds the all-day menu; the cart must be empty before, as
	 * addWithTime expects exactly one item afterward.
	 */
	private static void addChowder(StoreIceActivity store) throws Exception {
		clickSectionMenu(store, 1, "All Day Plates");
		clickItem(store, "Clam Chowder");
		addWithTime(store);
	}

	/**
	 * Adds the open detail's item and confirms the time dialog; the count of 1 requires an empty
	 * cart beforehand.
	 */
	private static void addWithTime(StoreIceActivity store) throws Exception {
		waitDetail(store).getView().findViewById(R.id.storeitemdetaildialog_add).performClick();
		AppRun.idle();
		waitDialog(store, StoreDateTimeDialogFragment.class).getView().findViewById(R.id.storedatetimedialog_done).performClick();
		AppRun.idle();
		assertEquals(1, StoreIceActivity.CART.getItemCount());
	}

	/** Fills the spa reservation, asks the spa, takes the first offered time and asks again; returns the offer. */
	private static List<DateTime> askSpa(final StoreIceActivity store, View detail) throws Exception {
		((EditText) detail.findViewById(R.id.storeitemdetaildialog_reservationname)).setText("Tomas Okafor");
		((EditText) detail.findViewById(R.id.storeitemdetaildialog_reservationemail)).setText("tomas.okafor@example.com");
		// The first add sends the reservation to the spa and opens the availability dialog with
		// the times it offers.
		detail.findViewById(R.id.storeitemdetaildialog_add).performClick();
		AppRun.idle();
		View times = waitDialog(store, StoreItemAvailabilityDialogFragment.class).getView();
		assertTrue(drawn(times, R.id.storeitemavailability_back));
		AdapterView<?> grid = (AdapterView<?>) times.findViewById(R.id.storeitemavailability_times);
		List<DateTime> offered = new java.util.ArrayList<DateTime>();
		// The offered times are copied before one is picked, so the caller can check the whole
		// offer.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			offered.add((DateTime) grid.getAdapter().getItem(i));
		}
		// Picks the first offered time.
		grid.getAdapter().getView(0, null, grid).performClick();
		times.findViewById(R.id.storeitemavailability_done).performClick();
		// Runs the main looper one second ahead so delayed work after Done has finished before add
		// is pressed again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The second add, now with the picked time, books the slot and closes the detail.
		detail.findViewById(R.id.storeitemdetaildialog_add).performClick();
		AppRun.idle();
		// Done only when the cart holds an item and no detail dialog is still added.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return StoreIceActivity.CART.getItemCount() > 0 && !detailShown(store);
			}
		});
		return offered;
	}

	/** How many listeners the cart calls when its items change. */
	private static int cartListeners() throws Exception {
		// Reads the cart manager's private listener list by reflection; renaming the field makes
		// getDeclaredField throw NoSuchFieldException.
		Field listeners = IceStoreCartManager.class.getDeclaredField("onItemsChangedListeners");
		listeners.setAccessible(true);
		return ((List<?>) listeners.get(StoreIceActivity.CART)).size();
	}

	private static boolean detailShown(Activity store) {
		// True while any item detail dialog is still attached to the store.
		for (Fragment f : store.getFragmentManager().getFragments()) {
			if (f instanceof StoreItemDetailDialogFragment && f.isAdded()) {
				return true;
			}
		}
		return false;
	}

	/** Opens the first option-set field and ticks the modifiers (section header, modifier, ...). */
	private static void pickOption(Activity store, View detail, String... picks) throws Exception {
		// Clicks the first option-set field in the detail; a detail with several sets is not
		// covered.
		detail.findViewById(R.id.storeoptionsetfield_field).performClick();
		AppRun.idle();
		StoreOptionSelectionDialogFragment options = waitDialog(store, StoreOptionSelectionDialogFragment.class);
		assertTrue(drawn(options.getView(), R.id.storeoptionselection_back));
		assertTrue(light(options.getView().findViewById(R.id.storeoptionselection_title)));
		// Arguments come in header-and-modifier pairs; an odd count throws
		// ArrayIndexOutOfBoundsException at picks[i + 1].
		for (int i = 0; i < picks.length; i += 2) {
			check(options.getView(), picks[i], picks[i + 1]);
		}
		options.getView().findViewById(R.id.storeoptionselection_done).performClick();
		AppRun.idle();
		// The field must show the first modifier picked, picks[1].
		assertEquals(picks[1], text(detail, R.id.storeoptionsetfield_field));
	}

	private static void pickFromPopup(String option) throws Exception {
		// The option field opens a PopupWindow, so the list is reached through the newest popup
		// the application shadow recorded.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		AdapterView<?> list = (AdapterView<?>) popup.getContentView().findViewById(R.id.optionspicker_items);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The first entry whose text starts with the option wins; none raises an
			// AssertionError naming it.
			if (String.valueOf(list.getAdapter().getItem(i)).startsWith(option)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				AppRun.idle();
				return;
			}
		}
		throw new AssertionError(option + " not offered");
	}

	/** Runs the activity that the store started for a result (with the intent it then receives) and hands its result back. */
	private static Activity returnResult(Activity store, Class<? extends Activity> type, Intent delivered) throws Exception {
		AppRun.idle();
		// Takes the store's pending for-result start; it must be for the expected activity class.
		Intent started = shadowOf(store).getNextStartedActivityForResult().intent;
		// Also reads the application's next started activity, so the same start is not left
		// pending for later checks.
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		// setup runs create, start and resume; the activity is expected to have finished by itself
		// afterward.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, started).setup();
		if (delivered != null) {
			// A delivered intent, such as the NFC tag, arrives through onNewIntent after setup.
			controller.newIntent(delivered);
		}
		Activity done = controller.get();
		assertTrue(done.isFinishing());
		// Hands the finished activity's result code and data to the store, as onActivityResult
		// would receive them.
		shadowOf(store).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		AppRun.idle();
		return done;
	}

	private static Bitmap qrPicture(String text) throws Exception {
		// 200 x 200 modules; black where the matrix is set and white elsewhere.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		int[] pixels = new int[200 * 200];
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				// Row-major layout: the pixel at x = 3, y = 2 is at index 2 x 200 + 3 = 403.
				pixels[y * 200 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		return Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Waits for the detail to be added, then for its add button to be enabled.
	 */
	private static StoreItemDetailDialogFragment waitDetail(Activity store) throws Exception {
		final StoreItemDetailDialogFragment detail = waitDialog(store, StoreItemDetailDialogFragment.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return detail.getView().findViewById(R.id.storeitemdetaildialog_add).isEnabled();
			}
		});
		return detail;
	}

	private static View section(Activity store, final int index) throws Exception {
		// The section container is looked up once; its children are built asynchronously.
		final ViewGroup sections = (ViewGroup) store.findViewById(R.id.storemenus_sections);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until child index exists and its menu list has been inflated, for example
				// index 1 needs at least two children.
				return sections.getChildCount() > index && sections.getChildAt(index).findViewById(R.id.menusection_menus) != null;
			}
		});
		return sections.getChildAt(index);
	}

	private static void clickSectionMenu(Activity store, int index, String label) throws Exception {
		// Clicks the entry by its label in that section's menu list.
		clickMenu((AdapterView<?>) section(store, index).findViewById(R.id.menusection_menus), label);
	}


	/** Starts the app with the settings and opens the main-menu entry (and its sub-menu entry) that leads to a store. */
	private static StoreIceActivity openStore(String settings, String... path) throws Exception {
		// Dismisses the dialogs of a previous flow before starting a new one.
		closeDialogs();
		Activity main = AppRun.follow(AppRun.start(settings), 1);
		final Activity home = main;
		// by the entries' texts: the phone's menu list and sub-menu, or the tablet's menu bar and section
		for (final String label : path) {
			// Each entry is looked up by its text on the home screen, so one path works on phone
			// and tablet layouts.
			waitFor(() -> byText(home, label) != null);
			click(byText(home, label));
		}
		Activity store = AppRun.follow(main, 1);
		// Both activities are recorded so closeDialogs can later dismiss their dialogs.
		OPENED.add(main);
		OPENED.add(store);
		assertTrue(store instanceof StoreIceActivity);
		return (StoreIceActivity) store;
	}

	private static void clickItem(Activity store, String name) throws Exception {
		// Waits for the named item to load before clicking its row.
		AdapterView<?> items = (AdapterView<?>) store.findViewById(R.id.storeitemsfragment_items);
		waitForEntry(items, name);
		rowOf(items, name).performClick();
		AppRun.idle();
	}

	private static void waitForConfirmation(View form) throws Exception {
		// The confirmation view on the form signals that the order was accepted.
		final View confirmation = form.findViewById(R.id.storeorderdialog_confirmation);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return confirmation.getVisibility() == View.VISIBLE;
			}
		});
	}


	private static void waitForEntry(final AdapterView<?> list, final String label) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Polls position until the label appears; a list with no adapter yet counts as not
				// found.
				return position(list, label) >= 0;
			}
		});
	}

	private static int position(AdapterView<?> list, String label) {
		// Returns -1 until an adapter is attached, so waitForEntry can poll an empty list.
		if (list.getAdapter() == null) {
			return -1;
		}
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object entry = list.getAdapter().getItem(i);
			// A GenericMenu matches by title or name, a StoreItem by name and anything else by its
			// string, for example a menu titled "Drinks" matches "Drinks".
			String name = entry instanceof GenericMenu ? ((GenericMenu) entry).title
					: entry instanceof StoreItem ? ((StoreItem) entry).name : String.valueOf(entry);
			if (label.equals(name) || entry instanceof GenericMenu && label.equals(((GenericMenu) entry).name)) {
				return i;
			}
		}
		return -1;
	}

	private static void clickMenu(AdapterView<?> list, String label) throws Exception {
		int p = position(list, label);
		// Fails with the label as message when the entry is absent.
		assertTrue(label, p >= 0);
		// Clicks through the adapter with a fresh row view and the adapter's item id, as a tap on
		// the row would.
		list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getAdapter().getItemId(p));
		AppRun.idle();
	}

	private static View rowOf(AdapterView<?> list, String label) {
		int p = position(list, label);
		// Returns a fresh row from the adapter, not the row on screen.
		assertTrue(label, p >= 0);
		return list.getAdapter().getView(p, null, list);
	}

	/** Ticks a modifier in the option-set section with the given header. */
	private static void check(View options, String header, String modifier) throws Exception {
		View section = findSection(options, header);
		assertNotNull(header, section);
		// Modifiers sit in a grid inside the matched section.
		AdapterView<?> grid = (AdapterView<?>) section.findViewById(R.id.storeoptionsection_modifiers);
		int p = -1;
		// No break: if two modifiers share a name, the last one is ticked.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (modifier.equals(((com.tornelia.icedroidplus.core.domain.OptionSetModifier) grid.getAdapter().getItem(i)).name)) {
				p = i;
			}
		}
		assertTrue(modifier, p >= 0);
		// Uses the laid-out child at p when there is one; otherwise it builds a fresh row from the
		// adapter.
		View row = grid.getChildCount() > p ? grid.getChildAt(p) : grid.getAdapter().getView(p, null, grid);
		row.findViewById(R.id.storeselectionitem_check).performClick();
		AppRun.idle();
	}

	private static View findSection(View root, String header) {
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			// Found anywhere in this group's subtree, so it is tested below only when the header
			// is a direct child.
			View title = group.findViewById(R.id.storeoptionsection_header);
			for (int i = 0; i < group.getChildCount(); i++) {
				// Children are searched first, so the innermost group whose own header matches is
				// returned, for example "Nut (Nuts)" and not the section that encloses it.
				View found = findSection(group.getChildAt(i), header);
				if (found != null) {
					return found;
				}
			}
			// title.getParent() == group keeps a nested section's header from matching its outer
			// group.
			if (title != null && title.getParent() == group && header.equals(((TextView) title).getText().toString())) {
				return group;
			}
		}
		return null;
	}

	/** The newest shown dialog fragment of the type. */
	private static <T extends DialogFragment> T waitDialog(final Activity activity, final Class<T> type) throws Exception {
		// A one-element array carries the match out of the anonymous Callable.
		final Object[] found = new Object[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Reset on every poll, so a fragment removed since the last poll is not returned.
				found[0] = null;
				for (Fragment f : activity.getFragmentManager().getFragments()) {
					// Needs an added fragment with a built view, so callers can use getView at
					// once.
					if (type.isInstance(f) && f.isAdded() && f.getView() != null) {
						found[0] = f;
					}
				}
				return found[0] != null;
			}
		});
		return type.cast(found[0]);
	}

	private static String text(View root, int id) {
		// Throws ClassCastException if the view is not a TextView.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static boolean called(int mark, String method) throws Exception {
		List<IcsServer.Call> calls = AppRun.server().calls();
		// Scans only calls at or after the mark, so calls from earlier flows do not count.
		for (int i = mark; i < calls.size(); i++) {
			if (calls.get(i).method.equals(method)) {
				return true;
			}
		}
		return false;
	}

	private static JsonObject waitForOrder(final int mark) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return AppRun.server().records(IcsServer.ORDERS).size() > mark;
			}
		});
		// Returns the last record, not the one at index mark.
		List<JsonObject> all = AppRun.server().records(IcsServer.ORDERS);
		return all.get(all.size() - 1);
	}

	private static List<JsonElement> list(JsonElement element) {
		List<JsonElement> result = new java.util.ArrayList<JsonElement>();
		// The same JSON key may hold an array of lines or one object; both come back as a list.
		if (element.isJsonArray()) {
			for (JsonElement e : element.getAsJsonArray()) {
				result.add(e);
			}
		} else {
			result.add(element);
		}
		return result;
	}

	private static void assertAmount(String expected, JsonObject order, String key) {
		// compareTo ignores scale, so "0" matches "0.00"; the key is the failure message.
		assertEquals(key, 0, new BigDecimal(expected).compareTo(new BigDecimal(order.get(key).getAsString())));
	}

	/** The order's charge is on the guest's folio on the stand-in. */
	private static void assertOnFolio(String description, String price) throws Exception {
		// The folio holds entries for several guests, so only the current guest's are considered.
		String guest = GuestUserInfo.getInstance().guestUserId;
		JsonObject last = null;
		// The last entry for the guest wins, which is the charge of the order just placed.
		for (JsonElement e : AppRun.server().data().getAsJsonArray("folio")) {
			if (guest.equals(e.getAsJsonObject().get("guest").getAsString())) {
				last = e.getAsJsonObject();
			}
		}
		assertNotNull(last);
		// Checks the description and the price, the subtotal of the order.
		assertEquals(description, last.get("Description").getAsString());
		assertAmount(price, last, "Price");
	}
}
