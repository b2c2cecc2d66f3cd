/*
 * Shows a dialog where the guest picks a date and a time, fills both with the first slot the store
 * can serve, and on Done passes the chosen DateTime to an optional listener before opening a
 * StorePromptDialogFragment. onCreate turns the optional startTime and endTime arguments, given as
 * "h:mm a" strings, into bounds on the current day. loadFragment wires the views and then calls
 * calculateFirstAvailableDateTime, which fills selectedDateTime either from those bounds or, when
 * one is missing, from the cart's next menu availability. The date and time popups each write
 * selectedDateTime, and for dining stores picking a date also replaces the bounds with that day's
 * menu hours. validDateTime checks a candidate against the shared startTime, endTime,
 * isSelectedDayInvalid and validateAgainstTomorrow state, the guest's checkout date and the lead
 * time.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.DatePicker;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.android.widget.TimePicker;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.StoreMenuAvailability;
import com.tornelia.icedroidplus.core.domain.StoreMenuTime;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;

/**
 * This {@code StoreDateTimeDialogFragment} takes in multiple arguments: startTime
 * and endTime to validate the selected date, and leadTime to add minutes to the current
 * date.
 * 
 */
public class StoreDateTimeDialogFragment extends BaseIceDialogFragment {
	/**
	 * Log tag.
	 */
	public static final String TAG = "StoreDateTimeDialogFrag";
	
	/**
	 * The start time limit to select a date from a datepicker.
	 */
	private DateTime startTime;
	
	/**
	 * The end time limit to select a date from a datepicker.
	 */
	private DateTime endTime;
	
    /**
     * Date label, chosen date text and its error text; the validators show the error, and it is
     * hidden whenever a date popup opens or closes.
     */
    private TextViewPlus dateHeader;
    private TextViewPlus date;
    private TextViewPlus dateError;
    
    /**
     * Time counterparts of the date views; time is disabled when a dining store has no menu for
     * the picked date.
     */
    private TextViewPlus timeHeader;
    private TextViewPlus time;
    private TextViewPlus timeError;  
    
    private TextViewPlus description;
    private ButtonPlus done;
    /**
     * Looked up only on tablets, so it stays null on phones.
     */
    private ImageButton close;

    /**
     * The selected date from the date picker.
     */
    private DateTime selectedDateTime;
    
    /**
     * Set when the selected day has no menu time.
     */
    private boolean isSelectedDayInvalid = false;

	
	/**
	 * Holds the minutes to add to the current time.
	 */
	private int leadTime = 0;
	
	/**
	 * Pop up window for the date datepicker
	 */
	private PopupWindow datePickerPw;
	
	/**
	 * Pop up window for the time picker
	 */
	private PopupWindow timePickerPw;
	
	/**
	 * Inflater passed to onCreateView.
	 */
	private LayoutInflater inflater;

	/**
	 * Stays null unless setOnDateTimeSelectedListener is called; Done then only opens the prompt
	 * and dismisses.
	 */
	private OnDateTimeSelectedListener onDateTimeSelectedListener;
	
