/*
 * Loads polygons once, in the constructor, from a GeoJSON asset, flattening each MultiPolygon
 * feature into its member polygons. It then answers point-in-region queries against that list. A
 * point counts when it lies in any polygon, each tested as its outer ring minus its holes through
 * PolyUtil. A failure while reading or parsing is logged and keeps whatever polygons were added
 * before it, so queries still run, possibly against no regions.
 */
package au.gov.priravex.tmr.traffic.util;

import android.content.Context;
import android.util.Log;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.Geometry;
import com.cocoahero.android.geojson.MultiPolygon;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The regions where quick (cassowary) reports are served, read from the GeoJSON asset
 * regions.geojson (a FeatureCollection of Polygon or MultiPolygon features).
 */
public class RegionManager {

    private static final String TAG = "RegionManager";
    private static final String REGIONS_ASSET = "regions.geojson";

    /**
     * Filled only by the constructor and never changed afterwards.
     */
    private final List<Polygon> regions = new ArrayList<>();

    public RegionManager(Context context) {
        try (InputStream in = context.getAssets().open(REGIONS_ASSET)) {
            GeoJSONObject object = GeoJSON.parse(in);
            // Other top-level GeoJSON objects, and features whose geometry is neither kind of
            // polygon (points or lines, for example), add nothing.
            if (object instanceof FeatureCollection) {
                for (Feature feature : ((FeatureCollection) object).getFeatures()) {
                    Geometry geometry = feature.getGeometry();
                    if (geometry instanceof MultiPolygon) {
                        regions.addAll(((MultiPolygon) geometry).getPolygons());
                    } else if (geometry instanceof Polygon) {
                        regions.add((Polygon) geometry);
                    }
                }
            }
        } catch (Exception e) {
            // One broad catch covers a missing asset, read errors and parse errors alike;
            // construction never throws.
            Log.e(TAG, "Could not read " + REGIONS_ASSET, e);
        }
    }

    /**
     * Stops at the first containing polygon; with no regions loaded, every point is outside.
     */
    public boolean isLatLngInRegions(LatLng latLng) {
        for (Polygon region : regions) {
            if (isUserWithinPolygon(latLng, region)) return true;
        }
        return false;
    }

    /**
     * Inside the outer ring and outside every hole.
     */
    public static boolean isUserWithinPolygon(LatLng latLng, Polygon polygon) {
        List<Ring> rings = polygon.getRings();
        // Ring 0 is the outer ring, as in GeoJSON. The false argument asks PolyUtil for
        // non-geodesic edges. A null point, or a polygon with no rings, counts as outside.
        if (latLng == null || rings.isEmpty() || !PolyUtil.containsLocation(latLng, toPath(rings.get(0)), false)) {
            return false;
        }
        // Rings from index 1 on are holes; for example, a point inside the outer ring and inside
        // ring 1 gives false.
        for (int i = 1; i < rings.size(); i++) {
            if (PolyUtil.containsLocation(latLng, toPath(rings.get(i)), false)) return false;
        }
        return true;
    }

    /**
     * Positions store longitude and latitude separately; LatLng is built latitude first.
     */
    private static List<LatLng> toPath(Ring ring) {
        List<LatLng> path = new ArrayList<>();
        for (Position position : ring.getPositions()) {
            path.add(new LatLng(position.getLatitude(), position.getLongitude()));
        }
        return path;
    }
}
