// Stand-in for the platform's geocoding service (android.location.Geocoder), which has no backend under
// Robolectric: a shadow registered for every run in src/test/resources/robolectric.properties. It answers
// getFromLocationName, the only call the map screen makes, from the hotel's map data in
// stubs/server/data/hotel.json, as the directions stand-in does: the hotel by its street address, a direction
// item by its location. Any other name finds nothing.
package stubs.geocoder;

import android.location.Address;
import android.location.Geocoder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class DataGeocoder {

    /** The hotel's map data, read once: the map asks for each of its places in turn. */
    private static JsonObject map;

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) throws IOException {
        if (map == null) {
            try (Reader reader = new InputStreamReader(new FileInputStream("stubs/server/data/hotel.json"), StandardCharsets.UTF_8)) {
                map = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("mapDirections");
            }
        }
        String coordinates = null;
        // max is not checked, and a null name throws NullPointerException, where Geocoder throws
        // IllegalArgumentException. The Address holds only coordinates.
        if (name.startsWith(map.get("Address").getAsString())) {
            coordinates = map.get("Coordinates").getAsString();
        }
        for (JsonElement e : map.getAsJsonArray("DirectionItems")) {
            if (name.equals(e.getAsJsonObject().get("DirectionLocation").getAsString())) {
                coordinates = e.getAsJsonObject().get("Coordinates").getAsString();
            }
        }
        List<Address> found = new ArrayList<>();
        if (coordinates != null) {
            String[] latLng = coordinates.split(",");
            Address address = new Address(Locale.US);
            address.setLatitude(Double.parseDouble(latLng[0].trim()));
            address.setLongitude(Double.parseDouble(latLng[1].trim()));
            found.add(address);
        }
        return found;
    }
}
