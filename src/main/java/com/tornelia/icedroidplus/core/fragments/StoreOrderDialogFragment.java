/*
 * Runs the checkout dialog for the shared store cart. It lists the cart items with gratuity, tax,
 * service fee and total, and collects guest credentials, the delivery date and time, and SMS and
 * phone contact fields. It then validates them and sends the order. loadFragment builds the view
 * and chooses which fields appear from global settings, store type and the cart's delivery
 * location, and setIceDescriptions labels them under the same conditions. A submit press runs
 * valid, then submitOrder, which either checks name, room and access code with the web service
 * before evaluateTime and finalizeRequest send the order, or sends it directly from an AsyncTask.
 * The cart held by StoreIceActivity is shared state: this fragment reads and writes its order time
 * and served count, and listens for item changes while its view exists.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.tornelia.android.widget.ActiveLinearLayout;
import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.DatePicker;
import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.android.widget.IceDialog;
import com.tornelia.android.widget.OptionsPicker;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.android.widget.TimePicker;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.adapters.OptionsListAdapter;
import com.tornelia.icedroidplus.core.adapters.StoreOrderItemListAdapter;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.SMSProvider;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.domain.StoreMenuTime;
import com.tornelia.icedroidplus.core.enums.DayOfWeek;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.global.utility.IceValidator;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceStoreCartManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dialog has two states, switched by orderComplete. Before a successful submit it is an
 * editable form. Afterwards it shows the confirmation text, the submit button reads done, and
 * pressing it or the tablet close button clears the cart and finishes the host activity.
 */
public class StoreOrderDialogFragment extends BaseIceDialogFragment {
    public static final String TAG = "StoreOrderDialogFragment";

    private LinearLayout credentials;
    private TextViewPlus nameHeader;
    private TextViewPlus nameError;
    private EditTextPlus nameField;
    private TextViewPlus roomHeader;
    private TextViewPlus roomError;
    private EditTextPlus roomField;
    private LinearLayout smsWrapper;
    private TextViewPlus smsError;
    private EditTextPlus smsField;
    private ScrollView storeOrderScrollView;
    private LinearLayout innerContent;
    private TextViewPlus accessCodeHeader;
    private TextViewPlus accessCodeError;
    private EditTextPlus accessCodeField;

    private ImageButton close;
    private ButtonPlus submit;
    private TextViewPlus date;
    private TextViewPlus dateError;
    private TextViewPlus dateHeader;
    private LinearLayout dateWrapper;
    private LinearLayout dropShadowLayout;
    private TextViewPlus empty;
    private LinearLayout extraChargesLayout;
    private LinearLayout gratuityLayout;
    private TextViewPlus gratuityLabel;
    private TextViewPlus gratuity;
    private LinearLayout serviceFeeLayout;
    private TextViewPlus serviceFeeLabel;
    private TextViewPlus serviceFee;
    private LinearLayout taxLayout;
    private TextViewPlus taxLabel;
    private TextViewPlus tax;
    private LinearLayout accessCodeWrapper;
    private LinearLayout roomWrapper;
    private LinearLayout arrivalDateWrapper;
    private TextViewPlus arrivalDateHeader;
    private TextViewPlus arrivalDateError;
    private LinearLayout arrivalDateBg;
    private TextViewPlus arrivalDate;
    private ActiveLinearLayout plusQuantity;
    private ActiveLinearLayout minusQuantity;
    private ImageView imgDatePicker;
    private ImageView imgTimePicker;
    private LinearLayout timeBg;
    private LinearLayout timeWrapper;
    private LinearLayout content;
    private LinearLayout fieldLayout;
    private LinearLayout dummyLayout;
    private LinearLayout smsProviderWrapper;
    private TextViewPlus time;
    private TextViewPlus timeError;
    private TextViewPlus timeHeader;
    private LinearLayout breakdown;
    private TextViewPlus confirmation;
    private TextViewPlus orderTitle;
    private ButtonPlus viewTermsButton;
    private ListView itemsList;
    private TextViewPlus location;
    private TextViewPlus locationHeader;
    private ImageView locationIcon;
    private LinearLayout locationWrapper;
    private LinearLayout guestPhoneWrapper;
    private EditTextPlus guestPhoneField;
    private TextViewPlus guestPhoneError;
    private PopupWindow datePickerPw;
    /**
     * Date and time chosen for the order. It is seeded from the cart's order time in loadFragment
     * and changed by the date and time pickers, and evaluateTime moves it forward when it is
     * earlier than now plus the lead time. It stays null when the cart has no order time, and then
     * valid skips the menu-time check.
     */
    private DateTime selectedDateTime;
    private PopupWindow timePickerPw;
    private TextViewPlus serves;
    private TextViewPlus servesHeader;
    private TextViewPlus total;
    private TextViewPlus totalLabel;
    private EditTextPlus smsProviderField;
    private TextViewPlus smsProviderError;
    private LinearLayout servesContent;
    private LinearLayout cancellationContent;
    private TextViewPlus cancellationHeader;
    /**
     * Filled on a background thread by loadProviders. providerNames holds the same providers'
     * names in the same order for the picker popup, and findProviderByName maps a chosen name back
     * to its id. Both stay null if the service call fails.
     */
    private List<SMSProvider> providers;
    private List<String> providerNames;
    /**
     * Name picked in the provider popup. While it is null or empty, valid reports the provider as
     * required whenever a well-formed SMS number is entered and provider selection is switched on.
     */
    private String selectedProvider;
    private ProgressBar progress;

    /**
     * useAuthentication comes from the global-user setting and adds the credentials block.
     * overrideAuthentication comes from the fragment arguments and replaces room and access code
     * with a full name plus an arrival date.
     */
    private boolean useAuthentication;
    private boolean overrideAuthentication;
    /**
     * Holds the result of the last cart submit. Once it is true, cart changes no longer redraw the
     * view, and the submit and close buttons clear the cart and finish the activity. It is
     * assigned inside doInBackground and the finalizeRequest thread, and read on the UI thread.
     */
    public boolean orderComplete;

    private SimpleDateFormat timeFormat;

    /**
     * Arrival date for the override mode. prePopulateDateAndTime sets it to the stored date or to
     * now, the arrival date picker replaces it, and the direct submit path appends it to the name
     * it sends.
     */
    private DateTime selectedArrivalDate;

    /**
     * Offsets, inside the scroll view, of the fields that failed the last valid call. valid clears
     * the list first so that scrollToRequired only sees current errors.
     */
    private ArrayList<Integer> scrollablePositions = new ArrayList<Integer>();

    private SimpleDateFormat dateFormat = IceCalendarManager.getSimpleDateFormat("yyyy-MM-dd");

    /**
     * Keeps the dialog in step with the shared cart while it is open. Removing the last item swaps
     * the content for the empty message, and any other change rebuilds the item list and charges.
     * It is registered at the end of loadFragment and removed in onDestroyView. After a completed
     * order it does nothing, so the confirmation stays on screen.
     */
    private IceStoreCartManager.OnItemsChangedListener onCartChangedListener = new IceStoreCartManager.OnItemsChangedListener() {

        @Override
        public void onItemsChanged(StoreItem item, boolean toast, boolean added) {
            if (!orderComplete) {
                if (StoreIceActivity.CART.getItemCount() == 0) {
                    content.setVisibility(View.GONE);
                    empty.setVisibility(View.VISIBLE);
                }
                else {
                    populateBreakdown();
                    breakdown.setVisibility(View.VISIBLE);
                }
            }
        }

    };

    /**
     * Reads the argument and global-user flags before the view is built, because loadFragment,
     * setIceDescriptions and valid all branch on them. Without arguments, overrideAuthentication
     * stays false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timeFormat = GlobalSettings.getInstance().is24Hour() ? IceCalendarManager.getSimpleDateFormat("H:mm") : IceCalendarManager.getSimpleDateFormat("h:mm a");
        if (getArguments() != null) {
            overrideAuthentication = getArguments().getBoolean("overrideAuthentication");
        }

        useAuthentication = GlobalSettings.getInstance().isGlobalUser;
    }

    /**
     * Fills labels and hints from the description tables. Each conditional branch touches only
     * views that loadFragment looks up under the same conditions: credentials by mode, access code
     * by setting, serves for dining, cancellation for spa, and the location header when a delivery
     * location is set. A change to the conditions in one method must be matched in the other, or
     * these calls reach a view that was never assigned.
     */
    @Override
    protected void setIceDescriptions() {
        if (useAuthentication) {
            if (overrideAuthentication) {
                nameHeader.setText(IceDescriptions.get("request", "guestFullNameHeaderLabel"));
                nameField.setHint(IceDescriptions.get("request", "guestFullNameHintLabel"));
                arrivalDateHeader.setText(IceDescriptions.get("request", "guestArrivalDateHeaderLabel"));
            }
            else {
                nameHeader.setText(IceDescriptions.get("request", "guestLastNameHeaderLabel"));
                nameField.setHint(IceDescriptions.get("request", "guestLastNameHintLabel"));
                roomHeader.setText(IceDescriptions.get("request", "guestRoomNumberHeaderLabel"));
                roomField.setHint(IceDescriptions.get("request", "guestRoomNumberHintLabel"));

                if (GlobalSettings.getInstance().useAccessCodeAuthentication) {
                    accessCodeHeader.setText(IceDescriptions.get("request", "accessCodeHeaderLabel"));
                    accessCodeField.setHint(IceDescriptions.get("request", "accessCodeHintLabel"));
                }
            }
        }

        // With a delivery location, the location field header switches to the alternate-location
        // text. Without one the location field does not exist, so nothing is set.
        if (!Utility.isStringNullOrEmpty(StoreIceActivity.CART.deliverLocation)){
            locationHeader.setText(IceDescriptions.get("stores", "alternateLocation"));
        }


        orderTitle.setText(IceDescriptions.get("stores", "cartTitleLabel"));
        submit.setText(IceDescriptions.get("stores", "submitOrderLabel"));
        dateHeader.setText(IceDescriptions.get("stores", "dateHeaderLabel"));
        timeHeader.setText(IceDescriptions.get("stores", "timeHeaderLabel"));
        if (StoreIceActivity.STORE_TYPE.equals(StoreType.DINING))
        {
            servesHeader.setText(IceDescriptions.get("stores", "servesLabel"));
        }
        if (StoreIceActivity.STORE_TYPE.equals(StoreType.SPA))
        {
            cancellationHeader.setText(IceDescriptions.get("stores", "cancellationPolicyLabel"));
        }
        viewTermsButton.setText(IceDescriptions.get("stores", "viewTermsLabel"));
        totalLabel.setText(IceDescriptions.get("stores", "totalLabel"));
        gratuityLabel.setText(IceDescriptions.get("stores", "gratuityLabel"));
        taxLabel.setText(IceDescriptions.get("stores", "taxLabel"));
        serviceFeeLabel.setText(IceDescriptions.get("stores", "serviceFeeLabel"));
        empty.setText(IceDescriptions.get("stores", "emptyOrderText"));


    }

