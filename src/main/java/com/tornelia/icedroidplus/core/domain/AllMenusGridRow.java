/*
 * Renders one AllMenu section as a grid of menu tiles, reusing a recycled row view through a
 * Holder. The row at position 0 is taken as the main section that AllMenu.parseJsonList puts
 * first, and it gets the main-menu adapter and click listener. Other rows get the general menu
 * adapter and a listener tied to the section's system function, and all clicks go to the
 * change-fragment listener passed in.
 */
package com.tornelia.icedroidplus.core.domain;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.MainMenuAdapter;
import com.tornelia.icedroidplus.core.adapters.MenuAdapter;
import com.tornelia.icedroidplus.core.fragments.BaseIceFragment;
import com.tornelia.icedroidplus.core.global.domain.Row;
import com.tornelia.icedroidplus.core.utility.listeners.MainMenuItemClickListener;
import com.tornelia.icedroidplus.core.utility.listeners.MenuItemClickListener;

public class AllMenusGridRow extends Row<AllMenu> {

    private BaseIceFragment.ChangeFragmentListener changeFragmentListener;

    public AllMenusGridRow(Context context, LayoutInflater inflater, AllMenu item, BaseIceFragment.ChangeFragmentListener changeFragmentListener) {
        super(context, inflater, item);
        this.changeFragmentListener = changeFragmentListener;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Holder holder = null;

        if (view == null) {
            holder = new Holder();

            // The holder caches the GridView lookup, so later recycled views skip findViewById.
            view = mInflater.inflate(R.layout.all_menus_grid_layout, null);
            holder.grid = (GridView) view.findViewById(R.id.allmenus_grid);

            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        // Read on every bind, so a rotated screen gets 3 columns in portrait and 4 otherwise.
        int orientation = mContext.getResources().getConfiguration().orientation;
        holder.grid.setNumColumns(orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 4);

        if (position == 0) {
            // A new adapter and listener are set on each bind, because a recycled view may last
            // have shown a different section.
            holder.grid.setAdapter(new MainMenuAdapter(mContext, mItem.children));
            holder.grid.setOnItemClickListener(new MainMenuItemClickListener(mContext, changeFragmentListener));
        } else {
            holder.grid.setAdapter(new MenuAdapter(mContext, mItem.children));
            holder.grid.setOnItemClickListener(new MenuItemClickListener(mContext, mItem.systemFunction, changeFragmentListener));
        }

        return view;
    }

    private class Holder {
        GridView grid;
    }
}
