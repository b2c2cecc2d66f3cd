/*
 * Keeps a cart for one store type: its items, the order date and time, the largest lead time seen,
 * and the delivery choices. Adding an item may first open a date/time or delivery dialog. On some
 * paths the item is appended only inside the dialog's callback. Registered listeners hear of every
 * add, remove and clear. Totals come from the items plus the static StoreIceActivity.STORE_INFO
 * settings. submitOrder turns the cart into XML, with a section that depends on the store type,
 * and posts it to the store's save-order service.
 */
package com.tornelia.icedroidplus.core.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.OptionSet;
import com.tornelia.icedroidplus.core.domain.OptionSetModifier;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.domain.StoreMenuAvailability;
import com.tornelia.icedroidplus.core.domain.StoreMenuTime;
import com.tornelia.icedroidplus.core.enums.DayOfWeek;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.fragments.StoreDateTimeDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreRemoteDeliveryLocationDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreRemoteDeliveryLocationRememberedDialogFragment;
import com.tornelia.icedroidplus.core.fragments.StoreRemoteDeliveryOptionDialogFragment;
import com.tornelia.icedroidplus.core.global.domain.Money;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceXmlResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class IceStoreCartManager {
	public static final String TAG = "IceStoreCartManager";

	private StoreType type;
	private List<StoreItem> items;
	/**
	 * Null means no schedule has been chosen yet. addItemStandard checks for null to decide
	 * whether to prompt, and removeItem and clearCart set it back to null.
	 */
	public DateTime orderDateTime;
	/**
	 * Set from outside; the getMenuTime overloads and getNextMenuAvailability read it, and null or
	 * empty makes them return null.
	 */
	public List<StoreMenuTime> currentMenuTimes;
	public int numPeopleServed = 1;
	/**
	 * Minutes; only ever raised by the add paths, never lowered by removeItem or clearCart, so it
	 * stays at the largest item lead time added.
	 */
	public int leadTime = 0;
	/**
	 * deliveryOption is set only by the single-poolside-option path; deliverLocation is sent as
	 * the Location field in submitOrder.
	 */
	public String deliveryOption = "";
	public String deliverLocation = "";
	private SharedPreferences settings;
	private DateTimeFormatter dateAndTimeFormat;
	private Context context;
	/**
	 * Called in registration order by notifyItemsChanged.
	 */
	private List<OnItemsChangedListener> onItemsChangedListeners = new ArrayList<OnItemsChangedListener>();

	/**
	 * The context is cast to Activity whenever a dialog is shown, so it must be an Activity for
	 * the prompting paths to work.
	 */
	public IceStoreCartManager(Context context, StoreType type) {
		this.context = context;
		this.type = type;
		items = new ArrayList<StoreItem>();
		settings = context.getSharedPreferences(
				context.getString(R.string.general_preferences),
				Context.MODE_PRIVATE);
		// The pattern uses H for a 24-hour clock, or h plus an AM/PM marker otherwise.
		if(GlobalSettings.getInstance().is24Hour()) {
			dateAndTimeFormat = IceCalendarManager.getDateTimeFormatWithLocale("yyyy-MM-dd H:mm");
		} else {
			dateAndTimeFormat = IceCalendarManager.getDateTimeFormatWithLocale("yyyy-MM-dd h:mm a");
		}
	}

	/**
	 * Sums quantities rather than entries; items with quantities 2 and 3 give 5, while
	 * getItems().size() is 2.
	 */
	public int getItemCount() {
		int itemCount = 0;
		for (int i = 0; i < items.size(); i++) {
			itemCount += items.get(i).quantity;
		}
		return itemCount;
	}

	/**
	 * Hands out the backing list itself, so changes made through it reach no listener.
	 */
	public List<StoreItem> getItems() {
		return items;
	}

	/**
	 * Only the first item in an empty cart, when delivery info exists, takes the remote-delivery
	 * flow. The emptiness test reads the static StoreIceActivity.CART, not this instance's own
	 * list.
	 */
	public void addItem(final StoreItem item, final boolean isUpSell) {
		IceLogger.d(TAG, "adding " + item.quantity + " item(s) to the "
				+ type.name() + " store: " + item.name + " lead time: "
				+ item.leadTime + " isUpsell: " + isUpSell);
		if(StoreIceActivity.CART.getItems().size() == 0) {		//if a delivery option has to be picked
			if(StoreIceActivity.STORE_DELIVERY_INFO != null) {
				addItemRemoteDelivery(item);
			} else {
				addItemStandard(item, isUpSell);
			}
		} else {
			addItemStandard(item, isUpSell);
		}
		
	}
	
	/**
	 * Three cases. With no schedule, a spa order is timed and added at once, while any other type
	 * shows a date/time dialog and adds the item only when that dialog's listener fires. With an
	 * existing schedule, the order time may be pushed later and the item is added at once.
	 */
	public void addItemStandard(final StoreItem item, final boolean isUpSell) {
		if (orderDateTime == null) {
			// we need to get the delivery time
			if (type.equals(StoreType.SPA)) {	//spa automatically adds the current time in minutes to order date time plus lead time
				// Example: leadTime 0 and item.leadTime 30 give now+0, then minus 0 plus 30, so
				// now+30, and leadTime becomes 30. With item.leadTime 10 and leadTime 20 the order
				// stays at now+20.
				orderDateTime = IceCalendarManager.getInstance().plusMinutes(leadTime);
				if (item.leadTime > leadTime) {
					orderDateTime = orderDateTime.minusMinutes(leadTime)
												 .plusMinutes(item.leadTime);
					leadTime = item.leadTime;
				}
				items.add(item);
				notifyItemsChanged(item, true, !isUpSell);
			} else {
				Bundle bundle = new Bundle();
				// The dialog gets the larger of the two lead times, although leadTime itself is
				// only raised after a time is picked.
				bundle.putInt("leadTime", item.leadTime > leadTime ? item.leadTime : leadTime);
				switch (type) {
				case DINING:
					// set date and time based on dining menu times
				    StoreMenuTime menuTime = getMenuTime(IceCalendarManager.getInstance());
					if(menuTime != null) {
						bundle.putString("startTime",
								menuTime.startTime);
						bundle.putString("endTime",
								menuTime.endTime);
					}
					break;
				case REQUEST_ITEM:
				case LAUNDRY_VALET:
				case SPA:
				case CUSTOM:
					// The other types use the item's own availability window.
					bundle.putString("startTime",
							item.startTime);
					bundle.putString("endTime",
							item.endTime);
					break;
				default:
					break;
				}
				StoreDateTimeDialogFragment dialog = new StoreDateTimeDialogFragment();
				dialog.setArguments(bundle);
				dialog.setOnDateTimeSelectedListener(new StoreDateTimeDialogFragment.OnDateTimeSelectedListener() {

					@Override
					public void onDateTimeSelected(DateTime dateTime) {
						// This runs after addItemStandard has returned, so the item is not in the
						// list until the user picks a time.
						orderDateTime = dateTime;
						if (item.leadTime > leadTime) {
							leadTime = item.leadTime;
						}
						items.add(item);
						notifyItemsChanged(item, true, !isUpSell);
					}
				});
				dialog.show(((Activity) context).getFragmentManager(), dialog.getTag());
			}
		} else {
			// Example: leadTime 15, order at now+20, item.leadTime 45. Since now+20 is before
			// now+45, the order moves to now+20-15+45, which is now+50.
			if (item.leadTime > leadTime) {
				if(orderDateTime.isBefore(IceCalendarManager.getInstance().plusMinutes(item.leadTime))) {
					orderDateTime = orderDateTime.minusMinutes(leadTime).plusMinutes(item.leadTime);
				}
				// The possibly shifted time is checked against that day's menu window. If it falls
				// outside, the order moves to the menu start time on the next day. The year and
				// day of year are copied onto the parsed time before one day is added.
				StoreMenuTime menuTimes = getMenuTime(orderDateTime);
				if(menuTimes != null) {
					if (!checkMenuTimeValid(orderDateTime, menuTimes)) {
						DateTime temp = IceCalendarManager.getDateTimeFormat("h:m a")
								.parseDateTime(menuTimes.startTime);
						temp = temp.withYear(orderDateTime.getYear());
						temp = temp.withDayOfYear(orderDateTime.getDayOfYear()).plusDays(1);
						orderDateTime = temp;
					}
				}
				// Raised even when the order time was already late enough not to move.
				leadTime = item.leadTime;
			}
			items.add(item);
			notifyItemsChanged(item, true, !isUpSell);
		}
	}

	/**
	 * Branches on the number of delivery options. With more than one, the item is timed, added and
	 * then the option dialog is shown. With exactly one poolside option, the item is added and a
	 * location dialog is shown. Every other case falls back to addItemStandard with no upsell
	 * prompt.
	 */
	private void addItemRemoteDelivery(final StoreItem item) {
		if (StoreIceActivity.STORE_DELIVERY_INFO.deliverySelection.options.size() > 1) {
				orderDateTime = IceCalendarManager.getInstance()
						.plusMinutes(leadTime);
				int minute = orderDateTime.getMinuteOfHour();
				// Rounds up to the next 5-minute mark: minute 12 gives (10+5)-12 = 3, so :15. An
				// exact multiple moves a full step, so minute 15 gives 5 and lands on :20.
				int minutesToAdd = (((minute / 5) * 5) + 5) - minute;
				orderDateTime = orderDateTime.plusMinutes(minutesToAdd);
				// The lead-time adjustment comes after rounding, so a difference that is not a
				// multiple of 5 leaves the time off the 5-minute grid.
				if (item.leadTime > leadTime) {
					orderDateTime = orderDateTime.minusMinutes(leadTime)
												 .plusMinutes(item.leadTime);
					leadTime = item.leadTime;
				}
				items.add(item);
				// showPrompt is false here whatever isUpSell was passed to addItem.
				notifyItemsChanged(item, true, false);

				StoreRemoteDeliveryOptionDialogFragment dialog = new StoreRemoteDeliveryOptionDialogFragment();
				dialog.show(((Activity) context).getFragmentManager(), dialog.getTag());
				IceLogger.d(TAG, "After launching choice fragment");
		} else if(StoreIceActivity.STORE_DELIVERY_INFO.deliverySelection.options.size() == 1){
			final String poolside = "poolside";
			// The option id is compared to poolside ignoring case.
			if(StoreIceActivity.STORE_DELIVERY_INFO.deliverySelection.options.get(0).id.equalsIgnoreCase(poolside)) {	
				orderDateTime = IceCalendarManager.getInstance().plusMinutes(leadTime);
				if (item.leadTime > leadTime) {
					orderDateTime = orderDateTime.minusMinutes(leadTime)
												 .plusMinutes(item.leadTime);
					leadTime = item.leadTime;
				}
				items.add(item);
				notifyItemsChanged(item, true, false);
				// Written on the static CART, not necessarily this instance.
				StoreIceActivity.CART.deliveryOption = StoreIceActivity.STORE_DELIVERY_INFO.deliverySelection.options.get(0).id;
				
				// A remembered location is offered only when one is cached and its cached
				// expiration parses to a future time. Thanks to the short-circuit, the expiration
				// is parsed only when a location exists.
				if(!Utility.isStringNullOrEmpty(IceCache.get(context, "deliveryLocation", "")) && 
						DateTime.parse(IceCache.get(context, "deliveryExpiration", "")).isAfterNow()){
					StoreRemoteDeliveryLocationRememberedDialogFragment dialog = new StoreRemoteDeliveryLocationRememberedDialogFragment();
					dialog.show(((Activity) context).getFragmentManager(), dialog.getTag());
				} else {
					StoreRemoteDeliveryLocationDialogFragment dialog = new StoreRemoteDeliveryLocationDialogFragment();
					dialog.show(((Activity) context).getFragmentManager(), dialog.getTag());
				}
			} else {
				// A single option other than poolside gets the standard date/time flow.
				addItemStandard(item, false);
			}
		} else {//if there are no delivery options, don't prompt for more info
			addItemStandard(item, false);
		}
	}

	/**
	 * List.remove drops the first element equal to item. The order time is cleared only when the
	 * cart becomes empty, and leadTime is kept.
	 */
	public void removeItem(final StoreItem item) {
		IceLogger.d(TAG, "removing item from the " + type.name() + " store: " + item.name);
		items.remove(item);
		if (items.size() == 0) {
			orderDateTime = null;
		}
		notifyItemsChanged(item, false, false);
	}

	/**
	 * Resets numPeopleServed and orderDateTime but leaves leadTime, deliveryOption and
	 * deliverLocation as they were. Listeners receive a null item.
	 */
	public void clearCart() {
		items.clear();
		numPeopleServed = 1;
		orderDateTime = null;
		notifyItemsChanged(null, false, false);
	}

	/**
	 * Uses orderDateTime's weekday, or IceCalendarManager.getInstance() when none is set. An entry
	 * naming that weekday is returned at once. Otherwise the last DAILY entry seen is returned, or
	 * null. With [DAILY, an entry for that weekday], the weekday entry wins.
	 */
	public StoreMenuTime getMenuTime() {
		if (currentMenuTimes != null && currentMenuTimes.size() > 0) {
			StoreMenuTime menuTime = null;
			DateTime dateTime = IceCalendarManager.getInstance();
			if(orderDateTime != null) {
				dateTime = orderDateTime;
			}
			// Joda's getDayOfWeek runs from 1 for Monday to 7 for Sunday.
			DayOfWeek today = DayOfWeek.fromValue(dateTime.getDayOfWeek());
			for (StoreMenuTime menuTimeInfo : currentMenuTimes) {
				if (menuTimeInfo.period.equals("DAILY")) {
					menuTime = menuTimeInfo;
				}
				if (today.getName().equals(menuTimeInfo.period)) {
					return menuTimeInfo;
				}
			}
			return menuTime;
		} else {
			return null;
		}
	}
	
	/**
	 * Same selection as getMenuTime(), applied to the given list instead of currentMenuTimes.
	 */
	public StoreMenuTime getMenuTime(List<StoreMenuTime> menuTimes) {
		if (menuTimes != null && menuTimes.size() > 0) {
			StoreMenuTime menuTime = null;
			DateTime dateTime = IceCalendarManager.getInstance();
			if(orderDateTime != null) {
				dateTime = orderDateTime;
			}
			DayOfWeek today = DayOfWeek.fromValue(dateTime.getDayOfWeek());
			for (StoreMenuTime menuTimeInfo : menuTimes) {
				if (menuTimeInfo.period.equals("DAILY")) {
					menuTime = menuTimeInfo;
				}
				if (today.getName().equals(menuTimeInfo.period)) {
					return menuTimeInfo;
				}
			}
			return menuTime;
		} else {
			return null;
		}
	}
	
	/**
	 * Same selection on currentMenuTimes, but the weekday comes from date, which must be non-null.
	 */
	public StoreMenuTime getMenuTime(DateTime date) {
		if (currentMenuTimes != null && currentMenuTimes.size() > 0) {
			StoreMenuTime menuTime = null;
			DayOfWeek today = DayOfWeek.fromValue(date.getDayOfWeek());
			for (StoreMenuTime menuTimeInfo : currentMenuTimes) {
				if (menuTimeInfo.period.equals("DAILY")) {
					menuTime = menuTimeInfo;
				}
				if (today.getName().equals(menuTimeInfo.period)) {
					return menuTimeInfo;
				}
			}
			return menuTime;
		} else {
			return null;
		}
	}

	/**
	 * Walks forward at most 7 days from date. It returns the first day with a DAILY entry or an
	 * entry naming that weekday, so a DAILY entry always matches the starting day. Only the day
	 * advances; the time of day of the argument is kept. Returns null when nothing matches or no
	 * menu times are set.
	 */
	public StoreMenuAvailability getNextMenuAvailability(DateTime date) {
		StoreMenuAvailability menuTime = null;
		if (currentMenuTimes != null && currentMenuTimes.size() > 0) {
			for (int i = 0; i < 7; i++) {
				DayOfWeek today = DayOfWeek.fromValue(date.getDayOfWeek());
				for (StoreMenuTime menuTimeInfo : currentMenuTimes) {
					if (menuTimeInfo.period.equals("DAILY")
							|| today.getName().equals(menuTimeInfo.period)) {
						return new StoreMenuAvailability(menuTimeInfo, date);
					}
				}
				date = date.plusDays(1);
			}
		} 
		return menuTime;
	}

	/**
	 * Only dining orders with a time set are checked; everything else counts as valid.
	 */
	public boolean checkMenuTimesValid(List<StoreMenuTime> storeMenuTimes) {
		if (orderDateTime != null && type.equals(StoreType.DINING)) {
			DayOfWeek orderDay = DayOfWeek.fromValue(orderDateTime
					.getDayOfWeek());
			boolean valid = false;
			// A valid DAILY entry ends the loop as true, and an invalid one lets the search
			// continue. The first entry naming the order's weekday decides and stops the loop.
			// When nothing matches, the result is false. List order matters: a weekday entry ahead
			// of a DAILY one decides alone.
			for (StoreMenuTime menuTime : storeMenuTimes) {
				if (menuTime.period.equals("DAILY")) {
					valid = checkMenuTimeValid(menuTime);
					if (valid) {
						break;
					}
				}
				if (orderDay.getName().equals(menuTime.period)) {
					valid = checkMenuTimeValid(menuTime);
					break;
				}
			}
			return valid;
		} else {
			return true;
		}
	}

	public boolean checkMenuTimeValid(StoreMenuTime menuTime) {
		return checkMenuTimeValid(null, menuTime);
	}
	
	/**
	 * A null dateTime means orderDateTime, so at least one of the two must be set. The window
	 * includes both its start and its end. An end earlier than its start can only match at the
	 * exact start or end.
	 */
	public boolean checkMenuTimeValid(DateTime dateTime, StoreMenuTime menuTime) {
		boolean valid = true;
		if(dateTime == null) {
			dateTime = orderDateTime;
		}
		int dayOfYear = dateTime.getDayOfYear();
		
		// the parsed times carry a non-leap default year, so map leap-year days onto it before setting the year
		if(dateTime.year().isLeap() && dayOfYear >= 60) {
			// Example: in a leap year, March 1 is day 61; it becomes day 60, which is March 1 in a
			// non-leap year, and withYear then keeps that month and day.
			dayOfYear--;
		}
		DateTime startDate = IceCalendarManager
				.getDateTimeFormat("h:m a").parseDateTime(menuTime.startTime)
				.withDayOfYear(dayOfYear)
				.withYear(dateTime.getYear());
		IceLogger.d(TAG, "start date: " + IceCalendarManager.printDateTime(startDate));
		DateTime endDate = IceCalendarManager
				.getDateTimeFormat("h:m a").parseDateTime(menuTime.endTime)
				.withDayOfYear(dayOfYear)
				.withYear(dateTime.getYear());
		IceLogger.d(TAG, "end date: " + IceCalendarManager.printDateTime(endDate));
		if (dateTime.isEqual(startDate)
				|| (dateTime.isAfter(startDate) && dateTime.isBefore(endDate)) || dateTime.isEqual(endDate)) {
			valid = true;
		} else {
			valid = false;
		}
		return valid;
	}

	/**
	 * Pushes the order forward to now plus leadTime once that point has passed it, and never moves
	 * it earlier. Example: leadTime 30 and an order at now+10 become now+30. Does nothing when no
	 * order time is set.
	 */
	public void updateOrderDateTime() {
		if (orderDateTime != null) {
			DateTime nowDateTime = IceCalendarManager.getInstance();
			nowDateTime = nowDateTime.plusMinutes(leadTime);
			if (nowDateTime.isAfter(orderDateTime)) {
				orderDateTime = nowDateTime;
			}
		}
	}

	/**
	 * Subtotal plus gratuity, tax and service fee, each recomputed from the items; every add
	 * result is stored back into value.value.
	 */
	public Money getCartTotal() {
		Money value = new Money();
		for (StoreItem item : items) {
			value.value = value.add(item.getItemTotalPrice());
		}
		value.value = value.add(getCartGratuity());
		value.value = value.add(getCartTax());
		value.value = value.add(getCartServiceFee());
		return value;
	}
	
	public Money getCartSubtotal() {
		Money value = new Money();
		for (StoreItem item : items) {
			value.value = value.add(item.getItemTotalPrice());
		}
		return value;
	}
	
	/**
	 * Item taxes, plus gratuity and service fee each multiplied by STORE_INFO.tax when the store
	 * flags them as taxable.
	 */
	public Money getCartTax() {
		Money value = new Money();
		for (StoreItem item : items) {
			value.value = value.add(item.getItemTotalTax());
		}
		
		if(StoreIceActivity.STORE_INFO.gratuityTaxable) {
			value.value = value.add(this.getCartGratuity().multiply(StoreIceActivity.STORE_INFO.tax));
		}
		if(StoreIceActivity.STORE_INFO.serviceFeeTaxable) {
			value.value = value.add(this.getCartServiceFee().multiply(StoreIceActivity.STORE_INFO.tax));
		}
		return value;
	}
	
	/**
	 * With the % sign, the subtotal is multiplied by STORE_INFO.gratuity; if that value were 0.18
	 * and the subtotal 50, the result would be 9. Any other sign uses the configured amount as a
	 * flat gratuity.
	 */
	public Money getCartGratuity() {
		Money gratuity = new Money();
		if (StoreIceActivity.STORE_INFO.gratuitySign.equals("%")) {
			for (StoreItem item : items) {
				gratuity.value = gratuity.add(item.getItemTotalPrice());
			}
			gratuity.value = gratuity.multiply(StoreIceActivity.STORE_INFO.gratuity);
		} else {
			gratuity.value = StoreIceActivity.STORE_INFO.gratuity.value;
		}
		return gratuity;
	}
	
	/**
	 * Same split as gratuity: % multiplies the subtotal, anything else adds the flat fee to zero.
	 */
	public Money getCartServiceFee() {
		Money serviceFee = new Money();
		if (StoreIceActivity.STORE_INFO.serviceFeeSign.equals("%")) {
			serviceFee.value = StoreIceActivity.STORE_INFO.serviceFee.multiply(this.getCartSubtotal());
		} else {
			serviceFee.value = serviceFee.add(StoreIceActivity.STORE_INFO.serviceFee);
		}
		return serviceFee;
	}

	/**
	 * Listeners run synchronously on the caller's thread. Adding or removing a listener from
	 * inside a callback would modify the ArrayList during the for-each loop and throw
	 * ConcurrentModificationException.
	 */
	public void notifyItemsChanged(StoreItem item, boolean toast,
			boolean showPrompt) {
		for (OnItemsChangedListener listener : onItemsChangedListeners) {
			listener.onItemsChanged(item, toast, showPrompt);
		}

	}

	/**
	 * Uses the stored guest name and room, with empty SMS and phone values.
	 */
	public boolean submitOrder() {
		return submitOrder(GuestUserInfo.getInstance().guestName, GuestUserInfo.getInstance().roomNo, "", "", "");
	}
	
	/**
	 * First writes the guest, SMS, language and total fields common to all types. Then comes the
	 * list section for this store type, and last the order time. The whole document is posted to
	 * icsUrl plus the type's save-order path, and the service's result is returned.
	 */
	public boolean submitOrder(String userName, String roomNumber, String smsNumber,
			String smsProvider, String guestPhone) {
		// Prints RequestDateTime in UTC whatever the device zone.
		DateTimeFormatter format = IceCalendarManager.getDateTimeFormat(
				"E MMM d H:mm:ss yyyy z").withZoneUTC();
		XMLBuilder xmlBuilder = new XMLBuilder();
		xmlBuilder.addField("GuestId", GuestUserInfo.getInstance().guestUserId);
		xmlBuilder.addField("GuestName", userName);
		xmlBuilder.addField("RoomNumber", roomNumber);
		xmlBuilder.addField("Location", StoreIceActivity.CART.deliverLocation);
		// Sends 1 only when an SMS number was given.
		xmlBuilder.addField("IfSmsRequest", Utility.isStringNullOrEmpty(smsNumber) ? "0"
						: "1");
		xmlBuilder.addField("SmsPhone", smsNumber);
		xmlBuilder.addField("SmsProvider", smsProvider);
		xmlBuilder.addField("IfPreRequest", "");
		xmlBuilder.addField("LanguageId", PropertyLanguage.getInstance()
				.getLanguageId(context));
		xmlBuilder.addField("SubTotal", this.getCartSubtotal().toExactString());
		xmlBuilder.addField("Gratuity", this.getCartGratuity().toExactString());
		xmlBuilder.addField("DeliveryFee", this.getCartServiceFee().toExactString());
		xmlBuilder.addField("Tax", this.getCartTax().toExactString());
		xmlBuilder.addField("TotalPrice", this.getCartTotal().toExactString());
		switch (type) {
		// Dining sends price, tax, menu ids and the full nested modifier tree built by
		// buildOptionSetXML, with the upgrade fields left empty.
		case DINING:
			xmlBuilder.addField("NumPeople", Integer.toString(numPeopleServed));
			xmlBuilder.openNestedField("diningList");
			for (StoreItem item : items) {
				xmlBuilder.openNestedField("selectedItemData");
				xmlBuilder.addField("ItemId", item.id);
				xmlBuilder.addField("ItemName", item.name);
				xmlBuilder.addField("ItemNum", Integer.toString(item.quantity));
				xmlBuilder.addField("Price", item.price.toExactString());
				xmlBuilder.addField("Tax", item.taxes.toExactString());
				xmlBuilder.addField("subMenuId", item.subMenuId);
				xmlBuilder.addField("topMenuId", item.topMenuId);
				xmlBuilder.addField("instruction", item.specialInstructions);
				xmlBuilder.addField("Upsell", item.upsell ? "true" : "false");
				xmlBuilder.addField("selectedUpgradeId", "");
				xmlBuilder.addField("selectedUpgradeName", "");
				xmlBuilder.addField("selectedUpgradePrice", "");
				buildOptionSetXML(item.optionSets, xmlBuilder);
				xmlBuilder.closeNestedField("selectedItemData");
			}
			xmlBuilder.closeNestedField("diningList");
			break;
		case REQUEST_ITEM:
			xmlBuilder.openNestedField("reqItemList");
			for (StoreItem item : items) {
				xmlBuilder.openNestedField("selectedItemData");
				xmlBuilder.addField("ItemId", item.id);
				xmlBuilder.addField("ItemNum", Integer.toString(item.quantity));
				xmlBuilder.addField("instruction", item.specialInstructions);
				xmlBuilder.closeNestedField("selectedItemData");
			}
			xmlBuilder.closeNestedField("reqItemList");
			break;
		case LAUNDRY_VALET:
			xmlBuilder.openNestedField("laundryList");
			for (StoreItem item : items) {
				xmlBuilder.openNestedField("selectedItemData");
				xmlBuilder.addField("ItemId", item.id);
				xmlBuilder.addField("ItemNum", Integer.toString(item.quantity));
				xmlBuilder.addField("instruction", item.specialInstructions);
				xmlBuilder.addField("selectedUpgradeId", item.getSelectedUpgradeId());
				xmlBuilder.openNestedField("OptionSetList");
				// Laundry, spa and custom send at most one modifier per option set, because the
				// break leaves the inner loop after the first selected one.
				for(OptionSet option : item.optionSets) {
					for(OptionSetModifier modifier : option.modifiers) {
						if(modifier.selected) {
							xmlBuilder.openNestedField("selectedOptionData");
							xmlBuilder.addField("selectedOption", option.name);
							xmlBuilder.addField("selectedContent", modifier.name);
							xmlBuilder.addField("selectedOptionPrice", modifier.price.toExactString());
							xmlBuilder.closeNestedField("selectedOptionData");
							break;
						}
					}
				}
				xmlBuilder.closeNestedField("OptionSetList");
				xmlBuilder.closeNestedField("selectedItemData");
			}
			xmlBuilder.closeNestedField("laundryList");
			break;
		case SPA:
			// Spa adds the integration flag and guest phone, and each item's own itemDateTime
			// split into date and time text.
			xmlBuilder.addField("Integrate",
					StoreIceActivity.STORE_INFO.integrated ? "1" : "0");
			xmlBuilder.addField("GuestPhone", guestPhone);
			xmlBuilder.openNestedField("spaList");
			for (StoreItem item : items) {
				xmlBuilder.openNestedField("selectedItemData");
				xmlBuilder.addField("ItemId", item.id);
				xmlBuilder.addField("ItemNum", Integer.toString(item.quantity));
				xmlBuilder.addField("instruction", item.specialInstructions);
				xmlBuilder.addField("spaDate", IceCalendarManager.printDateTime(
						item.itemDateTime, "MMM dd, yyyy"));
				xmlBuilder.addField("spaTime",
						IceCalendarManager.printDateTime(item.itemDateTime,
								"h:m a"));
				xmlBuilder.addField("subMenuId", item.subMenuId);
				xmlBuilder.addField("topMenuId", item.topMenuId);
				xmlBuilder.addField("ReservationId", item.reservationId);
				xmlBuilder.addField("selectedUpgradeId", item.getSelectedUpgradeId());
				xmlBuilder.openNestedField("OptionSetList");
				for(OptionSet option : item.optionSets) {
					for(OptionSetModifier modifier : option.modifiers) {
						if(modifier.selected) {
							xmlBuilder.openNestedField("selectedOptionData");
							xmlBuilder.addField("selectedOption", option.name);
							xmlBuilder.addField("selectedContent", modifier.name);
							xmlBuilder.addField("selectedOptionPrice", modifier.price.toExactString());
							xmlBuilder.closeNestedField("selectedOptionData");
							break;
						}
					}
				}
				xmlBuilder.closeNestedField("OptionSetList");
				xmlBuilder.closeNestedField("selectedItemData");
			}
			xmlBuilder.closeNestedField("spaList");
			break;
		case CUSTOM:
			// Custom orders carry the static menu id chosen in StoreIceActivity.
			xmlBuilder.addField("MainMenuId", StoreIceActivity.CUSTOM_STORE_MENU_ID);
			xmlBuilder.openNestedField("StoreList");
			for (StoreItem item : items) {
				xmlBuilder.openNestedField("selectedItemData");
				xmlBuilder.addField("ItemId", item.id);
				xmlBuilder.addField("ItemNum", Integer.toString(item.quantity));
				xmlBuilder.addField("instruction", item.specialInstructions);
				xmlBuilder.addField("selectedUpgradeId", item.getSelectedUpgradeId());
				xmlBuilder.openNestedField("OptionSetList");
				for(OptionSet option : item.optionSets) {
					for(OptionSetModifier modifier : option.modifiers) {
						if(modifier.selected) {
							xmlBuilder.openNestedField("selectedOptionData");
							xmlBuilder.addField("selectedOption", option.name);
							xmlBuilder.addField("selectedContent", modifier.name);
							xmlBuilder.addField("selectedOptionPrice", modifier.price.toExactString());
							xmlBuilder.closeNestedField("selectedOptionData");
							break;
						}
					}
				}
				xmlBuilder.closeNestedField("OptionSetList");
				xmlBuilder.closeNestedField("selectedItemData");
			}
			xmlBuilder.closeNestedField("StoreList");
			break;
		}
		// Any store type outside the five cases reaches this point with only the common fields.
		xmlBuilder.addField("RequestDateTime", format.print(orderDateTime));
		
		ServiceXmlResponse response = Utility.makeCallXML(GlobalSettings.getInstance().icsUrl
				+ type.getStoreSaveOrder(), xmlBuilder.toString());

		return response.mXmlResponse.getResult();
	}
	
	/**
	 * Emits a ModifierList even when nothing is selected. A ModifierGroup is opened only on its
	 * set's first selected modifier, so sets with no selection produce nothing. Each selected
	 * modifier recurses into its own option sets, nesting another ModifierList inside its
	 * ModifierInfo.
	 */
	private void buildOptionSetXML(List<OptionSet> options, XMLBuilder xmlBuilder) {
		xmlBuilder.openNestedField("ModifierList");
		for(OptionSet option : options) {
			boolean open = false;
			for(OptionSetModifier mod : option.modifiers) {
				if(mod.selected) {
					if(open == false) {
						xmlBuilder.openNestedField("ModifierGroup");
						xmlBuilder.addField("ModGrpId", option.id);
						xmlBuilder.addField("Title", option.name);
						xmlBuilder.openNestedField("Modifiers");
						open = true;
					}
					xmlBuilder.openNestedField("ModifierInfo");
					xmlBuilder.addField("ItemId", mod.id);
					xmlBuilder.addField("ItemName", mod.name);
					xmlBuilder.addField("Price", mod.price.toExactString());
					xmlBuilder.addField("Tax", mod.tax.toExactString());
					buildOptionSetXML(mod.modifierOptionSets, xmlBuilder);
					xmlBuilder.closeNestedField("ModifierInfo");
				}
			}
			// Closes only what was opened, keeping open and close tags paired.
			if(open) {
				xmlBuilder.closeNestedField("Modifiers");
				xmlBuilder.closeNestedField("ModifierGroup");
			}
		}
		xmlBuilder.closeNestedField("ModifierList");
	}

	/**
	 * Duplicates are allowed, and such a listener is called once per registration.
	 */
	public void addOnItemsChangedListeners(OnItemsChangedListener l) {
		onItemsChangedListeners.add(l);
	}

	/**
	 * Removes a single registration of l.
	 */
	public void removeOnItemsChangedListeners(OnItemsChangedListener l) {
		onItemsChangedListeners.remove(l);
	}

	/**
	 * item is null after clearCart. toast is true only for additions, and showPrompt is true only
	 * for standard additions that are not upsells.
	 */
	public interface OnItemsChangedListener {
		public void onItemsChanged(StoreItem item, boolean toast,
				boolean showPrompt);
	}
}
