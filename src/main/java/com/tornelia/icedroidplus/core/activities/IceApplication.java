/*
 * Launch activity that gates entry into the app: it reads cached preferences and the theme, asks
 * for fine location permission, then polls network connectivity on a handler before loading remote
 * settings on a background thread. Loading validates the settings and service URLs, registers or
 * unregisters the device for push, checks the device version and creates a Session. The
 * session-created listener then calls postDataLoaded, which on success starts update or geofence
 * work, picks a weather unit and opens the main or dashboard activity. On failure a modal dialog
 * offers Close, Retry (which reposts the connectivity runnable) and, in one cached key state, an
 * offline Keys button.
 */
package com.tornelia.icedroidplus.core.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.config.IceConfiguration;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.HotelInformation;
import com.tornelia.icedroidplus.core.fragments.IceModalDialog;
import com.tornelia.icedroidplus.core.fragments.MobileKeyMainDialogFragment;
import com.tornelia.icedroidplus.core.global.domain.GuestReservation;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.gcm.GCMRegistrar;
import com.tornelia.icedroidplus.core.global.location.IceLocationManager;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.HiddenSettingsUtils;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;
import com.tornelia.icedroidplus.core.utility.IceTimeoutManager;
import com.tornelia.icedroidplus.core.utility.IceUpdateService;
import com.tornelia.icedroidplus.core.utility.Session;
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionCreatedListener;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.json.JSONObject;

public class IceApplication extends Activity {
    public static final String TAG = "IceApplication";

    private Context mContext;
    private ProgressBar mProgress;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult to
     * recognize the location permission reply.
     */
    public static final int ACCESS_FINE_LOCATION_ID = 4151345;

    private Handler mHandler;
    private Runnable mConnectionRunnable;
    /**
     * With a 500 ms delay and a maximum of 10 retries, a device that never connects makes 11
     * attempts over about 5000 ms before the loading error dialog appears.
     */
    private static final int CONNECTION_RETRY_DELAY = 500;
    private static final int CONNECTION_RETRY_MAX = 10;
    /**
     * Counts consecutive failed connectivity checks; it is reset to 0 both when the error dialog
     * is shown and after a successful connection, so Retry starts a fresh series.
     */
    private int mConnectionRetryCount;
    /**
     * Called once a Session has been created: push registration runs on a separate thread while
     * postDataLoaded is called right away with the same success flag, so navigation does not wait
     * for the registration post to finish.
     */
    OnSessionCreatedListener mOnSessionCreatedListener = new OnSessionCreatedListener() {
        @Override
        public void onSessionCreated(final boolean success) {
            new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    JSONBuilder gcmBuilder = new JSONBuilder();
                    gcmBuilder.addField("deviceType", "android");
                    gcmBuilder.addField("userId", GuestUserInfo.getInstance().guestUserId);
                    gcmBuilder.addField("password", "");

                    GCMRegistrar.post(mContext, GlobalSettings.getInstance().icsUrl + "IceService.asmx/RegisterICEPushDevice", gcmBuilder, "deviceId");

                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            postDataLoaded(success);
        }
    };
    private HiddenSettingsUtils mHiddenSettingsUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Stored first because setPropertyData and every IceCache call below read mContext.
        mContext = this;

        // Logging is switched on from the cached flag before any IceLogger call in this launch,
        // defaulting to off when nothing is cached.
        IceLogger.isLoggingEnabled = IceCache.get(mContext, "loggingEnabled", false);
        // Runs before super.onCreate so the theme value is settled before the layout is inflated.
        setPropertyData();

