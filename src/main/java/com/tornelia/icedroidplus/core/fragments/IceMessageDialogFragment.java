/*
 * Shows a modal dialog with a title and a message taken from the "title" and "message" arguments.
 * onCreate reads the arguments, and onCreateView inflates the layout through the base class. It
 * then sizes the window from two integer resources in dp, dims the screen behind it and stops
 * outside touches from closing it. loadFragment puts the text into the labels, themes the header
 * and close button, and makes the close button dismiss the dialog.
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

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;

public class IceMessageDialogFragment extends BaseIceDialogFragment
{
    // Constants
	public static final String TAG = "IceMessageDialogFragment";

	// App Variables
	private String message;
	private String title;
	
	// Interface Variables
	private TextViewPlus messageLabel;
	private TextViewPlus titleLabel;
	private ImageButton close;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Get the arguments
        if (getArguments() != null) {
            title = getArguments().getString("title");
            // Either value is null when its key is absent, and that null is passed straight to
            // setText.
            message = getArguments().getString("message");
        }
    }
	
	@Override
    protected void setIceDescriptions() {
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // Inflate the view
        super.onCreateView(inflater, R.layout.ice_message_dialog_fragment_layout);

            /*
             * Dialog Appearance Setup
             */
        // Set dialog dimension and appearance
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        int intendedWidth =  getActivity().getResources().getInteger(R.integer.ice_message_dialog_width);
        int intendedHeight = getActivity().getResources().getInteger(R.integer.ice_message_dialog_height);
        // The integer resources are read as dp and converted to pixels; for example, 300 on a
        // 2.0-density screen gives 600 px, and the cast truncates any fraction.
        lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedWidth, getActivity().getResources().getDisplayMetrics());
        lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedHeight, getActivity().getResources().getDisplayMetrics());
        // 0.80 darkens the content behind the dialog by 80 percent; it takes effect with
        // FLAG_DIM_BEHIND added below.
        lp.dimAmount = 0.80f; // dim

        getDialog().getWindow().setAttributes(lp);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Touches outside the window no longer cancel the dialog, so the close button is the
        // on-screen way out.
        getDialog().setCanceledOnTouchOutside(false);
        // The root view gets the same width and height as the window.
        view.setLayoutParams(lp);

		return view;
    }
	
	@Override
	protected void loadFragment()
	{
		RelativeLayout iceMessageDialog = (RelativeLayout)ButterKnife.findById(view, R.id.icemessagedialog);
		// Focus goes to the dialog's root layout when it opens.
		iceMessageDialog.requestFocus();
		
		// Bind elements
		ButterKnife.findById(view, R.id.icemessagedialog_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
		messageLabel = (TextViewPlus)ButterKnife.findById(view, R.id.icemessagedialog_message);
		messageLabel.setText(message);
		
		titleLabel = (TextViewPlus)ButterKnife.findById(view, R.id.icemessagedialog_title);
		titleLabel.setText(title);

        // Setup dialog buttons
        close = (ImageButton)ButterKnife.findById(view, R.id.icemessagedialog_close);
        close.setImageDrawable(mTheme.closePressedSelector(context));
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            	// dismiss() closes the dialog and removes this fragment.
            	dismiss();
            }
		});
	}
}
