/*
 * Shows a navigation dialog with a close button, a services entry that opens MainIceActivity, and
 * a parent entry that finishes the current activity and opens the dashboard or main activity with
 * an EXIT extra. The parentEnabled argument decides whether the parent entry is shown. On tablets
 * a dashboard entry is also bound, and it takes precedence over the parent entry when the
 * dashboard is enabled on an in-room device. setIceDescriptions sets dashboardLabel only on
 * tablets, the same condition under which loadFragment binds it.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.DashboardIceActivity;
import com.tornelia.icedroidplus.core.activities.MainIceActivity;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

public class NavigationDialogFragment extends BaseIceDialogFragment {

	public static final String TAG = "NavigationDialogFragment";
	/**
	 * A Boolean object, compared against TRUE in the visibility checks. If no arguments are given it
	 * stays null, and the parent entry stays hidden.
	 */
	private Boolean parentEnabled;
	private TextViewPlus propertyLabel;
	private TextViewPlus parentLabel;
	private TextViewPlus returnLabel;
	private TextViewPlus dashboardLabel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    //get arguments
		if (this.getArguments() != null){
			// getBoolean returns false for a missing key, so with any arguments present the field
			// is never null.
			this.parentEnabled = this.getArguments().getBoolean("parentEnabled");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    super.onCreateView(inflater, R.layout.navigation_dialog_fragment_layout);

	    final WindowManager.LayoutParams lp = getDialog().getWindow()
				.getAttributes();
		// Dims the screen behind the dialog more strongly than the other dialogs here.
		lp.dimAmount = .9f;

		getDialog().getWindow().setAttributes(lp);
		getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Outside touches are ignored, so the close button is the dialog's own way out.
		getDialog().setCanceledOnTouchOutside(false);
		
	    //set the view to the layout params
	    view.setLayoutParams(lp);

	    return view;
	}

	@Override
	protected void loadFragment() {
		//find objects
		ImageView parent = (ImageView) ButterKnife.findById(view, R.id.navigationDialog_parent);
		ImageView property = (ImageView) ButterKnife.findById(view, R.id.navigationDialog_property);
		LinearLayout parentLayout = (LinearLayout) ButterKnife.findById(view, R.id.navigationDialog_parentLayout);
		this.propertyLabel = (TextViewPlus) ButterKnife.findById(view, R.id.navigationDialog_propertyLabel);
		Button closeButton = (Button) ButterKnife.findById(view, R.id.navigationDialog_close);
		this.parentLabel = (TextViewPlus) ButterKnife.findById(view, R.id.navigationDialog_parentLabel);
		this.returnLabel = (TextViewPlus) ButterKnife.findById(view, R.id.navigationDialog_returnLabel);

		

		//set handlers
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				NavigationDialogFragment.this.dismiss();
			}
		});
		property.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(NavigationDialogFragment.this.getActivity(), MainIceActivity.class);
				// CLEAR_TOP finishes the activities above an existing MainIceActivity instead of
				// stacking a new copy; parentEnabled travels along as
				// "enableActivityBackNavigation".
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("enableActivityBackNavigation", NavigationDialogFragment.this.parentEnabled);
				NavigationDialogFragment.this.getActivity().startActivity(intent);
			}
		});
		parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The current activity is finished first; then the dashboard, if enabled, or else
				// the main activity is started with CLEAR_TOP and EXIT set to true.
				NavigationDialogFragment.this.getActivity().finish();

				if(GlobalSettings.getInstance().dashboardEnabled){
					Intent intent = new Intent(NavigationDialogFragment.this.getActivity(), DashboardIceActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("EXIT", true);
					NavigationDialogFragment.this.getActivity().startActivity(intent);
				}
				else{
					Intent intent = new Intent(NavigationDialogFragment.this.getActivity(), MainIceActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("EXIT", true);
					NavigationDialogFragment.this.getActivity().startActivity(intent);
				}
			}
		});


		// The dashboard views are looked up only on tablets, so dashboardLabel stays null on
		// phones.
		if(Utility.isTabletDevice(this.getActivity())){
			LinearLayout dashboardLayout = (LinearLayout) ButterKnife.findById(view, R.id.navigationDialog_dashboardLayout);
			ImageView dashboard = (ImageView) ButterKnife.findById(view, R.id.navigationDialog_dashboard);
			this.dashboardLabel = (TextViewPlus) ButterKnife.findById(view, R.id.navigationDialog_dashboardLabel);
			
			dashboard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(NavigationDialogFragment.this.getActivity(), DashboardIceActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					NavigationDialogFragment.this.getActivity().startActivity(intent);
				}
			});
					
			
			// The dashboard entry takes precedence. For example, with the dashboard enabled, an
			// in-room device and parentEnabled true, only the dashboard entry appears; on a device
			// that is not in-room, the parent entry appears instead.
			if (GlobalSettings.getInstance().dashboardEnabled && GlobalSettings.getInstance().isInRoomDevice){
				dashboardLayout.setVisibility(View.VISIBLE); 
			} else if (Boolean.TRUE.equals(this.parentEnabled)){
				parentLayout.setVisibility(View.VISIBLE);
			}
		} else {
			// Phones show only the parent entry, and only when parentEnabled is TRUE.
			if (Boolean.TRUE.equals(this.parentEnabled)) parentLayout.setVisibility(View.VISIBLE);
		}		
		
	}
	
	@Override
	protected void setIceDescriptions() {
		//set texts
		this.returnLabel.setText(IceDescriptions.get("navigation", "returnLabel"));
		this.parentLabel.setText(IceDescriptions.get("navigation", "parentLabel"));
		this.propertyLabel.setText(IceDescriptions.get("navigation", "servicesLabel"));

		// Guarded by the same tablet check, because dashboardLabel is bound only on tablets.
		if (Utility.isTabletDevice(this.getActivity())) this.dashboardLabel.setText(IceDescriptions.get("navigation", "dashboardLabel"));
	}

}
