package com.tornelia.icedroidplus.core.global.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.utility.location.GeofenceIntentService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shared instance for location lookups and geofencing.
 */
public class IceLocationManager {

    public static final String TAG = "IceLocationManager";

    private static IceLocationManager instance;

    private LocationManager locationManager;
    private OnLocationRetrievedListener locationRetrievedListener;
    private Timer getLocationTimer;
    private boolean testLocationWithOffset;
    private Handler testHandler;

    private GoogleApiClient googleApiClient;
    private GoogleApiClient testGoogleApiClient;

    /**
     * Avg earth radius in kilometres per the HAVERSINE Formula.
     */
    public static final double AVG_EARTH_RAD_KM = 6371;

    /**
     * Avg earth radius in miles per the HAVERSINE Formula.
     */
    public static final double AVG_EARTH_RAD_MI = 3958.76;

    boolean gpsEnabled = false;
    boolean networkEnabled = false;

    /**
     * Gets the armed instance of the Manager.
     * 
     * @return The armed instance of the LocationManager class.
     */
    public static IceLocationManager getInstance() {

        // Lazy creation is not synchronized; calls from several threads at once could each create
        // an instance.
        if (instance == null)
            instance = new IceLocationManager();

        return instance;
    }

    /**
     * Initializes a geofence using the given location's latitude, longitude,
     * accuracy as radius, and a requestId.
     * 
     * @param context The calling context.
     * @param location The location to use.
     * @param requestId The requestId to assign.
     */
    public void createGeofence(final Context context, Location location, String requestId) {

        if (location != null &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // use the latitude, longitude, accuracy, and a request Id of choice
            // to build a Geofence object
            Geofence.Builder builder = new Geofence.Builder();
            builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                    Geofence.GEOFENCE_TRANSITION_EXIT);
            builder.setExpirationDuration(Geofence.NEVER_EXPIRE);
            // The location accuracy becomes the geofence radius in metres, so a fix with 20 m
            // accuracy yields a 20 m circle.
            builder.setCircularRegion(location.getLatitude(),
                    location.getLongitude(),
                    location.getAccuracy());
            builder.setRequestId(requestId);

            List<Geofence> geofenceList = new ArrayList<Geofence>();
            geofenceList.add(builder.build());

            // now build a GeoFencingRequest from the Geofence object
            GeofencingRequest.Builder geofencingRequestBuilder = new GeofencingRequest.Builder();
            geofencingRequestBuilder.addGeofences(geofenceList);

            final GeofencingRequest geofencingRequest = geofencingRequestBuilder.build();

            // create the pending intent from the intent service
            Intent intent = new Intent(context, GeofenceIntentService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT means every geofence created here shares one
            // PendingIntent to GeofenceIntentService.
            final PendingIntent pendingIntent =
                    PendingIntent.getService(context,
                                             0,
                                             intent,
                                             PendingIntent.FLAG_UPDATE_CURRENT);

            // connect the call, add the geofence request, and then register
            // the pending intent
            final GoogleApiClient[] client = new GoogleApiClient[1];
            client[0] =
                    new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new ConnectionCallbacks() {

                        @Override
                        public void onConnectionSuspended(int cause) {

                        }

                        @Override
                        public void onConnected(Bundle bundle) {
                            // Geofences are added only once the client connects; adding before
                            // onConnected is not allowed by the Play services client.
                            LocationServices.GeofencingApi.addGeofences(client[0],
                                                                        geofencingRequest,
                                                                        pendingIntent);
                        }
                    })
                    .addOnConnectionFailedListener(new OnConnectionFailedListener() {

                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            IceLogger.e(TAG, "GeoFencing connection failure.");
                        }
                    })
                    .build();
            googleApiClient = client[0];

