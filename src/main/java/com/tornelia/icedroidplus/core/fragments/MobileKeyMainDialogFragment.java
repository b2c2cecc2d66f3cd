/*
 * Shows a dialog that loads mobile key information, uses a cached registration status to pick
 * which screen to show, and lets a verified user choose and activate a key to unlock a door. A
 * background task posts to the configured URL and caches the reply. For pending or rejected
 * registrations it also refreshes the status from a saved check URL. When the task finishes, the
 * dialog either shows invitation, waiting or rejection text, or asks for the device credentials.
 * Only after the credentials are confirmed is the key interface created and initialized, and its
 * sync callbacks then fill the key list. Selecting a key activates it and schedules deactivation
 * after ten seconds; unlock callbacks, pausing and refresh all undo that state, and the integer
 * cached under "MobileKeyStatus" is shared across every step.
 */
package com.tornelia.icedroidplus.core.fragments;

import static butterknife.ButterKnife.findById;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.tornelia.android.widget.ActiveButtonPlus;
import com.tornelia.android.widget.IceDialog;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.MobileKeyAdapter;
import com.tornelia.icedroidplus.core.domain.MobileKeyInfo;
import com.tornelia.icedroidplus.core.domain.MobileKeyRegistrationStatus;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;
import com.tornelia.icedroidplus.core.utility.mobilekey.MobileKeyExpiredException;
import com.tornelia.icedroidplus.core.utility.mobilekey.MobileKeyInitializationListener;
import com.tornelia.icedroidplus.core.utility.mobilekey.MobileKeyInterface;
import com.tornelia.icedroidplus.core.utility.mobilekey.MobileKeyInterfaceNone;
import com.tornelia.icedroidplus.core.utility.mobilekey.MobileKeyItem;
import com.tornelia.icedroidplus.core.utility.mobilekey.MobileKeyListener;
import com.tornelia.icedroidplus.core.utility.mobilekey.MobileKeySyncListener;

import java.util.List;

/**
 * Dialog fragment to request, list and use mobile keys
 */
