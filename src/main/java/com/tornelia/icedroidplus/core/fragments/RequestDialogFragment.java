/*
 * Shows a request form as a dialog whose fields depend on the RequestType read from the arguments
 * in onCreate. loadFragment finds or inflates the field views. Then loadRequest fetches texts,
 * options and lead time from the service, or loadSpecialRequest only downloads an image; both
 * finish on the main thread with prePopulateDateAndTime and determineVisibleViewsForRequestType.
 * Submitting runs valid, then the optional credential check in submitRequest, then
 * evaluateRequestTime, and finally finalizeRequest, which posts XML on a background thread.
 * requestDateTime, initialDate, leadTime, options and selectedOption are the state shared by the
 * loaders, the picker popups and submission.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
import com.tornelia.android.widget.IceDialog;
import com.tornelia.android.widget.IceScrollView;
import com.tornelia.android.widget.OptionsPicker;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.android.widget.TimePicker;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.OptionsListAdapter;
import com.tornelia.icedroidplus.core.domain.ConciergeInfo;
import com.tornelia.icedroidplus.core.domain.EngineeringInfo;
import com.tornelia.icedroidplus.core.domain.EngineeringItem;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.SMSProvider;
import com.tornelia.icedroidplus.core.domain.SectionDetailInfo;
import com.tornelia.icedroidplus.core.domain.SectionInfo;
import com.tornelia.icedroidplus.core.domain.ValetParkingInfo;
import com.tornelia.icedroidplus.core.domain.WakeupInfo;
import com.tornelia.icedroidplus.core.enums.RequestType;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.domain.ServiceXmlResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.global.utility.IceValidator;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceTimeoutManager;
import com.tornelia.icedroidplus.core.utility.XMLBuilder;
import com.tornelia.icedroidplus.core.utility.listeners.SimpleTextWatcher;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseIceDialogFragment and uses its inherited view, context, mTheme, inflater,
 * iceScrollView and baseImage members. loadFragment and setIceDescriptions override base methods.
 * setIceDescriptions writes into views that loadFragment assigns, so it can only run once
 * loadFragment has run.
 */
public class RequestDialogFragment extends BaseIceDialogFragment {

    public static final String TAG = "RequestDialogFragment";

    /*Constants for wake up snooze values*/
    private static final String WAKE_UP_FIFTEEN_MIN_SNOOZE_VALUE = "15";
    /**
     * These strings, not the localized labels, are what finalizeRequest sends as SnoozeTime for
     * wake-up calls. optionsFieldClickListener maps each on-screen label back to one of them by
     * comparing against the labels read in loadFragment.
     */
    private static final String WAKE_UP_TEN_MIN_SNOOZE_VALUE = "10";
    private static final String WAKE_UP_FIVE_MIN_SNOOZE_VALUE = "5";
    /**
     * Default snooze value: loadRequest puts it in selectedOption for wake-up calls and shows the
     * matching no-snooze label, so a guest who never opens the picker still submits a valid snooze
     * value.
     */
    private static final String WAKE_UP_NO_SNOOZE_VALUE = "0";

    /**
     * Compared case-insensitively with type.getName() to choose between the quantity stepper and
     * the plain persons text field. It is a name string and is separate from the
     * RequestType.RAILWAY enum constant used in the switch statements.
     */
    private static final String RAILWAY = "Railway";

    private GuestUserInfo user;
    /**
     * Set once in onCreate from the "type" argument. Nearly every branch of layout, labelling,
     * validation, loading and submission depends on it, so it must be set before loadFragment
     * runs.
     */
    private RequestType type;
    /**
     * Passed through unchanged as the systemFunction field when room-cleaning and turn-down
     * requests are submitted.
     */
    private String systemFunction;
    /**
     * Sent as detailId, menuId or sectionId when loading, depending on the type, and as MenuId
     * when custom and miscellaneous requests are submitted.
     */
    private String menuId;
    /**
     * Fallback image, loaded in onPostExecute when the service response has no image for the
     * current screen size.
     */
    private String cardImageUrl;

    /**
     * Matters only when useAuthentication is true. True switches the credentials block from last
     * name, room and an optional access code to full name plus arrival date, and it makes
     * submitRequest skip the service credential check.
     */
    private boolean overrideAuthentication;
    /**
     * True makes loadFragment call loadSpecialRequest, which uses specialTitle and specialImage
     * from the arguments and makes no service call for texts or options.
     */
    private boolean specialRequest;
    private String specialTitle;
    private String specialImage;
    /**
     * Extra values from the arguments. finalizeRequest reads sectionId from it for personal
     * trainer, golf and restaurant submissions, and course for golf.
     */
    private Map<String, String> specialExtra;

    /**
     * The view references below are assigned in loadFragment. Those for optional fields stay null
     * unless the type or the global settings make loadFragment look them up or inflate them, so
     * code that touches them repeats the same type and setting checks.
     */
    private TextViewPlus title;
    private TextViewPlus subtitle;
    private ImageView image;
    private TextViewPlus guest;
    private TextViewPlus confirmationTitle;
    private TextViewPlus confirmationSubtitle;
    private LinearLayout credentials;
    private LinearLayout accessCodeWrapper;
    private LinearLayout roomWrapper;
    private LinearLayout arrivalDateWrapper;
    private TextViewPlus nameHeader;
    private TextViewPlus nameError;
    private EditTextPlus nameField;
    private TextViewPlus roomHeader;
    private TextViewPlus roomError;
    private EditTextPlus roomField;
    private TextViewPlus accessCodeHeader;
    private TextViewPlus accessCodeError;
    private EditTextPlus accessCodeField;
    private TextViewPlus arrivalDateHeader;
    private TextViewPlus arrivalDate;
    private ImageView imgDatePicker;
    private TextViewPlus arrivalDateError;
    private LinearLayout arrivalDateBg;

    private TextViewPlus dateFieldHeader;
    private LinearLayout dateFieldWrapper;
    private LinearLayout dateFieldBg;
    private ImageView imgRequestDatePickerDialog;
    private TextViewPlus dateFieldError;
    private TextViewPlus dateField;
    private TextViewPlus timeFieldHeader;
    private LinearLayout timeFieldWrapper;
    private LinearLayout timeFieldBg;
    private TextViewPlus timeFieldError;
    private TextViewPlus timeField;
    private LinearLayout fieldLayout;

    /**
     * Each optional field below comes from its own inflation of request_field_layout, and every
     * copy uses the same child ids. The header, error and text views are therefore found through
     * their own wrapper rather than through the dialog view.
     */
    private LinearLayout optionsFieldWrapper;
    private TextViewPlus optionsFieldHeader;
    private TextViewPlus optionsFieldError;
    private EditTextPlus optionsField;

    private LinearLayout ticketNumberFieldWrapper;
    private TextViewPlus ticketNumberFieldHeader;
    private TextViewPlus ticketNumberFieldError;
    private EditTextPlus ticketNumberField;

    /**
     * Stepper used for railway in place of the persons text field. quantity shows the passenger
     * count as formatted text, and the minus button is disabled while the count is one.
     */
    private LinearLayout quantityWrapper;
    private TextViewPlus quantityHeader;
    private TextViewPlus quantity;
    private ActiveLinearLayout plusQuantity;
    private ActiveLinearLayout minusQuantity;

    private LinearLayout personsFieldWrapper;
    private TextViewPlus personsFieldError;
    private EditTextPlus personsField;

    private LinearLayout phoneNumberFieldWrapper;
    private TextViewPlus phoneNumberFieldError;
    private EditTextPlus phoneNumberField;

    private LinearLayout contactFieldWrapper;
    private TextViewPlus contactFieldError;
    private EditTextPlus contactField;

    private LinearLayout smsFieldWrapper;
    private TextViewPlus smsFieldError;
    private EditTextPlus smsField;

    private LinearLayout providerWrapper;
    private TextViewPlus providerHeader;
    private TextViewPlus providerError;
    private EditTextPlus provider;

    private TextViewPlus fromFieldHeader;
    private TextViewPlus fromFieldError;
    private EditTextPlus fromField;

    private TextViewPlus toFieldHeader;
    private TextViewPlus toFieldError;
    private EditTextPlus toField;
    private LinearLayout fromToFieldWrapper;

    private LinearLayout commentFieldWrapper;
    private TextViewPlus commentHeader;
    private EditTextPlus commentField;

    private ButtonPlus submitButton;
    private TextViewPlus errorLabel;
    private ProgressBar progress;
    private RelativeLayout content;
    private ImageButton closeButton;
    private LinearLayout fieldWrapper;
    private LinearLayout submittedLayout;

    /**
     * Invisible filler that determineVisibleViewsForRequestType puts in the last tablet row when
     * the number of optional fields is odd, so that the single real field keeps half the width.
     */
    private LinearLayout dummyLayout;

    private final SimpleDateFormat dateFormat = IceCalendarManager.getSimpleDateFormat("yyyy-MM-dd");

    /**
     * Earliest acceptable request time. prePopulateDateAndTime sets it to the lead-time-shifted,
     * rounded start time. Until then it is null and validTimeInput returns false for any input.
     */
    private DateTime initialDate;
    /**
     * The date and time that are submitted. prePopulateDateAndTime, the date and time pickers and
     * the confirm button in evaluateRequestTime write it, and finalizeRequest reads it.
     */
    private DateTime requestDateTime;
    /**
     * Arrival date for the full-name credential layouts. finalizeRequest appends it to GuestName
     * and, in the authenticated full-name case, caches it on GuestUserInfo for the next form.
     */
    private DateTime arrivalDateTime;

    /**
     * Minutes that must separate now from the request time. It starts from specialLeadTime in
     * onCreate, and the engineering, wake-up, transport, valet and section responses in
     * loadRequest overwrite it. The concierge-style responses leave it unchanged.
     */
    private int leadTime = 0;
    /**
     * Computed in onCreate. It is true only for non-miscellaneous types when the global-user
     * setting is on, and it decides whether credentials are shown, validated, checked and
     * submitted.
     */
    private boolean useAuthentication;
    /**
     * Set from the service response in loadRequest. The contact field view is always built, but
     * determineVisibleViewsForRequestType shows it, valid checks it and finalizeRequest sends it
     * only while this flag is true.
     */
    private boolean displayContactField = false;
    private boolean isContactFieldRequired = false;
    /**
     * Value submitted for the picked option. It is the option text itself, or for wake-up calls
     * the snooze value that the label maps to.
     */
    private String selectedOption;
    /**
     * Name of the SMS provider picked in the popup. findProviderByName turns it into the provider
     * id at submit time.
     */
    private String selectedProvider;
    /**
     * Type string from the concierge-style response, sent as Type only for miscellaneous requests.
     */
    private String customRequestType;

    /**
     * Kept in fields so that the picker listeners can dismiss the popup they opened and onPause
     * can close open pickers.
     */
    private PopupWindow datePickerPw;
    private PopupWindow timePickerPw;
    private PopupWindow optionsPw;
    private PopupWindow providerPw;

    /**
     * Option labels, filled on a background thread by loadRequest before onPostExecute lays out
     * the fields. For miscellaneous requests each entry also becomes its own free-text field.
     */
    private List<String> options;
    /**
     * Engineering item ids, filled in the same loop as options so that equal indexes refer to the
     * same item.
     */
    private List<String> optionIds;
    /**
     * Filled by the first background task in loadRequest, and only when SMS numbers and providers
     * are both enabled. providerNames holds the same names in the same order for the picker.
     */
    private List<SMSProvider> providers;
    private List<String> providerNames;
    /**
     * Top offsets of the fields that failed in the last valid() call. scrollToRequired sorts them
     * and scrolls to the smallest.
     */
    private ArrayList<Integer> scrollablePositions = new ArrayList<>();

    /**
     * Localized snooze labels read in loadFragment. They are both the wake-up option texts shown
     * in the picker and the keys that map back to the snooze values.
     */
    private String wakeUpNoSnoozeLabel;
    private String wakeUpFiveMinSnoozeLabel;
    private String wakeUpTenMinSnoozeLabel;
    private String wakeUpFifteenMinSnoozeLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Guest singleton whose guestUserId finalizeRequest sends as GuestId.
        user = GuestUserInfo.getInstance();

        // Without arguments every field below keeps its default.
        if (getArguments() != null) {
            type = RequestType.fromFunctionString(getArguments().getString("type"));
            systemFunction = getArguments().getString("systemFunction");
            menuId = getArguments().getString("menuId");
            cardImageUrl = getArguments().getString("cardImage");
            overrideAuthentication = getArguments().getBoolean("overrideAuthentication");

            specialRequest = getArguments().getBoolean("special");
            specialTitle = getArguments().getString("specialTitle");
            specialImage = getArguments().getString("specialImage");
            // The extra map is read back as a raw HashMap, so it must have been stored as a
            // serializable map of strings.
            specialExtra = (HashMap) getArguments().getSerializable("specialExtra");

            leadTime = 0;

            // Lead time arrives as a string. For example "30" gives 30 minutes, and a non-numeric
            // value such as "abc" falls back to 0 instead of failing.
            String specialLeadTime = getArguments().getString("specialLeadTime");

            if (specialLeadTime != null) {
                try {
                    leadTime = Integer.valueOf(specialLeadTime);
                } catch (NumberFormatException nfe) {
                    leadTime = 0;
                }
            }
        }

