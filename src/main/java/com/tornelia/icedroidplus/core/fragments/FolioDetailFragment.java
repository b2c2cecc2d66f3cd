/*
 * Shows the details of one folio charge received from FolioFragment as the "orderInfo" parcelable
 * argument. The title is the charge type, the date line is the due date and time reformatted for
 * display, and the body is the description with line breaks inserted before its price components.
 * loadFragment wires the back button and then calls setDetails. The back button removes this
 * fragment by TAG, and getIdentifierTag returns that same TAG.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.OrderInfo;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;

public class FolioDetailFragment extends BaseIceFragment {

    // Constants
    public static final String TAG = "FolioDetailFragment";

    // App Variables
    private OrderInfo orderInfo;

    // Interface Elements
    private ImageButton back;

    /**
     * FolioFragment adds this fragment under this tag, which is the tag the back button later
     * looks up to remove it.
     */
    @Override
    public String getIdentifierTag()
    {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Without arguments orderInfo stays null, and setDetails dereferences it.
            orderInfo = getArguments().getParcelable("orderInfo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, R.layout.folio_detail_fragment_layout);

        // The base onCreateView stores the inflated layout in view, which is returned here.
        return view;
    }

    @Override
    public void loadFragment()
    {
        back = (ImageButton) view.findViewById(R.id.foliodetailfragment_back);
        back.setImageDrawable(mTheme.browserBackSelector(context));
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // Finds this fragment by TAG in the manager and removes it, uncovering the folio
                // list beneath.
                fragmentTransaction.remove(fragmentManager.findFragmentByTag(TAG));
                fragmentTransaction.commit();
            }
        });

        // Present details
        setDetails();
    }

    /**
     * This screen has no localized labels to set.
     */
    @Override
    protected void setIceDescriptions()
    {

    }

    private void setDetails()
    {
        ((TextViewPlus) view.findViewById(R.id.foliodetailfragment_title)).setText(orderInfo.type);
        ((TextViewPlus) view.findViewById(R.id.foliodetailfragment_date)).setText(IceCalendarManager.printDateTimeForDisplay(orderInfo.dueDate + " " + orderInfo.dueTime, "MM.dd.yy h:mm a"));

        TextViewPlus content = (TextViewPlus) view.findViewById(R.id.foliodetailfragment_content);
        String contentString = orderInfo.description;
        // Each replace inserts a newline before every occurrence of its word, including
        // occurrences inside longer words, so "Item 10 Tax 1 Total Price 11" shows "Item 10 ",
        // "Tax 1 " and "Total Price 11" on separate lines.
        contentString = contentString.replace("Gratuity", "\nGratuity");
        contentString = contentString.replace("Delivery Fee", "\nDelivery Fee");
        contentString = contentString.replace("Tax", "\nTax");
        contentString = contentString.replace("Total Price", "\nTotal Price");
        content.setText(contentString);
    }
}
