/*
 * Lets the user pick one of a store item's available times from a grid and reports the choice.
 * onCreate reads the item and its availability from the arguments. onCreateView sizes and dims the
 * window. loadFragment builds the grid and the done button, and setIceDescriptions chooses the
 * description text. A null availableTimes list means there is nothing to choose: the grid gets no
 * adapter and done simply closes. Otherwise done writes the selected time into the item, tells the
 * optional listener and closes.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageButton;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.StoreItemAvailabilityAdapter;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.domain.StoreItemAvailability;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class StoreItemAvailabilityDialogFragment extends
		BaseIceDialogFragment {

	public static final String TAG = "StoreItemAvailabilityDialogFragment";
	
	/**
	 * Receives the chosen time when done is tapped with a selection; it is not called when the
	 * dialog closes through back or when there are no times.
	 */
	public interface OnAvailableTimeSelectedListener {
		public void onAvailableTimeSelected(DateTime selectedTime);
	}
	
	private ImageButton back;
	private ButtonPlus done;
	private TextViewPlus description;
	
	private StoreItem storeItem;
	private StoreItemAvailability availability;
	private GridView times;
	private StoreItemAvailabilityAdapter adapter;
	private LayoutInflater inflater;
	private OnAvailableTimeSelectedListener selectedListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			storeItem = getArguments().getParcelable("storeItem");
			availability = getArguments().getParcelable("availability");
		}
	}
	
	@Override
	protected void setIceDescriptions() {
		// Needs done and description from loadFragment; the text depends only on whether
		// availableTimes is null, so an empty non-null list still shows the availability text.
		done.setText(IceDescriptions.get("stores", "doneLabel"));
		
		if (availability.availableTimes != null)
		{
			description.setText(IceDescriptions.get("stores", "availabilityText"));
		}
		else
		{
			description.setText(IceDescriptions.get("stores", "noAvailabilityText"));
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		
		super.onCreateView(inflater, R.layout.store_item_availability_dialog_fragment_layout);
		
		WindowManager.LayoutParams lp = this.getDialog().getWindow().getAttributes();
		// Tablets get a fixed dp size from the form_dialog integer resources, phones get the full
		// screen in pixels, and both are dimmed to 80% with outside taps ignored.
		if(Utility.isTabletDevice(this.getActivity())){
			int intendedWidthInPixels = this.getActivity().getResources().getInteger(R.integer.form_dialog_width);
			int intendedHeightInPixels = this.getActivity().getResources().getInteger(R.integer.form_dialog_height);
			lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedWidthInPixels, this.getActivity().getResources().getDisplayMetrics());
			lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedHeightInPixels, this.getActivity().getResources().getDisplayMetrics());
			lp.dimAmount = 0.80f;
		}else{
			int intendedWidthInPixels;
			int intendedHeightInPixels;
			
			intendedWidthInPixels = this.getActivity().getResources().getDisplayMetrics().widthPixels;
			intendedHeightInPixels = this.getActivity().getResources().getDisplayMetrics().heightPixels;
				
			lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedWidthInPixels, this.getActivity().getResources().getDisplayMetrics());
			lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedHeightInPixels, this.getActivity().getResources().getDisplayMetrics());
			lp.dimAmount = 0.80f;
		}
		this.getDialog().getWindow().setAttributes(lp);
		this.getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		this.getDialog().setCanceledOnTouchOutside(false);
		view.setLayoutParams(lp);				
		
		
		return view;
	}



	@Override
	protected void loadFragment() {
		
		view.findViewById(R.id.storeitemavailability_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
		
		// The tablet back button closes without setting the item's time or calling the listener.
		if (Utility.isTabletDevice(this.getActivity()))
		{
			back = (ImageButton)view.findViewById(R.id.storeitemavailability_back);
			back.setImageDrawable(mTheme.navBackButtonSelector(context));
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}
		else
		{
			view.findViewById(R.id.storeitemavailability_donecontainer).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
		}

		done = (ButtonPlus)view.findViewById(R.id.storeitemavailability_done);
		done.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While times are shown, done does nothing until one is selected, so the dialog
				// stays open; when there are no times it just closes.
				if (availability.availableTimes != null)
				{
					DateTime selectedTime = adapter.getSelectedValue();
					if (selectedTime != null)
					{
						// The time is written to the storeItem read from the arguments in onCreate
						// before the listener is told.
						storeItem.itemDateTime = selectedTime;
						if (selectedListener != null)
						{
							selectedListener.onAvailableTimeSelected(selectedTime);
						}
						
						dismiss();
					}
				}
				else
				{
					dismiss();
				}
			}
		});
		
		description = (TextViewPlus)view.findViewById(R.id.storeitemavailability_description);
		
		// Landscape uses four columns; portrait uses three on tablets and two on phones.
		int columns = 4;
		if (this.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (Utility.isTabletDevice(this.getActivity()))
			{
				columns = 3;
			}
			else
			{
				columns = 2;
			}
		}
		
		times = (GridView)view.findViewById(R.id.storeitemavailability_times);
		times.setNumColumns(columns);
		
		List<DateTime> dates = new ArrayList<DateTime>();
		// The times are copied into a new list for the adapter, which holds the selection that
		// done reads; with null times adapter stays null, and done reads it only when
		// availableTimes is non-null.
		if (this.availability.availableTimes != null)
		{
			for (DateTime dateTime : this.availability.availableTimes) {
				dates.add(dateTime);
			}
			
			adapter = new StoreItemAvailabilityAdapter(this.getActivity(), dates);
			times.setAdapter(adapter);
		}
		
		inflater = LayoutInflater.from(this.getActivity());		
	}

	/**
	 * May be set any time before done is tapped; when it is unset, the choice is still written to
	 * storeItem.
	 */
	public void setOnAvailableTimeSelectedListener(OnAvailableTimeSelectedListener l) {
		selectedListener = l;
	}
}