        // Miscellaneous requests never ask for credentials, even for global users. This flag then
        // drives the credentials branches in loadFragment, setIceDescriptions, valid,
        // submitRequest and finalizeRequest.
        useAuthentication = !type.equals(RequestType.MISCELLANEOUS)
                && GlobalSettings.getInstance().isGlobalUser;
    }

    @Override
    protected void setIceDescriptions() {
        // Every view written here was assigned in loadFragment. The branches below repeat
        // loadFragment's conditions because views outside those branches were never looked up and
        // are null.
        confirmationTitle.setText(IceDescriptions.get("request", "genericConfirmationTitleText"));
        confirmationSubtitle.setText(IceDescriptions.get("request", "genericConfirmationSubtitleText"));

        // Same three credential layouts as loadFragment: full name plus arrival date, last name
        // plus room with an optional access code, or the full-name form again for an
        // unauthenticated miscellaneous request on a device that is not in a room.
        if (useAuthentication) {
            if (overrideAuthentication) {
                nameHeader.setText(IceDescriptions.get("request", "guestFullNameHeaderLabel"));
                nameField.setHint(IceDescriptions.get("request", "guestFullNameHintLabel"));
                arrivalDateHeader.setText(IceDescriptions.get("request", "guestArrivalDateHeaderLabel"));
            } else {
                nameHeader.setText(IceDescriptions.get("request", "guestLastNameHeaderLabel"));
                nameField.setHint(IceDescriptions.get("request", "guestLastNameHintLabel"));
                roomHeader.setText(IceDescriptions.get("request", "guestRoomNumberHeaderLabel"));
                roomField.setHint(IceDescriptions.get("request", "guestRoomNumberHintLabel"));

                if (GlobalSettings.getInstance().useAccessCodeAuthentication) {
                    accessCodeHeader.setText(IceDescriptions.get("request", "accessCodeHeaderLabel"));
                    accessCodeField.setHint(IceDescriptions.get("request", "accessCodeHintLabel"));
                }
            }
        } else {
            if (type.equals(RequestType.MISCELLANEOUS) && !GlobalSettings.getInstance().isInRoomDevice) {
                nameHeader.setText(IceDescriptions.get("request", "guestFullNameHeaderLabel"));
                nameField.setHint(IceDescriptions.get("request", "guestFullNameHintLabel"));
                arrivalDateHeader.setText(IceDescriptions.get("request", "guestArrivalDateHeaderLabel"));
            }
        }

        dateFieldHeader.setText(IceDescriptions.get("request", "dateHeaderLabel"));
        timeFieldHeader.setText(IceDescriptions.get("request", "timeHeaderLabel"));

        // Generic type-specific labels. For custom concierge and custom valet, the service labels
        // applied later in loadRequest can replace them.
        if (type.isOptionListVisible()) {
            optionsFieldHeader.setText(getOptionsHeader());
            optionsField.setHint(IceDescriptions.get("request", "optionsHintLabel"));
        }

        if (type.isTicketNumberVisible()) {
            // Looked up again through the wrapper because request_field_layout reuses the same
            // header id in every inflated field.
            ticketNumberFieldHeader = (TextViewPlus) ticketNumberFieldWrapper.findViewById(R.id.requestfield_header);
            ticketNumberFieldHeader.setText(IceDescriptions.get("request", "ticketNumberHeaderLabel"));
            ticketNumberField.setHint(IceDescriptions.get("request", "ticketNumberHintLabel"));
        }

        // Railway puts the persons label on the quantity stepper's header. Every other type that
        // shows persons labels its text field instead.
        if (type.isPersonsVisible() && type.getName().equalsIgnoreCase(RAILWAY)) {
            quantityHeader = (TextViewPlus) quantityWrapper.findViewById(R.id.requestquantity_header);
            quantityHeader.setText(IceDescriptions.get("request", "personsHeaderLabel"));
        } else if (type.isPersonsVisible()) {
            TextViewPlus personsHeader = (TextViewPlus) personsFieldWrapper.findViewById(R.id.requestfield_header);
            personsHeader.setText(IceDescriptions.get("request", "personsHeaderLabel"));
            personsField.setHint(IceDescriptions.get("request", "personsHintLabel"));
        }

        if (type.isPhoneNumberVisible()) {
            TextViewPlus phoneNumberHeader = (TextViewPlus) phoneNumberFieldWrapper.findViewById(R.id.requestfield_header);
            phoneNumberHeader.setText(IceDescriptions.get("request", "phoneNumberHeaderLabel"));
            phoneNumberField.setHint(IceDescriptions.get("request", "phoneNumberHintLabel"));
        }

        if (type.isSmsNumberVisible()) {
            TextViewPlus smsHeader = (TextViewPlus) smsFieldWrapper.findViewById(R.id.requestfield_header);
            smsHeader.setText(IceDescriptions.get("request", "smsHeaderLabel"));
            smsField.setHint(IceDescriptions.get("request", "smsHintLabel"));

            if (GlobalSettings.getInstance().useSMSProvider) {
                providerHeader.setText(IceDescriptions.get("request", "smsProviderHeaderLabel"));
                provider.setHint(IceDescriptions.get("request", "smsProviderHintLabel"));
            }
        }

        // The from/to views are part of the dialog layout and always exist, so their labels are
        // set for every type. getFromHeader and getToHeader pick the wording by type.
        fromFieldHeader.setText(getFromHeader());
        fromField.setHint(IceDescriptions.get("request", "fromHintLabel"));

        toFieldHeader.setText(getToHeader());
        toField.setHint(IceDescriptions.get("request", "toHintLabel"));

        commentHeader.setText(IceDescriptions.get("request", "commentHeaderLabel"));
        submitButton.setText(IceDescriptions.get("request", "submitLabel"));

        errorLabel.setText(IceDescriptions.get("request", "errorText"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call is expected to fill view, and the window sizing below is then applied to
        // the dialog that holds it.
        super.onCreateView(inflater, R.layout.request_dialog_fragment_layout);

        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();

        // Tablets get a fixed size from integer resources that are treated as dp; a value of 600
        // becomes 1200 pixels at density 2. Phones fill the whole display, because COMPLEX_UNIT_PX
        // returns the pixel count unchanged.
        if (Utility.isTabletDevice(getActivity())) {
            int intendedWidthInPixels = getActivity().getResources().getInteger(R.integer.form_dialog_width);
            int intendedHeightInPixels = getActivity().getResources().getInteger(R.integer.form_dialog_height);
            lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedWidthInPixels, getActivity().getResources().getDisplayMetrics());
            lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedHeightInPixels, getActivity().getResources().getDisplayMetrics());
            lp.dimAmount = 0.80f;
        } else {
            int intendedWidthInPixels = getActivity().getResources().getDisplayMetrics().widthPixels;
            int intendedHeightInPixels = getActivity().getResources().getDisplayMetrics().heightPixels;
            lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedWidthInPixels, getActivity().getResources().getDisplayMetrics());
            lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedHeightInPixels, getActivity().getResources().getDisplayMetrics());
            lp.dimAmount = 0.80f;
        }

        getDialog().getWindow().setAttributes(lp);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Touches outside the dialog do not cancel it, so a half-filled form is not lost by a
        // stray tap.
        getDialog().setCanceledOnTouchOutside(false);

        view.setLayoutParams(lp);

        return view;
    }

    @Override
    protected void loadFragment() {
        // Both date values start at now. prePopulateDateAndTime replaces them once loading
        // finishes.
        requestDateTime = IceCalendarManager.getInstance();
        arrivalDateTime = IceCalendarManager.getInstance();

        RelativeLayout requestDialog = (RelativeLayout) view.findViewById(R.id.requestdialog);
        requestDialog.requestFocus();
        // A tap on empty dialog space removes focus from the text fields and hides the soft
        // keyboard through clearAllFocus.
        requestDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAllFocus();
            }
        });

        view.findViewById(R.id.requestdialog_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));

        title = (TextViewPlus) view.findViewById(R.id.requestdialog_title);
        subtitle = (TextViewPlus) view.findViewById(R.id.requestdialog_subtitle);
        image = (ImageView) view.findViewById(R.id.requestdialog_image);
        guest = (TextViewPlus) view.findViewById(R.id.requestdialog_guest);
        confirmationTitle = (TextViewPlus) view.findViewById(R.id.requestdialog_confirmtitle);
        confirmationSubtitle = (TextViewPlus) view.findViewById(R.id.requestdialog_confirmsubtitle);
        credentials = (LinearLayout) view.findViewById(R.id.requestdialog_globalusercredentials);
        accessCodeWrapper = (LinearLayout) view.findViewById(R.id.requestdialog_accesscodewrapper);

        roomWrapper = (LinearLayout) view.findViewById(R.id.requestdialog_roomwrapper);
        arrivalDateWrapper = (LinearLayout) view.findViewById(R.id.requestdialog_arrivaldatewrapper);

        // Read once here so that the background loader, the picker and the snooze mapping all
        // compare against the same label strings.
        wakeUpNoSnoozeLabel = IceDescriptions.get("request", "snoozeNone");
        wakeUpFiveMinSnoozeLabel = IceDescriptions.get("request", "snoozeMinutesFive");
        wakeUpTenMinSnoozeLabel = IceDescriptions.get("request", "snoozeMinutesTen");
        wakeUpFifteenMinSnoozeLabel = IceDescriptions.get("request", "snoozeMinutesFifteen");

        // Set the name
        view.findViewById(R.id.requestdialog_namebg).setBackgroundDrawable(mTheme.fieldBgSelector(context));
        nameHeader = (TextViewPlus) view.findViewById(R.id.requestdialog_nameheader);
        nameError = (TextViewPlus) view.findViewById(R.id.requestdialog_nameerror);

        nameField = (EditTextPlus) view.findViewById(R.id.requestdialog_name);
        nameField.setHintTextColor(mTheme.textHintSelector(context));

        // Only the views of the chosen credential layout are looked up. The others stay null and
        // their wrappers are hidden, which is why later code repeats these same conditions before
        // touching them.
        if (useAuthentication) {
            if (overrideAuthentication) {
                arrivalDateHeader = (TextViewPlus) view.findViewById(R.id.requestdialog_arrivaldateheader);
                arrivalDateError = (TextViewPlus) view.findViewById(R.id.requestdialog_arrivaldateerror);
                arrivalDateBg = (LinearLayout) view.findViewById(R.id.requestdialog_arrivaldatebg);
                arrivalDateBg.setBackgroundDrawable(mTheme.fieldBgSelector(context));
                arrivalDate = (TextViewPlus) view.findViewById(R.id.requestdialog_arrivaldate);
                arrivalDate.setHintTextColor(mTheme.textHintSelector(context));
                arrivalDate.setOnClickListener(arrivalDateClickListener);

                imgDatePicker = (ImageView) view.findViewById(R.id.imgDatePicker);
                imgDatePicker.setOnClickListener(arrivalDateClickListener);

                // Full-name mode needs neither room nor access code, so those rows are removed
                // from the layout.
                roomWrapper.setVisibility(View.GONE);
                accessCodeWrapper.setVisibility(View.GONE);

                // Prefills the field from the value that finalizeRequest cached on GuestUserInfo
                // after an earlier submission.
                nameField.setText(GuestUserInfo.getInstance().mAuthFullName);
            } else {
                // Set the room
                view.findViewById(R.id.requestdialog_roombg).setBackgroundDrawable(mTheme.fieldBgSelector(context));
                roomHeader = (TextViewPlus) view.findViewById(R.id.requestdialog_roomheader);
                roomError = (TextViewPlus) view.findViewById(R.id.requestdialog_roomerror);

                roomField = (EditTextPlus) view.findViewById(R.id.requestdialog_room);
                roomField.setHintTextColor(mTheme.textHintSelector(context));

                // Set the AccessCode
                if (GlobalSettings.getInstance().useAccessCodeAuthentication) {
                    view.findViewById(R.id.requestdialog_accesscodebg).setBackgroundDrawable(mTheme.fieldBgSelector(context));
                    accessCodeHeader = (TextViewPlus) view.findViewById(R.id.requestdialog_accesscodeheader);
                    accessCodeError = (TextViewPlus) view.findViewById(R.id.requestdialog_accesscodeerror);

                    accessCodeField = (EditTextPlus) view.findViewById(R.id.requestdialog_accesscode);
                    accessCodeField.setHintTextColor(mTheme.textHintSelector(context));
                } else {
                    accessCodeWrapper.setVisibility(View.GONE);
                }

                arrivalDateWrapper.setVisibility(View.GONE);

                // Prepopulate the fields
                nameField.setText(GuestUserInfo.getInstance().mAuthLastName);
                roomField.setText(GuestUserInfo.getInstance().mAuthRoomNumber);
            }
        } else {
            // Without authentication, a miscellaneous request on a device that is not in a room
            // still asks for full name and arrival date. In every other case the whole credentials
            // block is hidden.
            if (type.equals(RequestType.MISCELLANEOUS) && !GlobalSettings.getInstance().isInRoomDevice) {
                arrivalDateHeader = (TextViewPlus) view.findViewById(R.id.requestdialog_arrivaldateheader);
                arrivalDateError = (TextViewPlus) view.findViewById(R.id.requestdialog_arrivaldateerror);
                arrivalDateBg = (LinearLayout) view.findViewById(R.id.requestdialog_arrivaldatebg);
                arrivalDateBg.setBackgroundDrawable(mTheme.fieldBgSelector(context));
                arrivalDate = (TextViewPlus) view.findViewById(R.id.requestdialog_arrivaldate);
                arrivalDate.setHintTextColor(mTheme.textHintSelector(context));
                arrivalDate.setOnClickListener(arrivalDateClickListener);

                imgDatePicker = (ImageView) view.findViewById(R.id.imgDatePicker);
                imgDatePicker.setOnClickListener(arrivalDateClickListener);

                roomWrapper.setVisibility(View.GONE);
                accessCodeWrapper.setVisibility(View.GONE);

                nameField.setText(GuestUserInfo.getInstance().mAuthFullName);
            } else {
                credentials.setVisibility(View.GONE);
            }
        }

        // Set the date
        dateFieldHeader = (TextViewPlus) view.findViewById(R.id.requestdialog_datefieldheader);
        dateFieldWrapper = (LinearLayout) view.findViewById(R.id.requestdialog_datefieldwrapper);
        dateFieldBg = (LinearLayout) view.findViewById(R.id.requestdialog_datefieldbg);
        dateFieldBg.setBackgroundDrawable(mTheme.fieldBgSelector(context));
        dateFieldError = (TextViewPlus) view.findViewById(R.id.requestdialog_datefielderror);
        dateField = (TextViewPlus) view.findViewById(R.id.requestdialog_datefield);
        dateField.setHintTextColor(mTheme.textHintSelector(context));
        // The date text and its icon share one listener that opens the date picker popup.
        dateField.setOnClickListener(dateFieldClickListener);

        imgRequestDatePickerDialog = (ImageView) view.findViewById(R.id.requestdialog_imgDatePicker);
        imgRequestDatePickerDialog.setOnClickListener(dateFieldClickListener);

        // Set the time fields
        timeFieldHeader = (TextViewPlus) view.findViewById(R.id.requestdialog_timefieldheader);
        timeFieldWrapper = (LinearLayout) view.findViewById(R.id.requestdialog_timefieldwrapper);
        timeFieldBg = (LinearLayout) view.findViewById(R.id.requestdialog_timefieldbg);
        timeFieldBg.setBackgroundDrawable(mTheme.fieldBgSelector(context));
        timeFieldError = (TextViewPlus) view.findViewById(R.id.requestdialog_timefielderror);
        timeField = (TextViewPlus) view.findViewById(R.id.requestdialog_timefield);
        timeField.setHintTextColor(mTheme.textHintSelector(context));
        timeField.setOnClickListener(timeFieldClickListener);

        ImageView imgTimePicker = (ImageView) view.findViewById(R.id.imgTimePicker);
        imgTimePicker.setOnClickListener(timeFieldClickListener);

        // Set up the main layout
        fieldLayout = (LinearLayout) view.findViewById(R.id.requestdialog_fieldlayout);

        // Set up the additional fields based on the request type
        if (type.isOptionListVisible()) {
            // Optional fields are inflated without a parent. determineVisibleViewsForRequestType
            // adds them to fieldLayout later, once the service response has arrived.
            optionsFieldWrapper = (LinearLayout) inflater.inflate(R.layout.request_field_layout, null);

            optionsFieldHeader = (TextViewPlus) optionsFieldWrapper.findViewById(R.id.requestfield_header);
            optionsFieldError = (TextViewPlus) optionsFieldWrapper.findViewById(R.id.requestfield_error);
            optionsField = (EditTextPlus) optionsFieldWrapper.findViewById(R.id.requestfield_text);
            optionsField.setBackgroundDrawable(mTheme.fieldBgSelector(context));
            optionsField.setHintTextColor(mTheme.textHintSelector(context));
            // Not focusable, so a tap opens the options popup instead of the keyboard.
            optionsField.setFocusable(false);
            optionsField.setOnClickListener(optionsFieldClickListener);
        }

        if (type.isTicketNumberVisible()) {
            ticketNumberFieldWrapper = (LinearLayout) inflater.inflate(R.layout.request_field_layout, null);

            ticketNumberFieldHeader = (TextViewPlus) ticketNumberFieldWrapper.findViewById(R.id.requestfield_header);
            ticketNumberFieldError = (TextViewPlus) ticketNumberFieldWrapper.findViewById(R.id.requestfield_error);
            ticketNumberField = (EditTextPlus) ticketNumberFieldWrapper.findViewById(R.id.requestfield_text);
            ticketNumberField.setBackgroundDrawable(mTheme.fieldBgSelector(context));
            ticketNumberField.setHintTextColor(mTheme.textHintSelector(context));
            // Each optional field hides its own error when the guest returns to it, and valid
            // shows the error again if the field is still wrong.
            ticketNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        ticketNumberFieldError.setVisibility(View.GONE);
                    }
                }
            });
        }

        // Displays the quantity picker if type is railway
        if (type.isPersonsVisible() && type.getName().equalsIgnoreCase(RAILWAY)) {
            quantityWrapper = (LinearLayout) inflater.inflate(R.layout.request_quantity_layout, null);

            quantityHeader = (TextViewPlus) quantityWrapper.findViewById(R.id.requestquantity_header);

            quantity = (TextViewPlus) quantityWrapper.findViewById(R.id.requestquantity_quantity);
            quantity.setBackgroundDrawable(mTheme.rectGradientForm(context));
            // Starts at one passenger with minus disabled, so the stepper cannot go below one.
            quantity.setText(IceNumberManager.formatNumber(1L));

            plusQuantity = (ActiveLinearLayout) quantityWrapper.findViewById(R.id.requestquantity_plusquantity);
            plusQuantity.setBackgroundDrawable(mTheme.buttonBgRightPressedFormSelector(context));
            plusQuantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The count is read back from the displayed text. Going from 1 to 2 enables
                    // minus again; for example, 1 becomes 2 and minus turns fully opaque.
                    int currentQuantity = Integer.parseInt(quantity.getText().toString());

                    if (currentQuantity == 1) {
                        minusQuantity.setAlpha(1.0f);
                        minusQuantity.setEnabled(true);
                    }
                    quantity.setText(IceNumberManager.formatNumber(currentQuantity + 1));
                }
            });

            minusQuantity = (ActiveLinearLayout) quantityWrapper.findViewById(R.id.requestquantity_minusquantity);
            minusQuantity.setBackgroundDrawable(mTheme.buttonBgLeftPressedFormSelector(context));
            minusQuantity.setAlpha(0.5f);
            minusQuantity.setEnabled(false);
            minusQuantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentQuantity = Integer.parseInt(quantity.getText().toString());

                    // Leaving 2 disables minus again, so 2 becomes 1 and the stepper stops there.
                    if (currentQuantity == 2) {
                        minusQuantity.setAlpha(0.5f);
                        minusQuantity.setEnabled(false);
                    }

                    quantity.setText(IceNumberManager.formatNumber(currentQuantity - 1));
                }
            });

        }
        // Displays the persons field for any other type
        else if (type.isPersonsVisible()) {
            personsFieldWrapper = (LinearLayout) inflater.inflate(R.layout.request_field_layout, null);

            personsFieldError = (TextViewPlus) personsFieldWrapper.findViewById(R.id.requestfield_error);
            personsField = (EditTextPlus) personsFieldWrapper.findViewById(R.id.requestfield_text);
            personsField.setBackgroundDrawable(mTheme.fieldBgSelector(context));
            personsField.setHintTextColor(mTheme.textHintSelector(context));
            personsField.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
            personsField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        personsFieldError.setVisibility(View.GONE);
                    }
                }
            });
        }

        if (type.isPhoneNumberVisible()) {
            phoneNumberFieldWrapper = (LinearLayout) inflater.inflate(R.layout.request_field_layout, null);

            phoneNumberFieldError = (TextViewPlus) phoneNumberFieldWrapper.findViewById(R.id.requestfield_error);
            phoneNumberField = (EditTextPlus) phoneNumberFieldWrapper.findViewById(R.id.requestfield_text);
            phoneNumberField.setBackgroundDrawable(mTheme.fieldBgSelector(context));
            phoneNumberField.setHintTextColor(mTheme.textHintSelector(context));
            phoneNumberField.setInputType(EditorInfo.TYPE_CLASS_PHONE);
            phoneNumberField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        phoneNumberFieldError.setVisibility(View.GONE);
                    }
                }
            });
        }

        {
            // Built for every type because whether the contact field appears is known only after
            // loadRequest reads contactFieldActive from the response.
            contactFieldWrapper = (LinearLayout) inflater.inflate(R.layout.request_field_layout, null);

            contactFieldError = (TextViewPlus) contactFieldWrapper.findViewById(R.id.requestfield_error);
            contactField = (EditTextPlus) contactFieldWrapper.findViewById(R.id.requestfield_text);
            contactField.setBackgroundDrawable(mTheme.fieldBgSelector(context));
            contactField.setHintTextColor(mTheme.textHintSelector(context));
            contactField.setInputType(EditorInfo.TYPE_CLASS_TEXT);
            contactField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        contactFieldError.setVisibility(View.GONE);
                    }
                }
            });
        }

        if (type.isSmsNumberVisible()) {
            smsFieldWrapper = (LinearLayout) inflater.inflate(R.layout.request_field_layout, null);

            smsFieldError = (TextViewPlus) smsFieldWrapper.findViewById(R.id.requestfield_error);
            smsField = (EditTextPlus) smsFieldWrapper.findViewById(R.id.requestfield_text);
            smsField.setBackgroundDrawable(mTheme.fieldBgSelector(context));
            smsField.setHintTextColor(mTheme.textHintSelector(context));
            smsField.setInputType(EditorInfo.TYPE_CLASS_PHONE);
            smsField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        smsFieldError.setVisibility(View.GONE);
                    }
                }
            });

            // The provider picker exists only together with the SMS field and only when the
            // provider setting is on. valid and determineVisibleViewsForRequestType check the same
            // two conditions before touching it.
            if (GlobalSettings.getInstance().useSMSProvider) {
                providerWrapper = (LinearLayout) inflater.inflate(R.layout.request_field_layout, null);

                providerHeader = (TextViewPlus) providerWrapper.findViewById(R.id.requestfield_header);
                providerError = (TextViewPlus) providerWrapper.findViewById(R.id.requestfield_error);
                provider = (EditTextPlus) providerWrapper.findViewById(R.id.requestfield_text);
                provider.setBackgroundDrawable(mTheme.fieldBgSelector(context));
                provider.setHintTextColor(mTheme.textHintSelector(context));
                // Same non-focusable pattern as the options field. Choosing a provider happens in
                // providerClickListener.
                provider.setFocusable(false);
                provider.setOnClickListener(providerClickListener);
            }
        }

        // The from/to and comment fields belong to the dialog layout itself.
        // determineVisibleViewsForRequestType only changes the visibility of their wrappers.
        fromToFieldWrapper = (LinearLayout) view.findViewById(R.id.requestdialog_fromtofieldwrapper);
        fromFieldHeader = (TextViewPlus) view.findViewById(R.id.requestdialog_fromheader);
        fromFieldError = (TextViewPlus) view.findViewById(R.id.requestdialog_fromfielderror);
        fromField = (EditTextPlus) view.findViewById(R.id.requestdialog_fromfield);
        fromField.setBackgroundDrawable(mTheme.fieldBgSelector(context));
        fromField.setHintTextColor(mTheme.textHintSelector(context));
        fromField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    fromFieldError.setVisibility(View.GONE);
                }
            }
        });

        toFieldHeader = (TextViewPlus) view.findViewById(R.id.requestdialog_toheader);
        toFieldError = (TextViewPlus) view.findViewById(R.id.requestdialog_tofielderror);
        toField = (EditTextPlus) view.findViewById(R.id.requestdialog_tofield);
        toField.setBackgroundDrawable(mTheme.fieldBgSelector(context));
        toField.setHintTextColor(mTheme.textHintSelector(context));
        toField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    toFieldError.setVisibility(View.GONE);
                }
            }
        });

        commentFieldWrapper = (LinearLayout) view.findViewById(R.id.requestdialog_commentfieldwrapper);
        commentHeader = (TextViewPlus) view.findViewById(R.id.requestdialog_commentheader);
        commentField = (EditTextPlus) view.findViewById(R.id.requestdialog_commentfield);
        commentField.setBackgroundDrawable(mTheme.fieldBgSelector(context));
        commentField.setHintTextColor(mTheme.textHintSelector(context));
        // Every edit of the comment resets the dim level and restarts both IceTimeoutManager
        // timers for the hosting activity's window.
        commentField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);

                IceTimeoutManager.getInstance().setDimLevel(context, ((Activity) context).getWindow(), IceTimeoutManager.DIM_LEVEL_FULL);
                IceTimeoutManager.getInstance().startTimer(context);
                IceTimeoutManager.getInstance().startWindowTimer(context, ((Activity) context).getWindow());
            }
        });

        // Uses the same layout and styling as a real field, so in a tablet row it takes the same
        // space as the field beside it.
        dummyLayout = (LinearLayout) inflater.inflate(R.layout.request_field_layout, null);
        EditText dummyLayoutText = (EditText) dummyLayout.findViewById(R.id.requestfield_text);
        dummyLayoutText.setBackgroundDrawable(mTheme.fieldBgSelector(context));
        dummyLayoutText.setHintTextColor(mTheme.textHintSelector(context));
        // The dummy keeps its space in the row without being shown, and that space is what holds
        // the paired layout widths equal.
        dummyLayout.setVisibility(View.INVISIBLE);

        submitButton = (ButtonPlus) view.findViewById(R.id.requestdialog_submit);
        submitButton.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Credentials are read only after every field passes. Views that were never
                // assigned give null, and submitRequest passes that on as it is.
                if (valid()) {

                    String nameOutput = null;
                    String roomOutput = null;
                    String accessCodeOutput = null;

                    if (nameField != null) {
                        nameOutput = nameField.getText().toString();
                    }

                    if (roomField != null) {
                        roomOutput = roomField.getText().toString();
                    }

                    if (accessCodeField != null) {
                        accessCodeOutput = accessCodeField.getText().toString();
                    }

                    submitRequest(nameOutput, roomOutput, accessCodeOutput);
                } else {
                    // valid has already shown every error, so the scroll view moves to the highest
                    // failed field.
                    scrollToRequired();
                }
            }
        });

        errorLabel = (TextViewPlus) view.findViewById(R.id.requestdialog_errorlabel);
        progress = (ProgressBar) view.findViewById(R.id.requestdialog_progress);
        content = (RelativeLayout) view.findViewById(R.id.requestdialog_content);
        fieldWrapper = (LinearLayout) view.findViewById(R.id.requestdialog_fieldwrapper);
        submittedLayout = (LinearLayout) view.findViewById(R.id.requestdialog_submitted);
        iceScrollView = (IceScrollView) view.findViewById(R.id.requestdialog_scrollview);

        // Tablets get a close button. Phones instead theme the submit container and the image
        // gradient, and hand the image view to the base class as baseImage.
        if (Utility.isTabletDevice(getActivity())) {

            title.setBackgroundDrawable(mTheme.blackTransGradient(context));
            closeButton = (ImageButton) view.findViewById(R.id.requestdialog_close);
            closeButton.setImageDrawable(mTheme.closePressedSelector(context));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            view.findViewById(R.id.requestdialog_submitcontainer).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));

            ImageView imagegradient = (ImageView) view.findViewById(R.id.requestdialog_imagegradient);
            imagegradient.setImageDrawable(mTheme.blackTransGradient(context));

            baseImage = image;
        }

        // Special requests skip the service call and use the title and image from the arguments.
        if (!specialRequest) {
            loadRequest();
        } else {
            loadSpecialRequest();
        }
    }

    /**
     * Sums each ancestor's top until a parent of the scroll view's class is reached, then
     * subtracts a fixed 56 at that level. For example, a field at top 20 in a wrapper at 300 in a
     * content view at 0 whose parent is the scroll view gives 20 + 300 + (0 - 56) = 264. A view
     * with no parent gives 0.
     */
    private int getRelativeTop(View myView) {
        int i=0;
        if (myView.getParent() != null) {
            if (myView.getParent().getClass().getName().equals(iceScrollView.getClass().getName())) {
                i = myView.getTop() - (int) (56);
            } else {
                i = myView.getTop() + getRelativeTop((View) myView.getParent());
            }
        }
        return i;
    }

    /**
     * Sorting puts the topmost failed field first. The scroll is posted through a Handler on the
     * calling thread's looper, so it runs in a later message after the click handling ends. An
     * empty list scrolls nowhere.
     */
    private void scrollToRequired() {
        if (scrollablePositions.size() > 0) {
            Collections.sort(scrollablePositions);
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // call smooth scroll
                    iceScrollView.smoothScrollTo(0, scrollablePositions.get(0));
                }
            });
        }
    }

    /**
     * Runs every check without stopping at the first failure, so all errors appear at once and
     * scrollablePositions collects every failed field. Each failure sets that field's error text
     * and shows it. Nothing here hides an error; the focus and picker listeners do that.
     */
    private boolean valid() {

        boolean result = true;

        // Cleared first so that positions from an earlier attempt do not decide the scroll.
        scrollablePositions.clear();

        if (useAuthentication) {
            if (nameField.getText() == null || nameField.getText().toString().isEmpty()) {
                scrollablePositions.add(getRelativeTop(nameField));
                nameError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
                nameError.setVisibility(View.VISIBLE);
                result = false;
            }

            // Room and access code are required only in the last-name layout. The full-name layout
            // checks only the name.
            if (!overrideAuthentication) {
                if (roomField.getText() == null || roomField.getText().toString().isEmpty()) {
                    scrollablePositions.add(getRelativeTop(roomField));
                    roomError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
                    roomError.setVisibility(View.VISIBLE);
                    result = false;
                }

                if (GlobalSettings.getInstance().useAccessCodeAuthentication) {
                    if (accessCodeField.getText() == null || accessCodeField.getText().toString().isEmpty()) {
                        scrollablePositions.add(getRelativeTop(accessCodeField));
                        accessCodeError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
                        accessCodeError.setVisibility(View.VISIBLE);
                        result = false;
                    }
                }
            }
        }

        if (type.isDateTimeVisible()) {
            if (dateField.getText() == null || dateField.getText().toString().isEmpty()) {
                scrollablePositions.add(getRelativeTop(dateField));
                dateFieldError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
                dateFieldError.setVisibility(View.VISIBLE);
                result = false;
            }
        }

        if (type.isDateTimeVisible()) {
            if (timeField.getText() == null || timeField.getText().toString().isEmpty()) {
                scrollablePositions.add(getRelativeTop(timeField));
                timeFieldError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
                timeFieldError.setVisibility(View.VISIBLE);
                result = false;
            }
        }

        // Also rejects a time before initialDate or, on in-room devices, after checkout.
        // validTimeInput shows its own error under the time field.
        if (type.isDateTimeVisible()) {
            if (!validTimeInput(requestDateTime)) {
                result = false;
            }
        }

        if (type.isPhoneNumberVisible()) {
            if (phoneNumberField.getText() == null || phoneNumberField.getText().toString().isEmpty()) {
                scrollablePositions.add(getRelativeTop(phoneNumberField));
                phoneNumberFieldError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
                phoneNumberFieldError.setVisibility(View.VISIBLE);
                result = false;
            } else {
                // Accepts a North American form, with an optional +1 and then three, three and
                // four digits with optional brackets, dots, dashes or spaces, as in (555)
                // 123-4567. It also accepts a general form of an optional + and 7 to 15 digits,
                // with single spaces allowed after digits, as in +12 345 678 901.
                if (!Pattern.matches("^(?:\\+?1[-. ]?)?\\(?([0-9]{3})\\)?[-. ]?([0-9]{3})[-. ]?([0-9]{4})$", phoneNumberField.getText())
                        && !Pattern.matches("^\\+?(?:[0-9] ?){6,14}[0-9]$", phoneNumberField.getText())) {
                    scrollablePositions.add(getRelativeTop(phoneNumberField));
                    phoneNumberFieldError.setText(IceDescriptions.get("request", "validationInvalidLabel"));
                    phoneNumberFieldError.setVisibility(View.VISIBLE);
                    result = false;
                }
            }
        }

        // A required contact must not be empty. An optional contact may stay empty, but any text
        // in it must pass as an email address or a phone number. These two messages come from the
        // global description group, not the request group.
        if (displayContactField) {
            if (isContactFieldRequired && IceValidator.isFieldEmpty(contactField)) {
                scrollablePositions.add(getRelativeTop(contactField));
                contactFieldError.setText(IceDescriptions.get("global", "requiredLabel"));
                contactFieldError.setVisibility(View.VISIBLE);
                result = false;
            } else if (!Utility.isStringNullOrEmpty(contactField.getText().toString())
                    && !IceValidator.isEmailValid(contactField) && !IceValidator.isPhoneNumberValid(contactField)) {
                scrollablePositions.add(getRelativeTop(contactField));
                contactFieldError.setText(IceDescriptions.get("global", "invalidLabel"));
                contactFieldError.setVisibility(View.VISIBLE);
                result = false;
            }
        }

        // SMS is optional, and nothing is checked while it is empty. Filled, it must match the
        // same phone patterns, and then a provider must be picked if providers are in use. That
        // provider error appears on the provider field, but the scroll targets the SMS field.
        if (type.isSmsNumberVisible()) {
            if (smsField.getText() != null && !smsField.getText().toString().isEmpty()) {
                if (!Pattern.matches("^(?:\\+?1[-. ]?)?\\(?([0-9]{3})\\)?[-. ]?([0-9]{3})[-. ]?([0-9]{4})$", smsField.getText())
                        && !Pattern.matches("^\\+?(?:[0-9] ?){6,14}[0-9]$", smsField.getText())) {
                    scrollablePositions.add(getRelativeTop(smsField));
                    smsFieldError.setText(IceDescriptions.get("request", "validationInvalidLabel"));
                    smsFieldError.setVisibility(View.VISIBLE);
                    result = false;
                } else if (GlobalSettings.getInstance().useSMSProvider && Utility.isStringNullOrEmpty(selectedProvider)) {
                    scrollablePositions.add(getRelativeTop(smsField));
                    providerError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
                    providerError.setVisibility(View.VISIBLE);
                    result = false;
                }
            }
        }

        if (type.isOptionListVisible()) {
            if (optionsField.getText() == null || optionsField.getText().toString().isEmpty()) {
                scrollablePositions.add(getRelativeTop(optionsField));
                optionsFieldError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
                optionsFieldError.setVisibility(View.VISIBLE);
                result = false;
            }
        }

        if (type.isTicketNumberVisible()) {
            if (ticketNumberField.getText() == null || ticketNumberField.getText().toString().isEmpty()) {
                scrollablePositions.add(getRelativeTop(ticketNumberField));
                ticketNumberFieldError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
                ticketNumberFieldError.setVisibility(View.VISIBLE);
                result = false;
            }
        }

        if (type.isFromToVisible()) {
            if (fromField.getText() == null || fromField.getText().toString().isEmpty()) {
                scrollablePositions.add(getRelativeTop(fromField));
                fromFieldError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
                fromFieldError.setVisibility(View.VISIBLE);
                result = false;
            }
        }

        if (type.isFromToVisible()) {
            if (toField.getText() == null || toField.getText().toString().isEmpty()) {
                scrollablePositions.add(getRelativeTop(toField));
                toFieldError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
                toFieldError.setVisibility(View.VISIBLE);
                result = false;
            }
        }

        // Railway uses the stepper, which always holds a count, so only the text-field variant is
        // checked here.
        if (type.isPersonsVisible() && !type.getName().equalsIgnoreCase(RAILWAY)) {
            if (personsField.getText() == null || personsField.getText().toString().isEmpty()) {
                scrollablePositions.add(getRelativeTop(personsField));
                personsFieldError.setText(IceDescriptions.get("request", "validationRequiredLabel"));
                personsFieldError.setVisibility(View.VISIBLE);
                result = false;
            }
        }

        return result;
    }

    /**
     * Accepts a time no earlier than initialDate and, on in-room devices with a known checkout, no
     * later than checkout. With initialDate still null it returns false and shows nothing. On
     * rejection it shows the invalid label under the time field and leaves hiding it to the
     * callers. With initialDate 10:10, 10:05 fails and 10:10 passes, because isBefore is strict.
     */
    private boolean validTimeInput(DateTime inputDate) {
        boolean result = false;

        if (initialDate != null) {
            boolean isDateAfterCheckoutDate = false;

            if (GlobalSettings.getInstance().isInRoomDevice && GuestUserInfo.getInstance().checkOutDate != null) {
                isDateAfterCheckoutDate = GuestUserInfo.getInstance().checkOutDate.isBefore(inputDate);
            }

            boolean isDateBeforeInitialDate = inputDate.isBefore(initialDate);

            if (!isDateBeforeInitialDate && !isDateAfterCheckoutDate) {
                result = true;
            } else {
                timeFieldError.setText(IceDescriptions.get("request", "validationInvalidLabel"));
                timeFieldError.setVisibility(View.VISIBLE);
            }
        }

        return result;
    }

    /**
     * Sets the starting request time: the cached arrival date or now, plus leadTime, moved to the
     * next five-minute mark. The date text is printed before the shift and the time text after it.
     * For example, now 09:52 with a 15-minute lead gives 10:07, which rounds to 10:10; that time
     * is shown and becomes initialDate.
     */
    private void prePopulateDateAndTime() {
        if (GuestUserInfo.getInstance().mAuthArrivalDate != null) {
            IceLogger.d(TAG, "Used cached arrival date");
            requestDateTime = GuestUserInfo.getInstance().mAuthArrivalDate;
            arrivalDateTime = GuestUserInfo.getInstance().mAuthArrivalDate;

        } else {
            requestDateTime = IceCalendarManager.getInstance();
            arrivalDateTime = IceCalendarManager.getInstance();
        }

        // arrivalDate exists only in the full-name layouts, so it and the other picker texts are
        // written only when assigned.
        if (dateField != null)
            dateField.setText(IceCalendarManager.printDateWithLocale(requestDateTime));

        if (arrivalDate != null)
            arrivalDate.setText(IceCalendarManager.printDateWithLocale(arrivalDateTime));

        // The lead time is added before rounding, so the rounded time never falls inside the lead
        // period.
        requestDateTime = requestDateTime.plusMinutes(leadTime);

        int minute = requestDateTime.getMinuteOfHour();
        // Moves forward to the next multiple of five strictly after the current minute. Minute 12
        // gives 10 + 5 - 12 = 3, so :15; minute 15 gives 5, so :20; minute 58 gives 2, so :00 of
        // the next hour. The added amount is between 1 and 5.
        int minutesToAdd = ((minute / 5) * 5) + 5 - minute;

        requestDateTime = requestDateTime.plusMinutes(minutesToAdd);

        IceLogger.d(TAG, "Lead: " + leadTime
                + " Time: " + IceCalendarManager.printTimeWithLocale(requestDateTime)
                + " min: " + minute
                + " minToAdd: " + minutesToAdd);

        if (timeField != null) {
            timeField.setText(IceCalendarManager.printTimeWithLocale(requestDateTime));
        }

        // initialDate becomes the lower bound for validTimeInput and for the time picker's limit
        // when the request date is today.
        initialDate = requestDateTime;

        IceLogger.d(TAG, "After prePopulateDateAndTime: " +
                IceCalendarManager.printDateWithLocale(requestDateTime) + " " +
                IceCalendarManager.printTimeWithLocale(requestDateTime));
    }

    /**
     * Adds the type's optional fields to fieldLayout in a fixed order, then sets the visibility of
     * the built-in date, time, from/to and comment rows. It depends on displayContactField and
     * options from the response, so both loaders call it from onPostExecute. It does nothing once
     * the fragment has lost its activity.
     */
    private void determineVisibleViewsForRequestType() {
        Activity activity = getActivity();
        if (activity != null) {
            List<LinearLayout> fieldLayouts = new ArrayList<LinearLayout>();

            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, activity.getResources().getDisplayMetrics());
            LinearLayout.LayoutParams lp;

            // On tablets each field gets zero width and weight 1, so two fields split a row
            // equally. On phones the fields stack at full width. One params object, with 10dp
            // margins on every side, is shared by every field and by the dummy.
            if (Utility.isTabletDevice(activity)) {
                lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            } else {
                lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }

            lp.setMargins(margin, margin, margin, margin);

            if (type.isOptionListVisible()) {
                optionsFieldWrapper.setLayoutParams(lp);
                fieldLayouts.add(optionsFieldWrapper);
            }

            if (type.isTicketNumberVisible()) {
                ticketNumberFieldWrapper.setLayoutParams(lp);
                fieldLayouts.add(ticketNumberFieldWrapper);
            }

            if (type.isPersonsVisible() && type.getName().equalsIgnoreCase(RAILWAY)) {
                quantityWrapper.setLayoutParams(lp);
                fieldLayouts.add(quantityWrapper);
            } else if (type.isPersonsVisible()) {
                personsFieldWrapper.setLayoutParams(lp);
                fieldLayouts.add(personsFieldWrapper);
            }

            if (type.isPhoneNumberVisible()) {
                phoneNumberFieldWrapper.setLayoutParams(lp);
                fieldLayouts.add(phoneNumberFieldWrapper);
            }

            if (displayContactField) {
                TextViewPlus contactHeader = (TextViewPlus) contactFieldWrapper.findViewById(R.id.requestfield_header);
                contactHeader.setText(IceDescriptions.get("request", "contactHeaderLabel"));
                contactField.setHint(IceDescriptions.get("request", "contactHintLabel"));

                contactFieldWrapper.setLayoutParams(lp);
                fieldLayouts.add(contactFieldWrapper);
            }

            if (type.isSmsNumberVisible()) {
                smsFieldWrapper.setLayoutParams(lp);
                fieldLayouts.add(smsFieldWrapper);

                if (GlobalSettings.getInstance().useSMSProvider) {
                    providerWrapper.setLayoutParams(lp);
                    fieldLayouts.add(providerWrapper);
                }
            }

            // Misc. Request Types By Name
            if (type.equals(RequestType.MISCELLANEOUS)) {

                // Each miscellaneous option becomes a free-text field headed by the option name.
                // Its id is the absolute hash of the name, and finalizeRequest uses the same
                // formula to find the field again, so the options list must not change between
                // layout and submit.
                for (String option : options) {
                    LinearLayout newView = (LinearLayout) inflater.inflate(R.layout.request_field_layout, null);
                    TextViewPlus newViewHeader = (TextViewPlus) newView.findViewById(R.id.requestfield_header);
                    EditTextPlus newViewEdit = (EditTextPlus) newView.findViewById(R.id.requestfield_text);

                    newViewHeader.setText(option);
                    newViewEdit.setBackgroundDrawable(mTheme.fieldBgSelector(context));
                    newViewEdit.setHintTextColor(mTheme.textHintSelector(context));
                    // Two option names with the same absolute hash, including duplicate names,
                    // give the same id, and a lookup by that id returns only one of those fields.
                    newViewEdit.setId(Math.abs(option.hashCode()));
                    newViewEdit.setHint("");
                    newView.setLayoutParams(lp);

                    fieldLayouts.add(newView);
                }
            }

            // Adds the field layouts to the main layout
            if (Utility.isTabletDevice(activity)) {
                // Pairs the fields into horizontal rows, with the invisible dummy filling the
                // second cell of an odd last row. For example, three fields give the rows [0, 1]
                // and [2, dummy], and four fields give [0, 1] and [2, 3] with no dummy.
                for (int i = 0; i < fieldLayouts.size(); i += 2) {
                    LinearLayout newRow = new LinearLayout(getActivity());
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
            } else {
                for (int i = 0; i < fieldLayouts.size(); ++i) {
                    fieldLayout.addView(fieldLayouts.get(i));
                }
            }

            // These rows live in the dialog layout and always exist, so only their visibility
            // depends on the type.
            dateFieldWrapper.setVisibility(type.isDateTimeVisible() ? View.VISIBLE : View.GONE);
            timeFieldWrapper.setVisibility(type.isDateTimeVisible() ? View.VISIBLE : View.GONE);
            fromToFieldWrapper.setVisibility(type.isFromToVisible() ? View.VISIBLE : View.GONE);
            commentFieldWrapper.setVisibility(type.isCommentVisible() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Clears focus from each editable field the type shows, then hides the soft keyboard for the
     * dialog's window. persons is null-checked because railway shows the stepper instead of that
     * field. Every picker listener calls this first, and so does a tap on empty dialog space.
     */
    private void clearAllFocus() {
        if (type.isTicketNumberVisible()) {
            ticketNumberField.clearFocus();
        }

        if (type.isPersonsVisible() && personsField != null) {
            personsField.clearFocus();
        }

        if (type.isPhoneNumberVisible()) {
            phoneNumberField.clearFocus();
        }

        if (type.isSmsNumberVisible()) {
            smsField.clearFocus();
        }

        if (type.isFromToVisible()) {
            fromField.clearFocus();
        }

        if (type.isFromToVisible()) {
            toField.clearFocus();
        }

        if (type.isCommentVisible()) {
            commentField.clearFocus();
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Picks the options header by type: concierge, engineering and wake-up call have their own
     * description keys, and every other type gets the generic one.
     */
    private String getOptionsHeader() {
        String header;

        switch (type) {
            case CONCIERGE:
                header = IceDescriptions.get("request", "optionsHeaderConciergeLabel");
                break;

            case ENGINEERING:
                header = IceDescriptions.get("request", "optionsHeaderEngineeringLabel");
                break;

            case WAKE_UP_CALL:
                header = IceDescriptions.get("request", "optionsHeaderWakeupCallLabel");
                break;

            default:
                header = IceDescriptions.get("request", "optionsHeaderLabel");
                break;
        }

        return header;
    }

    /**
     * Luxury transportation and taxi share the automobile label, railway has its own, and the rest
     * get the generic label. getToHeader below follows the same mapping for the destination.
     */
    private String getFromHeader() {
        String header;

        switch (type) {
            case LUXURY_TRANSPORTATION:
            case TAXI:
                header = IceDescriptions.get("request", "fromHeaderAutomobileLabel");
                break;

            case RAILWAY:
                header = IceDescriptions.get("request", "fromHeaderRailwayLabel");
                break;

            default:
                header = IceDescriptions.get("request", "fromHeaderLabel");
                break;
        }

        return header;
    }

    /**
     * Mirror of getFromHeader for the destination field, using the "to" description keys.
     */
    private String getToHeader() {
        String header;

        switch (type) {
            case LUXURY_TRANSPORTATION:
            case TAXI:
                header = IceDescriptions.get("request", "toHeaderAutomobileLabel");
                break;

            case RAILWAY:
                header = IceDescriptions.get("request", "toHeaderRailwayLabel");
                break;

            default:
                header = IceDescriptions.get("request", "toHeaderLabel");
                break;
        }

        return header;
    }

    /**
     * Starts two independent tasks on the thread pool: one fetches SMS providers, the other
     * fetches the type's texts, options and lead time. The two are not ordered against each other,
     * so providers can arrive before or after the form appears.
     */
    private void loadRequest() {
        // Load SMS Providers if necessary
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // Fetched only when SMS numbers and providers are both enabled. Otherwise
                // providers stays null and findProviderByName returns an empty string.
                if (type.isSmsNumberVisible() && GlobalSettings.getInstance().useSMSProvider) {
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
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Load request details and request options
        new AsyncTask<Object, Object, Boolean>() {
            // Image URL for the current screen size. It is set on the background thread and read
            // in onPostExecute.
            String infoImage;

            @Override
            protected Boolean doInBackground(Object[] params) {
                boolean result;
                JSONBuilder builder = new JSONBuilder();

                // The request body differs by type: detailId for the transport types, menuId for
                // the custom and miscellaneous types, sectionId for room cleaning and turn-down,
                // and no id for the rest. Types not listed here add no fields.
                switch (type) {
                    case CONCIERGE:
                    case ENGINEERING:
                    case WAKE_UP_CALL:
                    case VALET_PARKING:
                        builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
                        builder.addField("device", GlobalSettings.getInstance().deviceId);
                        break;

                    case LUXURY_TRANSPORTATION:
                    case TAXI:
                    case RAILWAY:
                    case AIRPORT_SHUTTLE:
                    case RENTAL_CAR:
                        builder.addField("detailId", menuId);
                        builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
                        builder.addField("device", GlobalSettings.getInstance().deviceId);
                        break;

                    case CUSTOM_CONCIERGE:
                    case CUSTOM_VALET:
                    case MISCELLANEOUS:
                        builder.addField("menuId", menuId);
                        builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
                        builder.addField("device", GlobalSettings.getInstance().deviceId);
                        break;

                    case ROOM_CLEANING:
                    case TURN_DOWN:
                        builder.addField("sectionId", menuId);
                        builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
                        builder.addField("device", GlobalSettings.getInstance().deviceId);
                        break;
                }

                // The endpoint path comes from the type and is appended to the configured service
                // base URL.
                ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + type.getPullUrl(), builder.toString());

                if (response.success()) {
                    result = true;

                    // Each branch parses its own response class, stores lead time, contact
                    // settings and options in fields, and posts the title texts to the main
                    // thread. The stored fields are ready before onPostExecute, which runs after
                    // this method returns.
                    switch (type) {
                        case CONCIERGE:
                        case CUSTOM_CONCIERGE:
                        case MISCELLANEOUS:
                            final ConciergeInfo conciergeInfo = ConciergeInfo.parseJson(response.mResponse);

                            // Concierge-style responses carry no lead time here, so leadTime keeps
                            // the value it had before.
                            displayContactField = conciergeInfo.contactFieldActive;
                            isContactFieldRequired = conciergeInfo.contactFieldRequired;
                            customRequestType = conciergeInfo.type;

                            // Options are appended to the existing list rather than replacing it.
                            if (options == null) {
                                options = new ArrayList<String>();
                            }
                            if (conciergeInfo.RequestTypes != null) {
                                options.addAll(conciergeInfo.RequestTypes);
                            }

                            // Update the views on the main thread
                            if (getActivity() != null) {
                                // If the fragment has lost its activity during the call, the view
                                // updates are skipped, but the fields above are still set.
                                infoImage = Utility.isTabletDevice(getActivity()) ? conciergeInfo.imageXLarge : conciergeInfo.imageLarge;

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Custom concierge takes its option header, hint and
                                        // comment header from the response, replacing the labels
                                        // set in setIceDescriptions. Miscellaneous takes only the
                                        // comment header.
                                        if (type.equals(RequestType.CUSTOM_CONCIERGE)) {
                                            optionsFieldHeader.setText(conciergeInfo.requestTypeLabel);
                                            optionsField.setHint(conciergeInfo.fieldDescription);
                                            commentHeader.setText(conciergeInfo.requestCommentLabel);
                                        } else if (type.equals(RequestType.MISCELLANEOUS)) {
                                            commentHeader.setText(conciergeInfo.requestCommentLabel);
                                        }

                                        title.setText(conciergeInfo.mainTitle);
                                        subtitle.setText(conciergeInfo.subtitle);
                                        // The subtitle is made visible only when the response has
                                        // text for it.
                                        if (!(conciergeInfo.subtitle == null || conciergeInfo.subtitle.isEmpty()))
                                            subtitle.setVisibility(View.VISIBLE);
                                        confirmationTitle.setText(conciergeInfo.confirmTitle);
                                        confirmationSubtitle.setText(conciergeInfo.confirmSubtitle);
                                    }
                                });
                            }
                            break;

                        case ENGINEERING:
                            final EngineeringInfo engineeringInfo = EngineeringInfo.parseJson(response.mResponse);

                            leadTime = engineeringInfo.LeadTime;

                            displayContactField = engineeringInfo.contactFieldActive;
                            isContactFieldRequired = engineeringInfo.contactFieldRequired;

                            if (options == null) {
                                options = new ArrayList<String>();
                                optionIds = new ArrayList<String>();
                            }

                            // options and optionIds grow together, so an index into one refers to
                            // the same item in the other.
                            for (EngineeringItem item : engineeringInfo.items) {
                                options.add(item.ItemName);
                                optionIds.add(item.ItemId);
                            }

                            // Update the views on the main thread
                            if (getActivity() != null) {
                                infoImage = Utility.isTabletDevice(getActivity()) ? engineeringInfo.imageXLarge : engineeringInfo.imageLarge;

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        title.setText(engineeringInfo.SectionTitle);
                                        subtitle.setText(engineeringInfo.SubTitle);
                                        if (!(engineeringInfo.SubTitle == null || engineeringInfo.SubTitle.isEmpty()))
                                            subtitle.setVisibility(View.VISIBLE);
                                        confirmationTitle.setText(engineeringInfo.ConfirmTitle);
                                        confirmationSubtitle.setText(engineeringInfo.ConfirmSubTitle);
                                    }
                                });
                            }
                            break;

                        case WAKE_UP_CALL:
                            final WakeupInfo wakeupInfo = WakeupInfo.parseJson(response.mResponse);

                            leadTime = wakeupInfo.LeadTime;

                            displayContactField = wakeupInfo.contactFieldActive;
                            isContactFieldRequired = wakeupInfo.contactFieldRequired;

                            // Wake-up calls start at no snooze. The value stored here and the
                            // label put in the field below match, so the field and selectedOption
                            // agree.
                            selectedOption = WAKE_UP_NO_SNOOZE_VALUE;

                            if (options == null) {
                                options = new ArrayList<String>();
                            }

                            options.add(wakeUpNoSnoozeLabel);
                            options.add(wakeUpFiveMinSnoozeLabel);
                            options.add(wakeUpTenMinSnoozeLabel);
                            options.add(wakeUpFifteenMinSnoozeLabel);

                            // Update the views on the main thread
                            if (getActivity() != null) {
                                infoImage = Utility.isTabletDevice(getActivity()) ? wakeupInfo.imageXLarge : wakeupInfo.imageLarge;

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        optionsField.setText(wakeUpNoSnoozeLabel);
                                        title.setText(wakeupInfo.MainTitle);
                                        subtitle.setText(wakeupInfo.SubTitle);
                                        if (!(wakeupInfo.SubTitle == null || wakeupInfo.SubTitle.isEmpty()))
                                            subtitle.setVisibility(View.VISIBLE);
                                        confirmationTitle.setText(wakeupInfo.ConfirmTitle);
                                        confirmationSubtitle.setText(wakeupInfo.ConfirmSubTitle);
                                    }
                                });
                            }
                            break;

                        case LUXURY_TRANSPORTATION:
                        case TAXI:
                        case RAILWAY:
                        case AIRPORT_SHUTTLE:
                        case RENTAL_CAR:
                            final SectionDetailInfo sectionDetailInfo = SectionDetailInfo.parseJson(response.mResponse);

                            leadTime = sectionDetailInfo.LeadTime;

                            displayContactField = sectionDetailInfo.contactFieldActive;
                            isContactFieldRequired = sectionDetailInfo.contactFieldRequired;

                            // Update the views on the main thread
                            if (getActivity() != null) {
                                infoImage = Utility.isTabletDevice(getActivity()) ? sectionDetailInfo.imageXLarge : sectionDetailInfo.imageLarge;

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        title.setText(sectionDetailInfo.DetailTitle);
                                        subtitle.setText(sectionDetailInfo.DetailSubTitle);
                                        if (!(sectionDetailInfo.DetailSubTitle == null || sectionDetailInfo.DetailSubTitle.isEmpty()))
                                            subtitle.setVisibility(View.VISIBLE);
                                        confirmationTitle.setText(sectionDetailInfo.ConfirmTitle);
                                        confirmationSubtitle.setText(sectionDetailInfo.ConfirmSubTitle);
                                    }
                                });
                            }
                            break;

                        case CUSTOM_VALET:
                        case VALET_PARKING:
                            final ValetParkingInfo valetParkingInfo = ValetParkingInfo.parseJson(response.mResponse);

                            leadTime = valetParkingInfo.LeadTime;

                            displayContactField = valetParkingInfo.contactFieldActive;
                            isContactFieldRequired = valetParkingInfo.contactFieldRequired;

                            // Update the views on the main thread
                            if (getActivity() != null) {
                                infoImage = Utility.isTabletDevice(getActivity()) ? valetParkingInfo.imageXLarge : valetParkingInfo.imageLarge;

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Custom valet replaces the ticket label and hint only
                                        // when the response supplies both.
                                        if (type.equals(RequestType.CUSTOM_VALET) && !valetParkingInfo.RequestMsgLabel.isEmpty() && !valetParkingInfo.FieldDescription.isEmpty()) {
                                            ticketNumberFieldHeader.setText(valetParkingInfo.RequestMsgLabel);
                                            ticketNumberField.setHint(valetParkingInfo.FieldDescription);
                                        }

                                        title.setText(valetParkingInfo.MainTitle);
                                        subtitle.setText(valetParkingInfo.SubTitle);
                                        if (!(valetParkingInfo.SubTitle == null || valetParkingInfo.SubTitle.isEmpty()))
                                            subtitle.setVisibility(View.VISIBLE);
                                        confirmationTitle.setText(valetParkingInfo.ConfirmTitle);
                                        confirmationSubtitle.setText(valetParkingInfo.ConfirmSubTitle);
                                    }
                                });
                            }
                            break;

                        case ROOM_CLEANING:
                        case TURN_DOWN:
                            final SectionInfo sectionInfo = SectionInfo.parseJson(response.mResponse);

                            leadTime = sectionInfo.LeadTime;

                            displayContactField = sectionInfo.contactFieldActive;
                            isContactFieldRequired = sectionInfo.contactFieldRequired;

                            // Update the views on the main thread
                            if (getActivity() != null) {
                                infoImage = Utility.isTabletDevice(getActivity()) ? sectionInfo.imageXLarge : sectionInfo.imageLarge;

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        title.setText(sectionInfo.SectionTitle);
                                        subtitle.setText(sectionInfo.SubTitle);
                                        if (!(sectionInfo.SubTitle == null || sectionInfo.SubTitle.isEmpty()))
                                            subtitle.setVisibility(View.VISIBLE);
                                        confirmationTitle.setText(sectionInfo.ConfirmTitle);
                                        confirmationSubtitle.setText(sectionInfo.ConfirmSubTitle);
                                    }
                                });
                            }
                            break;
                    }
                } else {
                    result = false;
                }

                return result;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // Both checks guard against the dialog having closed during loading. On success
                // the form is filled in and shown. On failure only the error view remains, and
                // submit is hidden.
                if (getActivity() != null && getDialog() != null) {
                    if (success) {
                        // Prefers the image from the response and falls back to the card image
                        // from the arguments.
                        if (!Utility.isStringNullOrEmpty(infoImage)) {
                            IceImageManager.getInstance().loadImage(getActivity(), infoImage, image, true);
                        } else {
                            IceImageManager.getInstance().loadImage(getActivity(), cardImageUrl, image, true);
                        }

                        // Must run before any time check and before layout, because it sets
                        // initialDate and the starting date and time texts.
                        prePopulateDateAndTime();

                        progress.setVisibility(View.GONE);
                        content.setVisibility(View.VISIBLE);

                        determineVisibleViewsForRequestType();
                    } else {
                        progress.setVisibility(View.GONE);
                        submitButton.setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.requestdialog_error).setVisibility(View.VISIBLE);
                    }
                } else {
                    IceLogger.d(TAG, "Activity or Dialog was null");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads specialImage as a bitmap on a background thread. Any failure, including a null or
     * malformed URL, gives a null bitmap and an empty image. The rest mirrors the success path of
     * loadRequest, with specialTitle as the title and the leadTime read in onCreate.
     */
    private void loadSpecialRequest() {
        new AsyncTask<Object, Object, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Object[] params) {
                Bitmap bitmap;

                try {
                    URL imageUrl = new URL(specialImage);
                    bitmap = BitmapFactory.decodeStream(imageUrl.openConnection().getInputStream());
                } catch (Exception e) {
                    bitmap = null;
                    e.printStackTrace();
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (getActivity() != null && getDialog() != null) {
                    title.setText(specialTitle);
                    image.setImageBitmap(bitmap);

                    prePopulateDateAndTime();

                    progress.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);

                    determineVisibleViewsForRequestType();
                } else {
                    IceLogger.d(TAG, "Activity or Dialog was null");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hides the form behind the progress bar and disables submit. It then either checks
     * credentials with the service or moves straight on to evaluateRequestTime. If the check
     * fails, the form returns with credential errors shown and submit enabled again.
     */
    private void submitRequest(final String nameFieldString,
                               final String roomFieldString,
                               final String accessCodeFieldString) {
        content.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        submitButton.setEnabled(false);

        if (useAuthentication && !overrideAuthentication) {
            new AsyncTask<Object, Object, Boolean>() {
                @Override
                protected Boolean doInBackground(Object... params) {
                    // Starts at true so that a disabled check does not fail the result. Each
                    // enabled check can only turn it to false.
                    boolean result = true;

                    // The name check posts last name and room. A successful response must contain
                    // a boolean Result.
                    if (GlobalSettings.getInstance().useNameAuthentication) {
                        JSONBuilder builder = new JSONBuilder();
                        builder.addField("lastName", nameFieldString);
                        builder.addField("roomNo", roomFieldString);

                        ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSGuestUser.asmx/getAccessLastName", builder.toString());

                        if (response.success()) {
                            try {
                                JSONObject object = new JSONObject(response.mResponse);
                                result = object.getBoolean("Result");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                result = false;
                            }
                        } else {
                            result = false;
                        }
                    }

                    if (GlobalSettings.getInstance().useAccessCodeAuthentication) {
                        JSONBuilder builder = new JSONBuilder();
                        builder.addField("AccessCode", accessCodeFieldString);

                        ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSGuestUser.asmx/getAccess", builder.toString());

                        if (response.success()) {
                            try {
                                JSONObject object = new JSONObject(response.mResponse);
                                // The access-code result is combined with the name result, so both
                                // must pass when both checks are enabled. A failed call, or a
                                // Result that is missing or not a boolean, counts as a failure.
                                result = result && object.getBoolean("Result");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                result = false;
                            }
                        } else {
                            result = false;
                        }
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    // Only one boolean comes back, so every credential field whose check is
                    // enabled shows the invalid label.
                    if (!aBoolean) {
                        if (GlobalSettings.getInstance().useNameAuthentication) {
                            nameError.setText(IceDescriptions.get("request", "validationInvalidLabel"));
                            nameError.setVisibility(View.VISIBLE);
                            roomError.setText(IceDescriptions.get("request", "validationInvalidLabel"));
                            roomError.setVisibility(View.VISIBLE);
                        }
                        if (GlobalSettings.getInstance().useAccessCodeAuthentication) {
                            accessCodeError.setText(IceDescriptions.get("request", "validationInvalidLabel"));
                            accessCodeError.setVisibility(View.VISIBLE);
                        }

                        progress.setVisibility(View.GONE);
                        content.setVisibility(View.VISIBLE);
                        submitButton.setEnabled(true);
                    } else {
                        evaluateRequestTime();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            evaluateRequestTime();
        }
    }

    /**
     * Compares requestDateTime with now plus leadTime. If the request time has already passed that
     * point, a dialog asks the guest to accept a later time, set to the next five-minute mark
     * after the threshold, before finalizeRequest runs. Otherwise the request is sent unchanged.
     * Types without date and time skip the check.
     */
    private void evaluateRequestTime() {
        if (type.isDateTimeVisible()) {
            IceLogger.d(TAG, "requestDateTime: " + IceCalendarManager.printDateWithLocale(requestDateTime) + " " + IceCalendarManager.printTimeWithLocale(requestDateTime));

            final DateTime nowDateTime = IceCalendarManager.getInstance().plusMinutes(leadTime);
            DateTime dateTime = requestDateTime;

            if (dateTime.isBefore(nowDateTime)) {

                final IceDialog iceDialog = new IceDialog(getActivity());
                iceDialog.setMessage(IceDescriptions.get("request", "timeUpdatedText"));
                iceDialog.setGrayButton(IceDescriptions.get("request", "confirmLabel"));
                iceDialog.setGrayButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        iceDialog.dismiss();

                        int minute = nowDateTime.getMinuteOfHour();
                        IceLogger.d(TAG, "Minute: " + minute);
                        // Same rounding as prePopulateDateAndTime. For example, now 14:07 with a
                        // 30-minute lead gives 14:37, and 35 + 5 - 37 = 3, so the new time is
                        // 14:40.
                        int minutesToAdd = ((minute / 5) * 5) + 5 - minute;

                        IceLogger.d(TAG, "Adding " + minutesToAdd + " min");

                        requestDateTime = nowDateTime.plusMinutes(minutesToAdd);

                        finalizeRequest();
                    }
                });
                // Until confirm is pressed, the progress view stays up and nothing is sent.
                iceDialog.show();
            } else {
                finalizeRequest();
            }
        } else {
            finalizeRequest();
        }
    }

    /**
     * Builds the XML request on a new thread, posts it to the type's submit URL, then returns to
     * the main thread to show the result. Views are changed from this thread only through post or
     * runOnUiThread. Field texts are read when the thread runs.
     */
    private void finalizeRequest() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DateTime dateTime;
                XMLBuilder builder = new XMLBuilder();

                // GuestId comes from the guest singleton taken in onCreate.
                builder.addField("GuestId", user.guestUserId);

                // Guest name and room come from one of three sources: the typed credentials, the
                // typed full name with arrival date, or the guest already known to the app.
                if (useAuthentication) {
                    guest.post(new Runnable() {
                        @Override
                        public void run() {
                            guest.setVisibility(View.GONE);
                        }
                    });

                    // Full-name mode sends the typed name followed by the arrival date in
                    // parentheses, formatted as MMM.dd.yy, and the room as Unknown. Both values
                    // are cached so that the next form is prefilled.
                    if (overrideAuthentication) {
                        builder.addField("GuestName", nameField.getText().toString()
                                + " (" + IceCalendarManager.getDateTimeFormat("MMM.dd.yy").print(arrivalDateTime) + ")");
                        builder.addField("RoomID", "Unknown");

                        GuestUserInfo.getInstance().mAuthFullName = nameField.getText().toString();
                        GuestUserInfo.getInstance().mAuthArrivalDate = arrivalDateTime;
                    } else {
                        builder.addField("GuestName", nameField.getText().toString());
                        builder.addField("RoomID", roomField.getText().toString());

                        // Cached so that loadFragment prefills last name and room next time.
                        GuestUserInfo.getInstance().mAuthLastName = nameField.getText().toString();
                        GuestUserInfo.getInstance().mAuthRoomNumber = roomField.getText().toString();
                    }
                } else if (!GlobalSettings.getInstance().isInRoomDevice
                        && (Utility.isStringNullOrEmpty(GuestUserInfo.getInstance().guestName)
                        || Utility.isStringNullOrEmpty(GuestUserInfo.getInstance().roomNo))) {
                    // Reached on a device that is not in a room and has no known guest name or
                    // room. The typed name and arrival date are used instead, and the header line
                    // shows the same text.
                    if (guest != null) {
                        final String guestText = nameField.getText().toString()
                                + " (" + IceCalendarManager.getDateTimeFormat("MMM.dd.yy").print(arrivalDateTime) + ")";
                        guest.post(new Runnable() {
                            @Override
                            public void run() {
                                guest.setText(guestText);
                            }
                        });
                    }

                    builder.addField("GuestName", nameField.getText().toString()
                            + " (" + IceCalendarManager.getDateTimeFormat("MMM.dd.yy").print(arrivalDateTime) + ")");
                    builder.addField("RoomID", "Unknown");
                } else {
                    // Otherwise the known guest name and room are sent, and the header line shows
                    // the name.
                    if (guest != null) {
                        final String guestText = GuestUserInfo.getInstance().guestName;
                        guest.post(new Runnable() {
                            @Override
                            public void run() {
                                guest.setText(guestText);
                            }
                        });
                    }

                    builder.addField("GuestName", GuestUserInfo.getInstance().guestName);
                    builder.addField("RoomID", GuestUserInfo.getInstance().roomNo);
                }

                String smsParam = "";
                String providerParam = "";

                // The SMS number is read only when SMS notification is on. IfSmsRequest is 1 only
                // when a number was entered.
                if (GlobalSettings.getInstance().useSMSNotification) {
                    smsParam = smsField.getText().toString();
                }

                if (GlobalSettings.getInstance().useSMSProvider) {
                    providerParam = findProviderByName();
                }

                builder.addField("IfSmsRequest", Utility.isStringNullOrEmpty(smsParam) ? "0" : "1");
                builder.addField("SmsPhone", smsParam);
                builder.addField("SmsProvider", providerParam);
                builder.addField("LanguageId", PropertyLanguage.getInstance().getLanguageId(context));

                // Contact is sent only when the field is shown and filled.
                if (displayContactField && contactField != null) {
                    if (!Utility.isStringNullOrEmpty(contactField.getText().toString())) {
                        builder.addField("Contact", contactField.getText().toString());
                    }
                }

                // Every RequestDateTime is printed in UTC with this pattern, time zone included.
                DateTimeFormatter format = IceCalendarManager.getDateTimeFormat("E MMM d H:mm:ss yyyy z").withZoneUTC();
                dateTime = requestDateTime;

                // Each type adds its own fields. Types not listed here send only the common fields
                // above.
                switch (type) {
                    case CONCIERGE:
                        builder.addField("Phone", phoneNumberField.getText().toString());
                        builder.addField("RequestType", selectedOption);
                        builder.addField("Description", commentField.getText().toString());
                        break;

                    case ENGINEERING:
                        builder.addField("RequestDateTime", format.print(dateTime));
                        builder.addField("item", selectedOption);
                        builder.addField("Description", commentField.getText().toString());
                        break;

                    // SnoozeTime is the mapped value 0, 5, 10 or 15, not the label shown on
                    // screen.
                    case WAKE_UP_CALL:
                        builder.addField("RequestDateTime", format.print(dateTime));
                        builder.addField("SnoozeTime", selectedOption);
                        builder.addField("IfSecondCall", "No");
                        break;

                    case LUXURY_TRANSPORTATION:
                    case TAXI:
                        builder.addField("RequestDateTime", format.print(dateTime));
                        builder.addField("PickUpAdd", fromField.getText().toString());
                        builder.addField("Destination", toField.getText().toString());
                        break;

                    case RAILWAY:
                        builder.addField("RequestDateTime", format.print(dateTime));
                        builder.addField("Departure", fromField.getText().toString());
                        builder.addField("Arrival", toField.getText().toString());
                        // The passenger count is sent as the stepper's displayed text.
                        builder.addField("Passengers", quantity.getText().toString());
                        builder.addField("phoneLeftNumber", phoneNumberField.getText().toString());
                        break;

                    case AIRPORT_SHUTTLE:
                    case RENTAL_CAR:
                        builder.addField("RequestDateTime", format.print(dateTime));
                        break;

                    case CUSTOM_CONCIERGE:
                        builder.addField("Phone", phoneNumberField.getText().toString());
                        builder.addField("RequestType", selectedOption);
                        builder.addField("Description", commentField.getText().toString());
                        builder.addField("MenuId", menuId);
                        break;

                    case CUSTOM_VALET:
                        builder.addField("RequestDateTime", format.print(dateTime));
                        builder.addField("MenuId", menuId);
                        builder.addField("Ticket", ticketNumberField.getText().toString());
                        break;

                    // Sends one item per option, pairing the option name with the text of the
                    // field created for it in determineVisibleViewsForRequestType.
                    case MISCELLANEOUS:
                        builder.addField("Phone", phoneNumberField.getText().toString());
                        builder.addField("RequestType", "");
                        builder.addField("Description", commentField.getText().toString());
                        builder.addField("MenuId", menuId);
                        builder.addField("Type", customRequestType);
                        builder.openNestedField("RequestTypes");

                        for (String option : options) {
                            EditTextPlus editText = (EditTextPlus) fieldLayout.findViewById(Math.abs(option.hashCode()));
                            builder.openNestedField("item");
                            builder.addField("name", option);
                            builder.addField("value", editText.getText().toString());
                            builder.closeNestedField("item");
                        }

                        builder.closeNestedField("RequestTypes");
                        break;

                    case VALET_PARKING:
                        builder.addField("RequestDateTime", format.print(dateTime));
                        builder.addField("Ticket", ticketNumberField.getText().toString());
                        break;

                    case ROOM_CLEANING:
                        builder.addField("RequestDateTime", format.print(dateTime));
                        builder.addField("systemFunction", systemFunction);
                        break;

                    case TURN_DOWN:
                        builder.addField("RequestDateTime", format.print(dateTime));
                        builder.addField("cleaningTime", "");
                        builder.addField("systemFunction", systemFunction);
                        break;

                    case PERSONAL_TRAINER:
                        builder.addField("RequestDateTime", format.print(dateTime));
                        builder.addField("Phone", phoneNumberField.getText().toString());
                        // Personal trainer, golf and restaurant requests read ids from
                        // specialExtra, so they depend on the arguments carrying sectionId, and
                        // course for golf.
                        builder.addField("fitnessID", specialExtra.get("sectionId"));
                        break;

                    case GOLF:
                        builder.addField("RequestDateTime", format.print(dateTime));
                        builder.addField("Phone", phoneNumberField.getText().toString());
                        builder.addField("Course", specialExtra.get("course"));
                        builder.addField("Golfers", personsField.getText().toString());
                        builder.addField("Type", "Golf");
                        builder.addField("pay", "");
                        builder.addField("RecreationSection", specialExtra.get("sectionId"));
                        // Golf sends the same formatted time a second time as startTime.
                        builder.addField("startTime", format.print(dateTime));
                        break;

                    case RESTAURANT_RESERVATIONS:
                        builder.addField("RequestDateTime", format.print(dateTime));
                        builder.addField("PeopleNumber", personsField.getText().toString());
                        builder.addField("RestaurantId", specialExtra.get("sectionId"));
                        break;
                }

                // Three outcomes: success shows the confirmation, a 401 brings the form back with
                // credential errors, and anything else brings the form back unchanged.
                ServiceXmlResponse response = Utility.makeCallXML(GlobalSettings.getInstance().icsUrl + type.getSubmitUrl(), builder.toString());

                if (response.mXmlResponse.getResult()) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Phones show the confirmation in a separate dialog built from
                                // this form's confirmation texts and close this dialog 100 ms
                                // later. Tablets switch this dialog to its submitted layout.
                                if (!Utility.isTabletDevice(getActivity())) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("confirmationTitle", confirmationTitle.getText().toString());
                                    bundle.putString("confirmationSubtitle", confirmationSubtitle.getText().toString());

                                    PhoneRequestSubmittedDialogFragment phoneRequestSubmittedFragment = new PhoneRequestSubmittedDialogFragment();
                                    phoneRequestSubmittedFragment.setArguments(bundle);
                                    phoneRequestSubmittedFragment.show(getFragmentManager(), "TermsAndConditionsDialogFragment");

                                    view.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismiss();
                                        }
                                    }, 100);
                                } else {
                                    progress.setVisibility(View.GONE);
                                    fieldWrapper.setVisibility(View.GONE);
                                    submitButton.setVisibility(View.INVISIBLE);
                                    submittedLayout.setVisibility(View.VISIBLE);
                                    content.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                } else if (response.mResponseCode == 401) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Same error display as the failed credential check in
                                // submitRequest.
                                if (GlobalSettings.getInstance().useNameAuthentication) {
                                    nameError.setText(IceDescriptions.get("request", "validationInvalidLabel"));
                                    nameError.setVisibility(View.VISIBLE);
                                    roomError.setText(IceDescriptions.get("request", "validationInvalidLabel"));
                                    roomError.setVisibility(View.VISIBLE);
                                }
                                if (GlobalSettings.getInstance().useAccessCodeAuthentication) {
                                    accessCodeError.setText(IceDescriptions.get("request", "validationInvalidLabel"));
                                    accessCodeError.setVisibility(View.VISIBLE);
                                }

                                progress.setVisibility(View.GONE);
                                content.setVisibility(View.VISIBLE);
                                submitButton.setEnabled(true);
                            }
                        });
                    }
                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.setVisibility(View.GONE);
                                content.setVisibility(View.VISIBLE);
                                submitButton.setEnabled(true);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Returns the id of the first provider whose name equals selectedProvider. It returns an empty
     * string when no name matches, when nothing was picked, or when providers never loaded.
     */
    private String findProviderByName() {
        if (providers != null) {
            for (SMSProvider provider : providers) {
                if (provider.name.equals(selectedProvider)) {
                    return provider.id;
                }
            }
        }

        return "";
    }

    /**
     * Opens a focusable date picker popup centred on the dialog. The picker starts at
     * requestDateTime only when the field already shows a date. Picking a date stores it as
     * requestDateTime, closes the popup and runs validTimeInput again, which can flag the current
     * time as too early or as after checkout.
     */
    private OnClickListener dateFieldClickListener = new OnClickListener() {
        @SuppressWarnings("deprecation")
        public void onClick(View clickedView) {
            clearAllFocus();
            dateFieldBg.setActivated(true);

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.date_picker_popup_layout, null, false);

            // The popup size comes from integer resources converted from dp to pixels.
            int intendedPopupWidthTablet = getActivity().getResources().getInteger(R.integer.date_picker_popup_width);
            int intendedPopupHeightTablet = getActivity().getResources().getInteger(R.integer.date_picker_popup_height);
            int datePickerPopupWidthTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupWidthTablet, getActivity().getResources().getDisplayMetrics());
            int datePickerPopupHeightTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupHeightTablet, getActivity().getResources().getDisplayMetrics());

            PopupWindow pw = new PopupWindow(v, datePickerPopupWidthTablet, datePickerPopupHeightTablet, true);
            datePickerPw = pw;

            final DatePicker datePicker = (DatePicker) v.findViewById(R.id.datePickerPopupLayout_datePicker);
            datePicker.setContext(getActivity());
            if (dateField.getText().toString().length() != 0) {
                datePicker.setDate(requestDateTime);
            }

            // Tapping the picker's outside area closes it without changing the date.
            datePicker.outsideArea.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    datePickerPw.dismiss();
                }
            });

            datePickerPw.setClippingEnabled(false);
            datePickerPw.setBackgroundDrawable(new BitmapDrawable());
            datePickerPw.showAtLocation(view, Gravity.CENTER, 0, 0);
            // The field's activated highlight is reset however the popup is dismissed.
            datePickerPw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    dateFieldBg.setActivated(false);
                }
            });

            dateFieldError.setVisibility(View.GONE);

            datePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged() {
                    dateField.setText(IceCalendarManager.printDateWithLocale(datePicker.selectedDate));
                    requestDateTime = datePicker.selectedDate;

                    dateFieldBg.setActivated(false);
                    datePickerPw.dismiss();

                    validTimeInput(requestDateTime);
                }
            });
        }
    };

    /**
     * Same popup as the date field, but it edits arrivalDateTime and the arrival text and makes no
     * time check. It reuses datePickerPw, so onPause can close whichever date popup is open.
     */
    private OnClickListener arrivalDateClickListener = new OnClickListener() {
        @SuppressWarnings("deprecation")
        public void onClick(View clickedView) {
            clearAllFocus();
            arrivalDateBg.setActivated(true);

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.date_picker_popup_layout, null, false);

            int intendedPopupWidthTablet = getActivity().getResources().getInteger(R.integer.date_picker_popup_width);
            int intendedPopupHeightTablet = getActivity().getResources().getInteger(R.integer.date_picker_popup_height);
            int datePickerPopupWidthTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupWidthTablet, getActivity().getResources().getDisplayMetrics());
            int datePickerPopupHeightTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupHeightTablet, getActivity().getResources().getDisplayMetrics());

            PopupWindow pw = new PopupWindow(v, datePickerPopupWidthTablet, datePickerPopupHeightTablet, true);
            datePickerPw = pw;

            final DatePicker datePicker = (DatePicker) v.findViewById(R.id.datePickerPopupLayout_datePicker);
            datePicker.setContext(getActivity());
            datePicker.selectedDate = arrivalDateTime;

            datePicker.outsideArea.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    datePickerPw.dismiss();
                }
            });

            datePickerPw.setClippingEnabled(false);
            datePickerPw.setBackgroundDrawable(new BitmapDrawable());
            datePickerPw.showAtLocation(view, Gravity.CENTER, 0, 0);
            datePickerPw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    arrivalDateBg.setActivated(false);
                }
            });

            arrivalDateError.setVisibility(View.GONE);

            datePicker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged() {
                    arrivalDateTime = datePicker.selectedDate;
                    arrivalDate.setText(IceCalendarManager.printDateWithLocale(arrivalDateTime));

                    arrivalDateBg.setActivated(false);
                    datePickerPw.dismiss();
                }
            });
        }
    };

    /**
     * Opens the time picker popup. Done commits a time only when validTimeInput accepts it;
     * otherwise the popup stays open with the error shown. When the request date is today, the
     * picker is limited to the range from initialDate to 23:59 that day.
     */
    private OnClickListener timeFieldClickListener = new OnClickListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onClick(View clickedView) {
            clearAllFocus();
            timeFieldBg.setActivated(true);

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.time_picker_popup_layout, null, false);

            int intendedPopupWidthTablet = getActivity().getResources().getInteger(R.integer.time_picker_popup_width);
            int intendedPopupHeightTablet = getActivity().getResources().getInteger(R.integer.time_picker_popup_height);
            int timePickerPopupWidthTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupWidthTablet, getActivity().getResources().getDisplayMetrics());
            int timePickerPopupHeightTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupHeightTablet, getActivity().getResources().getDisplayMetrics());

            PopupWindow pw = new PopupWindow(v, timePickerPopupWidthTablet, timePickerPopupHeightTablet, true);
            timePickerPw = pw;

            final TimePicker timePicker = (TimePicker) v.findViewById(R.id.timePickerPopupLayout_timePicker);
            timePicker.setContext(getActivity());
            // Starts the picker at the current request time when one is shown.
            if (timeField.getText().toString().length() > 0) {
                timePicker.setTime(requestDateTime);
            }

            timePicker.outsideArea.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    timePickerPw.dismiss();
                }
            });

            timePicker.doneButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A rejected time leaves requestDateTime and the field unchanged.
                    if (validTimeInput(timePicker.dateTime)) {
                        timeFieldError.setVisibility(View.GONE);

                        requestDateTime = timePicker.dateTime;
                        timeField.setText(IceCalendarManager.printTimeWithLocale(requestDateTime));

                        timeFieldBg.setActivated(false);
                        timePickerPw.dismiss();
                    }
                }
            });

            // Compares dates only, so any time on today's date counts as a match. With initialDate
            // 10:10, today's picker allows 10:10 to 23:59, and other days get no limits here.
            DateTimeComparator dateComparator = DateTimeComparator.getDateOnlyInstance();
            if (dateComparator.compare(requestDateTime, IceCalendarManager.getInstance()) == 0) {
                timePicker.restrictedStartTime = initialDate;
                timePicker.restrictedEndTime = initialDate.withTime(23, 59, 0, 0);
                timePicker.setTimeRestrictions();
            }

            timePickerPw.setClippingEnabled(false);
            timePickerPw.setBackgroundDrawable(new BitmapDrawable());
            timePickerPw.showAtLocation(view, Gravity.CENTER, 0, 0);
            timePickerPw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Dismissal hides the time error, so a rejected choice leaves no error visible
                    // after the popup closes.
                    timeFieldError.setVisibility(View.GONE);
                    timeFieldBg.setActivated(false);
                }
            });

            timeFieldError.setVisibility(View.GONE);
        }
    };

    /**
     * Opens a picker over options, with the current text preselected by the adapter. Picking
     * stores selectedOption, shows the label and closes the popup.
     */
    private OnClickListener optionsFieldClickListener = new OnClickListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onClick(View clickedView) {
            clearAllFocus();
            optionsField.setActivated(true);

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.options_picker_popup_layout, null, false);

            int intendedPopupWidthTablet = getActivity().getResources().getInteger(R.integer.option_picker_popup_width);
            int intendedPopupHeightTablet = getActivity().getResources().getInteger(R.integer.option_picker_popup_height);
            int optionPickerPopupWidthTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupWidthTablet, getActivity().getResources().getDisplayMetrics());
            int optionPickerPopupHeightTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupHeightTablet, getActivity().getResources().getDisplayMetrics());

            optionsPw = new PopupWindow(v, optionPickerPopupWidthTablet, optionPickerPopupHeightTablet, true);

            OptionsPicker optionsPicker = (OptionsPicker) v.findViewById(R.id.optionspicker_picker);

            OptionsListAdapter adapter = new OptionsListAdapter(getActivity(), options, optionsField.getText().toString());

            optionsPicker.setListAdapter(adapter, adapter.getSelectedPosition());
            optionsPicker.setOnOptionSelectedListenerListener(new OptionsPicker.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected(String option) {

                    // Wake-up labels are matched case-insensitively to 0, 5, 10 or 15. A label
                    // that matches none of them leaves selectedOption unchanged.
                    if(type == RequestType.WAKE_UP_CALL){
                        if(option.equalsIgnoreCase(wakeUpNoSnoozeLabel)) {
                            selectedOption = WAKE_UP_NO_SNOOZE_VALUE;
                        } else if(option.equalsIgnoreCase(wakeUpFiveMinSnoozeLabel)) {
                            selectedOption = WAKE_UP_FIVE_MIN_SNOOZE_VALUE;
                        } else if(option.equalsIgnoreCase(wakeUpTenMinSnoozeLabel)) {
                            selectedOption = WAKE_UP_TEN_MIN_SNOOZE_VALUE;
                        } else if(option.equalsIgnoreCase(wakeUpFifteenMinSnoozeLabel)) {
                            selectedOption = WAKE_UP_FIFTEEN_MIN_SNOOZE_VALUE;
                        }
                    } else {
                        selectedOption = option;
                    }
                    optionsField.setText(option);
                    optionsFieldError.setVisibility(View.GONE);
                    optionsField.setActivated(false);
                    optionsPw.dismiss();
                }
            });

            optionsPw.setClippingEnabled(false);
            optionsPw.setBackgroundDrawable(new BitmapDrawable());
            // The anchor view only supplies the window token; the popup itself is centred.
            optionsPw.showAtLocation(timeField, Gravity.CENTER, 0, 0);
            optionsPw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    optionsFieldError.setVisibility(View.GONE);
                    optionsField.setActivated(false);
                }
            });

            optionsFieldError.setVisibility(View.GONE);
        }
    };

    /**
     * Same picker pattern over providerNames. The picked name goes into selectedProvider and is
     * turned into an id only at submit, by findProviderByName.
     */
    private OnClickListener providerClickListener = new OnClickListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onClick(View clickedView) {
            clearAllFocus();
            provider.setActivated(true);

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.options_picker_popup_layout, null, false);

            int intendedPopupWidthTablet = getActivity().getResources().getInteger(R.integer.option_picker_popup_width);
            int intendedPopupHeightTablet = getActivity().getResources().getInteger(R.integer.option_picker_popup_height);
            int optionPickerPopupWidthTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupWidthTablet, getActivity().getResources().getDisplayMetrics());
            int optionPickerPopupHeightTablet = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedPopupHeightTablet, getActivity().getResources().getDisplayMetrics());

            PopupWindow pw = new PopupWindow(v, optionPickerPopupWidthTablet, optionPickerPopupHeightTablet, true);
            providerPw = pw;

            OptionsPicker optionsPicker = (OptionsPicker) v.findViewById(R.id.optionspicker_picker);

            // The adapter preselects the provider already shown in the field.
            OptionsListAdapter adapter = new OptionsListAdapter(getActivity(), providerNames, provider.getText().toString());

            optionsPicker.setListAdapter(adapter, adapter.getSelectedPosition());
            optionsPicker.setOnOptionSelectedListenerListener(new OptionsPicker.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected(String option) {
                    selectedProvider = option;
                    provider.setText(option);
                    providerError.setVisibility(View.GONE);
                    provider.setActivated(false);
                    providerPw.dismiss();
                }
            });

            providerPw.setClippingEnabled(false);
            providerPw.setBackgroundDrawable(new BitmapDrawable());
            providerPw.showAtLocation(timeField, Gravity.CENTER, 0, 0);
            providerPw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    providerError.setVisibility(View.GONE);
                    provider.setActivated(false);
                }
            });

            providerError.setVisibility(View.GONE);
        }
    };

    @Override
    public void onPause() {
        // Closes the date, time and options popups when the fragment pauses, so they do not stay
        // over the paused screen.
        super.onPause();
        if (datePickerPw != null) {
            datePickerPw.dismiss();
        }

        if (timePickerPw != null) {
            timePickerPw.dismiss();
        }

        if (optionsPw != null) {
            optionsPw.dismiss();
        }
    }
}
