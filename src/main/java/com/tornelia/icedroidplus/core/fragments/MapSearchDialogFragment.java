/*
 * Lets the user enter an origin and a destination for a directions search in a fixed-size dimmed
 * dialog. An optional "defaultAddress" argument is shown as the origin hint and also stands in for
 * a blank origin. loadFragment binds and themes the views that setIceDescriptions then labels, so
 * it must run first. The search button validates the fields, dismisses the dialog and notifies
 * iceDialogDismissListener, while the close button only dismisses and sets dialogClosed.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

public class MapSearchDialogFragment extends BaseIceDialogFragment {

    public final static String TAG = "MapSearchDialogFragment";

    /**
     * Null when no arguments were passed or the key is absent; when set, it makes the origin field
     * optional.
     */
    private String defaultAddress;

    private TextViewPlus originHeader;
    private TextViewPlus originError;
    public EditTextPlus origin;
    private TextViewPlus destinationHeader;
    private TextViewPlus destinationError;
    public EditTextPlus destination;
    private ButtonPlus search;
    private ImageButton close;

    /**
     * Public so the owner can tell how the dialog ended: true after the close button, false after
     * a successful search.
     */
    public boolean dialogClosed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            defaultAddress = getArguments().getString("defaultAddress");
        }
    }

    @Override
    protected void setIceDescriptions() {
        originHeader.setText(IceDescriptions.get("directions", "originHeaderLabel"));
        // A non-empty default address replaces the localized hint, so a default of "Central
        // Station" shows "Central Station" greyed out in the empty origin field.
        origin.setHint(!Utility.isStringNullOrEmpty(defaultAddress)?defaultAddress:IceDescriptions.get("directions", "originHintText"));
        destinationHeader.setText(IceDescriptions.get("directions", "destinationHeaderLabel"));
        destination.setHint(IceDescriptions.get("directions", "destinationHintText"));
        search.setText(IceDescriptions.get("directions", "searchLabel"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, R.layout.map_search_dialog_fragment_layout);

        // The integer resources are read as dp and converted to pixels with the display density;
        // for example, 300 at density 2.0 gives a width of 600 px.
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        int intendedWidth = getActivity().getResources().getInteger(R.integer.map_search_dialog_width);
        int intendedHeight = getActivity().getResources().getInteger(R.integer.map_search_dialog_height);

        lp.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedWidth, getActivity().getResources().getDisplayMetrics());
        lp.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedHeight, getActivity().getResources().getDisplayMetrics());
        // The dim amount only takes effect because FLAG_DIM_BEHIND is added below.
        lp.dimAmount = 0.8f;
        getDialog().getWindow().setAttributes(lp);

        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Touches outside do not cancel the dialog, so it ends through the search or close button.
        getDialog().setCanceledOnTouchOutside(false);

        view.setLayoutParams(lp);

        return view;
    }

    @Override
    protected void loadFragment() {
        RelativeLayout searchDialog = (RelativeLayout)view.findViewById(R.id.mapsearchdialog);
        searchDialog.requestFocus();

        view.findViewById(R.id.mapsearchdialog_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));

        originHeader = (TextViewPlus) view.findViewById(R.id.mapsearchdialog_originheader);
        originError = (TextViewPlus)view.findViewById(R.id.mapsearchdialog_originerror);
        origin = (EditTextPlus) view.findViewById(R.id.mapsearchdialog_origin);
        origin.setBackgroundDrawable(mTheme.fieldBgSelector(context));
        origin.setHintTextColor(mTheme.textHintSelector(context));

        destinationHeader = (TextViewPlus) view.findViewById(R.id.mapsearchdialog_destinationheader);
        destinationError = (TextViewPlus) view.findViewById(R.id.mapsearchdialog_destinationerror);
        destination = (EditTextPlus) view.findViewById(R.id.mapsearchdialog_destination);
        destination.setBackgroundDrawable(mTheme.fieldBgSelector(context));
        destination.setHintTextColor(mTheme.textHintSelector(context));

        search = (ButtonPlus) view.findViewById(R.id.mapsearchdialog_search);
        search.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Invalid input leaves the dialog open with the error labels shown; on success the
                // listener runs after dismiss, and dialogClosed is reset.
                if (valid()) {
                    dismiss();
                    if (iceDialogDismissListener != null) {
                        iceDialogDismissListener.onDismiss();
                    }

                    dialogClosed = false;
                }
            }
        });

        close = (ImageButton) view.findViewById(R.id.mapsearchdialog_close);
        close.setImageDrawable(mTheme.closePressedSelector(context));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before dismiss so that anything reacting to the dismissal already sees the
                // close flag.
                dialogClosed = true;
                dismiss();
            }
        });
    }

    /**
     * Checks both fields before returning, so both error labels can appear at once. On success it
     * copies the default address into an empty origin, so readers of the public origin field get
     * the value that is actually searched.
     */
    private boolean valid() {
        boolean result = true;

        // An empty origin is an error only when there is no default address; with defaultAddress
        // "Central Station" and a blank origin this check passes.
        if ((origin.getText() == null || (origin.getText() != null && origin.getText().toString().isEmpty())) && Utility.isStringNullOrEmpty(defaultAddress)) {
            originError.setText(IceDescriptions.get("share", "validationRequiredLabel"));
            originError.setVisibility(View.VISIBLE);

            result = false;
        }

        if (destination.getText() == null || (destination.getText() != null && destination.getText().toString().isEmpty())) {
            destinationError.setText(IceDescriptions.get("share", "validationRequiredLabel"));
            destinationError.setVisibility(View.VISIBLE);

            result = false;
        }

        // Reached only when both checks pass; a blank origin here implies a non-empty default
        // address.
        if (result) {
            if (origin.getText() == null || (origin.getText() != null && origin.getText().toString().isEmpty())) {
                origin.setText(defaultAddress);
            }
        }

        return result;
    }
}
