package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

// Holds the reported state of a single thermostat view

public class ThermostatStatus implements Parcelable {
	public static final String TAG = ThermostatStatus.class.getSimpleName();

	public String userMode = null;
	public String targetTemp = null; 
	public String fanSpeed = null; 
	public String roomTemp = null; 
	public String tempScale = null;
	public Integer viewID = null;
	
	public static final String COMMAND_STATUS_UPDATE = "status";
	public static final String THERM_STATUS_CELSIUS = "celsius";
	public static final String THERM_STATUS_FAHRENHEIT = "fahrenheit";
	
    public ThermostatStatus() {
    }

    /**
     * Read order must match writeToParcel. viewID comes back as an int, never null.
     */
    public ThermostatStatus(Parcel in) {
    	this.userMode = in.readString();
    	this.targetTemp = in.readString();
    	this.fanSpeed = in.readString();
    	this.roomTemp = in.readString();
    	this.tempScale = in.readString();
    	this.viewID = in.readInt();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeString(userMode);
    	dest.writeString(targetTemp);
    	dest.writeString(fanSpeed);
    	dest.writeString(roomTemp);
    	dest.writeString(tempScale);
    	// viewID is unboxed here, so a null viewID throws a NullPointerException.
    	dest.writeInt(viewID);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ThermostatStatus createFromParcel(Parcel in) {
            return new ThermostatStatus(in);
        }

        @Override
        public ThermostatStatus[] newArray(int size) {
            return new ThermostatStatus[size];
        }
    };
    
	// Parse the JSON message and apply the values pertinent to this thermostat, updating the existing thermostat of the same view id in place
    public static ThermostatStatus parseJsonObject(JSONObject jsonObject, ThermostatStatus existingTherm, int hospitalityViewId) throws org.json.JSONException{
		
    	String parsedViewID = jsonObject.optString("viewID", null);
		// A missing or non-numeric viewID makes Integer.parseInt throw NumberFormatException, which is
		// reported as a JSONException. The later null check therefore never sees null.
		int parsedViewIdValue;
		try {
			parsedViewIdValue = Integer.parseInt(parsedViewID);
		} catch (NumberFormatException e) {
			throw new JSONException("Invalid viewID: " + parsedViewID);
		}
		if (parsedViewIdValue != hospitalityViewId) {
			// This is a status update that is intended for another Hospitality view
			if ( (existingTherm == null) || !existingTherm.viewID.equals(hospitalityViewId)) {
				existingTherm = null;
			}
			
			return (existingTherm);
		}
		
		ThermostatStatus currentThermostat = null;
		if ((existingTherm != null) && (existingTherm.viewID.equals(hospitalityViewId))) {
			// We already have a thermostat of the same hospitality view id, so preserve as much of that
			currentThermostat = existingTherm;
		} else {
			// This thermostat hasn't been created yet
			currentThermostat = new ThermostatStatus();
		}
			
		// This status update is for this hospitality view
		if (parsedViewID != null) {
	    	currentThermostat.viewID = Integer.parseInt(parsedViewID);
		}
	    	
		// "value" is required. Without it a JSONException propagates to the caller, and an
		// existing thermostat may already have had its viewID set.
		JSONObject status = jsonObject.getJSONObject("value");
		
		String strTempID = status.optString("userMode", null);
		if (strTempID != null) {
			currentThermostat.userMode = strTempID;
		}
		
		strTempID = status.optString("fanSpeed", null);
		if (strTempID != null) {
			currentThermostat.fanSpeed = strTempID;
		}

		String strTempScale = status.optString("tempScale", null);
		if (strTempScale != null) {
			currentThermostat.tempScale = strTempScale;
		}

		// -100.0 is the sentinel for "absent". A reported temperature of exactly -100.0 is
		// therefore ignored. Stored values use Double.toString, so 72 becomes "72.0".
		double doubleTemp = status.optDouble("targetTemp", -100.0);
		if (doubleTemp != -100.0) {
			currentThermostat.targetTemp = Double.toString(doubleTemp);
		}
		
		doubleTemp = status.optDouble("roomTemp", -100.0);
		if (doubleTemp != -100.0) {
			currentThermostat.roomTemp = Double.toString(doubleTemp);
		}
		
		return (currentThermostat);

    }

}
