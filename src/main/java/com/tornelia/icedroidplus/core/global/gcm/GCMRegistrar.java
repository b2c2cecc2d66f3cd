/*
 * Obtains a GCM registration id, caches it together with the app version code, and sends it to a
 * server. post first resolves the id synchronously on the caller's thread. An AsyncTask then adds
 * the id to the caller's JSON under the given field name and posts it, registering again if the id
 * is still empty. When a new id is registered and a MobileKeyGcmUpdateUrl value is cached, a
 * second background post sends the id to that URL. The static gcm instance and the
 * gcmRegistrationId field are shared by the calling thread and the background tasks.
 */
package com.tornelia.icedroidplus.core.global.gcm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.io.IOException;

/**
 * Handles GCM registration and posts the registration id in the given field to the provided url
 *
 * Posts to the url on a background thread but content is best effort only
 *
 */
public class GCMRegistrar
{
    public static final String TAG = "GCMRegistrar";
    public static final String PROPERTY_APP_VERSION = "app_version";
    public static final String GCM_REG_ID = "registration_id";
    public static final String DEVICE_TYPE = "android";
    /**
     * Created lazily on the first registration and reused by both the synchronous and the
     * background paths.
     */
    private static GoogleCloudMessaging gcm;
    private static String sender = "YOUR_GCM_SENDER_ID";
    /**
     * Last known id, set from the cache or from a new registration and read by the background
     * post; a failed lookup can still leave the cached value here.
     */
    public static String gcmRegistrationId;

    public static void post(Context context, String url, JSONBuilder data, String registrationIdFieldName) {

        try {

            // Its return value is ignored, because the background post reads the static field
            // instead.
            getGCMRegistrationId(context);
            postInBackground(context, url, data, registrationIdFieldName);

            IceLogger.d(TAG, "GCM registration id: " + gcmRegistrationId);

        } catch(Exception e) {
            IceLogger.e(TAG, "An exception was thrown during GCM registration");
            e.printStackTrace();
        }
    }

    /**
     * Gets the current registration id for application on GCM service,
     * registering again if there is none or the app version changed.
     *
     * @return registration id, or empty string if registration failed.
     */
    public static String getGCMRegistrationId(Context context)
    {
        gcmRegistrationId = IceCache.get(context, GCM_REG_ID, "");
        // With Integer.MIN_VALUE as the default, a device with no stored version does not match
        // the real versionCode, which forces registration.
        int registeredVersion = IceCache.get(context, PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);

        // Registers again after an app update or when no id is cached; for example, a stored
        // version of 5 against a current version of 6 triggers it.
        if (registeredVersion != currentVersion || Utility.isStringNullOrEmpty(gcmRegistrationId)) {

            try{
                if (gcm == null)
                    gcm = GoogleCloudMessaging.getInstance(context);

                gcmRegistrationId = gcm.register(sender);

                storeGCMRegistrationId(context, gcmRegistrationId);

                // The new id is sent on to this URL only when this cache entry is non-empty.
                String MobileKeyUpdateURL =  IceCache.get(context, "MobileKeyGcmUpdateUrl", "");
                if( !MobileKeyUpdateURL.isEmpty())
                {
                    IceLogger.d(TAG, "Need to update MK GCM");
                    updateMobileKey(MobileKeyUpdateURL, gcmRegistrationId);
                }
                else
                {
                    IceLogger.d(TAG, "No mobilekey to update");
                }

            } catch (IOException ex) {

                IceLogger.e(TAG, ex.getMessage());
                // Returns an empty string on failure, while gcmRegistrationId keeps the value read
                // from the cache.
                return "";
            }
        }

        return gcmRegistrationId;
    }

    private static int getAppVersion(Context context)
    {
        try {

            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            // The exception is unchecked, so callers need no throws clause, and post absorbs it
            // through its broad catch.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Posts field with value of GCM registration id
     */
    private static void postInBackground(final Context context, final String url,
                                         final JSONBuilder data, final String fieldName)
    {
        // Runs on the thread pool executor, so it may run alongside other AsyncTasks instead of
        // waiting in the serial queue.
        new AsyncTask()
        {
            @Override
            protected Object doInBackground(Object... params)
            {
                try
                {
                    // Gives registration a second chance if the synchronous attempt left the id
                    // empty.
                    if (Utility.isStringNullOrEmpty(gcmRegistrationId)) {

                        if (gcm == null)
                            gcm = GoogleCloudMessaging.getInstance(context);

                        gcmRegistrationId = gcm.register(sender);

                        storeGCMRegistrationId(context, gcmRegistrationId);
                    }

                    // Adds the field to the caller's own JSONBuilder, so that object gains the id.
                    data.addField(fieldName, gcmRegistrationId);

                    ServiceResponse serviceResponse =
                            Utility.post(url, data.toString(), false);

                    // Only the response body is logged; the outcome does not change what is
                    // cached.
                    IceLogger.d(TAG, serviceResponse.mResponse);

                } catch (IOException ex) {

                    IceLogger.e(TAG, ex.getMessage());

                } catch (SecurityException ex) {

                    IceLogger.e(TAG, ex.getMessage());
                }

                return null;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Post to update mobilekey with new GCM ID
     */
    private static void updateMobileKey(final String url, final String New_GCM_Id)
    {
        //Send the GCM Update to the MobileKey Update URL

        new AsyncTask()
        {
            @Override
            protected Object doInBackground(Object... params)
            {
                try {

                    JSONBuilder data = new JSONBuilder();
                    // Prefixes the id with the scheme; for example, id abc becomes gcm:abc.
                    data.addField("pushAddress", "gcm:" + New_GCM_Id);
                    ServiceResponse serviceResponse =
                            Utility.post(url, data.toString(), false);

                    IceLogger.d(TAG, serviceResponse.mResponse);

                } catch (SecurityException ex) {

                    IceLogger.e(TAG, ex.getMessage());
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /*
    Saves the GCM registration token to cache
     */
    private static void storeGCMRegistrationId(Context context, String registrationId)
    {
        // Storing the version together with the id lets getGCMRegistrationId detect an app update
        // on a later call.
        int appVersion = getAppVersion(context);

        IceLogger.d(TAG, "Saving registration on app version: " + appVersion);

        IceCache.put(context, GCM_REG_ID, registrationId);
        IceCache.put(context, PROPERTY_APP_VERSION, appVersion);

        IceLogger.d(TAG, "registration id: " + registrationId);
    }


    /*
     Clear the registration id.
     */
    private static void clearRegistrationId(Context context)
    {
        IceLogger.d(TAG, "clearing gcm registration id");
        IceCache.remove(context, GCM_REG_ID);
        IceCache.remove(context, PROPERTY_APP_VERSION);
        // Removing both entries makes the cached-id check fail, so the following call takes the
        // registration path again.
        getGCMRegistrationId(context);
    }
}
