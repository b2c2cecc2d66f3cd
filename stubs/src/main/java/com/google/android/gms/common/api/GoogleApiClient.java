// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (not served by any
// registry here): the builder, connect() and the two callback interfaces IceLocationManager implements.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Client for the stand-in Play services. There is no service process to bind to, so connect()
 * succeeds at once: onConnected is posted to the main thread, as the real client reports it.
 */
public class GoogleApiClient {

    private final Context context;
    private final List<Api> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> connectionFailedListeners;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = new ArrayList<Api>(builder.apis);
        connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
        connectionFailedListeners = new ArrayList<OnConnectionFailedListener>(builder.connectionFailedListeners);
    }

    /**
     * Connects the client; every ConnectionCallbacks gets onConnected on the main thread.
     */
    public void connect() {
        // Never fails, and failed listeners are never called; the real client can fail and then
        // calls onConnectionFailed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                connected = true;

                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Builds a client for the given context.
     */
    public static class Builder {

        private final Context context;
        private final List<Api> apis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> connectionFailedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            connectionFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    /**
     * Called when the client has connected or its connection was suspended.
     */
    public interface ConnectionCallbacks {

        public void onConnected(Bundle connectionHint);

        public void onConnectionSuspended(int cause);
    }

    /**
     * Called when the client could not connect.
     */
    public interface OnConnectionFailedListener {

        public void onConnectionFailed(ConnectionResult result);
    }
}
