/*
 * Shows the session's menus as a horizontal RecyclerView on tablets or as an expanded grid on
 * phones, filled when Session reports updated menus. loadFragment wires the controls, registers a
 * session listener and then asks Session to update. The onMenusUpdated callback copies Session's
 * menu list on the UI thread, and processMenus either builds the adapter or shows the no-data
 * label, notifying dataLoadedListener either way. The menusLoaded flag limits this to the first
 * successful menu update and is reset in onPause, and onDestroy unregisters the listener.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.tornelia.android.widget.ActiveButtonPlus;
import com.tornelia.android.widget.ExpandedGridView;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.MainMenuAdapter;
import com.tornelia.icedroidplus.core.adapters.RecyclerMainMenuAdapter;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.Session;
import com.tornelia.icedroidplus.core.utility.listeners.MainMenuItemClickListener;
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionUpdatedListener;

import java.util.List;

/**
 * Class to display MainMenu information
 * 
 */
public class MainMenuFragment extends BaseIceFragment {

	private ProgressBar progress;
	private TextViewPlus noDataLabel;
	private List<GenericMenu> mMenus;
	private RecyclerMainMenuAdapter adapter;
	private ExpandedGridView menuList;
	private RecyclerView menuRecyclerView;
	private ActiveButtonPlus viewAllButton;
	/**
	 * False until the first successful menu update is processed; reset in onPause so a later
	 * update rebuilds the list.
	 */
	private boolean menusLoaded = false;
	public final static String TAG = "MainMenuFragment";

	@Override
	public String getIdentifierTag() {
		return MainMenuFragment.TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, R.layout.menus_fragment_layout);

