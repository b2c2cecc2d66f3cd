/*
 * Shows the store's policy title and description from StoreIceActivity.STORE_INFO in a dimmed
 * dialog, sized like the other store dialogs. On tablets a back button closes it.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.global.utility.Utility;

public class TermsAndConditionsDialogFragment extends BaseIceDialogFragment
{
	public static final String TAG = "TermsAndConditionsDialogFragment";

	private TextViewPlus title;
	private TextViewPlus description;
	private ImageButton back;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//Inflate the-fragment layout we created 
		super.onCreateView(inflater, R.layout.store_terms_and_conditions_dialog_fragment_layout);
		
		// Tablets take the dialog size from integer dp resources converted with the screen
		// density. Phones use the full display size in pixels. Both dim the background to 0.8.
		WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
		
		//elements sizes and dimAmount for different screen
		if (Utility.isTabletDevice(getActivity()))
		{
			//tablet sizes in dp
			int intendedWidthInPixels = getActivity().getResources().getInteger(R.integer.form_dialog_width);
			int intendedHeightInPixels = getActivity().getResources().getInteger(R.integer.form_dialog_height);
			
			//converting dp to pixels
			lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedWidthInPixels, getActivity().getResources().getDisplayMetrics());
			// For example, a resource value of 400 on a density-1.5 screen becomes 600 pixels.
			lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedHeightInPixels, getActivity().getResources().getDisplayMetrics());
			lp.dimAmount = 0.8f;
		}
		else
		{
			//phone uses the full screen size in pixels
			int intendedWidthInPixels = getActivity().getResources().getDisplayMetrics().widthPixels;
			int intendedHeightInPixels = getActivity().getResources().getDisplayMetrics().heightPixels;
			
			//pixels are applied as they are
			lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedWidthInPixels, getActivity().getResources().getDisplayMetrics());
			lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedHeightInPixels, getActivity().getResources().getDisplayMetrics());			
			lp.dimAmount = 0.8f;
		}
		
		getDialog().getWindow().setAttributes(lp);
		getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Outside touches do not close the dialog, but setCancelable is not called, so the back
		// key still can.
		getDialog().setCanceledOnTouchOutside(false);
		
		view.setLayoutParams(lp);
		
		return view;
    }
	
	@Override
	protected void loadFragment()
	{	
		view.findViewById(R.id.storetermsdialog_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
				
		//based on device
		if (Utility.isTabletDevice(getActivity()))
		{
			//back
			back = (ImageButton) view.findViewById(R.id.storetermsdialog_back);
			back.setImageDrawable(mTheme.navBackButtonSelector(context));
			back.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismiss();
				}
			});
			back.setVisibility(View.VISIBLE);
		}
				
		title = (TextViewPlus) view.findViewById(R.id.storetermsdialog_title);
		// Both texts are read from the shared STORE_INFO when the fragment loads, so they reflect
		// whatever store data is current at that moment.
		title.setText(StoreIceActivity.STORE_INFO.policyTitle);
		
		description = (TextViewPlus) view.findViewById(R.id.storetermsdialog_description);
		description.setText(StoreIceActivity.STORE_INFO.policyDescription);
	}
	
	/**
	 * Nothing is localized here; the only texts come from STORE_INFO in loadFragment.
	 */
	@Override
	protected void setIceDescriptions()
	{		
		
	}
}
