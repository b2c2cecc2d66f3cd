package com.tornelia.icedroidplus.core.global.domain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDirectionsRoute {
    public String copyrights;
    public String destination;
    public String polyline;
    public String summary;
    public List<GoogleDirectionsRouteStep> steps;
    public String distance;
    public String duration;
    public String startAddress;
    public String endAddress;

    public double startLat;
    public double startLng;

    public double endLat;
    public double endLng;

    public GoogleDirectionsRoute() {

    }

    public static List<GoogleDirectionsRoute> parseJson(String json) {
        List<GoogleDirectionsRoute> routes = new ArrayList<>();

        try {
            // Routes will be an array
            JSONArray jsonArray = new JSONArray(json);

            // Each element becomes one route, but only legs[0] is read. For a route A→B→C,
            // distance, duration, addresses and steps therefore describe A→B alone.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                GoogleDirectionsRoute route = new GoogleDirectionsRoute();

                // Copyrights
                route.copyrights = jsonObject.getString("copyrights");

                // Summary
                route.summary = jsonObject.getString("summary");

                // Distance
                route.distance = jsonObject.getJSONArray("legs").getJSONObject(0).getJSONObject("distance").getString("text");

                // Time
                route.duration = jsonObject.getJSONArray("legs").getJSONObject(0).getJSONObject("duration").getString("text");

                // Start address
                route.startAddress = jsonObject.getJSONArray("legs").getJSONObject(0).getString("start_address");

                // Start address lat/lng
                route.startLat = jsonObject.getJSONArray("legs").getJSONObject(0).getJSONObject("start_location").getDouble("lat");
                route.startLng = jsonObject.getJSONArray("legs").getJSONObject(0).getJSONObject("start_location").getDouble("lng");

                // End address
                route.endAddress = jsonObject.getJSONArray("legs").getJSONObject(0).getString("end_address");

                // End address lat/lng
                route.endLat = jsonObject.getJSONArray("legs").getJSONObject(0).getJSONObject("end_location").getDouble("lat");
                route.endLng = jsonObject.getJSONArray("legs").getJSONObject(0).getJSONObject("end_location").getDouble("lng");

                // Steps
                route.polyline = jsonObject.getJSONObject("overview_polyline").getString("points").trim();
                // Passes the steps array as a string, which the step parser reads back into a
                // JSONArray.
                route.steps = GoogleDirectionsRouteStep.parseJson(jsonObject.getJSONArray("legs").getJSONObject(0).getString("steps"));

                // A route is added only after every field has been read; a missing key throws here
                // and skips this route and all later ones.
                routes.add(route);
            }
        } catch (JSONException e) {
            // The exception is printed and swallowed, so callers get a possibly partial but never
            // null list.
            e.printStackTrace();
        }

        return routes;
    }
}
