/*
 * Runs on an IntentService worker thread for each incoming push intent and logs every extra. When
 * the intent carries a non-empty bundle of the regular message type, it rebroadcasts those extras
 * under the PUSH_RECEIVED action, with a default type filled in. Afterwards the intent is handed
 * back to GCMBroadcastReceiver so the wake lock it holds is released, whether or not anything was
 * broadcast.
 */
package com.tornelia.icedroidplus.core.global.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.tornelia.icedroidplus.core.global.constants.IceIntentFilters;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;

/**
 * Handles GCM messages.
 * Push messages are rebroadcast with the PUSH_RECEIVED action.
 *
 */
public class GCMIntentService extends IntentService
{
    public static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // force log here
        boolean wasLogginEnabled = IceLogger.isLoggingEnabled;
        // Logging is switched on for the rest of this method regardless of the global setting, and
        // the previous flag is put back at the end.
        IceLogger.isLoggingEnabled = true;

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        IceLogger.d(TAG, ">>> push received <<<");

        if (extras != null)
            for(String key : extras.keySet())
                IceLogger.d(TAG, "key: " + key + " value: " + extras.get(key));

        String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty()) {

            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Messages without a type extra are labelled brand_message, so every rebroadcast
                // push carries a type value.
                if(extras.getString("type") == null)
                    extras.putString("type", "brand_message");

                // broadcast the push to registered receivers
                Intent pushReceivedIntent = new Intent(IceIntentFilters.PUSH_RECEIVED);
                pushReceivedIntent.putExtras(extras);
                sendBroadcast(pushReceivedIntent);
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);

        // restore
        IceLogger.isLoggingEnabled = wasLogginEnabled;
    }
}
