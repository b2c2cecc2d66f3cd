/*
 * Shows FloorPlansFragment on its own screen under a themed header with a close button and a
 * localized title. getViews wires the close button and adds the fragment, which leaves
 * setListeners with nothing to do.
 */
package com.tornelia.icedroidplus.core.activities;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.fragments.FloorPlansFragment;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

public class FloorPlansIceActivity extends BaseIceActivity {

    public static final String TAG = "FloorPlansIceActivity";

    private ImageButton close;

    private TextViewPlus title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, R.layout.floor_plans_activity_layout);

    }

    @Override
    protected void getViews() {

        findViewById(R.id.floorplansactivity_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));

        close = (ImageButton) findViewById(R.id.floorplansactivity_close);
        close.setImageDrawable(mTheme.closePressedSelector(context));
        // The close listener is attached here, so setListeners stays empty.
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });

        title = (TextViewPlus) findViewById(R.id.floorplansactivity_title);

        FloorPlansFragment floorPlansFragment = new FloorPlansFragment();

        // start showing floor plans list view
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // replace puts the list into the container without adding a back-stack entry.
        ft.replace(R.id.floorplansactivity_fragment, floorPlansFragment);
        ft.commit();
    }

    @Override
    protected void setListeners() {


    }

    @Override
    protected void setIceDescriptions() {
        // Uses the same "floorPlansLabel" text as the floor plans toggle in the daily events
        // screen.
        title.setText(IceDescriptions.get("dailyevents", "floorPlansLabel"));
    }

}