		return view;
	}

	@Override
	public void onPause() {
		// Cleared before the base pause so the next successful menu update after resuming reloads
		// the menus.
		menusLoaded = false;
		super.onPause();
	}

	@Override
	public void loadFragment() {
		/*
		 * Wire up the controls
		 */
		progress = (ProgressBar) view.findViewById(R.id.menusProgressIndicator);
		noDataLabel = (TextViewPlus) view.findViewById(R.id.menusNoData);

		// getResources throws IllegalStateException when the fragment is not attached to an
		// activity. loadFragment then stops before the layout-specific controls and the session
		// listener are set up.
		try {
			resources = getResources();
		}
		catch (IllegalStateException e) {
			IceLogger.e(MainMenuFragment.TAG, "Activity is null");
			return;
		}
		// Tablets use the RecyclerView and the view-all button; phones use the grid.
		// setIceDescriptions and processMenus make the same check before touching viewAllButton,
		// which is only found on tablets.
		if (Utility.isTabletDevice(getActivity())) {
			menuRecyclerView = (RecyclerView) view.findViewById(R.id.menusRecylerView);
			menuRecyclerView.setHasFixedSize(true);

			RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context,
					LinearLayoutManager.HORIZONTAL, false);
			menuRecyclerView.setLayoutManager(layoutManager);

			viewAllButton = (ActiveButtonPlus) view.findViewById(R.id.menusViewAllButton);
			viewAllButton
					.setCompoundDrawablesWithIntrinsicBounds(mTheme.iconViewAll(context), null, null, null);
			// The new fragment's listener forwards to this fragment's changeFragmentListener and
			// rechecks it for null, since the forwarded call happens later.
			viewAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (changeFragmentListener != null) {
						// Create and show the all menus fragment
						AllMenusFragment mAllMenusFragment = new AllMenusFragment();
						mAllMenusFragment.setChangeFragmentListener(new ChangeFragmentListener() {
							@Override
							public void changeFragment(BaseIceFragment fragment, String titleText,
									String image, float size) {
								if (changeFragmentListener != null)
									changeFragmentListener
											.changeFragment(fragment, titleText, image, size);

							}

						});
						changeFragmentListener.changeFragment(mAllMenusFragment,
								IceDescriptions.get("home", "viewAllLabel"), null, 1f);
					}

				}
			});

		}
		else {

			menuList = (ExpandedGridView) view.findViewById(R.id.menusList);

			menuList.setOnItemClickListener(new MainMenuItemClickListener(getActivity(),
					phoneFragmentStackListener));

			// On phones the progress bar is hidden right away; on tablets it stays until menus are
			// processed.
			progress.setVisibility(View.GONE);
		}

		// The listener is registered before requesting the update so the callbacks from that
		// update reach it.
		Session.addOnSessionUpdatedListener(mOnSessionUpdatedListener);
		Session.update(context, GlobalSettings.getInstance().isInRoomDevice, TAG);
	}

	private OnSessionUpdatedListener mOnSessionUpdatedListener = new OnSessionUpdatedListener() {

		@Override
		public void onSessionUpdated(boolean success) {
		}

		@Override
		public void onMessagesUpdated(boolean success, int unreadMessagesCount) {
		}

		@Override
		public void onMenusUpdated(boolean success) {
			// A failed update does nothing, so on tablets the progress bar keeps showing until a
			// later successful update.
			if (success) {
				// The menu list and views are handled inside safeRunOnUiThread, not directly in
				// the callback.
				safeRunOnUiThread(new Runnable() {
					@Override
					public void run() {
						/*
						 * Update the menus with session data
						 */
						if (!menusLoaded) {
							// The flag is set first, so repeated successful updates before the
							// next pause leave the menus already shown untouched.
							menusLoaded = true;
							mMenus = Session.getInstance().mMenus;
							processMenus();
						}
					}
				});
			}
		}

		@Override
		public void onUserUpdated(boolean success) {
		}

		@Override
		public void onGuestUserUnavailable() {
		}
	};

	@Override
	protected void setIceDescriptions() {
		noDataLabel.setText(IceDescriptions.get("home", "noDataText"));
		if (Utility.isTabletDevice(getActivity())) {
			viewAllButton.setText(IceDescriptions.get("home", "viewAllLabel"));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// On tablets a configuration change rebuilds the adapter from the stored menus.
		// initializePaging does nothing if no menus have arrived yet.
		if (Utility.isTabletDevice(getActivity())) {
			initializePaging();
		}
	}

	private void initializePaging() {
		// mMenus stays null until onMenusUpdated has copied Session's list. A new adapter is
		// created on every call.
		if (mMenus != null) {

			if (Utility.isTabletDevice(context)) {
				adapter = new RecyclerMainMenuAdapter(context, mMenus, changeFragmentListener);
				menuRecyclerView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				progress.setVisibility(View.GONE);
				menuRecyclerView.setVisibility(View.VISIBLE);
			}
			else {
				menuList.setAdapter(new MainMenuAdapter(getActivity(), mMenus));
				progress.setVisibility(View.GONE);
				menuList.setVisibility(View.VISIBLE);
			}

			// Redraw the view
			view.invalidate();
		}
	}

	/**
	 * Shows the loaded menus, or the no data label when there are none
	 */
	private void processMenus() {
		// A null or empty list counts as no data. The progress bar is hidden, the view-all button
		// too on tablets, and the no-data label is shown.
		if (mMenus != null && mMenus.size() > 0) {
			initializePaging();

			/*
			 * Menu processing complete, notify the caller
			 */
			if (dataLoadedListener != null)
				dataLoadedListener.onDataLoaded();
		}
		else {
			/*
			 * Menu processing complete, notify the caller
			 */
			if (dataLoadedListener != null)
				dataLoadedListener.onDataLoaded();

			progress.setVisibility(View.GONE);
			if (Utility.isTabletDevice(getActivity())) {
				viewAllButton.setVisibility(View.GONE);
			}
			noDataLabel.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Without this, Session would keep the listener and call back into the destroyed fragment.
		Session.removeOnSessionUpdatedListener(mOnSessionUpdatedListener);
	}

}
