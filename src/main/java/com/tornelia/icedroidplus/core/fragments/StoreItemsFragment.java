package com.tornelia.icedroidplus.core.fragments;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextSwitcher;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.adapters.StoreItemsAdapter;
import com.tornelia.icedroidplus.core.adapters.StoreSubmenuPagerAdapter;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.domain.StoreMenu;
import com.tornelia.icedroidplus.core.enums.StoreType;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.ActivityAccess;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment for showing a list of store items from a selected category
 */
public class StoreItemsFragment extends BaseIceFragment
{
	public static final String TAG = "StoreItemsFragment";

	private ViewPager submenus;
	private GridView itemsList;
	private LinearLayout pageIndicatorLayout, menuArea;
	private List<GenericMenu> menus;
	private List<ImageView> pageIndicators;
	private List<StoreItem> items;
	private StoreSubmenuPagerAdapter pagerAdapter;
	private GenericMenu selectedMenu;
	private ProgressBar progress;
	private ScrollView content;
	private TextSwitcher submenuTitle;
	private int gridSize;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(getArguments() != null)
		{
			selectedMenu = getArguments().getParcelable("selectedMenu");
			menus = getArguments().getParcelableArrayList("menus");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return super.onCreateView(inflater, container, R.layout.store_items_fragment_layout);
	}
	
