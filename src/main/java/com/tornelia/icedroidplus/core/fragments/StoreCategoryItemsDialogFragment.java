/*
 * Shows the items of one store category in a grid dialog and loads them from the store service in
 * the background. onCreate reads the category and an upsell flag from the arguments. onCreateView
 * sizes and dims the dialog window. loadFragment wires the back and done buttons, then starts a
 * task whose result fills the grid and swaps the progress bar for the content. The done button
 * notifies an optional listener and then dismisses, so a caller that wants that callback must
 * register it before the user taps done.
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
import com.tornelia.icedroidplus.core.adapters.StoreItemsAdapter;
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

import org.joda.time.format.DateTimeFormatter;

public class StoreCategoryItemsDialogFragment extends BaseIceDialogFragment {

	public static final String TAG = "StoreCategoryItemsDialogFragment";
	
	/**
	 * Fired when the user taps done, just before the dialog is dismissed; closing with the tablet
	 * back button does not fire it.
	 */
	public interface OnStoreCategoryDialogCompletedListener {
		public void onStoreCategoryDialogCompleted();
	}
	
	private LinearLayout content;
	private ProgressBar progress;
	private ButtonPlus done;
	private ImageButton back;
	
	private StoreCategory selectedCategory;
	private List<StoreItem> storeItems;
	private GridView categoryItemList;
	private boolean isUpSell;
	private OnStoreCategoryDialogCompletedListener onStoreCategoryDialogCompletedListener;
	
	/**
	 * Prints the cart's order date-time for the request in UTC, so the value sent does not depend
	 * on the device's time zone.
	 */
	private DateTimeFormatter format = IceCalendarManager.getDateTimeFormat("EH:m:s").withZoneUTC();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// loadFragment reads selectedCategory, so callers must pass the "category" argument; a
		// missing "upsell" argument reads as false.
		if (getArguments() != null) {
			selectedCategory = getArguments().getParcelable("category");
			isUpSell = getArguments().getBoolean("upsell");
		}
	}
	
	@Override
	protected void setIceDescriptions() {
		// done is assigned in loadFragment, so this needs loadFragment to have run first.
		done.setText(IceDescriptions.get("stores", "upsellDoneLabel"));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, R.layout.store_category_items_dialog_fragment_layout);
		
		WindowManager.LayoutParams lp = this.getDialog().getWindow().getAttributes();
		// On tablets the size comes from the form_dialog_width and form_dialog_height integer
		// resources, read as dp and scaled by screen density; for example, a value of 600 at
		// density 2.0 gives 1200 pixels.
		if(Utility.isTabletDevice(this.getActivity())){
			int intendedWidthInPixels = this.getActivity().getResources().getInteger(R.integer.form_dialog_width);
			int intendedHeightInPixels = this.getActivity().getResources().getInteger(R.integer.form_dialog_height);
			lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedWidthInPixels, this.getActivity().getResources().getDisplayMetrics());
			lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedHeightInPixels, this.getActivity().getResources().getDisplayMetrics());
			lp.dimAmount = 0.80f;
		}else{
			int intendedWidthInPixels;
			int intendedHeightInPixels;
			
			// On phones the dialog takes the full screen size, and converting with COMPLEX_UNIT_PX
			// returns the pixel count unchanged.
			intendedWidthInPixels = this.getActivity().getResources().getDisplayMetrics().widthPixels;
			intendedHeightInPixels = this.getActivity().getResources().getDisplayMetrics().heightPixels;
			
			lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedWidthInPixels, this.getActivity().getResources().getDisplayMetrics());
			lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedHeightInPixels, this.getActivity().getResources().getDisplayMetrics());
			lp.dimAmount = 0.80f;
		}
		this.getDialog().getWindow().setAttributes(lp);
		// The 80% dimAmount takes effect only with this flag set, and a tap outside the dialog
		// does not close it.
		this.getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		this.getDialog().setCanceledOnTouchOutside(false);
		view.setLayoutParams(lp);
		
		
		return view;
	}
	
	public void setOnStoreCategoryDialogCompletedListener(OnStoreCategoryDialogCompletedListener l) {
		onStoreCategoryDialogCompletedListener = l;
	}

	@Override
	protected void loadFragment() {
		view.findViewById(R.id.storecategoryitemsdialog_main).setBackgroundDrawable(mTheme.colorServicesBgGradient(context));
		view.findViewById(R.id.storecategoryitemsdialog_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
		
		// On tablets the back button is themed and closes without notifying the listener; on
		// phones the done container gets the header gradient instead.
		if (Utility.isTabletDevice(this.getActivity()))
		{
			back = (ImageButton)view.findViewById(R.id.storecategoryitemsdialog_back);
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
			view.findViewById(R.id.storecategoryitemsdialog_donecontainer).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
		}

		done = (ButtonPlus)view.findViewById(R.id.storecategoryitemsdialog_done);
		done.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onStoreCategoryDialogCompletedListener != null) {
					onStoreCategoryDialogCompletedListener.onStoreCategoryDialogCompleted();
				}
				dismiss();
			}
		});
		
		categoryItemList = (GridView)view.findViewById(R.id.storecategoryitemsdialog_categoryitems);
		categoryItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				StoreItem selectedUpSell = (StoreItem) parent.getItemAtPosition(position);
				
			}
		});

		((TextViewPlus)view.findViewById(R.id.storecategoryitemsdialog_title)).setText(selectedCategory.title);
		
		content = (LinearLayout)view.findViewById(R.id.storecategoryitemsdialog_content);
		progress = (ProgressBar)view.findViewById(R.id.storecategoryitemsdialog_progress);
		
		// Fetches the category's items off the main thread; doInBackground stores the list in the
		// storeItems field, and onPostExecute reads it back on the main thread.
		AsyncTask<Object, Void, Object> getItems = new AsyncTask<Object, Void, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				// The request body holds the current language id, the category id and the cart's
				// order time, and is posted to the store type's items-by-category path on the
				// configured service URL.
				JSONBuilder params1 = new JSONBuilder();
				params1.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
				params1.addField("categoryId", selectedCategory.id);
				params1.addField("dateTime", format.print(StoreIceActivity.CART.orderDateTime));
				
				ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + StoreIceActivity.STORE_TYPE.getStoreItemsByCategoryUrl(), params1.toString());
				// Only a successful response replaces storeItems; otherwise the adapter below
				// receives whatever the field already held.
				if (response.success())
				{
					storeItems = StoreItem.parseJsonList(response.mResponse, StoreIceActivity.STORE_TYPE);
					// Every item is tagged with this category's id as both top and sub menu and
					// marked as upsell, whatever isUpSell is.
					for (StoreItem item : storeItems) {
						item.topMenuId = selectedCategory.id;
						item.subMenuId = selectedCategory.id;
						item.subMenuName = selectedCategory.name;
						item.upsell = true;
					}
				}
				
				return null;
			}
			
			@Override
            protected void onPostExecute(Object result)
            {
				// If the fragment was detached during loading, getActivity returns null and the
				// views are left untouched.
				if(getActivity()!=null){
					categoryItemList.setAdapter(new StoreItemsAdapter(getActivity(), storeItems,isUpSell));
					progress.setVisibility(View.GONE);
					content.setVisibility(View.VISIBLE);
				}
				
            }
		};
		// The thread-pool executor runs this alongside other AsyncTasks instead of queueing it
		// behind them on the default serial executor.
		getItems.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