            googleApiClient.connect();
        }
    }

    public void removeGeofence(Context context, String requestId) {
        final List<String> geofenceIdList = new ArrayList<String>();
        geofenceIdList.add(requestId);
        // Removes by request id through the connected client of the last createGeofence call, or
        // else through a client of its own, once that client connects.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofenceIdList);
            return;
        }
        final GoogleApiClient[] client = new GoogleApiClient[1];
        client[0] =
                new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new ConnectionCallbacks() {

                    @Override
                    public void onConnectionSuspended(int cause) {

                    }

                    @Override
                    public void onConnected(Bundle bundle) {
                        LocationServices.GeofencingApi.removeGeofences(client[0], geofenceIdList);
                    }
                })
                .build();
        client[0].connect();
    }

    /**
     * Sets a mock location.
     * 
     * @param context The calling context.
     * @param lat The latitude value.
     * @param lng The longitude value.
     * @param acc The accuracy value.
     */
    public void testGeofence(final Context context, final double lat, final double lng, final float acc) {

        testGoogleApiClient =
                new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new ConnectionCallbacks() {

                    @Override
                    public void onConnectionSuspended(int cause) {

                    }

                    @SuppressLint("NewApi")
                    @Override
                    public void onConnected(Bundle bundle) {

                        try {
                            Location location = new Location("test location");
                            location.setLatitude(lat);
                            location.setLongitude(lng);
                            location.setAccuracy(acc);
                            // Mock mode must be on before setMockLocation; without the
                            // mock-location setting a SecurityException is thrown and the
                            // notification below is shown instead.
                            LocationServices.FusedLocationApi.setMockMode(testGoogleApiClient, true);
                            LocationServices.FusedLocationApi.setMockLocation(testGoogleApiClient, location);

                            IceLogger.d(TAG, ">>> test location set to lat: " + location.getLatitude() + ", lng: " + location.getLongitude() + " <<<");

                        } catch (SecurityException se) {

                            se.printStackTrace();

                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(context);
                            mBuilder.setSmallIcon(R.drawable.icon);
                            mBuilder.setContentTitle("Configuration Error");
                            mBuilder.setContentText("Please enable mock locations.");
                            mBuilder.setAutoCancel(true);

                            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                            style.bigText("Please enable mock locations in the developer options.");
                            mBuilder.setStyle(style);
                            mBuilder.setDefaults(Notification.DEFAULT_ALL);

                            NotificationManager manager =
                                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            // Notification id 0 means repeated failures replace one notification
                            // rather than stacking.
                            manager.notify(0, mBuilder.build());
                        }

                    }
                })
                .addOnConnectionFailedListener(new OnConnectionFailedListener() {

                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {

                    }
                }).build();

        testGoogleApiClient.connect();

    }

    /**
     * Handles the values and shows if it is a valid location or coordinate.
     * 
     * @param p_latitude - Latitude of the location.
     * @param the_longitude - Longitude of the location.
     * @param p_radius - Radius of the location.
     * @return Location object else null.
     */
    public Location createLocation(final double p_latitude, final double the_longitude, final float p_radius) {

        // check if the coordinates are valid
        Location location = null;

        // Invalid input yields null rather than a Location, so callers must check the result.
        if (validCoordinate(p_latitude, the_longitude, p_radius)) {

            location = new Location("flp");
            location.setLatitude(p_latitude);
            location.setLongitude(the_longitude);
            location.setAccuracy(p_radius);
        }

        return location;
    }

    /**
     * Creates a location for use with a test environment.
     * 
     * The 'makeComplete' method may be missing on some devices, so the
     * reflective call is wrapped in a try/catch to still return a populated
     * location object.
     * 
     * @param p_lat
     * @param p_lng
     * @param p_rad
     * @return
     */
    private Location createTestLocation(double p_lat, double p_lng, float p_rad) {

        @SuppressWarnings("deprecation")
        Location location = new Location("flp");
        location.setLatitude(p_lat);
        location.setLongitude(p_lng);
        location.setAccuracy(p_rad);

        try {
            // makeComplete is looked up by reflection; if it is absent or fails, the exception is
            // printed and the location is still returned with lat, lng and accuracy set.
            Method makeCompleteMethod = Location.class.getMethod("makeComplete");
            makeCompleteMethod.invoke(location);

        } catch (IllegalAccessException e) {

            e.printStackTrace();

        } catch (InvocationTargetException e) {

            e.printStackTrace();

        } catch (NoSuchMethodException e) {

            e.printStackTrace();
        }

        return location;
    }

    /**
     * Gets the location.
     * 
     * @param context - Context of the calling class.
     * @param listener - Listener that receives the retrieved location.
     * @return True if allowed to get location else false.
     */
    public boolean getLocation(Context context, OnLocationRetrievedListener listener) {

        // The listener is stored in a field because the timer task and the provider listeners
        // report through it; a second call replaces the listener of a call still waiting.
        locationRetrievedListener = listener;

        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        boolean result = false;
        // getting GPS status
        try {
            // A provider counts as enabled only if its matching permission is granted, so
            // requestLocationUpdates is never reached for a provider without permission.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } else {
                gpsEnabled = false;
            }
        } catch (Exception e) {
            // If the check throws, gpsEnabled keeps the value from the previous call on this
            // shared instance.
            IceLogger.d(TAG, "GPS is disabled for this device.");
        }

        // getting network status
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } else {
                networkEnabled = false;
            }
        } catch (Exception e) {
            IceLogger.d(TAG, "Network is disabled for this device.");
        }

        // With no usable provider the listener is called with null at once and the method returns
        // false without starting the timer.
        if (!gpsEnabled && !networkEnabled) {
            if (listener != null) {
                listener.locationRetrieved(null);
            }
        } else {

            // request updates from each enabled provider
            if (gpsEnabled) {
                // Zero minimum time and distance ask for the first fix as soon as it arrives.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
            }

            if (networkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);
            }

            // call the timer task to stop listening to location updates
            TimerTask getLastLocationTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // remove the updates
                    locationManager.removeUpdates(gpsLocationListener);
                    locationManager.removeUpdates(networkLocationListener);
                    Location networkLocation = null, gpsLocation = null;

                    if (gpsEnabled) {
                        gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }

                    if (networkEnabled) {
                        networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }

                    // report the most recent last known location
                    if (gpsLocation != null && networkLocation != null) {
                        // both are not null
                        if (gpsLocation.getTime() > networkLocation.getTime()) {
                            // When both providers have a last known fix, the one with the later
                            // getTime() wins; on equal times the network fix is reported.
                            locationRetrievedListener.locationRetrieved(gpsLocation);
                        } else {
                            locationRetrievedListener.locationRetrieved(networkLocation);
                        }
                    } else if (gpsLocation != null) {
                        locationRetrievedListener.locationRetrieved(gpsLocation);
                    } else if (networkLocation != null) {
                        locationRetrievedListener.locationRetrieved(networkLocation);
                    } else {
                        // The listener is still called with null when neither provider had a last
                        // known fix, so callers must handle a null location on this path as well
                        // as the no-provider path.
                        locationRetrievedListener.locationRetrieved(null);
                    }
                }
            };

            getLocationTimer = new Timer();
            // The timer is the fallback path: after 10000 ms (10 s) with no fix from either
            // listener, updates are removed and the newer of the two last known locations is
            // reported instead; a listener fix cancels this timer first.
            getLocationTimer.schedule(getLastLocationTimerTask, 10000);

            result = true;
        }

        return result;
    }

    /**
     * Calculates the distance between the given coordinates.
     * 
     * @param context
     * @param p_lat1
     * @param p_lon1
     * @param p_lat2
     * @param p_lon2
     * @return
     */
    public int calculateDistance(Context context, double p_lat1, double p_lon1, double p_lat2, double p_lon2) {

        int distance;
        double radius;

        // get the value if distance is shown in KM(Kilometers) else in M(Miles)
        boolean isKilometers = IceCache.get(context, "distanceUnit", true);

        // check the units of measurement to apply and set the values
        radius = (isKilometers) ? AVG_EARTH_RAD_KM : AVG_EARTH_RAD_MI;

        Double latDistance = Math.toRadians(p_lat1 - p_lat2);
        Double lngDistance = Math.toRadians(p_lon1 - p_lon2);

        // Haversine term: for 1 degree of latitude difference on the same meridian, a is about
        // 7.6e-5 and c is about 0.01745 radians, giving about 111 km or 69 mi.
        Double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2) +
                Math.cos(Math.toRadians(p_lat1)) * Math.cos(Math.toRadians(p_lat2)) *
                Math.sin(lngDistance / 2) * Math.sin(lngDistance / 2);

        Double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        Double d = radius * c;

        // The result is rounded to a whole kilometre or mile, so points closer than half a unit
        // come out as 0.
        distance = (int) Math.round(d);

        return distance;
    }

    /**
     * Checks if the given coordinates are valid to use as latitude and
     * longitude.
     * 
     * @param p_latitude Latitude of the location.
     * @param p_longitude Longitude of the location.
     * @param p_radius Radius of the location.
     * @return True if the coordinates are valid.
     */
    public boolean validCoordinate(final double p_latitude,
                                   final double p_longitude,
                                   final float p_radius) {

        // first check whether the values are appropriate
        boolean result = false;
        boolean latitude = false, longitude = false, radius = false;

        // Bounds are inclusive: latitude -90 to 90 and longitude -180 to 180 pass, while the
        // radius must be strictly positive, so 0 is rejected.
        latitude = (p_latitude >= -90 && p_latitude <= 90) ? true : false;
        longitude = (p_longitude >= -180 && p_longitude <= 180) ? true : false;
        radius = (p_radius > 0) ? true : false;

        // if all are appropriate then we have a valid location
        if (latitude && longitude && radius)
            result = true;

        return result;
    }

    /**
     * Checks whether a location provider is enabled on the device.
     * 
     * @param context Context
     * @return True if GPS or network location is enabled else false
     */
    public boolean isLocationEnabledInDevice(Context context) {

        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        boolean result = false;
        // getting GPS status
        try {
            // Unlike getLocation, this check does not look at permissions, and it overwrites the
            // same gpsEnabled and networkEnabled fields that getLocation's timer task reads.
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            IceLogger.d(TAG, "GPS is disabled for this device.");
        }

        // getting network status
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            IceLogger.d(TAG, "Network is disabled for this device.");
        }

        if (gpsEnabled || networkEnabled) {

            result = true;
        }

        return result;
    }

    /**
     * Inner class for listening location details.
     */
    private LocationListener gpsLocationListener = new LocationListener() {

        public void onLocationChanged(Location location) {

            // Cancelling the timer before reporting keeps the timeout task from delivering a
            // second result after this fix.
            getLocationTimer.cancel();

            locationRetrievedListener.locationRetrieved(location);

            // Both listeners are removed so only the first fix from either provider is reported;
            // the other listener would otherwise report again.
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(networkLocationListener);
        }

        public void onProviderDisabled(String provider) {

        }

        public void onProviderEnabled(String provider) {

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    /**
     * Inner class for listening location details.
     */
    private LocationListener networkLocationListener = new LocationListener() {

        public void onLocationChanged(Location location) {

            // Cancelling the timer before reporting keeps the timeout task from delivering a
            // second result after this fix.
            getLocationTimer.cancel();

            locationRetrievedListener.locationRetrieved(location);

            // Both listeners are removed so only the first fix from either provider is reported.
            locationManager.removeUpdates(this);
            locationManager.removeUpdates(gpsLocationListener);

        }

        public void onProviderDisabled(String provider) {

        }

        public void onProviderEnabled(String provider) {

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    /**
     * Interface for the different events of LocationListener.
     */
    public interface OnLocationRetrievedListener {

        /**
         * The fetched location.
         * 
         * @param p_location Location instance
         */
        public void locationRetrieved(Location p_location);
    }
}