	/**
	 * Set by calculateFirstAvailableDateTime when the first slot has to move to the next day.
	 * While it is set, validDateTime does not pull the start up to now, the date picker's first
	 * available day moves forward one day, and the time picker's limits are startTime and endTime
	 * shifted one day. Nothing in this class sets it back to false.
	 */
	private boolean validateAgainstTomorrow;
	/**
	 * Signature for the {@link #onDateTimeSelectedListener}.
	 */
	public interface OnDateTimeSelectedListener
	{
		/**
		 * Date Time callback.
		 * 
		 * @param selectedDateTime	The selected date time.
		 */
		public abstract void onDateTimeSelected (DateTime selectedDateTime);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without arguments, leadTime stays 0 and both bounds stay null. With arguments, a missing
		// leadTime key reads as 0.
		if (getArguments() != null)
		{
			leadTime = getArguments().getInt("leadTime");
			
			// Example: "9:30 PM" parses to hour 21, minute 30, and the bound keeps the date,
			// seconds and millis of IceCalendarManager.getInstance() with only hour and minute
			// replaced. A null string leaves the bound null, which later sends
			// calculateFirstAvailableDateTime to the cart's menu availability.
			if (getArguments().getString("startTime") != null)
			{
				IceLogger.d(TAG, "startTime passed in: " + getArguments().getString("startTime"));
				
				DateTime tempStartTime = IceCalendarManager.getDateTimeFormat("h:mm a")
						.parseDateTime(getArguments().getString("startTime"));
				
				startTime = IceCalendarManager.getInstance();
				
				startTime = startTime.withHourOfDay(tempStartTime.getHourOfDay());
				startTime = startTime.withMinuteOfHour(tempStartTime.getMinuteOfHour());
				
				IceLogger.d(TAG, "Corrected start: " + 
						IceCalendarManager.printTimeWithLocale(startTime));
			}
			
			if (getArguments().getString("endTime") != null)
			{
				IceLogger.d(TAG, "Endtime passed in: " + getArguments().getString("endTime"));
				
				DateTime tempEndTime = IceCalendarManager.getDateTimeFormat("h:mm a")
						.parseDateTime(getArguments().getString("endTime"));
				
				endTime = IceCalendarManager.getInstance();
				
				endTime = endTime.withHourOfDay(tempEndTime.getHourOfDay());
				endTime = endTime.withMinuteOfHour(tempEndTime.getMinuteOfHour());
				
				IceLogger.d(TAG, "Corrected end: " + 
						IceCalendarManager.printDateWithLocale(endTime));
			}
		}
	}
	
	/**
	 * Dereferences the views assigned in loadFragment, so it can run only after loadFragment.
	 */
	@Override
	protected void setIceDescriptions ()
	{
		dateHeader.setText(IceDescriptions.get("stores", "dateHeaderLabel"));
		timeHeader.setText(IceDescriptions.get("stores", "timeHeaderLabel"));
		description.setText(IceDescriptions.get("stores", "selectDateTimeText"));
		done.setText(IceDescriptions.get("stores", "doneLabel"));
	}
	
