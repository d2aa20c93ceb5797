/*
 * Route record backed by a Bottle's key/value store, implementing ReadableRoute by reading each
 * field under its key. The decoded path and the rebuilt GoogleRoute are computed on first request
 * and cached in fields. Their getters are synchronized, so concurrent first calls share one
 * result. Origin and destination text come from ReadableRoute.Util, and getDisplayName builds an
 * origin-to-destination label when the route has no name. getName returns the stored route name.
 */
package au.gov.priravex.tmr.traffic.model.cellar;

import com.google.maps.android.PolyUtil;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.model.TransportMode;
import au.gov.priravex.tmr.traffic.model.google.GoogleRoute;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Route extends Bottle implements ReadableRoute {
    public static final Parcelable.Creator<Route> CREATOR = new SimpleCreator<>(Route.class);

    /**
     * Cached decoded path, null until getPath first runs and set to a list from then on.
     */
    private List<LatLng> path = null;
    private GoogleRoute srcRoute = null;

    public Route(Map<Object, Object> values) {
        super(values);
    }

    public Route(Parcel in) {
        super(in);
    }

    @Override
    public String getDestination(Context context) {
        return ReadableRoute.Util.destination(context, this);
    }

    public String getDisplayName(Context context) {
        String result;

        if (null != getName() && !getName().isEmpty()) {
            result = getName();
        } else {
            LatLng originPoint = null;
            LatLng destinationPoint = null;
            List<LatLng> pathPoints = getPath();

            // Endpoints are used only when the path has at least two points. With one point or
            // none, both names come from the addresses alone, unlike origin and destination, which
            // do use a lone point.
            if (pathPoints.size() > 1) {
                originPoint = pathPoints.get(0);
                destinationPoint = pathPoints.get(pathPoints.size() - 1);
            }
            String origin = ReadableRoute.Util.displayName(context, getStartAddress(), originPoint);
            String destination = ReadableRoute.Util.displayName(context, getEndAddress(), destinationPoint);
            result = context.getString(R.string.origin_to_destination, origin, destination);
        }
        return result;
    }

    @Override
    public String getEndAddress() {
        return getString(END_ADDRESS);
    }

    @Override
    public TransportMode getMode() {
        return TransportMode.valueOf(getInt(MODE));
    }

    @Override
    public String getName() {
        return getRouteName();
    }

    @Override
    public String getOrigin(Context context) {
        return ReadableRoute.Util.origin(context, this);
    }

    @Override
    public synchronized List<LatLng> getPath() {
        if (null == path) {
            // An absent or empty encoded path becomes an immutable empty list, so callers can
            // check the size without a null check but must not add to it.
            String flatPath = getString(ENCODED_PATH);

            // Decode the encoded polyline
            path = null != flatPath && 0 < flatPath.length() ? PolyUtil.decode(flatPath) : Collections.emptyList();
        }
        return path;
    }

    @Override
    public String getRouteName() {
        return getString(ROUTE_NAME);
    }

    @Override
    public synchronized GoogleRoute getSrcRoute() {
        if (null == srcRoute) {
            srcRoute = ReadableRoute.Util.buildSrcRoute(this);
        }
        return srcRoute;
    }

    @Override
    public String getStartAddress() {
        return getString(START_ADDRESS);
    }

    @Override
    public String getSummary() {
        return getString(SUMMARY);
    }

    @Override
    public List<String> getTransitRoutes() {
        return getList(String.class, TRANSIT_ROUTES);
    }

    @Override
    public MutableRoute mutableCopy() {
        return new MutableRoute(this);
    }
}
