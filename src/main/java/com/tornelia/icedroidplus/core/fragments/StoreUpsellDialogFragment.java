/*
 * Offers extra store categories after an order. loadFragment wires the close and done controls and
 * the category grid, then starts a background request for the store's categories using the
 * language, device and order time. Categories whose names match any cart item's category are
 * dropped before the grid is filled. An empty or failed result closes the dialog. Tapping a
 * category opens StoreCategoryItemsDialogFragment in upsell mode, and when that dialog reports
 * completion, this one closes through completeUpsell.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.adapters.MenuAdapter;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.StoreCategory;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;

public class StoreUpsellDialogFragment extends BaseIceDialogFragment
{
	public static final String TAG = "StoreUpsellDialogFragment";

	private LinearLayout content;
	private ProgressBar progress;
	private ImageButton close;
	private ButtonPlus done;
	private TextViewPlus description;
	private GridView categoryList;
	/**
	 * Assigned on the background thread in doInBackground and read on the main thread in
	 * onPostExecute; it stays unassigned when the request fails.
	 */
	private List<GenericMenu> categories;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getArguments() != null)
        {
        }
	}
	
	@Override
	protected void setIceDescriptions()
	{
		// Uses done and description, which are only found in loadFragment; before that they are
		// null.
		done.setText(IceDescriptions.get("stores","upsellDoneLabel"));
		description.setText(IceDescriptions.get("stores","upsellText"));
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//Inflate the-fragment layout we created 
		super.onCreateView(inflater, R.layout.store_upsell_dialog_fragment_layout);
		
		// Window sizing follows the same tablet-dp and phone-pixel rules as the other store
		// dialogs.
		WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
		
		//elements sizes and dimAmount for different screen
		if (Utility.isTabletDevice(getActivity()))
		{
			//tablet sizes in dp
			int intendedWidthInPixels = getActivity().getResources().getInteger(R.integer.form_dialog_width);
			int intendedHeightInPixels = getActivity().getResources().getInteger(R.integer.form_dialog_height);
			
			//converting dp to pixels
			lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedWidthInPixels, getActivity().getResources().getDisplayMetrics());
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
		// Only outside touches are disabled; setCancelable is not called here, so the back key can
		// still cancel the dialog.
		getDialog().setCanceledOnTouchOutside(false);
		
		view.setLayoutParams(lp);
		
		return view;
    }
	
	@Override
	protected void loadFragment()
	{
		view.findViewById(R.id.storeupselldialog_main).setBackgroundDrawable(mTheme.colorServicesBgGradient(context));
		
		view.findViewById(R.id.storeupselldialog_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));

		//based on device
		if (Utility.isTabletDevice(getActivity()))
		{
			//close
			close = (ImageButton) view.findViewById(R.id.storeupselldialog_close);
			close.setImageDrawable(mTheme.closePressedSelector(context));
			close.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismiss();
				}
			});
		} else {
			view.findViewById(R.id.storeupselldialog_donecontainer).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
		}

		//done
		done = (ButtonPlus) view.findViewById(R.id.storeupselldialog_done);
		done.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
		done.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				completeUpsell();
			}
		});

		//description
		description = (TextViewPlus) view.findViewById(R.id.storeupselldialog_description);

		//category List
		categoryList = (GridView) view.findViewById(R.id.storeupselldialog_categories);
		// Two columns on tablets, one on phones.
		categoryList.setNumColumns(Utility.isTabletDevice(getActivity()) ? 2 : 1);
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
	        @Override
	        public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
	        {
	        	// The item comes through the adapter, which wraps the categories list set in
	        	// onPostExecute.
	        	GenericMenu category = (GenericMenu)parent.getItemAtPosition(position);
	        	Bundle bundle = new Bundle();
	        	bundle.putParcelable("category", category);
	        	bundle.putBoolean("upsell", true);
	        	StoreCategoryItemsDialogFragment dialog = new StoreCategoryItemsDialogFragment();
	        	dialog.setArguments(bundle);
				// Finishing the category dialog also closes the upsell, so the user returns past
				// both dialogs.
				dialog.setOnStoreCategoryDialogCompletedListener(new StoreCategoryItemsDialogFragment.OnStoreCategoryDialogCompletedListener()
				{
					@Override
					public void onStoreCategoryDialogCompleted()
					{
						completeUpsell();
					}
				});
	        	dialog.show(getFragmentManager(), "StoreCategoryItemsDialogFragment");
	        }
	    });

		content = (LinearLayout) view.findViewById(R.id.storeupselldialog_content);
		progress = (ProgressBar) view.findViewById(R.id.storeupselldialog_progress);

		// THREAD_POOL_EXECUTOR lets this request run in parallel instead of queuing behind other
		// AsyncTasks on the serial executor.
		new AsyncTask<Object, String, Object>()
		{
			@Override
			protected Object doInBackground(Object... params)
			{
            	JSONBuilder parameters = new JSONBuilder();
				parameters.addField("languageId",PropertyLanguage.getInstance().getLanguageId(context));
				parameters.addField("device", GlobalSettings.getInstance().deviceId);
				
				DateTimeFormatter dateFormatter = IceCalendarManager.getDateTimeFormat("EH:m:s");
				// The order time is converted to UTC before formatting, so the server gets the
				// same instant whatever the device's time zone.
				parameters.addField("dateTime", dateFormatter.print(StoreIceActivity.CART.orderDateTime.withZone(DateTimeZone.UTC)));

	            //get the categories
            	ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl+StoreIceActivity.STORE_TYPE.getStoreCategoriesUrl(), parameters.toString());

				if(response.success())
				{
					categories = StoreCategory.parseJsonList(response.mResponse);

					//remove associated categories of items in cart
					for(StoreItem item : StoreIceActivity.CART.getItems())
					{
						GenericMenu toRemove = null;
						for(GenericMenu category : categories)
						{
							// The match uses plain equals, so it is case-sensitive.
							if(item.category.equals(category.name))
							{
								toRemove = category;
								break;
							}	
						}
						
						categories.remove(toRemove);
					}
				}
		
				return null;
			}
			
	        protected void onPostExecute(Object result)
	        {
	        	// A failed request or an empty result closes the dialog instead of showing an empty
	        	// grid. A detached fragment has nothing left to close.
	        	if(getActivity() != null && categories != null && categories.size() > 0)
	        	{
		        	categoryList.setAdapter(new MenuAdapter(getActivity(), categories));
		        	
		        	progress.setVisibility(View.GONE);
		        	content.setVisibility(View.VISIBLE);
	        	}
	        	else if(getActivity() != null)
	        		completeUpsell();
	        }
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * dismissAllowingStateLoss does not throw when called from the async callback or the child
	 * dialog after the activity has saved its state.
	 */
	private void completeUpsell()
	{
		dismissAllowingStateLoss();
	}
}
