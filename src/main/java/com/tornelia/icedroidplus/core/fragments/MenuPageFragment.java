/*
 * Shows one page of menu items in a grid, built from the "menus", "systemFunction" and "columns"
 * arguments. Item taps are handled by MenuItemClickListener, which gets the hosting activity, the
 * systemFunction and this fragment's changeFragmentListener.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.MenuAdapter;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.utility.listeners.MenuItemClickListener;

import java.util.List;

public class MenuPageFragment extends BaseIceFragment {

	public final static String TAG = "MenuPageFragment";

	private GridView menugrid;
	private List<GenericMenu> menus;
	private int columns;
	private String systemFunction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			menus = getArguments().getParcelableArrayList("menus");
			systemFunction = getArguments().getString("systemFunction");
			// Bundle.getInt returns 0 when "columns" is absent.
			columns = getArguments().getInt("columns");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, R.layout.menu_fragment_layout);
		return view;
	}

    @Override
    public void loadFragment() {
        menugrid = (GridView) view.findViewById(R.id.menuGridView);
        menugrid.setNumColumns(columns);
        menugrid.setAdapter(new MenuAdapter(context, menus));
        menugrid.setOnItemClickListener(new MenuItemClickListener(getActivity(), systemFunction, changeFragmentListener));
    }

    /**
     * The page has no localized labels of its own, so there is nothing to set.
     */
    @Override
    protected void setIceDescriptions() {

    }
}
