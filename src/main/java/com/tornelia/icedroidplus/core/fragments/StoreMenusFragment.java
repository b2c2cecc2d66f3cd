/*
 * Fetches a store's menus from a remote service and shows each one as its own section fragment.
 * loadFragment starts a background task that reuses the menus field if it already holds entries;
 * otherwise it posts a JSON request whose fields depend on StoreIceActivity.STORE_TYPE and caches
 * the parsed list in that field. Back on the UI thread, each menu gets its own container layout
 * and MenuSectionFragment, all added in one transaction, and then the progress bar is hidden. On
 * phones, the activity title is reset right after the task starts.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.adapters.MenuAdapter;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.StoreMenu;
import com.tornelia.icedroidplus.core.domain.StoreMenuTime;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.listeners.StoreMenuItemClickListener;

import java.util.List;

/**
 * A fragment for showing menus for selected store
 */
public class StoreMenusFragment extends BaseIceFragment
{
	public static final String TAG = "StoreMenusFragment";
	
	private LinearLayout sections;
	/**
	 * Cache of parsed menus, written by the background task; once it is non-empty, later loads
	 * skip the network request.
	 */
	private List<GenericMenu> menus;
	private ProgressBar progress;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(getArguments() != null)
		{
			
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return super.onCreateView(inflater, container, R.layout.store_menus_fragment_layout);
	}
	
	@Override
	public void loadFragment()
	{
		//Find the overall sections layout
		sections = (LinearLayout)view.findViewById(R.id.storemenus_sections);
		//Find the progress indicator
		progress = (ProgressBar)view.findViewById(R.id.storemenus_progress);
		//Load the list of store menus
		new AsyncTask<Object, Object, List<GenericMenu>>()
		{
			@Override
			protected List<GenericMenu> doInBackground(Object... params)
			{
				// A null or an empty cache both trigger a request, so an empty service result is
				// fetched again on every load.
				if(menus == null || menus.size() == 0)
				{
					JSONBuilder builder = new JSONBuilder();
					builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
					builder.addField("device", GlobalSettings.getInstance().deviceId);
					// Only laundry-valet and spa stores send the guest id, and custom stores also
					// send their store id.
					if(StoreIceActivity.STORE_TYPE.equals(StoreType.LAUNDRY_VALET) || StoreIceActivity.STORE_TYPE.equals(StoreType.SPA))
					{
						builder.addField("guestId", GuestUserInfo.getInstance().guestUserId);
					}
					if(StoreIceActivity.STORE_TYPE.equals(StoreType.CUSTOM))
					{
						builder.addField("storeId", StoreIceActivity.CUSTOM_STORE_MENU_ID);
					}
					ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + StoreIceActivity.STORE_TYPE.getStoreMenusUrl(), builder.toString());
					if(response.success())
					{
						menus = StoreMenu.parseJsonList(response.mResponse);
						return menus;
					}
					else
					{
						// The cache is left untouched, so onPostExecute keeps any existing
						// sections and only hides the progress bar.
						return null;
					}
				}
				return menus;
			}

			@Override
			protected void onPostExecute(List<GenericMenu> result)
			{
				// A null activity means the fragment is detached, so nothing is updated and the
				// progress bar stays as it is.
				if(getActivity() != null)
				{
					if(result != null && result.size() > 0)
					{
						// Clearing first keeps a reload from stacking duplicate sections.
						sections.removeAllViews();
						FragmentManager fragManager = getFragmentManager();
						FragmentTransaction trans = fragManager.beginTransaction();
						for(int x = 0; x < result.size(); x++)
						{
							LinearLayout ll = new LinearLayout(getActivity());
							// The id is the square of the one-based position, so x = 2 gives 9.
							// Squares are distinct, so each section fragment added below goes into
							// its own container.
							ll.setId((x + 1) * (x + 1));
							ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
							sections.addView(ll);
							boolean isEnabled = true;
							// A menu with no time windows stays enabled; otherwise the cart's
							// checkMenuTimesValid result decides. The cast throws
							// ClassCastException for any GenericMenu that is not a StoreMenu.
							if(((StoreMenu)result.get(x)).menuTimes != null && ((StoreMenu)result.get(x)).menuTimes.size() > 0)
							{
								isEnabled = StoreIceActivity.CART.checkMenuTimesValid(((StoreMenu)result.get(x)).menuTimes);
							}
							Bundle args = new Bundle();
							args.putString("header", result.get(x).name);
							args.putBoolean("enabled", isEnabled);
							// getMenuTimeRange returns null when the cart yields no menu time, so
							// the section then gets a null time range.
							args.putString("timeRange", getMenuTimeRange(StoreIceActivity.CART.getMenuTime(((StoreMenu)result.get(x)).menuTimes)));
							MenuSectionFragment f = new MenuSectionFragment();
							f.setArguments(args);
							f.setAdapter(new MenuAdapter(getActivity(), ((StoreMenu)result.get(x)).children));
							f.setOnItemClickListener(new StoreMenuItemClickListener(getActivity(), result.get(x).name, ((StoreMenu)result.get(x)).children, ((StoreMenu)result.get(x)).menuTimes, changeFragmentListener, isEnabled));
							trans.replace((x + 1) * (x + 1), f, null);
						}
						// One commit adds every section at once, and allowing state loss lets it
						// run even if the activity's state was saved while the request was
						// running.
						trans.commitAllowingStateLoss();
					}
					progress.setVisibility(View.GONE);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		//Reset the activity title bar on phones
 		if(!Utility.isTabletDevice(getActivity()))
		{
			((StoreIceActivity)getActivity()).popToBaseTitle();
		}
	}

	@Override
	protected void setIceDescriptions()
	{
		
	}
	
	private String getMenuTimeRange(StoreMenuTime menuTime)
	{
		
		if(menuTime != null)
		{
			// Formats start and end as 12-hour clock times joined by a dash, such as "9:00 AM -
			// 2:30 PM".
			return IceCalendarManager.printDateTimeForDisplay(menuTime.startTime,"h:mm a") + " - " + IceCalendarManager.printDateTimeForDisplay(menuTime.endTime,"h:mm a");
		}

			
		return null;
	}

}
