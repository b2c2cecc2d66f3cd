/*
 * Shows and edits app-wide settings: build version, push registration state, the remote settings
 * URL and every value loaded from it, guest SID lookup, room-controls options, screen density,
 * navigation bar and logging. getViews binds the widgets and fills them from IceCache and the
 * GlobalSettings singleton, then starts a guest SID lookup; setListeners wires buttons whose
 * background tasks call web services and update the singletons GlobalSettings, GuestSidInfo and
 * GuestUserInfo. Saving, or leaving with Back, goes through relaunchApp, which writes IceCache
 * only when saving and then restarts IceApplication. Tablet-only widgets are bound and given
 * listeners only when Utility.isTabletDevice is true, so getViews, setListeners and relaunchApp
 * must all use that same check.
 */
package com.tornelia.icedroidplus.core.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.android.widget.RadioButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.GuestSidInfo;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.gcm.GCMRegistrar;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.GuestUserInfoStorage;
import com.tornelia.icedroidplus.core.utility.mobilekey.MobileKeyInterface;
import com.tornelia.icedroidplus.core.utility.mobilekey.MobileKeyInterfaceNone;

/**
 * setListeners dereferences widgets that getViews assigns, so getViews must have run before
 * setListeners is called.
 */
public class GlobalSettingsIceActivity extends BaseIceActivity {
    public static final String TAG = "GlobalSettingsIceActivity";

    /**
     * Declared as TextView but bound to an EditTextPlus. Its text is persisted under the
     * "remoteSettingsURL" cache key and must pass valid() before a refresh or a save.
     */
    private TextView remoteSettingsUrl;
    private TextViewPlus version;
    private TextViewPlus gcm;
    private TextView gcmId;

    private ButtonPlus remoteSettingsUrlRefresh;
    /**
     * One spinner shared by the remote settings refresh and the guest SID lookup chain; each
     * failure path hides it, and on success loadGuestSIDInfo hides it.
     */
    private ProgressBar filterProgress;

    /**
     * Bound to an EditTextPlus and first filled from the "userSID" cache key, then replaced by
     * GlobalSettings.guestSID whenever loadRemoteSettingsDisplay runs.
     */
    private TextView guestSID;
    private ButtonPlus verifySID;
    private TextViewPlus guestId;
    private TextViewPlus guestName;
    private TextViewPlus roomNumber;

    private TextView roomControlsUrl;
    /**
     * Bound only on tablets, so it stays null on other devices; relaunchApp and the register
     * listener only touch it behind the tablet check.
     */
    private TextView roomControlsRoom;
    private ButtonPlus registerRoomControls;
    /**
     * The three radio buttons stand for the "roomControlsTypeOverride" values 0, 1 and 2, in that
     * order.
     */
    private RadioButtonPlus roomControlsDefault;
    private RadioButtonPlus roomControlsNative;
    private RadioButtonPlus roomControlsWeb;

    private CheckBox debugICEDescriptions;
    private CheckBox loggingEnabledBox;

    private ButtonPlus save;
    private ButtonPlus setDensity;

    private CheckBox hideNavigationBar;
    /**
     * Navigation bar state read from the build property when the screen opened; the checkbox
     * listener and relaunchApp compare against it to detect a change that needs a restart.
     */
    private boolean navigationBarHidden;

    private TextViewPlus mobibleKeyType;
    private TextViewPlus mobibleKeyVersion;
    private TextViewPlus mobibleKeyEndPoint;

