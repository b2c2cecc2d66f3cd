/*
 * Shows the dialog in which a customer gives the delivery location for a store order. The location
 * can be typed, read from a QR code or read from an NFC tag, depending on which capture options
 * StoreIceActivity.STORE_DELIVERY_INFO lists. onCreateView sizes the window and guards the back
 * key, and loadFragment binds the views, fills them from the shared delivery info and wires the
 * click handlers. Every successful path stores the text in the shared
 * StoreIceActivity.CART.deliverLocation, shows a StorePromptDialogFragment and dismisses this
 * dialog. QR and NFC scans run as separate activities whose results come back through
 * onActivityResult, and a missing camera permission loops back through onRequestPermissionsResult.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.acker.simplezxing.activity.CaptureActivity;
import com.tornelia.android.widget.ActiveButtonPlus;
import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.android.widget.IceDialog;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.NFCIceActivity;
import com.tornelia.icedroidplus.core.activities.StoreIceActivity;
import com.tornelia.icedroidplus.core.domain.StoreRemoteDeliveryOption;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

/**
 * Reads the static StoreIceActivity state directly: loadFragment needs STORE_DELIVERY_INFO to be
 * filled before the dialog is shown, and the back handler and the submit paths read and write
 * CART.
 */
public class StoreRemoteDeliveryLocationDialogFragment extends BaseIceDialogFragment {
    /**
     * Used as the log tag for every IceLogger call in this class.
     */
    public static final String TAG = "StoreRemoteDeliveryOptionDialogFragment";

    /**
     * Set when the clear-cart confirmation opens, so that later back presses are consumed instead
     * of stacking more confirmations. Only the confirmation's gray button resets it.
     */
    private boolean cancelInProgress = false;
    private LinearLayout manualLayout;
    private LinearLayout qrLayout;
    private LinearLayout nfcLayout;
    private LinearLayout submitLayout;
    private ImageView image;
    private TextViewPlus titleTextView;
    private TextViewPlus subTitleTextView;
    private TextViewPlus manualTextView;
    private TextViewPlus qrTextView;
    private TextViewPlus nfcTextView;
    private TextViewPlus helpTextView;
    private TextViewPlus changeTextView;
    private EditTextPlus manualEditText;
    private ActiveButtonPlus submitButton;

    /**
     * Filled from the matching option's instruction in loadFragment, and left null when the
     * delivery info has no such option.
     */
    private String qrScanPrompt;
    private String nfcScanPrompt;

