/*
 * Shows a modal dialog that lists the delivery options in
 * StoreIceActivity.STORE_DELIVERY_INFO.deliverySelection, with that selection's image, title and
 * detail text. Tapping an option stores its id in StoreIceActivity.CART.deliveryOption. An
 * "inroom" option then rebuilds the cart through setInroomOption, and a "poolside" option opens
 * either the remembered-location dialog or the location picker before this dialog closes. The
 * choice flag is shared by the click listener and onDismiss, so closing without any tap still
 * applies the in-room handling.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.adapters.StoreRemoteDeliveryOptionAdapter;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.domain.StoreRemoteDeliveryOption;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import org.joda.time.DateTime;

public class StoreRemoteDeliveryOptionDialogFragment extends BaseIceDialogFragment
{
	public static final String TAG = "StoreRemoteDeliveryOptionDialogFragment";

	private ImageView image;
	private TextViewPlus titleTextView;
	private TextViewPlus subTitleTextView;
	private ListView locationChoices;
	/**
	 * Set to true by the click listener for every tapped option, including one matching neither
	 * known id. onDismiss reads it to decide whether the in-room fallback still has to run.
	 */
	private boolean choice = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.inflater = inflater;
		
	    //Inflate the-fragment layout we created 
		super.onCreateView(inflater, R.layout.store_remote_delivery_option);
		
		// On tablets the width and height come from integer resources read as dp. On phones they
		// come from the display size in pixels. The dim amount is 0.8 on both.
		WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
		
		//elements sizes and dimAmount for different screen
		if (Utility.isTabletDevice(getActivity()))
		{
			//tablet sizes in dp
			int intendedWidthInPixels = getActivity().getResources().getInteger(R.integer.form_dialog_width);
			int intendedHeightInPixels = getActivity().getResources().getInteger(R.integer.form_dialog_height);
			
			//converting dp to pixels
			lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedWidthInPixels, getActivity().getResources().getDisplayMetrics());
			// DIP conversion multiplies by the screen density, so a resource value of 500 on a
			// density-2.0 screen gives a 1000 pixel dimension.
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
		
		// With outside touches and the back key both disabled, the dialog only closes through the
		// dismiss() calls in the option handlers.
		getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
		view.setLayoutParams(lp);
		
		return view;
    }
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		//select inroom delivery option in case the customer had not selected option and just dismissed the dialog
		if (!choice)
		{
			// onDismiss also runs after the listener's own dismiss() calls; choice is already true
			// then, so an "inroom" tap does not rebuild the cart twice.
			setInroomOption();
		}
		
		super.onDismiss(dialog);
	}
	
	@Override
	protected void loadFragment()
	{
		ButterKnife.findById(view, R.id.store_remote_delivery_option_dialog_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));

		//set image
		image = (ImageView) ButterKnife.findById(view, R.id.store_remote_delivery_option_dialog_image);
		IceImageManager.getInstance().loadImage(getActivity(), StoreIceActivity.STORE_DELIVERY_INFO.deliverySelection.imageOriginal, image);

		//store ui elements
		titleTextView = (TextViewPlus) ButterKnife.findById(view, R.id.store_remote_delivery_option_dialog_title);
		subTitleTextView = (TextViewPlus) ButterKnife.findById(view, R.id.store_remote_delivery_option_dialog_subtitle);
		locationChoices = (ListView) ButterKnife.findById(view, R.id.store_remote_delivery_option_dialog_list);
		
		//set values
		titleTextView.setText(StoreIceActivity.STORE_DELIVERY_INFO.deliverySelection.title);
		subTitleTextView.setText(StoreIceActivity.STORE_DELIVERY_INFO.deliverySelection.detail);			
		// The adapter and the click listener both read the same options list, so a grid position
		// maps directly to the option at that index.
		locationChoices.setAdapter(new StoreRemoteDeliveryOptionAdapter(context, StoreIceActivity.STORE_DELIVERY_INFO.deliverySelection.options));

		//set event listeners
		locationChoices.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{				
				StoreRemoteDeliveryOption option = StoreIceActivity.STORE_DELIVERY_INFO.deliverySelection.options.get(position);
				// The id is stored before the branches, so it lands in the cart even when it
				// matches neither "inroom" nor "poolside".
				StoreIceActivity.CART.deliveryOption = option.id;
				
				choice = true;
				
				//in room delivery option is the same as not selecting an option
				if (option.id.equalsIgnoreCase("inroom"))
				{
					setInroomOption();
					dismiss();
				} 
				//poolside delivery option
				else if (option.id.equalsIgnoreCase("poolside"))
				{
					//has a remembered poolside destination that has not expired
					if (!Utility.isStringNullOrEmpty(IceCache.get(context, "deliveryLocation", ""))
							&& DateTime.parse(IceCache.get(context, "deliveryExpiration", "")).isAfterNow())
					{
						StoreRemoteDeliveryLocationRememberedDialogFragment dialog = new StoreRemoteDeliveryLocationRememberedDialogFragment();
			        	// The context is cast to Activity so the next dialog is shown through the
			        	// activity's fragment manager rather than as a child of this dialog.
			        	dialog.show(((Activity)context).getFragmentManager(), dialog.getTag());
					} 
					//open location selection dialog
					else
					{
						StoreRemoteDeliveryLocationDialogFragment dialog = new StoreRemoteDeliveryLocationDialogFragment();
			        	dialog.show(((Activity)context).getFragmentManager(), dialog.getTag());
					}
					
		    		// This dialog closes after the next one is shown; choice is true, so onDismiss
		    		// leaves the cart untouched.
		    		dismiss();
				} 
				//invalid option
				else
				{
	    			// An unrecognized id is only logged, and the dialog stays open for another
	    			// tap.
	    			IceLogger.e(TAG, "Invalid delivery option config");
				}
			}
		});
		
		//black gradient over image
		ButterKnife.findById(view, R.id.store_remote_delivery_option_dialog_imagegradient).setBackgroundDrawable(mTheme.blackTransGradient(context));
		
		baseImage = image;
	}	
	
	@Override
	protected void setIceDescriptions()
	{		
		
	}
	
	//setting the inroom delivery option which means no option is selected
	private void setInroomOption()
	{
		StoreIceActivity.CART.deliverLocation = null;
		StoreItem tempItem = StoreIceActivity.CART.getItems().get(0);
		StoreIceActivity.CART.removeItem(tempItem);
		StoreIceActivity.CART.addItemStandard(tempItem, false);
	}
}
