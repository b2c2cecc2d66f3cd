// Stand-in for the Google Directions web service (http://maps.googleapis.com/maps/api/directions/json),
// which the map screens call for a route: plain HTTP on loopback, the host name pointed here by
// stubs/hosts. It knows the places of the hotel's map data (the hotel and its direction items, by name or
// street address) and computes a route between two of them: a leg along the meridian, then one along
// the parallel, with distances from the coordinates, a duration from the travel mode's speed and the
// units asked for. An origin or destination it does not know is answered NOT_FOUND.
package stubs.directions;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class DirectionsServer {

    private static final double EARTH_METRES = 6371000;

    private final HttpServer server;
    private final List<JsonObject> places = new ArrayList<>(); // name, address, lat, lng

    private DirectionsServer(int port, File dataFile) throws IOException {
        InputStreamReader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8);
        JsonObject map;
        try {
            map = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("mapDirections");
        } finally {
            reader.close();
        }
        place(map.get("LocationName").getAsString(),
                map.get("Address").getAsString() + ", " + map.get("City").getAsString() + " " + map.get("Zip").getAsString(),
                map.get("Coordinates").getAsString());
        for (JsonElement e : map.getAsJsonArray("DirectionItems")) {
            JsonObject item = e.getAsJsonObject();
            place(item.get("DirectionTo").getAsString(), item.get("DirectionLocation").getAsString(),
                    item.get("Coordinates").getAsString());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        server.createContext("/maps/api/directions/json", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts the server on 127.0.0.1 (port 0 = a free port), with the places of the ICS data file. */
    public static DirectionsServer start(int port, File dataFile) throws IOException {
        DirectionsServer directions = new DirectionsServer(port, dataFile);
        directions.server.start();
        return directions;
    }

    /** Usage: DirectionsServer [port [dataFile]]; defaults 80 and stubs/server/data/hotel.json. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        start(port, new File(args.length > 1 ? args[1] : "stubs/server/data/hotel.json"));
        System.out.println("Directions stand-in at http://127.0.0.1:" + port + "/maps/api/directions/json");
        Thread.currentThread().join();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void place(String name, String address, String coordinates) {
        String[] latLng = coordinates.split(",");
        JsonObject place = new JsonObject();
        place.addProperty("name", name);
        place.addProperty("address", address);
        place.addProperty("lat", Double.parseDouble(latLng[0].trim()));
        place.addProperty("lng", Double.parseDouble(latLng[1].trim()));
        places.add(place);
    }

    private static String words(String text) {
        return text.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** The place whose name is the query, or whose street address (before the first comma) the query holds. */
    private JsonObject find(String query) {
        String q = words(query);
        for (JsonObject place : places) {
            String street = words(place.get("address").getAsString().split(",")[0]);
            if (!q.isEmpty() && (q.equals(words(place.get("name").getAsString())) || (" " + q + " ").contains(" " + street + " "))) {
                return place;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().close();
        // Only origin, destination, mode and units are read; the key and any waypoints,
        // alternatives or avoid values are ignored, whereas the real Directions service honours
        // them.
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JsonObject from = find(query.getOrDefault("origin", ""));
        JsonObject to = find(query.getOrDefault("destination", ""));
        JsonObject result = new JsonObject();
        JsonArray routes = new JsonArray();
        if (from == null || to == null) {
            result.addProperty("status", "NOT_FOUND");
        } else {
            result.addProperty("status", "OK");
            routes.add(route(from, to, query.getOrDefault("mode", "driving"), !"imperial".equals(query.get("units"))));
        }
        result.add("routes", routes);
        byte[] body = result.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JsonObject route(JsonObject from, JsonObject to, String mode, boolean metric) {
        double lat1 = from.get("lat").getAsDouble(), lng1 = from.get("lng").getAsDouble();
        double lat2 = to.get("lat").getAsDouble(), lng2 = to.get("lng").getAsDouble();
        // km/h by travel mode
        double speed = mode.equals("walking") ? 5 : mode.equals("bicycling") ? 15 : mode.equals("transit") ? 25 : 40;
        String northSouth = lat2 >= lat1 ? "north" : "south";
        String eastWest = lng2 >= lng1 ? "east" : "west";
        boolean left = northSouth.equals("north") == eastWest.equals("west");

        JsonArray steps = new JsonArray();
        double metres = 0;
        double seconds = 0;
        StringBuilder overview = new StringBuilder(encode(lat1, lng1, 0, 0));
        double[][] legs = {{lat1, lng1, lat2, lng1}, {lat2, lng1, lat2, lng2}};
        String[] instructions = {"Head <b>" + northSouth + "</b> from " + from.get("name").getAsString(),
                "Turn <b>" + (left ? "left" : "right") + "</b> and head <b>" + eastWest + "</b> to " + to.get("name").getAsString()};
        for (int i = 0; i < legs.length; i++) {
            double[] leg = legs[i];
            double length = distance(leg[0], leg[1], leg[2], leg[3]);
            if (length < 1) {
                continue;
            }
            double time = length / (speed * 1000 / 3600);
            metres += length;
            seconds += time;
            overview.append(encode(leg[2], leg[3], leg[0], leg[1]));
            JsonObject step = new JsonObject();
            step.add("distance", amount(distanceText(length, metric), length));
            step.add("duration", amount(durationText(time), time));
            step.add("start_location", location(leg[0], leg[1]));
            step.add("end_location", location(leg[2], leg[3]));
            step.addProperty("html_instructions", i == 1 && steps.size() == 0
                    ? "Head <b>" + eastWest + "</b> to " + to.get("name").getAsString() : instructions[i]);
            JsonObject polyline = new JsonObject();
            polyline.addProperty("points", encode(leg[0], leg[1], 0, 0) + encode(leg[2], leg[3], leg[0], leg[1]));
            step.add("polyline", polyline);
            step.addProperty("travel_mode", mode.toUpperCase(Locale.US));
            steps.add(step);
        }

        // The leg has no traffic-based duration or via_waypoint list, so its duration depends only
        // on distance and mode.
        JsonObject leg = new JsonObject();
        leg.add("distance", amount(distanceText(metres, metric), metres));
        leg.add("duration", amount(durationText(seconds), seconds));
        leg.addProperty("start_address", from.get("address").getAsString());
        leg.add("start_location", location(lat1, lng1));
        leg.addProperty("end_address", to.get("address").getAsString());
        leg.add("end_location", location(lat2, lng2));
        leg.add("steps", steps);
        JsonArray legList = new JsonArray();
        legList.add(leg);

        JsonObject route = new JsonObject();
        route.addProperty("copyrights", "Directions stand-in");
        route.addProperty("summary", from.get("name").getAsString() + " to " + to.get("name").getAsString());
        JsonObject polyline = new JsonObject();
        polyline.addProperty("points", overview.toString());
        route.add("overview_polyline", polyline);
        route.add("legs", legList);
        return route;
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return EARTH_METRES * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String distanceText(double metres, boolean metric) {
        if (metric) {
            return metres < 1000 ? Math.round(metres) + " m" : String.format(Locale.US, "%.1f km", metres / 1000);
        }
        double miles = metres / 1609.344;
        return miles < 0.1 ? Math.round(metres * 3.28084) + " ft" : String.format(Locale.US, "%.1f mi", miles);
    }

    private static String durationText(double seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60));
        return minutes < 60 ? minutes + (minutes == 1 ? " min" : " mins") : minutes / 60 + (minutes < 120 ? " hour " : " hours ") + minutes % 60 + " mins";
    }

    private static JsonObject amount(String text, double value) {
        JsonObject amount = new JsonObject();
        amount.addProperty("text", text);
        amount.addProperty("value", Math.round(value));
        return amount;
    }

    private static JsonObject location(double lat, double lng) {
        JsonObject location = new JsonObject();
        location.addProperty("lat", lat);
        location.addProperty("lng", lng);
        return location;
    }

    /** One point of an encoded polyline, as the delta from the previous point (1e-5 degrees). */
    private static String encode(double lat, double lng, double previousLat, double previousLng) {
        return encode(Math.round(lat * 1e5) - Math.round(previousLat * 1e5)) + encode(Math.round(lng * 1e5) - Math.round(previousLng * 1e5));
    }

    private static String encode(long value) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        StringBuilder out = new StringBuilder();
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
        return out.toString();
    }
}