	/**
	 * Stores the inflater for the popup listeners, sizes and dims the dialog window, stops it from
	 * closing on an outside touch, and returns the view with the same layout params.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		
		this.inflater = inflater;
		
		super.onCreateView(inflater, R.layout.store_date_time_dialog_fragment_layout);
		
		WindowManager.LayoutParams lp = this.getDialog().getWindow().getAttributes();

		// Tablet size comes from integer resources in dp, converted to pixels by screen density;
		// for example, 500 at density 2.0 gives 1000 px.
		if (Utility.isTabletDevice(getActivity()) ) 
		{
			int intendedWidthInPixels = getActivity().getResources().getInteger(R.integer.store_dialog_width);
			int intendedHeightInPixels = getActivity().getResources().getInteger(R.integer.store_dialog_height);
			lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedWidthInPixels, getActivity().getResources().getDisplayMetrics());
			lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedHeightInPixels, getActivity().getResources().getDisplayMetrics());
			lp.dimAmount = .8f;
		} 
		else 
		{
			int intendedWidthInPixels = getActivity().getResources().getDisplayMetrics().widthPixels;
			int intendedHeightInPixels = getActivity().getResources().getDisplayMetrics().heightPixels;
			//the dialog fragment takes the full screen on phones
			lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedWidthInPixels, getActivity().getResources().getDisplayMetrics());
			lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedHeightInPixels, getActivity().getResources().getDisplayMetrics());
			lp.dimAmount = .8f;
		}
		 
		
		this.getDialog().getWindow().setAttributes(lp);  
		this.getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		this.getDialog().setCanceledOnTouchOutside(false);
		
		this.view.setLayoutParams(lp);
        
		return this.view;
	}
	
	/**
	 * Looks up every view and attaches the theme drawables and click listeners. The first
	 * available date time is computed only at the end, because that step writes into the date and
	 * time views found here.
	 */
	@Override
	protected void loadFragment() {
		this.view.findViewById(R.id.storedatetimedialog_header)
		.setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
		
		this.view.findViewById(R.id.storedatetimedialog_datebg).setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
		
		this.dateHeader = (TextViewPlus)view.findViewById(R.id.storedatetimedialog_dateheader);
		
		this.dateError = (TextViewPlus)view.findViewById(R.id.storedatetimedialog_dateerror);
		
		this.date = (TextViewPlus)view.findViewById(R.id.storedatetimedialog_date);
		this.date.setHintTextColor(mTheme.textHintSelector(context));
		// The date text and its icon open the same date popup; the time text and its icon are
		// paired the same way below.
		this.date.setOnClickListener(dateFieldClickListener);
		
		ImageView imgDatePicker = (ImageView) view.findViewById(R.id.imgDatePicker);
		imgDatePicker.setOnClickListener(dateFieldClickListener);
    	
    	this.view.findViewById(R.id.storedatetimedialog_timebg).setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
    	
    	this.timeHeader = (TextViewPlus)view.findViewById(R.id.storedatetimedialog_timeheader);
    	
    	this.timeError = (TextViewPlus)view.findViewById(R.id.storedatetimedialog_timeerror);
    	
    	this.time = (TextViewPlus)view.findViewById(R.id.storedatetimedialog_time);
    	this.time.setHintTextColor(mTheme.textHintSelector(context));
    	this.time.setOnClickListener(timeFiledClickListener);
    	
    	ImageView imgTimePicker = (ImageView) view.findViewById(R.id.imgTimePicker);
    	imgTimePicker.setOnClickListener(timeFiledClickListener);
    	
    	this.description = (TextViewPlus)this.view.findViewById(R.id.storedatetimedialog_description);
    	   
    	this.done = (ButtonPlus)this.view.findViewById(R.id.storedatetimedialog_done); 	
    	this.done.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
    	// valid() shows the required or invalid messages and stops the rest on failure. On success
    	// the listener is called first, then the prompt dialog is shown through the Activity's
    	// fragment manager, which needs context to be an Activity, and this dialog is dismissed
    	// last.
    	this.done.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				//onDateTimeSelectedListener may be null if 
				//no listener was set via the setOnDateTimeSelectedListener
				//method. This is fine, we just want to dismiss the dialog
				//fragment.
				if (valid() )
				{
					if (onDateTimeSelectedListener != null)
					{
						onDateTimeSelectedListener.onDateTimeSelected(selectedDateTime);
					}
					StorePromptDialogFragment fragment = new StorePromptDialogFragment();
					fragment.show(((Activity) context).getFragmentManager(), fragment.getTag());
					dismiss();
				}
			}
		});
    	   	
    	// Only tablets get a close button; on phones the done container takes the header gradient
    	// instead.
    	if (Utility.isTabletDevice(this.getActivity())) {
			this.close = (ImageButton) view
					.findViewById(R.id.storedatetimedialog_close);
			this.close.setImageDrawable(mTheme.closePressedSelector(context));

			this.close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

		} else {
			view.findViewById(R.id.storedatetimedialog_donecontainer)
			.setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
		}
    	
    	
    	// Must stay after the lookups above, because it sets the text of the date and time views.
    	calculateFirstAvailableDateTime();
   
	}
	
	/**
	 * Picks the first selectable moment and writes it to selectedDateTime and to the date and time
	 * views. With both bounds known, it takes the later of the start bound and now plus the lead
	 * time rounded up, or the next day's start when that moment is past the end. With a bound
	 * missing, it takes both bounds and the day from the cart's next menu availability.
	 */
	private void calculateFirstAvailableDateTime ()
	{
		DateTime nowDateTime = IceCalendarManager.getInstance()
				.plusMinutes(leadTime);
		
		if (startTime != null && endTime != null)
		{
		
			//Get next rounded 5 minutes for time to be displayed
			int minutesToAdd = (nowDateTime.getMinuteOfHour()/5*5+5) - nowDateTime.getMinuteOfHour();
			
			// Always moves forward to the next multiple of five: minute 37 gives 35+5-37 = 3 and
			// lands on :40, minute 40 gives 5 and lands on :45, and minute 58 gives 2, where
			// plusMinutes carries into the next hour at :00.
			nowDateTime = nowDateTime.plusMinutes(minutesToAdd);
	
			DateTime start = startTime;
			DateTime end = endTime;
	
	
			DateTime comparisonDateTime;
			
			// Compares full instants, date included. Example: with start today at 9:00, end at
			// 21:00, and now at 14:23 with lead 0, the rounded time is 14:25. That is after the
			// start, so 14:25 is compared with the end and becomes the selection.
			if (start.isBefore(nowDateTime) )
			{
				IceLogger.d(TAG, "start is before Now");
				comparisonDateTime = nowDateTime;
			}
			else
			{
				comparisonDateTime = start;
			}
			
			Log.d(TAG, "comparing: " +  IceCalendarManager.printDateTime(comparisonDateTime) + " <= " + IceCalendarManager.printDateTime(end) );
	
			// Inclusive, so a time equal to the end still selects today. Example: now rounding to
			// 21:45 against an end of 21:00 takes the next-day branch, giving tomorrow at 9:00 for
			// a non-dining store.
			if (comparisonDateTime.getMillis() <= end.getMillis() ) {
				selectedDateTime = comparisonDateTime;
				date.setText(IceCalendarManager.printDateWithLocale(selectedDateTime));
				time.setText(IceCalendarManager.printTimeWithLocale(selectedDateTime));
			} else {
				
				//Change the flag to validate against a different start/end time than what is shown
				validateAgainstTomorrow = true;
				
				// Only the local start moves a day here; the startTime and endTime fields keep
				// today's date unless the dining branch below replaces them.
				start = start.plusDays(1);
	                        
				//Dining stores use tomorrow's menu hours
				if (StoreIceActivity.STORE_TYPE.equals(StoreType.DINING))
				{
					// With no menu for tomorrow, the selection falls back to tomorrow at the
					// original start hour and minute.
					StoreMenuTime menuTime = StoreIceActivity.CART.getMenuTime(start);
					
					if (menuTime != null)
					{
						IceLogger.d(TAG, "Changing start and end time for menu times");
						
						DateTime tempStart = IceCalendarManager
                                        .getDateTimeFormat("h:mm a")
                                        .parseDateTime(menuTime.startTime);
						// The fields take the menu's hour and minute and move one day ahead. The
						// local start then copies that hour and minute so the selection matches
						// the new bounds.
						startTime = startTime.withHourOfDay(tempStart.getHourOfDay());
						startTime = startTime.withMinuteOfHour(tempStart.getMinuteOfHour());
						startTime = startTime.plusDays(1);
						
						DateTime tempEnd = IceCalendarManager
                                        .getDateTimeFormat("h:mm a")
                                        .parseDateTime(menuTime.endTime);
						endTime = endTime.withHourOfDay(tempEnd.getHourOfDay());
						endTime = endTime.withMinuteOfHour(tempEnd.getMinuteOfHour());
						endTime = endTime.plusDays(1);
						
						start = start.withHourOfDay(startTime.getHourOfDay());
						start = start.withMinuteOfHour(startTime.getMinuteOfHour());
					}
				}
				
				selectedDateTime = start;
				date.setText(IceCalendarManager.printDateWithLocale(selectedDateTime));
				time.setText(IceCalendarManager.printTimeWithLocale(selectedDateTime));
			}
			
			
		}
		else {
			
			// Reached when either bound is missing. The returned availability supplies both the
			// day (mDay) and the menu hours, and the code reads both without a check, so the call
			// must return an availability that carries a menu time.
			StoreMenuAvailability nextAvailableStoreMenuTime = StoreIceActivity.CART
					.getNextMenuAvailability(nowDateTime);
			
			DateTime tempStart = IceCalendarManager
			        .getDateTimeFormat("h:mm a")
			        .parseDateTime(nextAvailableStoreMenuTime.mStoreMenuTime.startTime);
			
			// An existing bound keeps its own date until the withDate calls below; a missing one
			// starts from IceCalendarManager.getInstance().
			if (startTime == null)
			{
				startTime = IceCalendarManager.getInstance();
			}
			
			startTime = startTime.withHourOfDay(tempStart.getHourOfDay());
			startTime = startTime.withMinuteOfHour(tempStart.getMinuteOfHour());
			
			DateTime tempEnd = IceCalendarManager
			        .getDateTimeFormat("h:mm a")
			        .parseDateTime(nextAvailableStoreMenuTime.mStoreMenuTime.endTime);
			
			if (endTime == null)
			{
				endTime = IceCalendarManager.getInstance();
			}
			
			endTime = endTime.withHourOfDay(tempEnd.getHourOfDay());
			endTime = endTime.withMinuteOfHour(tempEnd.getMinuteOfHour());
			
			// mDay is reassigned on the returned availability object itself to carry the menu
			// start hour and minute, and it becomes selectedDateTime below; its seconds and millis
			// stay as they were.
			nextAvailableStoreMenuTime.mDay = nextAvailableStoreMenuTime.mDay
					.withHourOfDay(startTime.getHourOfDay());
			
			nextAvailableStoreMenuTime.mDay = nextAvailableStoreMenuTime.mDay
					.withMinuteOfHour(startTime.getMinuteOfHour());
			
			// Year, month and day are set together, so a day that does not exist in the current
			// month, for example day 31 while the month is still April, is never set on its own.
			startTime = startTime.withDate(nextAvailableStoreMenuTime.mDay.getYear(),
					nextAvailableStoreMenuTime.mDay.getMonthOfYear(),
					nextAvailableStoreMenuTime.mDay.getDayOfMonth());
			
			endTime = endTime.withDate(nextAvailableStoreMenuTime.mDay.getYear(),
					nextAvailableStoreMenuTime.mDay.getMonthOfYear(),
					nextAvailableStoreMenuTime.mDay.getDayOfMonth());
			
			// validateAgainstTomorrow is not touched on this path, so validation uses these bounds
			// on mDay's date.
			selectedDateTime = nextAvailableStoreMenuTime.mDay;
			
			date.setText(IceCalendarManager.printDateWithLocale(selectedDateTime));
			time.setText(IceCalendarManager.printTimeWithLocale(selectedDateTime));
		}
		
		
	}
	
	/**
	 * When nothing is selected, shows "required" under both date and time; otherwise it calls
	 * validDateTime with errors shown. Returns false on any failure.
	 */
	private boolean valid ()
	{
		boolean result = true;
		
		if (selectedDateTime == null )
		{
			dateError.setText(IceDescriptions.get("stores", "requiredLabel"));
			dateError.setVisibility(View.VISIBLE);
			
			result = false;
		}
			
		if (selectedDateTime == null )
		{
			timeError.setText(IceDescriptions.get("stores", "requiredLabel"));
			timeError.setVisibility(View.VISIBLE);
			
			result = false;
		}
			
		if (result) {
			result = validDateTime (selectedDateTime, true);
		}
		
		return result;
	}
	
	/**
	 * Validate the dateTime passed in against start time and end time.
	 * 
	 * @param dateTimeToValidate DateTime to Validate
	 * @param showError Whether to show errors in the error label fields.
	 * @return	true if valid, false otherwise
	 */
	private boolean validDateTime (final DateTime dateTimeToValidate, boolean showError)
	{
		// Fails at once when the picked dining day has no menu or a bound is missing. In that case
		// only the date error is shown, even when showError is false.
		boolean result = !isSelectedDayInvalid && startTime != null && endTime != null;

		if (result)
		{
			DateTime nowDateTime = IceCalendarManager.getInstance()
					.plusMinutes(leadTime);
			
			DateTime start = startTime;
			DateTime end = endTime;

			// When the chosen day is not after today, the window is narrowed so it cannot open
			// before now plus the lead time. When validating against tomorrow, "now" must not cut
			// into the window.
			if (start.isBefore(nowDateTime) && !validateAgainstTomorrow
					&& DateTimeComparator.getDateOnlyInstance().compare(dateTimeToValidate, nowDateTime) <= 0) {
				IceLogger.d(TAG, "Replaced start time");
				// Example: with bounds 9:00 to 21:00 and now plus lead at 14:20 today, the start
				// becomes 14:20. A pick of 13:00 today then fails, while 13:00 tomorrow passes.
				start = nowDateTime;
			}

			IceLogger.d(TAG, "comparing: " + IceCalendarManager.printDateTime(start) + " <= " +
					IceCalendarManager.printDateTime(dateTimeToValidate) + " <= " +
					IceCalendarManager.printDateTime(end) );
			
			// The date is checked only against the guest's checkout date, compared by calendar day
			// as an upper limit; no earlier-date limit is checked in this method.
			DateTimeComparator dateOnlyComparator = DateTimeComparator.getDateOnlyInstance();
			
			int comparatorResultOfLastAvailableDay = dateOnlyComparator.compare(
					dateTimeToValidate,
					GuestUserInfo.getInstance().checkOutDate);
			
			if (comparatorResultOfLastAvailableDay > 0)
			{
				if (showError)
				{
					dateError.setText(IceDescriptions.get("stores", "invalidLabel"));
					dateError.setVisibility(View.VISIBLE);
				}
				
				result = false;
				IceLogger.d(TAG, "Failed validate 2");
			}
			else if (!(start.getMinuteOfDay() <= dateTimeToValidate
					.getMinuteOfDay() && dateTimeToValidate.getMinuteOfDay() <= end
					.getMinuteOfDay())) {
				
				if (showError)
				{
					timeError.setText(IceDescriptions.get("stores", "invalidLabel"));
					timeError.setVisibility(View.VISIBLE);
				}

				result = false;
				IceLogger.d(TAG, "Failed validate 3");
			}
		}
		else
		{
			dateError.setText(IceDescriptions.get("stores", "invalidLabel"));
			dateError.setVisibility(View.VISIBLE);
			
			IceLogger.d(TAG, "Failed validate 1");
		}

		return result;
	}
	
	/**
	 * Builds a new date popup on every click and stores it in datePickerPw. The nested listeners
	 * read that field, so they act on the latest popup.
	 */
	private View.OnClickListener dateFieldClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View clickedView) {
			final View v = StoreDateTimeDialogFragment.this.inflater.inflate(R.layout.date_picker_popup_layout, null, false);
			
			// Popup size comes from integer resources, in dp
			{
				final int intendedPopupWidthTablet;
				final int intendedPopupHeightTablet;
				final int datePickerPopupWidthTablet;
				final int datePickerPopupHeightTablet;
				
				intendedPopupWidthTablet = StoreDateTimeDialogFragment.this.getActivity().getResources().getInteger(R.integer.date_picker_popup_width);   
			    intendedPopupHeightTablet = StoreDateTimeDialogFragment.this.getActivity().getResources().getInteger(R.integer.date_picker_popup_height);   
			    datePickerPopupWidthTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupWidthTablet, StoreDateTimeDialogFragment.this.getActivity().getResources().getDisplayMetrics());
			    datePickerPopupHeightTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupHeightTablet, StoreDateTimeDialogFragment.this.getActivity().getResources().getDisplayMetrics());
			    // The final true makes the popup focusable; its size is the dp resource values
			    // converted to pixels.
			    final PopupWindow pw = new PopupWindow(v, datePickerPopupWidthTablet, datePickerPopupHeightTablet, true);
			    StoreDateTimeDialogFragment.this.datePickerPw = pw;
			    	
			}	
			
			final DatePicker datePicker = (DatePicker)v.findViewById(R.id.datePickerPopupLayout_datePicker);
			
			datePicker.setContext(StoreDateTimeDialogFragment.this.getActivity());
			
			if (validateAgainstTomorrow)
			{
				// Keeps the picker's first selectable day in step with a first slot that was moved
				// to tomorrow.
				datePicker.firstAvailableDay = datePicker.firstAvailableDay.plusDays(1);
			}
			
			// If we've initialized the date (selectedDateTime) prior, set the new
			// date picker with that value.
			if (StoreDateTimeDialogFragment.this.selectedDateTime != null) {
				datePicker.setDate(StoreDateTimeDialogFragment.this.selectedDateTime);
			}
			
			datePicker.outsideArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					StoreDateTimeDialogFragment.this.datePickerPw.dismiss();
				}
			});

			StoreDateTimeDialogFragment.this.datePickerPw.setClippingEnabled(false);
			StoreDateTimeDialogFragment.this.datePickerPw.setBackgroundDrawable(new BitmapDrawable());
			StoreDateTimeDialogFragment.this.datePickerPw.showAtLocation(StoreDateTimeDialogFragment.this.view, Gravity.CENTER, 0, 0);
			// Opening or closing the popup hides any earlier date error before the new choice is
			// validated.
			StoreDateTimeDialogFragment.this.datePickerPw.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					dateError.setVisibility(View.INVISIBLE);
				}
			});
			dateError.setVisibility(View.INVISIBLE);
			
			datePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
				@Override
				public void onDateChanged() {     
					
					// Takes the picked date as the new selection and closes the popup before the
					// bounds are updated and the selection is checked again.
					selectedDateTime = datePicker.selectedDate;

					date.setText(IceCalendarManager.printDateWithLocale(selectedDateTime));
					datePickerPw.dismiss();
					
					if (StoreIceActivity.STORE_TYPE.equals(StoreType.DINING))
					{
						// The menu is looked up by the newly picked date, and afterwards the
						// bounds are moved onto the picked date.
						StoreMenuTime menuTime = StoreIceActivity.CART.getMenuTime(selectedDateTime);
						
						if (menuTime != null)
						{
							DateTime tempStart = IceCalendarManager
	                                        .getDateTimeFormat("h:mm a")
	                                        .parseDateTime(menuTime.startTime);
							startTime = startTime.withHourOfDay(tempStart.getHourOfDay());
							startTime = startTime.withMinuteOfHour(tempStart.getMinuteOfHour());
							
							startTime = startTime.withDayOfYear(selectedDateTime.getDayOfYear());
							startTime = startTime.withMonthOfYear(selectedDateTime.getMonthOfYear());
							startTime = startTime.withYear(selectedDateTime.getYear());
							
							DateTime tempEnd = IceCalendarManager
	                                        .getDateTimeFormat("h:mm a")
	                                        .parseDateTime(menuTime.endTime);
							endTime = endTime.withHourOfDay(tempEnd.getHourOfDay());
							endTime = endTime.withMinuteOfHour(tempEnd.getMinuteOfHour());
							
							endTime = endTime.withDayOfYear(selectedDateTime.getDayOfYear());
							endTime = endTime.withMonthOfYear(selectedDateTime.getMonthOfYear());
							endTime = endTime.withYear(selectedDateTime.getYear());
							
							IceLogger.d(TAG, "Setting start and end from menu time");
							IceLogger.d(TAG, "Start: " + IceCalendarManager.printTimeWithLocale(startTime));
							IceLogger.d(TAG, "End: " + IceCalendarManager.printTimeWithLocale(endTime));
							
							// A day with a menu clears the invalid flag and enables the time field
							// again. A day without one sets the flag, which makes every
							// validDateTime call fail until another day is picked.
							isSelectedDayInvalid = false;
							
							time.setEnabled(true);
						}
						else
						{
							isSelectedDayInvalid = true;
							
							time.setEnabled(false);
						}
					}
					
					// Runs the full check so a date or time error for the new day shows at once; a
					// non-dining store keeps its existing bounds for this check.
					valid();
				}
			});
		}
	};
	
	/**
	 * Builds a new time popup on each click. It starts the picker at the current selection, or at
	 * now plus the lead time when nothing is selected, and limits it by startTime and endTime.
	 */
	private View.OnClickListener timeFiledClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			final View popupContainer = inflater.inflate(R.layout.time_picker_popup_layout, null, false);
			
			
			// Popup size comes from integer resources, in dp
			final int timePickerPopupWidthTablet;
			final int timePickerPopupHeightTablet;
			
			final int intendedPopupWidthTablet;
			final int intendedPopupHeightTablet;
			
			intendedPopupWidthTablet = StoreDateTimeDialogFragment.this.getActivity().getResources().getInteger(R.integer.time_picker_popup_width);   
		    intendedPopupHeightTablet = StoreDateTimeDialogFragment.this.getActivity().getResources().getInteger(R.integer.time_picker_popup_height);   
		    timePickerPopupWidthTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupWidthTablet, StoreDateTimeDialogFragment.this.getActivity().getResources().getDisplayMetrics());
		    timePickerPopupHeightTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupHeightTablet, StoreDateTimeDialogFragment.this.getActivity().getResources().getDisplayMetrics());
		    final PopupWindow pw = new PopupWindow(popupContainer, timePickerPopupWidthTablet, timePickerPopupHeightTablet, true);
			StoreDateTimeDialogFragment.this.timePickerPw = pw;
			
			final TimePicker timePicker = (TimePicker)popupContainer.findViewById(R.id.timePickerPopupLayout_timePicker);
			
			timePicker.setContext(StoreDateTimeDialogFragment.this.getActivity());
		
			if (StoreDateTimeDialogFragment.this.selectedDateTime != null) {
				timePicker.setTime(StoreDateTimeDialogFragment.this.selectedDateTime);
				timePicker.leadTime = leadTime;
			} else {
				DateTime nowDateTime = IceCalendarManager.getInstance()
						.plusMinutes(leadTime);
				timePicker.leadTime = leadTime;
				timePicker.setTime(nowDateTime);
			}
			
			timePicker.outsideArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					StoreDateTimeDialogFragment.this.timePickerPw.dismiss();
				}
			});
			
			if (validateAgainstTomorrow)
			{
				IceLogger.d(TAG, "TimePicker to evaluelate to tomorrow");
				
				// While validateAgainstTomorrow is set, the picker's limits are the bounds moved
				// one day forward.
				timePicker.restrictedStartTime = startTime.plusDays(1);
				timePicker.restrictedEndTime = endTime.plusDays(1);
				
			}
			else
			{
				timePicker.restrictedStartTime = startTime;
				timePicker.restrictedEndTime = endTime;
			}
			
			// Runs only after both limits and leadTime are set on the picker.
			timePicker.setTimeRestrictions();
			
			timePicker.doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Checks with showError false: a time out of range keeps the popup open with
					// no message, while a valid time becomes the selection, clears the time error
					// and closes the popup.
					if(validDateTime(timePicker.dateTime, false )) {
						selectedDateTime = timePicker.dateTime;

						time.setText(IceCalendarManager.printTimeWithLocale(selectedDateTime));
						timeError.setVisibility(View.INVISIBLE);
						timePickerPw.dismiss();
					}
				}
			});
			
			StoreDateTimeDialogFragment.this.timePickerPw.setClippingEnabled(false);
			StoreDateTimeDialogFragment.this.timePickerPw.setBackgroundDrawable(new BitmapDrawable());
			StoreDateTimeDialogFragment.this.timePickerPw.showAtLocation(StoreDateTimeDialogFragment.this.view, Gravity.CENTER, 0, 0);
			StoreDateTimeDialogFragment.this.timePickerPw.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					timeError.setVisibility(View.INVISIBLE);
				}
			});
			timeError.setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * Replaces any earlier listener; passing null means Done only opens the prompt and dismisses.
	 */
	public void setOnDateTimeSelectedListener (final OnDateTimeSelectedListener listener)
	{
		onDateTimeSelectedListener = listener;
	}
}
