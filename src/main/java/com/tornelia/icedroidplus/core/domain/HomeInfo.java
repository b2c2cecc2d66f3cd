/*
 * Fetches the home screen's welcome message, WeatherZip value and image list from the service and
 * keeps them on one shared object. loadHomeInfo posts the language and device, and a successful
 * response goes to parseJson. getImage then reads extra-large image URLs from the sorted list.
 */
package com.tornelia.icedroidplus.core.domain;

import android.content.Context;

import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.util.List;

import org.json.JSONObject;

public class HomeInfo {
	public static final String TAG = "HomeInfo";

	public static final String WELCOMEMSG = "WelcomeMessage";
	public static final String WEATHERZIP = "WeatherZip";
	public static final String HOMEIMAGEINFO = "HomeImageInfo";

	private static final String URL = "WSSystemFunction.asmx/getHomeInfo";
	private static HomeInfo instance;
	
	public String WelcomeMessage;
	public String WeatherZip;
	public List<HomeImageInfo> HomeImages;
	
	public static HomeInfo getInstance(){
		if(instance == null){
			instance = new HomeInfo();
		}
		
		return instance;
	}
	
	/*
	 * Parses the given text into a JSON Obj. then translates the values
	 * into the singleton.
	 */
	public void parseJson(String jsonString){
		// Fields are set in order, so a missing key leaves earlier ones updated and later ones
		// holding their old values.
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			WelcomeMessage = jsonObj.getString(WELCOMEMSG);
			WeatherZip = jsonObj.getString(WEATHERZIP);
			HomeImages = HomeImageInfo.parseJson(jsonObj.getString(HOMEIMAGEINFO));
		} catch (Exception jEx) {
			jEx.printStackTrace();
		} 
	}
	
	public void loadHomeInfo(Context context, String languageId){
		JSONBuilder builder = new JSONBuilder();
		builder.addField("languageId", languageId);
		builder.addField("device", "android");

		ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + URL, builder
				.toString());
		if (response.success()) {
			parseJson(response.mResponse);
		}
	}

	/**
	 * Returns null when no images were parsed or the chosen image has an empty extra-large URL. On
	 * a non-empty list, an index outside 0..size-1 throws IndexOutOfBoundsException.
	 */
	public String getImage(int i) {
		String retVal = null;
		if (HomeImages != null && HomeImages.size() > 0) {
				IceLogger.d(TAG, "retrieving image: " + HomeImages.get(i).ImageXLarge);
				if (!Utility.isStringNullOrEmpty(HomeImages.get(i).ImageXLarge)) {
					retVal = HomeImages.get(i).ImageXLarge;
				}
		}
		return retVal;
	}

}
