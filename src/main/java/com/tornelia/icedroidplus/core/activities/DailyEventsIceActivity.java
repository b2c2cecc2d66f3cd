/*
 * Switches one container between a daily events view and a floor plans view using two toggles. The
 * daily events view is shown first and receives the "title" and "cardImage" extras. Both fragment
 * instances are created once in getViews and reused on every switch, so setListeners and
 * setIceDescriptions rely on getViews having run first. Before each switch, the newly checked
 * toggle pops the other view's named back-stack entry, so detail or filter screens from the view
 * being left do not stay stacked.
 */
package com.tornelia.icedroidplus.core.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.CompoundButton;

import butterknife.ButterKnife;

import com.tornelia.android.widget.RadioButtonPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.fragments.DailyEventsFragment;
import com.tornelia.icedroidplus.core.fragments.FloorPlansFragment;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

public class DailyEventsIceActivity extends BaseIceActivity {

    public static final String TAG = "DailyEventsIceActivity";

    private RadioButtonPlus eventsToggle;
    private RadioButtonPlus floorPlansToggle;

    /**
     * Built once in getViews and swapped in and out of the same container, so each view keeps its
     * instance across switches.
     */
    DailyEventsFragment dailyEventsFragment;
    FloorPlansFragment floorPlansFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, R.layout.daily_events_activity_layout);

    }

    @Override
    protected void getViews() {

        Bundle bundle = new Bundle();
        bundle.putString("title", getIntent().getStringExtra("title"));
        bundle.putString("cardImage", getIntent().getStringExtra("cardImage"));

        dailyEventsFragment = new DailyEventsFragment();

        dailyEventsFragment.setArguments(bundle);

        floorPlansFragment = new FloorPlansFragment();

        // start showing daily events view
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Daily events is the starting view, matching eventsToggle being checked below.
        ft.replace(R.id.dailyeventsactivity_fragment, dailyEventsFragment);
        ft.commit();

        eventsToggle = (RadioButtonPlus) ButterKnife.findById(DailyEventsIceActivity.this, R.id.dailyeventsactivity_eventstoggle);
        eventsToggle.setTextColor(mTheme.buttonTextCheckedSelectorToActive(context));
        eventsToggle.setChecked(true);

        floorPlansToggle = (RadioButtonPlus) ButterKnife.findById(DailyEventsIceActivity.this, R.id.dailyeventsactivity_floorplanstoggle);
        floorPlansToggle.setTextColor(mTheme.buttonTextCheckedSelectorToActive(context));

    }

    @Override
    protected void setListeners() {

        eventsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // onCheckedChanged also fires for the toggle being unchecked; only the newly
                // checked one acts, so each tap causes one switch.
                if (isChecked) {

                    // POP_BACK_STACK_INCLUSIVE removes the "FloorPlansDetailFragment" entry and
                    // everything above it; if that entry is absent, nothing is popped.
                    getFragmentManager().popBackStackImmediate("FloorPlansDetailFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.dailyeventsactivity_fragment, dailyEventsFragment);
                    ft.commit();
                }
            }
        });

        floorPlansToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    // Same as above for the "DailyEventsFilterFragment" entry left by the daily
                    // events view.
                    getFragmentManager().popBackStackImmediate("DailyEventsFilterFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.dailyeventsactivity_fragment, floorPlansFragment);
                    ft.commit();
                }
            }
        });

    }

    @Override
    protected void setIceDescriptions() {
        // Both labels come from the "dailyevents" section of IceDescriptions.
        eventsToggle.setText(IceDescriptions.get("dailyevents", "eventsLabel"));
        floorPlansToggle.setText(IceDescriptions.get("dailyevents", "floorPlansLabel"));

    }

}