	/*
	 * Reload the layout on an orientation change.
	 * (non-Javadoc)
	 * @see com.tornelia.icedroidplus.core.fragments.BaseIceFragment#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		((ViewGroup)getView()).removeAllViewsInLayout();
		// Inflating into the fragment's own root after clearing it rebuilds the layout for the new
		// orientation without recreating the fragment. The view fields are then found again by
		// loadFragment.
		view = LayoutInflater.from(context).inflate(R.layout.store_items_fragment_layout, (ViewGroup)getView());
		loadFragment();
	}
	
	@Override
	public void loadFragment()
	{
		view.setBackgroundDrawable(mTheme.colorServicesBgGradient(context));
		//Determine how many submenu options to diplay on each page
		gridSize = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : (Utility.isTabletDevice(context) ? 3 : 2);
		//Find the items list
		itemsList = (GridView)view.findViewById(R.id.storeitemsfragment_items);
		itemsList.setNumColumns(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1);
		//Find the menu area
		menuArea = (LinearLayout)view.findViewById(R.id.storeitemsfragment_menuarea);
		//Find the progress indicator
		progress = (ProgressBar)view.findViewById(R.id.storeitemsfragment_progress);
		//Find the content region
		content = (ScrollView)view.findViewById(R.id.storeitemsfragment_content);
		//If we have a selected menu, load the submenus, if not, we'll just load the items using a null menu
		if(selectedMenu != null)
		{
			//Find the page indicators region
			pageIndicatorLayout = (LinearLayout)view.findViewById(R.id.storeitemsfragment_pageindicators);
			//Initialize the pager adapter to provide the datasource for the submenu view pager
			pagerAdapter = new StoreSubmenuPagerAdapter(getActivity().getFragmentManager(), menus, selectedMenu, gridSize, submenuItemClickListener);
			//Initialize the submenu view pager
			submenus = (ViewPager)view.findViewById(R.id.storeitemsfragment_submenus);
			// Keeps up to 5 pages on each side alive, so the submenu pages are not rebuilt while
			// swiping.
			submenus.setOffscreenPageLimit(5);
			submenus.setAdapter(pagerAdapter);
			// Opens on the page that holds the selected menu. With gridSize 4 and the selected
			// menu at index 9, this is page 9 / 4 = 2. If the selected menu is not in the list,
			// indexOf gives -1, and -1 / gridSize truncates to page 0.
			submenus.setCurrentItem(menus.indexOf(selectedMenu) / gridSize);
			//Initialize the page indicator dots
			initializePaging();
			//Add some fades to the text switcher
			Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
			fadeIn.setDuration(250);
			// The start offset makes the new title fade in only after the old one has faded out,
			// since both take 250 ms.
			fadeIn.setStartOffset(250);
			Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
	        fadeOut.setDuration(250);
			//Load the submenu title bar
			submenuTitle = (TextSwitcher)view.findViewById(R.id.storeitemsfragment_submenutitle);
			submenuTitle.setBackgroundDrawable(mTheme.colorActiveBgGradient(context));
 			submenuTitle.setText(selectedMenu.name);
 			submenuTitle.setInAnimation(fadeIn);
 			submenuTitle.setOutAnimation(fadeOut);
		}
		else
		{
			//Hide the menu part of the menu + content + menu section
			menuArea.setVisibility(View.GONE);
			//Load the content, given a null selecteMenu
			loadDiningMenuItems(null);
		}
	}

	@Override
	protected void setIceDescriptions()
	{
		
	}
	
	/**
	 * Load dining menu items according to the selected menu
	 * 
	 * @param selectedMenu the menu with items to load
	 */
	private void loadDiningMenuItems(final GenericMenu selectedMenu)
	{
		new AsyncTask<Object, Object, Object>()
		{
			/*
			 * Show the progress bar so that the user knows you're working
			 * (non-Javadoc)
			 * @see android.os.AsyncTask#onPreExecute()
			 */
			@Override
			protected void onPreExecute()
			{
				content.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
			}

			@Override
			protected Object doInBackground(Object... params)
			{
				//Create a new JSON builder for this post
				JSONBuilder builder = new JSONBuilder();
				//Add in the language information
				builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
				//If the selected menu isn't null, then we add in the menu Id to the call
				if(selectedMenu != null)
				{
					// Custom stores send the fixed store menu id together with the chosen submenu
					// id. Other store types send only the menu id. With a null menu, no menu field
					// is added at all.
					if(StoreIceActivity.STORE_TYPE.equals(StoreType.CUSTOM))
					{
						builder.addField("mainMenuId", StoreIceActivity.CUSTOM_STORE_MENU_ID);
						builder.addField("subMenuId", selectedMenu.id);
					}
					else
					{
						builder.addField("menuId", selectedMenu.id);
					}
				}
				//Make the call to the appropriate service
				ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + StoreIceActivity.STORE_TYPE.getStoreItemsUrl(), builder.toString());
				List<StoreItem> loaded = null;
				//If the call is successful, create the store item collection
				if(response.success())
				{	
					// The parsed list is handed to onPostExecute, which stores it in the items
					// field. When a request fails, the earlier list is kept and shown
					// again.
					loaded = StoreItem.parseJsonList(response.mResponse, StoreIceActivity.STORE_TYPE);
					//If a menu was selected, that menu is the parent menu for all items
					if(selectedMenu != null)
					{
						for (StoreItem i : loaded)
						{
							// This reads the menu passed in, which a later click cannot change, and
							// casts it to StoreMenu. A menu that is not a StoreMenu throws
							// ClassCastException.
							i.topMenuId = ((StoreMenu)selectedMenu).parentId;
							i.topMenuName = ((StoreMenu)selectedMenu).parentName;
							i.subMenuId = selectedMenu.id;
							i.subMenuName = selectedMenu.name;
							// An item keeps its own availability unless the menu defines times.
							if(((StoreMenu)selectedMenu).menuTimes != null)
							{
								i.itemAvailability = ((StoreMenu)selectedMenu).menuTimes;
							}
						}
					}
				}
				return loaded;
			}

			/*
			 * After all the information is loaded, populate the list view
			 * (non-Javadoc)
			 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
			 */
			@Override
			protected void onPostExecute(Object result)
			{
				//If the context is null, then this fragment has been destroyed and shouldn't be updated
				if(context != null && selectedMenu == StoreItemsFragment.this.selectedMenu)
				{
					if(result != null)
						items = (List<StoreItem>)result;
					if(items != null)
						itemsList.setAdapter(new StoreItemsAdapter(context, items, false));
					progress.setVisibility(View.GONE);
					content.setVisibility(View.VISIBLE);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * On a click of any submenu item, we want to reload the item list with the correct items
	 */
	private AdapterView.OnItemClickListener submenuItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The selection is recorded in the field before loading. loadDiningMenuItems reads the
			// field as well as its parameter.
			selectedMenu = (GenericMenu)parent.getItemAtPosition(position);
			submenuTitle.setText(selectedMenu.name);
			pagerAdapter.setCurrentSelection(selectedMenu);
			// Returns to the top so the new item list starts from its first row.
			content.fullScroll(ScrollView.FOCUS_UP);
			ActivityAccess.recordActivity(GlobalSettings.getInstance().icsUrl, selectedMenu.title, selectedMenu.id, GuestUserInfo.getInstance().guestUserId);
			loadDiningMenuItems(selectedMenu);
		}
	};
	
	/**
	 * Initialize the dots at the bottom of the screen
	 */
	private void initializePaging()
	{
		//Determine how many pages we need
		int numberOfPages = menus.size() / gridSize;
		//Decide whether or not we need an extra last page
		int extras = menus.size() % gridSize;
		//Default the active indicator to the page holding the selected menu
		int activated = menus.indexOf(selectedMenu) / gridSize;
		//If we already have indicators from an earlier go, then we need to know which one was active
		if(pageIndicators != null)
		{
			for(int x = 0; x < pageIndicators.size(); x++)
			{
				if(pageIndicators.get(x).isActivated())
				{
					activated = x;
					break;
				}
			}
		}
		//Initialize the indicator set
		pageIndicators = new ArrayList<ImageView>();
		//Create one indicator per page
		for(int x = 0; x < numberOfPages; x++)
		{
			ImageView temp = new ImageView(context);
			temp.setPadding(10, 10, 10, 10);
			temp.setImageDrawable(mTheme.pageIndicatorSelector(context));
			pageIndicatorLayout.addView(temp);
			pageIndicators.add(temp);
		}
		//If we have leftovers, create an extra indicator
		if(extras != 0)
		{
			ImageView temp = new ImageView(context);
			temp.setPadding(10, 10, 10, 10);
			temp.setImageDrawable(mTheme.pageIndicatorSelector(context));
			pageIndicatorLayout.addView(temp);
			pageIndicators.add(temp);
		}
		//Set the active indicator according to what we determined before
		pageIndicators.get(Math.min(activated, pageIndicators.size() - 1)).setActivated(true);
		//If we have only one page, then we don't show indicators
		if(pageIndicators.size() <= 1)
		{
			// A single dot gives no navigation value, so the row of dots is hidden.
			pageIndicatorLayout.setVisibility(View.GONE);
		}
		//Add a listener to the pager, to handle switching the dots as the pager changes
		submenus.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int state) { }

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

			@Override
			public void onPageSelected(int position)
			{
				//Loop through all the indicators
				for(int x = 0; x < pageIndicators.size(); x++)
				{
					//If the index of the indicator is the same as the page we're loading, set it to active
					if(x == position)
					{
						pageIndicators.get(x).setActivated(true);
					}
					else //If it isn't, set it to inactive
					{
						pageIndicators.get(x).setActivated(false);
					}
				}
			}
		});
	}
}
