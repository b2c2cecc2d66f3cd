/*
 * Shows a dialog in which a guest sets up one store item and then either adds it to the shared
 * cart or reports an edit back to a listener. The guest can set quantity, special instructions,
 * option sets and upgrades, and for spa stores a date, a time, a therapist gender and, in
 * integrated spas, a reservation name and email. onCreate reads the arguments that choose add or
 * edit mode. loadFragment binds the views and starts a background task that fetches option sets
 * when the item has none and downloads the large image; loadDynamicViews then lays out option,
 * gender and upgrade fields in rows. The add button runs valid(), which records scroll targets for
 * bad fields and uses validDateTime for the spa time window. Integrated spas then post an
 * availability check that either confirms a reservation or opens a list of other times; the
 * pickers and the add path share selectedDateTime, selectedOption and the item's selection flags.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.tornelia.android.widget.ActiveLinearLayout;
import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.DatePicker;
import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.android.widget.IceScrollView;
import com.tornelia.android.widget.OptionsPicker;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.android.widget.TimePicker;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.adapters.OptionsListAdapter;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.OptionSet;
import com.tornelia.icedroidplus.core.domain.OptionSetModifier;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.domain.StoreItemAvailability;
import com.tornelia.icedroidplus.core.domain.StoreItemUpgrade;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceHtmlRenderer;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.global.utility.IceValidator;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceTimeoutManager;
import com.tornelia.icedroidplus.core.utility.listeners.SimpleTextWatcher;

import java.math.BigDecimal;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

/**
 * The view, context, mTheme, iceScrollView and baseImage members used throughout are inherited
 * from BaseIceDialogFragment, since this class does not declare them.
 */
public class StoreItemDetailDialogFragment extends BaseIceDialogFragment {
	
	public static final String TAG = "StoreItemDetailDialogFragment";

	/**
	 * Set from the "edit" argument. When true, storeItem is the parcelled item itself, the add
	 * button overwrites its fields in place and notifies onStoreItemUpdatedListener instead of
	 * adding to the cart.
	 */
	private boolean editMode;
	
	/**
	 * Passed unchanged to CART.addItem in both add paths; it has no other effect here.
	 */
	private boolean isUpSell;
	
	/**
	 * In add mode this holds the result of clone() on the parcelled item; in edit mode it holds
	 * the parcelled item. Both the background loader and the UI handlers read and write its
	 * fields.
	 */
	private StoreItem storeItem;
	/**
	 * Shown only on phones, in the title view that loadFragment fills.
	 */
	private String title;
	
	private ImageButton close;
	
	private ImageView image;
	private RelativeLayout imageContainer;
	private LinearLayout errorLayout;
	private TextViewPlus errorLabel;
	
	private ButtonPlus add;
	
	private TextViewPlus name;
	private TextViewPlus description;
	private TextViewPlus price;
	private TextViewPlus quantityHeader;
	private TextViewPlus quantity;
	private TextViewPlus specialInstructionsHeader;
	private EditTextPlus specialInstructions;
	
	private ActiveLinearLayout plusQuantity;
	private ActiveLinearLayout minusQuantity;
	
	private LinearLayout nutritionInfo;
	private TextViewPlus calories;
	private TextViewPlus fat;
	private TextViewPlus carbs;
	
	private LinearLayout dateTimeFields;
	private TextViewPlus dateHeader;
	private TextViewPlus dateError;
	private TextViewPlus date;
	private TextViewPlus timeHeader;
	private TextViewPlus timeError;
	private TextViewPlus time;
	
	private TextViewPlus reservationNameHeader;
	private EditTextPlus reservationName;
	private TextViewPlus reservationNameError;
	private TextViewPlus reservationEmailHeader;
	private EditTextPlus reservationEmail;
	private TextViewPlus reservationEmailError;
	
	/**
	 * Written by the background task and read in its onPostExecute; it stays null when the
	 * download or decode fails, which hides the image container.
	 */
	private Bitmap bitmap;
	
	private ProgressBar progress;
	/**
	 * Hidden together with showing progress while the initial load runs and again during the
	 * availability request, then shown again when each finishes.
	 */
	private View content;
	
	private String selectedUpgrade;
	/**
	 * Gender code "M", "F" or "N", set only by the gender picker. It stays null until the guest
	 * picks one, and the integrated spa request then sends "N".
	 */
	private String selectedOption;
	
	/**
	 * Called only in edit mode, after the edited item has been written back (for integrated spas,
	 * only after a reservation id came back).
	 */
	private OnStoreItemUpdatedListener onStoreItemUpdatedListener;
	
	/**
	 * Saved in onCreateView. The date and time popups and the gender and upgrade field builders
	 * inflate through it, so onCreateView must run before any of them.
	 */
	private LayoutInflater inflater;
	
	private final SimpleDateFormat dateFormat = IceCalendarManager.getSimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat timeFormat;
	/**
	 * The chosen appointment instant. For spa stores it is first set by
	 * calculateFirstAvailableDateTime, then replaced by the date picker, the time picker and the
	 * availability dialog. The add handler copies it into storeItem.itemDateTime.
	 */
	private DateTime selectedDateTime;
	/**
	 * The three popup references are kept in fields so their nested listeners can dismiss them.
	 * Each open replaces the reference, so only the most recently opened popup of each kind is
	 * reachable.
	 */
	private PopupWindow datePickerPw;
	private PopupWindow timePickerPw;
	private PopupWindow optionsPw;
	/**
	 * Set by calculateFirstAvailableDateTime when today's window has already closed. validDateTime
	 * then measures from the opening time instead of now plus lead time.
	 */
	private boolean validateAgainstTomorrow = false;
	
	/**
	 * Prints SelectDateTime for the availability request in UTC, as weekday, month, day, 24-hour
	 * time, year and zone.
	 */
	final DateTimeFormatter format = IceCalendarManager.getDateTimeFormat("E MMM d H:mm:ss yyyy z").withZoneUTC();
	
	/**
	 * Vertical offsets of fields that failed validation, rebuilt on each valid() call.
	 * scrollToRequired sorts them and scrolls to the smallest, which is the topmost error.
	 */
	private ArrayList<Integer> scrollablePositions = new ArrayList<Integer>();
	
	public interface OnStoreItemUpdatedListener {
		void onItemUpdated();
	}
	
	/**
	 * Opens a centred date popup whose size comes from integer resources read as dp. Choosing a
	 * date closes it and checks the current time against the window again.
	 */
	private View.OnClickListener dateFieldClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			final View view = inflater.inflate(R.layout.date_picker_popup_layout, null, false);
			
			int intendedPopupWidthTablet = getActivity().getResources().getInteger(R.integer.date_picker_popup_width);
			int intendedPopupHeightTablet = getActivity().getResources().getInteger(R.integer.date_picker_popup_height);
			