    /**
     * Sizes the dialog window before returning the inflated view. On tablets the width and height
     * come from integer resources read as dp and converted to pixels. On phones the full display
     * width and height in pixels are used, and COMPLEX_UNIT_PX passes them through unchanged. Both
     * cases dim the activity behind by 0.8 and ignore touches outside the dialog.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, R.layout.store_order_dialog_fragment_layout);
        WindowManager.LayoutParams lp = this.getDialog().getWindow().getAttributes();

        if (Utility.isTabletDevice(this.getActivity())) {
            int intendedWidthInPixels = this.getActivity().getResources().getInteger(R.integer.form_dialog_width);
            int intendedHeightInPixels = this.getActivity().getResources().getInteger(R.integer.form_dialog_height);

            lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedWidthInPixels, this.getActivity().getResources().getDisplayMetrics());
            lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedHeightInPixels, this.getActivity().getResources().getDisplayMetrics());
            lp.dimAmount = .8f;
        } else {
            int intendedWidthInPixels = this.getActivity().getResources().getDisplayMetrics().widthPixels;
            int intendedHeightInPixels = this.getActivity().getResources().getDisplayMetrics().heightPixels;

            lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedWidthInPixels, this.getActivity().getResources().getDisplayMetrics());
            lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedHeightInPixels, this.getActivity().getResources().getDisplayMetrics());
            lp.dimAmount = .8f;
        }

        this.getDialog().getWindow().setAttributes(lp);
        this.getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        this.getDialog().setCanceledOnTouchOutside(false);
        
        view.setLayoutParams(lp);
        
        return view;
    }

    /**
     * Looks up every view and decides which parts appear. The delivery location, SMS, SMS provider
     * and guest phone fields are only inflated here. buildAndDisplayVariableContactFields places
     * them into the form later, so it must run after they exist. The closing steps fill the
     * charges, set the arrival date, register the cart listener and choose between the content and
     * the empty message.
     */
    @Override
    protected void loadFragment() {

        IceLogger.d(TAG, "Starting");

        LinearLayout requestDialog = (LinearLayout) view.findViewById(R.id.storeorderdialog);
        requestDialog.requestFocus();

        view.findViewById(R.id.storeorderdialog_main).setBackgroundDrawable(mTheme.colorServicesBgGradient(context));
        view.findViewById(R.id.storeorderdialog_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
        // Refreshes the cart's order time before it is copied into selectedDateTime further down.
        StoreIceActivity.CART.updateOrderDateTime();


        credentials = (LinearLayout) view.findViewById(R.id.storeorderdialog_globalusercredentials);
        accessCodeWrapper = (LinearLayout) view.findViewById(R.id.storeorderdialog_accesscodewrapper);
        roomWrapper = (LinearLayout) view.findViewById(R.id.storeorderdialog_roomwrapper);
        arrivalDateWrapper = (LinearLayout) view.findViewById(R.id.storeorderdialog_arrivaldatewrapper);
        storeOrderScrollView = (ScrollView) view.findViewById(R.id.storeorderdialog_scrollview);

        timeBg = (LinearLayout) view.findViewById(R.id.storeorderdialog_timebg);
        timeWrapper = (LinearLayout) view.findViewById(R.id.storeorderdialog_timewrapper);
        dateWrapper = (LinearLayout) view.findViewById(R.id.storeorderdialog_datewrapper);

        fieldLayout = (LinearLayout) view.findViewById(R.id.storeorderdialog_fieldlayout);
        // Invisible copy of a text field. When the number of contact fields is odd, it fills the
        // right half of the last tablet row so that the lone field keeps half the width.
        dummyLayout = (LinearLayout) inflater.inflate(R.layout.request_field_layout, null);
        EditText dummyLayoutText = (EditText) dummyLayout.findViewById(R.id.requestfield_text);
        dummyLayoutText.setBackgroundDrawable(mTheme.fieldBgSelector(context));
        dummyLayoutText.setHintTextColor(mTheme.textHintSelector(context));
        dummyLayout.setVisibility(View.INVISIBLE);

        // A delivery location replaces the date and time fields with a location field, which
        // buildAndDisplayVariableContactFields places first.
        if (!Utility.isStringNullOrEmpty(StoreIceActivity.CART.deliverLocation)){
            timeWrapper.setVisibility(View.GONE);
            dateWrapper.setVisibility(View.GONE);

            locationWrapper = (LinearLayout)inflater.inflate(R.layout.store_delivery_location_field_layout, null);
            locationWrapper.findViewById(R.id.store_delivery_location_field_bg).setBackgroundDrawable(mTheme.fieldBgSelector(context));
            locationHeader = (TextViewPlus) locationWrapper.findViewById(R.id.store_delivery_location_field_header);
            location = (TextViewPlus) locationWrapper.findViewById(R.id.store_delivery_location_field_location);
            locationIcon = (ImageView) locationWrapper.findViewById(R.id.store_delivery_location_field_Icon);
            locationWrapper.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v)
                {
                    // The location picker is offered only when the delivery selection has more
                    // than one option. This dialog is dismissed so that the picker takes its
                    // place. With a single option the tap does nothing.
                    if (StoreIceActivity.STORE_DELIVERY_INFO.deliverySelection.options.size() > 1){
                        StoreRemoteDeliveryLocationDialogFragment fragment = new StoreRemoteDeliveryLocationDialogFragment();
                        fragment.show(((Activity) context).getFragmentManager(), fragment.getTag());
                        dismiss();
                    }
                }
            });

