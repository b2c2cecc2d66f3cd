/*
 * Splits a flat menu list into pages of gridSize entries for a ViewPager, and builds one
 * StoreSubmenuFragment per page that gets its slice of menus, the current selection and the column
 * count as arguments. Each page's fragment is created once and kept in registeredFragments.
 * setCurrentSelection uses that map to clear the old selection on the page that shows it.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.widget.AdapterView;

import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.fragments.StoreSubmenuFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreSubmenuPagerAdapter extends FragmentStatePagerAdapter {
	public static final String TAG = "PagerAdapter";

	private List<GenericMenu> menus;
	private GenericMenu currentSelection;
	private int gridSize;
	private AdapterView.OnItemClickListener itemClickListener;
	/**
	 * The map key is the page position. Entries are never removed, so getItem returns the same
	 * fragment for a page from then on.
	 */
	private Map<Integer, StoreSubmenuFragment> registeredFragments = new HashMap<Integer, StoreSubmenuFragment>();

	public StoreSubmenuPagerAdapter(FragmentManager fm, List<GenericMenu> menus, GenericMenu currentSelection, int gridSize, AdapterView.OnItemClickListener ItemClickListener) {
		super(fm);
		this.menus = menus;
		this.currentSelection = currentSelection;
		this.gridSize = gridSize;
		this.itemClickListener = ItemClickListener;
	}

	@Override
	public Fragment getItem(int position) {
		StoreSubmenuFragment fragment;

		if (registeredFragments.get(position) != null) {
			fragment = registeredFragments.get(position);
		} else {
			// Example: with 10 menus and gridSize 4, page 2 spans indices 8 to 12, and the end is
			// clamped to 10, so the page holds 2 menus.
			int startIndex = position * gridSize;
			int endIndex = (position * gridSize) + gridSize;

			if (endIndex >= menus.size()) {
				endIndex = menus.size();
			}

			ArrayList<GenericMenu> data = new ArrayList<GenericMenu>();
			data.addAll(menus.subList(startIndex, endIndex));

			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("menus", data);
			bundle.putParcelable("currentSelection", currentSelection);
			bundle.putInt("columns", gridSize);

			fragment = new StoreSubmenuFragment();
			fragment.setItemClickListener(itemClickListener);
			fragment.setArguments(bundle);

			// The cached fragment also lets getRegisteredFragment and setCurrentSelection reach a
			// page after the pager has built it.
			registeredFragments.put(position, fragment);
		}

		return fragment;
	}

	@Override
	public int getCount() {
		int pages = 0;

		// This is a ceiling division: 10 menus with gridSize 4 give 2 full pages plus 1 for the
		// remainder, so 3 pages. gridSize must be above zero.
		pages = menus.size() / gridSize;

		if ((menus.size() % gridSize) > 0) {
			pages++;
		}

		return pages;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager treat every page as gone on notifyDataSetChanged and ask
		// getItem again, which returns the cached fragment.
		return POSITION_NONE;
	}

	public void setCurrentSelection(GenericMenu selection) {
		// The page is worked out from the previous selection, not the new one. indexOf returns -1
		// when that selection is absent, and -1 / gridSize truncates to page 0 when gridSize is
		// above 1. That page's fragment must already be registered.
		int selectionPosition = menus.indexOf(currentSelection);
		int fragmentPosition = selectionPosition / gridSize;

		registeredFragments.get(fragmentPosition).clearSelection(selection);
		currentSelection = selection;
	}

	public StoreSubmenuFragment getRegisteredFragment(int position) {
		return registeredFragments.get(position);
	}
}
