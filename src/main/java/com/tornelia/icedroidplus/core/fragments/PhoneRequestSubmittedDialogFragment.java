/*
 * Shows a confirmation dialog with a title and subtitle taken from the "confirmationTitle" and
 * "confirmationSubtitle" arguments, and a done button that dismisses it. setIceDescriptions sets
 * the done label through the done field, which only loadFragment assigns, so it must run after
 * loadFragment.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

public class PhoneRequestSubmittedDialogFragment extends BaseIceDialogFragment {
	public static final String TAG = "PhoneRequestSubmittedDialogFragment";
	
	private ButtonPlus done;
	
	private String confirmationTitle;
	private String confirmationSubtitle;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	// Both strings stay null when no arguments were given, and the text views then receive
        	// null.
        	this.confirmationTitle = getArguments().getString("confirmationTitle");
        	this.confirmationSubtitle = getArguments().getString("confirmationSubtitle");
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, R.layout.phone_request_submitted_fragment_layout);				
        return this.view;
	}
	
	@Override
	public void loadFragment() {
		TextViewPlus title = (TextViewPlus) view.findViewById(R.id.phonerequestsubmitted_title);
		title.setText(confirmationTitle);
		
		TextViewPlus subtitle = (TextViewPlus) view.findViewById(R.id.phonerequestsubmitted_subtitle);
		subtitle.setText(confirmationSubtitle);
		
		this.done = (ButtonPlus) view.findViewById(R.id.phonerequestsubmitted_done);
		// The button uses the theme's active-colour rounded background, and a click simply
		// dismisses the dialog.
		this.done.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
		this.done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
	@Override
	protected void setIceDescriptions() {
		this.done.setText(IceDescriptions.get("request", "requestConfirmationDoneLabel"));
	}
}