			// applyDimension turns the dp value into pixels for this screen; for example, 300 dp
			// at density 2.0 gives 600 px.
			int datePickerPopupWidthTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupWidthTablet, getActivity().getResources().getDisplayMetrics());
			int datePickerPopupHeightTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupHeightTablet, getActivity().getResources().getDisplayMetrics());
			
			// The last argument makes the popup focusable, so it takes key and touch focus from
			// the dialog while open.
			PopupWindow pw = new PopupWindow(view, datePickerPopupWidthTablet, datePickerPopupHeightTablet, true);
			datePickerPw = pw;
			final DatePicker datePicker = (DatePicker)view.findViewById(R.id.datePickerPopupLayout_datePicker);
			datePicker.setContext(getActivity());
			// The picker is preset to selectedDateTime only when the date field already shows
			// text; otherwise it keeps its own default.
			if (date.getText().toString().length() != 0) {
				datePicker.setDate(selectedDateTime);
			}
			// Tapping the picker's outside area closes the popup without changing the date.
			datePicker.outsideArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					datePickerPw.dismiss();
				}
			});
			
			datePickerPw.setClippingEnabled(false);
			datePickerPw.setBackgroundDrawable(new BitmapDrawable());
			datePickerPw.showAtLocation(StoreItemDetailDialogFragment.this.view, Gravity.CENTER, 0, 0);

			// Any dismissal, whether by selection, outside tap or otherwise, clears the date
			// error.
			datePickerPw.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					dateError.setVisibility(View.GONE);
				}
			});
			
			dateError.setVisibility(View.GONE);
			// The picked date replaces selectedDateTime whole, and the popup closes before
			// validation. validDateTime(…, true) may then show the time error, because the time of
			// the new value is checked against the window.
			datePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged() {
					selectedDateTime = datePicker.selectedDate;
					date.setText(IceCalendarManager.printDateWithLocale(selectedDateTime));
					datePickerPw.dismiss();
					validDateTime(selectedDateTime, true);
				}
			});
		}
	};
	
	/**
	 * Opens a centred time popup bounded by the item's opening hours on the selected day. The
	 * picked time is accepted only when validDateTime passes.
	 */
	private View.OnClickListener timeClickFieldListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			final View view = inflater.inflate(R.layout.time_picker_popup_layout, null, false);
			
			int intendedPopupWidthTablet = getActivity().getResources().getInteger(R.integer.time_picker_popup_width);
			int intendedPopupHeightTablet = getActivity().getResources().getInteger(R.integer.time_picker_popup_height);
			
			int timePickerPopupWidthTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupWidthTablet, getActivity().getResources().getDisplayMetrics());
			int timePickerPopupHeightTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupHeightTablet, getActivity().getResources().getDisplayMetrics());
			
			PopupWindow pw = new PopupWindow(view, timePickerPopupWidthTablet, timePickerPopupHeightTablet, true);
			timePickerPw = pw;
			final TimePicker timePicker = (TimePicker)view.findViewById(R.id.timePickerPopupLayout_timePicker);
			timePicker.setContext(getActivity());
			
			// With a selected instant the picker starts there. Without one it starts at now plus
			// storeItem.leadTime minutes. In both cases the picker receives the same lead time.
			if (selectedDateTime != null) {
				timePicker.setTime(selectedDateTime);
				timePicker.leadTime = storeItem.leadTime;
			}
			else {
				DateTime nowDateTime = IceCalendarManager.getInstance().plusMinutes(storeItem.leadTime);
				timePicker.leadTime = storeItem.leadTime;
				timePicker.setTime(nowDateTime);
			}
			timePicker.outsideArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					timePickerPw.dismiss();
				}
			});
			
			// startTime and endTime are "h:mm a" strings; for example, "9:00 AM" parses to hour 9,
			// minute 0. Only the hour and minute are copied onto the current instant, and day of
			// year and month are then taken from selectedDateTime, so this step needs
			// selectedDateTime to be non-null.
			DateTime tempStart = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(storeItem.startTime);
			DateTime startDateTime = IceCalendarManager.getInstance();
			startDateTime = startDateTime.withHourOfDay(tempStart.getHourOfDay());
			startDateTime = startDateTime.withMinuteOfHour(tempStart.getMinuteOfHour());
			// withDayOfYear already moves the date within the current instant's year; the
			// following withMonthOfYear sets the month again from the same source, and the year
			// stays that of the current instant.
			startDateTime = startDateTime.withDayOfYear(selectedDateTime.getDayOfYear());
			startDateTime = startDateTime.withMonthOfYear(selectedDateTime.getMonthOfYear());
			
			DateTime tempEnd = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(storeItem.endTime);
			DateTime endDateTime = IceCalendarManager.getInstance();
			endDateTime = endDateTime.withHourOfDay(tempEnd.getHourOfDay());
			endDateTime = endDateTime.withMinuteOfHour(tempEnd.getMinuteOfHour());
			endDateTime = endDateTime.withDayOfYear(selectedDateTime.getDayOfYear());
			endDateTime = endDateTime.withMonthOfYear(selectedDateTime.getMonthOfYear());
			
			// These bounds, together with leadTime, are what setTimeRestrictions applies, so they
			// must be assigned before that call.
			timePicker.restrictedStartTime = startDateTime;
			timePicker.restrictedEndTime = endDateTime;
			
			timePicker.setTimeRestrictions();
			
			// validDateTime is called with showError false. A time outside the window leaves the
			// popup open with no message; only a valid time is stored, shown and closes the popup.
			timePicker.doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (validDateTime(timePicker.dateTime, false)) {
						selectedDateTime = timePicker.dateTime;
						time.setText(IceCalendarManager.printTimeWithLocale(selectedDateTime));
						timeError.setVisibility(View.GONE);
						timePickerPw.dismiss();
					}
				}
			});
			
			timePickerPw.setClippingEnabled(false);
			timePickerPw.setBackgroundDrawable(new BitmapDrawable());
			timePickerPw.showAtLocation(StoreItemDetailDialogFragment.this.view, Gravity.CENTER, 0, 0);

			timePickerPw.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					timeError.setVisibility(View.GONE);
				}
			});
			
			timeError.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Reads the "edit", "item", "title" and "upsell" arguments. Cloning in add mode gives this
	 * dialog its own instance, while edit mode keeps the passed item so the caller sees the
	 * changes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			editMode = getArguments().getBoolean("edit");
			storeItem = (StoreItem)getArguments().getParcelable("item");
			title = getArguments().getString("title");
			isUpSell = getArguments().getBoolean("upsell");
			
			if (!editMode) {
				storeItem = storeItem.clone();
			}
		}
	}
	
	/**
	 * Fills localized labels into views that loadFragment assigns, so it depends on loadFragment
	 * having run first.
	 */
	@Override
	protected void setIceDescriptions() {
		add.setText(IceDescriptions.get("stores", "addItemLabel"));
		quantityHeader.setText(IceDescriptions.get("stores", "quantityLabel"));
		specialInstructionsHeader.setText(IceDescriptions.get("stores", "specialInstructionsLabel"));
		
		// Each nutrition line is a bold label followed by " - " and the value, for example
		// "<b>Calories</b> - 450". Items that are not nutritional hide the whole block.
		if (storeItem.nutritional) {
			calories.setText(IceHtmlRenderer.fromHtml("<b>" + IceDescriptions.get("stores", "caloriesLabel") + "</b> - " + storeItem.calories));
			fat.setText(IceHtmlRenderer.fromHtml("<b>" + IceDescriptions.get("stores", "fatLabel") + "</b> - " + storeItem.fat));
			carbs.setText(IceHtmlRenderer.fromHtml("<b>" + IceDescriptions.get("stores", "carbsLabel") + "</b> - " + storeItem.carbs));
		}
		else {
			nutritionInfo.setVisibility(View.GONE);
		}
		
		dateHeader.setText(IceDescriptions.get("stores", "dateHeaderLabel"));
		timeHeader.setText(IceDescriptions.get("stores", "timeHeaderLabel"));
		
		// The reservation headers are bound in loadFragment only for integrated spa stores and
		// stay null otherwise, so this guard must match that condition.
		if (StoreIceActivity.STORE_TYPE.equals(StoreType.SPA) && StoreIceActivity.STORE_INFO.integrated) {
			reservationNameHeader.setText(IceDescriptions.get("stores", "reservationNameHeaderLabel"));
			reservationEmailHeader.setText(IceDescriptions.get("stores", "reservationEmailHeaderLabel"));
		}
		
		errorLabel.setText(IceDescriptions.get("request", "errorText"));
	}
	
	/**
	 * Sizes the dialog window. On tablets the size comes from integer resources read as dp; on
	 * phones it is the full screen size. Both dim the content behind by 0.8.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		this.inflater = inflater;
		

		super.onCreateView(inflater, R.layout.store_item_detail_dialog_fragment_layout);

		android.view.WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
		if (Utility.isTabletDevice(getActivity())) {
			int intendedWidthInPixels = (int) getActivity().getResources().getInteger(R.integer.form_dialog_width);
			int intendedHeightInPixels = (int) getActivity().getResources().getInteger(R.integer.form_dialog_height);
			lp.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedWidthInPixels, getActivity().getResources().getDisplayMetrics());
			lp.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedHeightInPixels, getActivity().getResources().getDisplayMetrics());
			lp.dimAmount = 0.8f;
		}
		else {
			int intendedWidthInPixels = (int) getActivity().getResources().getDisplayMetrics().widthPixels;
			int intendedHeightInPixels = (int) getActivity().getResources().getDisplayMetrics().heightPixels;
			// With COMPLEX_UNIT_PX, applyDimension returns its input unchanged, so on phones the
			// dialog is exactly the screen's width and height in pixels.
			lp.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedWidthInPixels, getActivity().getResources().getDisplayMetrics());
			lp.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedHeightInPixels, getActivity().getResources().getDisplayMetrics());
			lp.dimAmount = 0.8f;
		}
		getDialog().getWindow().setAttributes(lp);
		getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Touches outside do not cancel the dialog; it closes through the close button, the add
		// flow or the back key.
		getDialog().setCanceledOnTouchOutside(false);
		// The same window parameters are also applied to the root view as its layout params.
		view.setLayoutParams(lp);
		
		return view;
	}
	
	@Override
	protected void loadFragment() {
		
		// Binds views, wires handlers, prepares spa fields and starts the background load that
		// completes the form. The add button stays disabled until that load's onPostExecute.
		view.findViewById(R.id.storeitemdetaildialog_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
		view.findViewById(R.id.storeitemdetaildialog_imagegradient).setBackgroundDrawable(mTheme.blackTransGradient(context));
		
		image = (ImageView)view.findViewById(R.id.storeitemdetaildialog_image);
		imageContainer = (RelativeLayout)view.findViewById(R.id.storeitemdetaildialog_imagecontainer);
		errorLayout = (LinearLayout)view.findViewById(R.id.storeitemdetaildialog_error);
		errorLabel = (TextViewPlus)view.findViewById(R.id.storeitemdetaildialog_errorlabel);
		
		add = (ButtonPlus)view.findViewById(R.id.storeitemdetaildialog_add);
		add.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
		// Disabled until the option sets and image have loaded, so valid() never runs against
		// option sets that are not yet fetched.
		add.setEnabled(false);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled at once to block double taps. It is enabled again after failed
				// validation and after the delayed reset that follows an availability response;
				// the other paths dismiss the dialog.
				add.setEnabled(false);
				if (valid()) {
					// Parses the text the plus and minus handlers wrote through formatNumber; for
					// example, "3" becomes 3.
					storeItem.quantity = Integer.parseInt(quantity.getText().toString());
					storeItem.specialInstructions = specialInstructions.getText().toString();

                    storeItem.itemDateTime = selectedDateTime;
                    
	            	// Only integrated spa stores confirm with the server before committing. Every
	            	// other store commits synchronously in the else branch below.
	            	if (StoreIceActivity.STORE_TYPE.equals(StoreType.SPA) && StoreIceActivity.STORE_INFO.integrated) {
	        			new AsyncTask<Object, Object, StoreItemAvailability>() {
	
	        				@Override
	        				protected void onPreExecute() {
	        					// The form is hidden and the spinner shown while the request runs;
	        					// the delayed runnable at the end of onPostExecute reverses this.
	        					content.setVisibility(View.GONE);
	            				progress.setVisibility(View.VISIBLE);
	        				}
	
	        				@Override
	        				protected StoreItemAvailability doInBackground(Object... params) {
	
	        					// The payload carries the charge code, guest id, requested time in
	        					// UTC, gender preference, and the name and email typed in the
	        					// reservation fields.
	        					JSONBuilder builder = new JSONBuilder();
	        					builder.addField("ChargeCode", storeItem.chargeCode);
	        					builder.addField("guestId", GuestUserInfo.getInstance().guestUserId);
                                builder.addField("SelectDateTime", format.print(selectedDateTime));
                                builder.addField("Therapist", selectedOption != null ? selectedOption : "N");
                                builder.addField("GuestName", reservationName.getText().toString());
                                builder.addField("Email", reservationEmail.getText().toString());

	        					// Any unsuccessful response yields null, which onPostExecute
	        					// treats as an error rather than as "no availability".
	        					ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSSpaService.asmx/CheckActivityAvailabilityInfo", builder.toString());
	
	        					if (response.success()) {
	        						return StoreItemAvailability.parseJson(response.mResponse);
	        					}
	        					
	        					return null;
	        				}
	
	        				protected void onPostExecute(StoreItemAvailability result) {

	        					// On failure the spinner and add button are hidden and the error
	        					// layout shown. The content stays hidden and the delayed restore
	        					// is skipped, so the guest cannot retry from this dialog.
	        					if (result == null) {
	        						progress.setVisibility(View.GONE);
	                				add.setVisibility(View.INVISIBLE);
	                				errorLayout.setVisibility(View.VISIBLE);
	        					}
	        					else {
	        						// A non-empty reservation id means the booking succeeded.
	        						// Otherwise the response is treated as a list of other times.
	        						if (!Utility.isStringNullOrEmpty(result.reservationId)) {
	        							// In edit mode only the reservation id is stored and the
	        							// listener notified. The name and email are not appended
	        							// again, so an edited item does not collect duplicate
	        							// lines.
	        							if (editMode) {
	        								storeItem.reservationId = result.reservationId;
	        								if (onStoreItemUpdatedListener != null) {
	        									onStoreItemUpdatedListener.onItemUpdated();
	        								}
	        							}
	        							else {
		        							// In add mode the reservation name and email are
		        							// appended to the special instructions, each on its
		        							// own line, before the item goes into the cart.
		        							storeItem.specialInstructions += "\n";
		        							storeItem.specialInstructions += reservationName.getText().toString();
		        							storeItem.specialInstructions += "\n";
		        							storeItem.specialInstructions += reservationEmail.getText().toString();
		        							storeItem.reservationId = result.reservationId;
		        							
		        							StoreIceActivity.CART.addItem(storeItem, isUpSell);
	        							}

            							// After a booking, in either mode, a store prompt dialog
            							// is shown and this dialog dismissed.
            							StorePromptDialogFragment fragment = new StorePromptDialogFragment();
                    					fragment.show(((Activity)context).getFragmentManager(), fragment.getTag());
	            						StoreItemDetailDialogFragment.this.dismiss();
	        						}
	        						else {
	        							
	        							// Without a reservation id the returned availability is
	        							// shown in its own dialog. Picking a time only updates the
	        							// time field and selectedDateTime, so the guest must press
	        							// add again to rebook.
	        							if (getActivity() != null) {

		        							Bundle bundle = new Bundle();
		        							bundle.putParcelable("storeItem", storeItem);
		        							bundle.putParcelable("availability", result);
		        							StoreItemAvailabilityDialogFragment fragment = new StoreItemAvailabilityDialogFragment();
		        							fragment.setArguments(bundle);
		        							fragment.setOnAvailableTimeSelectedListener(new StoreItemAvailabilityDialogFragment.OnAvailableTimeSelectedListener() {
												@Override
												public void onAvailableTimeSelected(DateTime selectedAvailableTime) {
													time.setText(IceCalendarManager.printTimeWithLocale(selectedAvailableTime));
													selectedDateTime = selectedAvailableTime;
												}
											});
		        							fragment.show(getActivity().getFragmentManager() , "StoreItemAvailabilityDialogFragment");
	        							}
	        						}
	        					
		        					// Runs for both outcomes. After 500 ms it hides the spinner,
		        					// shows the form and enables add, even when this dialog has
		        					// just been dismissed.
		        					view.postDelayed(new Runnable() {
	        							@Override
	        							public void run() {
						    				progress.setVisibility(View.GONE);
						    				content.setVisibility(View.VISIBLE);
						    				add.setEnabled(true);
				        				}
			        				}, 500);
	        					}
	        				}
	        			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	            	}
	            	else {
	    	            // Non-integrated spas record the gender choice as text instead. A
	    	            // localized "gender label: value" line is appended to the special
	    	            // instructions, and any other code appends nothing.
	    	            if (StoreIceActivity.STORE_TYPE.equals(StoreType.SPA) && !Utility.isStringNullOrEmpty(selectedOption)) {
	    	            	switch (selectedOption) {
							case "M":
								storeItem.specialInstructions += "\n";
								storeItem.specialInstructions += IceDescriptions.get("stores", "genderLabel") + ": ";
								storeItem.specialInstructions += IceDescriptions.get("stores", "genderMaleLabel");
								break;
	    	            	case "F":
	    	            		storeItem.specialInstructions += "\n";
								storeItem.specialInstructions += IceDescriptions.get("stores", "genderLabel") + ": ";
	    	            		storeItem.specialInstructions += IceDescriptions.get("stores", "genderFemaleLabel");
								break;
	    	            	case "N":
	    	            		storeItem.specialInstructions += "\n";
								storeItem.specialInstructions += IceDescriptions.get("stores", "genderLabel") + ": ";
	    	            		storeItem.specialInstructions += IceDescriptions.get("stores", "genderNoPreferenceLabel");
								break;
							}
	    	            }
	    	            
	                	// Edit mode changes the passed item in place and only notifies. Add mode
	                	// puts this item's copy into the shared cart.
	                	if (editMode) {
	        				if (onStoreItemUpdatedListener != null) {
	        					onStoreItemUpdatedListener.onItemUpdated();
	        				}
	                	}
	                	else {
		                	StoreIceActivity.CART.addItem(storeItem, isUpSell);
		                	
		    	            // The spa prompt appears only when the cart holds exactly one item
		    	            // after this add, that is, after the first spa item.
		    	            if (StoreIceActivity.STORE_TYPE.equals(StoreType.SPA) && StoreIceActivity.CART.getItemCount() == 1) {
		    					StorePromptDialogFragment fragment = new StorePromptDialogFragment();
		    					fragment.show(((Activity)context).getFragmentManager(), fragment.getTag());
		    	            }
	                	}
	                	
						StoreItemDetailDialogFragment.this.dismiss();
	            	}
				}
				else {
					// On invalid input the view scrolls to the topmost error (phone only) and add
					// is enabled again for another try.
					scrollToRequired();
					add.setEnabled(true);
				}
			}
		});
		
		name = (TextViewPlus)view.findViewById(R.id.storeitemdetaildialog_name);
		name.setText(storeItem.name);
		description = (TextViewPlus)view.findViewById(R.id.storeitemdetaildialog_description);
		description.setText(storeItem.description);
		// The raw description is set first, then replaced by its trimmed form only when it is
		// non-null and non-empty. Otherwise the view is hidden.
		if (storeItem.description != null && !storeItem.description.isEmpty()) {
			description.setText(storeItem.description.trim());
			description.setVisibility(View.VISIBLE);
		}
		else {
			description.setVisibility(View.GONE);
		}
		price = (TextViewPlus)view.findViewById(R.id.storeitemdetaildialog_price);
		// compareTo returning 1 means the price is greater than zero. Zero or a negative value
		// shows the complimentary label instead of a currency amount.
		if (storeItem.price.value.compareTo(new BigDecimal(0)) == 1) {
			price.setText(storeItem.price.toCurrencyString());
		}
		else {
			price.setText(IceDescriptions.get("currency", "complimentaryItemLabel"));
		}

		content = view.findViewById(R.id.storeitemdetaildialog_content);
		progress = (ProgressBar)view.findViewById(R.id.storeitemdetaildialog_progress);
		
		quantityHeader = (TextViewPlus)view.findViewById(R.id.storeitemdetaildialog_quantityheader);

		quantity = (TextViewPlus)view.findViewById(R.id.storeitemdetaildialog_quantity);
		quantity.setBackgroundDrawable(mTheme.rectGradientForm(context));
		quantity.setText(IceNumberManager.formatNumber(storeItem.quantity));

		specialInstructionsHeader = (TextViewPlus)view.findViewById(R.id.storeitemdetaildialog_specialinstructionsheader);
		specialInstructions = (EditTextPlus)view.findViewById(R.id.storeitemdetaildialog_specialinstructions);
		specialInstructions.setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
		specialInstructions.setText(storeItem.specialInstructions);
		
		// Every edit of the instructions sets the activity window to full dim level and restarts
		// both timeout timers, so typing counts as activity.
		specialInstructions.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				super.afterTextChanged(s);
				IceTimeoutManager.getInstance().setDimLevel(context, ((Activity)context).getWindow(), IceTimeoutManager.DIM_LEVEL_FULL);
				IceTimeoutManager.getInstance().startTimer(context);
				IceTimeoutManager.getInstance().startWindowTimer(context, ((Activity)context).getWindow());
			}
		});
		
		plusQuantity = (ActiveLinearLayout)view.findViewById(R.id.storeitemdetaildialog_plusquantity);
		plusQuantity.setBackgroundDrawable(mTheme.buttonBgRightPressedFormSelector(context));
		// Quantity has no upper bound. Leaving 1 turns the minus button back on, because it was
		// disabled there.
		plusQuantity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int currentQuantity = Integer.parseInt(quantity.getText().toString());
				if (currentQuantity == 1) {
					minusQuantity.setAlpha(1);
					minusQuantity.setEnabled(true);
				}
				quantity.setText(IceNumberManager.formatNumber(currentQuantity + 1));
			}
		});

		minusQuantity = (ActiveLinearLayout)view.findViewById(R.id.storeitemdetaildialog_minusquantity);
		minusQuantity.setBackgroundDrawable(mTheme.buttonBgLeftPressedFormSelector(context));
		// Minus starts disabled at quantity 1 and disables itself when going from 2 to 1, so the
		// quantity never drops below 1. For example, at 2 a tap shows 1 and dims minus to 0.5.
		minusQuantity.setAlpha(storeItem.quantity > 1 ? 1 : 0.5f);
		minusQuantity.setEnabled(storeItem.quantity > 1);
		minusQuantity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int currentQuantity = Integer.parseInt(quantity.getText().toString());
				if (currentQuantity == 2) {
					minusQuantity.setAlpha(0.5f);
					minusQuantity.setEnabled(false);
				}
				quantity.setText(IceNumberManager.formatNumber(currentQuantity - 1));
			}
		});
		
		//disable quantity and related buttons
		if (!storeItem.isItem) {
			quantity.setAlpha(0.25f);
			plusQuantity.setAlpha(0.25f);
			plusQuantity.setEnabled(false);
			minusQuantity.setAlpha(0.25f);
			minusQuantity.setEnabled(false);
		}
		
		nutritionInfo = (LinearLayout)view.findViewById(R.id.storeitemdetaildialog_nutritioninfo);
		calories = (TextViewPlus)view.findViewById(R.id.storeitemdetaildialog_calories);
		fat = (TextViewPlus)view.findViewById(R.id.storeitemdetaildialog_fat);
		carbs = (TextViewPlus)view.findViewById(R.id.storeitemdetaildialog_carbs);

		dateTimeFields = (LinearLayout)view.findViewById(R.id.storeitemdetaildialog_datetimefields);
		
		view.findViewById(R.id.storeitemdetaildialog_datebg).setBackgroundDrawable(mTheme.fieldBgSelector(context));
		
		dateHeader = (TextViewPlus)view.findViewById(R.id.storeitemdetaildialog_dateheader);
		dateError = (TextViewPlus)view.findViewById(R.id.storeitemdetaildialog_dateerror);
		date = (TextViewPlus)view.findViewById(R.id.storeitemdetaildialog_date);
		date.setHintTextColor(mTheme.textHintSelector(context));
		date.setOnClickListener(dateFieldClickListener);
		ImageView imgDatePicker = (ImageView)view.findViewById(R.id.storeitemdetaildialog_imgDatePicker);
		imgDatePicker.setOnClickListener(dateFieldClickListener);
		
		view.findViewById(R.id.storeitemdetaildialog_timebg).setBackgroundDrawable(mTheme.fieldBgSelector(context));
		
		timeHeader = (TextViewPlus)view.findViewById(R.id.storeitemdetaildialog_timeheader);
		timeError = (TextViewPlus)view.findViewById(R.id.storeitemdetaildialog_timeerror);
		time = (TextViewPlus)view.findViewById(R.id.storeitemdetaildialog_time);
		time.setHintTextColor(mTheme.textHintSelector(context));
		time.setOnClickListener(timeClickFieldListener);
		ImageView imgTimeClick = (ImageView)view.findViewById(R.id.imgTimePicker);
		imgTimeClick.setOnClickListener(timeClickFieldListener);
		
		// Tablets get a close button. Phones instead fill the title bar and assign iceScrollView,
		// which is what makes getRelativeTop and scrollToRequired do anything.
		if (Utility.isTabletDevice(getActivity())) {
			close = (ImageButton)view.findViewById(R.id.storeitemdetaildialog_close);
			close.setImageDrawable(mTheme.closePressedSelector(context));
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
		else {
			view.findViewById(R.id.storeitemdetaildialog_addcontainer).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
			((TextViewPlus)view.findViewById(R.id.storeitemdetaildialog_title)).setText(title);
			
			this.iceScrollView = (IceScrollView)view.findViewById(R.id.storeitemdetaildialog_scrollview);
			baseImage = image;
		}
		
        // Spa stores show date and time fields preset to the first bookable slot. Only integrated
        // spas bind the reservation name and email views; valid() reads them only under the same
        // condition.
        if (StoreIceActivity.STORE_TYPE.equals(StoreType.SPA)) {
        	dateTimeFields.setVisibility(View.VISIBLE);
            calculateFirstAvailableDateTime();
            
            if (StoreIceActivity.STORE_INFO.integrated) {
            	view.findViewById(R.id.storeitemdetaildialog_reservationfields).setVisibility(View.VISIBLE);
            	view.findViewById(R.id.storeitemdetaildialog_reservationbg).setBackgroundDrawable(mTheme.fieldBgSelector(context));
            	view.findViewById(R.id.storeitemdetaildialog_reservationemailbg).setBackgroundDrawable(mTheme.fieldBgSelector(context));
            	
	            reservationNameHeader = (TextViewPlus)view.findViewById(R.id.storeitemdetaildialog_reservationnameheader);
				reservationName = (EditTextPlus)view.findViewById(R.id.storeitemdetaildialog_reservationname);
				reservationName.setHintTextColor(mTheme.textHintSelector(context));
				reservationNameError = (TextViewPlus)view.findViewById(R.id.storeitemdetaildialog_reservationnameerror);
	            
	            reservationEmailHeader = (TextViewPlus)view.findViewById(R.id.storeitemdetaildialog_reservationemailheader);
				reservationEmail = (EditTextPlus)view.findViewById(R.id.storeitemdetaildialog_reservationemail);
				reservationEmail.setHintTextColor(mTheme.textHintSelector(context));
	            reservationEmailError = (TextViewPlus)view.findViewById(R.id.storeitemdetaildialog_reservationemailerror);
            }
        }

        // Runs network work off the UI thread on the thread pool. onPostExecute then builds the
        // option rows and reveals the form.
        new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {

				//fetch option sets if needed
				if (storeItem.optionSets == null || storeItem.optionSets.size() == 0) {

					switch (StoreIceActivity.STORE_TYPE) {
					case DINING:
						JSONBuilder builder = new JSONBuilder();
						builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
						builder.addField("DiningItemId", storeItem.id);

						ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + StoreType.DINING.getStoreOptionSetsUrl(), builder.toString());
						
						if (response.success()) {
							storeItem.optionSets = OptionSet.parseJsonList(response.mResponse, StoreType.DINING);
						}
						break;
					case LAUNDRY_VALET:
						builder = new JSONBuilder();
						builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
						builder.addField("LaundryItemId", storeItem.id);

						response = Utility.post(GlobalSettings.getInstance().icsUrl + StoreType.LAUNDRY_VALET.getStoreOptionSetsUrl(), builder.toString());
						
						if (response.success()) {
							storeItem.optionSets = OptionSet.parseJsonList(response.mResponse, StoreType.LAUNDRY_VALET);
						}
						break;
					case SPA:
						builder = new JSONBuilder();
						builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
						builder.addField("SpaItemId", storeItem.id);

						response = Utility.post(GlobalSettings.getInstance().icsUrl + StoreType.SPA.getStoreOptionSetsUrl(), builder.toString());
						
						if (response.success()) {
							storeItem.optionSets = OptionSet.parseJsonList(response.mResponse, StoreType.SPA);
						}
						break;
					case CUSTOM:
						builder = new JSONBuilder();
						builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
						builder.addField("StoreItemId", storeItem.id);

						response = Utility.post(GlobalSettings.getInstance().icsUrl + StoreType.CUSTOM.getStoreOptionSetsUrl(), builder.toString());
						
						if (response.success()) {
							storeItem.optionSets = OptionSet.parseJsonList(response.mResponse, StoreType.CUSTOM);
						}
						break;
					}
				}
				
				//get image
				try {
					// The large image URL is opened and decoded here. Any exception, including a
					// malformed URL, is caught and printed, leaving bitmap null.
					URL imageUrl = new URL(storeItem.imageXLarge);
                    bitmap = BitmapFactory.decodeStream(imageUrl.openConnection().getInputStream());
                } catch (Exception e) {
					e.printStackTrace();
				}
				
				return null;
			}
			
			// Runs on the UI thread. A missing bitmap hides the whole image container instead of
			// showing an empty frame.
			protected void onPostExecute(Object object) {
				
				if (bitmap != null) {
					image.setImageBitmap(bitmap);
				}
				else {
					imageContainer.setVisibility(View.GONE);
				}

				// Dynamic fields are built here, after the option sets fetch, so each option set's
				// field exists before valid() looks it up by id.
				loadDynamicViews();
				progress.setVisibility(View.GONE);
				content.setVisibility(View.VISIBLE);
				add.setEnabled(true);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    /**
     * Finds the earliest bookable slot today and writes it to the date and time fields and to
     * selectedDateTime. If none fits, it falls back to tomorrow's opening time.
     */
    private void calculateFirstAvailableDateTime() {
        DateTime nowDateTime = IceCalendarManager.getInstance().plusMinutes(storeItem.leadTime);
        
        //round to next available 5 minute block
        int minutesToAdd = ((nowDateTime.getMinuteOfHour() / 5) * 5) + 5 - nowDateTime.getMinuteOfHour();
        // The rounding always moves forward to the next 5-minute mark. Minute 17 gives (17/5)*5 +
        // 5 - 17 = 3, reaching 20. An aligned minute such as 20 still moves a full block, to 25.
        nowDateTime = nowDateTime.plusMinutes(minutesToAdd);

        // Opening and closing times are parsed from "h:mm a" and placed on today's date, with hour
        // and minute only.
        DateTime tempStart = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(storeItem.startTime);
        DateTime startTime = IceCalendarManager.getInstance();
        startTime = startTime.withHourOfDay(tempStart.getHourOfDay());
        startTime = startTime.withMinuteOfHour(tempStart.getMinuteOfHour());
        
        DateTime tempEnd = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(storeItem.endTime);
        DateTime endTime = IceCalendarManager.getInstance();
        endTime = endTime.withHourOfDay(tempEnd.getHourOfDay());
        endTime = endTime.withMinuteOfHour(tempEnd.getMinuteOfHour());

        // The slot is the later of the opening time and the rounded now-plus-lead time.
        DateTime comparisonDateTime = startTime.isBefore(nowDateTime) ? nowDateTime : startTime;
        
        // The slot is used when it is not after closing time. For a 9:00 AM to 6:00 PM window,
        // 5:58 PM rounds to 6:00 PM and is kept; 6:03 PM rounds to 6:05 PM and falls through to
        // tomorrow at 9:00 AM.
        if (!(comparisonDateTime.getMillis() > endTime.getMillis())) {
            date.setText(IceCalendarManager.printDateWithLocale(comparisonDateTime));
            time.setText(IceCalendarManager.printTimeWithLocale(comparisonDateTime));
            selectedDateTime = comparisonDateTime;
            validateAgainstTomorrow = false;
        }
        else { //default to tomorrow start time
        	selectedDateTime = startTime.plusDays(1);
            validateAgainstTomorrow = true;
        	date.setText(IceCalendarManager.printDateWithLocale(selectedDateTime));
            time.setText(IceCalendarManager.printTimeWithLocale(selectedDateTime));
        }
    }

	/**
	 * Lays out option set fields, then gender and upgrade fields. The first option set goes into
	 * the existing first row and later ones go two per row. On tablets rows are horizontal with
	 * equal weights, and invisible placeholder fields fill half-empty rows; on phones fields stack
	 * vertically at full width.
	 */
	private void loadDynamicViews() {
		if (getActivity() != null) {

			int orientation;
			if (Utility.isTabletDevice(getActivity())) {
				orientation = LinearLayout.HORIZONTAL;
			}
			else {
				orientation = LinearLayout.VERTICAL;
			}

			// Placeholders are added only on tablets, where a lone weighted field would otherwise
			// stretch across the whole row.
			boolean addDummy = Utility.isTabletDevice(getActivity());

			LayoutInflater inflater = LayoutInflater.from(getActivity());

			//find parent for option set rows
			LinearLayout fieldsLayout = (LinearLayout)view.findViewById(R.id.storeitemdetaildialog_fields);
			LinearLayout firstRow = (LinearLayout)fieldsLayout.findViewById(R.id.storeitemdetaildialog_fieldsfirstrow);

			// A 10 dp margin on every side of each field, converted to pixels.
			int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

			LinearLayout.LayoutParams lp;
			if (Utility.isTabletDevice(getActivity())) {
				// Width 0 with weight 1 splits a horizontal tablet row evenly between its fields.
				lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			}
			else {
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			lp.setMargins(margin, margin, margin, margin);

			if (storeItem.optionSets.size() > 0) {

				//add first field to first row
				OptionSet optionSet = storeItem.optionSets.get(0);
				View field = inflater.inflate(R.layout.store_option_set_field_layout, null);
				// The field's id is the option set's id hash, which valid() uses to find the field
				// again and show its error.
				field.setId(optionSet.getIdHash());

				TextViewPlus header = ((TextViewPlus)field.findViewById(R.id.storeoptionsetfield_header));
				header.setText(optionSet.name);

				TextViewPlus optionField = ((TextViewPlus)field.findViewById(R.id.storeoptionsetfield_field));
				optionField.setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
				optionField.setText(generateOptionSetString(0));
				optionField.setOnClickListener(getOptionSetClickListener(0, field));

				firstRow.addView(field, lp);

				//mark added
				boolean addedGender;
				boolean addedUpgrades;
				
				//add remaining options two per row
				for (int i = 1; i < storeItem.optionSets.size(); i += 2) {

					//first option of the pair goes on a new row of parent linear layout
					LinearLayout row = new LinearLayout(getActivity());
					// Each loop pass handles options i and i+1. With four option sets, index 0
					// fills the first row, 1 and 2 share a row, and 3 starts a row that gender or
					// upgrade completes.
					row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					row.setOrientation(orientation);
					// New rows go in just before the layout's last child, which therefore stays at
					// the bottom.
					fieldsLayout.addView(row, fieldsLayout.getChildCount() - 1);

					optionSet = storeItem.optionSets.get(i);
					field = inflater.inflate(R.layout.store_option_set_field_layout, null);
					field.setId(optionSet.getIdHash());

					header = ((TextViewPlus)field.findViewById(R.id.storeoptionsetfield_header));
					header.setText(optionSet.name);

					optionField = ((TextViewPlus)field.findViewById(R.id.storeoptionsetfield_field));
					optionField.setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
					optionField.setText(generateOptionSetString(i));
					optionField.setOnClickListener(getOptionSetClickListener(i, field));

					row.addView(field, lp);

					//second option goes on the same row
					if (i + 1 < storeItem.optionSets.size()) {

						optionSet = storeItem.optionSets.get(i + 1);
						field = inflater.inflate(R.layout.store_option_set_field_layout, null);
						field.setId(optionSet.getIdHash());

						header = ((TextViewPlus)field.findViewById(R.id.storeoptionsetfield_header));
						header.setText(optionSet.name);

						optionField = ((TextViewPlus)field.findViewById(R.id.storeoptionsetfield_field));
						optionField.setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
						optionField.setText(generateOptionSetString(i + 1));
						optionField.setOnClickListener(getOptionSetClickListener(i + 1, field));

						row.addView(field, lp);
						
						//if last option put gender/upgrades on new row
						if (i + 2 == storeItem.optionSets.size()) {
							IceLogger.d(TAG, "add gender and upgrade on new row");
							
							row = new LinearLayout(getActivity());
							row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
							row.setOrientation(orientation);
							
							addedGender = addGenderField(row, lp);
							addedUpgrades = addUpgradeField(row, lp);
							
							// That row is added only if gender or upgrade produced a field. On
							// tablets one real field gets a placeholder partner so it stays half
							// width.
							if (addedGender || addedUpgrades) {
								fieldsLayout.addView(row, fieldsLayout.getChildCount() - 1);
								if (addDummy && (!addedGender || !addedUpgrades)) {
									IceLogger.d(TAG, "only added one, filling with dummy");
									field = inflater.inflate(R.layout.store_option_set_field_layout, null);
									field.findViewById(R.id.storeoptionsetfield_header).setVisibility(View.INVISIBLE);
									field.findViewById(R.id.storeoptionsetfield_field).setVisibility(View.INVISIBLE);
									field.findViewById(R.id.storeoptionsetfield_field).setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
									row.addView(field, lp);
								}
							}
						}
					}
					else { //last option was odd, so fill out row with gender/upgrades
						// An odd last option leaves its row half filled, so gender is tried in the
						// empty slot first.
						IceLogger.d(TAG, "options need filling, filling with gender");
						
						addedGender = addGenderField(row, lp);
						
						if (addedGender) {
							
							// With gender in the slot, upgrade goes on a new row. That row is
							// added only when an upgrade field exists, and on tablets it is padded
							// with a placeholder.
							IceLogger.d(TAG, "gender added, add upgrade on new row");
							
							//if gender added, add upgrade on its own row
							row = new LinearLayout(getActivity());
							row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
							row.setOrientation(orientation);
							addedUpgrades = addUpgradeField(row, lp);
							
							if (addedUpgrades) {
                                IceLogger.d(TAG, "couldn't add upgrade, adding dummy");
								fieldsLayout.addView(row, fieldsLayout.getChildCount() - 1);
								if (addDummy) {
									field = inflater.inflate(R.layout.store_option_set_field_layout, null);
									field.findViewById(R.id.storeoptionsetfield_header).setVisibility(View.INVISIBLE);
									field.findViewById(R.id.storeoptionsetfield_field).setVisibility(View.INVISIBLE);
									field.findViewById(R.id.storeoptionsetfield_field).setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
									row.addView(field, lp);
								}
						    }
						
						}
						else { //gender couldn't be added, add upgrade to current row
							// Without gender, upgrade takes the second slot. If neither field
							// exists, a tablet gets a placeholder so the option keeps half width.
							IceLogger.d(TAG, "couldn't add gender, filling with upgrade");
							addedUpgrades = addUpgradeField(row, lp);
							
							if (addDummy && !addedUpgrades) {
								IceLogger.d(TAG, "couldn't add upgrade, fill with dummy");
								field = inflater.inflate(R.layout.store_option_set_field_layout, null);
								field.findViewById(R.id.storeoptionsetfield_header).setVisibility(View.INVISIBLE);
								field.findViewById(R.id.storeoptionsetfield_field).setVisibility(View.INVISIBLE);
								field.findViewById(R.id.storeoptionsetfield_field).setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
								row.addView(field, lp);
							}
						}
					}
				}

				// With a single option set the loop never runs. Gender and upgrade then go on one
				// new row, which is added only when at least one of them produced a field.
				if (storeItem.optionSets.size() == 1) {
					
					LinearLayout row = new LinearLayout(getActivity());
					row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					row.setOrientation(orientation);
					
					IceLogger.d(TAG, "one option added, filling with gender on new row");
					//first try adding gender
					addedGender = addGenderField(row, lp);
					
					//gender was able to be added
					if (addedGender) {
						fieldsLayout.addView(row, fieldsLayout.getChildCount() - 1);
						
						IceLogger.d(TAG, "gender added, filling row with upgrade");
						addedUpgrades = addUpgradeField(row, lp);
						if (addDummy && !addedUpgrades) {
                            IceLogger.d(TAG, "couldn't add upgrade, adding dummy");
							field = inflater.inflate(R.layout.store_option_set_field_layout, null);
							field.findViewById(R.id.storeoptionsetfield_header).setVisibility(View.INVISIBLE);
							field.findViewById(R.id.storeoptionsetfield_field).setVisibility(View.INVISIBLE);
							field.findViewById(R.id.storeoptionsetfield_field).setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
							row.addView(field, lp);
						}
					}
					else { //put upgrades on new row
						IceLogger.d(TAG, "one option added, filling with upgrade on new row");
						addedUpgrades = addUpgradeField(row, lp);
						if (addedUpgrades) {
							fieldsLayout.addView(row, fieldsLayout.getChildCount() - 1);
							if (addDummy) {
                                IceLogger.d(TAG, "adding dummy");
								View field2 = inflater.inflate(R.layout.store_option_set_field_layout, null);
								field2.findViewById(R.id.storeoptionsetfield_header).setVisibility(View.INVISIBLE);
								field2.findViewById(R.id.storeoptionsetfield_field).setVisibility(View.INVISIBLE);
								field2.findViewById(R.id.storeoptionsetfield_field).setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
								row.addView(field2, lp);
							}
						}
					}
				}
			}
            else { //no top options, only gender/upgrade on first row
				// With no option sets, gender goes straight into the first row.
				IceLogger.d(TAG, "no options added, filling with gender");
				boolean addedGender = addGenderField(firstRow, lp);
				
				if (addedGender) {
					
					LinearLayout row = new LinearLayout(getActivity());
					row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					row.setOrientation(orientation);
					// With gender in the first row, upgrade gets a new row of its own, padded on
					// tablets.
					IceLogger.d(TAG, "gender added, adding upgrade on new row");
					boolean addedUpgrades = addUpgradeField(row, lp);
					
					if (addedUpgrades) {
						fieldsLayout.addView(row, fieldsLayout.getChildCount() - 1);
						if (addDummy) {
                            IceLogger.d(TAG, "couldn't add upgrade, adding dummy");
							View field = inflater.inflate(R.layout.store_option_set_field_layout, null);
							field.findViewById(R.id.storeoptionsetfield_header).setVisibility(View.INVISIBLE);
							field.findViewById(R.id.storeoptionsetfield_field).setVisibility(View.INVISIBLE);
							field.findViewById(R.id.storeoptionsetfield_field).setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
							row.addView(field, lp);
						}
					}
				}
				else {
					IceLogger.d(TAG, "couldn't add gender, filling with upgrade");
					boolean addedUpgrades = addUpgradeField(firstRow, lp);
					
					if (addedUpgrades) {
                        // When upgrade lands in the first row, that row is removed and re-added so
                        // it sits just before the layout's last child.
                        if (firstRow.getParent() != null && firstRow.getParent().equals(fieldsLayout)) {
                            fieldsLayout.removeView(firstRow);
                        }
                        fieldsLayout.addView(firstRow, fieldsLayout.getChildCount() - 1);
                    }
					else {
						// With neither field, tablets still pad the first row so its layout
						// matches rows that hold content.
						if (addDummy) {
							IceLogger.d(TAG, "couldn't add upgrade, filling with dummy");
							View field = inflater.inflate(R.layout.store_option_set_field_layout, null);
							field.findViewById(R.id.storeoptionsetfield_header).setVisibility(View.INVISIBLE);
							field.findViewById(R.id.storeoptionsetfield_field).setVisibility(View.INVISIBLE);
							field.findViewById(R.id.storeoptionsetfield_field).setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
							firstRow.addView(field, lp);
						}
					}
				}
			}
		}
		view.invalidate();
	}

	/**
	 * Adds an upgrade picker only for non-integrated stores whose item has upgrades, and returns
	 * whether a field was added. Entry 0 of the list is the "none" text, and entry k+1 is upgrade
	 * k shown as "name - price".
	 */
	private boolean addUpgradeField(LinearLayout row, LinearLayout.LayoutParams lp) {

		if (!StoreIceActivity.STORE_INFO.integrated) {
			if (storeItem.upgrades != null && storeItem.upgrades.size() > 0) {
				List<String> upgrades = new ArrayList<String>();
				upgrades.add(IceDescriptions.get("stores", "upgradeItemNoneText"));
				
				for (StoreItemUpgrade upgrade : storeItem.upgrades) {
					upgrades.add(upgrade.name + " - " + upgrade.price.toCurrencyString());
				}
				
				View field = inflater.inflate(R.layout.store_option_set_field_layout, null);
				
				TextViewPlus header =((TextViewPlus)field.findViewById(R.id.storeoptionsetfield_header));
				header.setText(IceDescriptions.get("stores", "upgradeLabel"));

				TextViewPlus optionField = ((TextViewPlus)field.findViewById(R.id.storeoptionsetfield_field));

				optionField.setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
				optionField.setOnClickListener(getUpgradeClickListener(upgrades, optionField));
				
				// The field starts at "none" and is replaced by the first upgrade flagged
				// selected, so a re-opened item shows its earlier choice.
				optionField.setText(upgrades.get(0));
				for (StoreItemUpgrade upgrade : storeItem.upgrades) {
					if (upgrade.selected) {
						optionField.setText(upgrade.name + " - " + upgrade.price.toCurrencyString());
						break;
					}
				}
				
				row.addView(field, lp);

				return true;
			}
		}
		
		return false;
	}

	/**
	 * Adds a gender picker only for spa stores and only for entries that are not items, and
	 * returns whether it was added. The field starts with storeItem.selectedSpaGender;
	 * selectedOption is not set here, so it stays null until the picker is used.
	 */
	private boolean addGenderField(LinearLayout row, LinearLayout.LayoutParams lp) {
		
		if (StoreIceActivity.STORE_TYPE.equals(StoreType.SPA) && !storeItem.isItem) {
			List<String> genderOptions = new ArrayList<String>();
			genderOptions.add(IceDescriptions.get("stores", "genderMaleLabel"));
			genderOptions.add(IceDescriptions.get("stores", "genderFemaleLabel"));
			genderOptions.add(IceDescriptions.get("stores", "genderNoPreferenceLabel"));
	
			View field = inflater.inflate(R.layout.store_option_set_field_layout, null);
			((TextViewPlus)field.findViewById(R.id.storeoptionsetfield_header)).setText(IceDescriptions.get("stores", "genderLabel"));
			TextViewPlus optionField = ((TextViewPlus)field.findViewById(R.id.storeoptionsetfield_field));
			optionField.setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
	
			optionField.setText(storeItem.selectedSpaGender);
			optionField.setOnClickListener(getGenderClickListener(genderOptions, optionField));
			
			row.addView(field, lp);
			
			return true;
		}
		
		return false;
	}

	/**
	 * Opens the option selection dialog for the option set at index, titled with the item name. On
	 * completion the field's summary is rebuilt from storeItem.optionSets and its required error
	 * hidden.
	 */
	private View.OnClickListener getOptionSetClickListener(final int index, final View field) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putParcelable("optionSet", storeItem.optionSets.get(index));
				bundle.putString("title", storeItem.name);
				StoreOptionSelectionDialogFragment fragment = new StoreOptionSelectionDialogFragment();
				fragment.setArguments(bundle);
				fragment.setOnOptionSetCompletedListener(new StoreOptionSelectionDialogFragment.OnOptionSetCompletedListener() {
					@Override
					public void onOptionSetCompleted() {
						TextViewPlus optionField = (TextViewPlus)field.findViewById(R.id.storeoptionsetfield_field);
						TextViewPlus optionError = (TextViewPlus)field.findViewById(R.id.storeoptionsetfield_error);

						optionField.setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
						optionField.setText(generateOptionSetString(index));

						optionError.setVisibility(View.GONE);
					}
				});
				fragment.show(getFragmentManager(), "StoreOptionSelectionDialogFragment");
			}
		};
	}

	/**
	 * Shows the gender choices in a popup anchored at the field, preselecting the entry that
	 * matches the field's current text. A choice is mapped back to a code by comparing it with the
	 * current localized labels. A label matching none of them updates the field but leaves
	 * selectedOption unchanged.
	 */
	private View.OnClickListener getGenderClickListener(final List<String> options, final TextViewPlus field) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View v = inflater.inflate(R.layout.options_picker_popup_layout, null, false);
				
				int intendedPopupWidthTablet = getActivity().getResources().getInteger(R.integer.option_picker_popup_width);
				int intendedPopupHeightTablet = getActivity().getResources().getInteger(R.integer.option_picker_popup_height);
				
				int optionPickerPopupWidthTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupWidthTablet, getActivity().getResources().getDisplayMetrics());
				int optionPickerPopupHeightTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupHeightTablet, getActivity().getResources().getDisplayMetrics());
				
				PopupWindow pw = new PopupWindow(v, optionPickerPopupWidthTablet, optionPickerPopupHeightTablet, true);
				optionsPw = pw;
				
				OptionsPicker optionsPicker = (OptionsPicker)v.findViewById(R.id.optionspicker_picker);
				OptionsListAdapter adapter = new OptionsListAdapter(getActivity(), options, field.getText().toString());
				optionsPicker.setListAdapter(adapter, adapter.getSelectedPosition());
				optionsPicker.setOnOptionSelectedListenerListener(new OptionsPicker.OnOptionSelectedListener() {
					@Override
					public void onOptionSelected(String option) {
						if (option.equals(IceDescriptions.get("stores", "genderMaleLabel"))) {
							selectedOption = "M";
						}
						else if (option.equals(IceDescriptions.get("stores", "genderFemaleLabel"))) {
							selectedOption = "F";
						}
						else if (option.equals(IceDescriptions.get("stores", "genderNoPreferenceLabel"))) {
							selectedOption = "N";
						}
						field.setText(option);
						optionsPw.dismiss();
					}
				});
				
				optionsPw.setClippingEnabled(false);
				optionsPw.setBackgroundDrawable(new BitmapDrawable());
				optionsPw.showAtLocation(field, Gravity.CENTER, 0, 0);
			}
		};
	}

	/**
	 * Shows upgrade choices in a popup. A choice clears every upgrade's selected flag, then flags
	 * the one at list index minus 1, because entry 0 is "none". It also shows that upgrade's price
	 * in place of the base price, or the base price again for "none".
	 */
	private View.OnClickListener getUpgradeClickListener(final List<String> upgrades, final TextViewPlus field) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View v = inflater.inflate(R.layout.options_picker_popup_layout, null, false);

				int intendedPopupWidthTablet = getActivity().getResources().getInteger(R.integer.option_picker_popup_width);
				int intendedPopupHeightTablet = getActivity().getResources().getInteger(R.integer.option_picker_popup_height);
				
				int optionPickerPopupWidthTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupWidthTablet, getActivity().getResources().getDisplayMetrics());
				int optionPickerPopupHeightTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupHeightTablet, getActivity().getResources().getDisplayMetrics());
				
				PopupWindow pw = new PopupWindow(v, optionPickerPopupWidthTablet, optionPickerPopupHeightTablet, true);
				optionsPw = pw;
				
				OptionsPicker optionsPicker = (OptionsPicker)v.findViewById(R.id.optionspicker_picker);
				OptionsListAdapter adapter = new OptionsListAdapter(getActivity(), upgrades, field.getText().toString());
				optionsPicker.setListAdapter(adapter, adapter.getSelectedPosition());
				optionsPicker.setOnOptionSelectedListenerListener(new OptionsPicker.OnOptionSelectedListener() {
					@Override
					public void onOptionSelected(String option) {
						
						for (StoreItemUpgrade upgrade : storeItem.upgrades) {
							upgrade.selected = false;
						}
						
						// indexOf finds the first matching entry, so two upgrades with identical
						// "name - price" text always resolve to the earlier one. For the list
						// ["None", "Deluxe - 10.00"], picking entry 1 selects upgrades.get(0).
						if (upgrades.indexOf(option) != 0) {
							storeItem.upgrades.get(upgrades.indexOf(option) - 1).selected = true;
							price.setText(storeItem.upgrades.get(upgrades.indexOf(option) - 1).price.toCurrencyString());
						}
						else {
							price.setText(storeItem.price.toCurrencyString());
						}
						
						field.setText(option);
						optionsPw.dismiss();
					}
				});
				
				optionsPw.setClippingEnabled(false);
				optionsPw.setBackgroundDrawable(new BitmapDrawable());
				optionsPw.showAtLocation(field, Gravity.CENTER, 0, 0);
			}
		};
	}

	/**
	 * Joins the names of the selected modifiers with ", ", for example "Rare, Fries". It returns
	 * an empty string when none are selected.
	 */
	private String generateOptionSetString(int index) {
		
		String selectedTopLevelModifiers = ""; 
		for (OptionSetModifier modifier : storeItem.optionSets.get(index).modifiers) {
			if (modifier.selected) {
				selectedTopLevelModifiers += modifier.name;
				selectedTopLevelModifiers += ", ";
			}
		}
		
		// The loop leaves a trailing ", " after the last name, which is cut off here.
		if (selectedTopLevelModifiers.endsWith(", ")) {
			selectedTopLevelModifiers = selectedTopLevelModifiers.substring(0, selectedTopLevelModifiers.length() - 2);
		}
		
		return selectedTopLevelModifiers;
	}
	
	/**
	 * Adds up getTop offsets from the view up through its parents until it reaches a parent whose
	 * class name equals the scroll view's class. It subtracts 56 at that level and returns 0 when
	 * there is no scroll view, as on tablets.
	 */
	private int getRelativeTop(View myView) {
	    if (iceScrollView != null) {
			if (myView.getParent().getClass().getName().equals(iceScrollView.getClass().getName()))
			    return myView.getTop() - 56;
			else
			    return myView.getTop() + getRelativeTop((View) myView.getParent());
		}
	    else {
	    	return 0;
	    }
	}
	
	/**
	 * Sorting puts the topmost error first. The scroll is posted to a handler on the current
	 * thread's looper, so it runs after the current click handling has finished updating the
	 * views.
	 */
	private void scrollToRequired() {
		if (iceScrollView != null && scrollablePositions.size() > 0) {
			Collections.sort(scrollablePositions);
			Handler handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					iceScrollView.smoothScrollTo(0, scrollablePositions.get(0));
				}
			});
		}
	}
	
	/**
	 * Clears earlier scroll targets and checks every required input, recording an error message
	 * and a scroll target for each failure. It returns false if any check failed. Spa date and
	 * time errors are shown here but hidden only by their pickers.
	 */
	private boolean valid() {
		boolean result = true;

		scrollablePositions.clear();
		
        if (StoreIceActivity.STORE_TYPE.equals(StoreType.SPA)) {
        	if (date.getText() == null || date.getText().toString().isEmpty()) {
        		scrollablePositions.add(getRelativeTop(date));
        		dateError.setText(IceDescriptions.get("stores", "requiredLabel"));
        		dateError.setVisibility(View.VISIBLE);
    			result = false;
        	}
        	
        	if (time.getText() == null || time.getText().toString().isEmpty()) {
        		scrollablePositions.add(getRelativeTop(time));
                IceLogger.d(TAG, "Spa store time error 1");
        		timeError.setText(IceDescriptions.get("stores", "requiredLabel"));
        		timeError.setVisibility(View.VISIBLE);
    			result = false;
        	}
        	
        	// Reservation name and email are checked only for integrated spas, matching where
        	// loadFragment binds those views. An empty email reports required and a malformed one
        	// reports invalid.
        	if (StoreIceActivity.STORE_INFO.integrated) {
        		if (reservationName.getText() == null || reservationName.getText().toString().isEmpty()) {
        			scrollablePositions.add(getRelativeTop(reservationName));
            		reservationNameError.setText(IceDescriptions.get("stores", "requiredLabel"));
            		reservationNameError.setVisibility(View.VISIBLE);
        			result = false;
            	}
        		else {
        			reservationNameError.setVisibility(View.GONE);
        		}
        		
        		if (IceValidator.isFieldEmpty(reservationEmail)) {
        			scrollablePositions.add(getRelativeTop(reservationEmail));
            		reservationEmailError.setText(IceDescriptions.get("stores", "requiredLabel"));
            		reservationEmailError.setVisibility(View.VISIBLE);
        			result = false;
            	}
        		else if (!IceValidator.isEmailValid(reservationEmail)) {
        			scrollablePositions.add(getRelativeTop(reservationEmail));
            		reservationEmailError.setText(IceDescriptions.get("stores", "invalidLabel"));
            		reservationEmailError.setVisibility(View.VISIBLE);
        			result = false;
        		}
        		else {
            		reservationEmailError.setVisibility(View.GONE);
        		}
        	}

        	// The time-window check runs only after the other spa fields passed, so its "invalid"
        	// message never stacks with a "required" one.
        	if (result) {
        		result = validDateTime(selectedDateTime, true);
        	}
        }
        
		// Option set minimums are checked for every store type and every set, even after an
		// earlier failure, so all short sets show their errors at once.
		for (OptionSet optionSet : storeItem.optionSets) {
			if (optionSet.minimumModifiers > 0) {

				int modifierSelectedCount = 0;
				
				for (OptionSetModifier modifier : optionSet.modifiers) {
					if (modifier.selected) {
						modifierSelectedCount++;
					}
				}

				if (modifierSelectedCount < optionSet.minimumModifiers) {

					// Finds the field by the id hash set in loadDynamicViews. The error reads the
					// required label followed by the minimum count, for example "Required 2".
					View field = view.findViewById(optionSet.getIdHash());
					TextViewPlus error = (TextViewPlus)field.findViewById(R.id.storeoptionsetfield_error);
					
					scrollablePositions.add(getRelativeTop(field));
					error.setText(IceDescriptions.get("stores", "requiredLabel") + " " + IceNumberManager.formatNumber(optionSet.minimumModifiers));
					error.setVisibility(View.VISIBLE);
					result = false;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Checks only the minute of the day, against inclusive bounds from the lower limit to closing
	 * time. It shows the time error only when showError is true and returns whether the time fits.
	 */
	private boolean validDateTime(DateTime dateTimeToValidate, boolean showError) {
		boolean result = true;
		
		DateTime nowDateTime = IceCalendarManager.getInstance().plusMinutes(storeItem.leadTime);

        DateTime startTime = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(storeItem.startTime);
        DateTime endTime = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(storeItem.endTime);

        // The lower limit is the opening time when the default slot was moved to tomorrow;
        // otherwise it is the later of the opening time and now plus lead time, compared by minute
        // of day.
        DateTime comparisonDateTime = validateAgainstTomorrow ? startTime : startTime.getMinuteOfDay() < nowDateTime.getMinuteOfDay() ? nowDateTime : startTime;
        
        IceLogger.d(TAG, "comparing: " + IceCalendarManager.printDateTime(comparisonDateTime) + " <= " + IceCalendarManager.printDateTime(dateTimeToValidate) + " <= " + IceCalendarManager.printDateTime(endTime));
        
        // For example, with a 9:00 AM to 6:00 PM window (minutes 540 to 1080) and now plus lead at
        // 2:10 PM (850), 1:30 PM (810) fails and 3:00 PM (900) passes.
        if (comparisonDateTime.getMinuteOfDay() <= dateTimeToValidate.getMinuteOfDay() &&  dateTimeToValidate.getMinuteOfDay() <= endTime.getMinuteOfDay()) {
        	
        }
        else {
        	// The time picker passes false so a bad choice keeps its popup open silently; the date
        	// picker and valid() pass true.
        	if (showError) {
                IceLogger.d(TAG, "Spa store time error 2");
        		timeError.setText(IceDescriptions.get("stores", "invalidLabel"));
        		timeError.setVisibility(View.VISIBLE);
        	}
			result = false;
        }
		
		return result;
	}
	
	/**
	 * Only edit mode calls this listener, so callers that open the dialog for editing should set
	 * it before showing it.
	 */
	public void setOnStoreItemUpdatedListener(OnStoreItemUpdatedListener l) {
		onStoreItemUpdatedListener = l;
	}

}
