// Stand-in for the hotspot map endpoint: returns the hotspots of data/hotspots.json that lie
// inside the requested box (corners ne=lat,lng and sw=lat,lng, in either order), as the
// GeoJSON-like feature collection the app parses (coordinates are [lat, lng]).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

class HotspotServer implements StandInServers.Handler {

    static class Spot {
        double lat;
        double lng;
        String type;
        String name;
        boolean mobile;
    }

    static class Spots {
        List<Spot> hotspots;
    }

    private final File dataDir;

    HotspotServer(File dataDir) {
        this.dataDir = dataDir;
    }

    @Override
    public StandInServers.Reply handle(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())
                || !exchange.getRequestURI().getPath().equals("/hotspots")) {
            return StandInServers.Reply.error(404, "not_found", exchange.getRequestURI().getPath());
        }
        Map<String, String> query = StandInServers.parseForm(exchange.getRequestURI().getRawQuery());
        double[] ne = corner(query.get("ne"));
        double[] sw = corner(query.get("sw"));
        if (ne == null || sw == null) {
            return StandInServers.Reply.error(400, "invalid_request", "ne and sw must be lat,lng");
        }
        boolean mobileOnly = Boolean.parseBoolean(query.get("mobileOnly"));
        double south = Math.min(ne[0], sw[0]), north = Math.max(ne[0], sw[0]);
        double west = Math.min(ne[1], sw[1]), east = Math.max(ne[1], sw[1]);

        JsonArray features = new JsonArray();
        for (Spot spot : StandInServers.readData(dataDir, "hotspots.json", Spots.class).hotspots) {
            boolean inside = spot.lat >= south && spot.lat <= north && spot.lng >= west && spot.lng <= east;
            if (inside && (!mobileOnly || spot.mobile)) {
                features.add(feature(spot));
            }
        }
        JsonObject collection = new JsonObject();
        collection.addProperty("type", "FeatureCollection");
        collection.add("features", features);
        return StandInServers.Reply.json(collection);
    }

    private static JsonObject feature(Spot spot) {
        JsonArray coordinates = new JsonArray();
        coordinates.add(spot.lat);
        coordinates.add(spot.lng);
        JsonObject geometry = new JsonObject();
        geometry.addProperty("type", "Point");
        geometry.add("coordinates", coordinates);
        JsonObject properties = new JsonObject();
        properties.addProperty("type", spot.type);
        properties.addProperty("name", spot.name);
        JsonObject feature = new JsonObject();
        feature.addProperty("type", "Feature");
        feature.add("geometry", geometry);
        feature.add("properties", properties);
        return feature;
    }

    private static double[] corner(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        try {
            return parts.length == 2
                    ? new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
