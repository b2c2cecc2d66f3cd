/*
 * Parses event listings from JSON. parseJsonList reads each array element as text and passes it to
 * parseJson. parseJson copies title, company, function, location, date and the split start and end
 * time parts, all as strings. EventInfoRow rebuilds "h:mm a" style time strings from those parts.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventInfo {
    public static final String TAG = "EventInfo";

    public String title;
    public String subTitle;
    public String company;
    public String companyImage;
    public String eventFunction;
    public String eventLocation;
    public String eventDate;
    /**
     * Hour, minute and AM/PM are stored as separate strings, e.g. "9", "05", "PM". No validation
     * or conversion happens here.
     */
    public String startHour;
    public String startMinute;
    public String startAMPM;
    public String endHour;
    public String endMinute;
    public String endAMPM;

    public static List<EventInfo> parseJsonList(String jsonText){

        List<EventInfo> events = new ArrayList<EventInfo>();

        try {
            JSONArray array = new JSONArray(jsonText);

            // A JSONException ends the loop, keeping the events parsed so far. An invalid array
            // gives an empty list.
            for(int i = 0; i < array.length(); i++){
                String jsonCompany = array.getString(i);
                EventInfo event = EventInfo.parseJson(jsonCompany);

                events.add(event);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return events;
    }

    public static EventInfo parseJson(String jsonText){
        EventInfo e = new EventInfo();

        try {
            JSONObject jsonObject = new JSONObject(jsonText);

            e.title = jsonObject.getString("Title");
            e.subTitle = jsonObject.getString("SubTitle");

            e.company = jsonObject.getString("Company");
            e.companyImage = jsonObject.getString("CompanyImage");

            e.eventFunction  = jsonObject.getString("EventFunction");
            e.eventLocation = jsonObject.getString("EventLocation");
            e.eventDate = jsonObject.getString("EventDate");

            e.startHour = jsonObject.getString("StartHour");
            e.startMinute = jsonObject.getString("StartMinute");
            e.startAMPM = jsonObject.getString("StartAMPM");

            e.endHour = jsonObject.getString("EndHour");
            e.endMinute = jsonObject.getString("EndMinute");
            e.endAMPM = jsonObject.getString("EndAMPM");

        }
        catch (JSONException ex){
            // On a missing key the event is still returned, with the fields read before it set and
            // null for the rest.
            ex.printStackTrace();
        }

        return e;
    }
}
