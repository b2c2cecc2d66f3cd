/*
 * Shows a guest-details form in a dialog, validates it, registers the key SDK on this device when
 * needed, and posts the details to a registration URL. onCreate copies the URLs, token, ids and
 * card image from the arguments. loadFragment binds and themes the views, defaults arrival to now
 * and departure to one day later, and starts loadMobileKeyInfoContent, whose reply fills the
 * labels, hints and error texts. Pressing submit copies the text fields into string fields and
 * runs verifyFields, then either initializes and registers the key interface or goes straight to
 * RegisterMobileKey. A 201 reply caches the Location header and a status, and failures after
 * validation show a message in overallError.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import butterknife.ButterKnife;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.DatePicker;
import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.android.widget.IceScrollView;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.MobileKeyInfo;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.mobilekey.MobileKeyInitializationListener;
import com.tornelia.icedroidplus.core.utility.mobilekey.MobileKeyInterface;
import com.tornelia.icedroidplus.core.utility.mobilekey.MobileKeyInterfaceNone;
import com.tornelia.icedroidplus.core.utility.mobilekey.MobileKeyRegistrationListener;

import java.text.SimpleDateFormat;

import org.joda.time.DateTime;

public class MobileKeyGuestInfoDialogFragment extends BaseIceDialogFragment{

	/**
	 * Log tag passed to every IceLogger call in this class.
	 */
	public static final String TAG = "MobileKeyGuestInfoDialogFragment";
	
	private ImageView image;
	private TextViewPlus titleText;
	
	private RelativeLayout content;
	private RelativeLayout submitContainer;
	
	/**
	 * Input fields whose text is copied into name, email, phoneNum and confirm on each submit
	 * press.
	 */
	private EditTextPlus nameEdit;
	private EditTextPlus emailEdit;
	private EditTextPlus phoneEdit;
	private EditTextPlus confirmEdit;
	
	/**
	 * Snapshots of the edit fields, taken on the UI thread at submit. verifyFields checks them and
	 * RegisterMobileKey's background task sends them, so the task never reads the views.
	 */
	private String name;
	private String email;
	private String phoneNum;
	private String confirm;

	private ButtonPlus submit;
	
	/**
	 * Date row backgrounds, set activated while their picker popup is open and cleared when it
	 * closes.
	 */
	private LinearLayout arrivalDateBg;
	private LinearLayout departureDateBg;
	
	/**
	 * Form-wide message for load, SDK and registration failures; hidden again at the start of each
	 * submit.
	 */
	private TextViewPlus overallError;

	private TextViewPlus nameHeader;
	private TextViewPlus emailHeader;
	private TextViewPlus phoneHeader;
	private TextViewPlus arrivalHeader;
	private TextViewPlus departureHeader;
	private TextViewPlus confirmHeader;

	/**
	 * Per-field error labels. verifyFields switches them between VISIBLE and INVISIBLE, so a
	 * hidden error still keeps its space in the layout and the form does not shift.
	 */
	private TextViewPlus nameError;
	private TextViewPlus emailError;
	private TextViewPlus phoneError;
	private TextViewPlus arrivalDateError;
	private TextViewPlus departureDateError;
	private TextViewPlus confirmError;
	
	/**
	 * Chosen stay dates. loadFragment starts them at now and one day later, the pickers replace
	 * them, verifyFields requires departure strictly after arrival, and RegisterMobileKey formats
	 * both with dateFormat.
	 */
	private DateTime arrivalDateTime;
	private DateTime departureDateTime;
	
	private TextViewPlus arrivalDate;
	private TextViewPlus departureDate;

	/**
	 * Latest popup for each picker. Each click builds a new popup and overwrites this field, and
	 * the inner listeners dismiss through it.
	 */
	private PopupWindow arrivalDatePickerPw;
	private PopupWindow departureDatePickerPw;
	
	/**
	 * Spinner shown in place of content while a submit is in flight.
	 */
	private ProgressBar progress;
	
	/**
	 * Texts from the info service. This field is null until loadMobileKeyInfoContent's background
	 * task parses a successful reply.
	 */
	private MobileKeyInfo mobileKeyInfo;
	
	/**
	 * Created anew on each submit that still needs SDK registration. The init and registration
	 * callbacks continue the chain through this field.
	 */
	private MobileKeyInterface keyInterface;
	
	/**
	 * Values copied from the fragment arguments in onCreate. A key missing from the arguments
	 * leaves its field null.
	 */
	private String title;
	private String cardImage;
	private String icsUrl;
	private String registrationURL;
	private String registrationToken;
	private String invitationGuid;
	private String deviceId;
	
	/**
	 * Scrolled fully down whenever a failure message is shown after submit.
	 */
	private IceScrollView iceScrollView;
	/**
	 * Year-month-day pattern with four-digit year and zero-padded month and day. It formats both
	 * dates in the registration body and parses the arrival picker's fixed earliest day.
	 */
	private final SimpleDateFormat dateFormat = IceCalendarManager.getSimpleDateFormat("yyyy-MM-dd");
	/**
	 * Localized labels loaded in setIceDescriptions. verifyFields writes them into the error
	 * views.
	 */
	private String fieldMissingError;
	private String fieldInvalidError;
	
	
	/**
	 * Copies the dialog settings from the arguments before any view exists. Without arguments all
	 * seven fields stay null, and a null registration token later makes submit show the general
	 * error.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getArguments() != null)
		{
			title = getArguments().getString("title");
			cardImage = getArguments().getString("cardImage");
			registrationToken = getArguments().getString("token");
			icsUrl = getArguments().getString("icsUrl");
			registrationURL = getArguments().getString("submitUrl");
			invitationGuid = getArguments().getString("invitation");
			deviceId = getArguments().getString("deviceId");
		}
	}
	
	/**
	 * Sizes the dialog window before returning the inflated view. Tablets read width and height
	 * integers as dp, so 600 at a density of 2.0 becomes 1200 px. Phones take the full display
	 * size, which the pixel unit conversion leaves unchanged, so a 1080-pixel-wide screen gives a
	 * 1080-pixel-wide dialog. Both dim the background to 80%, and touches outside do not cancel
	 * the dialog.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		super.onCreateView(inflater, R.layout.mobile_key_guest_info_dialog_fragment_layout);

        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        if (Utility.isTabletDevice(getActivity()))
        {
            int intendedWidthInPixels = getActivity().getResources().getInteger(R.integer.form_dialog_width);
            int intendedHeightInPixels = getActivity().getResources().getInteger(R.integer.form_dialog_height);
            lp.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedWidthInPixels, getActivity().getResources().getDisplayMetrics());
            lp.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedHeightInPixels, getActivity().getResources().getDisplayMetrics());
            lp.dimAmount = .80f;
        } else {
            int intendedWidthInPixels = getActivity().getResources().getDisplayMetrics().widthPixels;
            int intendedHeightInPixels = getActivity().getResources().getDisplayMetrics().heightPixels;
            lp.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedWidthInPixels, getActivity().getResources().getDisplayMetrics());
            lp.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedHeightInPixels, getActivity().getResources().getDisplayMetrics());
            lp.dimAmount = .80f;
        }
		getDialog().getWindow().setAttributes(lp);
		getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getDialog().setCanceledOnTouchOutside(false);
        this.view.setLayoutParams(lp);
        
		return view;
	}

	/**
	 * Binds and themes every view, defaults the dates, wires the pickers and submit, then starts
	 * the info request. Headers, hints and the submit label keep their layout text until the reply
	 * fills them in.
	 */
	@Override
	protected void loadFragment() {

		// A one-night default: departure is one calendar day after the current moment, so a fresh
		// form passes the departure check without any picking.
		arrivalDateTime = IceCalendarManager.getInstance();
		departureDateTime = arrivalDateTime.plusDays(1);
		
    	ButterKnife.findById(view, R.id.mobile_key_guest_info_dialog_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
    	iceScrollView = ButterKnife.findById(view, R.id.mobile_key_guest_info_dialog_scrollview);
    	image = (ImageView) view.findViewById(R.id.mobile_key_guest_info_dialog_image);
        // The null check lets a layout without the card image still load. The argument's card
        // image shows first, and a successful info reply later loads the server's large image into
        // the same view.
        if (image != null) {
            IceImageManager.getInstance().loadImage(getActivity(), cardImage, image);
        }
    	titleText = (TextViewPlus) view.findViewById(R.id.mobile_key_guest_info_dialog_title);
    	titleText.setText(title);

    	content = (RelativeLayout) view.findViewById(R.id.mobile_key_guest_info_dialog_content);
    	submitContainer = (RelativeLayout) view.findViewById(R.id.mobile_key_guest_info_dialog_submit_container);
    	
    	overallError = (TextViewPlus) view.findViewById(R.id.mobile_key_guest_info_dialog_overall_error);

    	nameHeader = (TextViewPlus) view.findViewById(R.id.mobile_key_guest_info_dialog_nameheader);
    	nameError = (TextViewPlus) view.findViewById(R.id.mobile_key_guest_info_dialog_nameerror);
    	nameEdit = (EditTextPlus) view.findViewById(R.id.mobile_key_guest_info_dialog_name);
    	nameEdit.setHintTextColor(mTheme.textHintSelector(context));
    	nameEdit.setBackgroundDrawable(mTheme.fieldBgSelector(context));

    	emailHeader = (TextViewPlus) view.findViewById(R.id.mobile_key_guest_info_dialog_emailheader);
    	emailError = (TextViewPlus) view.findViewById(R.id.mobile_key_guest_info_dialog_emailerror);
    	emailEdit = (EditTextPlus) view.findViewById(R.id.mobile_key_guest_info_dialog_email);
    	emailEdit.setHintTextColor(mTheme.textHintSelector(context));
    	emailEdit.setBackgroundDrawable(mTheme.fieldBgSelector(context));

    	phoneHeader = (TextViewPlus) view.findViewById(R.id.mobile_key_guest_info_dialog_phoneheader);
    	phoneError = (TextViewPlus) view.findViewById(R.id.mobile_key_guest_info_dialog_phoneerror);
		phoneEdit = (EditTextPlus) view.findViewById(R.id.mobile_key_guest_info_dialog_phone);
		phoneEdit.setHintTextColor(mTheme.textHintSelector(context));
		phoneEdit.setBackgroundDrawable(mTheme.fieldBgSelector(context));
		
    	arrivalHeader = (TextViewPlus) view.findViewById(R.id.mobile_key_guest_info_dialog_arrivaldateheader);
    	arrivalDateError = (TextViewPlus) view.findViewById(R.id.mobile_key_guest_info_dialog_arrivaldateerror);
    	arrivalDateBg = (LinearLayout) view.findViewById(R.id.mobile_key_guest_info_dialog_arrivaldatebg);
    	arrivalDateBg.setBackgroundDrawable(mTheme.fieldBgSelector(context));
    	arrivalDate = (TextViewPlus) view.findViewById(R.id.mobile_key_guest_info_dialog_arrivaldate);
    	arrivalDate.setHintTextColor(mTheme.textHintSelector(context));
    	arrivalDate.setOnClickListener(arrivalDateClickListener);
    	
    	arrivalDate.setText(IceCalendarManager.printDateWithLocale(arrivalDateTime));
		
    	departureHeader = (TextViewPlus) view.findViewById(R.id.mobile_key_guest_info_dialog_departure_dateheader);
    	departureDateError = (TextViewPlus) view.findViewById(R.id.mobile_key_guest_info_dialog_departure_dateerror);
    	departureDateBg = (LinearLayout) view.findViewById(R.id.mobile_key_guest_info_dialog_departure_datebg);
    	departureDateBg.setBackgroundDrawable(mTheme.fieldBgSelector(context));
    	departureDate = (TextViewPlus) view.findViewById(R.id.mobile_key_guest_info_dialog_departure_date);
    	departureDate.setHintTextColor(mTheme.textHintSelector(context));
    	departureDate.setOnClickListener(departureDateClickListener);
    	
    	departureDate.setText(IceCalendarManager.printDateWithLocale(departureDateTime));

    	confirmHeader = (TextViewPlus) view.findViewById(R.id.mobile_key_guest_info_dialog_confirmheader);
    	confirmError = (TextViewPlus) view.findViewById(R.id.mobile_key_guest_info_dialog_confirmerror);
    	confirmEdit = (EditTextPlus) view.findViewById(R.id.mobile_key_guest_info_dialog_confirm);
    	confirmEdit.setHintTextColor(mTheme.textHintSelector(context));
    	confirmEdit.setBackgroundDrawable(mTheme.fieldBgSelector(context));

    	submit = (ButtonPlus) view.findViewById(R.id.mobile_key_guest_info_dialog_submit);
    	submit.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
    	submit.setOnClickListener(new View.OnClickListener() {
			
			// Submit handler. Text is copied first because verifyFields and RegisterMobileKey read
			// the string fields, not the views. When the checks pass, the form is swapped for the
			// spinner. The SDK chain runs only when the cache has no registration flag; otherwise
			// the details are posted at once.
			@Override
			public void onClick(View v) {
				// Cleared so a message from an earlier failed attempt does not stay on screen
				// during the new one.
				overallError.setVisibility(View.GONE);
				
				name = nameEdit.getText().toString();
				email = emailEdit.getText().toString();
				phoneNum = phoneEdit.getText().toString();
				confirm = confirmEdit.getText().toString();
				
				// When this returns false, verifyFields has already shown the field errors, and
				// the form stays up for edits.
				if (verifyFields())
	    		{
					content.setVisibility(View.GONE);
					progress.setVisibility(View.VISIBLE);
					
					// The key SDK is registered once per device before the guest info is sent
					if (!IceCache.get(context, "MobileKeySDKRegistered", false))
            		{
                		// A new interface is created for each attempt, and its callbacks reach
                		// back through the keyInterface field.
                		keyInterface = new MobileKeyInterfaceNone();
                		// Logs only whether a token exists, never its value.
                		IceLogger.d(TAG, "Token: " + (registrationToken != null ? "present" : "null"));
                		// A token that is null, or the literal text "null" in any letter case,
                		// counts as missing and goes to the general error branch.
                		if (registrationToken != null && !registrationToken.equalsIgnoreCase("null"))
                		{
	                    	// Initialization is asynchronous. Completion triggers
	                    	// CompleteRegistration with the token, and that callback then triggers
	                    	// the post. The context is cast to Activity, so a non-Activity context
	                    	// throws ClassCastException here.
	                    	keyInterface.Initialize((Activity) context, new MobileKeyInitializationListener() {
			        			@Override
								public void InitializationCompleted() {
			        				IceLogger.d(TAG, "Init Complete");
									keyInterface.CompleteRegistration(registrationToken, new MobileKeyRegistrationListener() {
										
										// Sets the registration flag first, so a later failure of
										// the post does not repeat SDK registration on the next
										// submit. It then synchronizes and posts the guest
										// details.
										@Override
										public void RegistrationCompleted() {
							        		IceLogger.d(TAG, "Completed Registration");
											IceCache.put(context, "MobileKeySDKRegistered", true);
											keyInterface.Synchronize();
											RegisterMobileKey();
										}

										// The flag stays unset, so the next submit runs
										// initialization again. With no active network the network
										// text is shown; otherwise the general text is shown.
										@Override
										public void RegistrationFailed() {
							        		IceLogger.d(TAG, "Failed Registration");
											if (isNetworkConnected()) {
												overallError.setText(mobileKeyInfo.MobileKeyGeneralError);
											}
											else
											{
												overallError.setText(mobileKeyInfo.MobileKeyNetworkError);
											}
											content.setVisibility(View.VISIBLE);
											progress.setVisibility(View.GONE);
											overallError.setVisibility(View.VISIBLE);
											iceScrollView.fullScroll(ScrollView.FOCUS_DOWN);
										}
									});
								}
								
								// Recovers the same way as a failed registration: the form
								// returns, the spinner hides, and the view scrolls to the message.
								@Override
								public void InitializationCompletedFailed() {
			        				IceLogger.d(TAG, "Init Failed");
									content.setVisibility(View.VISIBLE);
									progress.setVisibility(View.GONE);
									if (isNetworkConnected()) {
										overallError.setText(mobileKeyInfo.MobileKeyGeneralError);
									}
									else
									{
										overallError.setText(mobileKeyInfo.MobileKeyNetworkError);
									}
									overallError.setVisibility(View.VISIBLE);
									iceScrollView.fullScroll(ScrollView.FOCUS_DOWN);
								}
							});
                		}
                		else
                		{
                			// With the token missing, the submit container is hidden too, so this
                			// dialog offers no further submit.
                			overallError.setText(mobileKeyInfo.MobileKeyGeneralError);
                			overallError.setVisibility(View.VISIBLE);
                			progress.setVisibility(View.GONE);
                			content.setVisibility(View.VISIBLE);
                			submitContainer.setVisibility(View.GONE);
							iceScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                		}
            		}
                	else
                	{
                		// Already registered on this device, so the code goes straight to the
                		// post.
                		RegisterMobileKey();
                	}
	    		}
			}
		});
    	
    	// Bound after the submit listener is set. That listener reads progress only when clicked,
    	// after loadFragment has returned.
    	progress = (ProgressBar) view.findViewById(R.id.mobile_key_guest_info_dialog_progress);
    	
    	// Tablets put the dark gradient behind the title. Phones put it on a separate image
    	// overlay, theme the submit container, and pass the image to the inherited baseImage
    	// field.
    	if (Utility.isTabletDevice(getActivity())) {
    		titleText.setBackgroundDrawable(mTheme.blackTransGradient(context));
    	}
    	else
    	{
    		ButterKnife.findById(view, R.id.mobile_key_guest_info_dialog_imagegradient).setBackgroundDrawable(mTheme.blackTransGradient(context));
    		ButterKnife.findById(view, R.id.mobile_key_guest_info_dialog_submit_container).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
    		baseImage = image;
    	}
    	
    	// Started last, after every view is bound, because its onPostExecute writes into them.
    	loadMobileKeyInfoContent();

	}
	
	/**
	 * Loads the two generic validation labels that verifyFields shows.
	 */
	@Override
	protected void setIceDescriptions()
	{
		fieldMissingError = IceDescriptions.get("request", "validationRequiredLabel");
		fieldInvalidError = IceDescriptions.get("request", "validationInvalidLabel");
	}

	/**
	 * Opens the arrival picker in a centered popup sized from dp integer resources. The earliest
	 * day is a fixed date parsed with dateFormat, and the picker starts at the current arrival.
	 * Picking a date stores it, updates the label and closes the popup. Departure does not move
	 * with it, so a departure left on or before the new arrival is caught later by verifyFields.
	 */
	private View.OnClickListener arrivalDateClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// Drops edit focus and hides the soft keyboard before the popup opens.
			clearAllFocus();
			arrivalDateBg.setActivated(true);
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.date_picker_popup_layout, null, false);
            int intendedPopupWidthTablet = (int)getActivity().getResources().getInteger(R.integer.date_picker_popup_width);
        	int intendedPopupHeightTablet = (int)getActivity().getResources().getInteger(R.integer.date_picker_popup_height);
        	int datePickerPopupWidthTablet = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupWidthTablet, getActivity().getResources().getDisplayMetrics());
        	int datePickerPopupHeightTablet = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupHeightTablet, getActivity().getResources().getDisplayMetrics());
            // The last argument makes the popup focusable, so it receives key events such as Back
            // while open.
            final PopupWindow pw = new PopupWindow(v, datePickerPopupWidthTablet, datePickerPopupHeightTablet, true);
            arrivalDatePickerPw = pw;
            
        	
            final DatePicker datePicker = (DatePicker) v.findViewById(R.id.datePickerPopupLayout_datePicker);
            datePicker.setContext(getActivity());
            datePicker.setFirstAvailableDay(IceCalendarManager.getDateTimeFormatWithLocale(dateFormat.toPattern()).parseDateTime("2016-06-01"));
            if (arrivalDateTime != null) {
                datePicker.setDate (arrivalDateTime);
            }
            // Tapping the picker's outside area closes the popup without changing the date.
            datePicker.outsideArea.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    arrivalDatePickerPw.dismiss();
                }
            });

            arrivalDatePickerPw.setClippingEnabled(false);
            arrivalDatePickerPw.setBackgroundDrawable(new BitmapDrawable());
            
            arrivalDatePickerPw.showAtLocation(view, Gravity.CENTER, 0, 0);
            // Runs on every close, whether after a pick or an outside tap, so the row highlight is
            // cleared either way.
            arrivalDatePickerPw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss () {
                		arrivalDateBg.setActivated(false);
                }
            });
            
            // The arrival error label is hidden as soon as the picker opens.
            arrivalDateError.setVisibility(View.INVISIBLE);
            datePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener () {
                @Override
                public void onDateChanged () {
                        arrivalDateTime = datePicker.selectedDate;
                        arrivalDate.setText(IceCalendarManager.printDateWithLocale(arrivalDateTime));
                        arrivalDateBg.setActivated(false);
                        arrivalDatePickerPw.dismiss();
                }
            });
		}
	};
	
	/**
	 * Same flow as the arrival picker. The difference is that the current arrival date is passed
	 * to the picker as its first available day.
	 */
	private View.OnClickListener departureDateClickListener = new OnClickListener() {
		
		// verifyFields, not this picker, enforces that departure falls strictly after arrival.
		@Override
		public void onClick(View arg0) {
			clearAllFocus();
			departureDateBg.setActivated(true);
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.date_picker_popup_layout, null, false);
            int intendedPopupWidthTablet = (int)getActivity().getResources().getInteger(R.integer.date_picker_popup_width);
        	int intendedPopupHeightTablet = (int)getActivity().getResources().getInteger(R.integer.date_picker_popup_height);
        	int datePickerPopupWidthTablet = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupWidthTablet, getActivity().getResources().getDisplayMetrics());
        	int datePickerPopupHeightTablet = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupHeightTablet, getActivity().getResources().getDisplayMetrics());
            final PopupWindow pw = new PopupWindow(v, datePickerPopupWidthTablet, datePickerPopupHeightTablet, true);
            departureDatePickerPw = pw;
            
        	
            final DatePicker datePicker = (DatePicker) v.findViewById(R.id.datePickerPopupLayout_datePicker);
            datePicker.setContext(getActivity());
            datePicker.setFirstAvailableDay(arrivalDateTime);
            if (departureDateTime != null) {
                datePicker.setDate (departureDateTime);
            }
            datePicker.outsideArea.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    departureDatePickerPw.dismiss();
                }
            });

            departureDatePickerPw.setClippingEnabled(false);
            departureDatePickerPw.setBackgroundDrawable(new BitmapDrawable());
            
            departureDatePickerPw.showAtLocation(view, Gravity.CENTER, 0, 0);
            departureDatePickerPw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss () {
                		departureDateBg.setActivated(false);
                }
            });
            
            // A departure error shown by a failed verifyFields is hidden once the user reopens
            // this picker.
            departureDateError.setVisibility(View.INVISIBLE);
            datePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener () {
                @Override
                public void onDateChanged () {
                		// Stores the pick. The next submit checks it against arrival again.
                		departureDateTime = datePicker.selectedDate;
                        departureDate.setText(IceCalendarManager.printDateWithLocale(departureDateTime));
                        departureDateBg.setActivated(false);
                        departureDatePickerPw.dismiss();
                }
            });
		}
	};
	
	/**
	 * Posts the language id and the global device id to icsUrl and parses MobileKeyInfo from the
	 * reply. When the post fails, mobileKeyInfo keeps its earlier value and an error is shown in
	 * place of the spinner.
	 */
	private void loadMobileKeyInfoContent() {
		AsyncTask<Object, Object, Boolean> at = new AsyncTask<Object, Object, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Object... params) {
            	JSONBuilder builder = new JSONBuilder();
                // The body has two fields: the current language id and the device id from global
                // settings, not the deviceId argument.
                builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
                builder.addField("device", GlobalSettings.getInstance().deviceId);
                
            	ServiceResponse response = Utility.post(icsUrl, builder.toString());
                if (!response.success()) {
                    return false;
                } else {
                	// Assigned on the background thread. onPostExecute runs on the UI thread and
                	// reads it only when this task returned true.
                	mobileKeyInfo = MobileKeyInfo.parseJson(response.mResponse);
                	return true;
                }
            }
            
            @Override
            protected void onPostExecute(Boolean success) {
                // isAdded guards each view write because the request can finish after the dialog
                // was closed; the views are then left alone.
                if (success) {
                	IceLogger.d(TAG, "Got info from ICS");
            	    if (isAdded()) {
	                	content.setVisibility(View.VISIBLE);
	                	progress.setVisibility(View.GONE);
	                	
	                	IceImageManager.getInstance().loadImage(getActivity(), mobileKeyInfo.imageLarge, image);

	                	titleText.setText(mobileKeyInfo.MobileKeyGuestInfoTitle);
	                	submit.setText(mobileKeyInfo.MobileKeyGuestSubmitTitle);
	                	nameHeader.setText(mobileKeyInfo.MobileKeyGuestNameTitle);
	                	nameEdit.setHint(mobileKeyInfo.MobileKeyGuestNameHint);
	                	// Error labels get default texts here. verifyFields overwrites them with
	                	// the missing or invalid label as each check fails.
	                	nameError.setText(IceDescriptions.get("request", "validationRequiredLabel"));

	                	emailHeader.setText(mobileKeyInfo.MobileKeyGuestEmailTitle);
	                	emailEdit.setHint(mobileKeyInfo.MobileKeyGuestEmailHint);
	                	emailError.setText(IceDescriptions.get("request", "validationInvalidLabel"));

	                	phoneHeader.setText(mobileKeyInfo.MobileKeyGuestPhoneTitle);
	                	phoneEdit.setHint(mobileKeyInfo.MobileKeyGuestPhoneHint);
	                	phoneError.setText(IceDescriptions.get("request", "validationInvalidLabel"));

	                	arrivalHeader.setText(mobileKeyInfo.MobileKeyGuestArrivalTitle);
	                	arrivalDateError.setText(IceDescriptions.get("request", "validationRequiredLabel"));

	                	departureHeader.setText(mobileKeyInfo.MobileKeyGuestDepartureTitle);
	                	departureDateError.setText(IceDescriptions.get("request", "validationRequiredLabel"));

	                	confirmHeader.setText(mobileKeyInfo.MobileKeyGuestConfirmationTitle);
	                	confirmEdit.setHint(mobileKeyInfo.MobileKeyGuestConfirmationHint);
	                	confirmError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
            	    }
                } else if (isAdded()) {
                	// Without the info there is no form to fill, so the error replaces the spinner,
                	// as in the invitation dialog.
                	overallError.setText("Unable to retrieve needed Mobile Key Info");
                	overallError.setVisibility(View.VISIBLE);
                	progress.setVisibility(View.GONE);
                	// Hiding submit means the form cannot be sent without the info.
                	submitContainer.setVisibility(View.GONE);
                  	IceLogger.d(TAG, "Failed");
                }
            }
        };
        // THREAD_POOL_EXECUTOR runs this task in parallel with other AsyncTasks instead of in the
        // default serial queue.
        at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Posts the invitation and guest details to registrationURL in the background and returns true
	 * at once. The real outcome is handled in onPostExecute, so the return value says nothing
	 * about success.
	 */
	private boolean RegisterMobileKey() {
        AsyncTask<Object, Object, Boolean> at = new AsyncTask<Object, Object, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Object... params) {
            	IceLogger.d(TAG, "Sending info to MKS, " + registrationURL);
            	JSONBuilder builder = new JSONBuilder();
                // invitationId and guestDeviceId come from the arguments, and the rest comes from
                // the form snapshot. Both dates are formatted with dateFormat.
                builder.addField("invitationId", invitationGuid);
                builder.addField("guestDeviceId", deviceId);
                builder.addField("name", name);
                builder.addField("email", email);
                builder.addField("phone", phoneNum);
                builder.addField("arrivalDate", IceCalendarManager.printDateTimeForDisplay(arrivalDateTime, dateFormat));
                builder.addField("departureDate", IceCalendarManager.printDateTimeForDisplay(departureDateTime, dateFormat));
                builder.addField("confirmationCode", confirm);
                
                IceLogger.d(TAG, builder.toString());
                
            	ServiceResponse response = Utility.post(registrationURL, builder.toString());
            	
            	IceLogger.d(TAG, "ResponseCode: " + response.mResponseCode);

                // 201 Created: the Location header holds the URL for checking the invitation
                if (response.mResponseCode == 201) {
                	// Only status 201 counts as success; any other code, 200 included, goes to the
                	// failure branch. The first Location value is cached under InvitationCheckUrl.
                	String location = response.mHeaderFields.get("Location").get(0);
                	
                	IceCache.put(context, "InvitationCheckUrl", location);
                	return true;
                } else {
                    return false;
                }

            }
            
            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                	// Status 2 is cached before the isAdded check, so it is stored even if the
                	// dialog is no longer attached.
                	IceCache.put(context, "MobileKeyStatus", 2);
                	IceLogger.d(TAG, "Mobile key registration complete successfully");
                	if (isAdded()) {
                	// Opens the thank-you dialog built from the server's thanks texts, and this
                	// dialog is closed.
                	showThankYou();
                	
                	dismiss();
                	}
                } else {
                	IceLogger.d(TAG, "Failed");
                	// Both paths check isAdded before touching views.
                	if (isAdded()) {
                    	// Picks the general or network message as the SDK failure paths do, then
                    	// restores the form so the user can submit again.
                    	if (isNetworkConnected()) {
                    		overallError.setText(mobileKeyInfo.MobileKeyGeneralError);
                    	}
                    	else
                    	{
                    		overallError.setText(mobileKeyInfo.MobileKeyNetworkError);
                    	}
                    	overallError.setVisibility(View.VISIBLE);
                    	progress.setVisibility(View.GONE);
                    	content.setVisibility(View.VISIBLE);
						iceScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                	}
                }
            }
        };
        at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        
        return true;
	}

	/**
	 * Clears focus from the name, phone and confirm fields and hides the soft keyboard for this
	 * dialog's window. Each picker calls this before its popup opens.
	 */
	private void clearAllFocus() {
		nameEdit.clearFocus();
        phoneEdit.clearFocus();
        confirmEdit.clearFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/**
	 * Reuses the error dialog fragment to show the thanks title, subtitle and text with the card
	 * image. It goes through the activity's fragment manager, so context must be an Activity.
	 */
	private void showThankYou() {
		MobileKeyErrorDialogFragment fragment = new MobileKeyErrorDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("cardImage", cardImage);
        bundle.putString("errorTitle", mobileKeyInfo.MobileKeyThanksTitle);
        bundle.putString("errorSubTitle", mobileKeyInfo.MobileKeyThanksSubTitle);
        bundle.putString("errorText", mobileKeyInfo.MobileKeyThanksText);
        fragment.setArguments(bundle);
        fragment.show(((Activity)context).getFragmentManager(), "MobileKeyErrorDialogFragment");
        dismiss();
	}
	
	/**
	 * Runs every check without stopping at the first failure, so all bad fields show their errors
	 * at once, and returns true only when none failed. Name and confirmation only need to be
	 * non-empty, so a single space passes. An empty email gets the missing label, while "guest@"
	 * gets the invalid label from the platform email pattern. Arrival has no check of its own.
	 */
	private boolean verifyFields()
	{
		boolean isOk = true;
		if ( !name.isEmpty()) {
			nameError.setVisibility(View.INVISIBLE);
		}
		else
		{
			nameError.setText(fieldMissingError);
			nameError.setVisibility(View.VISIBLE);
			isOk = false;
		}
		
		if ( phoneNum.isEmpty()) {
			phoneError.setText(fieldMissingError);
			phoneError.setVisibility(View.VISIBLE);
			isOk = false;
		}
		else if ( !PhoneNumberUtils.isGlobalPhoneNumber(phoneNum)) {
			phoneError.setText(fieldInvalidError);
			phoneError.setVisibility(View.VISIBLE);
			isOk = false;
		}
		else
		{
			phoneError.setVisibility(View.INVISIBLE);
		}
		
		if ( email.isEmpty() ) {
			emailError.setText(fieldMissingError);
			emailError.setVisibility(View.VISIBLE);
			isOk = false;
		}
		else if ( !Patterns.EMAIL_ADDRESS.matcher(email).matches() ){
			emailError.setText(fieldInvalidError);
			emailError.setVisibility(View.VISIBLE);
			isOk = false;
		}
		else
		{
			emailError.setVisibility(View.INVISIBLE);
		}
		
		// The comparison is strict, so a departure equal to arrival fails while the default
		// one-day stay passes.
		if (!departureDateTime.isAfter(arrivalDateTime)) {
			departureDateError.setText(fieldInvalidError);
			departureDateError.setVisibility(View.VISIBLE);
			isOk = false;
		}
		else
		{
			departureDateError.setVisibility(View.INVISIBLE);
		}
		
		// The confirmation code only has to be non-empty.
		if ( !confirm.isEmpty()) {
			confirmError.setText(fieldMissingError);
			confirmError.setVisibility(View.INVISIBLE);
		}
		else
		{
			confirmError.setVisibility(View.VISIBLE);
			isOk = false;
		}
		
		return isOk;
	}
	
	/**
	 * Returns true when an active network exists and is connected or connecting. With no active
	 * network, as in airplane mode, it returns false. It is used only to choose which failure text
	 * to show.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
	}
}
