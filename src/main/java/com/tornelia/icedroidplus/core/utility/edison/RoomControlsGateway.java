/*
 * Holds one shared Socket.IO connection to the room controls server and sends events over it.
 * connect opens the connection asynchronously over TLS, using the platform's default trust store,
 * but does not keep the client. The client reaches the emit methods only through
 * setConnectedIOClient. Until a connected client is stored there, subscribe, unsubscribe,
 * getConfiguration and sendCommand silently do nothing. The reconnect flag is cleared by connect
 * and set by disconnect, and isReconnect reports it.
 */
package com.tornelia.icedroidplus.core.utility.edison;

import com.tornelia.icedroidplus.core.global.gcm.GCMRegistrar;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.SocketIORequest;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;

public class RoomControlsGateway {
    public static final String TAG = "RoomControlsGateway";

    private static RoomControlsGateway instance;
    /**
     * Cleared by any connect call whose TLS setup succeeds, and set to the value given to
     * disconnect.
     */
    private boolean reconnect;

    /**
     * Creates the single instance lazily on the first call and returns that same instance
     * afterwards.
     */
    public static RoomControlsGateway getInstance() {
        if (instance == null) {
            instance = new RoomControlsGateway();
        }
        return instance;
    }

    /**
     * Set only by setConnectedIOClient and never cleared, so after disconnect it still holds the
     * old client, whose live state isConnected then checks.
     */
    private SocketIOClient mSocketIOClient;
    /**
     * Room last passed to subscribe or unsubscribe while connected; getConfiguration sends it, and
     * it stays null until one of them runs.
     */
    private String mRoom;

    public void connect(String host, String clientVersion, UUID connectionID, ConnectCallback connectCallback) {
        try {
            // Create an SSLContext that uses the platform's default TrustManagers
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new java.security.SecureRandom());

            // These settings go on the shared default AsyncHttpClient, so they also apply to any
            // other connection made through that instance.
            AsyncHttpClient.getDefaultInstance().getSSLSocketMiddleware().setSSLContext(sc);
            AsyncHttpClient.getDefaultInstance().getSSLSocketMiddleware().setTrustManagers(trustManagers);

            SocketIORequest request = new SocketIORequest(host);
            request.addHeader("authToken", GCMRegistrar.gcmRegistrationId);
            request.addHeader("clientVersion", clientVersion);
            // Header values are strings, so the API level and the UUID are converted first.
            request.addHeader("osSDKVersion", Integer.toString(android.os.Build.VERSION.SDK_INT));
            request.addHeader("connectionGUID", connectionID.toString());

            // Returns at once; the outcome arrives on connectCallback, and no client is stored
            // here.
            SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), request, connectCallback);
            reconnect = false;
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            IceLogger.e(TAG, "An error occured while attempting to connect to room controls");
            e.printStackTrace();
        }
    }

    /**
     * Stores the client and returns true only if it reports connected; otherwise any previously
     * stored client is kept and false is returned. The argument must not be null.
     */
    public boolean setConnectedIOClient(SocketIOClient socketIOClient) {
        boolean result;
        if(socketIOClient.isConnected())
        {
            mSocketIOClient = socketIOClient;
            result = true;

            IceLogger.d(TAG, "setConnected : true");
        }
        else
        {
            result = false;
            IceLogger.d(TAG, "setConnected : false");
        }
        return result;
    }

    public void disconnect(boolean reconnect) {
        // The flag is recorded even when no client is stored, so isReconnect reflects the last
        // request.
        this.reconnect = reconnect;
        if (mSocketIOClient != null)
            mSocketIOClient.disconnect();
        IceLogger.d(TAG, "disconnected");
    }

    public void subscribe(String room) {
        if (isConnected()) {
            mRoom = room;
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(room);
            mSocketIOClient.emit("subscribe", jsonArray);
        }
    }

    public void unsubscribe(String room) {
        if (isConnected()) {
            // Like subscribe, this records the room, so a later getConfiguration asks for the room
            // just left.
            mRoom = room;
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(room);
            mSocketIOClient.emit("unsubscribe", jsonArray);
        }
    }

    public void getConfiguration() {
        if (isConnected()) {
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(mRoom);
            mSocketIOClient.emit("getConfig", jsonArray);
        }
    }

    public void sendCommand(String command) {
        if (isConnected()) {
            JSONArray jsonArray = new JSONArray();
            // The command is wrapped in a one-element array, the same payload shape every emit in
            // this class uses.
            jsonArray.put(command);
            mSocketIOClient.emit("command", jsonArray);
        }
    }

    /**
     * Checks the stored client's live state each time, so this turns false after the socket drops
     * even though the field stays set.
     */
    public boolean isConnected() {
        return mSocketIOClient != null && mSocketIOClient.isConnected();
    }

    public boolean isReconnect() {
        return reconnect;
    }
}
