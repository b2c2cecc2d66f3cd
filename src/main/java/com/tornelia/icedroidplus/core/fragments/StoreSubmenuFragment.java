/*
 * Shows a single-choice grid of GenericMenu entries, with the menus, the preselected entry and the
 * column count taken from the "menus", "currentSelection" and "columns" arguments. The click
 * listener supplied through setItemClickListener is attached once in loadFragment, so it has to be
 * set before that runs. clearSelection lets a caller uncheck this grid when a selection is made
 * from another menu.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.MenuAdapter;
import com.tornelia.icedroidplus.core.domain.GenericMenu;

import java.util.List;

public class StoreSubmenuFragment extends BaseIceFragment
{
	public static final String TAG = "MenuPageFragment";
	private GenericMenu currentSelection;
	private List<GenericMenu> menus;
	private AdapterView.OnItemClickListener listener;
	private GridView menugrid;
	private int columns;
	
	//set the click event listener for the menu items
	public void setItemClickListener(AdapterView.OnItemClickListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Works only after loadFragment has assigned menugrid. Position -1 matches no cell, so in
	 * single-choice mode this leaves no cell checked.
	 */
	public void clearSelection(GenericMenu fromMenu)
	{
		//always clear if not in list of menus
		if(!menus.contains(fromMenu))
			menugrid.setItemChecked(-1, true);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // Without arguments, menus and currentSelection stay null and columns stays 0.
        if (getArguments() != null)
        {
        	menus = getArguments().getParcelableArrayList("menus");
        	currentSelection = getArguments().getParcelable("currentSelection");
        	columns = getArguments().getInt("columns");
        }
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		//Inflate the-fragment layout we created
		super.onCreateView(inflater, container, R.layout.menu_fragment_layout);

		return view;
	}
	
	@Override
	public void loadFragment()
	{
		//set up the grid
		menugrid = (GridView) view.findViewById(R.id.menuGridView);
		menugrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
		menugrid.setNumColumns(columns);
		menugrid.setAdapter(new MenuAdapter(context, menus));
		menugrid.setOnItemClickListener(listener);
		
		//if we have a currently selected item, set it
		if(menus.contains(currentSelection))
		{
			// performItemClick checks the cell and calls the caller's listener too, so
			// preselecting an entry behaves like a user tap. The view argument is null and the id
			// is 0.
			menugrid.performItemClick(null, menus.indexOf(currentSelection), 0);
		}
	}
	
	@Override
	public void setIceDescriptions()
	{		
	}
}
