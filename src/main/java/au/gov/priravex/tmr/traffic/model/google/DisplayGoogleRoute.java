/*
 * GoogleRoute that can be drawn on a map. It carries a line colour and the incidents along it,
 * adds one polyline through the overview path, moves the camera to the route and can remove that
 * polyline again. mIsOnMap and mRoutePolyline track the drawn line, so repeated addToMap calls
 * draw it once and removeFromMap only acts after a draw. Incident positions along the path are
 * computed on request and cached. The route, incidents, colour and cached positions all travel
 * through a Parcel.
 */
package au.gov.priravex.tmr.traffic.model.google;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import com.google.maps.android.data.geojson.GeoJsonLayer;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.model.cellar.DisplayRoute;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.map.Displayable;
import au.gov.priravex.tmr.traffic.util.GsonCreator;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DisplayGoogleRoute extends GoogleRoute implements Displayable {

    public static final Parcelable.Creator<DisplayGoogleRoute> CREATOR = new SimpleCreator<>(DisplayGoogleRoute.class);

    public final int colour;
    public final List<Incident> incidents;
    private boolean mIsOnMap = false;
    private float[] incidentPositions;
    private Polyline mRoutePolyline;

    public DisplayGoogleRoute(GoogleRoute source, int colour, List<Incident> incidents) {
        super(source);
        this.colour = colour;
        this.incidents = incidents;
    }

    public DisplayGoogleRoute(GoogleRoute source) {
        this(source, Color.BLACK, Collections.<Incident>emptyList());
    }

    /**
     * Must read in the order writeToParcel writes: a JSON string for the GoogleRoute part, which
     * super.writeToParcel has to supply, then the incident count, each incident, the colour and
     * the positions array. A count of zero, whether from a null or an empty list, restores
     * incidents as null.
     */
    public DisplayGoogleRoute(Parcel rawData) {
        super(GsonCreator.GSON.fromJson(rawData.readString(), GoogleRoute.class));

        int incidentCount = rawData.readInt();

        if (incidentCount > 0) {
            incidents = new ArrayList<>(incidentCount);
            ClassLoader loader = Incident.SUBCLASSES.classLoader;
            for (int i = 0; i < incidentCount; i++) {
                incidents.add((Incident) rawData.readParcelable(loader));
            }
        } else {
            incidents = null;
        }
        colour = rawData.readInt();
        incidentPositions = rawData.createFloatArray();
    }

    public static DisplayGoogleRoute wrap(GoogleRoute route) {
        return null == route ? null : new DisplayGoogleRoute(route);
    }

    @Override
    public void addToMap(Context context, GoogleMap map, GeoJsonLayer config) {
        final List<LatLng> path = getOverviewPath();

        // A null overview path draws nothing, and mIsOnMap stops a second polyline being added
        // while one is shown.
        if (null != path && !mIsOnMap) {
            // Polyline of the route's width and colour through the overview path
            mRoutePolyline = map.addPolyline(new PolylineOptions()
                    .width(context.getResources().getDimension(R.dimen.route_marker_size))
                    .color(colour)
                    .addAll(path));
            mIsOnMap = true;
            // newLatLngBounds with padding throws IllegalStateException when the map has not been
            // laid out yet. In that case the line stays drawn and only the camera move is skipped
            // and logged.
            try {
                // Animate the camera to the route's bounds
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(Displayable.Util.adjustForMenu(context, getBounds()),
                        (int) context.getResources().getDimension(R.dimen.padding)));
            } catch (IllegalStateException ex) {
                Log.e("DisplayGoogleRoute", "Could not animate camera to bounds: " + ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void clearCachedMarkers() {
        if (null != incidents) {
            for (Incident incident : incidents) {
                incident.clearCachedMarkers();
            }
        }
    }

    public int getIncidentCount() {
        return null == incidents ? 0 : incidents.size();
    }

    public float[] getIncidentPositions() {
        // Computed once from the incidents and the overview path; a null result is recomputed on
        // the next call.
        if (null == incidentPositions) {
            incidentPositions = DisplayRoute.getIncidentPositions(incidents, getOverviewPath());
        }
        return incidentPositions;
    }

    @Override
    public void removeFromMap() {
        if (null != mRoutePolyline && mIsOnMap) {
            mRoutePolyline.remove();
            mIsOnMap = false;
        }
    }

    @Override
    public void setVisible(boolean visible, GoogleMap map) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        if (null != incidents) {
            dest.writeInt(incidents.size());
            for (Incident incident : incidents) {
                dest.writeParcelable(incident, flags);
            }
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(colour);
        // writeFloatArray accepts null, which createFloatArray reads back as null, so positions
        // never computed are still computed lazily after unparcelling.
        dest.writeFloatArray(incidentPositions);
    }

}
