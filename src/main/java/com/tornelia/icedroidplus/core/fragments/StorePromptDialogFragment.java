/*
 * Shows a prompt listing only the most recent item in the shared StoreIceActivity cart, through
 * StoreOrderItemListAdapter. Continue shopping, and the close button on tablets, just dismiss the
 * prompt. View order asks the hosting StoreIceActivity to finish the order and then dismisses.
 * Window sizing and dimming follow the same rules as the option selection dialog: a fixed dp size
 * on tablets and full screen on phones.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;

import com.tornelia.android.widget.ActiveButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.adapters.StoreOrderItemListAdapter;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.ArrayList;

public class StorePromptDialogFragment extends BaseIceDialogFragment {
    public static final String TAG = "storepromptdialogFrag";

    private TextViewPlus description;
    private ImageButton close;
    private ActiveButtonPlus continueShopping;
    private ActiveButtonPlus viewOrder;
    private ListView itemsList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No arguments are read; the prompt needs only the shared cart.
        if (this.getArguments() != null) {

        }
    }

    @Override
    protected void setIceDescriptions() {
        // Relies on loadFragment having already found the description view and both buttons.
        description.setText(IceDescriptions.get("stores", "addedItemText"));
        continueShopping.setText(IceDescriptions.get("stores", "continueShoppingLabel"));
        viewOrder.setText(IceDescriptions.get("stores", "viewOrderLabel"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the inflater in an inherited field, since this class declares none of its own.
        this.inflater = inflater;

        super.onCreateView(inflater, R.layout.store_prompt_dialog_fragment_layout);

        // set width and height and dim background
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Tablets convert form_dialog_width and form_dialog_height from dp to pixels. Phones use
        // the display's full pixel size, which COMPLEX_UNIT_PX passes through unchanged.
        if (Utility.isTabletDevice(getActivity()))
        {
            int intendedWidthInPixels = getActivity().getResources().getInteger(R.integer.form_dialog_width);
            int intendedHeightInPixels = getActivity().getResources().getInteger(R.integer.form_dialog_height);
            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedWidthInPixels, getActivity().getResources().getDisplayMetrics());
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedHeightInPixels, getActivity().getResources().getDisplayMetrics());
            params.dimAmount=0.80f;
        }
        else {
            int intendedWidthInPixels = getActivity().getResources().getDisplayMetrics().widthPixels;
            int intendedHeightInPixels = getActivity().getResources().getDisplayMetrics().heightPixels;
            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedWidthInPixels, getActivity().getResources().getDisplayMetrics());
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedHeightInPixels, getActivity().getResources().getDisplayMetrics());
            params.dimAmount=0.80f;
        }
        getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Taps outside the window do not cancel the prompt.
        getDialog().setCanceledOnTouchOutside(false);
        this.view.setLayoutParams(params);

        return this.view;
    }

    @Override
    protected void loadFragment() {

        // header
        view.findViewById(R.id.storepromptdialog_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));

        description = (TextViewPlus)view.findViewById(R.id.storepromptdialog_description);

        continueShopping = (ActiveButtonPlus)view.findViewById(R.id.storepromptdialog_continue);
        continueShopping.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));

        viewOrder = (ActiveButtonPlus)view.findViewById(R.id.storepromptdialog_vieworder);
        viewOrder.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));

        itemsList = (ListView)view.findViewById(R.id.storepromptdialog_items);
        // Wraps the last cart item in a one-element list so the adapter shows only that item. The
        // cart must hold at least one item: with an empty cart the index is -1 and get throws.
        ArrayList lastItem = new ArrayList();
        lastItem.add(StoreIceActivity.CART.getItems().get(StoreIceActivity.CART.getItems().size() - 1));
        itemsList.setAdapter(new StoreOrderItemListAdapter(getActivity(), lastItem, false, false));

        // Only tablets wire a close button. On phones the prompt is left through its two action
        // buttons.
        if (Utility.isTabletDevice(getActivity())) {
            close = (ImageButton)view.findViewById(R.id.storepromptdialog_close);
            close.setImageDrawable(mTheme.closePressedSelector(context));
            close.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) { dismiss(); }
            });
        }

        continueShopping.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        viewOrder.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The hosting activity must be a StoreIceActivity, or this cast throws.
                // doneWithOrder runs before the prompt dismisses.
                StoreIceActivity activity = (StoreIceActivity)getActivity();
                activity.doneWithOrder();
                dismiss();
            }
        });
    }
}
