// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (not served by any
// registry here): registration (GCMRegistrar) and message typing (GCMIntentService). There is no push
// service: register() makes the id from the sender and the app's package, and newMessageIntent builds
// the broadcast a push would arrive as, for the app's own GCM receiver.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

/**
 * Client of the (absent) push service.
 */
public class GoogleCloudMessaging {

    /** The broadcast action a push message arrives with. */
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** String extra naming the message type; absent for ordinary messages. */
    public static final String EXTRA_MESSAGE_TYPE = "message_type";

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /**
     * Registers the app for pushes from the given senders and returns its registration id,
     * "stub-" + senders (comma separated) + "-" + package name.
     */
    public String register(String... senderIds) throws IOException {
        // Makes the id locally and never throws, even on the main thread, where the real call
        // throws IOException; otherwise the real call blocks on the network.
        StringBuilder senders = new StringBuilder();

        for (String senderId : senderIds) {
            if (senders.length() > 0) {
                senders.append(',');
            }

            senders.append(senderId);
        }

        return "stub-" + senders + "-" + context.getPackageName();
    }

    /**
     * The type of a received push intent: its message_type extra, or MESSAGE_TYPE_MESSAGE for an
     * ordinary message; null when the intent is not a push.
     */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }

        String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);

        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }

    /**
     * The broadcast a push message with the given data arrives as, addressed to the app's package;
     * send it with context.sendBroadcast to deliver the push to the app's GCM receiver.
     */
    public static Intent newMessageIntent(Context context, Bundle data) {
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(context.getPackageName());

        if (data != null) {
            intent.putExtras(data);
        }

        return intent;
    }
}