    /**
     * Set only when a "MobileKeyConfig" entry exists in the cache; otherwise it stays null.
     */
    private MobileKeyInterface keyInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hands the layout id to BaseIceActivity, which sets up the screen with it.
        super.onCreate(savedInstanceState, R.layout.global_settings_activity_layout);
    }

    @Override
    protected void getViews() {

        // Joins version and build with a dot and adds "-type" only when the type string is
        // non-empty; for example version "3.2", build "105" and type "beta" give "Version:
        // 3.2.105-beta", while an empty type gives "Version: 3.2.105".
        String versionString = "";
        versionString += "Version: ";
        versionString += getString(R.string.version);
        versionString += ".";
        versionString += getString(R.string.build);
        versionString += Utility.isStringNullOrEmpty(getString(R.string.type)) ? "" : "-" + getString(
                R.string.type);
        this.version = (TextViewPlus) findViewById(R.id.globalsettings_version);
        this.version.setText(versionString);

        this.gcm = (TextViewPlus) findViewById(R.id.globalsettings_gcm);
        // The label reflects the registration id only at the moment the screen is built; nothing
        // on this screen refreshes it later.
        if (!Utility.isStringNullOrEmpty(GCMRegistrar.gcmRegistrationId)) {
            this.gcm.setText("GCM Registered");
        } else {
            this.gcm.setText("GCM Unregistered");
        }
        this.gcmId = (TextView) findViewById(R.id.globalsettings_gcmid);
        this.gcmId.setText(GCMRegistrar.gcmRegistrationId);

        // Falls back to the bundled R.string.remote_settings_url when no URL has been cached yet.
        this.remoteSettingsUrl = (EditTextPlus) findViewById(R.id.globalsettings_remotesettingsurl);
        this.remoteSettingsUrl.setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
        this.remoteSettingsUrl.setText(IceCache.get(context, "remoteSettingsURL",
                getString(R.string.remote_settings_url)));

        this.remoteSettingsUrlRefresh = (ButtonPlus) findViewById(R.id.globalsettings_remotesettingsurlrefresh);
        this.remoteSettingsUrlRefresh.setBackgroundDrawable(mTheme
                .rectRoundCornerGradientFormButton(context));

        this.filterProgress = (ProgressBar) findViewById(R.id.filterprogress);
        this.filterProgress.bringToFront();

        this.verifySID = (ButtonPlus) findViewById(R.id.globalsettings_verify);
        this.verifySID.setBackgroundDrawable(mTheme.rectRoundCornerGradientFormButton(context));

        this.guestId = (TextViewPlus) findViewById(R.id.globalsettings_guestid);
        this.guestName = (TextViewPlus) findViewById(R.id.globalsettings_userName);
        this.roomNumber = (TextViewPlus) findViewById(R.id.globalsettings_roomNumber);
        this.guestSID = (EditTextPlus) findViewById(R.id.globalsettings_usersid);
        this.guestSID.setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
        // This cached SID is only a placeholder: loadRemoteSettingsDisplay, called further down,
        // overwrites it before the SID is read for verification.
        this.guestSID.setText(IceCache.get(context, "userSID", ""));

        // Every widget bound inside this block exists only on tablets; on other devices these
        // fields stay null, which is why setListeners and relaunchApp repeat this same check
        // before touching them.
        if (Utility.isTabletDevice(this)) {

            int padding = mTheme.dpToPx(this, 8);
            // Moves initial focus to the container view instead of leaving it on one of the text
            // fields.
            findViewById(R.id.globalsettings).requestFocus();
            this.gcmId.setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
            this.gcmId.setPadding(padding, padding, padding, padding);
            this.guestSID.setPadding(padding, padding, padding, padding);

            this.roomControlsRoom = (EditTextPlus) findViewById(R.id.globalsettings_roomcontrolsroom);
            this.roomControlsRoom.setBackgroundDrawable(mTheme.rectRoundCornerGradientForm(context));
            this.roomControlsRoom.setPadding(padding, padding, padding, padding);
            this.roomControlsRoom.setText(IceCache.get(context, "roomControlsRoom", ""));

            this.registerRoomControls = (ButtonPlus) findViewById(R.id.globalsettings_registerroomcontrols);
            this.registerRoomControls.setBackgroundDrawable(mTheme
                    .rectRoundCornerGradientFormButton(context));

            this.roomControlsDefault = (RadioButtonPlus) findViewById(R.id.globalsettings_roomcontrolstype_default);
            this.roomControlsDefault.setBackgroundDrawable(mTheme
                    .buttonBgLeftCheckedFormSelector(context));
            this.roomControlsDefault.setTextColor(mTheme.buttonTextCheckedSelector(context));

            this.roomControlsNative = (RadioButtonPlus) findViewById(R.id.globalsettings_roomcontrolstype_native);
            this.roomControlsNative.setBackgroundDrawable(mTheme
                    .buttonLightBgCenterCheckedSelector(context));
            this.roomControlsNative.setTextColor(mTheme.buttonTextCheckedSelector(context));

            this.roomControlsWeb = (RadioButtonPlus) findViewById(R.id.globalsettings_roomcontrolstype_web);
            this.roomControlsWeb.setBackgroundDrawable(mTheme
                    .buttonBgRightCheckedFormSelector(context));
            this.roomControlsWeb.setTextColor(mTheme.buttonTextCheckedSelector(context));

            // The stored override is 0 for default, 1 for native and 2 for web; any other value
            // matches no case and leaves the three buttons as the layout defines them.
            int roomControlsType = IceCache.get(context, "roomControlsTypeOverride", 0);
            switch (roomControlsType) {
                case 0:
                    this.roomControlsDefault.setChecked(true);
                    this.roomControlsNative.setChecked(false);
                    this.roomControlsWeb.setChecked(false);
                    break;
                case 1:
                    this.roomControlsDefault.setChecked(false);
                    this.roomControlsNative.setChecked(true);
                    this.roomControlsWeb.setChecked(false);
                    break;
                case 2:
                    this.roomControlsDefault.setChecked(false);
                    this.roomControlsNative.setChecked(false);
                    this.roomControlsWeb.setChecked(true);
                    break;
            }

            hideNavigationBar = (CheckBox) findViewById(R.id.globalsettings_hidenavigationbar);
            // A property value of exactly "1" counts as hidden; any other value, including an
            // empty one, counts as shown.
            navigationBarHidden = Utility.readFromBuildProp("qemu.hw.mainkeys").equals("1");
            hideNavigationBar.setChecked(navigationBarHidden);
            // The checkbox is shown on every tablet but can only be changed when the device is
            // flagged as an in-room device.
            hideNavigationBar.setEnabled(GlobalSettings.getInstance().isInRoomDevice);
        }

        setDensity = (ButtonPlus) findViewById(R.id.globalsettings_setdensity);
        setDensity.setBackgroundDrawable(mTheme.rectRoundCornerGradientFormButton(context));

        // The density button has three states: the current density equal to the original value
        // offers "SET TO TABLET", equal to the target offers "SET TO ORIGINAL", and any other
        // value, or a device where isNexus7 is false, disables it at half opacity.
        boolean isNexus7 = Utility.isNexus7();
        String originalDensity = Utility.getNexus7OriginalDensity();
        String targetDensity = Utility.getNexus7TargetDensity();
        String currentDensity = Utility.readFromBuildProp("ro.sf.lcd_density");
        if (isNexus7) {
            if (currentDensity.equals(originalDensity)) {
                this.setDensity.setText("SET TO TABLET");
                this.setDensity.setEnabled(true);
                this.setDensity.setAlpha(1);
            } else if (currentDensity.equals(targetDensity)) {
                this.setDensity.setText("SET TO ORIGINAL");
                this.setDensity.setEnabled(true);
                this.setDensity.setAlpha(1);
            } else {
                this.setDensity.setText("NOT AVAILABLE");
                this.setDensity.setEnabled(false);
                this.setDensity.setAlpha(0.5f);
            }
        } else {
            this.setDensity.setText("NOT AVAILABLE");
            this.setDensity.setEnabled(false);
            this.setDensity.setAlpha(0.5f);
        }

        this.debugICEDescriptions = (CheckBox) findViewById(R.id.globalsettings_debugicedescriptions);
        this.debugICEDescriptions.setChecked(GlobalSettings.getInstance().debugICEDescriptions());

        this.loggingEnabledBox = (CheckBox) findViewById(R.id.globalsettings_loggingenabledbox);
        this.loggingEnabledBox
                .setChecked(IceCache.get(context, "loggingEnabled", false));

        this.save = (ButtonPlus) findViewById(R.id.globalsettings_savebutton);
        this.save.setBackgroundDrawable(mTheme.rectRoundCornerGradientFormButton(context));

        // Must run before the SID is read below, because it replaces the field text with
        // GlobalSettings.guestSID; the lookup therefore uses the singleton's SID, not the cached
        // one.
        loadRemoteSettingsDisplay();

        // The mobile key labels are filled here once and are not refreshed by any listener on this
        // screen.
        loadMobileKeyValues();

        // Looks up the guest profile as soon as the screen opens when a SID is known; otherwise
        // only a prompt is shown and the guest fields stay empty.
        String sid = this.guestSID.getText().toString();
        if (!Utility.isStringNullOrEmpty(sid)) {
            verifyGuestSID(sid);
        } else {
            Toast.makeText(this, "Please Enter UserSID", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void setListeners() {

        // Hides the soft keyboard first, then looks up the SID; an empty field only shows a toast
        // and sends no request.
        this.verifySID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                String sid = guestSID.getText().toString();
                if (!Utility.isStringNullOrEmpty(sid)) {
                    verifyGuestSID(sid);
                } else {
                    Toast.makeText(context, "Please Enter User SID", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Clears focus from both text fields before validating; an invalid URL keeps the screen
        // open, and a valid one saves everything and relaunches through relaunchApp(true).
        this.save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                remoteSettingsUrl.clearFocus();
                guestSID.clearFocus();

                if (valid()) {
                    relaunchApp(true);
                }
            }
        });

        // Asks for confirmation first, because the write in the positive button forces a device
        // reboot; Cancel does nothing.
        this.setDensity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(GlobalSettingsIceActivity.this);
                alert.setTitle("Warning");
                alert.setMessage("Changing this value will force the device to restart immediately. Are you sure you want to change this?");
                alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Re-reads the density when the user confirms and toggles it: if it equals
                        // the target, the original is written; in every other case the target is
                        // written.
                        String currentDensity = Utility.readFromBuildProp("ro.sf.lcd_density");
                        String targetDensity = Utility.getNexus7TargetDensity();
                        if (currentDensity.equals(Utility.getNexus7TargetDensity())) {
                            targetDensity = Utility.getNexus7OriginalDensity();
                        }

                        // Change lcd_density and forces a device reboot
                        Utility.writeToBuildProp("ro.sf.lcd_density", targetDensity);
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                });
                AlertDialog dialog = alert.show();
                // Tapping outside the dialog does not dismiss it, so the user must choose Yes or
                // Cancel.
                dialog.setCanceledOnTouchOutside(false);
            }
        });

        // valid() may first reset an empty URL to the default; the button stays disabled until
        // onPostExecute re-enables it, whatever the outcome, so only one refresh runs at a time.
        this.remoteSettingsUrlRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (valid()) {
                    remoteSettingsUrlRefresh.setEnabled(false);
                    new AsyncTask<Object, Object, Boolean>() {
                        @Override
                        protected void onPreExecute() {
                            filterProgress.setVisibility(View.VISIBLE);
                            remoteSettingsUrl.clearFocus();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }

                        @Override
                        protected Boolean doInBackground(Object... params) {
                            Boolean b = false;
                            ServiceResponse response = Utility.get(remoteSettingsUrl.getText().toString());
                            // On success the cached SID is dropped and parsePropertyJson refills
                            // the singleton, including guestSID, which onPostExecute then
                            // verifies; on failure nothing is changed.
                            if (response.success()) {

                                // Clear old guest sid
                                IceCache.put(context, "userSID", null);

                                GlobalSettings.getInstance().parsePropertyJson(response.mResponse);
                                b = true;
                            }
                            return b;
                        }

                        @Override
                        protected void onPostExecute(Boolean success) {
                            // The spinner is left visible on success because verifyGuestSID shows
                            // it again and loadGuestSIDInfo hides it when that chain ends.
                            if (success) {
                                loadRemoteSettingsDisplay();
                                verifyGuestSID(GlobalSettings.getInstance().guestSID);
                                // After a refresh the density button is enabled only when the
                                // device is in-room, isNexus7 is true and the current density is
                                // not already the target; for example an in-room device at the
                                // target density gets a disabled button at half opacity.
                                setDensity.setEnabled(GlobalSettings.getInstance().isInRoomDevice && Utility.isNexus7() && !Utility.readFromBuildProp("ro.sf.lcd_density").equals(Utility.getNexus7TargetDensity()));
                                setDensity.setAlpha(GlobalSettings.getInstance().isInRoomDevice && Utility.isNexus7() && !Utility.readFromBuildProp("ro.sf.lcd_density").equals(Utility.getNexus7TargetDensity()) ? 1 : 0.5f);
                                // hideNavigationBar exists only on tablets, so its enabled state
                                // is updated only behind this check.
                                if (Utility.isTabletDevice(GlobalSettingsIceActivity.this)) {
                                    hideNavigationBar.setEnabled(GlobalSettings.getInstance().isInRoomDevice);
                                }
                                Toast.makeText(getApplicationContext(), "Successfully retrieved remote settings configuration", Toast.LENGTH_LONG).show();
                            } else {
                                filterProgress.setVisibility(View.GONE);
                                Toast.makeText(getApplicationContext(), "There was a problem retrieving remote settings configuration", Toast.LENGTH_LONG).show();
                            }
                            remoteSettingsUrlRefresh.setEnabled(true);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        // The listeners below are attached only on tablets, matching the widgets bound in the
        // tablet block of getViews.
        if (Utility.isTabletDevice(GlobalSettingsIceActivity.this)) {
            // Each radio button writes its override to the cache as soon as it is checked, without
            // waiting for Save; unchecked events are ignored, so only the newly selected value is
            // stored.
            this.roomControlsDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        IceCache.put(GlobalSettingsIceActivity.this.context, "roomControlsTypeOverride", 0);
                    }
                }
            });

            this.roomControlsNative.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        IceCache.put(GlobalSettingsIceActivity.this.context, "roomControlsTypeOverride", 1);
                    }
                }
            });

            this.roomControlsWeb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        IceCache.put(GlobalSettingsIceActivity.this.context, "roomControlsTypeOverride", 2);
                    }
                }
            });

            // Gaining focus clears the field's activated state.
            this.guestSID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        v.setActivated(false);
                   }
                 }
            });

            // Compares the new checkbox value with the value read at load: a difference asks for
            // confirmation, and Yes relabels the save button "RESTART DEVICE". Cancel restores the
            // old value, which fires this listener again with an equal value and relabels the
            // button back to "SAVE".
            this.hideNavigationBar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked != navigationBarHidden) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(GlobalSettingsIceActivity.this);
                        alert.setTitle("Warning");
                        alert.setMessage("Changing this value will force the device to restart. Are you sure you want to change this?");
                        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                save.setText("RESTART DEVICE");
                            }
                        });
                        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                hideNavigationBar.setChecked(navigationBarHidden);
                            }
                        });
                        AlertDialog dialog = alert.show();
                        dialog.setCanceledOnTouchOutside(false);
                    } else {
                        save.setText("SAVE");
                    }
                }
            });

            this.loggingEnabledBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    loggingEnabledBox.setChecked(isChecked);
                }
            });

            // Needs both a room id and a push registration id; if either is empty the task returns
            // false without any request and the failure toast is shown.
            this.registerRoomControls.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    registerRoomControls.setEnabled(false);
                    new AsyncTask<Object, Object, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Object... objects) {
                            Boolean b = false;
                            if (!Utility.isStringNullOrEmpty(roomControlsRoom.getText().toString()) && !Utility.isStringNullOrEmpty(GCMRegistrar.gcmRegistrationId)) {
                                JSONBuilder builder = new JSONBuilder();
                                // Posts a JSON body with deviceID and roomID to the room controls
                                // URL plus "/auth_requests".
                                builder.addField("deviceID", GCMRegistrar.gcmRegistrationId);
                                builder.addField("roomID", roomControlsRoom.getText().toString());
                                ServiceResponse response = Utility.post(GlobalSettings.getInstance().roomControlsUrl + "/auth_requests", builder.toString(), true);
                                b = response.success();
                            }
                            return b;
                        }

                        @Override
                        protected void onPostExecute(Boolean success) {
                            if (success) {
                                Toast.makeText(getApplicationContext(), "Room controls registered successfully", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "There was a problem registering room controls", Toast.LENGTH_LONG).show();
                            }
                            // Re-enabled on both success and failure so that registration can be
                            // retried.
                            registerRoomControls.setEnabled(true);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
    }

    /**
     * This screen adds no ICE descriptions, so the base hook is left empty.
     */
    @Override
    protected void setIceDescriptions() {
    }

    /**
     * Back discards unsaved edits but still restarts the app through relaunchApp(false).
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        relaunchApp(false);
    }

    /**
     * With saveSettings false this only restarts IceApplication; with true it first copies the
     * screen values into GlobalSettings, IceCache, IceLogger and, when changed, the build
     * properties.
     */
    private void relaunchApp(boolean saveSettings) {

        if (saveSettings) {

            // An empty field leaves the singleton's previous guest SID in place instead of
            // clearing it.
            if (!Utility.isStringNullOrEmpty(this.guestSID.getText().toString())) {
                GlobalSettings.getInstance().guestSID = this.guestSID.getText().toString();
            }

            // SID and room are cached only on tablets; an empty value removes its key rather than
            // storing an empty string.
            if (Utility.isTabletDevice(this)) {

                if (!Utility.isStringNullOrEmpty(this.guestSID.getText().toString())) {
                    IceCache.put(context, "userSID", this.guestSID.getText().toString());
                } else {
                    IceCache.remove(context, "userSID");
                }

                if (!Utility.isStringNullOrEmpty(this.roomControlsRoom.getText().toString())) {
                    IceCache.put(context, "roomControlsRoom", this.roomControlsRoom.getText().toString());
                } else {
                    IceCache.remove(context, "roomControlsRoom");
                }
            }

            // URL, debug flag and logging flag are cached on every device type.
            IceCache.put(context, "remoteSettingsURL", this.remoteSettingsUrl.getText().toString());
            IceCache.put(context, "debugICEDescriptions", this.debugICEDescriptions.isChecked());
            IceCache.put(context, "loggingEnabled", this.loggingEnabledBox.isChecked());

            // The property is written only when the checkbox differs from the value read at load;
            // "1" hides the navigation bar and "0" shows it.
            if (Utility.isTabletDevice(this) && hideNavigationBar.isChecked() != navigationBarHidden) {
                Utility.writeToBuildProp("qemu.hw.mainkeys", hideNavigationBar.isChecked() ? "1" : "0");
            }

            // Apply the logging setting
            IceLogger.isLoggingEnabled = loggingEnabledBox.isChecked();
        }

        // Restarts the app at IceApplication with this screen's extras forwarded through
        // passExtrasTo, then closes this screen.
        Intent intent = new Intent(this, IceApplication.class);
        this.passExtrasTo(intent);
        startActivity(intent);
        finish();
    }

    /**
     * The type label is always "None". A non-empty "MobileKeyConfig" entry sets keyInterface to
     * MobileKeyInterfaceNone and leaves the version and endpoint labels as the layout defines
     * them; otherwise they show "NA" and "No Credentials Found".
     */
    private void loadMobileKeyValues() {

        //Initialize the widgets
        this.mobibleKeyType = (TextViewPlus) findViewById(R.id.globalsettings_mobilekeytype);
        this.mobibleKeyVersion = (TextViewPlus) findViewById(R.id.globalsettings_mobilekeysdkversion);
        this.mobibleKeyEndPoint = (TextViewPlus) findViewById(R.id.globalsettings_mobilekeyendpoint);

        // Default  set to none
        this.mobibleKeyType.setText("None");

        if (!IceCache.get(context, "MobileKeyConfig", "").isEmpty()) {
            keyInterface =  new MobileKeyInterfaceNone();

        } else {
            this.mobibleKeyVersion.setText("NA");
            this.mobibleKeyEndPoint.setText("No Credentials Found");
        }
    }

    /**
     * Copies the remote settings values from the GlobalSettings singleton into read-only labels,
     * looking each view up by id on every call. It also overwrites the editable SID field, so text
     * typed there but not saved is replaced by GlobalSettings.guestSID after a refresh.
     */
    private void loadRemoteSettingsDisplay() {
        this.guestSID.setText(GlobalSettings.getInstance().guestSID);
        ((TextViewPlus) findViewById(R.id.globalsettings_remoteicsurl)).setText(GlobalSettings.getInstance().rsIcsUrl);
        ((TextViewPlus) findViewById(R.id.globalsettings_remotefeedsurl)).setText(GlobalSettings.getInstance().rsFeedsUrl);
        ((TextViewPlus) findViewById(R.id.globalsettings_remoteroomcontrolsurl)).setText(GlobalSettings.getInstance().rsRoomControlsUrl);
        ((TextViewPlus) findViewById(R.id.globalsettings_remotetabletdeviceid)).setText(GlobalSettings.getInstance().rsTabletDeviceName);
        ((TextViewPlus) findViewById(R.id.globalsettings_remotephonedeviceid)).setText(GlobalSettings.getInstance().rsPhoneDeviceName);
        ((TextViewPlus) findViewById(R.id.globalsettings_remoteguestsid)).setText(GlobalSettings.getInstance().rsGuestSid);
        ((TextViewPlus) findViewById(R.id.globalsettings_remoteplaywelcomevideo)).setText(GlobalSettings.getInstance().rsWelcomeVideoFrequency);
        ((TextViewPlus) findViewById(R.id.globalsettings_remotedashboardenabled)).setText(GlobalSettings.getInstance().rsDashboard);
        ((TextViewPlus) findViewById(R.id.globalsettings_remoteprinteronenabled)).setText(String.valueOf(GlobalSettings.getInstance().printerOnEnabled));
        ((TextViewPlus) findViewById(R.id.globalsettings_remoteprinteronsearchradius)).setText(String.valueOf(GlobalSettings.getInstance().printerOnSearchRadius));
        ((TextViewPlus) findViewById(R.id.globalsettings_remoteauthentication)).setText(GlobalSettings.getInstance().rsAuthentication);
        ((TextViewPlus) findViewById(R.id.globalsettings_remotevenue)).setText(GlobalSettings.getInstance().rsVenue);
        ((TextViewPlus) findViewById(R.id.globalsettings_remotesmsnotification)).setText(GlobalSettings.getInstance().rsSmsField);
        ((TextViewPlus) findViewById(R.id.globalsettings_remotemessagetype)).setText(GlobalSettings.getInstance().rsMessageType);
        ((TextViewPlus) findViewById(R.id.globalsettings_remotepasscode)).setText(GlobalSettings.getInstance().rsPasscode);
        ((TextViewPlus) findViewById(R.id.globalsettings_remotemaxwebserviceretries)).setText(GlobalSettings.getInstance().rsWebServiceRetries);
        ((TextViewPlus) findViewById(R.id.globalsettings_remotecurrencycode)).setText(GlobalSettings.getInstance().rsCurrencyCode);
        ((TextViewPlus) findViewById(R.id.globalsettings_remoteupdateinterval)).setText(GlobalSettings.getInstance().rsUpdateInterval);
        ((TextViewPlus) findViewById(R.id.globalsettings_remotedarkontimeout)).setText(GlobalSettings.getInstance().rsDarkOnTimeout);
        ((TextViewPlus) findViewById(R.id.globalsettings_remoteidledimtimeout)).setText(GlobalSettings.getInstance().rsIdleDimTimeout);
        ((TextViewPlus) findViewById(R.id.globalsettings_remotecompletetimeout)).setText(GlobalSettings.getInstance().rsCompleteDimTimeout);
        ((TextViewPlus) findViewById(R.id.globalsettings_remotebrightnesscontrolenabled)).setText(GlobalSettings.getInstance().rsBrightnessControlEnabled);
        ((TextViewPlus) findViewById(R.id.globalsettings_remotedefaultbrightnesslevel)).setText(GlobalSettings.getInstance().rsDefaultBrightnessLevel);
        ((TextViewPlus) findViewById(R.id.globalsettings_remoteradioenabled)).setText(GlobalSettings.getInstance().rsRadioEnabled);
        ((TextViewPlus) findViewById(R.id.globalsettings_guestservicesenabled)).setText(GlobalSettings.getInstance().rsGuestServiceEnabled);
        ((TextViewPlus) findViewById(R.id.globalsettings_bingmapsapikey)).setText(GlobalSettings.getInstance().rsBingMapsKey);
    }


    private boolean valid() {
        boolean result = true;
        if (this.remoteSettingsUrl.getText() == null || this.remoteSettingsUrl.getText().toString().isEmpty()) {
            this.remoteSettingsUrl.setText(R.string.remote_settings_url);
            IceCache.remove(context, "remoteSettingsURL");
            Toast.makeText(this, "Resetting the remote settings URL", Toast.LENGTH_SHORT).show();
        }

        if (!this.remoteSettingsUrl.getText().toString().startsWith("https://")) {
            Toast.makeText(this, "A URL must start with 'https://'", Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }

    /**
     * Posts a JSON body with the sid to icsUrl plus "WSGuestUser.asmx/getSidInfo". The path is
     * appended with no separator, so icsUrl needs its own trailing slash.
     */
    private void verifyGuestSID(final String sid) {

        new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // On success the button stays disabled and the spinner stays visible until
                // loadGuestSIDInfo finishes; only the failure path below restores them here.
                verifySID.setEnabled(false);
                guestSID.clearFocus();
                filterProgress.setVisibility(View.VISIBLE);
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                Boolean b = false;

                JSONBuilder builder = new JSONBuilder();
                builder.addField("sid", sid);

                ServiceResponse sid_response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSGuestUser.asmx/getSidInfo", builder.toString());
                if (sid_response.success()) {
                    // The reply is parsed into the shared GuestSidInfo singleton. A non-empty
                    // errorMessage counts as failure even when the HTTP call succeeded, and it is
                    // shown through showError because this code runs off the UI thread.
                    GuestSidInfo.getInstance().parseJson(sid_response.mResponse);

                    if (!Utility.isStringNullOrEmpty(GuestSidInfo.getInstance().errorMessage)) {
                        showError(GuestSidInfo.getInstance().errorMessage);
                        b = false;
                    } else {
                        b = true;
                    }
                }
                return b;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                if (success) {
                    // The verified SID is stored in the singleton before the profile is loaded.
                    GlobalSettings.getInstance().guestSID = sid;
                    loadGuestSIDInfo();
                } else {
                    // Clears the guest fields so that an older profile is not left on screen for a
                    // SID that failed.
                    verifySID.setEnabled(true);
                    filterProgress.setVisibility(View.GONE);
                    guestId.setText("");
                    guestName.setText("");
                    roomNumber.setText("");
                    Toast.makeText(getApplicationContext(), "There was a problem retrieving user profile", Toast.LENGTH_LONG).show();
                }
            }
        }.execute(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the guest profile in the current property language. There are three outcomes: false
     * clears the fields and shows a toast, true with an errorMessage clears them and shows a
     * dialog, and true without one fills guest id, name and room.
     */
    private void loadGuestSIDInfo() {
        new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                return GuestUserInfoStorage.loadGuestUserInfo(PropertyLanguage.getInstance().getLanguageId(context));
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // Ends the lookup chain begun by verifyGuestSID: the spinner is hidden and the
                // verify button re-enabled on every outcome.
                filterProgress.setVisibility(View.GONE);
                if (success) {
                    if (!Utility.isStringNullOrEmpty(GuestUserInfo.getInstance().errorMessage)) {
                        showError(GuestUserInfo.getInstance().errorMessage);
                        guestId.setText("");
                        guestName.setText("");
                        roomNumber.setText("");
                    } else {
                        guestId.setText(GuestUserInfo.getInstance().guestUserId);
                        guestName.setText(GuestUserInfo.getInstance().guestName);
                        roomNumber.setText(GuestUserInfo.getInstance().roomNo);
                    }
                } else {
                    guestId.setText("");
                    guestName.setText("");
                    roomNumber.setText("");
                    Toast.makeText(getApplicationContext(), "There was a problem retrieving user profile", Toast.LENGTH_LONG).show();
                }
                verifySID.setEnabled(true);
            }
        }.execute(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Can be called from any thread: runOnUiThread posts the dialog to the UI thread, which is why
     * the background step of verifyGuestSID can call it. The dialog can be dismissed with Back or
     * with Ok.
     */
    private void showError(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(message);
                builder.setCancelable(true);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

}
