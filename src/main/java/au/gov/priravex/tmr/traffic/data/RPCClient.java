package au.gov.priravex.tmr.traffic.data;

import au.com.bravarel.cellar.data.net.NetworkHelper;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.model.GeoJSON;
import au.gov.priravex.tmr.traffic.model.TransportMode;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.cellar.Route;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Incident queries against the Cellar RPC endpoint. Every call throws
 * NetworkHelper.RemoteCellarException when the server can't be reached or answers with an error.
 */
public class RPCClient {
	// remote names
	private final static String METHOD_INCIDENTS = "get_incidents";

	private final static String PARAM_GEOMETRIES = "geometries";
	private final static String PARAM_BUFFER = "buffer_amount";
	private final static String PARAM_ROUTES = "route_codes";
	private final static String PARAM_EXCLUDE_TYPES = "exclude_types";

	// how far from a route's path an incident may lie and still be on the route
	private final static int ROUTE_BUFFER_METRES = 100;

	private final NetworkHelper networkHelper;

	public RPCClient(MoveCellar moveCellar) {
		networkHelper = moveCellar.getNetworkHelper();
	}

	/**
	 * The params are copied, not changed. Transit and CITS incident types are added to the
	 * excluded types unless asked for.
	 */
	@SuppressWarnings("unchecked")
	public List<Incident> getIncidents(Map<Object, Object> params, boolean includeTransit, boolean includeCits) {
		final JSONObject request = new JSONObject(params);
		final List<String> excluded = new ArrayList<>();
		final Object given = params.get(PARAM_EXCLUDE_TYPES);
		if (given instanceof Collection) {
			excluded.addAll((Collection<String>) given);
		}
		if (!includeTransit) {
			excluded.addAll(Incident.Type.getTransitRelated());
		}
		if (!includeCits) {
			excluded.addAll(Incident.Type.getCitsRelated());
		}
		if (excluded.size() > 0) {
			request.put(PARAM_EXCLUDE_TYPES, excluded);
		}

		final JSONObject response = networkHelper.getJSON(METHOD_INCIDENTS, request, null);
		final Object list = response.get(NetworkHelper.KEY_LIST);
		if (!(list instanceof List)) {
			return Collections.emptyList();
		}
		final List<Incident> incidents = new ArrayList<>(((List<?>) list).size());
		for (Object document : (List<?>) list) {
			if (document instanceof Map) {
				incidents.add(new Incident((Map<Object, Object>) document));
			}
		}
		return incidents;
	}

	public List<Incident> getRouteIncidents(Route route) {
		final List<String> transitRoutes = route.getMode() == TransportMode.Transit ? route.getTransitRoutes() : null;
		return getPathIncidents(route.getPath(), transitRoutes);
	}

	/**
	 * Transit incidents are included only when transit route codes are given, and then only for
	 * those routes.
	 */
	public List<Incident> getPathIncidents(List<LatLng> path, List<String> transitRoutes) {
		final JSONObject params = new JSONObject();
		final ArrayList<GeoJSON> geometries = new ArrayList<>(1);
		geometries.add(GeoJSON.lineString(path));
		params.put(PARAM_GEOMETRIES, geometries);
		params.put(PARAM_BUFFER, ROUTE_BUFFER_METRES);
		final boolean transit = transitRoutes != null && transitRoutes.size() > 0;
		if (transit) {
			params.put(PARAM_ROUTES, new ArrayList<>(transitRoutes));
		}
		return getIncidents(params, transit, false);
	}
}
