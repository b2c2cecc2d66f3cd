/*
 * Shows a modal dialog asking for a PIN and checks the entry against the expected PIN passed in
 * the fragment arguments. onCreateView sizes and dims the dialog window, and loadFragment binds
 * the views, hides the error text while the user edits, and wires the submit and close buttons.
 * Submit dismisses only when the entry matches, recording the submission when a dismiss listener
 * is set; close dismisses without recording it. Callers read isPinSubmitted to tell a correct
 * entry from a closed dialog.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.listeners.SimpleTextWatcher;

public class PinDialogFragment extends BaseIceDialogFragment {

	public static final String TAG = "PinDialogFragment";
	
    private EditTextPlus pinField;
    private TextViewPlus pinError;
    private TextViewPlus pinHeader;
    private ButtonPlus submit;
    private ImageButton close;
    private String pin;
    
    /**
     * Becomes true only when a correct PIN is submitted while iceDialogDismissListener is set; it
     * is never reset.
     */
    private boolean pinSubmit = false;
    
    public boolean success;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments pin stays null, and valid then rejects every non-empty entry, since
		// equals(null) is false.
		if (getArguments() != null) {
			pin = getArguments().getString("pin");
		}
	}

    @Override
    protected void setIceDescriptions() {
        // Uses views assigned in loadFragment, so it must run after loadFragment or these calls
        // dereference null fields.
        pinHeader.setText(IceDescriptions.get("pin", "headerLabel"));
        pinField.setHint(IceDescriptions.get("pin", "hintLabel"));
        submit.setText(IceDescriptions.get("pin", "submitLabel"));
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, R.layout.pin_dialog_fragment_layout);
        final WindowManager.LayoutParams lp = getDialog().getWindow()
                .getAttributes();
        int intendedWidth;
        int intendedHeight;

        if (Utility.isTabletDevice(getActivity())) {
            intendedWidth = getActivity().getResources().getInteger(
                    R.integer.pin_dialog_width);
            intendedHeight = getActivity().getResources().getInteger(
                    R.integer.pin_dialog_height);
        } else {
            intendedWidth = getActivity().getResources().getInteger(
                    R.integer.pin_dialog_width);
            intendedHeight = getActivity().getResources().getInteger(
                    R.integer.pin_dialog_height);
        }

           
        // The configured sizes are in dp and are converted to pixels for the current screen, for
        // example 300 dp at density 2.0 gives 600 px.
        lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                intendedWidth,
                getActivity().getResources().getDisplayMetrics());
        lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                intendedHeight,
                getActivity().getResources().getDisplayMetrics());

        // Together with FLAG_DIM_BEHIND this darkens the screen behind the dialog to 80 percent
        // dim.
        lp.dimAmount = .80f;
        getDialog().getWindow().setAttributes(lp);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Touching outside cannot dismiss the dialog, so it closes only through submit or close.
        getDialog().setCanceledOnTouchOutside(false);
        view.setLayoutParams(lp);
        return view;
    }

    @Override
    protected void loadFragment() {       

        RelativeLayout pinDialog = (RelativeLayout) view.findViewById(R.id.pindialog);
        // Focus goes to the container first, so the PIN field gains focus only when the user
        // selects it, and that focus change is what clears the error below.
        pinDialog.requestFocus();

        view.findViewById(R.id.pindialog_header).setBackgroundDrawable(
                mTheme.colorHeaderBgGradient(context));
       
        pinHeader = (TextViewPlus) view.findViewById(R.id.pindialog_pinheader);
        pinError = (TextViewPlus) view.findViewById(R.id.pindialog_pinerror);
        pinField = (EditTextPlus) view.findViewById(R.id.pindialog_pin);
        pinField.setBackgroundDrawable(mTheme.fieldBgSelector(context));
        pinField.setHintTextColor(mTheme.textHintSelector(context));
        pinField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    pinError.setVisibility(View.INVISIBLE);
                }
            }
        });
        pinField.addTextChangedListener(new SimpleTextWatcher() {
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                // Emptying the field hides any earlier error; the required message only returns on
                // another submit.
                if (s.length() == 0) {
                    pinError.setVisibility(View.INVISIBLE);
                }
            }
        });

       
       
        submit = (ButtonPlus) view.findViewById(R.id.pindialog_submit);
        submit.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (valid()) {
                	// Without a dismiss listener a correct PIN still closes the dialog but
                	// isPinSubmitted stays false.
                	if(iceDialogDismissListener != null){
                        // Mark the pin as submitted; dismiss() below notifies the listener
                    	pinSubmit = true;
                	}
                    
                    // The text watcher is removed before dismissing, so it no longer runs for this
                    // dialog.
                    pinField.removeAllTextChangedListeners();
                    dismiss();
                }
            }
        });

 
        
        close = (ImageButton) view.findViewById(R.id.pindialog_close);
        close.setImageDrawable(mTheme.closePressedSelector(context));
        close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing never sets pinSubmit, so isPinSubmitted reports false for this path.
				pinField.removeAllTextChangedListeners();
				dismiss();
			}
		});
    }

    /**
     * Empty input shows the required message and a mismatch shows the invalid message, each
     * returning false; the match is an exact string compare, so with pin "1234" the entry "1243"
     * is rejected.
     */
    private boolean valid() {
        boolean result = true;
        if (pinField.getText() == null || pinField.getText().toString().isEmpty()) {
        	pinError.setText(IceDescriptions.get("global", "requiredLabel"));
        	pinError.setVisibility(View.VISIBLE);
            result = false;
        } else if (!pinField.getText().toString().equals(pin)) {
        	pinError.setText(IceDescriptions.get("global", "invalidLabel"));
        	pinError.setVisibility(View.VISIBLE);
            result = false;
        }
        return result;
    }
    
    public boolean isPinSubmitted(){
    	return (pinSubmit);
    }
}
