/*
 * Draws a polyline through a list of points and, when asked, moves the camera to fit it. The
 * colour falls back to a resource colour on first draw and is then kept. The fitted bounds are
 * computed once and cached, and both travel through the parcel along with the points and the
 * bounds flag.
 */
package au.gov.priravex.tmr.traffic.model.map;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import com.google.maps.android.data.geojson.GeoJsonLayer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.R;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimpleLine implements Displayable {

    private static final String TAG = "SimpleLine";
    public static final Parcelable.Creator<SimpleLine> CREATOR = new SimpleCreator<>(SimpleLine.class);

    /**
     * Sentinel meaning no colour was chosen. As an ARGB int, -1 is opaque white, so a line given
     * that colour explicitly is drawn in the default stroke colour instead.
     */
    private static final int NO_COLOUR = -1;

    private final List<LatLng> path;
    private final boolean includeBounds;
    private LatLngBounds bounds;
    private Polyline mPolyline;
    private int colour = NO_COLOUR;

    public SimpleLine(boolean includeBounds, List<LatLng> path, int colour) {
        this(includeBounds, path);
        this.colour = colour;
    }

    public SimpleLine(boolean includeBounds, LatLng... path) {
        // Arrays.asList gives a fixed-size list backed by the argument array, so later changes to
        // the array show through the path.
        this(includeBounds, Arrays.asList(path));
    }

    public SimpleLine(boolean includeBounds, List<LatLng> path) {
        this.path = path;
        this.includeBounds = includeBounds;
    }

    public SimpleLine(Parcel in) {
        // Reads in the order writeToParcel writes: point count, each point, the bounds flag,
        // cached bounds, then colour.
        int size = in.readInt();
        path = new ArrayList<>(size);
        ClassLoader loader = SimpleLine.class.getClassLoader();
        for(int i = 0; i < size; i++) {
            path.add((LatLng) in.readParcelable(loader));
        }
        includeBounds = (in.readInt() != 0);
        bounds = in.readParcelable(loader);
        colour = in.readInt();
    }

    @Override
    public void addToMap(Context ctx, GoogleMap map, GeoJsonLayer callbacks) {
        // Fewer than two points draw nothing and leave the camera alone.
        if (path.size() >= 2) {

            // The resolved default is stored in colour, so later draws and the parcel keep it.
            if (colour == NO_COLOUR) {
                colour = ctx.getResources().getColor(R.color.map_stoppage_incident_polygon_stroke);
            }
            mPolyline = map.addPolyline(new PolylineOptions()
                    .color(colour)
                    .addAll(path)
                    .width(ctx.getResources().getDimension(R.dimen.map_searched_route_width)));

            // getBounds yields null when includeBounds is false, and then the line is drawn
            // without moving the camera.
            LatLngBounds bounds = getBounds();
            if (bounds != null) {
                try {
                    // An IllegalStateException from newLatLngBounds before map layout is logged,
                    // and the line stays drawn.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(Util.adjustForMenu(ctx, bounds),
                            (int) ctx.getResources().getDimension(R.dimen.map_padding)));
                } catch (IllegalStateException ise) {
                    Log.e(TAG, "Could not animate camera to bounds: " + ise.getMessage(), ise);
                }
            }

        }
    }

    @Override
    public void clearCachedMarkers() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public LatLngBounds getBounds() {
        // Computed once and cached. An empty path returns null without caching, one point gets a
        // buffered box around it, and two or more get the smallest box holding every point.
        // Example: points (0,0) and (1,2) give southwest (0,0) and northeast (1,2).
        if (includeBounds && bounds == null) {
            int size = path.size();
            if (size == 0) {
                return null;
            } else if (size == 1) {
                bounds = Util.bufferBounds(path.get(0));
            } else {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng latLng : path) {
                    builder.include(latLng);
                }
                bounds = builder.build();
            }
        }
        return bounds;
    }

    @Override
    public void removeFromMap() {
        // Only the polyline from the last addToMap is removed.
        if(mPolyline != null)
            mPolyline.remove();
    }

    @Override
    public void setVisible(boolean visible, GoogleMap map) {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(path.size());
        for (LatLng latLng : path) {
            dest.writeParcelable(latLng, flags);
        }
        dest.writeInt((includeBounds ? 1 : 0));
        dest.writeParcelable(bounds, flags);
        dest.writeInt(colour);
    }
}
