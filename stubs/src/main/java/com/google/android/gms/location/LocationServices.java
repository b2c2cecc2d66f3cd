// Stand-in for Google Play services' com.google.android.gms.location.LocationServices (not served by any
// registry here): the API token and the geofencing and fused-location entry points IceLocationManager
// calls.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Entry points of the stand-in location services.
 */
public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi(GeofencingApi);
}
