/*
 * Parcelable.Creator that rebuilds an object from one JSON string: writeToParcel serialises with
 * the shared GSON and createFromParcel reads that single string back as klazz, so the two must be
 * used as a pair. GSON also carries custom handling for path coordinates and GeoJSON geometry.
 */
package au.gov.priravex.tmr.traffic.util;

import android.os.Parcel;
import android.os.Parcelable;

import au.gov.priravex.tmr.traffic.model.GeoJSON;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;

import geometry.MultiPathCoordinates;
import geometry.PathCoordinates;

import java.lang.reflect.Array;

/**
 * Parcels an object as one string holding its JSON.
 */
public class GsonCreator<T> implements Parcelable.Creator<T> {

    /**
     * Reads the coordinates of a LineString geometry as PathCoordinates and of a MultiLineString
     * as MultiPathCoordinates; other geometries keep Gson's plain lists.
     */
    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(PathCoordinates.class, PathCoordinates.SERIALIZER)
            .registerTypeAdapter(MultiPathCoordinates.class, MultiPathCoordinates.SERIALIZER)
            .registerTypeAdapter(GeoJSON.Geometry.class, (JsonDeserializer<GeoJSON.Geometry>) (json, type, context) -> {
                JsonObject object = json.getAsJsonObject();
                GeoJSON.Geometry geometry = new GeoJSON.Geometry();
                // A missing type leaves null, which falls to the plain branch below.
                geometry.type = object.has("type") ? object.get("type").getAsString() : null;
                // Without coordinates the field keeps its default.
                if (object.has("coordinates")) {
                    if ("LineString".equals(geometry.type)) {
                        geometry.coordinates = PathCoordinates.fromJson(object.getAsJsonArray("coordinates"));
                    } else if ("MultiLineString".equals(geometry.type)) {
                        geometry.coordinates = MultiPathCoordinates.fromJson(object.getAsJsonArray("coordinates"));
                    } else {
                        // Deserialising to Object gives Gson's generic nested lists and numbers,
                        // e.g. [153.0, -27.5] for a Point.
                        geometry.coordinates = context.deserialize(object.get("coordinates"), Object.class);
                    }
                }
                return geometry;
            })
            .create();

    private final Class<T> klazz;

    public GsonCreator(Class<T> klazz) {
        this.klazz = klazz;
    }

    @Override
    public T createFromParcel(Parcel in) {
        // A null string read from the parcel makes fromJson return null.
        return GSON.fromJson(in.readString(), klazz);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T[] newArray(int size) {
        // A generic T array can't be created directly, so reflection builds one of klazz's type.
        return (T[]) Array.newInstance(klazz, size);
    }

    public static void writeToParcel(Object object, Parcel out, int flags) {
        out.writeString(GSON.toJson(object));
    }
}
