/*
 * Loads the hotel's profile from the service into one shared object and caches a few values for
 * later use. parseJson fills the raw strings, then derives the logout timeout in milliseconds, a
 * GMT offset string, and the coordinates and radius. loadHotelInformation fetches and parses the
 * profile, then writes name, position, radius and reminder flag to IceCache. getLocation turns the
 * parsed position into a Location.
 */
package com.tornelia.icedroidplus.core.domain;

import android.content.Context;
import android.location.Location;

import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.location.IceLocationManager;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class HotelInformation{
    public static final String TAG = "HotelInformation";

    public static final String TYPE = "__type";
    public static final String HOTEL_NAME = "HotelName";
    public static final String HOTEL_COUNTRY = "HotelCountry";
    public static final String HOTEL_ADDRESS = "HotelAddress";
    public static final String HOTEL_CITY = "HotelCity";
    public static final String HOTEL_STATE = "HotelState";
    public static final String HOTEL_ZIP = "HotelZip";
    public static final String HOTEL_LEVEL = "HotelLevel";
    public static final String HOTEL_TYPE = "HotelType";
    public static final String HOTEL_SIZE = "HotelSize";
    public static final String LOGIN_TIMEOUT = "LoginTimeOut";
    public static final String HOTEL_LOGO = "HotelLogo";
    public static final String HOTEL_BRAND = "HotelBrand";
    public static final String HOTEL_TIMEZONE_OFFSET = "HotelTimeZoneOffset";
    public static final String HOTEL_APP_USE_REMINDER = "AppUseReminder";
    public static final String HOTEL_COORDINATES = "Coordinates";
    public static final String HOTEL_RADIUS = "Radius";
    public static final String HOTEL_PREMIUM_UNLOCK_PRICE = "premiumUnlockPrice";

    public static HotelInformation instance;

    public String type;
    public String name;
    public String country;
    public String address;
    public String city;
    public String state;
    public String zip;
    public String level;
    public String hotelType;
    public String size;
    /**
     * Two minutes in milliseconds (120000); replaced only when LoginTimeOut holds a non-empty
     * value.
     */
    public long timeout = 2 * 60 * 1000;
    public String logoutTime;
    public String logo;
    public String timeZoneOffset;
    public String brand;
    public double lat, lng;
    public float rad;
    public boolean appReminderEnabled;
    public String premiumUnlockPrice;

    public static HotelInformation getInstance() {
        if (instance == null) {
            instance = new HotelInformation();
        }

        return instance;
    }

    /**
     * Only JSONException is caught, so a missing required key leaves earlier fields updated and
     * later ones unchanged. A NumberFormatException or substring error escapes to the caller.
     */
    public void parseJson(String jsonString) {
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            type = jsonObj.getString(TYPE);
            name = jsonObj.getString(HOTEL_NAME);
            country = jsonObj.getString(HOTEL_COUNTRY);
            address = jsonObj.getString(HOTEL_ADDRESS);
            city = jsonObj.getString(HOTEL_CITY);
            state = jsonObj.getString(HOTEL_STATE);
            zip = jsonObj.getString(HOTEL_ZIP);
            level = jsonObj.getString(HOTEL_LEVEL);
            hotelType = jsonObj.getString(HOTEL_TYPE);
            size = jsonObj.getString(HOTEL_SIZE);
            logoutTime = jsonObj.getString(LOGIN_TIMEOUT);
            logo = jsonObj.getString(HOTEL_LOGO);
            timeZoneOffset = jsonObj.getString(HOTEL_TIMEZONE_OFFSET);
            appReminderEnabled = jsonObj.optBoolean(HOTEL_APP_USE_REMINDER, false);
            premiumUnlockPrice = jsonObj.optString(HOTEL_PREMIUM_UNLOCK_PRICE);

            // LoginTimeOut is in minutes: "15" gives 15 * 60 * 1000 = 900000 ms. The product is
            // computed in int before being widened to long.
            if(!Utility.isStringNullOrEmpty(logoutTime)) {
                timeout = Integer.parseInt(logoutTime) * 60 * 1000;
            }

            if(timeZoneOffset == null){
                timeZoneOffset = "GMT+00:00";
            } else {
                // Swaps the UTC prefix for GMT, adding a plus sign when the offset has no minus,
                // then keeps nine characters: "UTC-05:00" becomes "GMT-05:00" and "UTC05:00"
                // becomes "GMT+05:00".
                if (timeZoneOffset.contains("-")) {
                    timeZoneOffset = timeZoneOffset.replace("UTC", "GMT").substring(0, 9);
                } else {
                    timeZoneOffset = timeZoneOffset.replace("UTC", "GMT+").substring(0, 9);
                }
            }

            // Expects "latitude, longitude", e.g. "40.5, -73.9" gives lat 40.5 and lng -73.9. An
            // empty value or one without a comma keeps the previous coordinates.
            String coordString = jsonObj.getString(HOTEL_COORDINATES);
            if(!Utility.isStringNullOrEmpty(coordString)){
                if(coordString.contains(",")){
                    String coords[] = coordString.split(",");
                    lat = Double.parseDouble(coords[0].trim());
                    lng = Double.parseDouble(coords[1].trim());
                }
            }

            rad = jsonObj.getInt(HOTEL_RADIUS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Before any successful parse, lat, lng and rad are all zero.
     */
    public Location getLocation(){
        return IceLocationManager.getInstance().createLocation(lat, lng, rad);
    }

    /**
     * Posts with no body. The cached values are read from the singleton, which matches what was
     * just parsed only when this runs on that instance; lat and lng are narrowed to float for the
     * cache.
     */
    public void loadHotelInformation(Context context) {
        ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSSystemFunction.asmx/getHotelInfo", null);
        if (response.success()) {
            parseJson(response.mResponse);
            IceCache.put(context, "hotelName", HotelInformation.getInstance().name);
            IceCache.put(context, "hotelLat", (float) HotelInformation.getInstance().lat);
            IceCache.put(context, "hotelLng", (float) HotelInformation.getInstance().lng);
            IceCache.put(context, "hotelRad", HotelInformation.getInstance().rad);
            IceCache.put(context, "hotelAppReminder", HotelInformation.getInstance().appReminderEnabled);
        }
    }
}
