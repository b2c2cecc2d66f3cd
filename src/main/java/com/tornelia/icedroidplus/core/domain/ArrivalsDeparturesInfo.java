/*
 * Builds the arrivals and departures menu entry from its JSON object. It sets a fixed system
 * function of "Flight Information" and then the attributes shared by all menus through
 * parseCommonAttributes.
 */
package com.tornelia.icedroidplus.core.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class ArrivalsDeparturesInfo extends GenericMenu {

    public static final String TAG = "ArrivalsDeparturesInfo";

    public static final String SECTION_TITLE = "SectionTitle";
    public static final String BACKGROUND_IMAGE = "BackgroundImage";
    public static final String SECTION_DESCRIPTION = "SectionDescription";
    public static final String SECTION_IMAGE = "SectionImage";
    public static final String AIRPORT_CODE = "AirportCode";

    public String airportCode;

    /**
     * Missing keys throw JSONException to the caller instead of being caught here;
     * AirlineInfo.parseJson catches it and returns null.
     */
    public static ArrivalsDeparturesInfo parseJson(String json) throws JSONException {
        ArrivalsDeparturesInfo item = new ArrivalsDeparturesInfo();

        JSONObject jsonObject = new JSONObject(json);

        item.title = jsonObject.getString(SECTION_TITLE);
        // Title and name both come from SectionTitle.
        item.name = jsonObject.getString(SECTION_TITLE);
        item.systemFunction = "Flight Information";
        item.background = jsonObject.getString(BACKGROUND_IMAGE);
        item.description = jsonObject.getString(SECTION_DESCRIPTION);
        item.airportCode = jsonObject.getString(AIRPORT_CODE);

        // The cast assumes parseCommonAttributes hands back the same subclass it was given.
        item = (ArrivalsDeparturesInfo) parseCommonAttributes(jsonObject, item);
        return item;
    }
}
