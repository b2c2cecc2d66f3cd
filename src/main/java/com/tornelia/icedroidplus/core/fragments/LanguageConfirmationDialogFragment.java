/*
 * Shows a modal, dimmed dialog that asks the user to confirm a language change and reports the
 * answer through OnSubmitLanguageChangeListener. The confirm button reports true and puts the
 * dialog into a busy state with a progress bar, but leaves it open. The close button reports false
 * and dismisses it. Clicks made while no listener is set still change the dialog's own state but
 * notify no one.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

public class LanguageConfirmationDialogFragment extends BaseIceDialogFragment {

	private TextViewPlus description;
	private ProgressBar progress;
	private ImageButton close;
	private ButtonPlus confirm;
	private OnSubmitLanguageChangeListener onSubmitLanguageChangeListener;
	public static final String TAG = "LanguageConfirmationDialogFragment";

	public LanguageConfirmationDialogFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, R.layout.language_confirmation_dialog_fragment_layout);

		// Size the dialog window in dp
		WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
		// The size comes from integer resources read as dp and converted to pixels with the
		// current display metrics. For example, 400 at a density of 2.0 gives 800 px, and the int
		// cast drops any fraction.
		lp.width = (int) (Utility.isTabletDevice(getActivity()) ? TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				getActivity().getResources().getInteger(
						R.integer.language_confirmation_dialog_width), getActivity().getResources()
						.getDisplayMetrics()) : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				getActivity().getResources().getInteger(R.integer.language_confirmation_dialog_width),
				getActivity().getResources().getDisplayMetrics()));
		lp.height = (int) (Utility.isTabletDevice(getActivity()) ? TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, getActivity().getResources().getInteger(
						R.integer.language_confirmation_dialog_height), getActivity().getResources()
						.getDisplayMetrics()) : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				getActivity().getResources().getInteger(
						R.integer.language_confirmation_dialog_height),
				getActivity().getResources().getDisplayMetrics()));
		// With FLAG_DIM_BEHIND added below, the content behind the dialog is darkened by this
		// amount.
		lp.dimAmount = 0.8f;
		getDialog().getWindow().setAttributes(lp);
		getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// A touch outside the dialog leaves it open, so the question is answered through the close
		// or confirm button.
		getDialog().setCanceledOnTouchOutside(false);
		// The root view gets the same size parameters as the window, so the inflated layout
		// matches the dialog size.
		view.setLayoutParams(lp);

		return view;
	}

	@Override
	protected void loadFragment() {

		view.findViewById(R.id.languageconfirmationdialog_header)
				.setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));

		description = (TextViewPlus) view.findViewById(R.id.languageconfirmationdialog_description);

		progress = (ProgressBar) view.findViewById(R.id.languageconfirmationdialog_progress);

		confirm = (ButtonPlus) view.findViewById(R.id.languageconfirmationdialog_confirm);
		confirm.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
		// The handler reads close, which is only assigned further down. That works because a click
		// can only happen after loadFragment has returned.
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons are disabled before notifying, so a second tap cannot report a
				// choice twice or reject a change already under way. The dialog is not dismissed
				// here and keeps showing the progress bar.
				close.setEnabled(false);
				confirm.setEnabled(false);
				description.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
				if (onSubmitLanguageChangeListener != null)
					onSubmitLanguageChangeListener.onSubmit(true);
			}
		});

		close = (ImageButton) view.findViewById(R.id.languageconfirmationdialog_close);
		close.setImageDrawable(mTheme.closePressedSelector(context));
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The rejection is reported before dismissing, so the listener runs while the
				// dialog is still attached.
				if (onSubmitLanguageChangeListener != null)
					onSubmitLanguageChangeListener.onSubmit(false);
				dismiss();
			}
		});
	}

	/**
	 * Notified when the language change is confirmed or rejected
	 */
	public interface OnSubmitLanguageChangeListener {
		public void onSubmit(boolean confirm);
	}

	/**
	 * Assigns the {@link OnSubmitLanguageChangeListener} to the fragment
	 * 
	 * @param listener the listener to notify, may be null
	 */
	public void setOnSubmitLanguageChangeListener(OnSubmitLanguageChangeListener listener) {
		onSubmitLanguageChangeListener = listener;
	}

	@Override
	protected void setIceDescriptions() {
		// Relies on description and confirm having been found in loadFragment; before that they
		// are null.
		description.setText(IceDescriptions.get("languageconfirmation", "descriptionText"));
		confirm.setText(IceDescriptions.get("languageconfirmation", "confirmLabel"));
	}

}
