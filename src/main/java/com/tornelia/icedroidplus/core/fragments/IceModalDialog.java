/*
 * A modal dialog fragment that the caller fills in, by setter calls before it is shown, with a
 * title, a message, up to three labelled buttons and their click listeners. The setters only store
 * values in fields, and onCreateView reads them once, so they take effect only if called before
 * the dialog's view is created. onCreateView inflates the layout, dims the screen behind at half
 * strength, ignores touches outside the dialog and shows only the parts whose text was set.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

public class IceModalDialog extends DialogFragment {

	public static final String TAG = "IceModalDialog";	
	
	private Context context;
	private View view;
	
	private String titleValue;
	private String messageValue;
	private String grayLabel;
	private String redLabel;
	private String actionLabel;
	
	private OnClickListener grayClick;
	private OnClickListener redClick;
	private OnClickListener actionClick;
	private OnClickListener hiddenSettingsClick;
	
	/**
	 * Supplies the window style and the pressed-state drawables and colours used for the buttons.
	 */
	private IceThemeUtils mTheme = new IceThemeUtils();

    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_FRAME drops the platform dialog frame, so the inflated layout draws all of the
		// dialog's chrome.
		setStyle(STYLE_NO_FRAME, mTheme.propertyTheme);
	}
    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflated with no parent, so the view gets no parent-based layout params; it is given the
		// window's attribute params further down instead.
		view = inflater.inflate(R.layout.ice_modal_dialog_layout, null);
		context = getActivity();
		
		LayoutParams lp = getDialog().getWindow().getAttributes();
		// A dim of 0.50 darkens the screen behind to half; it only shows because FLAG_DIM_BEHIND
		// is added below.
		lp.dimAmount = 0.50f;
		getDialog().getWindow().setAttributes(lp);
        getDialog().getWindow().addFlags(LayoutParams.FLAG_DIM_BEHIND);
        // A touch outside the dialog does not close it, so the buttons are the main way out.
        getDialog().setCanceledOnTouchOutside(false);
        view.setLayoutParams(lp);
        // A transparent window background lets only the layout's own shapes show, with no platform
        // box behind them.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
    	/**
    	 * HIDDEN SETTINGS PAGE CLICK LISTENER
    	 */
    	view.findViewById(R.id.icemodaldialog_hiddensettings).setOnClickListener(hiddenSettingsClick);
    	
    	// Each optional part is set and made visible only when its text is non-null and non-empty;
    	// otherwise it keeps the visibility the layout gives it.
    	if(!Utility.isStringNullOrEmpty(titleValue)) {
    		TextView title = (TextView)view.findViewById(R.id.icemodaldialog_title);
    		title.setText(titleValue);
    		title.setVisibility(View.VISIBLE);
    	}
    	if(!Utility.isStringNullOrEmpty(messageValue)) {
    		TextView message = (TextView)view.findViewById(R.id.icemodaldialog_message);
    		message.setText(messageValue);
    		message.setVisibility(View.VISIBLE);
    	}
    	if(!Utility.isStringNullOrEmpty(grayLabel)) {
    		Button gray = (Button)view.findViewById(R.id.icemodaldialog_gray);
    		// Only the gray button also gets a pressed-state text colour selector; the red and
    		// action buttons get just a background selector.
    		gray.setBackgroundDrawable(mTheme.buttonBgPressedSelector(context));
    		gray.setTextColor(mTheme.buttonTextPressedSelector(context));
    		gray.setText(grayLabel);
    		// A null listener here leaves the button visible but with nothing run on tap.
    		gray.setOnClickListener(grayClick);
    		gray.setVisibility(View.VISIBLE);
    	}
    	if(!Utility.isStringNullOrEmpty(redLabel)) {
    		Button red = (Button)view.findViewById(R.id.icemodaldialog_red);
    		red.setBackgroundDrawable(mTheme.buttonRedBgPressedSelector(context));
    		red.setText(redLabel);
    		red.setOnClickListener(redClick);
    		red.setVisibility(View.VISIBLE);
    	}
    	if(!Utility.isStringNullOrEmpty(actionLabel)) {
    		Button action = (Button)view.findViewById(R.id.icemodaldialog_action);
    		action.setBackgroundDrawable(mTheme.buttonBgPressedSelector(context));
    		action.setText(actionLabel);
    		action.setOnClickListener(actionClick);
    		action.setVisibility(View.VISIBLE);
    	}
    	
    	return view;
	}
	
    /**
     * Attached to the hidden settings view on every onCreateView, even when no listener was set.
     */
    public void setOnHiddenSettingsClickListener(OnClickListener l) {
    	hiddenSettingsClick = l;
    }
    
	public void setTitle(String value) {
		titleValue = value;
	}
	
	public void setMessage(String value) {
		messageValue = value;
	}
	
	public void setGrayButton(String label) {
		grayLabel = label;
	}
	
	public void setGrayButtonClickListener(OnClickListener l) {
		grayClick = l;
	}
	public void setRedButton(String label) {
		redLabel = label;
	}
	
	public void setRedButtonClickListener(OnClickListener l) {
		redClick = l;
	}
	
	public void setActionButton(String label) {
		actionLabel = label;
	}
	
	public void setActionListener(OnClickListener l) {
		actionClick = l;
	}
	
}
