/*
 * Wraps a ReadableRoute with a display colour and a list of incidents. It passes the route and map
 * accessors straight to the wrapped route and adds map drawing and incident placement on top.
 * addToMap draws the path once as a polyline and moves the camera to getBounds, which centres on
 * the single incident when the single-incident constructor was used. removeFromMap takes the line
 * off and allows it to be added again. getIncidentPositions places each incident as a fraction
 * along the path; the result is cached after first use and carried through the Parcel, whose write
 * and read order must match.
 */
package au.gov.priravex.tmr.traffic.model.cellar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import com.google.maps.android.data.geojson.GeoJsonLayer;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.model.TransportMode;
import au.gov.priravex.tmr.traffic.model.google.GoogleRoute;
import au.gov.priravex.tmr.traffic.model.map.Displayable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DisplayRoute implements ReadableRoute, Displayable {

	private final static String TAG = "DisplayRoute";
	public static final Parcelable.Creator<DisplayRoute> CREATOR = new SimpleCreator<DisplayRoute>(DisplayRoute.class);

	/**
	 * Polyline colour. The one-argument constructor uses black.
	 */
	public final int colour;
	public final List<Incident> incidents;
	public final ReadableRoute route;
	/**
	 * Cached result of the static getIncidentPositions. It is filled only while null, so later
	 * changes to the incidents or the path do not refresh it.
	 */
	private float[] incidentPositions;
	/**
	 * Set only by the single-incident constructor or restored from a Parcel. It makes getBounds
	 * return that incident's bounds.
	 */
	private boolean focusOnIncident = false;
	private Polyline mRoutePolyline;
	/**
	 * Keeps addToMap from adding a second polyline before removeFromMap runs.
	 */
	private boolean mRouteAddedToMap = false;

	public DisplayRoute(ReadableRoute route) {
		this(route, Color.BLACK, Collections.<Incident>emptyList());
	}

	public float[] getIncidentPositions() {
		if (incidentPositions == null) {
			incidentPositions = getIncidentPositions(incidents, getPath());
		}
		return incidentPositions;
	}

	public String getSummary(Context context){
		String summary = getSummary();
		return summary == null ? context.getString(R.string.routes_path_no_summary) : summary;
	}

	public DisplayRoute(Parcel in) {
		ClassLoader loader = DisplayRoute.class.getClassLoader();
		// Reads in the same order writeToParcel writes: focus flag, route, colour, incident count,
		// incidents, positions.
		focusOnIncident = in.readInt() > 0;
		route = (ReadableRoute)in.readParcelable(loader);
		colour = in.readInt();
		int incidentCount = in.readInt();
		// A count of -1, written for a null incident list, restores null rather than an empty
		// list.
		if (incidentCount >= 0) {
			incidents = new ArrayList<Incident>(incidentCount);
			for (int i = 0; i < incidentCount; i++) {
				incidents.add((Incident)in.readParcelable(loader));
			}
		} else {
			incidents = null;
		}

		// A null array written by writeToParcel comes back as null, so getIncidentPositions
		// computes it again on first use.
		incidentPositions = in.createFloatArray();
	}

	@Override
	public MutableRoute mutableCopy() {
		return route.mutableCopy();
	}

	@Override
	public String getSummary() {
		// Falls back to the source Google route's summary when the route has none. The result
		// stays null if neither has one.
		String summary = route.getSummary();
		if (summary == null) {
			GoogleRoute groute = route.getSrcRoute();
			summary = groute == null ? summary : groute.getSummary();
		}
		return summary;
	}

	/**
	 * For each incident, finds the path vertex nearest to it and divides that vertex's index by
	 * the last index. This gives 0 at the start and 1 at the end. For example, on a 5-point path
	 * with vertex 2 nearest, the position is 2 / 4 = 0.5. Incidents without a centre get NaN.
	 */
	public static float[] getIncidentPositions(List<Incident> incidents, List<LatLng> path) {

		// With fewer than two points the divisor would be zero. The method returns an empty array
		// then, not one entry per incident.
		if (incidents == null || path == null || path.size() <= 1) {
			return new float[0];
		}

		float[] positions = new float[incidents.size()];

		// Shared output buffer: Location.distanceBetween writes the distance in metres into
		// element 0.
		float[] results = new float[1];
		int i = 0;
		for(Incident incident : incidents) {
			LatLng incidentLocation = incident.getCentre();
			List<List<List<LatLng>>> incidentPath = incident.getPath();

			if (incidentLocation == null) {
				positions[i] = Float.NaN;
				i = i + 1;
				continue;
			}

			int pointIndex = 0;
			int closestIndex = -1;
			float closestDistance = Float.MAX_VALUE;
			for (LatLng point : path) {
				// Without an incident path, distance is measured from the incident centre. With
				// one, every point of every segment is compared against this path vertex, and the
				// smallest distance over all of them picks the index.
				if( incidentPath == null){
					Location.distanceBetween(incidentLocation.latitude, incidentLocation.longitude, point.latitude, point.longitude, results);
					float distance = results[0];

					if (distance < closestDistance) {
						closestDistance = distance;
						closestIndex = pointIndex;
					}
				} else {
					for (List<List<LatLng>> pathSet : incidentPath){
						for(List<LatLng> segment : pathSet) {
							for(LatLng p : segment) {
								Location.distanceBetween(p.latitude, p.longitude, point.latitude, point.longitude, results);
								float distance = results[0];
								if (distance < closestDistance) {
									closestDistance = distance;
									closestIndex = pointIndex;
								}
							}
						}
					}
				}
				pointIndex++;
			}
			// closestIndex stays -1 only when nothing was measured, such as an incident path with
			// no points, and that gives NaN.
			positions[i++] = closestIndex >= 0 ? closestIndex / (float)(path.size() - 1) : Float.NaN;
		}
		return positions;
	}

	public DisplayRoute(ReadableRoute route, int colour, List<Incident> incidents) {
		this.colour = colour;
		this.incidents = incidents;
		this.route = route;
	}

	public DisplayRoute(ReadableRoute route, int colour, Incident incident) {
		this(route, colour, Collections.singletonList(incident));
		// Makes getBounds, and so the camera move in addToMap, centre on this one incident.
		focusOnIncident = true;
	}

	@Override
	public void addToMap(Context context, GoogleMap googleMap, GeoJsonLayer callback) {
		List<LatLng> points = route.getPath();
		// Adds the polyline at most once until removeFromMap is called. It needs at least 2
		// points, as getBounds does.
		if (points != null && points.size() > 1 && !mRouteAddedToMap) {
			// The width comes from a dimension resource and the colour from the colour field.
			mRoutePolyline = googleMap.addPolyline(new PolylineOptions().width(context.getResources().getDimension(R.dimen.route_width)).color(colour).
					addAll(points));
			mRouteAddedToMap = true;
			// If the camera move throws IllegalStateException, the error is logged and the
			// polyline stays on the map, still marked as added.
			try {
				googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(Displayable.Util.adjustForMenu(context, getBounds()), (int) context.getResources().getDimension(R.dimen.incident_label_padding)));
			} catch (IllegalStateException ex) {
				Log.e(TAG, "Could not animate camera to bounds: " + ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void clear() {
		route.clear();
	}

	@Override
	public void clearCachedMarkers() {
		if (incidents != null) {
			for (Incident incident : incidents) {
				incident.clearCachedMarkers();
			}
		}
	}

	@Override
	public boolean containsKey(Object k) {
		return route.containsKey(k);
	}

	@Override
	public boolean containsValue(Object c) {
		return route.containsValue(c);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		return route.entrySet();
	}

	@Override
	public Object get(Object k) {
		return route.get(k);
	}

	@Override
	public LatLngBounds getBounds() {
		// A single focused incident takes priority. Otherwise the result is the box around all
		// path points, or null when the path has fewer than two points.
		if (focusOnIncident && incidents != null && incidents.size() == 1) {
			return incidents.get(0).getBounds();
		} else {
			List<LatLng> path = route.getPath();
			if (path != null && path.size() > 1) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (LatLng point : path) {
					builder.include(point);
				}
				return builder.build();
			}
		}

		return null;
	}

	@Override
	public String getDestination(Context context) {
		return route.getDestination(context);
	}

    public String getDisplayName(Context context) {
        // Uses the wrapped route's name when it is non-empty. Otherwise it builds a title from the
        // start and end addresses or locations.
        if (getName() != null && !getName().isEmpty()) {
            return getName();
        }
        List<LatLng> path = route.getPath();
        LatLng startLocation = null, endLocation = null;
        // With fewer than two points, both locations stay null and only the addresses feed
        // ReadableRoute.Util.displayName.
        if (path != null && path.size() > 1) {
            startLocation = path.get(0);
            endLocation = path.get(path.size() - 1);
        }

        return context.getString(
            R.string.routes_navigate_title,
            ReadableRoute.Util.displayName(context, route.getStartAddress(), startLocation),
            ReadableRoute.Util.displayName(context, route.getEndAddress(), endLocation)
        );
    }

    @Override
    public String getEndAddress() {
		return route.getEndAddress();
	}

    @Override
    public Date getExpiry() {
        return route.getExpiry();
    }

    @Override
    public String getId() {
        return route.getId();
    }

	public int getIncidentCount() {
		// A null incident list counts as 0.
		return incidents == null ? 0 : incidents.size();
	}

    @Override
    public String getLocalId() {
        return route.getLocalId();
    }

	@Override
	public TransportMode getMode() {
		return route.getMode();
	}

	@Override
	public String getName() {
		return route.getName();
	}

	@Override
	public String getOrigin(Context context) {
		return route.getOrigin(context);
	}

    @Override
    public List<LatLng> getPath() {
		return route.getPath();
    }

	@Override
	public String getRouteName() {
		return route.getRouteName();
	}

	@Override
	public GoogleRoute getSrcRoute() {
		return route.getSrcRoute();
	}

	@Override
	public String getStartAddress() {
		return route.getStartAddress();
	}

    @Override
    public List<String> getTransitRoutes() {
        return route.getTransitRoutes();
    }

    @Override
    public String getType() {
        return route.getType();
    }

	@Override
	public boolean isEmpty() {
		return route.isEmpty();
	}

    @Override
    public boolean isValid() {
        return route.isValid();
    }

	@Override
	public Set<Object> keySet() {
		return route.keySet();
	}

	@Override
	public Object put(Object k, Object v) {
		return route.put(k, v);
	}

	@Override
	public void putAll(Map<?, ?> m) {
		route.putAll(m);
	}

	@Override
	public Object remove(Object k) {
		return route.remove(k);
	}

	@Override
	public void removeFromMap() {
		// Clearing the flag lets a later addToMap draw the route again.
		if (mRoutePolyline != null && mRouteAddedToMap) {
			mRoutePolyline.remove();
			mRouteAddedToMap = false;
		}
	}

	/**
	 * Does nothing, so visibility can only change by adding or removing the route.
	 */
	@Override
	public void setVisible(boolean visible, GoogleMap googleMap) {
	}

	@Override
	public boolean shouldDelete() {
		return route.shouldDelete();
	}

	@Override
	public int size() {
		return route.size();
	}

	@Override
	public String toJSONString() {
		return route.toJSONString();
	}

	@Override
	public Collection<Object> values() {
		return route.values();
	}

	/**
	 * Does not use this instance. Transit routes get the transit colour and every other mode gets
	 * the drive colour, each with an empty incident list.
	 */
	public List<DisplayRoute> wrapAll(Context context, Collection<ReadableRoute> routes) {
		List<DisplayRoute> displayRoutes = new ArrayList<DisplayRoute>(routes.size());

		for (ReadableRoute route : routes) {
			int colour = route.getMode() == TransportMode.Transit ? context.getResources().getColor(R.color.routes_transit) : context.getResources().getColor(R.color.routes_drive);
			displayRoutes.add(new DisplayRoute(route, colour, Collections.<Incident>emptyList()));
		}

		return displayRoutes;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This write order is the contract that the Parcel constructor reads back.
		out.writeInt(focusOnIncident ? 1 : 0);
		out.writeParcelable(route, flags);
		out.writeInt(colour);
		if (incidents == null) {
			// -1 marks a null list so the reader can restore null.
			out.writeInt(-1);
			// the parcel constructor always reads the positions array
			out.writeFloatArray(incidentPositions);
		} else {
			out.writeInt(incidents.size());
			for (Incident incident : incidents) {
				out.writeParcelable(incident, flags);
			}
			out.writeFloatArray(incidentPositions);
		}
	}

}