    /**
     * Request code that pairs requestPermissions with onRequestPermissionsResult. The two activity
     * request codes are inline literals in triggerQRScan, triggerNfcScan and onActivityResult, so
     * each one has to be changed in both places.
     */
    public static final int CHECK_CAMERA_PERMISSION_CODE = 77114569;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.inflater = inflater;
        super.onCreateView(inflater, R.layout.store_remote_delivery_location);
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        // On tablets the resource integers are treated as dp and converted to pixels with the
        // display density. For example, 500 at a density of 2.0 gives a width of 1000 px.
        if (Utility.isTabletDevice(getActivity())) {
            int intendedWidthInPixels = getActivity().getResources().getInteger(R.integer.form_dialog_width);
            int intendedHeightInPixels = getActivity().getResources().getInteger(R.integer.form_dialog_height);
            lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedWidthInPixels, getActivity().getResources().getDisplayMetrics());
            lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedHeightInPixels, getActivity().getResources().getDisplayMetrics());
            lp.dimAmount = 0.8f;
        } else {
            // On phones, applyDimension with COMPLEX_UNIT_PX returns the value unchanged, so the
            // window gets the full display width and height in pixels.
            int intendedWidthInPixels = getActivity().getResources().getDisplayMetrics().widthPixels;
            int intendedHeightInPixels = getActivity().getResources().getDisplayMetrics().heightPixels;
            lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedWidthInPixels, getActivity().getResources().getDisplayMetrics());
            lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedHeightInPixels, getActivity().getResources().getDisplayMetrics());
            lp.dimAmount = 0.8f;
        }
        // The edited attributes take effect only once they are written back to the window.
        getDialog().getWindow().setAttributes(lp);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Taps outside are ignored, so the dialog closes only through the back-key path, the
        // change link or a captured location.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    // The confirmation is offered only while no location is stored and none is
                    // already open. Once a location is set, or while a confirmation is showing,
                    // the back key is consumed and does nothing.
                    if (Utility.isStringNullOrEmpty(StoreIceActivity.CART.deliverLocation) && cancelInProgress == false) {
                        cancelInProgress = true;
                        // Show alert dialog warning user that they will be aborting the checkout process, are you sure.
                        final IceDialog iceDialog = new IceDialog(getActivity());
                        iceDialog.setMessage(IceDescriptions.get("stores", "clearCartConfirmationText"));

                        iceDialog.setGrayButton(IceDescriptions.get("stores", "cancelLabel"));
                        iceDialog.setGrayButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cancelInProgress = false;
                                iceDialog.dismiss();
                            }
                        });
                        iceDialog.setRedButton(IceDescriptions.get("stores", "clearOrderLabel"));
                        // Clearing the order empties the shared cart, closes both dialogs and
                        // finishes the hosting activity.
                        iceDialog.setRedButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clear the cart of all the products.
                                StoreIceActivity.CART.clearCart();
                                iceDialog.dismiss();
                                // Close dialog and Back to previous activity.
                                getDialog().dismiss();
                                getActivity().finish();
                            }
                        });
                        iceDialog.show();

                    } else {
                        // Consume the back button event.
                        return true;
                    }
                }

                // Reached for other keys and also right after the confirmation is shown, so in
                // that case the back event is reported as not consumed.
                return false;
            }
        });
        view.setLayoutParams(lp);
        return view;
    }
    @Override
    protected void loadFragment()
    {
        // The header background and the other drawables come from the inherited theme object
        // mTheme and are built against the inherited context.
        ButterKnife.findById(view, R.id.store_remote_delivery_location_dialog_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
        manualLayout = (LinearLayout) ButterKnife.findById(view, R.id.store_remote_delivery_location_dialog_manual_layout);
        qrLayout = (LinearLayout) ButterKnife.findById(view, R.id.store_remote_delivery_location_dialog_qr_layout);
        nfcLayout = (LinearLayout) ButterKnife.findById(view, R.id.store_remote_delivery_location_dialog_nfc_layout);
        submitLayout = (LinearLayout) ButterKnife.findById(view, R.id.store_remote_delivery_location_dialog_submit_container);
        qrLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                triggerQRScan();
            }
        });
        nfcLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                triggerNfcScan();
            }
        });
        image = (ImageView) ButterKnife.findById(view, R.id.store_remote_delivery_location_dialog_image);
        titleTextView = (TextViewPlus) ButterKnife.findById(view, R.id.store_remote_delivery_location_dialog_title);
        subTitleTextView = (TextViewPlus) ButterKnife.findById(view, R.id.store_remote_delivery_location_dialog_subtitle);
        manualTextView = (TextViewPlus) ButterKnife.findById(view, R.id.store_remote_delivery_location_dialog_manual_label);
        qrTextView = (TextViewPlus) ButterKnife.findById(view, R.id.store_remote_delivery_location_dialog_qr_label);
        nfcTextView = (TextViewPlus) ButterKnife.findById(view, R.id.store_remote_delivery_location_dialog_nfc_label);
        helpTextView = (TextViewPlus) ButterKnife.findById(view, R.id.store_remote_delivery_location_dialog_help_label);
        changeTextView = (TextViewPlus) ButterKnife.findById(view, R.id.store_remote_delivery_location_dialog_change_delivery_label);

        // With a single delivery option there is nothing to switch to, so the change link is
        // hidden. INVISIBLE keeps its space in the layout.
        if (StoreIceActivity.STORE_DELIVERY_INFO.deliverySelection.options.size() == 1) {
            changeTextView.setVisibility(View.INVISIBLE);
        }

        manualEditText = (EditTextPlus) ButterKnife.findById(view, R.id.store_remote_delivery_location_dialog_manual_edittext);
        manualEditText.setHintTextColor(mTheme.textHintSelector(context));
        manualEditText.setBackgroundDrawable(mTheme.fieldBgSelector(context));
        submitButton = (ActiveButtonPlus) ButterKnife.findById(view, R.id.store_remote_delivery_location_dialog_submit);
        submitButton.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));

        // Load data.
        IceImageManager.getInstance().loadImage(getActivity(), StoreIceActivity.STORE_DELIVERY_INFO.locationCapture.imageOriginal, image);
        titleTextView.setText(StoreIceActivity.STORE_DELIVERY_INFO.locationCapture.title);
        subTitleTextView.setText(StoreIceActivity.STORE_DELIVERY_INFO.locationCapture.detail);

        // Option ids are compared case-insensitively, and an option with any other id is ignored.
        // If an id appears twice, the later entry overwrites the labels and prompt set by the
        // earlier one.
        for (StoreRemoteDeliveryOption option : StoreIceActivity.STORE_DELIVERY_INFO.locationCapture.options) {
            if (option.id.equalsIgnoreCase("manual")) {
                // Set the label for the manual field
                manualTextView.setText(option.label);

                // Set the hint text in the edit field for the manual section
                manualEditText.setHint(option.hint);
                // The hint is cleared on the first focus and is not restored when focus leaves the
                // field.
                manualEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus == true) {
                            manualEditText.setHint("");
                        }
                    }
                });

                // Make the manual section visible
                manualLayout.setVisibility(View.VISIBLE);

                // Only set the floating button if on a tablet.
                if (Utility.isTabletDevice(context) == true) {
                    submitButton.setVisibility(View.VISIBLE);
                } else {
                    submitLayout.setVisibility(View.VISIBLE);
                }
            }

            // qrScanPrompt is set only here, which is also the only place the QR section is made
            // visible, so a tap on that section finds the prompt already filled.
            if (option.id.equalsIgnoreCase("qr")) {
                // Set the instructions for scanning the qr code
                qrScanPrompt = option.instruction;

                // Set the qr option text
                qrTextView.setText(option.label);

                // Make the qr section visible
                qrLayout.setVisibility(View.VISIBLE);
            }

            if (option.id.equalsIgnoreCase("nfc")) {
                // getDefaultAdapter returns null on devices without NFC hardware. In that case the
                // NFC option is skipped entirely and its section is never made visible here.
                NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getActivity());

                if (adapter != null) {
                    // Set the instructions for scanning the nfc card
                    nfcScanPrompt = option.instruction;

                    // Set the nfc option text
                    nfcTextView.setText(option.label);

                    // Make the nfc section visible
                    nfcLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        // The help and change links open their own dialog fragments. The change link also
        // dismisses this dialog, so the option picker replaces it.
        helpTextView.setText(StoreIceActivity.STORE_DELIVERY_INFO.locationCapture.helpAction);
        helpTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreRemoteDeliveryLocationHelpDialogFragment storeRemoteDeliveryLocationHelpDialogFragment = new StoreRemoteDeliveryLocationHelpDialogFragment();
                storeRemoteDeliveryLocationHelpDialogFragment.show(((Activity) context).getFragmentManager(), storeRemoteDeliveryLocationHelpDialogFragment.getTag());
            }
        });
        changeTextView.setText(StoreIceActivity.STORE_DELIVERY_INFO.locationCapture.cancelAction);
        changeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreRemoteDeliveryOptionDialogFragment storeRemoteDeliveryOptionDialogFragment = new StoreRemoteDeliveryOptionDialogFragment();
                storeRemoteDeliveryOptionDialogFragment.show(((Activity) context).getFragmentManager(), storeRemoteDeliveryOptionDialogFragment.getTag());
                dismiss();
            }
        });

        // Set the action for the submit button for saving the content of the manual edittext.
        submitButton.setText(StoreIceActivity.STORE_DELIVERY_INFO.locationCapture.saveAction);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String chairLocation = manualEditText.getText().toString();
                // Empty input does nothing and the dialog stays open. Non-empty text follows the
                // same store, prompt and dismiss order as setLocation.
                if (Utility.isStringNullOrEmpty(chairLocation) == false) {
                    StoreIceActivity.CART.deliverLocation = chairLocation;

                    StorePromptDialogFragment storePromptDialogFragment = new StorePromptDialogFragment();
                    storePromptDialogFragment.show(((Activity) context).getFragmentManager(), storePromptDialogFragment.getTag());
                    dismiss();
                }
            }
        });

        ButterKnife.findById(view, R.id.store_remote_delivery_location_dialog_imagegradient).setBackgroundDrawable(mTheme.blackTransGradient(context));

        // Only phones get the header gradient on the submit container, matching the phone branch
        // that shows that container.
        if (Utility.isTabletDevice(getActivity()) == false) {
            ButterKnife.findById(view, R.id.store_remote_delivery_location_dialog_submit_container).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
        }

        // Stores the header image in the inherited baseImage field.
        baseImage = image;
    }
    /**
     * Left empty because every text shown here comes from STORE_DELIVERY_INFO in loadFragment.
     */
    @Override
    protected void setIceDescriptions()
    {

    }


    private void triggerQRScan() {
        // Without camera permission, the request is made instead of a scan.
        // onRequestPermissionsResult calls this method again once the permission is granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            FragmentCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, CHECK_CAMERA_PERMISSION_CODE);
        } else {
            Intent qrScanIntent = new Intent(getActivity(), CaptureActivity.class);

            Bundle setting = new Bundle();
            // The settings bundle under SETTING_BUNDLE turns on the scanner's hint text and sets
            // it to the QR option's instruction.
            setting.putBoolean("KEY_NEED_SCAN_HINT_TEXT", true);
            setting.putString("KEY_HINT_TEXT", qrScanPrompt);
            qrScanIntent.putExtra("SETTING_BUNDLE", setting);
            // This request code must match the first case in onActivityResult.
            startActivityForResult(qrScanIntent, 61680);
        }
    }

    private void triggerNfcScan() {
        Intent nfcScanIntent = new Intent(getActivity(), NFCIceActivity.class);

        // The NFC activity receives the prompt under KEY_PROMPT, and its request code must match
        // the second case in onActivityResult.
        nfcScanIntent.putExtra("KEY_PROMPT", nfcScanPrompt);
        startActivityForResult(nfcScanIntent, 1894914);
    }

    /**
     * Shared by both scan results. It stores the location in the cart before showing the prompt
     * dialog and then dismisses this one.
     */
    private void setLocation(String location) {
        IceLogger.d(TAG, "Setting location: " + location);

        // Add location to the local cart.
        StoreIceActivity.CART.deliverLocation = location;

        // Show the prompt fragment.
        StorePromptDialogFragment storePromptDialogFragment = new StorePromptDialogFragment();
        storePromptDialogFragment.show(((Activity) context).getFragmentManager(), storePromptDialogFragment.getTag());
        dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CHECK_CAMERA_PERMISSION_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    triggerQRScan();
                } else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    qrLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case 61680:
                if (resultCode == Activity.RESULT_OK) {
                    // The QR scanner returns the decoded text in the SCAN_RESULT extra.
                    IceLogger.d(TAG, "Results from qr scan: " + data.getStringExtra("SCAN_RESULT"));
                    setLocation(data.getStringExtra("SCAN_RESULT"));
                } else {
                    // A non-OK result only logs, so the dialog stays open and another method can
                    // be tried.
                    IceLogger.e(TAG, "Error from qr scanner");
                }
                break;

            case 1894914:
                if (resultCode == Activity.RESULT_OK) {
                    // The NFC activity returns the location as the intent's data URI, and its
                    // string form becomes the location.
                    IceLogger.d(TAG, "Results from nfc scan: " + data.getData().toString());
                    setLocation(data.getData().toString());
                } else {
                    IceLogger.e(TAG, "Error from nfc scanner");
                }
                break;

            default:
                // Results for any other request code are logged and otherwise ignored.
                IceLogger.d(TAG, "Unknown activity returning results, ignore.");
                break;
        }
    }
}
