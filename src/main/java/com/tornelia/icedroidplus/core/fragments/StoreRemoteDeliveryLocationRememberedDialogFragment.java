/*
 * Asks whether to keep the delivery location stored in IceCache under "deliveryLocation". Title,
 * detail text and image come from StoreIceActivity.STORE_DELIVERY_INFO.locationRemembered, and its
 * options with id "yes" or "no" (case ignored) supply the labels and actions of the keep and
 * change buttons. Keeping copies the cached location into the cart; changing clears it from both
 * cache and cart and opens StoreRemoteDeliveryLocationDialogFragment. Window sizing follows the
 * help dialog but uses the form dialog dimensions.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.tornelia.android.widget.ActiveButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.domain.StoreRemoteDeliveryOption;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.Utility;

public class StoreRemoteDeliveryLocationRememberedDialogFragment extends BaseIceDialogFragment {
	
	public static final String TAG = "StoreRemoteDeliveryOptionDialogFragment";
	
	private ImageView image;
	private TextViewPlus titleTextView;
	private TextViewPlus subTitleTextView;
	private TextViewPlus location;
	private TextViewPlus changeLocation;
	private ActiveButtonPlus keepLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.inflater = inflater;
		super.onCreateView(inflater, R.layout.store_remote_delivery_location_remembered);

		//set layout params depending on device type, width and height
		final WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
	    if (Utility.isTabletDevice(getActivity())) {
	        int intendedWidthInPixels = getActivity().getResources().getInteger(R.integer.form_dialog_width);
	        int intendedHeightInPixels = getActivity().getResources().getInteger(R.integer.form_dialog_height);
	        lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedWidthInPixels, getActivity().getResources().getDisplayMetrics());
	        lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedHeightInPixels, getActivity().getResources().getDisplayMetrics());
	        lp.dimAmount=0.8f; 
	    } else {
	        int intendedWidthInPixels = getActivity().getResources().getDisplayMetrics().widthPixels;
	        int intendedHeightInPixels = getActivity().getResources().getDisplayMetrics().heightPixels;
	        lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedWidthInPixels, getActivity().getResources().getDisplayMetrics());
	        lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedHeightInPixels, getActivity().getResources().getDisplayMetrics());
	        lp.dimAmount=0.8f;
	    }
	    getDialog().getWindow().setAttributes(lp);
	    getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    getDialog().setCanceledOnTouchOutside(false);
	    view.setLayoutParams(lp);

		return view;
	}

	@Override
	protected void loadFragment() {
		
		//inject the views
		ButterKnife.findById(view, R.id.store_remote_delivery_location_remembered_dialog_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
		image = ButterKnife.findById(view, R.id.store_remote_delivery_location_remembered_dialog_image);
		titleTextView = ButterKnife.findById(view, R.id.store_remote_delivery_location_remembered_dialog_title);
		subTitleTextView = ButterKnife.findById(view, R.id.store_remote_delivery_location_remembered_dialog_subtitle);
		location = ButterKnife.findById(view, R.id.store_remote_delivery_location_remembered_dialog_location);
		changeLocation = ButterKnife.findById(view, R.id.store_remote_delivery_location_remembered_dialog_change_location);
		keepLocation = ButterKnife.findById(view, R.id.store_remote_delivery_location_remembered_dialog_keep_location);
		keepLocation.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
		
		// load image
		IceImageManager.getInstance().loadImage(getActivity(), StoreIceActivity.STORE_DELIVERY_INFO.locationRemembered.imageOriginal, image);
		
		titleTextView.setText(StoreIceActivity.STORE_DELIVERY_INFO.locationRemembered.title);
		subTitleTextView.setText(StoreIceActivity.STORE_DELIVERY_INFO.locationRemembered.detail);
		// Shows an empty string when no location has been cached.
		location.setText(IceCache.get(context, "deliveryLocation", ""));
		
		// Options with other ids are ignored. If no "yes" or "no" option exists, that button keeps
		// its layout text and gets no listener. A repeated id overwrites the earlier label and
		// listener.
		for(StoreRemoteDeliveryOption option : StoreIceActivity.STORE_DELIVERY_INFO.locationRemembered.options){
			if(option.id.equalsIgnoreCase("yes")){
				keepLocation.setText(option.label);
				keepLocation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads the cache again at click time instead of taking the displayed
						// text.
						StoreIceActivity.CART.deliverLocation = IceCache.get(context, "deliveryLocation", "");
						dismiss();
					}
				});
			}
			if(option.id.equalsIgnoreCase("no")){
				changeLocation.setText(option.label);
				changeLocation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clears the cache and the cart together so no old location stays in
						// either while a new one is chosen.
						IceCache.put(context, "deliveryLocation", "");
						StoreIceActivity.CART.deliverLocation = "";
						StoreRemoteDeliveryLocationDialogFragment fragment = new StoreRemoteDeliveryLocationDialogFragment();
						// Requires context to be an Activity. getTag() is still null here because
						// the new fragment has not been added, so it is shown without a tag.
						fragment.show(((Activity)context).getFragmentManager(), fragment.getTag());
						dismiss();
					}
				});
			}
		}
		
		// Lays a black transparent gradient over the image view.
		ButterKnife.findById(view, R.id.store_remote_delivery_location_remembered_dialog_imagegradient).setBackgroundDrawable(mTheme.blackTransGradient(context));
		
		baseImage = image;
	}
	
	@Override
	protected void setIceDescriptions() {
	}

}