public class MobileKeyMainDialogFragment extends
        BaseIceDialogFragment {
    /**
     * Log tag passed to every IceLogger call in this class.
     */
    public static final String TAG = "MobileKeyMainDialogFragment";
    /**
     * Cache key holding the raw JSON reply, so it can be parsed again in offline mode or when the
     * service call fails.
     */
    private static final String MOBILE_KEY_INFO_KEY = "mobileKeyInfoKey";
    /**
     * Argument key; when true, the background load skips the network and parses the cached info
     * instead.
     */
    public static final String OFFLINE_MODE = "offlineMode";

    // request code, just be the warning the bluetooth on.
    private int REQUEST_ENABLE_BT = 2561562;
    // request code for the device credentials confirmation.
    private int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS =  968481;

    // screen contents
    private ActiveButtonPlus submit;
    private TextViewPlus title;
    private TextViewPlus subTitle;
    private TextViewPlus description;
    private TextViewPlus submitError;
    private ImageView image;
    private ImageButton refresh;
    /**
     * Besides holding the info text, this view is the host for postDelayed and removeCallbacks of
     * keyDeactivationRunnable, so the timeout is scheduled and cancelled on the same view.
     */
    private LinearLayout content;
    private LinearLayout keyContent;
    private ImageView unlockImage;
    private ImageView overlay;
    private RelativeLayout unlockContent;
    private ProgressBar progress;
    private ListView keysListView;
    /**
     * Taken from the unlock image's drawable, so the layout must give that image an
     * AnimationDrawable or the cast in loadFragment fails.
     */
    private AnimationDrawable unlockAnimation;
    private LinearLayout submitContainer;
    private TextViewPlus overallError;

    /**
     * Image path from the arguments, loaded at once and later replaced by the service-supplied
     * large image.
     */
    private String cardImage;
    /**
     * Posted to for the info reply and handed on unchanged to the invitation dialog.
     */
    private String infoUrl;
    /**
     * Can switch from false to true during the background load when the service fails but cached
     * info exists; onPostExecute then treats it like a verified status.
     */
    private boolean isOffline;

    // Bluetooth objects;
    private BluetoothAdapter bluetoothAdapter;

    // List of Valid keys from VB
    private List<MobileKeyItem> keys;

    // the keys list Adapter
    private MobileKeyAdapter keyAdapter;

    // manager to check security setting
    private KeyguardManager keyguardManager;

    // Mobile Key Info from ICS
    private MobileKeyInfo mobileKeyInfo;

    // Invitation Check object
    private MobileKeyRegistrationStatus registrationStatus;


    // Interface layer to VB Provisioning
    private MobileKeyInterface keyInterface;

    /**
     * Reads the launch arguments; without arguments, both strings stay null and the dialog runs in
     * online mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the three launch arguments only when the dialog was given arguments.
        if (getArguments() != null) {
            cardImage = getArguments().getString("cardImage");
            infoUrl = getArguments().getString("url");
            isOffline = getArguments().getBoolean(OFFLINE_MODE, false);
        }
    }

    @Override
    public void onPause() {
        IceLogger.d(TAG, "Pausing Fragment");
        // The interface is null until device credentials are confirmed, so pausing before that
        // point does nothing here.
        if (keyInterface != null) {
            if (keyInterface.isKeyActive()) {
                keyInterface.DeactivateKey();

                // The pending ten-second timeout is cancelled together with the key, so it cannot
                // fire later against a key that is already inactive.
                content.removeCallbacks(keyDeactivationRunnable);
                subTitle.setVisibility(View.GONE);
                unlockContent.setVisibility(View.GONE);
                keyContent.setVisibility(View.VISIBLE);
            }
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releases the key interface if initInterface ever ran.
        if (keyInterface != null) {
            keyInterface.CloseInterface();
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        super.onCreateView(inflater,
                R.layout.mobile_key_main_dialog_fragment_layout);
        // Sizes the dialog window: on tablets from integer resources read as dp, on phones from
        // the full display size.
        LayoutParams lp = getDialog().getWindow().getAttributes();
        if (Utility.isTabletDevice(getActivity())) {
            // set float dialog width if tablet device (defined in
            // form_dialog_width)
            int Width = getActivity().getResources().getInteger(
                    R.integer.form_dialog_width);
            int Height = getActivity().getResources().getInteger(
                    R.integer.form_dialog_height);

            // Example: a width resource of 600 at density 2.0 becomes 1200 pixels.
            lp.width = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, Width, getActivity()
                            .getResources().getDisplayMetrics());
            lp.height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, Height, getActivity()
                            .getResources().getDisplayMetrics());
            lp.dimAmount = .8f;

        } else {

            // COMPLEX_UNIT_PX conversion returns the value unchanged, so on phones the dialog
            // matches the screen's pixel size.
            int Width = getActivity().getResources().getDisplayMetrics().widthPixels;
            int Height = getActivity().getResources().getDisplayMetrics().heightPixels;

            lp.width = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_PX, Width, getActivity()
                            .getResources().getDisplayMetrics());
            lp.height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_PX, Height, getActivity()
                            .getResources().getDisplayMetrics());
            lp.dimAmount = .8f;

        }
        getDialog().getWindow().setAttributes(lp);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Outside taps do not close the dialog, so it can only be left through dismiss calls or
        // the back key.
        getDialog().setCanceledOnTouchOutside(false);
        // The same width and height are applied to the root view so it fills the sized window.
        this.view.setLayoutParams(lp);
        return this.view;
    }



    /**
     * Binds every view, applies theme drawables, sets the refresh and submit listeners, then
     * starts the info load; it uses the view, context and mTheme fields inherited from the base
     * class.
     */
    @Override
    protected void loadFragment() {

        // get bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // get keyguard manager
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        View dialogHeader = findById(this.view,
                R.id.mobile_key_intro_dialog_header);
        dialogHeader.setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
        image = (ImageView) findById(this.view,
                R.id.mobile_key_intro_dialog_image);
        // Shows the argument image first; onPostExecute swaps in the large image from the service
        // reply.
        IceImageManager.getInstance().loadImage(getActivity(), this.cardImage, image);
        refresh = (ImageButton) findById(this.view,
                R.id.mobile_key_intro_dialog_refresh);
        title = (TextViewPlus) findById(this.view,
                R.id.mobile_key_intro_dialog_title);
        subTitle = (TextViewPlus) findById(this.view,
                R.id.mobile_key_intro_dialog_subtitle);
        description = (TextViewPlus) findById(this.view,
                R.id.mobile_key_intro_dialog_description);
        submit = (ActiveButtonPlus) findById(this.view,
                R.id.mobile_key_intro_dialog_submit);
        submitError = (TextViewPlus) findById(this.view,
                R.id.mobile_key_intro_submit_error);

        content = (LinearLayout) findById(this.view,
                R.id.mobile_key_intro_dialog_content);
        keyContent = (LinearLayout) findById(this.view,
                R.id.mobile_key_intro_dialog_key_chooser_content);

        progress = (ProgressBar) findById(this.view,
                R.id.mobile_key_intro_dialog_progress);

        keysListView = (ListView) findById(this.view,
                R.id.mobile_key_intro_dialog_key_chooser_list);
        unlockContent = (RelativeLayout) findById(this.view,
                R.id.mobile_key_intro_dialog_key_unlock_content);
        unlockImage = (ImageView) findById(this.view,
                R.id.mobile_key_intro_dialog_key_unlock_anim);
        // Casts the unlock image's drawable to an AnimationDrawable.
        unlockAnimation = (AnimationDrawable) unlockImage.getDrawable();

        // Grab overlay image(door/lift)
        overlay = (ImageView) findById(this.view,
                R.id.mobile_key_intro_dialog_key_unlock_overlay);

        overallError = (TextViewPlus) findById(this.view,
                R.id.mobile_key_intro_overall_error);

        submitContainer = (LinearLayout) findById(this.view,
                R.id.mobile_key_intro_dialog_submit_container);
        submitContainer.setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));

        // Setup Refresh button
        refresh.setImageDrawable(mTheme.browserRefreshSelectorInverse(context));
        // Refresh disables and half-fades itself to block repeated taps; showKeys re-enables it
        // when the sync callback arrives.
        refresh.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                refresh.setEnabled(false);
                refresh.setAlpha(0.5f);
                // Before the interface exists, a tap only swaps the screen to the spinner without
                // starting a sync.
                if (keyInterface != null) {
                    IceLogger.d(TAG, "Called Sync from button push");
                    // We are going to resync, kick off the interface sync
                    keyInterface.Synchronize();
                }

                keyContent.setVisibility(View.GONE);
                content.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                submitContainer.setVisibility(View.GONE);

                // Hide any overall errors we might have
                overallError.setVisibility(View.GONE);
            }
        });
        // Refresh stays hidden and disabled until showKeys runs for the first time.
        refresh.setEnabled(false);
        refresh.setVisibility(View.INVISIBLE);

        submit.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
        // Submit either warns before releasing an existing registration or opens the invitation
        // screen.
        submit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // If a mobile key registration already exists, warn before releasing it
                if (IceCache.get(context, "MobileKeyStatus", -1) != -1 && IceCache.get(context, "MobileKeyStatus", -1) != 0) {
                    // Reads texts from mobileKeyInfo, which is set only when the load succeeds; on
                    // the failure path the submit button is hidden.
                    showReleasePopup(mobileKeyInfo.MobileKeyKeysReleaseWarningText);
                } else {
                    //Go to Invitation Screen
                    startInvitationFragment();
                }
            }
        });

        View imageGradient = findById(this.view,
                R.id.mobile_key_intro_dialog_imagegradient);
        imageGradient.setBackgroundDrawable(mTheme.blackTransGradient(context));

        // Hands the header image to the inherited baseImage field.
        baseImage = image;
        subTitle.setVisibility(View.GONE);

        // Starts the load only after all views are bound, because onPostExecute writes to them
        // directly.
        loadMobileKeyInfoContent();
    }

    /**
     * Left empty; this dialog sets no descriptions through this hook.
     */
    @Override
    protected void setIceDescriptions() {

    }

    /**
     * Loads the Info card details
     */
    private void loadMobileKeyInfoContent() {
        // The background step returns true when mobileKeyInfo is available and false when the
        // error text has to be shown; onPostExecute then updates the views on the UI thread.
        new AsyncTask<Object, Object, Boolean>() {

            @Override
            protected Boolean doInBackground(Object... params) {
                // Online path: posts language and device ids, caches a good reply, and refreshes
                // the registration status if needed.
                if (!isOffline) {
                    JSONBuilder infoBuilder = new JSONBuilder();
                    infoBuilder.addField("languageId", PropertyLanguage
                            .getInstance().getLanguageId(context));
                    infoBuilder.addField("device", GlobalSettings.getInstance().deviceId);

                    IceLogger.d(TAG, "url: " + infoUrl);

                    ServiceResponse response = Utility.post(infoUrl, infoBuilder.toString());

                    if (!response.success()) {
                        //we couldn't reach ICS, show the cached data if it exists
                        String info = IceCache.get(context, MOBILE_KEY_INFO_KEY, "");
                        if (!info.isEmpty()) {
                            // Cached info is used and offline mode is switched on, so
                            // onPostExecute goes straight to credential confirmation.
                            mobileKeyInfo = MobileKeyInfo.parseJson(info);
                            isOffline = true;
                        } else {
                            // With no reachable service and no cached info, there is nothing to
                            // show.
                            return false;
                        }
                    } else {
                        // Stores the raw reply before parsing it, so later offline starts can
                        // reuse it.
                        IceCache.put(context, MOBILE_KEY_INFO_KEY, response.mResponse);
                        mobileKeyInfo = MobileKeyInfo.parseJson(response.mResponse);

                        // Check the status to see if we need to call ICS again for the verification.
                        int currentStatus = IceCache.get(context, "MobileKeyStatus", -1);
                        IceLogger.d(TAG, "Current status: " + currentStatus);
                        // Only statuses 2 and 4 are checked again. For example, a cached 2 with a
                        // reply of "verified" becomes 3, so onPostExecute goes to credential
                        // confirmation during this same load.
                        if (currentStatus == 2 || currentStatus == 4) {
                            //We are waiting on ICS, call the check invite webservice using a saved WEB URL
                            String CheckUrl = IceCache.get(context, "InvitationCheckUrl", "");
                            // A missing or empty check URL makes the whole load fail, even though
                            // the info reply itself was parsed.
                            if ((CheckUrl != null) && (!CheckUrl.isEmpty())) {
                                response = Utility.get(CheckUrl);

                                registrationStatus = MobileKeyRegistrationStatus.parseJson(response.mResponse);
                                // Status is compared ignoring case; any value other than verified
                                // or rejected leaves the cached status as it was.
                                IceLogger.d(TAG, "Registration Status: " + registrationStatus.Status);

                                // Update status Pending = 2, Verified = 3, Rejected = 4
                                if (registrationStatus.Status.equalsIgnoreCase("verified")) {
                                    IceCache.put(context, "MobileKeyStatus", 3);
                                } else if (registrationStatus.Status.equalsIgnoreCase("rejected")) {
                                    IceCache.put(context, "MobileKeyStatus", 4);
                                }
                            } else {
                                //Something went wrong, we can't check the status
                                return false;
                            }
                        }
                    }
                } else {
                    //We are in offline mode, pull the data from the cache
                    mobileKeyInfo = MobileKeyInfo.parseJson(IceCache.get(context, MOBILE_KEY_INFO_KEY, ""));

                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The task can finish after the fragment has been detached; returning early keeps
                // it from touching views and context that no longer belong to a live fragment.
                if (!isAdded()) {
                    return;
                }
                if (success) {
                    IceLogger.d(TAG, "Got info from ICS");

                    title.setText(mobileKeyInfo.MobileKeyTitle);
                    subTitle.setText(mobileKeyInfo.MobileKeySubTitle);

                    // Without BLE or before API 21, submit is replaced by the not-supported text,
                    // but the status branches below still run.
                    if (!isBLESupport() || !checkIfSupportedVersion()) {
                        submit.setVisibility(View.GONE);
                        submitError.setText(mobileKeyInfo.MobileKeyBluetoothNotSupported);
                        submitError.setVisibility(View.VISIBLE);
                    }

                    // Sets the submit label; if the check above hid the button, it stays hidden.
                    submit.setText(mobileKeyInfo.MobileKeyInfoConfirmInvitationTitle);
                    // Fill in the ice provided images
                    IceImageManager.getInstance().loadImage(getActivity(), mobileKeyInfo.imageLarge, image);

                    if (!IceCache.get(context, "MobileKeyDeviceID", "").isEmpty()) {
                        IceLogger.d(TAG, IceCache.get(context, "MobileKeyDeviceID", ""));
                    }

                    // A verified status or offline mode leads to credential confirmation on API 21
                    // and up; on older versions, for example API 19 offline, only the info content
                    // is shown.
                    if ((IceCache.get(context, "MobileKeyStatus", -1) == 3) || isOffline) {
                        if (checkIfSupportedVersion()) {
                            showAuthenticationScreen();
                        } else {
                            content.setVisibility(View.VISIBLE);
                            progress.setVisibility(View.GONE);
                        }
                    } else {
                        if (IceCache.get(context, "MobileKeyStatus", -1) == 2) {
                            //The user has requested an invitation and is just waiting on ICS to verify invite
                            title.setText(mobileKeyInfo.MobileKeyThanksTitle);
                            subTitle.setText(mobileKeyInfo.MobileKeyThanksSubTitle);
                            description.setText(mobileKeyInfo.MobileKeyThanksText);
                            submitContainer.setVisibility(View.GONE);
                            content.setVisibility(View.VISIBLE);
                            subTitle.setVisibility(View.VISIBLE);
                            progress.setVisibility(View.GONE);
                        } else {
                            if (IceCache.get(context, "MobileKeyStatus", -1) == 4) {
                                //The user was rejected by ICS
                                title.setText(mobileKeyInfo.MobileKeyRejectedTitle);
                                subTitle.setText(mobileKeyInfo.MobileKeyRejectedSubTitle);
                                description.setText(mobileKeyInfo.MobileKeyRejectedText);
                                submitContainer.setVisibility(View.GONE);
                                content.setVisibility(View.VISIBLE);
                                subTitle.setVisibility(View.VISIBLE);
                                progress.setVisibility(View.GONE);
                            } else {
                                //The user has not requested an invitation yet.
                                description.setText(mobileKeyInfo.MobileKeyText);
                                subTitle.setVisibility(View.VISIBLE);
                                content.setVisibility(View.VISIBLE);
                                submitContainer.setVisibility(View.VISIBLE);
                                progress.setVisibility(View.GONE);
                            }
                        }
                    }

                    // Runs after any branch above. If no secure lock is set, a popup is shown and
                    // submit and refresh are hidden.
                    if (!isDeviceSecure()) {
                        showSecurityPopup();
                        // A missing status reads as 0 here, unlike the -1 default used elsewhere.
                        // So a first-time user stays on the page, while any stored status closes
                        // the dialog.
                        if ((IceCache.get(context, "MobileKeyStatus", 0) != 0)) {
                            content.setVisibility(View.INVISIBLE);
                            dismiss();
                        }
                        submitContainer.setVisibility(View.GONE);
                        refresh.setVisibility(View.INVISIBLE);

                    }
                } else {
                    //Something went horribly wrong.
                    subTitle.setText("Error");
                    // Fixed English texts are used here because mobileKeyInfo may not exist on
                    // this path.
                    description.setText("Unable to retrieve needed Mobile Key Info");
                    description.setTextColor(Color.RED);

                    //Hide things we don't need since we are throwing error
                    content.setVisibility(View.VISIBLE);
                    subTitle.setVisibility(View.VISIBLE);
                    submit.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                    IceLogger.d(TAG, "Failed");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Unlock results from the key interface. Success vibrates for 500 ms, cancels the timeout,
     * deactivates the key and closes the dialog; failure returns to the key list.
     */
    MobileKeyListener keyListener = new MobileKeyListener() {
        @Override
        public void UnlockSuccessful() {
            IceLogger.d(TAG, "WOOHOO door unlocked");
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for half a second
            v.vibrate(500);

            // Make sure we remove the deactiation
            content.removeCallbacks(keyDeactivationRunnable);
            keyInterface.DeactivateKey();

            //When they manage to unlock the door we should exit and reset
            dismiss();

        }

        @Override
        public void UnlockFailed() {
            IceLogger.d(TAG, "So sad door unlock failed");
            // Three short pulses signal failure, unlike the single long pulse used for success.
            vibrateFailed();

            // Make sure we remove the deactiation
            content.removeCallbacks(keyDeactivationRunnable);

            keyInterface.DeactivateKey();
            // The view changes are posted through runOnUiThread, so this callback does not have to
            // run on the UI thread.
            getActivity().runOnUiThread(displayKeyRunnable);
        }
    };

    /**
     * Brings back the key list and hides the unlock animation area.
     */
    Runnable displayKeyRunnable = new Runnable() {

        @Override
        public void run() {
            subTitle.setVisibility(View.GONE);
            unlockContent.setVisibility(View.GONE);
            keyContent.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Show keys chooser view.
     */
    private void showKeys() {
        // Fetches the valid keys from the interface. With at least one key it shows the selectable
        // list; otherwise it shows a screen offering to release the registration.
        IceLogger.d(TAG, "called showKeys");
        keys = keyInterface.GetAllValidKeys();
        IceLogger.d(TAG, "Got list of keys");
        // A null list is handled the same way as an empty one.
        if (keys != null && keys.size() > 0) {
            // If Bluetooth is off, this asks the user to enable it, but the list is still shown.
            checkBluetoothEnabled();
            //Make sure the invitation viewer is not visible
            content.setVisibility(View.GONE);

            // A new adapter is built on every call, so it holds the list just fetched.
            keyAdapter = new MobileKeyAdapter(context, keys);
            keysListView.setAdapter(keyAdapter);
            keysListView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    IceLogger.d(TAG, "Selected key: " + position);
                    // With Bluetooth off, a tap asks to enable it instead of activating the key.
                    if (bluetoothAdapter.isEnabled()) {
                        try {
                            // A false result gives the failure vibration and leaves the list on
                            // screen.
                            if (!keyInterface.ActivateKey(keys.get(position))) {
                                vibrateFailed();
                                return;
                            }
                        } catch (MobileKeyExpiredException e) {
                            // An expired key shows the error popup, then calls showKeys again to
                            // fetch the current list.
                            showErrorPopup(mobileKeyInfo.MobileKeyKeyExpiredError, mobileKeyInfo.MobileKeyKeyExpiredOkTitle);
                            showKeys();
                            return;
                        }

                        int color = mTheme.getStyleColor(context, R.attr.section_bg);
                        // The overlay is chosen for a light or dark section background; 0 means
                        // none, and the image already set stays.
                        int overlay_res = keyInterface.getVendorOverlay(IceThemeUtils.isColorLight(color));
                        if (overlay_res != 0) {
                            overlay.setImageResource(overlay_res);
                        }

                        subTitle.setVisibility(View.GONE);
                        keyContent.setVisibility(View.GONE);
                        unlockContent.setVisibility(View.VISIBLE);
                        refresh.setVisibility(View.INVISIBLE);

                        unlockAnimation.start();
                        // Goes back to the list after 10000 ms unless an unlock callback or
                        // onPause cancels this first.
                        content.postDelayed(keyDeactivationRunnable, 10000);
                    } else {
                        checkBluetoothEnabled();
                    }
                }
            });
            subTitle.setVisibility(View.GONE);
            keyContent.setVisibility(View.VISIBLE);
        } else {
            //Similar to the Mobile Key not set up UI, but we release keys (Special for Manually Retracted).
            keyContent.setVisibility(View.GONE);
            description.setText(mobileKeyInfo.MobileKeyKeysNoneText);
            subTitle.setVisibility(View.GONE);
            title.setText(mobileKeyInfo.MobileKeyKeysTitle);
            content.setVisibility(View.VISIBLE);
            // The submit button is relabelled as release. Tapping it goes through the same
            // listener, which shows the release warning when a non-zero status is stored.
            submit.setText(mobileKeyInfo.MobileKeyKeysReleaseTitle);
            submit.setVisibility(View.VISIBLE);
            submitContainer.setVisibility(View.VISIBLE);
        }

        // Both branches end here, hiding the spinner and undoing the disabled state set by a
        // refresh tap.
        progress.setVisibility(View.GONE);
        refresh.setVisibility(View.VISIBLE);
        refresh.setEnabled(true);
    }

    /**
     * Runnable to deaction the key and go back to list after 10 seconds of no
     * key usage.
     */
    Runnable keyDeactivationRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs when the ten seconds pass without an unlock callback. It deactivates the key
            // and re-attaches the existing adapter so the list is drawn again.
            IceLogger.d(TAG, "Deactivation keys");
            subTitle.setVisibility(View.GONE);
            keyInterface.DeactivateKey();
            keysListView.setAdapter(keyAdapter);
            unlockContent.setVisibility(View.GONE);
            keyContent.setVisibility(View.VISIBLE);
            refresh.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Determines if this is a supported OS version (Lollipop or above)
     */
    private boolean checkIfSupportedVersion() {
        // True from API 21 onward.
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Method to check if bluetooth is enabled, asking the user to enable it if not
     */
    private boolean checkBluetoothEnabled() {
        // Returns true when Bluetooth is on. Otherwise it opens the system enable request, whose
        // result comes back to onActivityResult under REQUEST_ENABLE_BT.
        IceLogger.d(TAG, "Bluetooth: " + bluetoothAdapter.isEnabled());
        if (!bluetoothAdapter.isEnabled()) {

            Intent intentBtEnabled = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intentBtEnabled, REQUEST_ENABLE_BT);
            return false;
        }

        return true;
    }

    /**
     * Asks the package manager whether the device reports the Bluetooth LE feature.
     */
    private boolean isBLESupport() {
        return context
                .getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * A single gray button that only closes the popup.
     */
    private void showSecurityPopup() {
        final IceDialog iceDialog = new IceDialog(getActivity());
        iceDialog.setMessage(mobileKeyInfo.MobileKeyDeviceSecurityError);
        iceDialog.setGrayButton(mobileKeyInfo.MobileKeyDeviceSecurityDisabledOkTitle);
        iceDialog.setGrayButtonClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                iceDialog.dismiss();
            }
        });
        iceDialog.show();
    }

    /**
     * Generic one-button popup with the given message and button label.
     */
    private void showErrorPopup(String Text, String Ok) {
        final IceDialog iceDialog = new IceDialog(getActivity());
        iceDialog.setMessage(Text);
        iceDialog.setGrayButton(Ok);
        iceDialog.setGrayButtonClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                iceDialog.dismiss();
            }
        });
        iceDialog.show();
    }

    /**
     * The red button stores status 0 and opens the invitation screen; the gray button only closes
     * the popup.
     */
    private void showReleasePopup(String Text) {
        final IceDialog iceDialog = new IceDialog(getActivity());
        iceDialog.setMessage(Text);
        iceDialog.setRedButton(mobileKeyInfo.MobileKeyReleaseAcceptTitle);
        iceDialog.setRedButtonClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                iceDialog.dismiss();
                //STILL NEED TO CALL UNREGISTEREND POINT from VB
                IceCache.put(context, "MobileKeyStatus", 0);
                // With status 0 now stored, later submit taps skip this warning.
                startInvitationFragment();
            }
        });
        iceDialog.setGrayButton(mobileKeyInfo.MobileKeyReleaseCancelTitle);
        iceDialog.setGrayButtonClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                iceDialog.dismiss();
            }
        });
        iceDialog.show();
    }

    /**
     * Creates the key interface and attaches both listeners before Initialize, so sync and unlock
     * callbacks have handlers. A successful start triggers the first sync, while a failed start
     * triggers nothing.
     */
    private void initInterface() {
        // Create new Interface class for VB
        keyInterface = new MobileKeyInterfaceNone();
        keyInterface.setSyncListener(syncListener);
        keyInterface.setKeyListener(keyListener);
        // Requires that context is an Activity, since it is cast directly.
        keyInterface.Initialize((Activity)context, new MobileKeyInitializationListener() {

            @Override
            public void InitializationCompleted() {
                IceLogger.d(TAG, "Init mobile key interface complete");
                // now that we are initialized lets call sync again
                IceLogger.d(TAG, "Called sync after init interface");
                keyInterface.Synchronize();

            }

            @Override
            public void InitializationCompletedFailed() {
                // do noting for now
            }
        });

    }

    /**
     * Handles the two request codes this class starts: the Bluetooth enable request and the
     * credential confirmation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {
            // Syncs only if the user actually turned Bluetooth on; this code is reached from
            // showKeys, which runs only after the interface exists.
            if (bluetoothAdapter.isEnabled()) {
                // A bit of a cheat trying to refresh the list
                IceLogger.d(TAG, "Called sync because BT active now.");
                keyInterface.Synchronize();
            }
        } else if (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS) {
            // Confirmed credentials start the key interface; any other result closes the dialog.
            if (resultCode == Activity.RESULT_OK) {
                IceLogger.d(TAG, "Initializing mobile key interface.");
                initInterface();
            } else {
                dismiss();
            }
        }
    }

    /**
     * Mobile Key sync listener to handle callbacks
     */
    private MobileKeySyncListener syncListener = new MobileKeySyncListener() {

        // Clears the cached retry counter, hides earlier errors and rebuilds the key screen.
        @Override
        public void SyncCompleted() {
            //reset number of retries
            IceCache.put(context, "MobileKeyBackgroundSyncRetryCount", 0);
            IceLogger.d(TAG, "Completed Key Sync");
            overallError.setVisibility(View.GONE);
            showKeys();
        }

        // Clears the retry counter and reports the failure in the overall error text.
        @Override
        public void SyncFailed() {
            //reset number of retries
            IceCache.put(context, "MobileKeyBackgroundSyncRetryCount", 0);
            IceLogger.d(TAG, "Failed Key Sync");

            //Something went wrong try and post a message if appropriate.
            if (IceCache.get(context, "MobileKeyStatus", 99) == 0) {
                // This either means they haven't requested an invite yet, or they revoked the invite.
                overallError.setText(mobileKeyInfo.MobileKeyKeyRetrievalError);
                overallError.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                refresh.setVisibility(View.GONE);
            } else {
                // Picks the network text only when no connection is active or connecting, then
                // shows whatever keys the interface still returns.
                if (isNetworkConnected()) {
                    overallError.setText(mobileKeyInfo.MobileKeyKeyRetrievalError);
                } else {
                    overallError.setText(mobileKeyInfo.MobileKeyNetworkError);
                }
                overallError.setVisibility(View.VISIBLE);
                showKeys();
            }
        }
    };

    /**
     * Needs a network connection: it opens the invitation dialog with the same info URL and closes
     * this one. Without a connection it only shows the network error.
     */
    private void startInvitationFragment() {
        if (isNetworkConnected()) {
            Bundle args = new Bundle();
            args.putString("url", infoUrl);

            MobileKeyInvitationDialogFragment invitationDialog = new MobileKeyInvitationDialogFragment();
            invitationDialog.setArguments(args);
            invitationDialog.show(((Activity) context)
                    .getFragmentManager(), "MobileKeyInvitationDialogFragment");
            dismiss();
        } else {
            overallError.setText(mobileKeyInfo.MobileKeyNetworkError);
            overallError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the keyguard for its default credential screen, since both title and description are
     * null. A null intent means nothing further happens here.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showAuthenticationScreen() {
        // Create the Confirm Credentials screen. You can customize the title and description. Or
        // we will provide a generic one for you if you leave it null
        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
        if (intent != null) {
            if (getActivity() != null) {
                startActivityForResult(intent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS);
            } else {
                IceLogger.d(TAG, "Tried to call showAuthenticationScreen() but no activity");
                // Without an activity there is nothing to start the result from, so the dialog
                // closes; state loss is allowed for this close.
                this.dismissAllowingStateLoss();
            }
        }
    }

    private boolean isDeviceSecure() {
        // True when a PIN, pattern or password lock, or a locked SIM, is set.
        return keyguardManager.isKeyguardSecure();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A connection that is still being set up counts as connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    private void vibrateFailed() {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // do 3 quick pulse
        long[] pattern = {0, 250, 100, 250, 100, 250};
        // Timings in milliseconds alternate wait and vibrate: 0 ms wait, then 250 on and 100 off,
        // three times; -1 means the pattern is not repeated.
        v.vibrate(pattern, -1);
    }
}
