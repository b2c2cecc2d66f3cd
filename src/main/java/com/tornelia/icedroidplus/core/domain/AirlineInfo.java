/*
 * Parses the airline section response into an AirlineInfo holding its header texts and two nested
 * menus, arrivals/departures and pass boarding. When both menus carry a section order, it also
 * builds a list of the two sorted by that order. Any JSON or number error makes parseJson log it
 * and return null.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AirlineInfo {

	public static final String URL = "WSTransportationService.asmx/getAirlineInfo";
	
	public static final String TAG = "AirlineInfo";
	
	public static final String TYPE = "__type";
	public static final String SECTION_TITLE = "SectionTitle";
	public static final String SECTION_SUB_TITLE = "SectionSubTitle";
	public static final String SECTION_IMAGE = "SectionImage";
	public static final String SECTION_DESCRIPTION = "SectionDescription";
	
	public String type;
	public String sectionTitle;
	public String sectionSubtitle;
	public String sectionImage;
	public String sectionDescription;
	/**
	 * Each menu is parsed by its own class, and ArrivalsDeparturesInfo.parseJson throws on a bad
	 * object, which lands in the catch here.
	 */
	public ArrivalsDeparturesInfo arrivalDeparturesInfo;
	public PassBoardingInfo passBoardingInfo;
    /**
     * Stays null unless both section orders pass the Utility.isStringNullOrEmpty check.
     */
    public List<GenericMenu> orderedAirlineMenus;

	public static AirlineInfo parseJson(String json) {
		AirlineInfo item = new AirlineInfo();
		
		try {
			JSONObject jsonObject = new JSONObject(json);
			
			item.type = jsonObject.getString(TYPE);
			item.sectionTitle = jsonObject.getString(SECTION_TITLE);
			item.sectionSubtitle = jsonObject.getString(SECTION_SUB_TITLE);
			item.sectionImage = jsonObject.getString(SECTION_IMAGE);
			item.sectionDescription = jsonObject.getString(SECTION_DESCRIPTION);
			
			// The nested key is ArrivalsDeparturesInfo.TAG, whose value is the text
			// "ArrivalsDeparturesInfo".
			item.arrivalDeparturesInfo = ArrivalsDeparturesInfo.parseJson(jsonObject.getString(ArrivalsDeparturesInfo.TAG));
			item.passBoardingInfo = PassBoardingInfo.parseJson(jsonObject.getString("PassBoardingInfo"));
            // A JSON null read through getString arrives as the text "null". When both orders are
            // that text, the whole response is rejected and null is returned.
            if ((item.arrivalDeparturesInfo.sectionOrder.equals("null")) && (item.passBoardingInfo.sectionOrder.equals("null"))) {
                throw new JSONException("ArrivalsDeparturesInfo and passBoardingInfo contains null fields.");
            }
            if (!Utility.isStringNullOrEmpty(item.arrivalDeparturesInfo.sectionOrder) &&
                    !Utility.isStringNullOrEmpty(item.passBoardingInfo.sectionOrder)) {
                item.orderedAirlineMenus = new ArrayList<>();
                item.orderedAirlineMenus.add(item.arrivalDeparturesInfo);
                item.orderedAirlineMenus.add(item.passBoardingInfo);
                // Example: with an arrivals order of "2" and a pass boarding order of "1", the
                // sorted list holds pass boarding first.
                Collections.sort(item.orderedAirlineMenus, new Comparator<GenericMenu>() {
                    @Override
                    public int compare(GenericMenu object1, GenericMenu object2) {
                        // Orders are parsed as numbers, so "10" sorts after "2". A non-numeric
                        // order throws NumberFormatException, which makes parseJson return
                        // null.
                        return Double.compare(Double.valueOf(object1.sectionOrder),
                                Double.valueOf(object2.sectionOrder));
                    }
                });
            }
		} catch (JSONException | NumberFormatException e) {
			IceLogger.e(TAG, e.getMessage());
			item = null;
		}
		
		return item;
	}
	
}