            populateDeliveryLocation();
        }

        // SMS fields exist only when SMS notification is on. valid,
        // buildAndDisplayVariableContactFields and both submit paths test the same setting before
        // touching smsField. Focusing the field hides its previous error.
        if (GlobalSettings.getInstance().useSMSNotification) {

            smsWrapper = (LinearLayout) inflater.inflate(R.layout.store_order_field_layout, null);
            smsError = (TextViewPlus) smsWrapper.findViewById(R.id.storeorderfield_error);

            smsField = (EditTextPlus) smsWrapper.findViewById(R.id.storeorderfield_text);
            smsField.setBackgroundDrawable(mTheme.fieldBgSelector(context));
            smsField.setHintTextColor(mTheme.textHintSelector(context));
            smsField.setInputType(InputType.TYPE_CLASS_PHONE);

            smsField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus){
                        smsError.setVisibility(View.GONE);
                    }
                }
            });

            // The provider field is neither focusable nor enabled at first. loadProviders enables
            // it once a list has arrived, and taps then open the picker popup instead of a
            // keyboard.
            if (GlobalSettings.getInstance().useSMSProvider){
                    smsProviderWrapper = (LinearLayout) inflater.inflate(R.layout.store_order_field_layout, null);
                    smsProviderError = (TextViewPlus) smsProviderWrapper.findViewById(R.id.storeorderfield_error);
                    smsProviderField = (EditTextPlus) smsProviderWrapper.findViewById(R.id.storeorderfield_text);
                    smsProviderField.setFocusable(false);
                    smsProviderField.setBackgroundDrawable(mTheme.fieldBgSelector(context));
                    smsProviderField.setHintTextColor(mTheme.textHintSelector(context));
                    smsProviderField.setEnabled(false);
                    smsProviderField.setOnClickListener(smsProviderClickListener);
                    smsProviderField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus){
                                smsProviderError.setVisibility(View.GONE);
                            }
                        }
                    });
                loadProviders();
                }
            }

        // The guest phone field exists only when the store turns it on; valid and both submit
        // paths test the same flag before reading it.
        if (StoreIceActivity.STORE_INFO.isGuestPhoneActive){
            guestPhoneWrapper = (LinearLayout) inflater.inflate(R.layout.store_order_field_layout, null);
            guestPhoneError = (TextViewPlus) guestPhoneWrapper.findViewById(R.id.storeorderfield_error);
            guestPhoneField = (EditTextPlus) guestPhoneWrapper.findViewById(R.id.storeorderfield_text);
            guestPhoneField.setBackgroundDrawable(mTheme.fieldBgSelector(context));
            guestPhoneField.setHintTextColor(mTheme.textHintSelector(context));
            guestPhoneField.setInputType(InputType.TYPE_CLASS_PHONE);

            guestPhoneField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus){
                        guestPhoneError.setVisibility(View.GONE);
                    }
                }
            });
        }


        // Authenticated users see one of two layouts, each prefilled from the credentials stored
        // after the last completed order. The override layout has a full name and an arrival date;
        // the room layout has a last name, a room number and an optional access code. Other users
        // lose the whole credentials block.
        if (useAuthentication) {

            view.findViewById(R.id.storeorderdialog_namebg).setBackgroundDrawable(mTheme.fieldBgSelector(context));

            nameHeader = (TextViewPlus) view.findViewById(R.id.storeorderdialog_nameheader);
            nameError = (TextViewPlus) view.findViewById(R.id.storeorderdialog_nameerror);
            nameField = (EditTextPlus) view.findViewById(R.id.storeorderdialog_name);

            nameField.setHintTextColor(mTheme.textHintSelector(context));

            if (overrideAuthentication) {
                // Display Arrival Date

                arrivalDateHeader = (TextViewPlus) view.findViewById(R.id.storeorderdialog_arrivaldateheader);
                arrivalDateError = (TextViewPlus) view.findViewById(R.id.storeorderdialog_arrivaldateerror);
                arrivalDateBg = (LinearLayout) view.findViewById(R.id.storeorderdialog_arrivaldatebg);
                arrivalDateBg.setBackgroundDrawable(mTheme.fieldBgSelector(context));
                arrivalDate = (TextViewPlus) view.findViewById(R.id.storeorderdialog_arrivaldate);
                arrivalDate.setHintTextColor(mTheme.textHintSelector(context));
                arrivalDate.setOnClickListener(arrivalDateClickListener);

                ImageView imgDatePicker = (ImageView) view.findViewById(R.id.arrivaldate_imgDatePicker);
                imgDatePicker.setOnClickListener(arrivalDateClickListener);

                roomWrapper.setVisibility(View.GONE);
                accessCodeWrapper.setVisibility(View.GONE);

                nameField.setText(GuestUserInfo.getInstance().mAuthFullName);
            } // Display Room Number Fields
            else {
                view.findViewById(R.id.storeorderdialog_roombg).setBackgroundDrawable(mTheme.fieldBgSelector(context));

                roomHeader = (TextViewPlus) view.findViewById(R.id.storeorderdialog_roomheader);
                roomError = (TextViewPlus) view.findViewById(R.id.storeorderdialog_roomerror);
                roomField = (EditTextPlus) view.findViewById(R.id.storeorderdialog_room);
                roomField.setHintTextColor(mTheme.textHintSelector(context));

                if (GlobalSettings.getInstance().useAccessCodeAuthentication) {
                    view.findViewById(R.id.storeorderdialog_accesscodebg).setBackgroundDrawable(mTheme.fieldBgSelector(context));
                    accessCodeHeader = (TextViewPlus) view.findViewById(R.id.storeorderdialog_accesscodeheader);
                    accessCodeError = (TextViewPlus) view.findViewById(R.id.storeorderdialog_accesscodeerror);
                    accessCodeField = (EditTextPlus) view.findViewById(R.id.storeorderdialog_accesscode);
                    accessCodeField.setHintTextColor(mTheme.textHintSelector(context));
                } else {
                    accessCodeWrapper.setVisibility(View.GONE);
                }
                arrivalDateWrapper.setVisibility(View.GONE);


                nameField.setText(GuestUserInfo.getInstance().mAuthLastName);
                roomField.setText(GuestUserInfo.getInstance().mAuthRoomNumber);
            }
        } else {
            credentials.setVisibility(View.GONE);
        }



        submit = (ButtonPlus) view.findViewById(R.id.storeorderdialog_submit);
        submit.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
        // An invalid form scrolls to the topmost error and leaves the button usable. A valid one
        // goes to submitOrder, which disables the button while the request runs.
        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (valid()) {
                    submitOrder();
                } else {
                    scrollToRequired();
                    submit.setEnabled(true);
                }
            }

        });

        dateHeader = (TextViewPlus) view.findViewById(R.id.storeorderdialog_dateheader);
        date = (TextViewPlus) view.findViewById(R.id.storeorderdialog_date);
        dateError = (TextViewPlus) view.findViewById(R.id.storeorderdialog_dateerror);
        date.setHintTextColor(mTheme.textHintSelector(context));
        imgDatePicker = (ImageView) view.findViewById(R.id.storeorderdialog_imgDatePicker);
        view.findViewById(R.id.storeorderdialog_datebg).setBackgroundDrawable(mTheme.fieldBgSelector(context));

        timeHeader = (TextViewPlus) view.findViewById(R.id.storeorderdialog_timeheader);
        time = (TextViewPlus) view.findViewById(R.id.storeorderdialog_time);
        timeError = (TextViewPlus) view.findViewById(R.id.storeorderdialog_timeerror);
        time.setHintTextColor(mTheme.textHintSelector(context));
        imgTimePicker = (ImageView) view.findViewById(R.id.storeorderdialog_imgTimePicker);
        timeBg.setBackgroundDrawable(mTheme.fieldBgSelector(context));

        // The date and time fields start from the cart's order time when it has one. Otherwise
        // they stay empty and selectedDateTime stays null.
        if(StoreIceActivity.CART.orderDateTime != null) {
            selectedDateTime = StoreIceActivity.CART.orderDateTime;
            date.setText(IceCalendarManager.printDateWithLocale(selectedDateTime));
            time.setText(IceCalendarManager.printTimeWithLocale(selectedDateTime));
        }

        // Spa orders get no date or time pickers, and their date and time rows are hidden further
        // down.
        if(!StoreIceActivity.STORE_TYPE.equals(StoreType.SPA)) {
            time.setOnClickListener(timeFieldClickListener);
            imgTimePicker.setOnClickListener(timeFieldClickListener);
            date.setOnClickListener(dateFieldClickListener);
            imgDatePicker.setOnClickListener(dateFieldClickListener);
        }

        servesContent = (LinearLayout) view.findViewById(R.id.storeorderdialog_servescontent);
        cancellationContent = (LinearLayout) view.findViewById(R.id.storeorderdialog_cancellationcontent);

        // Dining orders get a served-count counter that starts at 1. The minus button starts
        // disabled and half transparent, so the count cannot go below 1. Plus re-enables minus
        // when it leaves 1, and minus disables itself when stepping from 2 to 1. Other store types
        // hide the counter, and submitOrder sends 1.
        if (StoreIceActivity.STORE_TYPE.equals(StoreType.DINING)) {
            servesHeader = (TextViewPlus) view.findViewById(R.id.storeorderdialog_servesheader);
            serves = (TextViewPlus) view.findViewById(R.id.storeorderdialog_servesquantity);
            serves.setBackgroundDrawable(mTheme.rectGradientForm(context));
            serves.setText(IceNumberManager.formatNumber(1L));

            plusQuantity = (ActiveLinearLayout) view.findViewById(R.id.storeorderdialog_plusquantity);
            plusQuantity.setBackgroundDrawable(mTheme.buttonBgRightPressedFormSelector(context));
            plusQuantity.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The count is parsed back from the displayed text, so that text must stay a
                    // plain integer for parseInt.
                    int currentQuantity = Integer.parseInt(serves.getText().toString());

                    if (currentQuantity == 1) {
                        minusQuantity.setAlpha(1f);
                        minusQuantity.setEnabled(true);
                    }

                    serves.setText(IceNumberManager.formatNumber(++currentQuantity));
                }

            });

            minusQuantity = (ActiveLinearLayout) view.findViewById(R.id.storeorderdialog_minusquantity);
            minusQuantity.setBackgroundDrawable(mTheme.buttonBgLeftPressedFormSelector(context));
            minusQuantity.setAlpha(.5f);
            minusQuantity.setEnabled(false);
            minusQuantity.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int currentQuantity = Integer.parseInt(serves.getText().toString());

                    if (currentQuantity == 2) {
                        minusQuantity.setAlpha(.5f);
                        minusQuantity.setEnabled(false);
                    }

                    serves.setText(IceNumberManager.formatNumber(--currentQuantity));
                }

            });

            servesContent.setVisibility(View.VISIBLE);
        } else {
            servesContent.setVisibility(View.GONE);
        }

        // Spa orders show the cancellation policy in place of the date and time rows.
        if (StoreIceActivity.STORE_TYPE.equals(StoreType.SPA)) {
            cancellationHeader = (TextViewPlus) view.findViewById(R.id.storeorderdialog_cancellationheader);
            cancellationContent.setVisibility(View.VISIBLE);
            timeHeader.setVisibility(View.GONE);
            timeBg.setVisibility(View.GONE);
            dateHeader.setVisibility(View.GONE);
            dateWrapper.setVisibility(View.GONE);
        } else {
            cancellationContent.setVisibility(View.GONE);
        }

        viewTermsButton = (ButtonPlus) view.findViewById(R.id.storeorderdialog_viewtermsbutton);
        viewTermsButton.setBackgroundDrawable(mTheme.buttonBgPressedFormSelector(context));
        viewTermsButton.setTextColor(mTheme.buttonTextPressedSelector(context));
        viewTermsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TermsAndConditionsDialogFragment termsAndConditionsFragment = new TermsAndConditionsDialogFragment();
                termsAndConditionsFragment.show(getFragmentManager(), "TermsAndConditionsDialogFragment");
            }
        });
        itemsList = (ListView) view.findViewById(R.id.storeorderdialog_items);
        totalLabel = (TextViewPlus)view.findViewById(R.id.storeorderdialog_totallabel);
        total = (TextViewPlus) view.findViewById(R.id.storeorderdialog_total);
        breakdown = (LinearLayout) view.findViewById(R.id.storeorderdialog_breakdown);
        dropShadowLayout = (LinearLayout)view.findViewById(R.id.storeorderdialog_drop_shadow);

        extraChargesLayout = (LinearLayout)view.findViewById(R.id.storeorderdialog_ExtraCharges);

        gratuityLayout = (LinearLayout)view.findViewById(R.id.storeorderdialog_gratuitylayout);
        gratuityLabel = (TextViewPlus)view.findViewById(R.id.storeorderdialog_gratuitylabel);
        gratuity = (TextViewPlus)view.findViewById(R.id.storeorderdialog_gratuity);

        taxLayout = (LinearLayout)view.findViewById(R.id.storeorderdialog_taxlayout);
        taxLabel = (TextViewPlus)view.findViewById(R.id.storeorderdialog_taxlabel);
        tax = (TextViewPlus)view.findViewById(R.id.storeorderdialog_tax);

        serviceFeeLayout = (LinearLayout)view.findViewById(R.id.storeorderdialog_servicefeelayout);
        serviceFeeLabel = (TextViewPlus)view.findViewById(R.id.storeorderdialog_servicefeelabel);
        serviceFee = (TextViewPlus)view.findViewById(R.id.storeorderdialog_servicefee);


        content = (LinearLayout) view.findViewById(R.id.storeorderdialog_content);
        innerContent = (LinearLayout)view.findViewById(R.id.storeorderdialog_innercontent);
        confirmation = (TextViewPlus) view.findViewById(R.id.storeorderdialog_confirmation);
        confirmation.setText(StoreIceActivity.STORE_TYPE.getConfirmation());
        empty = (TextViewPlus)view.findViewById(R.id.storeorderdialog_empty);
        progress = (ProgressBar) view.findViewById(R.id.storeorderdialog_progress);
        orderTitle = (TextViewPlus) view.findViewById(R.id.storeorderdialog_title);

        // Only tablets have a close button. On phones the submit container gets the header
        // gradient instead.
        if (Utility.isTabletDevice(getActivity())) {
            close = (ImageButton) view.findViewById(R.id.storeorderdialog_close);
            close.setImageDrawable(mTheme.closePressedSelector(context));
            close.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (orderComplete) {
                        StoreIceActivity.CART.clearCart();
                        getActivity().finish();
                    } else {
                        dismiss();
                    }
                }

            });
        } else {
            view.findViewById(R.id.storeorderdialog_submitcontainer).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
        }

        // Order matters here: the contact rows need the fields inflated above, and the breakdown
        // needs the charge views just looked up. The listener is added last so that it only fires
        // on a fully built view.
        buildAndDisplayVariableContactFields();
        populateBreakdown();
        prePopulateDateAndTime();

        StoreIceActivity.CART.addOnItemsChangedListeners(onCartChangedListener);

        if (StoreIceActivity.CART.getItemCount() == 0) {
            content.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        }
        else {
            empty.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Arranges the optional contact fields in a fixed order: location, guest phone, SMS, then SMS
     * provider. On tablets each field gets width 0 and weight 1, and the fields are packed two per
     * horizontal row. On phones each field spans the width and the fields are stacked. Example on
     * a tablet with phone, SMS and provider shown: row one holds phone and SMS, and row two holds
     * provider and the invisible dummy.
     */
    private void buildAndDisplayVariableContactFields(){


        List<LinearLayout> fieldLayouts = new ArrayList<LinearLayout>();
        // 10 dp converted to pixels for the current display density.
        int margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getActivity().getResources().getDisplayMetrics());;
        LinearLayout.LayoutParams lp;
        if (Utility.isTabletDevice(this.getActivity()))
        {
            lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        }
        else{
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        //Location is always first if there is one
        if (!Utility.isStringNullOrEmpty(StoreIceActivity.CART.deliverLocation)){
            locationWrapper.setLayoutParams(lp);
            fieldLayouts.add(locationWrapper);
        }
        if (StoreIceActivity.STORE_INFO.isGuestPhoneActive){
            TextViewPlus header = (TextViewPlus)guestPhoneWrapper.findViewById(R.id.storeorderfield_header);
            header.setText(IceDescriptions.get("stores", "phoneNumberHeaderLabel"));
            guestPhoneField.setHint(IceDescriptions.get("stores", "phoneNumberHint"));
            guestPhoneWrapper.setLayoutParams(lp);
            fieldLayouts.add(guestPhoneWrapper);

        }
        if (GlobalSettings.getInstance().useSMSNotification){
            TextViewPlus header = (TextViewPlus)smsWrapper.findViewById(R.id.storeorderfield_header);
            header.setText(IceDescriptions.get("stores", "smsHeaderLabel"));
            smsField.setHint(IceDescriptions.get("stores", "smsHintLabel"));

            smsWrapper.setLayoutParams(lp);
            fieldLayouts.add(smsWrapper);

            if(GlobalSettings.getInstance().useSMSProvider){
                TextViewPlus header2 = (TextViewPlus)smsProviderWrapper.findViewById(R.id.storeorderfield_header);
                header2.setText(IceDescriptions.get("stores", "smsProviderHeaderLabel"));
                smsProviderField.setHint(IceDescriptions.get("stores", "smsProviderHintLabel"));
                smsProviderWrapper.setLayoutParams(lp);
                fieldLayouts.add(smsProviderWrapper);

            }
        }

        // Every field shares this single lp, which gets the same margin on all four sides. The
        // dummy reuses it so that it takes exactly the space of a real field.
        lp.setMargins(margin, margin, margin, margin);
        if (Utility.isTabletDevice(this.getActivity())){
            //Each row will have two fields or one field and the dummy
            for (int i = 0; i < fieldLayouts.size(); i = i + 2) {

                LinearLayout newRow = new LinearLayout(this.getActivity());
                newRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                newRow.setOrientation(LinearLayout.HORIZONTAL);
                newRow.addView(fieldLayouts.get(i));
                if (i + 1 != fieldLayouts.size()) {
                    newRow.addView(fieldLayouts.get(i + 1));
                } else {
                    dummyLayout.setLayoutParams(lp);
                    newRow.addView(dummyLayout);
                }
                fieldLayout.addView(newRow);
            }
        }else{
            for(int i = 0; i < fieldLayouts.size(); i++){
                fieldLayout.addView(fieldLayouts.get(i));
            }
        }
    }

    /**
     * Unregisters the cart listener so that the shared cart stops calling into views that no
     * longer exist.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        StoreIceActivity.CART.removeOnItemsChangedListeners(onCartChangedListener);
    }


    /**
     * Fetches the SMS providers for the current language on the thread pool. After a successful
     * response it fills providers and providerNames, and onPostExecute enables the provider field.
     * After a failed request both stay null, the field stays disabled, and findProviderByName
     * returns an empty id.
     */
    private void loadProviders() {
        (new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {

                JSONBuilder builder = new JSONBuilder();
                builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));

                ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSSystemFunction.asmx/getSMSProviders", builder.toString());

                if (response.success()) {
                    providers = SMSProvider.parseJsonList(response.mResponse);
                    providerNames = new ArrayList<String>();
                    for (SMSProvider provider : providers) {
                        providerNames.add(provider.name);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o){
                if (providers != null){
                    smsProviderField.setEnabled(true);
                }
            }

        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the cart's delivery location with the poolside icon. The check repeats the condition
     * under which loadFragment created the location views.
     */
    private void populateDeliveryLocation(){
        if (!Utility.isStringNullOrEmpty(StoreIceActivity.CART.deliverLocation)){
            locationIcon.setImageResource(R.drawable.store_remote_location_poolside);
            location.setText(StoreIceActivity.CART.deliverLocation);
        }
    }


    /**
     * Only the override mode has an arrival date field. It shows the arrival date stored by an
     * earlier order, or today when none is stored.
     */
    private void prePopulateDateAndTime(){
        if (useAuthentication && overrideAuthentication) {
            if (GuestUserInfo.getInstance().mAuthArrivalDate == null) {
                selectedArrivalDate = IceCalendarManager.getInstance();
            } else {
                selectedArrivalDate = GuestUserInfo.getInstance().mAuthArrivalDate;
            }

            arrivalDate.setText(IceCalendarManager.printDateWithLocale(selectedArrivalDate));
        }
    }

    /**
     * Rebuilds the item list adapter and the charge lines from the cart. Each charge follows the
     * same rule. With hideIfZero set, a zero amount hides its row; without it, a zero shows the
     * free label; any other amount shows its currency string. For example, gratuity 0 and tax 2.50
     * with hideIfZero set hide only the gratuity row.
     */
    private void populateBreakdown() {
        itemsList.setAdapter(new StoreOrderItemListAdapter(this.getActivity(), StoreIceActivity.CART.getItems(), true, true));

        // Amounts are compared with zero as doubles parsed from their exact string form.
        double gratuityValue = Double.parseDouble(StoreIceActivity.CART.getCartGratuity().toExactString());
        double taxValue = Double.parseDouble(StoreIceActivity.CART.getCartTax().toExactString());
        double serviceFeeValue = Double.parseDouble(StoreIceActivity.CART.getCartServiceFee().toExactString());

        boolean gratuityHidden = false, taxHidden = false, serviceFeeHidden = false;

        if (StoreIceActivity.STORE_INFO.hideIfZero &&  gratuityValue == 0){
            gratuityLayout.setVisibility(View.GONE);
            gratuityHidden = true;
        }
        else if (!StoreIceActivity.STORE_INFO.hideIfZero && gratuityValue == 0){
            gratuity.setText(IceDescriptions.get("currency", "freeLabel"));
        }
        else{
            gratuity.setText(StoreIceActivity.CART.getCartGratuity().toCurrencyString());

        }
        if (StoreIceActivity.STORE_INFO.hideIfZero && taxValue == 0){
            taxLayout.setVisibility(View.GONE);
            taxHidden = true;
        }
        else if (!StoreIceActivity.STORE_INFO.hideIfZero && taxValue == 0){
            tax.setText(IceDescriptions.get("currency", "freeLabel"));
        }
        else {
            tax.setText(StoreIceActivity.CART.getCartTax().toCurrencyString());

        }
        if (StoreIceActivity.STORE_INFO.hideIfZero && serviceFeeValue == 0){
            serviceFeeLayout.setVisibility(View.GONE);
            serviceFeeHidden = true;
        }
        else if (!StoreIceActivity.STORE_INFO.hideIfZero && serviceFeeValue == 0){
            serviceFee.setText(IceDescriptions.get("currency", "freeLabel"));
        }
        else {
            // The service fee is the one charge printed with the store's own sign.
            serviceFee.setText(StoreIceActivity.CART.getCartServiceFee().toCurrencyString(StoreIceActivity.STORE_INFO.serviceFeeSign));

        }

        // The breakdown, extra charges and drop shadow are hidden only when all three charge rows
        // are hidden. The total is written in every case.
        if (gratuityHidden && taxHidden && serviceFeeHidden){
            breakdown.setVisibility(View.GONE);
            extraChargesLayout.setVisibility(View.GONE);
            dropShadowLayout.setVisibility(View.GONE);
        }
        total.setText(StoreIceActivity.CART.getCartTotal().toCurrencyString());
    }

    /**
     * Adds up getTop offsets while walking up the parents. It stops at the view whose parent has
     * the same class as the order scroll view, which gives the field's top inside that scroll
     * view's content. At that level a fixed 56 pixels is subtracted, so the scroll stops that far
     * above the field. Example: a field at top 20 in a row at top 300 in the scroll content gives
     * 20 + 300 - 56 = 264.
     */
    private int getRelativeTop(View myView) {
        if (myView.getParent().getClass().getName().equals(storeOrderScrollView.getClass().getName()))
            return myView.getTop() - 56;
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    /**
     * Scrolls to the smallest stored offset, which is the error nearest the top. Sorting is needed
     * because valid adds offsets in check order, not screen order. The scroll is posted so that it
     * runs after the current click handling has returned.
     */
    private void scrollToRequired() {
        if (scrollablePositions.size() > 0) {
            Collections.sort(scrollablePositions);

            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    storeOrderScrollView.smoothScrollTo(0, scrollablePositions.get(0));
                }
            });
        }
    }

    /**
     * Checks every shown field, puts an error under each failing one, records its offset, and
     * returns true only when all pass. The checks do not stop at the first failure, so all errors
     * appear together. It leaves the submit button alone; submitOrder disables it only after the
     * form passes.
     */
    private boolean valid() {
        boolean result = true;
        scrollablePositions.clear();

        if (useAuthentication) {
            // Name is required in both authenticated layouts. Room is required only in the room
            // layout, and access code only when that setting is also on.
            if (nameField.getText() == null || nameField.getText().toString().isEmpty()) {
                scrollablePositions.add(getRelativeTop(nameField));
                nameError.setText(IceDescriptions.get("stores", "requiredLabel"));
                nameError.setVisibility(View.VISIBLE);
                result = false;
            } else {
                nameError.setVisibility(View.GONE);
            }

            if (!overrideAuthentication) {
                if (roomField.getText() == null || roomField.getText().toString().isEmpty()) {
                    scrollablePositions.add(getRelativeTop(roomField));
                    roomError.setText(IceDescriptions.get("stores", "requiredLabel"));
                    roomError.setVisibility(View.VISIBLE);
                    result = false;
                } else {
                    roomError.setVisibility(View.GONE);
                }
                if (GlobalSettings.getInstance().useAccessCodeAuthentication && (accessCodeField.getText() == null || accessCodeField.getText().toString().isEmpty())) {
                    scrollablePositions.add(getRelativeTop(accessCodeField));
                    roomError.setText(IceDescriptions.get("stores", "requiredLabel"));
                    accessCodeError.setVisibility(View.VISIBLE);
                    accessCodeError.setText(IceDescriptions.get("stores", "requiredLabel"));

                    result = false;
                }
            }
        }

        // The SMS number is optional, so an empty field is not checked. A non-empty one must match
        // one of two patterns. The first is a North American form with an optional +1 prefix, for
        // example 555-123-4567 or (555) 123 4567. The second is an international form of 7 to 15
        // digits with an optional leading + and single spaces between digits.
        if ((GlobalSettings.getInstance().useSMSNotification) && (smsField.getText() != null && !smsField.getText().toString().isEmpty())) {
            if (Pattern.matches("^(?:\\+?1[-. ]?)?\\(?([0-9]{3})\\)?[-. ]?([0-9]{3})[-. ]?([0-9]{4})$", smsField.getText())
                || Pattern.matches("^\\+?(?:[0-9] ?){6,14}[0-9]$", smsField.getText())) {
                // A well-formed number with provider selection on also needs a chosen provider;
                // that error shows under the provider field while the scroll target is the SMS
                // field.
                if (GlobalSettings.getInstance().useSMSProvider && Utility.isStringNullOrEmpty(selectedProvider)) {
                    scrollablePositions.add(getRelativeTop(smsField));
                    smsProviderError.setText(IceDescriptions.get("stores", "requiredLabel"));
                    smsProviderError.setVisibility(View.VISIBLE);
                    result = false;
                }
            } else {
                scrollablePositions.add(getRelativeTop(smsField));
                smsError.setText(IceDescriptions.get("stores", "invalidLabel"));
                smsError.setVisibility(View.VISIBLE);
                result = false;
            }
        }
        if (StoreIceActivity.STORE_INFO.isGuestPhoneActive){

            // An optional phone is checked only when it is filled. A required phone that is empty
            // gets the required label. A filled one, required or not, must pass
            // IceValidator.isPhoneNumberValid.
            if ((!StoreIceActivity.STORE_INFO.isGuestPhoneRequired) || (StoreIceActivity.STORE_INFO.isGuestPhoneRequired && !IceValidator.isFieldEmpty(guestPhoneField))){

                if (!Utility.isStringNullOrEmpty(guestPhoneField.getText().toString())){
                    if(!IceValidator.isPhoneNumberValid(guestPhoneField)){
                        scrollablePositions.add(getRelativeTop(guestPhoneField));
                        guestPhoneError.setText(IceDescriptions.get("stores", "invalidLabel"));
                        guestPhoneError.setVisibility(View.VISIBLE);
                        result = false;
                    }
                }
            }else{
                scrollablePositions.add(getRelativeTop(guestPhoneField));
                guestPhoneError.setText(IceDescriptions.get("stores", "requiredLabel"));
                guestPhoneError.setVisibility(View.VISIBLE);
                result = false;
            }
        }

        // Non-spa orders with a chosen date and time must fall within the menu times
        if(selectedDateTime != null && !StoreIceActivity.STORE_TYPE.equals(StoreType.SPA)) {

            if (!validateOrderDateAndTime(selectedDateTime)) {
                //At this point, the date or the time is invalid.
                scrollablePositions.add(getRelativeTop(date));
                result = false;
            }
        }


        return result;
    }

    /**
     * For spa orders whose cart order time has already passed, picks a new time and writes it to
     * the cart, selectedDateTime and both text fields, then returns true. Otherwise it returns
     * false and changes nothing. If the new time is before today's end time of the first cart
     * item, it is used. If not, the order moves to that item's start time on the next day.
     */
    private boolean shiftSpaOrderDateTimeIfNeeded() {
        DateTime now = IceCalendarManager.getInstance();
        DateTimeComparator dateTimeComparator = DateTimeComparator.getInstance();

        // For a spa, move an order time that is already past forward
        if (StoreIceActivity.STORE_TYPE.equals(StoreType.SPA)) {
            int comparatorResult = dateTimeComparator.compare(now, StoreIceActivity.CART.orderDateTime);
            if (comparatorResult > 0) {
                // The step to the next multiple of five is taken from the minute of now, not of
                // now plus lead time. Example: at 10:42 with a 30 minute lead time the step is 3,
                // giving 11:15. At 10:40 the step is a full 5, which also gives 11:15.
                int minutesToAdd = ((int) (now.getMinuteOfHour() / 5)) * 5 + 5 - now.getMinuteOfHour();
                DateTime shiftedTime = now.plusMinutes(StoreIceActivity.CART.leadTime + minutesToAdd);

                DateTimeFormatter format = IceCalendarManager.getDateTimeFormat("yyyy-MM-dd h:m a");
                DateTimeFormatter formatDate = IceCalendarManager.getDateTimeFormat("yyyy-MM-dd");

                // The first item's start and end times are read as times of day and placed on
                // today's date with the h:m a pattern, so the cart must hold at least one item.
                DateTime start = format.parseDateTime(formatDate.print(now) + " " + StoreIceActivity.CART.getItems().get(0).startTime);
                DateTime endTime = format.parseDateTime(formatDate.print(now) + " " + StoreIceActivity.CART.getItems().get(0).endTime);

                if (dateTimeComparator.compare(shiftedTime, endTime) < 0) {
                    StoreIceActivity.CART.orderDateTime = shiftedTime;
                } else {
                    StoreIceActivity.CART.orderDateTime = start.plusDays(1);
                }

                selectedDateTime = StoreIceActivity.CART.orderDateTime;
                date.setText(IceCalendarManager.printDateWithLocale(selectedDateTime));
                time.setText(IceCalendarManager.printTimeWithLocale(selectedDateTime));

                return true;
            }
        }
        return false;
    }

    /**
     * Disables submit, then takes one of three paths. If the order is already complete, this press
     * is the done action. With items in the cart, the served count is stored and the order goes
     * either through credential checks in the room layout or straight to the cart submit in the
     * other modes. An empty cart only re-enables the button.
     */
    private void submitOrder() {
        submit.setEnabled(false);

        if (orderComplete) {
            StoreIceActivity.CART.clearCart();
            getActivity().finish();
        } else {
            if (StoreIceActivity.CART.getItemCount() > 0) {
                if (StoreIceActivity.STORE_TYPE.equals(StoreType.DINING)) {
                    StoreIceActivity.CART.numPeopleServed = Integer.parseInt(serves.getText().toString());
                }
                else{
                    StoreIceActivity.CART.numPeopleServed = 1;
                }
                if (useAuthentication && !overrideAuthentication) {
                    new AsyncTask<Object, Object, Boolean>() {

                        // Results of each check, kept apart from the combined result so that
                        // onPostExecute can mark only the fields whose check failed. Both start
                        // true, so a check that is switched off never shows an error.
                        boolean accessNameResult;
                        boolean accessCodeResult;

                        @Override
                        protected void onPreExecute() {
                            accessNameResult = true;
                            accessCodeResult = true;

                            // The form is swapped for the progress bar while the request runs;
                            // every outcome below swaps it back or shows the confirmation.
                            content.setVisibility(View.GONE);
                            progress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        protected Boolean doInBackground(Object... params) {
                            boolean result = true;
                            // Each enabled check posts to its own service and reads the boolean
                            // Result field, and a failed request or unreadable JSON counts as a
                            // failed check. The combined result is the AND of the enabled checks,
                            // and it is true when neither check is enabled.
                            if (GlobalSettings.getInstance().useNameAuthentication) {

                                JSONBuilder builder = new JSONBuilder();
                                builder.addField("lastName", nameField.getText().toString());
                                builder.addField("roomNo", roomField.getText().toString());

                                ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSGuestUser.asmx/getAccessLastName", builder.toString());

                                if (response.success()) {
                                    try {
                                        result = new JSONObject(response.mResponse).getBoolean("Result");
                                        accessNameResult = result;
                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                        result = false;
                                        accessNameResult = false;
                                    }
                                } else {
                                    result = false;
                                    accessNameResult = false;
                                }
                            }

                            if (GlobalSettings.getInstance().useAccessCodeAuthentication) {

                                JSONBuilder builder = new JSONBuilder();
                                builder.addField("AccessCode", accessCodeField.getText().toString());

                                ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSGuestUser.asmx/getAccess", builder.toString());

                                if (response.success()) {
                                    try {
                                        JSONObject object = new JSONObject(response.mResponse);
                                        accessCodeResult = object.getBoolean("Result");
                                        // The access code result only keeps the combined result
                                        // true if the name check, when it ran, had already passed.
                                        if (result && object.getBoolean("Result")) {
                                            result = true;
                                        } else {
                                            result = false;
                                        }

                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                        result = false;
                                        accessCodeResult = false;
                                    }
                                } else {
                                    result = false;
                                    accessCodeResult = false;
                                }
                            }

                            return result;
                        }

                        @Override
                        protected void onPostExecute(Boolean success) {
                            // Failed checks mark the name and room together, because the name
                            // service checks them as a pair, and the access code separately. The
                            // form then comes back with the button enabled.
                            if (!success) {
                                if (GlobalSettings.getInstance().useAccessCodeAuthentication) {
                                    if (accessCodeResult) {
                                        accessCodeError.setVisibility(View.GONE);
                                    } else {
                                        accessCodeError.setText(IceDescriptions.get("request", "validationInvalidLabel"));
                                        accessCodeError.setVisibility(View.VISIBLE);
                                    }
                                }

                                if (GlobalSettings.getInstance().useNameAuthentication) {
                                    if (accessNameResult) {
                                        nameError.setVisibility(View.GONE);
                                        roomError.setVisibility(View.GONE);
                                    } else {
                                        nameError.setText(IceDescriptions.get("request", "validationInvalidLabel"));
                                        nameError.setVisibility(View.VISIBLE);
                                        roomError.setText(IceDescriptions.get("request", "validationInvalidLabel"));
                                        roomError.setVisibility(View.VISIBLE);
                                    }
                                }

                                progress.setVisibility(View.GONE);
                                content.setVisibility(View.VISIBLE);
                                submit.setEnabled(true);
                            } else {
                                // Authentication passed. evaluateTime checks the order time
                                // against the lead time before the order is sent.
                                evaluateTime(success);
                            }
                            // On success the button stays off until the worker thread in
                            // finalizeRequest has finished.

                        }

                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Used when authentication is off or overridden. The stored guest name and
                    // room are sent. In override mode, the typed full name is sent instead, with
                    // the arrival date appended in parentheses in MMM.dd.yy form, and the room is
                    // sent as Unknown.
                    new AsyncTask<Object, Object, Boolean>() {

                        @Override
                        protected void onPreExecute() {
                            content.setVisibility(View.GONE);
                            progress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        protected Boolean doInBackground(Object... params) {
                            String nameParam = GuestUserInfo.getInstance().guestName;
                            String roomParam = GuestUserInfo.getInstance().roomNo;

                            if (useAuthentication && overrideAuthentication) {
                                nameParam = nameField.getText().toString() + " (" + IceCalendarManager.getDateTimeFormat("MMM.dd.yy").print(selectedArrivalDate) + ")";
                                roomParam = "Unknown";
                            }

                            String smsParam = "";
                            if (GlobalSettings.getInstance().useSMSNotification){
                                smsParam = smsField.getText().toString();
                            }

                            String providerParam = "";
                            // The provider is sent as its id, not its display name, and as an
                            // empty string when none matches.
                            if (GlobalSettings.getInstance().useSMSProvider){
                                providerParam = findProviderByName();
                            }

                            String guestPhoneParam = "";

                            if (StoreIceActivity.STORE_INFO.isGuestPhoneActive){
                                guestPhoneParam = guestPhoneField.getText().toString();
                            }

                            // The cart's own submit does the network work; its boolean result
                            // becomes the dialog's completed state.
                            orderComplete = StoreIceActivity.CART.submitOrder(nameParam, roomParam, smsParam, providerParam, guestPhoneParam);

                            return orderComplete;
                        }

                        @Override
                        protected void onPostExecute(Boolean success) {
                            // Success shows the confirmation and stores the typed credentials,
                            // including the arrival date in override mode, so that the next order
                            // is prefilled. It also caches the delivery location with an expiry
                            // four hours from now.
                            if (success) {

                                submit.setText(IceDescriptions.get("stores", "doneLabel"));
                                progress.setVisibility(View.GONE);
                                innerContent.setVisibility(View.GONE);
                                confirmation.setVisibility(View.VISIBLE);
                                content.setVisibility(View.VISIBLE);

                                if (useAuthentication) {
                                    if (overrideAuthentication) {
                                        GuestUserInfo.getInstance().mAuthFullName = nameField.getText().toString();
                                        GuestUserInfo.getInstance().mAuthArrivalDate = selectedArrivalDate;
                                    } else {
                                        GuestUserInfo.getInstance().mAuthLastName = nameField.getText().toString();
                                        GuestUserInfo.getInstance().mAuthRoomNumber = roomField.getText().toString();
                                    }
                                }

                                IceCache.put(context, "deliveryLocation", StoreIceActivity.CART.deliverLocation);
                                DateTime expireTime = IceCalendarManager.getInstance().plusHours(4);
                                IceLogger.d(TAG, "Writing expireTime :" + expireTime);
                                IceCache.put(context, "deliveryExpiration", expireTime.toString());
                            } else {
                                // Failure brings the form back unchanged so that the guest can try
                                // again.
                                progress.setVisibility(View.GONE);
                                confirmation.setVisibility(View.GONE);
                                innerContent.setVisibility(View.VISIBLE);
                                content.setVisibility(View.VISIBLE);
                            }

                            // Re-enabled in both outcomes; after success the same button acts as
                            // done.
                            submit.setEnabled(true);
                        }

                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                submit.setEnabled(true);
            }
        }
    }

    /**
     * validateOrderDateAndTime
     *
     * Validate the order date and time. First the date is checked against the order menu times
     * and then time is validated.
     *
     * @return true if there are no errors.
     * @return otherwise false and the erroneous field error message is displayed
     */
    private boolean validateOrderDateAndTime(DateTime dateTimeToValidate) {
        // Starts false so that an early return for a failing dining item reports a failure.
        boolean isValid = false;

        // Check Date
        if (StoreIceActivity.STORE_TYPE.equals(StoreType.DINING)) {
            DayOfWeek orderDay = DayOfWeek.fromValue(dateTimeToValidate.getDayOfWeek());

            for (StoreItem cartItem : StoreIceActivity.CART.getItems()) {
                // Reset the days for each cart item
                boolean isOrderDayValidForItem = false;
                boolean isOrderDayANDTimeValidForItem = false;

                // An item is valid for the day when any of its menu times is DAILY or names the
                // order's weekday. It is valid for the time when checkMenuTimeValid accepts the
                // order time for such a menu time. The loop stops after the first menu time that
                // passes both. Example: menu times MONDAY and DAILY on a Tuesday order skip MONDAY
                // and test DAILY.
                for (StoreMenuTime menuTime : cartItem.itemAvailability) {
                    if (isOrderDayANDTimeValidForItem) {
                        break;
                    }

                    if (menuTime.period.equals("DAILY") || orderDay.getName().equals(menuTime.period)) {
                        isOrderDayValidForItem = true;
                        isOrderDayANDTimeValidForItem = StoreIceActivity.CART.checkMenuTimeValid(dateTimeToValidate, menuTime);
                    }
                }

                // An upsell item skips only its own check. Items after it in the cart are still
                // checked for day and time.
                if (cartItem.upsell) {
                    continue;
                }

                // If this item is not valid for the order date or time set the matching error
                if (!isOrderDayValidForItem || !isOrderDayANDTimeValidForItem) {

                    // A wrong day marks both fields, because the time flag can only be set on a
                    // matching day. It also disables the time field until the date picker is
                    // opened again. A right day with a wrong time marks only the time.
                    if (!isOrderDayValidForItem) {
                        dateError.setText(IceDescriptions.get("stores", "invalidLabel"));
                        dateError.setVisibility(View.VISIBLE);
                        time.setEnabled(false);
                    }
                    if (!isOrderDayANDTimeValidForItem) {
                        timeError.setText(IceDescriptions.get("stores", "invalidLabel"));
                        timeError.setVisibility(View.VISIBLE);
                    }

                    return isValid;
                }
            }
        }

        // Validate time
        DateTime today = IceCalendarManager.getInstance();
        DateTimeComparator dateTimeComparator = DateTimeComparator.getInstance();
        // Either way isValid ends up true, since a late time is moved on at submit. Only the
        // not-in-the-past branch clears the errors and writes the value to the cart.
        int comparatorResult = dateTimeComparator.compare(dateTimeToValidate, today);
        if (comparatorResult < 0) {
            isValid = true;
        } else {
            time.setEnabled(true);
            dateError.setVisibility(View.GONE);
            timeError.setVisibility(View.GONE);
            StoreIceActivity.CART.orderDateTime = dateTimeToValidate;
            isValid = true;
        }

        return isValid;
    }


    /**
     * Makes sure the order time is not earlier than now plus the cart's lead time before
     * finalizeRequest sends the order. A time at or after that bound is sent unchanged. An earlier
     * one is moved to the next five-minute step after the bound. With no delivery location this
     * happens silently; with one, it happens only after the guest confirms a message, and nothing
     * is sent until then.
     */
    private void evaluateTime(boolean result) {
            DateTime nowDateTime = IceCalendarManager.getInstance().plusMinutes(StoreIceActivity.CART.leadTime);
        DateTime dateTime = selectedDateTime;

        if (dateTime.isBefore(nowDateTime))
        {
            if (Utility.isStringNullOrEmpty(StoreIceActivity.CART.deliverLocation))
            {
                int minute = nowDateTime.getMinuteOfHour();
                // The step is computed from the lead-time-adjusted now and added to it. Example:
                // now plus lead time is 10:42, so the new time is 10:45.
                int minutesToAdd = ((int)(minute / 5)) * 5 + 5 - minute;
                selectedDateTime = nowDateTime.plusMinutes(minutesToAdd);
                StoreIceActivity.CART.orderDateTime = selectedDateTime;

                finalizeRequest(result);
            }
            else {
                // The confirm button is the only action on this message; the progress bar stays up
                // until it is pressed.
                final IceDialog iceDialog = new IceDialog(getActivity());
                iceDialog.setMessage(IceDescriptions.get("request", "timeUpdatedText"));
                iceDialog.setGrayButton(IceDescriptions.get("request", "confirmLabel"));
                iceDialog.setGrayButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iceDialog.dismiss();
                        int minute = nowDateTime.getMinuteOfHour();
                        // Same step as the silent branch. With now plus lead time at 10:40 the
                        // step is a full 5 minutes, giving 10:45, so the new time is strictly
                        // after the bound.
                        int minutesToAdd = ((int) (minute / 5)) * 5 + 5 - minute;
                        selectedDateTime = nowDateTime.plusMinutes(minutesToAdd);
                        StoreIceActivity.CART.orderDateTime = selectedDateTime;

                        finalizeRequest(result);

                    }
                });

                iceDialog.show();
            }
        }
        else{
            finalizeRequest(result);
        }
    }

    /**
     * Sends the order on a plain thread using the typed name and room and the optional SMS number,
     * provider id and guest phone. The UI is then updated on the activity's UI thread. With result
     * false the thread does nothing. If the fragment has been detached by the time the submit
     * returns, orderComplete is still set but no view is touched.
     */
    private void finalizeRequest(final boolean result){


        (new Thread(new Runnable() {

            @Override
            public void run() {
                if (result) {
                    String nameParam = nameField.getText().toString();
                    String roomParam = roomField.getText().toString();

                    //Get the sms
                    String smsParam = "";
                    if (GlobalSettings.getInstance().useSMSNotification){
                        smsParam = smsField.getText().toString();
                    }

                    //Get the provider if enabled
                    String providerParam = "";
                    if (GlobalSettings.getInstance().useSMSProvider){
                        providerParam = findProviderByName();
                    }

                    //Get the guestphone if enabled
                    String guestPhoneParam = "";
                    if (StoreIceActivity.STORE_INFO.isGuestPhoneActive){
                        guestPhoneParam = guestPhoneField.getText().toString();
                    }

                    //No matter what, we modified it, now that we have the result
                    boolean submitted = StoreIceActivity.CART.submitOrder(nameParam, roomParam, smsParam, providerParam, guestPhoneParam);
                    // orderComplete follows the submit result. Once it is set, the cart listener
                    // stops updating the view, and the next submit or close press clears the cart
                    // and finishes the activity.
                    orderComplete = submitted;

                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    // Success mirrors the direct submit path: the done label, the confirmation,
                    // stored credentials and the cached delivery location with a four-hour expiry.
                    // This path runs from the room layout, so the room branch is the one that
                    // applies.
                    if (submitted) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                submit.setEnabled(true);
                                submit.setText(IceDescriptions.get("stores", "doneLabel"));
                                progress.setVisibility(View.GONE);
                                innerContent.setVisibility(View.GONE);
                                confirmation.setVisibility(View.VISIBLE);
                                content.setVisibility(View.VISIBLE);

                                if (useAuthentication) {
                                    if (overrideAuthentication) {
                                        GuestUserInfo.getInstance().mAuthFullName = nameField.getText().toString();
                                    } else {
                                        GuestUserInfo.getInstance().mAuthLastName = nameField.getText().toString();
                                        GuestUserInfo.getInstance().mAuthRoomNumber = roomField.getText().toString();
                                    }
                                }

                                IceCache.put(context, "deliveryLocation", StoreIceActivity.CART.deliverLocation);
                                DateTime expireTime = IceCalendarManager.getInstance().plusHours(4);
                                IceLogger.d(TAG, "Writing expireTime :" + expireTime);
                                IceCache.put(context, "deliveryExpiration", expireTime.toString());

                            }
                        });
                    } else {
                        // Failure restores the form with the button enabled; the credential errors
                        // from the earlier check stay as they were.
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                submit.setEnabled(true);
                                progress.setVisibility(View.GONE);
                                innerContent.setVisibility(View.VISIBLE);
                                confirmation.setVisibility(View.GONE);
                                content.setVisibility(View.VISIBLE);
                            }

                        });
                    }

                }
            }

        })).start();

    }

    /**
     * Opens a centred popup listing providerNames, with the current field text preselected.
     * Choosing an option stores it in selectedProvider, shows it in the field, clears the error
     * and closes the popup. The field is enabled only after loadProviders has filled the list, so
     * providerNames is set whenever a click gets here.
     */
    private View.OnClickListener smsProviderClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View providerView = inflater.inflate(R.layout.options_picker_popup_layout, null, false);
            int intendedPopupWidthTablet = getActivity().getResources().getInteger(R.integer.option_picker_popup_width);
            int intendedPopupHeightTablet = getActivity().getResources().getInteger(R.integer.option_picker_popup_height);
            // Popup sizes come from integer resources read as dp and converted to pixels, as for
            // the tablet dialog.
            int optionPickerPopupWidthTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupWidthTablet, getActivity().getResources().getDisplayMetrics());
            int optionPickerPopupHeightTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupHeightTablet, getActivity().getResources().getDisplayMetrics());
            final PopupWindow pw = new PopupWindow(providerView, optionPickerPopupWidthTablet, optionPickerPopupHeightTablet, true);

            OptionsPicker optionsPicker = (OptionsPicker) providerView.findViewById(R.id.optionspicker_picker);

            OptionsListAdapter adapter = new OptionsListAdapter(getActivity(), providerNames, smsProviderField.getText().toString());
            optionsPicker.setListAdapter(adapter, adapter.getSelectedPosition());

            optionsPicker.setOnOptionSelectedListenerListener(new OptionsPicker.OnOptionSelectedListener() {

                @Override
                public void onOptionSelected(String option) {
                    selectedProvider = option;

                    smsProviderField.setText(selectedProvider);
                    smsProviderError.setVisibility(View.GONE);
                    smsProviderField.setActivated(false);
                    pw.dismiss();
                }

            });

            pw.setClippingEnabled(false);
            pw.setBackgroundDrawable(new BitmapDrawable());
            pw.showAtLocation(smsProviderField, Gravity.CENTER, 0, 0);
            pw.setOnDismissListener(new OnDismissListener(){
                @Override
                public void onDismiss() {
                    smsProviderError.setVisibility(View.GONE);
                    smsProviderField.setActivated(false);

                }
            });
            smsProviderError.setVisibility(View.GONE);
        }

    };

    /**
     * Opens the date picker popup, starting from selectedDateTime when a date is already shown.
     * Opening it clears the date error and re-enables the time field that a wrong day disabled.
     * Picking a date sets selectedDateTime, updates the date text, closes the popup and runs
     * validateOrderDateAndTime again to show or clear errors for the new date.
     */
    private View.OnClickListener dateFieldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final View view = inflater.inflate(R.layout.date_picker_popup_layout, null, false);
            int intendedPopupWidthTablet = getActivity().getResources().getInteger(R.integer.date_picker_popup_width);
            int intendedPopupHeightTablet = getActivity().getResources().getInteger(R.integer.date_picker_popup_height);
            int datePickerPopupWidthTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupWidthTablet, getActivity().getResources().getDisplayMetrics());
            int datePickerPopupHeightTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupHeightTablet, getActivity().getResources().getDisplayMetrics());

            final PopupWindow pw = new PopupWindow(view, datePickerPopupWidthTablet, datePickerPopupHeightTablet, true);
            // Kept in a field so that the outside-area and date listeners can dismiss the current
            // popup.
            datePickerPw = pw;
            final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePickerPopupLayout_datePicker);
            datePicker.setContext(getActivity());

            if (date.getText().toString().length() != 0) {
                datePicker.setDate(selectedDateTime);
            }
            datePicker.outsideArea.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            datePickerPw.dismiss();
                        }
                    }
            );

            datePickerPw.setClippingEnabled(false);
            datePickerPw.setBackgroundDrawable(new BitmapDrawable());
            datePickerPw.showAtLocation(StoreOrderDialogFragment.this.view, Gravity.CENTER, 0, 0);

            time.setEnabled(true);
            dateError.setVisibility(View.GONE);

            datePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged() {
                    selectedDateTime = datePicker.selectedDate;
                    date.setText(IceCalendarManager.printDateWithLocale(selectedDateTime));
                    datePickerPw.dismiss();

                    validateOrderDateAndTime(selectedDateTime);
                }
            });
        }
    };


    /**
     * Opens the time picker popup, seeded with selectedDateTime and the cart's lead time and
     * limited by setTimePickerTimeRestrictions. The done button accepts the picked time only when
     * validateOrderDateAndTime passes. Then it becomes selectedDateTime, the time text updates and
     * the popup closes; otherwise the popup stays open with the error shown. Dismissing the popup
     * by any route hides the time error.
     */
    private View.OnClickListener timeFieldClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            final View view = inflater.inflate(R.layout.time_picker_popup_layout, null, false);
            int intendedPopupWidthTablet = getActivity().getResources().getInteger(R.integer.time_picker_popup_width);
            int intendedPopupHeightTablet = getActivity().getResources().getInteger(R.integer.time_picker_popup_height);
            int timePickerPopupWidthTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupWidthTablet, getActivity().getResources().getDisplayMetrics());
            int timePickerPopupHeightTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupHeightTablet, getActivity().getResources().getDisplayMetrics());

            final PopupWindow pw = new PopupWindow(view, timePickerPopupWidthTablet, timePickerPopupHeightTablet, true);
            timePickerPw = pw;
            final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePickerPopupLayout_timePicker);
            timePicker.setContext(getActivity());
            IceLogger.d(TAG, "Time is: " + IceCalendarManager.printTimeWithLocale(selectedDateTime));
            timePicker.setTime(selectedDateTime);
            timePicker.leadTime = StoreIceActivity.CART.leadTime;
            timePicker.outsideArea.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            timePickerPw.dismiss();
                        }
                    }
            );

            setTimePickerTimeRestrictions(timePicker);

            timePicker.doneButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(validateOrderDateAndTime(timePicker.dateTime)) {
                                selectedDateTime = timePicker.dateTime;
                                time.setText(IceCalendarManager.printTimeWithLocale(selectedDateTime));
                                timeError.setVisibility(View.GONE);
                                timePickerPw.dismiss();
                            }
                        }
                    }
            );

            timePickerPw.setClippingEnabled(false);
            timePickerPw.setBackgroundDrawable(new BitmapDrawable());
            timePickerPw.showAtLocation(StoreOrderDialogFragment.this.view, Gravity.CENTER, 0, 0);
            timePickerPw.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    timeError.setVisibility(View.GONE);
                }
            });
            timeError.setVisibility(View.GONE);

        }
    };

    /**
     * Arrival date picker for the override mode. The field background stays activated while the
     * popup is open and is reset on pick or dismiss. Picking a date stores it in
     * selectedArrivalDate and shows it, and no further check runs on it.
     */
    private OnClickListener arrivalDateClickListener = new OnClickListener() {

        @Override
        public void onClick(View clickedView) {
            arrivalDateBg.setActivated(true);

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.date_picker_popup_layout, null, false);
            int intendedPopupWidthTablet = getActivity().getResources().getInteger(R.integer.date_picker_popup_width);
            int intendedPopupHeightTablet = getActivity().getResources().getInteger(R.integer.date_picker_popup_height);
            int datePickerPopupWidthTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupWidthTablet, getActivity().getResources().getDisplayMetrics());
            int datePickerPopupHeightTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupHeightTablet, getActivity().getResources().getDisplayMetrics());
            final PopupWindow pw = new PopupWindow(v, datePickerPopupWidthTablet, datePickerPopupHeightTablet, true);


            final DatePicker datePicker = (DatePicker) v.findViewById(R.id.datePickerPopupLayout_datePicker);
            datePicker.setContext(getActivity());

            if (selectedArrivalDate != null) {
                datePicker.setDate(selectedArrivalDate);
            }
            datePicker.outsideArea.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pw.dismiss();
                        }
                    }
            );

            pw.setClippingEnabled(false);
            pw.setBackgroundDrawable(new BitmapDrawable());
            pw.showAtLocation(view, Gravity.CENTER, 0, 0);
            pw.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss() {
                    arrivalDateBg.setActivated(false);
                }

            });

            arrivalDateError.setVisibility(View.GONE);

            datePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged() {
                    selectedArrivalDate = datePicker.selectedDate;
                    arrivalDate.setText(IceCalendarManager.printDateWithLocale(selectedArrivalDate));
                    arrivalDateBg.setActivated(false);
                    pw.dismiss();
                }
            });
        }

    };

    /**
     * Narrows the time picker to the window in which every cart item's menu is open on the
     * selected day. Across all menu times that match the day, DAILY or the weekday name, it keeps
     * the latest start and the earliest end. Example: items open 7:00 AM to 11:00 AM and 9:00 AM
     * to 2:00 PM give 9:00 AM to 11:00 AM.
     */
    private void setTimePickerTimeRestrictions(TimePicker timePicker) {
        DateTime startTimeRestriction = null;
        DateTime endTimeRestriction = null;
        DayOfWeek orderDay = DayOfWeek.fromValue(selectedDateTime.getDayOfWeek());

        for (StoreItem cartItem : StoreIceActivity.CART.getItems()) {
            for (StoreMenuTime menuTime : cartItem.itemAvailability) {
                if (menuTime.period.equals("DAILY") || orderDay.getName().equals(menuTime.period)) {
                    if (startTimeRestriction == null) {
                        startTimeRestriction = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(menuTime.startTime);
                    } else {
                        // Parsed values carry only a time of day, so both sides are moved onto the
                        // selected date's day and year before they are compared.
                        DateTime menuStartDateTime = IceCalendarManager.getDateTimeFormatWithLocale("h:mm a").parseDateTime(menuTime.startTime);
                        menuStartDateTime = menuStartDateTime.withDayOfYear(selectedDateTime.getDayOfYear());
                        menuStartDateTime = menuStartDateTime.withYear(selectedDateTime.getYear());

                        DateTime winningStartDateTime = startTimeRestriction;
                        winningStartDateTime = winningStartDateTime.withDayOfYear(selectedDateTime.getDayOfYear());
                        winningStartDateTime = winningStartDateTime.withYear(selectedDateTime.getYear());

                        if (menuStartDateTime.isAfter(winningStartDateTime)) {
                            startTimeRestriction = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(menuTime.startTime);
                        }
                    }
                    if (endTimeRestriction == null) {
                        endTimeRestriction = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(menuTime.endTime);
                    } else {
                        DateTime menuEndDateTime = IceCalendarManager.getDateTimeFormatWithLocale("h:mm a").parseDateTime(menuTime.endTime);
                        menuEndDateTime = menuEndDateTime.withDayOfYear(selectedDateTime.getDayOfYear());
                        menuEndDateTime = menuEndDateTime.withYear(selectedDateTime.getYear());

                        DateTime winningEndDateTime = endTimeRestriction;
                        winningEndDateTime = winningEndDateTime.withDayOfYear(selectedDateTime.getDayOfYear());
                        winningEndDateTime = winningEndDateTime.withYear(selectedDateTime.getYear());

                        if (menuEndDateTime.isBefore(winningEndDateTime)) {
                            endTimeRestriction = IceCalendarManager.getDateTimeFormat("h:mm a").parseDateTime(menuTime.endTime);
                        }
                    }
                }
            }
        }
        // With no matching menu time, only a same-day order is limited, from now until 23:59. An
        // order on another day gets no limits from here.
        if ((startTimeRestriction == null) || (endTimeRestriction == null)) {
            DateTime today = IceCalendarManager.getInstance();
            if ((selectedDateTime.getYear() == today.getYear()) && (selectedDateTime.getDayOfYear() == today.getDayOfYear())) {
                timePicker.restrictedStartTime = today;
                timePicker.restrictedEndTime = today.withTime(23, 59, 0, 0);
                timePicker.leadTime = StoreIceActivity.CART.leadTime;
                timePicker.setTimeRestrictions();
            }
        } else {
            // The winning hours and minutes are placed on the selected date so that the limits
            // share its day.
            DateTime tempStart = selectedDateTime;
            tempStart = tempStart.withHourOfDay(startTimeRestriction.getHourOfDay());
            tempStart = tempStart.withMinuteOfHour(startTimeRestriction.getMinuteOfHour());
            timePicker.restrictedStartTime = tempStart;
            DateTime tempEnd = selectedDateTime;
            tempEnd = tempEnd.withHourOfDay(endTimeRestriction.getHourOfDay());
            tempEnd = tempEnd.withMinuteOfHour(endTimeRestriction.getMinuteOfHour());
            timePicker.restrictedEndTime = tempEnd;
            timePicker.leadTime = StoreIceActivity.CART.leadTime;
            timePicker.setTimeRestrictions();
        }
    }

    /**
     * Maps selectedProvider, a display name, back to the provider id that the cart submit expects.
     * It returns an empty string when providers have not loaded or no name matches. With duplicate
     * names the first match wins.
     */
    private String findProviderByName(){

        if(providers != null) {
            for (SMSProvider provider : providers) {
                if (provider.name.equals(selectedProvider)) {
                    return provider.id;
                }
            }
        }

        return "";
    }

}
