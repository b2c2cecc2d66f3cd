/*
 * A modal dialog for a mobile key error. It shows a card image, a title, a subtitle and a
 * description taken from the arguments, with one button that dismisses it. onCreateView sizes the
 * dialog window before returning the inflated view. Tablets get a fixed size from integer
 * resources, and phones get the full display size. loadFragment then applies theme gradients and
 * fills in the texts.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.MobileKeyInfo;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.Utility;

public class MobileKeyErrorDialogFragment extends BaseIceDialogFragment {
    public static final String TAG = "MobileKeyErrorDialogFragment";

    private LinearLayout content;
    private ImageView image;
    private TextViewPlus title;
    private TextViewPlus subTitle;
    private TextViewPlus description;
    private ButtonPlus submit;
    private MobileKeyInfo mobileKeyInfo;
    private String cardImage;
    private String errorTitle, errorSubTitle, errorText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Each value stays null when its key is missing. setText then shows nothing, and the
            // image load receives a null source.
            this.cardImage = getArguments().getString("cardImage");
            this.errorTitle = getArguments().getString("errorTitle");
            this.errorSubTitle = getArguments().getString("errorSubTitle");
            this.errorText = getArguments().getString("errorText");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept on the field before the base call, which inflates the given layout.
        this.inflater = inflater;
        super.onCreateView(inflater, R.layout.mobile_key_error_dialog_fragment_layout);

        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();

        if (Utility.isTabletDevice(getActivity())) {
            // Tablet dimensions are read as dp and converted to pixels by screen density. For
            // example, a width of 400 on a density-2.0 screen gives 800 px.
            int intendedWidthInPixels = getActivity().getResources().getInteger(R.integer.form_dialog_width);
            int intendedHeightInPixels = getActivity().getResources().getInteger(R.integer.form_dialog_height);
            lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedWidthInPixels,
                    getActivity().getResources().getDisplayMetrics());
            lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedHeightInPixels,
                    getActivity().getResources().getDisplayMetrics());
            lp.dimAmount = 0.8f;
        } else {
            // The PX unit leaves the value unchanged, so on phones the window matches the
            // display's full pixel size.
            int intendedWidthInPixels = getActivity().getResources().getDisplayMetrics().widthPixels;
            int intendedHeightInPixels = getActivity().getResources().getDisplayMetrics().heightPixels;
            lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedWidthInPixels,
                    getActivity().getResources().getDisplayMetrics());
            lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedHeightInPixels,
                    getActivity().getResources().getDisplayMetrics());
            lp.dimAmount = 0.8f;
        }
        getDialog().getWindow().setAttributes(lp);
        // With dimAmount 0.8, this flag darkens the activity behind the dialog.
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Touches outside the dialog don't close it, so the error stays until the button dismisses
        // it.
        getDialog().setCanceledOnTouchOutside(false);
        // The same window parameters are applied to the root view.
        this.view.setLayoutParams(lp);
        return this.view;
    }

    @Override
    protected void loadFragment() {
        ButterKnife.findById(this.view, R.id.mobile_key_error_dialog_header).setBackgroundDrawable(this.mTheme.colorHeaderBgGradient(this.context));
        this.image = ButterKnife.findById(this.view, R.id.mobile_key_error_dialog_image);
        IceImageManager.getInstance().loadImage(getActivity(), cardImage, this.image);
        this.title = ButterKnife.findById(this.view, R.id.mobile_key_error_dialog_title);
        this.subTitle = ButterKnife.findById(this.view, R.id.mobile_key_error_dialog_subtitle);
        this.description = ButterKnife.findById(this.view, R.id.mobile_key_error_dialog_description);
        this.content = ButterKnife.findById(this.view, R.id.mobile_key_error_dialog_content);
        this.submit = ButterKnife.findById(this.view, R.id.mobile_key_error_dialog_yes);
        ButterKnife.findById(this.view, R.id.mobile_key_error_dialog_submit_container).setBackgroundDrawable(this.mTheme.colorHeaderBgGradient(this.context));
        this.submit.setBackgroundDrawable(this.mTheme.rectRoundCornerActiveColor(this.context));
        this.title.setText(this.errorTitle);
        this.subTitle.setText(this.errorSubTitle);
        this.description.setText(this.errorText);
        this.submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ButterKnife.findById(this.view, R.id.mobile_key_error_dialog_imagegradient).setBackgroundDrawable(this.mTheme.blackTransGradient(this.context));
        // The loaded card image view is handed to the base class field.
        this.baseImage = this.image;
    }

    @Override
    protected void setIceDescriptions() {

    }

}
