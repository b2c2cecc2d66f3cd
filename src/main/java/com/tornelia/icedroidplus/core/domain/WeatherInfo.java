/*
 * Keeps one shared WeatherInfo. loadWeather posts a request for five days of weather to the
 * getWeather endpoint under the configured service URL. On success it replaces the shared instance
 * with a freshly parsed one. Callers should re-read getInstance after loading, since earlier
 * references keep the old data.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherInfo {

	public static final String TAG = "WeatherInfo";
	
    public String CurrentT = "";
    public String CurrentCondition = "";
    public String Scale = "";

    public List<DayWeather> Dayweathers;
    
    private static WeatherInfo instance;
    
    /**
     * Created empty on first call, then replaced by each successful loadWeather.
     */
    public static WeatherInfo getInstance() {
    	if (instance == null) {
    		instance = new WeatherInfo();
    	}
    	
    	return instance;
    }
    
    public void loadWeather () {
    	JSONBuilder postData = new JSONBuilder();
    	postData.addField("days", "5");
    	ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSSystemFunction.asmx/getWeather", postData.toString());
    	// On a failed response the previous instance, possibly still empty, stays in place.
    	if (response.success()) {
    		instance = parseJson(response.mResponse);
    	}
    }
    
    public WeatherInfo parseJson(String input) {
    	// A new object is always returned, so a JSON error yields one with only the fields read
    	// before the failure, and the rest keep their defaults.
    	WeatherInfo weatherInfo = new WeatherInfo();
    	try {
    		JSONObject weatherData = new JSONObject(input);
    		weatherInfo.CurrentT = weatherData.getString("CurrentT");
    		// An empty temperature becomes "0.0" so later numeric handling gets a number.
    		if (weatherInfo.CurrentT.isEmpty()) {
    			weatherInfo.CurrentT = "0.0";
    		}
    		weatherInfo.Scale = weatherData.getString("Scale");
    		// Dayweathers is read as a string and handed to DayWeather.parseJson to build the
    		// per-day list.
    		weatherInfo.Dayweathers = DayWeather.parseJson(weatherData.getString("Dayweathers"));
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	
    	return weatherInfo;
    }
    
}
