/*
 * Flattens the menu groups into one list of rows, a title row before each titled group's grid row,
 * and hands each getView call to the row at that position, so the Row objects do all inflating and
 * binding. The list itself takes no taps.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.AllMenu;
import com.tornelia.icedroidplus.core.domain.AllMenusGridRow;
import com.tornelia.icedroidplus.core.fragments.BaseIceFragment;
import com.tornelia.icedroidplus.core.global.domain.Row;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * All menu groups, each as a grid of menu cards below its title. The main menu comes first and
 * has no title, so its grid stays at position 0, where AllMenusGridRow expects it.
 */
public class AllMenusAdapter extends BaseIceAdapter
{
	public static final String TAG = "AllMenusAdapter";

	/**
	 * Rows in display order, filled once in the constructor and never changed, so positions stay
	 * fixed; for example menus with headers [none, "Bar"] give [grid, header "Bar", grid].
	 */
	private List<Row> data = new ArrayList<Row>();

	public AllMenusAdapter(Context context, List<AllMenu> menus, BaseIceFragment.ChangeFragmentListener changeFragmentListener)
	{
		this.context = context;
		LayoutInflater inflater = LayoutInflater.from(context);

		for(AllMenu menu : menus) {
			// A group with a null or empty header gets no title row, only its grid.
			if(!Utility.isStringNullOrEmpty(menu.header)) {
				data.add(new HeaderRow(context, inflater, menu.header));
			}
			data.add(new AllMenusGridRow(context, inflater, menu, changeFragmentListener));
		}
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2; //Header & Grid
	}

	@Override
	public int getItemViewType(int position)
	{
		// Type 0 for title rows and 1 for grids, within getViewTypeCount's 2, so the list only
		// recycles a title view into a title row and a grid view into a grid row.
		return data.get(position) instanceof HeaderRow ? 0 : 1;
	}

	@Override public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return data.get(position).getView(position, convertView, parent);
	}

	/**
	 * The title above a menu group's grid.
	 */
	private static class HeaderRow extends Row<String> {

		public HeaderRow(Context context, LayoutInflater inflater, String header) {
			super(context, inflater, header);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = mInflater.inflate(R.layout.all_menus_header_item, null);
			}

			((TextViewPlus) view.findViewById(R.id.allmenusheaderitem_title)).setText(mItem);

			return view;
		}
	}
}
