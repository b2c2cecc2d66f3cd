/*
 * Shows a room's controls, laid out from a configuration pushed over a socket.io connection, and
 * sends button and switch presses back through the RoomControlsGateway singleton. onResume runs
 * startConnection on a background thread. Its connect callback subscribes to the room and
 * registers handlers that replace the configuration, update the thermostat and set switch states,
 * each handing UI work to runOnUiThread. displayConfiguration rebuilds the grid for
 * currentViewIndex, and the arrows and the swipe gesture step that index and redraw.
 * configuration, currentViewIndex, thermostatStatus and switchList are shared between socket
 * callbacks and the UI thread, and onPause stops reconnection by clearing keepAlive and
 * disconnecting.
 */
package com.tornelia.icedroidplus.core.activities;

import android.animation.Animator;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.DynamicGridLayout;
import com.tornelia.android.widget.RadioButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.android.widget.ThermostatControl;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.RoomControlsConfiguration;
import com.tornelia.icedroidplus.core.domain.RoomControlsControl;
import com.tornelia.icedroidplus.core.domain.ThermostatStatus;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.edison.RoomControlsGateway;
import com.tornelia.icedroidplus.core.utility.listeners.SimpleAnimatorListener;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.ErrorCallback;
import com.koushikdutta.async.http.socketio.EventCallback;
import com.koushikdutta.async.http.socketio.ExceptionCallback;
import com.koushikdutta.async.http.socketio.ReconnectCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomControlsIceActivity extends BaseIceActivity {

    public static final String TAG = "RoomControlsActivity";
    /**
     * Limit on attempts in startConnection: once retries reaches 4, the next run finishes the
     * activity instead of connecting.
     */
    private final static int RETRY_COUNT = 4;
    /**
     * Socket.io event names; configUpdate and update get handlers in socketIOCallback.
     */
    private static final String SOCKET_EVENT_CONFIG_UPDATE = "configUpdate";
    private static final String SOCKET_EVENT_SPECIAL_MESSAGE = "specialMessage";
    private static final String SOCKET_EVENT_UPDATE = "update";
    /**
     * Values for the outgoing commandType field: switches send state, every other control sends
     * button.
     */
    private static final String COMMAND_SWITCH = "state";
    private static final String COMMAND_BUTTON = "button";

    /**
     * Index into configuration.views of the view on screen; the arrow handlers wrap it, and a new
     * configuration with fewer views resets it to 0.
     */
    private int currentViewIndex = 0;
    /**
     * xMax holds the viewport width, read on touch down or on navigation, and serves both as the
     * slide-out distance and for the quarter-width swipe threshold; xOrigin is the raw x of the
     * touch down.
     */
    private float xMax = 0, xOrigin = 0;
    private ButtonPlus close, connectionLossCloseButton;
    private DynamicGridLayout grid;
    private TextViewPlus viewTitle;
    private TextViewPlus noData, noConnection;
    private ImageButton previous, next;
    /**
     * Last thermostat status merged from update events; saved in onSaveInstanceState and cleared
     * when the user changes view, so one view's status is not applied to another.
     */
    private ThermostatStatus thermostatStatus;
    private ThermostatControl thermostat;
    private RoomControlsConfiguration configuration;
    /**
     * -1 means no attempt since onResume, so the first attempt skips the back-off sleep; an
     * accepted connection resets it to 0.
     */
    private int retries = -1;
    /**
     * Cleared in onPause so that startConnection no longer reconnects after the activity leaves
     * the foreground.
     */
    private boolean keepAlive = true;
    /**
     * Switch widgets of the view on screen, rebuilt by displayConfiguration and searched by
     * controlID when a state update arrives; null when the view has no switches.
     */
    private ArrayList<RadioButtonPlus> switchList;
    private ImageView image;
    private RelativeLayout dimmerLayout;
    private RadioButtonPlus stateButton;
    private RoomControlsControl updateControl;

    /**
     * Shared click handler for every button and switch the grid creates. The widget's tag carries
     * its RoomControlsControl, and the command JSON is built from that with roomID, viewID,
     * controlID, commandType and value.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            RoomControlsControl cc = (RoomControlsControl) view.getTag();
            JSONBuilder jBuilder = new JSONBuilder();
            jBuilder.addField("roomID", configuration.roomNumber);
            // viewID is the id of the view at currentViewIndex, sent as a string.
            jBuilder.addField("viewID", Integer.toString(configuration.views.get(currentViewIndex).id));
            jBuilder.addField("controlID", cc.id);
            // A switch is toggled on screen before the command goes out, so it shows the new state
            // at once; a later state event from the server can overwrite it.
            if (cc.type.equals("switch")) {
                jBuilder.addField("commandType", COMMAND_SWITCH);
                //if its selected tell it to turn off
                if (((RadioButtonPlus) view).isSelected()) {
                    // The value is a string, "0" for off and "1" for on, chosen from the widget's
                    // selected state before the toggle.
                    jBuilder.addField("value", "0");
                    ((RadioButtonPlus) view).setSelected(false);
                    ((RadioButtonPlus) view).setChecked(false);
                    ((RadioButtonPlus) view).setText(cc.switchExtra.ControlTextOff);
                }
                //if its not selected tell it to turn on
                else {
                    jBuilder.addField("value", "1");
                    ((RadioButtonPlus) view).setSelected(true);
                    ((RadioButtonPlus) view).setChecked(true);
                    ((RadioButtonPlus) view).setText(cc.switchExtra.ControlTextOn);
                }
            } else {
                // Plain buttons always send value "1" with commandType button and keep no on/off
                // state.
                jBuilder.addField("value", "1");
                jBuilder.addField("commandType", COMMAND_BUTTON);
            }
            // Sent through the gateway singleton that holds the socket accepted in
            // socketIOCallback.
            RoomControlsGateway.getInstance().sendCommand(jBuilder.toString());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inflates the activity layout through the base class overload that takes the layout
        // resource.
        super.onCreate(savedInstanceState, R.layout.room_controls_activity_layout);
        if (savedInstanceState != null) {
            // Read under the same "thermstatus" key that onSaveInstanceState writes.
            thermostatStatus = savedInstanceState.getParcelable("thermstatus");
        }
        @SuppressWarnings("unchecked")
        HashMap<String, Object> savedVariables = (HashMap<String, Object>) getLastNonConfigurationInstance();
        if (savedVariables != null) {
            configuration = (RoomControlsConfiguration) savedVariables.get("configuration");
            // onRetainNonConfigurationInstance always puts this key, so the unboxing has a value
            // whenever the map exists.
            currentViewIndex = (Integer) savedVariables.get("currentViewIndex");
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Resetting keepAlive and retries gives each resume a fresh set of attempts, the first
        // made without delay.
        keepAlive = true;
        retries = -1;
        IceLogger.d(TAG, "Calling reconnect from onResume");
        // startConnection can sleep for seconds between attempts, so it runs on its own thread
        // rather than the UI thread.
        Thread t = new Thread(startConnection);
        t.start();
    }

    @Override
    protected void onPause() {
        IceLogger.d(TAG, "onPause called");
        // Cleared before disconnecting, so a startConnection run set off by the disconnect fails
        // its keepAlive check and finishes instead of reconnecting.
        keepAlive = false;
        // Same room from GlobalSettings that socketIOCallback subscribes to.
        RoomControlsGateway.getInstance().unsubscribe(GlobalSettings.getInstance().roomControlsRoom);
        RoomControlsGateway.getInstance().disconnect(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        IceLogger.d(TAG, "onDestroy called");
        super.onDestroy();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        super.onRetainNonConfigurationInstance();
        // Keys match those read back in onCreate.
        HashMap<String, Object> savedVariables = new HashMap<String, Object>();
        savedVariables.put("configuration", configuration);
        savedVariables.put("currentViewIndex", currentViewIndex);
        return savedVariables;
    }

    @Override
    protected void getViews() {
        // Both the close button and the connection-lost close button just finish the activity.
        close = (ButtonPlus) findViewById(R.id.roomcontrols_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RoomControlsIceActivity.this.finish();
            }
        });
        connectionLossCloseButton = (ButtonPlus) findViewById(R.id.roomcontrols_connection_lost_close);
        connectionLossCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RoomControlsIceActivity.this.finish();
            }
        });
        grid = (DynamicGridLayout) findViewById(R.id.roomcontrols_grid);
        viewTitle = (TextViewPlus) findViewById(R.id.roomcontrols_view);
        previous = (ImageButton) findViewById(R.id.roomcontrols_viewprevious);
        next = (ImageButton) findViewById(R.id.roomcontrols_viewnext);
        noData = (TextViewPlus) findViewById(R.id.roomcontrols_nodata);
        noConnection = (TextViewPlus) findViewById(R.id.roomcontrols_connection_lost);
        // Overlay shown by dimScreen while the connection is lost and hidden by restoreScreen.
        dimmerLayout = (RelativeLayout) findViewById(R.id.roomcontrols_dimmer_layout);
    }

    @Override
    protected void setListeners() {
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null status is stored; without the key, getParcelable in onCreate returns
        // null and thermostatStatus stays unset.
        if (thermostatStatus != null) {
            outState.putParcelable("thermstatus", thermostatStatus);
        }
    }

    /**
     * Assigns descriptions and titles to each widget via the IceDescription class
     */
    @Override
    protected void setIceDescriptions() {
        // The no-data text comes from the dashboard description group and the connection-lost text
        // from the roomControls group.
        noData.setText(IceDescriptions.get("dashboard", "roomControlsNoDataText"));
        noConnection.setText(IceDescriptions.get("roomControls", "connectionLost"));
    }

    /**
     * Rebuilds the grid for the view at currentViewIndex and must run on the UI thread, which is
     * why socket callbacks reach it through runOnUiThread. With no configuration or an empty view
     * list it only shows the noData text and leaves the grid as it is.
     */
    private void displayConfiguration() {
        IceLogger.d(TAG, "start displayConfiguration()");
        if (configuration != null && configuration.views.size() > 0) {
            noData.setVisibility(View.GONE);
            grid.removeAllViews();
            // Navigation is wired only when there are two or more views; with one view the arrows
            // are not made visible here and the grid gets no swipe listener.
            if (configuration.views.size() > 1) {
                previous.setVisibility(View.VISIBLE);
                previous.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the status keeps a reading from the old view off a thermostat
                        // on the new one.
                        thermostatStatus = null;
                        viewTitle.animate().alpha(0);
                        if (configuration != null && configuration.views != null) {
                            // Both arrows stay disabled until the redraw at the end of the
                            // animation re-enables them, so a second tap cannot start another
                            // transition mid-slide.
                            previous.setEnabled(false);
                            next.setEnabled(false);
                            currentViewIndex--;
                            // Wrap-around: with 3 views, going back from index 0 lands on index 2.
                            if (currentViewIndex < 0) {
                                currentViewIndex = configuration.views.size() - 1;
                                grid.removeAllViews();
                            }

                            // The grid slides right by one viewport width while fading out. When
                            // the fade ends, the new view is drawn, snapped back to x 0 and faded
                            // in; the listener is cleared on the fade-in so its end does not
                            // trigger another redraw.
                            xMax = Utility.getViewportWidth(RoomControlsIceActivity.this.context);
                            grid.animate().x(xMax);//TODO: Make this location agnostic
                            grid.animate().alpha(0).setListener(new SimpleAnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    displayConfiguration();
                                    grid.setX(0); //TODO: Make this location agnostic
                                    grid.animate().alpha(1).setListener(null);
                                }
                            });
                        }
                    }
                });
                next.setVisibility(View.VISIBLE);
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        thermostatStatus = null;
                        viewTitle.animate().alpha(0);
                        if (configuration != null && configuration.views != null) {
                            previous.setEnabled(false);
                            next.setEnabled(false);
                            currentViewIndex++;
                            // Going forward past the last view wraps to 0, e.g. from index 2 of 3
                            // views.
                            if (currentViewIndex >= configuration.views.size()) {
                                currentViewIndex = 0;
                                grid.removeAllViews();
                            }
                            xMax = Utility.getViewportWidth(RoomControlsIceActivity.this.context);
                            // Mirror of the previous handler: the grid slides left off-screen
                            // before the redraw.
                            grid.animate().x(xMax * -1);
                            grid.animate().alpha(0).setListener(new SimpleAnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    displayConfiguration();
                                    grid.setX(0); //TODO: Make this location agnostic
                                    grid.animate().alpha(1).setListener(null);
                                }
                            });
                        }
                    }
                });
                // Drag-to-switch: the grid follows the finger. On release, a long enough drag
                // clicks the neighbouring arrow, so the same wrap and animation logic runs as for
                // a tap.
                grid.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent motionEvent) {
                        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_UP:
                                // With a 1080-pixel viewport the threshold is 270; releasing 300
                                // pixels to the right clicks previous, releasing 300 to the left
                                // clicks next, and releasing 100 slides the grid back to x 0.
                                float dragDeltaX = motionEvent.getRawX() - xOrigin;
                                //At least 1/4 of the screen was moved
                                if (Math.abs(dragDeltaX) > xMax / 4f) {
                                    if (dragDeltaX > 0)
                                        previous.performClick();
                                    else
                                        next.performClick();
                                } else {
                                    grid.animate().x(0);
                                }
                                break;
                            case MotionEvent.ACTION_DOWN:
                                // xMax is read again on each touch down so the threshold follows
                                // the current width.
                                xMax = Utility.getViewportWidth(RoomControlsIceActivity.this.context);
                                xOrigin = motionEvent.getRawX();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                float x = motionEvent.getRawX() - xOrigin;
                                // The grid's x is set to the drag offset, so it tracks the finger
                                // from its resting x of 0.
                                grid.setX(x);
                                break;
                        }
                        // Returning true consumes the touch, so the move and up events of the
                        // gesture keep coming to this listener.
                        return true;
                    }
                });
            }
            // Reset before the controls are walked, so both fields refer only to widgets of the
            // view now being drawn.
            thermostat = null;
            switchList = null;
            viewTitle.setText(configuration.views.get(currentViewIndex).name);
            viewTitle.animate().alpha(1);
            // Each control carries separate landscape and portrait geometry, and the current
            // orientation picks the set; the two loops differ only in that choice.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                for (RoomControlsControl c : configuration.views.get(currentViewIndex).controls) {
                    // Types are matched by exact string; a type other than label, button, switch
                    // or thermostat adds no widget.
                    if (c.type.equals("label")) {
                        grid.addLabel(c.landX, c.landY, c.landWidth, c.landHeight, c.label);
                    } else if (c.type.equals("button")) {
                        ButtonPlus b = grid.addButton(c.landX, c.landY, c.landWidth, c.landHeight, c.label);
                        b.setTag(c);
                        b.setOnClickListener(buttonListener);
                    } else if (c.type.equals("switch")) {
                        // Switches start with their off text, and their state comes from a click
                        // or a later state update.
                        RadioButtonPlus r = grid.addRadioButton(c.landX, c.landY, c.landWidth, c.landHeight, c.switchExtra.ControlTextOff);
                        r.setTag(c);
                        r.setOnClickListener(buttonListener);
                        if (switchList == null) {
                            switchList = new ArrayList<RadioButtonPlus>(10);
                        }
                        switchList.add(r);
                    } else if (c.type.equals("thermostat")) {
                        // The thermostat widget gets the whole configuration and the view id; if a
                        // view holds more than one thermostat, the field keeps only the last.
                        thermostat = grid.addThermostat(c.landX, c.landY, c.landWidth, c.landHeight, configuration, configuration.views.get(currentViewIndex).id);
                        thermostat.setTag(c);
                        if (c.thermExtra != null) {
                            thermostat.setThermExtraInfo(c.thermExtra);
                        }
                        thermostat.updateThermostatLayout();
                        // A status already received, or restored from the bundle, is applied at
                        // once so the new widget shows it without waiting for the next update.
                        if (thermostatStatus != null) {
                            thermostat.updateThermostat(thermostatStatus);
                        }
                    }
                }
            } else {
                for (RoomControlsControl c : configuration.views.get(currentViewIndex).controls) {
                    if (c.type.equals("label")) {
                        grid.addLabel(c.portX, c.portY, c.portWidth, c.portHeight, c.label);
                    } else if (c.type.equals("button")) {
                        ButtonPlus b = grid.addButton(c.portX, c.portY, c.portWidth, c.portHeight, c.label);
                        b.setTag(c);
                        b.setOnClickListener(buttonListener);
                    } else if (c.type.equals("switch")) {
                        RadioButtonPlus r = grid.addRadioButton(c.portX, c.portY, c.portWidth, c.portHeight, c.switchExtra.ControlTextOff);
                        r.setTag(c);
                        r.setOnClickListener(buttonListener);
                        if (switchList == null) {
                            switchList = new ArrayList<RadioButtonPlus>(10);
                        }
                        switchList.add(r);
                    } else if (c.type.equals("thermostat")) {
                        thermostat = grid.addThermostat(c.portX, c.portY, c.portWidth, c.portHeight, configuration, configuration.views.get(currentViewIndex).id);
                        thermostat.setTag(c);
                        if (c.thermExtra != null) {
                            thermostat.setThermExtraInfo(c.thermExtra);
                        }
                        thermostat.updateThermostatLayout();
                        if (thermostatStatus != null) {
                            thermostat.updateThermostat(thermostatStatus);
                        }
                    }
                }
            }
            // Re-enables the arrows that a view change disabled.
            previous.setEnabled(true);
            next.setEnabled(true);
        } else {
            // Reached with a null configuration or an empty view list.
            noData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs when a connect attempt ends. A failure starts another attempt through startConnection.
     * On success the socket is handed to the gateway, and the room subscription and all handlers
     * are set up only if the gateway accepts it.
     */
    private ConnectCallback socketIOCallback = new ConnectCallback() {
        @Override
        public void onConnectCompleted(Exception e, SocketIOClient socket) {
            Log.d(TAG, "Connection complete");
            if (e != null) {
                Thread t = new Thread(startConnection);
                t.start();
            } else {
                if (RoomControlsGateway.getInstance().setConnectedIOClient(socket)) {
                    // A later drop therefore starts again with the 1000ms wait.
                    retries = 0;
                    RoomControlsGateway.getInstance().subscribe(GlobalSettings.getInstance().roomControlsRoom);
                    runOnUiThread(restoreScreen);
                    //If we already have a config, request a fresh one and show the current one.
                    if (configuration != null) {
                        // With no configuration yet nothing is drawn here; the first configUpdate
                        // event draws it.
                        RoomControlsGateway.getInstance().getConfiguration();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                IceLogger.d(TAG, "First call to display config.");
                                displayConfiguration();
                            }
                        });
                    }
                    socket.setErrorCallback(new ErrorCallback() {
                        @Override
                        public void onError(String s) {
                            IceLogger.d(TAG, "ERROR: " + s);
                        }
                    });
                    socket.setExceptionCallback(new ExceptionCallback() {
                        @Override
                        public void onException(Exception e) {
                            IceLogger.d(TAG, "EXCEPTION: " + GlobalSettings.getInstance().roomControlsUrl);
                            e.printStackTrace();
                        }
                    });
                    socket.setDisconnectCallback(new DisconnectCallback() {
                        @Override
                        public void onDisconnect(Exception e) {
                            IceLogger.d(TAG, "DISCONNECTED: " + GlobalSettings.getInstance().roomControlsUrl);
                            // Disconnects that the gateway reports as part of a planned reconnect
                            // are ignored. Any other drop dims the screen and starts reconnecting
                            // on a new thread.
                            if (!RoomControlsGateway.getInstance().isReconnect()) {
                                IceLogger.d(TAG, "Not from anticipated reconnection");
                                runOnUiThread(dimScreen);
                                Thread t = new Thread(startConnection);
                                t.start();
                            }
                        }
                    });
                    socket.setReconnectCallback(new ReconnectCallback() {
                        @Override
                        public void onReconnect() {
                            IceLogger.d(TAG, "RECONNECTED: " + GlobalSettings.getInstance().roomControlsUrl);
                            //Re-init to continue updates
                            RoomControlsGateway.getInstance().subscribe(GlobalSettings.getInstance().roomControlsRoom);
                            runOnUiThread(restoreScreen);
                        }
                    });
                    // The first array element is the configuration object. The parsed result
                    // replaces configuration on the socket thread, and drawing is posted to the UI
                    // thread.
                    socket.on(SOCKET_EVENT_CONFIG_UPDATE, new EventCallback() {
                        @Override
                        public void onEvent(JSONArray arguments, Acknowledge acknowledge) {
                            try {
                                //Get the JSONObject out of the array it came in.
                                JSONObject configObj = (JSONObject) arguments.get(0);
                                IceLogger.d(TAG, "Got new config");
                                configuration = RoomControlsConfiguration.parseJsonObject(RoomControlsIceActivity.this, configObj);
                                // Example: showing index 3 when a new configuration has 2 views
                                // resets the index to 0.
                                if (configuration != null && currentViewIndex >= configuration.views.size()) {
                                    currentViewIndex = 0;
                                }
                                IceLogger.d(TAG, configObj.toString());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        IceLogger.d(TAG, "called from SOCKET_EVENT_CONFIG_UPDATE");
                                        displayConfiguration();
                                    }
                                });

                            } catch (JSONException ex) {
                                IceLogger.e(TAG, "There was a problem parsing the room controls status config update.");
                                ex.printStackTrace();
                            }
                        }
                    });
                    // Update events carry commandType status for the thermostat or state for a
                    // switch; any other commandType is ignored.
                    socket.on(SOCKET_EVENT_UPDATE, new EventCallback() {
                        @Override
                        public void onEvent(JSONArray arguments, Acknowledge acknowledge) {
                            try {
                                //Get the JSONObject out of the array it came in.
                                JSONObject update = (JSONObject) arguments.get(0);
                                IceLogger.d(TAG, update.toString());
                                if(update.has("commandType") && update.getString("commandType").equals("status")) {
                                    // The parser receives the previous status and the current view
                                    // id; a null result keeps the previous status.
                                    ThermostatStatus tStatus = ThermostatStatus.parseJsonObject(update,
                                            thermostatStatus, configuration.views.get(currentViewIndex).id);
                                    if (tStatus != null) {
                                        thermostatStatus = tStatus;
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The thermostat field is null when the view on screen
                                            // has no thermostat, and then the status is only
                                            // stored.
                                            if (thermostat != null && thermostatStatus != null) {
                                                thermostat.updateThermostat(thermostatStatus);
                                            }
                                        }
                                    });
                                } else if(update.has("commandType") && update.getString("commandType").equals("state")){
                                    // A missing value or controlID throws, and the catch below
                                    // logs it.
                                    final boolean value = update.getBoolean("value");
                                    final String controlID = update.getString("controlID");
                                    // Matched on the UI thread, so that a state sent right after configUpdate finds
                                    // the switches displayConfiguration builds there first.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                    // Every switch whose tag id equals controlID gets the new
                                    // selected and checked state and the matching on or off text.
                                    if(switchList != null) {
                                        for(int x = 0; x< switchList.size(); x++){
                                            final RadioButtonPlus stateButton = switchList.get(x);
                                            updateControl = (RoomControlsControl) stateButton.getTag();
                                            if(updateControl.id.equals(controlID)) {
                                                IceLogger.d(TAG, "found: " + updateControl.id);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        RoomControlsControl cc = (RoomControlsControl) stateButton.getTag();
                                                        if (stateButton != null) {
                                                            stateButton.setSelected(value);
                                                            stateButton.setChecked(value);
                                                            if (value) {
                                                                stateButton.setText(cc.switchExtra.ControlTextOn);
                                                            } else {
                                                                stateButton.setText(cc.switchExtra.ControlTextOff);
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                // Catches any exception from the handler, including a failed cast
                                // of the first argument or a missing JSON field.
                                IceLogger.e(TAG, "There was a problem parsing the room controls status event update.");
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Makes one connection attempt with back-off, and only while not connected, keepAlive holds
     * and retries is below RETRY_COUNT. Trace from onResume: at retries -1 it connects at once;
     * after failures it waits 1000, 5000, 10000 and 15000ms at retries 0 to 3; at 4 the activity
     * finishes.
     */
    Runnable startConnection = new Runnable() {
        @Override
        public void run() {
            IceLogger.d(TAG, "Starting connection attempt");
            // From the second retry on, the screen is dimmed before the wait.
            if(retries > 0) {
                runOnUiThread(dimScreen);
            }
            if (!RoomControlsGateway.getInstance().isConnected() && keepAlive && retries < RETRY_COUNT) {
                // A fresh UUID for each attempt is passed to connect and logged with it.
                UUID parseId = UUID.randomUUID();
                if(retries != -1) {
                    try {
                        if (retries == 0) {
                            IceLogger.d(TAG, "sleeping 1000ms");
                            Thread.sleep(1000);
                        } else {
                            IceLogger.d(TAG, "sleeping " + (retries * 5000) + "ms");
                            // Linear back-off, e.g. retries 2 sleeps 10000ms.
                            Thread.sleep(retries*5000);
                        }
                    } catch (InterruptedException ex) {
                        // An interrupted sleep just goes on to the attempt.
                        IceLogger.e(TAG, "Thread Interrupted.");
                    }
                }

                IceLogger.d(TAG, "Attempting to connect to(" + retries + "): " + GlobalSettings.getInstance().roomControlsUrl + " id: " + parseId.toString());
                // Sends the app version string with the URL and id; socketIOCallback receives the
                // outcome.
                RoomControlsGateway.getInstance().connect(GlobalSettings.getInstance().roomControlsUrl, getString(R.string.version), parseId, socketIOCallback);
                // Counts the attempt; socketIOCallback sets it back to 0 when a connection is
                // accepted.
                retries++;
            } else {
                IceLogger.d(TAG, "No need to attempt to connect");
                // Taken when already connected, when keepAlive is false after onPause, or when
                // retries reached RETRY_COUNT; in each case the activity finishes.
                finish();
            }
        }
    };

    /**
     * Shows the overlay while the connection is lost; it touches views, so callers post it with
     * runOnUiThread.
     */
    Runnable dimScreen = new Runnable() {
        @Override
        public void run() {
            //darken the screen
            dimmerLayout.setVisibility(View.VISIBLE);
            // An attached click listener makes the overlay clickable, which is what keeps taps
            // from reaching the controls beneath.
            dimmerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //do nothing, swallow clicks so the views below are not affected.
                }
            });
        }
    };

    /**
     * Undoes dimScreen, posted from the UI thread after a connect or reconnect succeeds.
     */
    Runnable restoreScreen = new Runnable() {
        @Override
        public void run() {
            IceLogger.d(TAG, "Restoring screen");
            //reset the screen
            dimmerLayout.setVisibility(View.INVISIBLE);
            // Removing the listener lets the hidden overlay stop absorbing clicks.
            dimmerLayout.setOnClickListener(null);
        }
    };

    /**
     * Finishes the activity, the same action the two close buttons take.
     */
    private void end() {
        //kill this activity
        IceLogger.d(TAG, "Killing RoomControls Activity");
        finish();
    }
}
