/*
 * Shows a dimmed, fixed-size dialog with an order total taken from the arguments and a field for
 * an e-mail address used for express checkout. When the views load, a background thread asks the
 * server whether the address is mandatory and stores the answer in emailRequired, which valid()
 * reads when Submit is pressed. A valid submission hands the typed address to the registered
 * OnSubmitExpressCheckoutListener and closes the dialog. The close button dismisses the dialog
 * without calling the listener.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.regex.Pattern;

public class ExpressCheckoutDialogFragment extends BaseIceDialogFragment {
    public static final String TAG = "ExpressCheckoutDialogFragment";
    /**
     * Order total text from the "total" argument, shown unchanged in totalText; stays null when no
     * arguments were set.
     */
    private String                          total;
    private TextViewPlus                    emailAddressHeader,
                                            emailAddressError,
                                            totalText,
                                            description;
    private EditTextPlus                    emailAddress;
    private ButtonPlus                      submit;
    private ImageButton close;
    /**
     * Read by valid() and set only from the thread started in loadEmailRequired.
     */
    private boolean                     emailRequired = false;
    private OnSubmitExpressCheckoutListener onSubmitExpressCheckoutListener;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            total = getArguments().getString("total");
        }
    }

    @Override
    protected void setIceDescriptions() {        
        // Reads the views bound in loadFragment, so it must run after that method; before it these
        // fields are null.
        emailAddressHeader.setText(IceDescriptions.get("expresscheckout", "emailAddressLabel"));
        emailAddress.setHint(IceDescriptions.get("expresscheckout", "emailAddressHintLabel"));
        description.setText(IceDescriptions.get("expresscheckout", "descriptionText"));
        submit.setText(IceDescriptions.get("expresscheckout", "submitLabel"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, R.layout.express_checkout_dialog_fragment_layout);
        int intendedWidth = 0;
        int intendedHeight = 0;
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        if (Utility.isTabletDevice(getActivity())) {
            intendedWidth = getActivity().getResources().getInteger(R.integer.express_checkout_dialog_width);
            intendedHeight = getActivity().getResources().getInteger(R.integer.express_checkout_dialog_height);
        }else{
            intendedWidth = getActivity().getResources().getInteger(R.integer.express_checkout_dialog_width);
            intendedHeight = getActivity().getResources().getInteger(R.integer.express_checkout_dialog_height);
        }
        
        // Resource integers are read as dp and converted to pixels for the current density; for
        // example 400 at density 2.0 gives 800, and the cast drops any fraction.
        lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedWidth, getActivity().getResources().getDisplayMetrics());
        lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedHeight, getActivity().getResources().getDisplayMetrics());
        // With FLAG_DIM_BEHIND added below, the content behind the dialog is darkened on the 0
        // (none) to 1 (fully dark) scale.
        lp.dimAmount = 0.80f;
        getDialog().getWindow().setAttributes(lp);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Outside taps cannot close the dialog; the close button and a valid Submit both call
        // dismiss().
        getDialog().setCanceledOnTouchOutside(false);
        view.setLayoutParams(lp);        
        return view;
    }

    @Override
    protected void loadFragment() {
        RelativeLayout shareDialog = (RelativeLayout) ButterKnife.findById(view, R.id.expresscheckoutdialog);
        shareDialog.requestFocus();
        ButterKnife.findById(view, R.id.expresscheckoutdialog_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
        
        emailAddressHeader = (TextViewPlus) ButterKnife.findById(view, R.id.expresscheckoutdialog_emailaddressheader);
        emailAddressError = (TextViewPlus) ButterKnife.findById(view, R.id.expresscheckoutdialog_emailaddresserror);
        emailAddress = (EditTextPlus) ButterKnife.findById(view, R.id.expresscheckoutdialog_emailaddress);
        emailAddress.setBackgroundDrawable(mTheme.fieldBgSelector(context));
        emailAddress.setHintTextColor(mTheme.textHintSelector(context));
        // Hides an error shown by valid() as soon as the field is focused again; INVISIBLE keeps
        // the error's space in the layout, so the form does not shift.
        emailAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    emailAddressError.setVisibility(View.INVISIBLE);  
            }
        });
        totalText = (TextViewPlus) ButterKnife.findById(view, R.id.expresscheckoutdialog_total);
        totalText.setText(total);
        description = (TextViewPlus) ButterKnife.findById(view, R.id.expresscheckoutdialog_description);
        submit = (ButtonPlus) ButterKnife.findById(view, R.id.expresscheckoutdialog_submit);
        submit.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
        submit.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                // An invalid address leaves the dialog open with the error shown; a valid one,
                // which may be empty when not required, is passed on before dismissing.
                if (valid()) {
                    if (onSubmitExpressCheckoutListener != null) {
                        onSubmitExpressCheckoutListener.onSubmit(emailAddress.getText().toString());
                    }
                    dismiss();
                }
            }
        });
        close = (ImageButton) ButterKnife.findById(view, R.id.expresscheckoutdialog_close);
        close.setImageDrawable(mTheme.closePressedSelector(context));
        close.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                dismiss();                
            }
        });
        // Started last, after every view and listener is set up; the reply only changes
        // emailRequired and touches no view.
        loadEmailRequired();
    }
    
    private boolean valid() {
        boolean result = true;
        if (emailRequired && (emailAddress.getText() == null || emailAddress.getText().toString().isEmpty())) {
            emailAddressError.setText(IceDescriptions.get("expresscheckout", "validationRequiredLabel"));
            emailAddressError.setVisibility(View.VISIBLE); 
            result = false;
        }else if (emailAddress.getText() != null && !emailAddress.getText().toString().isEmpty() && !Pattern.matches("(?i)[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?", emailAddress.getText())){
            emailAddressError.setText(IceDescriptions.get("expresscheckout", "validationInvalidLabel"));
            emailAddressError.setVisibility(View.VISIBLE); 
            result = false;
        }
        return result;
    }
    
    // Fetches from the server whether an e-mail address is mandatory for express checkout
    private void loadEmailRequired() {
        // The reply arrives on this new thread after loadFragment has returned, so a Submit tapped
        // before then is checked with the default value false.
        new Thread(new Runnable() {            
            @Override
            public void run() {
                JSONBuilder json = new JSONBuilder();
                json.addField("key", "EXPRESS_CHECKOUT_REQUIRE_EMAILFLAG");
                ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl+"WSSystemFunction.asmx/GetSettingValueByKey", json.toString());
                if (response.success()) {
                    // Boolean.parseBoolean gives true only for the text "true" in any letter case;
                    // any other reply, including null, leaves the flag false.
                    emailRequired = Boolean.parseBoolean(response.mResponse);
                }
            }
        }).start();
    }
    

    /**
     * Must be set before Submit is pressed for the address to be delivered; without a listener, a
     * valid Submit just closes the dialog.
     */
    public void setOnSubmitExpressCheckoutListener(OnSubmitExpressCheckoutListener l) {
        this.onSubmitExpressCheckoutListener = l;
    }
    
    public interface OnSubmitExpressCheckoutListener {
        public void onSubmit(String email);
    }
}
