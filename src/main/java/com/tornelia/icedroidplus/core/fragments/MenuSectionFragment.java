/*
 * Shows one titled section of a store menu as a grid whose column count follows device type and
 * orientation. Header text, time range and an enabled flag come from the fragment arguments in
 * onCreate, and loadFragment applies them once the base class has inflated the layout. A disabled
 * section is drawn at half opacity. A listener registered on the shared static cart re-enables the
 * section once the cart becomes empty. The listener is removed again in onDestroyView.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceStoreCartManager;

public class MenuSectionFragment extends BaseIceFragment {
    private LinearLayout headerContainer;

    private TextViewPlus headerView;

    private TextViewPlus timeRangeView;

    private GridView menusGrid;

    private String header;

    private String timeRange;

    private BaseAdapter adapter;

    private AdapterView.OnItemClickListener listener;

    /**
     * Stays true only when no arguments are given. With arguments present but no "enabled" key,
     * Bundle.getBoolean returns false and the section starts disabled.
     */
    private boolean isEnabled = true;

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOnItemClickListener(
            AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            header = getArguments().getString("header");
            timeRange = getArguments().getString("timeRange");
            isEnabled = getArguments().getBoolean("enabled");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base call inflates the section layout. The returned view field is what loadFragment
        // later searches.
        super.onCreateView(inflater, container, R.layout.menu_section_fragment_layout);
        return view;
    }

    @Override
    protected void loadFragment() {
        this.headerContainer = (LinearLayout) this.view.findViewById(
                R.id.menusection_headercontainer);

        // Only the header container is hidden for a null or empty header. The time range below has
        // its own test.
        if (this.header == null || this.header.isEmpty()) {
            this.headerContainer.setVisibility(View.GONE);
        }

        this.headerView = (TextViewPlus) this.view.findViewById(
                R.id.menusection_header);
        this.headerView.setText(this.header);

        this.timeRangeView = (TextViewPlus) this.view.findViewById(
                R.id.menusection_timerange);
        // Only null hides the time range, so an empty string keeps an empty, visible view.
        this.timeRangeView.setVisibility(this.timeRange != null ? View.VISIBLE : View.GONE);
        this.timeRangeView.setText(this.timeRange);

        this.menusGrid = (GridView) this.view.findViewById(R.id.menusection_menus);
        // Landscape keeps 4 columns. Portrait gives 3 on a tablet and 2 on a phone, so a phone
        // turned upright goes from 4 to 2.
        int columns = 4;

        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            columns = Utility.isTabletDevice(this.context) ? 3 : 2;
        }

        this.menusGrid.setNumColumns(columns);
        this.menusGrid.setAdapter(this.adapter);
        this.menusGrid.setOnItemClickListener(this.listener);

        if (!this.isEnabled) {
            this.menusGrid.setAlpha(0.5f);
            this.timeRangeView.setBackgroundColor(this.mTheme.getStyleColor(this.context, R.attr.base_bg));
        }

        // Registered once per view. The matching removal in onDestroyView stops the static cart
        // from holding a destroyed view.
        if (StoreIceActivity.CART != null) {
            StoreIceActivity.CART.addOnItemsChangedListeners(this.cartListener);
        }

        this.timeRangeView.setBackgroundDrawable(this.mTheme.colorActiveBgGradient(this.context));
    }

    @Override
    protected void setIceDescriptions() { }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Added with each view in loadFragment, so the static cart drops it with the view.
        if (StoreIceActivity.CART != null) {
            StoreIceActivity.CART.removeOnItemsChangedListeners(this.cartListener);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Skipped until loadFragment has found the grid and an adapter has been set. Setting the
        // adapter again makes the grid rebuild its items for the new column count.
        if (this.menusGrid != null && this.adapter != null) {
            int columns = 4;

            if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                columns = Utility.isTabletDevice(this.context) ? 3 : 2;
            }

            this.menusGrid.setNumColumns(columns);
            this.menusGrid.setAdapter(this.adapter);
        }
    }

    /**
     * Created once with the fragment, so the same instance is added and removed across view
     * re-creations.
     */
    private IceStoreCartManager.OnItemsChangedListener cartListener = new IceStoreCartManager.OnItemsChangedListener() {
        @Override
        public void onItemsChanged(StoreItem storeItem, boolean isZero, boolean addedItem) {
            // Acts only when the last item leaves the cart while the section is still disabled,
            // and then restores full opacity once. Tablets recolour the time range, phones the
            // header container.
            if (StoreIceActivity.CART.getItemCount() == 0 && !isEnabled) {
                menusGrid.setAlpha(1.0f);
                isEnabled = true;

                if (Utility.isTabletDevice(getActivity())) {
                    timeRangeView.setBackgroundDrawable(
                            mTheme.colorActiveBgGradient(context));
                } else {
                    headerContainer.setBackgroundDrawable(
                            mTheme.colorActiveBgGradient(context));
                }
            }
        }
    };
}
