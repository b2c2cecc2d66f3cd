package com.tornelia.icedroidplus.core.global.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM messages and hands them to GCMIntentService, holding a wake lock until the
 * service calls completeWakefulIntent.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The same intent goes on to the service, which reads its extras.
        ComponentName service = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        // An explicit component, so only this package's GCMIntentService gets the intent; the wake
        // lock holds until the service completes it.
        startWakefulService(context, intent.setComponent(service));
        // Answers the ordered broadcast with success.
        setResultCode(Activity.RESULT_OK);
    }
}
