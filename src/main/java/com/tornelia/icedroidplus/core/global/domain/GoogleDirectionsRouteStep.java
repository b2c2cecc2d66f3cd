/*
 * Parses a JSON array of direction steps into values holding start and end coordinates, plain-text
 * instructions, distance and duration text, and the trimmed encoded polyline.
 */
package com.tornelia.icedroidplus.core.global.domain;

import com.tornelia.icedroidplus.core.global.utility.IceHtmlRenderer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDirectionsRouteStep {
    public String distance;
    public String duration;
    public double endLat;
    public double endLng;
    public String instructions;
    public String polyline;
    public double startLat;
    public double startLng;

    public GoogleDirectionsRouteStep() {

    }

    public static List<GoogleDirectionsRouteStep> parseJson(String json) {
        List<GoogleDirectionsRouteStep> steps = new ArrayList<>();

        try {
            // Steps are inside an JSON array
            JSONArray jsonArray = new JSONArray(json);

            // Steps keep the order of the JSON array.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                GoogleDirectionsRouteStep step = new GoogleDirectionsRouteStep();

                // Start lat/lon
                step.startLat = jsonObject.getJSONObject("start_location").getDouble("lat");
                // getDouble throws when lat or lng is missing or not numeric, which ends the loop.
                step.startLng = jsonObject.getJSONObject("start_location").getDouble("lng");

                // End lat/lon
                step.endLat = jsonObject.getJSONObject("end_location").getDouble("lat");
                step.endLng = jsonObject.getJSONObject("end_location").getDouble("lng");

                // Convert HTML with any tags/weird sequences to text
                step.instructions = IceHtmlRenderer.fromHtml(jsonObject.getString("html_instructions")).toString().trim();

                // Distance
                step.distance = jsonObject.getJSONObject("distance").getString("text");

                // Duration
                step.duration = jsonObject.getJSONObject("duration").getString("text");

                // Polyline
                step.polyline = jsonObject.getJSONObject("polyline").getString("points").trim();

                // A step is added only after all its fields have been read, so a failure partway
                // through drops that step and every later one while earlier ones are kept.
                steps.add(step);
            }
        } catch (JSONException e) {
            // Errors are printed and swallowed; input that is not an array yields an empty list
            // rather than null.
            e.printStackTrace();
        }

        return steps;
    }
}
