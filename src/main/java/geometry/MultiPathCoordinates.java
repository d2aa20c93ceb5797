/*
 * Converts between a Gson array of lines and a list of PathCoordinates. fromJson builds one
 * PathCoordinates per element, and SERIALIZER writes each one back through PathCoordinates.toJson
 * into a new outer array, so the nesting round-trips.
 */
package geometry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * The lines of a GeoJSON MultiLineString, one PathCoordinates each.
 */
public class MultiPathCoordinates {

    /**
     * Meant to be registered with Gson as a JsonSerializer; the type and context arguments are not
     * used.
     */
    public static final JsonSerializer<MultiPathCoordinates> SERIALIZER = (src, type, context) -> {
        JsonArray lines = new JsonArray();
        for (PathCoordinates path : src.paths) {
            lines.add(path.toJson());
        }
        return lines;
    };

    private final List<PathCoordinates> paths;

    private MultiPathCoordinates(List<PathCoordinates> paths) {
        this.paths = paths;
    }

    public Iterable<PathCoordinates> getPaths() {
        return paths;
    }

    public static MultiPathCoordinates fromJson(JsonArray lines) {
        List<PathCoordinates> paths = new ArrayList<>(lines.size());
        for (JsonElement line : lines) {
            // Each element must itself be an array; getAsJsonArray throws otherwise.
            paths.add(PathCoordinates.fromJson(line.getAsJsonArray()));
        }
        return new MultiPathCoordinates(paths);
    }
}
