/*
 * Requests incidents from the RPC service using a parameter map built from a Bundle. The getArgs
 * overloads build on each other, each longer one calling a shorter one, and they write only
 * non-empty collections and non-null numbers, so absent keys add no filter. The constructor copies
 * the known keys into the map and keeps the transit flag apart. safeLoadInBackground passes both
 * to RPCClient.getIncidents. isAppropriateId tells callers whether a loader ID belongs to this
 * group.
 */
package au.gov.priravex.tmr.traffic.loaders;

import android.content.Context;
import android.os.Bundle;

import au.com.bravarel.cellar.util.BasicLoader;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.RPCClient;
import au.gov.priravex.tmr.traffic.model.GeoJSON;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import androidx.collection.ArrayMap;

public class RPCIncidentLoader extends BasicLoader<List<Incident>> {
    public static final int ID = R.id.rpc_incident_loader;

    public static Bundle getArgs(final LatLng loc, final int bufferMetres, boolean includeTransit) {
        // The location becomes a single GeoJSON point, and routes, types, look-ahead and look-back
        // are all left unset.
        return getArgs(Collections.singleton(GeoJSON.point(loc)), null, null, null, bufferMetres, null, null, includeTransit);
    }

    public static Bundle getArgs(final Collection<GeoJSON> geometries, final int bufferMetres, boolean includeTransit) {
        return getArgs(geometries, null, null, null, bufferMetres, null, null, includeTransit);
    }

    public static Bundle getArgs(final Collection<GeoJSON> geometries) {
        final Bundle args = new Bundle();
        if (geometries != null && geometries.size() > 0) {
            // Copied into an ArrayList because the Bundle stores Parcelable lists only as
            // ArrayList.
            args.putParcelableArrayList(GEOMETRIES, new ArrayList<>(geometries));
        }
        return args;
    }

    /**
     * Each string collection is written only when it is non-null and non-empty, so an empty list
     * and null both mean no filter.
     */
    public static Bundle getArgs(final Collection<GeoJSON> geometries, final Collection<String> routes, final Collection<String> includeTypes, final Collection<String> excludeTypes) {
        final Bundle args = getArgs(geometries);

        if (routes != null && routes.size() > 0) {
            args.putStringArrayList(ROUTES, new ArrayList<>(routes));
        }
        if (includeTypes != null && includeTypes.size() > 0) {
            args.putStringArrayList(INCLUDE_TYPES, new ArrayList<>(includeTypes));
        }
        if (excludeTypes != null && excludeTypes.size() > 0) {
            args.putStringArrayList(EXCLUDE_TYPES, new ArrayList<>(excludeTypes));
        }
        return args;
    }

    public static Bundle getArgs(final Collection<GeoJSON> geometries, final Collection<String> routes, final Collection<String> includeTypes, final Collection<String> excludeTypes, final Integer bufferMetres, final Integer lookAhead, final Integer lookBack, final boolean includeTransit) {
        final Bundle args = getArgs(geometries, routes, includeTypes, excludeTypes);

        if (bufferMetres != null) {
            args.putInt(BUFFER_AMOUNT, bufferMetres);
        }
        if (lookAhead != null) {
            args.putInt(LOOK_AHEAD_MINS, lookAhead);
        }
        if (lookBack != null) {
            args.putInt(LOOK_BEHIND_MINS, lookBack);
        }
        // Only true is written; false leaves the key out and is read back as the default false.
        if (includeTransit) {
            args.putBoolean(BOOL_TRANSIT, true);
        }
        return args;
    }

    /**
     * Matches the loader IDs under which this loader may be run; any other ID returns false.
     */
    public static boolean isAppropriateId(final int id) {
        switch (id) {
            case R.id.rpc_incident_by_routes_loader_id:
            case R.id.rpc_incident_by_places_loader_id:
            case R.id.rpc_incident_by_route_loader_id:
            case R.id.rpc_incident_loader_id:
            case R.id.rpc_incident_loader2_id:
            case R.id.rpc_incident_loader3_id:
            case R.id.rpc_incident_loader4_id:
            case R.id.rpc_incident_by_recent_places_loader_id:
                return true;
            default:
                return false;
        }
    }

    private static final String ROUTES = "route_codes";
    private static final String INCLUDE_TYPES = "include_types";
    private static final String EXCLUDE_TYPES = "exclude_types";
    private static final String GEOMETRIES = "geometries";
    private static final String BUFFER_AMOUNT = "buffer_amount";
    private static final String LOOK_AHEAD_MINS = "look_ahead_minutes";
    private static final String LOOK_BEHIND_MINS = "look_behind_minutes";
    private static final String BOOL_TRANSIT = "include_transit";

    private final Map<Object, Object> params;
    private final boolean includeTransit;


    public RPCIncidentLoader(Context context, Bundle args) {
        // Passes 60 to BasicLoader for a non-empty Bundle and 600 for a null or empty one; a
        // Bundle holding only geometries gives 60.
        super(context, 60 * (args != null && args.size() > 0 ? 1 : 10));

        if (args != null) {
            // Keys are copied under the same strings used in the Bundle.
            params = new ArrayMap<>(args.size());
            for (String key: args.keySet()) {
                switch (key) {
                    case ROUTES:
                    case INCLUDE_TYPES:
                    case EXCLUDE_TYPES:
                        params.put(key, args.getStringArrayList(key));
                        break;
                    case GEOMETRIES:
                        // The class loader is set before the GeoJSON list is unparcelled so its
                        // classes can be found.
                        args.setClassLoader(getClass().getClassLoader());
                        params.put(GEOMETRIES, args.getParcelableArrayList(GEOMETRIES));
                        break;
                    case BUFFER_AMOUNT:
                    case LOOK_AHEAD_MINS:
                    case LOOK_BEHIND_MINS:
                        params.put(key, args.getInt(key));
                        break;
                    // The transit flag stays out of the map and is read separately below.
                    case BOOL_TRANSIT:
                        break;
                    // Unknown keys are dropped, so a key added to getArgs also needs a case here.
                    default:
                        break;
                }
            }
            includeTransit = args.getBoolean(BOOL_TRANSIT, false);
        } else {
            // With no arguments the map is empty, so the request carries no filters.
            params = new ArrayMap<>(1);
            includeTransit = false;
        }
    }

    @Override
    public List<Incident> safeLoadInBackground() {
        final RPCClient rpc = MoveCellar.getInstance(getContext(), RPCClient.class);
        return rpc.getIncidents(params, includeTransit, false);
    }
}
