/*
 * Converts GeoJSON position arrays to a list of LatLng and back. GeoJSON puts longitude first
 * while LatLng takes latitude first, so fromJson reads index 1 as latitude and index 0 as
 * longitude, and toJson writes longitude then latitude. A round trip therefore keeps the values.
 */
package geometry;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * The positions of a GeoJSON LineString, each [longitude, latitude], as a path of LatLng.
 */
public class PathCoordinates {

    /**
     * The serializer delegates entirely to toJson; the type and context arguments go unused.
     */
    public static final JsonSerializer<PathCoordinates> SERIALIZER = (src, type, context) -> src.toJson();

    private final List<LatLng> path;

    private PathCoordinates(List<LatLng> path) {
        this.path = path;
    }

    public List<LatLng> getPath() {
        return path;
    }

    public static PathCoordinates fromJson(JsonArray positions) {
        List<LatLng> path = new ArrayList<>(positions.size());
        for (JsonElement position : positions) {
            JsonArray p = position.getAsJsonArray();
            // For example [153.02, -27.47] becomes LatLng(-27.47, 153.02); any third value, such
            // as altitude, is ignored.
            path.add(new LatLng(p.get(1).getAsDouble(), p.get(0).getAsDouble()));
        }
        return new PathCoordinates(path);
    }

    /**
     * Package-private so MultiPathCoordinates can nest these arrays.
     */
    JsonArray toJson() {
        JsonArray positions = new JsonArray();
        for (LatLng latLng : path) {
            JsonArray p = new JsonArray();
            p.add(latLng.longitude);
            p.add(latLng.latitude);
            positions.add(p);
        }
        return positions;
    }
}
