/*
 * Shows a dialog that emails content, passed in through its arguments, to an address the user
 * types, with an optional comment placed before that content. onCreate reads the content and
 * onCreateView sizes and dims the dialog window. loadFragment finds and themes the views and wires
 * the buttons, and setIceDescriptions fills labels on the fields loadFragment assigns. Pressing
 * send validates the address, builds the body, posts a JSON request on a background thread and
 * dismisses the dialog without waiting for a reply.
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

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.regex.Pattern;

public class ShareDialogFragment extends BaseIceDialogFragment {
	public static final String TAG = "ShareDialogFragment";

	private ImageButton	   	close;
	private	ButtonPlus	   	send;

	private	TextViewPlus	emailAddressHeader;
	private	TextViewPlus	emailAddressError;
	private	TextViewPlus	commentHeader;

	private	EditTextPlus 	emailAddress;
	private	EditTextPlus 	comment;

	/**
	 * Set from the content argument in onCreate; stays null when there are no arguments or no such
	 * key.
	 */
	private	String				content;

	//****************************************
	// Initialization
	//****************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Variables
		if (getArguments() != null) {
			content = getArguments().getString("content");
		}
	}

    @Override
    protected void setIceDescriptions() {
        // Labels
        emailAddressHeader.setText(IceDescriptions.get("share", "emailAddressLabel"));
        emailAddress.setHint(IceDescriptions.get("share", "emailAddressHintLabel"));
        comment.setHint(IceDescriptions.get("share", "commentHintLabel"));
        commentHeader.setText(IceDescriptions.get("share", "commentLabel"));
        
        // Buttons
        send.setText(IceDescriptions.get("share", "sendLabel"));
    }

    /**
     * Sizes the window in dp read from integer resources, dims what lies behind it and keeps it
     * open when the user touches outside.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Create view
		super.onCreateView(inflater, R.layout.share_dialog_fragment_layout);

		// Set dialog attributes
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();


        /*
         * Set height, width and background dim amount
         */
        int intendedWidth = 0;
        int intendedHeight = 0;

        // Tablets
        if (Utility.isTabletDevice(getActivity())) {
        	// Both branches read the same two resources, so tablets and phones get the same size.
        	intendedWidth = getActivity().getResources().getInteger(R.integer.share_dialog_width);
        	intendedHeight = getActivity().getResources().getInteger(R.integer.share_dialog_height);
        }
        // Phones
        else {
        	intendedWidth = getActivity().getResources().getInteger(R.integer.share_dialog_width);
        	intendedHeight = getActivity().getResources().getInteger(R.integer.share_dialog_height);
        }

		// Convert dp values to pixels
        lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedWidth, getActivity().getResources().getDisplayMetrics());
        // applyDimension multiplies dp by the display density; a value of 400 on a density-2.0
        // screen gives 800 px, and the cast drops any fraction.
        lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedHeight, getActivity().getResources().getDisplayMetrics());

        // Dim amount
        lp.dimAmount = 0.8f;

        // Set attributes
        getDialog().getWindow().setAttributes(lp);
        // The 0.8 dim amount set above only takes effect with this flag.
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Do not cancel when touched outside
        getDialog().setCanceledOnTouchOutside(false);


        // Set layout
        view.setLayoutParams(lp);

		return view;
	}
	
	@Override
	protected void loadFragment() {
		// Main
		RelativeLayout shareDialog = (RelativeLayout) view.findViewById(R.id.sharedialog);
		shareDialog.requestFocus();


		/*
		 * Header
		 */
		view.findViewById(R.id.sharedialog_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));

		
		/*
		 * Email address header
		 */
		emailAddressHeader = (TextViewPlus) view.findViewById(R.id.sharedialog_emailaddressheader);

		
		/*
		 * Email address
		 */
		// Error
		emailAddressError = (TextViewPlus) view.findViewById(R.id.sharedialog_emailaddresserror);

		// Email address
		emailAddress = (EditTextPlus) view.findViewById(R.id.sharedialog_emailaddress);
		emailAddress.setBackgroundDrawable(mTheme.fieldBgSelector(context));
		emailAddress.setHintTextColor(mTheme.textHintSelector(context));
		// Gaining focus hides the error. INVISIBLE keeps its space, so the fields do not shift.
		emailAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true) {
					// Clear error
					emailAddressError.setVisibility(View.INVISIBLE);
				}
			}
		});

		
		/*
		 * Comment
		 */
		comment = (EditTextPlus) view.findViewById(R.id.sharedialog_comment);
		comment.setBackgroundDrawable(mTheme.fieldBgSelector(context));
		comment.setHintTextColor(mTheme.textHintSelector(context));

		// Header
		commentHeader = (TextViewPlus) view.findViewById(R.id.sharedialog_commentheader);

		
		/*
		 * Buttons
		 */
		// Send
		send = (ButtonPlus) view.findViewById(R.id.sharedialog_send);
		send.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
		// Nothing is sent unless valid() passes; on failure the error label stays visible and the
		// dialog stays open.
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Validate
                if (valid()) {
                	// Initialize
                	String body = "";
                	
                	// Comment
                    if (comment.getText() != null && !comment.getText().toString().isEmpty()) {
                    	// With a comment such as Look, the body becomes Look<br><br> followed by
                    	// the content, so the comment sits above it separated by two HTML line
                    	// breaks.
                    	body += comment.getText().toString();
                    	body += "<br><br>";
                    	body += content;
                    }
                    // Simple
                    else {
                    	// With no comment the content is sent alone.
                    	body = content;
                    }
                    
                    // Create final variables
                    final String finalBody = body;


                    // Send email
                    final String urlString = GlobalSettings.getInstance().icsUrl + "WSGuestUser.asmx/sendEmail";
                    // The request runs off the UI thread and its result is ignored. Because the
                    // dialog is dismissed right after start, a failed send shows the user nothing.
                    Thread shareEmail = new Thread(new Runnable() {
                        public void run() {
                            JSONBuilder builder = new JSONBuilder();
                            builder.addField("emailaddress", emailAddress.getText().toString());
                            // The subject is built from the current guest name held in
                            // GuestUserInfo.
                            builder.addField("subject", GuestUserInfo.getInstance().guestName + " has shared content with you!");
                            builder.addField("body", finalBody);
                            Utility.post(urlString, builder.toString());
                        }
                    });
                    shareEmail.start();
                	
                    // Close
                    dismiss();
                }
			}
		});
		
		// Close
		close = (ImageButton) view.findViewById(R.id.sharedialog_close);
		close.setImageDrawable(mTheme.closePressedSelector(context));
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close
				dismiss();
			}
		});
	}

	/**
	 * Sets the error label and returns false on the first failing check; the required and pattern
	 * checks are exclusive, so only one message shows.
	 */
	private boolean valid() {
		boolean result = true;

		/*
		 * Email Address
		 */
		// Required
		if (emailAddress.getText() == null || emailAddress.getText().toString().isEmpty()) {
			emailAddressError.setText(IceDescriptions.get("share", "validationRequiredLabel"));
			emailAddressError.setVisibility(View.VISIBLE);
			result = false;
		}
		// Pattern
		else {
			// The character classes list only lowercase letters, so the match ignores case
			// to accept addresses containing uppercase letters.
			String pattern = "[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";
			if (!Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(emailAddress.getText()).matches()) {
				emailAddressError.setText(IceDescriptions.get("share", "validationInvalidLabel"));
				emailAddressError.setVisibility(View.VISIBLE);
				result = false;
			}
		}


		// true only when the address is present and matches the pattern.
		return result;
	}
}