        // In-room devices get keyguard-dismiss, show-when-locked and turn-screen-on flags; they
        // are added before super.onCreate, with GlobalSettings initialised from this activity to
        // decide.
        if (GlobalSettings.getInstance().init(this).isInRoomDevice) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // the content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Tablets keep free orientation and go fullscreen only when they are in-room devices; any
        // non-tablet is locked to portrait.
        if (Utility.isTabletDevice(this)) {
            if (GlobalSettings.getInstance().init(mContext).isInRoomDevice) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Utility.init(this);

        setContentView(R.layout.ice_application_layout);

        mProgress = (ProgressBar) findViewById(R.id.loadingprogress);

        // Resetting Alarm data
        if (IceCache.get(mContext, "AlarmMSTime1", 0l) < System.currentTimeMillis()) {
            IceLogger.d(TAG, "Need to clear alarm 1");
            IceCache.put(mContext, "AlarmMSTime1", 0l);
            IceCache.put(mContext, "AlarmStatus1", false);
        }

        if (IceCache.get(mContext, "AlarmMSTime2", 0l) < System.currentTimeMillis()) {
            IceLogger.d(TAG, "Need to clear alarm 2");
            IceCache.put(mContext, "AlarmMSTime2", 0l);
            IceCache.put(mContext, "AlarmStatus2", false);
        }

        // Registered before any loading starts so the listener is already in place when
        // loadApplicationNecessities creates the Session; it is removed again in onDestroy.
        Session.addOnSessionCreatedListener(mOnSessionCreatedListener);

        // Without the permission the launch waits for onRequestPermissionsResult to start the
        // connectivity checks; with it the checks start immediately.
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            IceLogger.d(TAG, "Location not enable, asking for permission");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    ACCESS_FINE_LOCATION_ID);
        } else {
            IceLogger.d(TAG, "Location should be good to go");
            checkCommunicationRequirements();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // A granted and a denied result both continue into checkCommunicationRequirements, so
        // location permission does not block launching.
        switch (requestCode) {
            case ACCESS_FINE_LOCATION_ID:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkCommunicationRequirements();
                } else {
                    checkCommunicationRequirements();
                }

                break;
        }
    }

    /**
     * Make sure all necessary connectivity requirements, such as network
     * connectivity are established, before launching the application
     */
    private void checkCommunicationRequirements() {

        // Builds the polling runnable kept in mConnectionRunnable; the Retry button in
        // showLoadingError posts this same field, so the whole check and load sequence restarts
        // from here.
        mConnectionRunnable = new ApplicationRunnable(IceApplication.this) {
            @Override
            public void execute(IceApplication activity) {

                // Clears any pending delayed copy first, so a Retry tap during a 500 ms wait
                // leaves only one check queued instead of two polling in parallel.
                activity.mHandler.removeCallbacks(mConnectionRunnable);
                activity.mProgress.setVisibility(View.VISIBLE);
                // test network connection
                if (!activity.testNetworkConnection()) {
                    // Trace: count 0 fails and becomes 1 with a repost, and so on until a failing
                    // check sees count 10, which resets it to 0 and shows the error dialog instead
                    // of reposting.
                    if (activity.mConnectionRetryCount >= CONNECTION_RETRY_MAX) {
                        activity.mConnectionRetryCount = 0;
                        activity.showLoadingError("We’ve encountered a problem launching the app. Please check your internet connection.");
                    } else {
                        activity.mConnectionRetryCount++;
                        activity.mHandler.postDelayed(mConnectionRunnable, CONNECTION_RETRY_DELAY);
                    }
                } else {
                    // network is connected
                    IceLogger.d(TAG, "Established a network connection after " + activity.mConnectionRetryCount + " retries.");
                    // load application requirements
                    activity.loadApplicationNecessities();

                    activity.mConnectionRetryCount = 0;
                }
            }
        };

        // The handler is created on the calling UI thread, so the runnable and its delayed reposts
        // all run on the main thread, where touching mProgress is allowed.
        mHandler = new ApplicationHandler(IceApplication.this);
        mHandler.post(mConnectionRunnable);
    }

    /**
     * Load necessary data for application to continue
     */
    private void loadApplicationNecessities() {
        // Every network call below runs on the thread pool; UI work is only reached through
        // showError and postDataLoaded, which both switch back via safeRunOnUiThread.
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {

                    GlobalSettings.getInstance().init(mContext);
                    IceTimeoutManager.getInstance().cancelTimer(mContext);

                    // The settings URL comes from the intent extra first, then the cached
                    // remoteSettingsURL, then the bundled resource default.
                    String settingsURL = getIntent().getStringExtra("propertyRemoteSettings");
                    if (Utility.isStringNullOrEmpty(settingsURL)) {
                        settingsURL = IceCache.get(mContext, "remoteSettingsURL", getString(R.string.remote_settings_url));
                    }

                    // A null, empty or non-https URL ends loading with the closing OK dialog and
                    // no postDataLoaded call, so Retry is not offered for configuration errors.
                    if (Utility.isStringNullOrEmpty(settingsURL) || !settingsURL.startsWith("https://")) {
                        showError("Remote Settings URL Must start with https://");
                        return null;
                    }

                    ServiceResponse settingsResponse = Utility.get(settingsURL);
                    if (settingsResponse.success()) {
                        GlobalSettings.getInstance().parsePropertyJson(settingsResponse.mResponse);

                        // The ICS base URL from the parsed settings gets the same https check,
                        // since every later service call is built from it.
                        if (!GlobalSettings.getInstance().icsUrl.startsWith("https://")) {
                            showError("ICS URL Must start with https://");
                            return null;
                        }

                        // In-room devices with MDM enabled register with the MDM server using sid,
                        // version plus build, app name, package and the Wi-Fi MAC address; without
                        // MDM they only fetch a GCM id when room controls are on and no id is held
                        // yet.
                        if (GlobalSettings.getInstance().isInRoomDevice) {
                            if (IceConfiguration.isMdmEnabled()) {
                                WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                                WifiInfo info = manager.getConnectionInfo();
                                String address = info.getMacAddress();

                                JSONBuilder json = new JSONBuilder();
                                json.addField("sid", GlobalSettings.getInstance().guestSID);
                                json.addField("version", mContext.getString(R.string.version) + "." + mContext.getString(R.string.build));
                                json.addField("name", mContext.getString(R.string.app_name));
                                json.addField("package", mContext.getPackageName());
                                json.addField("device", address);

                                GCMRegistrar.post(mContext, IceConfiguration.getMdmUrl() + "api/register", json, "gcmid");


                            } else if (GlobalSettings.getInstance().roomControlsEnabled && Utility.isStringNullOrEmpty(GCMRegistrar.gcmRegistrationId)) { // Attempt to get GCM Id
                                GCMRegistrar.getGCMRegistrationId(mContext);
                            }
                        } else {
                            // A device that is not in-room but has MDM enabled sends an empty body
                            // to the unregister endpoint.
                            if (IceConfiguration.isMdmEnabled()) {
                                JSONBuilder json = new JSONBuilder();
                                GCMRegistrar.post(mContext, IceConfiguration.getMdmUrl() + "api/unregister", json, "gcmid");
                            }
                        }

                        JSONBuilder deviceBuilder = new JSONBuilder();
                        deviceBuilder.addField("device", GlobalSettings.getInstance().deviceId);
                        deviceBuilder.addField("version", mContext.getString(R.string.version));

                        // Sends the device id and version to CheckDeviceVersion; the reply must be
                        // JSON with a boolean valid and, when invalid, a message that is shown in
                        // the closing dialog.
                        ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "IceService.asmx/CheckDeviceVersion", deviceBuilder.toString());

                        if (response.success()) {
                            JSONObject device = new JSONObject(response.mResponse);

                            if (!device.getBoolean("valid")) {
                                showError(device.getString("message"));
                            } else {

                                // This branch calls no postDataLoaded itself;
                                // mOnSessionCreatedListener, registered in onCreate, is what calls
                                // it with the session result.
                                Session.create(mContext, true);
                                // A reservation handed in through the intent replaces the
                                // session's reservation and turns off access code, name and global
                                // user authentication for this run.
                                GuestReservation guestReservationIntent = getIntent().getParcelableExtra("guestReservation");
                                if (guestReservationIntent != null) {
                                    Session.getInstance().mGuestReservation = guestReservationIntent;
                                    GlobalSettings.getInstance().useAccessCodeAuthentication = false;
                                    GlobalSettings.getInstance().useNameAuthentication = false;
                                    GlobalSettings.getInstance().isGlobalUser = false;
                                }
                            }
                        } else {
                            // A failed version check or settings fetch leads to the Retry dialog
                            // through postDataLoaded(false).
                            postDataLoaded(false);
                        }
                    } else {
                        postDataLoaded(false);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    postDataLoaded(false);
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Check the application for loading errors before launching into app
     */
    private void postDataLoaded(final boolean loadedSuccessfully) {
		/*
		 * Run on Ui Thread
		 */
        safeRunOnUiThread(new Runnable() {

            @Override
            public void run() {
                // appLoaded and appAlive both mirror the load result, so a failed load leaves both
                // false.
                GlobalSettings.getInstance().appLoaded = loadedSuccessfully;
                GlobalSettings.getInstance().appAlive = loadedSuccessfully;
                if (loadedSuccessfully) {

                    // In-room devices start IceUpdateService; every other device instead gets a
                    // geofence around the hotel location, named after the hotel.
                    if (GlobalSettings.getInstance().isInRoomDevice) {
                        Intent updateIntent = new Intent(IceApplication.this,
                                IceUpdateService.class);
                        startService(updateIntent);
                    } else {
                        IceLocationManager.getInstance().createGeofence(mContext.getApplicationContext(), HotelInformation.getInstance().getLocation(), HotelInformation.getInstance().name);
                    }

                    if (!GlobalSettings.getInstance().isInRoomDevice) {

                        // The locale country code is upper-cased and looked up in the
                        // fahrenheitCountries array: a match stores weatherUnit false with
                        // preference F, anything else stores true with C.
                        String country = mContext.getResources().getConfiguration().locale.getCountry();
                        String[] fahrenheitCountries = getResources().getStringArray(R.array.fahrenheitCountries);	// should always be C unless in a listed country
                        if (Arrays.asList(fahrenheitCountries).contains(country.toUpperCase())) {
                            IceCache.put(mContext, "weatherUnit", false);
                            IceCache.put(mContext, "users_preferred_weather_unit", "F");
                        } else {
                            IceCache.put(mContext, "weatherUnit", true);
                            IceCache.put(mContext, "users_preferred_weather_unit", "C");
                        }
                    }

                    // Only in-room tablets open DashboardIceActivity; other tablets and all phones
                    // open MainIceActivity, and phones also get checkRoomControls set to true.
                    // Each copies this intent's extras, finishes this activity and fades.
                    if (Utility.isTabletDevice(IceApplication.this)) {
                        if (GlobalSettings.getInstance().isInRoomDevice) {
                            Intent mainIntent = new Intent(IceApplication.this, DashboardIceActivity.class);
                            mainIntent.putExtras(getIntent());
                            startActivity(mainIntent);
                            finish();
                            overridePendingTransition(
                                    android.R.anim.fade_in,
                                    android.R.anim.fade_out);
                        } else {
                            Intent mainIntent = new Intent(IceApplication.this, MainIceActivity.class);
                            mainIntent.putExtras(getIntent());
                            startActivity(mainIntent);
                            finish();
                            overridePendingTransition(
                                    android.R.anim.fade_in,
                                    android.R.anim.fade_out);
                        }
                    } else {
                        Intent mainIntent = new Intent(IceApplication.this, MainIceActivity.class);
                        mainIntent.putExtras(getIntent());
                        mainIntent.putExtra("checkRoomControls", true);
                        startActivity(mainIntent);
                        finish();
                        overridePendingTransition(
                                android.R.anim.fade_in,
                                android.R.anim.fade_out);
                    }
                } else {
                    // The same message as the retry-limit case, so a failed load shows the dialog
                    // with Close and Retry.
                    showLoadingError("We’ve encountered a problem launching the app. Please check your internet connection.");
                }
            }

        });
    }

    /**
     * Display an IceModalDialog with a gray "OK" button that closes the app, used to display
     * error messages that prevent the app from loading
     *
     * @param message The message to be displayed
     */
    private void showError(final String message) {
        // The progress bar is hidden and the dialog's OK button dismisses it and finishes this
        // activity, leaving no way to retry from here.
        safeRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgress.setVisibility(View.GONE);

                final IceModalDialog iceModalDialog = new IceModalDialog();
                iceModalDialog.setMessage(message);
                iceModalDialog.setGrayButton("OK");
                iceModalDialog.setGrayButtonClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        iceModalDialog.dismiss();
                        finish();
                    }
                });

                iceModalDialog.setOnHiddenSettingsClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onHiddenSettingsClick(v);
                    }
                });

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(iceModalDialog, "IceModalDialog");
                // Committing while allowing state loss lets the dialog be added even if the
                // activity's state was already saved while the background thread ran.
                ft.commitAllowingStateLoss();
            }
        });
    }

    /**
     * Display an IceModalDialog with a red button to perform corrective measures in order enter the
     * application.
     *
     * @param message The message to be displayed in the modal dialog.
     */
    private void showLoadingError(final String message) {
        safeRunOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgress.setVisibility(View.GONE);

                final IceModalDialog iceModalDialog = new IceModalDialog();
                iceModalDialog.setMessage(message);
                iceModalDialog.setGrayButton("Close");
                iceModalDialog.setGrayButtonClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        iceModalDialog.dismiss();
                        finish();
                    }
                });
                // Retry reposts mConnectionRunnable on mHandler, rerunning the connectivity poll
                // and then the whole loading sequence.
                iceModalDialog.setRedButton("Retry");
                iceModalDialog.setRedButtonClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        iceModalDialog.dismiss();
                        mHandler.post(mConnectionRunnable);
                    }
                });

                // Reads the cached MobileKeyStatus, defaulting to -1; only the value 3 adds a Keys
                // button that opens the mobile key dialog with offlineMode set to true.
                Integer isMksEnabled = IceCache.get(mContext, "MobileKeyStatus", -1);
                IceLogger.d(TAG, "MK Status: " + isMksEnabled);
                if (isMksEnabled == 3) {
                    iceModalDialog.setActionButton("Keys");
                    iceModalDialog.setActionListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("offlineMode", true);
                            MobileKeyMainDialogFragment mobileKeyMainDialogFragment = new MobileKeyMainDialogFragment();
                            mobileKeyMainDialogFragment.setArguments(bundle);
                            mobileKeyMainDialogFragment.show(((Activity) mContext).getFragmentManager(), "MobileKeyMainDialogFragment");
                        }
                    });
                }

                // Both error dialogs route the hidden settings tap to onHiddenSettingsClick, so
                // GlobalSettingsIceActivity stays reachable even when loading fails.
                iceModalDialog.setOnHiddenSettingsClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onHiddenSettingsClick(v);
                    }
                });

                iceModalDialog.show(getFragmentManager(), "IceModalDialog");
            }

        });
    }

    /**
     * Runs the runnable on the UI thread only while the activity is neither finishing
     * nor destroyed
     *
     * @param r The runnable used to launch the dialog
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void safeRunOnUiThread(Runnable r) {

        // On API 17 and above the runnable is dropped when the activity is finishing or destroyed;
        // older versions can only check isFinishing. A dropped runnable is never retried, so a
        // late result after the user leaves shows nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? !isFinishing() && !isDestroyed() : !isFinishing()) {
            runOnUiThread(r);
        }
    }

    /**
     * Test off and see if the network is connected before launching the app.
     *
     * @return Boolean Whether or not the network is available to connect to.
     */
    private boolean testNetworkConnection() {

        ConnectivityManager manager = (ConnectivityManager) getSystemService
                (Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // disconnected; a network must be both available and connected to pass.
        NetworkInfo info = manager.getActiveNetworkInfo();

        if (info != null && info.isAvailable() && info.isConnected()) {
            return true;
        }

        return false;
    }

    /**
     * Set the theme for the property if necessary within the on create
     */
    private void setPropertyData() {
        Intent extras = getIntent();

        // Setting Default Theme
        IceThemeUtils.propertyTheme = extras.getIntExtra("propertyTheme", IceCache.get(mContext, "propertyTheme", IceThemeUtils.propertyTheme));
        IceCache.put(mContext, "propertyTheme", IceThemeUtils.propertyTheme);
    }

    public void onHiddenSettingsClick(View view) {
        // Created once on the first tap and then reused, so repeated taps reach the same instance
        // along with the configured passcode.
        if (mHiddenSettingsUtils == null) {
            mHiddenSettingsUtils = new HiddenSettingsUtils(this, GlobalSettingsIceActivity.class);
        }

        mHiddenSettingsUtils.handleHiddenSettingsClick(IceConfiguration.getPasscode());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering keeps Session from calling this activity's listener after destruction,
        // which would otherwise run postDataLoaded and start push registration again; guest user
        // cached data is then cleared.
        Session.removeOnSessionCreatedListener(mOnSessionCreatedListener);
        GuestUserInfo.getInstance().clearCachedData();

    }

    /**
     * Allows any Activity to execute any Runnable without creating memory leaks by referencing
     * a WeakReference of the Activity.
     */
    private static abstract class ApplicationRunnable implements Runnable {

        /**
         * Only a weak reference is held, so a pending delayed post does not keep a destroyed
         * activity alive; once it is collected, run does nothing.
         */
        private final WeakReference<IceApplication> mActivity;

        public ApplicationRunnable(IceApplication activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void run() {

            IceApplication activity = mActivity.get();
            if (activity != null) {
                execute(activity);
            }
        }

        /**
         * Execute the Runnable on the activity when the activity reference is ready.
         *
         * @param activity The activity that is still referenced
         */
        public abstract void execute(IceApplication activity);
    }

    /**
     * Prevents memory leaks when passing handler messages from a tied Activity object
     * by referencing WeakReference to the Activity.
     */
    private static class ApplicationHandler extends Handler {

        private final WeakReference<IceApplication> mActivity;

        public ApplicationHandler(IceApplication activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            IceApplication activity = mActivity.get();
            if (activity != null) {
                super.handleMessage(msg);
            }
        }
    }
}
