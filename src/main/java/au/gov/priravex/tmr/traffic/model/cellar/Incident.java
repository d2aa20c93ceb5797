/*
 * An Incident wraps one stored record of a road event or fixed site, read through keyed accessors,
 * and turns it into map objects, list labels and spoken alerts. Geometry arrives as GeoJSON text,
 * is parsed into GeoJSONObject fields and flattened into cached three-level LatLng lists that
 * drive distance checks, bounds and overlay options. Map display runs marker first through
 * addToMap, then setUpGeoJsonFeature builds overlay options, and the setShow and setVisible calls
 * add or remove the drawn shapes. The nested enums register string codes in one shared lookup so
 * stored codes resolve to constants, and Predicates builds store queries over the same keys.
 */
package au.gov.priravex.tmr.traffic.model.cellar;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.GoogleMap;

import com.google.maps.android.clustering.ClusterItem;

import com.google.maps.android.data.geojson.GeoJsonLineString;

import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonMultiLineString;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.Geometry;
import com.cocoahero.android.geojson.LineString;
import com.cocoahero.android.geojson.MultiLineString;
import com.cocoahero.android.geojson.MultiPoint;
import com.cocoahero.android.geojson.MultiPolygon;
import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;

import androidx.appcompat.app.AlertDialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;

import au.com.bravarel.cellar.query.And;
import au.com.bravarel.cellar.query.Comparison;
import au.com.bravarel.cellar.query.IPredicate;
import au.com.bravarel.cellar.query.Or;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.data.incidents.CitsAlert;
import au.gov.priravex.tmr.traffic.model.map.Displayable;
import au.gov.priravex.tmr.traffic.util.ClassLoaderHack;
import au.gov.priravex.tmr.traffic.util.DateTimeFormat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.joda.time.Period;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class Incident extends Bottle implements Displayable, ClusterItem {

	public static final String TAG = "Incident";

	public static final ClassLoaderHack<Incident> SUBCLASSES = new ClassLoaderHack<>(Incident.class, Project.class, CarPark.class);
	public static final Parcelable.Creator<Incident> CREATOR = new SimpleCreator<>(Incident.class);

	public static final double DISTANCE_NEARBY = 1500.0;

	/**
	 * Key names for values read through the inherited get, getString, getDate, getBoolean and
	 * getDouble accessors; Predicates uses the same names as query fields.
	 */
	public static final String AREA_ALERT = "area_alert";
	public static final String LAST_UPDATED = "last_updated";
	public static final String ALERT_MESSAGE = "alert_message";
	public static final String FEATURE_ALERT = "feature_alert";
	public static final String END_TIME = "end_timestamp";
	public static final String START_TIME = "start_timestamp";
	public static final String DESCRIPTION = "description";
	public static final String LOCATION = "location_string";
	public static final String TYPE_LABEL = "type_string";
	public static final String SUBTYPE_LABEL = "subtype_string";
	public static final String TITLE = "title";
	public static final String PROVIDED_BY = "source_provided_by";
	public static final String PROVIDED_BY_URL = "source_provided_by_url";
	public static final String CENTRE_X = "centre_x";
	public static final String CENTRE_Y = "centre_y";
	public static final String GEOMETRY = "geometry";
	public static final String GEOJSON = "feature_geojson";
	public static final String ROUTE_IMPACT = "route_impact";
	public static final String RESTRICTION_TYPE = "restriction_type";
	public static final String RESTRICTION_DESCRIPTION = "restriction_description";
	public static final String LOADINGZONE_BAYSPACES = "loadingzone_bayspaces";
	public static final String INCIDENT_CATEGORY = "category";
	public static final String INCIDENT_TYPE = "incident_type";
	public static final String INCIDENT_PRIORITY = "incident_priority";
	public static final String INCIDENT_STATUS = "incident_status";
	public static final String INCIDENT_SUBTYPE = "incident_subtype";
	public static final String INCIDENT_APPROACH_PATH = "approach_path";
	public static final String INCIDENT_APPROACH_TYPE = "approach_type";
	public static final String INCIDENT_SAFETY_TYPE = "safety_usage";
	public static final String INCIDENT_EXTRA_INFO = "incident_extra_information";
	public static final String INCIDENT_ADVICE = "incident_advice";
	public static final String INCIDENT_ACTIVE = "incident_active";
	public static final String IMPACT_TYPE = "impact_type";
	public static final String IMPACT_DIRECTION = "impact_direction";
	public static final String IMPACT_TOWARDS = "impact_towards";
	public static final String IMPACT_DELAY = "impact_delay";
	public static final String IMPACT_SUBTYPE = "impact_subtype";
	public static final String WEB_LINK = "web_link";
	/**
	 * Unlike its neighbours this is a value, compared by hasBeenReopened against the
	 * incident_status field, not a key.
	 */
	public static final String INCIDENT_REOPENED = "Reopened";
	public static final String INCIDENT_HEADING = "heading";
	public static final String INCIDENT_SPEED = "speed";
	public static final String INCIDENT_SPEED_VALUE = "speed_value";

	/**
	 * Codes equal to those of the Cits constants of Type; Predicates.isCits matches eight of them,
	 * all but CITS_ROADWORKS.
	 */
	public static final String CITS_APPROACH_WARNING_LOCATION = "TMRawl";
	public static final String CITS_CURVE_SPEED = "TMRcs";
	public static final String CITS_OVERTAKING_LANE = "TMRol";
	public static final String CITS_REST_AREA = "TMRra";
	public static final String CITS_ROADWORKS = "TMRrww";
	public static final String CITS_ROAD_SPEED_LIMIT = "TMRrsl";
	public static final String CITS_TOWN_ENTRY = "TMRte";
	public static final String CITS_TRAFFIC_QUEUE = "TMRboq";
	public static final String CITS_VARIABLE_SPEED_LIMIT = "TMRvsl";

	/**
	 * Map objects currently drawn from geoJsonOptions, each a Polyline or Polygon;
	 * removeCurrentGeoJsonObject removes and clears them.
	 */
	private final List<Object> geoJsonObjects = new ArrayList<>();
	/**
	 * Polygons currently drawn from areaAlertOptions.
	 */
	private final List<Polygon> areaAlertObjects = new ArrayList<>();

	/**
	 * Lazy caches of getPath, getAlertPath and getApproachPath; null means not yet built, while an
	 * empty list means built with no usable geometry.
	 */
	private List<List<List<LatLng>>> mPath;
	private List<List<List<LatLng>>> mAlertPath;
	private List<List<List<LatLng>>> mApproachPath;

	/**
	 * Cached result of getBounds, kept only once a computation succeeds.
	 */
	private LatLngBounds mBounds;
	/**
	 * Parsed forms of the main and approach path GeoJSON text, filled by the constructors and
	 * refilled on demand while still null.
	 */
	private GeoJSONObject mGeoJson;
	private GeoJSONObject mApproachPathJson;

	/**
	 * Built once by setUpGeoJsonFeature and null until then, which the update and has methods
	 * treat as nothing to draw.
	 */
	private List<Object> geoJsonOptions;
	private List<PolygonOptions> areaAlertOptions;

	/**
	 * Layer passed to the latest addToMap; removeFromMap only removes GeoJSON shapes once it has
	 * been set.
	 */
	private GeoJsonLayer geoJsonLayer;

	/**
	 * Pin drawable set by setPinIcon; null means getMarkerOptions uses the type's own map pin.
	 */
	private Integer mPinIconOverride;

	/**
	 * At most one marker per incident; addToMap returns early while it is set, and
	 * clearCachedMarkers resets it to null.
	 */
	protected Marker marker;

	/**
	 * Both constructors parse the GeoJSON fields straight after the superclass has loaded the
	 * record, so later geometry calls find parsed objects already in place.
	 */
	@SuppressWarnings("unused")
	public Incident(Map<Object, Object> map) {
		super(map);
		mGeoJson = getGeoJson();
		mApproachPathJson = getApproachPathJson();
	}

	/**
	 * Distance in metres from the point to the nearest vertex of the incident's path, falling back
	 * to the centre when there is no path.
	 */
	public float getMinimumDistanceTo(LatLng point) {
		return getMinimumDistanceTo(getPath(), point);
	}

	/**
	 * The geometry is flattened once and cached. When the record has no GeoJSON, mPath stays null
	 * and the check repeats on each call; a GeoJSON object that is not a Feature gives a null
	 * geometry and so caches an empty list.
	 */
	public List<List<List<LatLng>>> getPath() {
		if (mPath == null && getGeoJson() != null) {
			mPath = getPath(getGeometry());
		}
		return mPath;
	}

	public boolean isCurrent() {
		return isCurrent(new Date());
	}

	public boolean isCurrentOrUpcoming() {
		return isCurrentOrUpcoming(new Date());
	}

	/**
	 * Both bounds are exclusive: a start equal to time is not current, and a missing start time
	 * gives false. A missing end time means no end.
	 */
	public boolean isCurrent(Date time) {
		return
				getStartTime() != null
						&& time.after(getStartTime())
						&& (getEndTime() == null
						|| time.before(getEndTime()));
	}

	/**
	 * Accepts an incident that starts before one week after time and has not ended by time: for a
	 * time T, a start at T plus six days passes and T plus eight days fails. getStartTime() must
	 * be present here, since Date.after(null) throws NullPointerException.
	 */
	public boolean isCurrentOrUpcoming(Date time) {
		Calendar c = Calendar.getInstance();
		c.setTime(time);
		c.add(Calendar.WEEK_OF_YEAR, 1);

		return (c.getTime().after(getStartTime()))
				&& (getEndTime() == null
				|| time.before(getEndTime()));
	}

	/**
	 * Distance is measured with Location.distanceBetween to each vertex, not to points along
	 * segments, so a point beside the middle of a long straight segment can measure far from it.
	 * With neither path nor centre the result stays Float.MAX_VALUE, which fails every finite
	 * threshold.
	 */
	private float getMinimumDistanceTo(List<List<List<LatLng>>> paths, LatLng point) {

		float best = Float.MAX_VALUE;
		float[] dst = new float[1];

		if (paths == null || paths.isEmpty()) {
			LatLng centre = getCentre();
			if (centre != null) {
				android.location.Location.distanceBetween(
						point.latitude, point.longitude,
						centre.latitude, centre.longitude,
						dst);
				best = dst[0];
			}
		} else {
			for (List<List<LatLng>> path : paths) {
				for (List<LatLng> p : path) {
					for (LatLng j : p) {
						android.location.Location.distanceBetween(
								point.latitude, point.longitude,
								j.latitude, j.longitude,
								dst);
						if (dst[0] < best) {
							best = dst[0];
						}
					}
				}
			}
		}

		return best;
	}

	/**
	 * Builds three levels: path sets, then lists within a set, then coordinates. Polygon gives one
	 * set with a list per Ring. MultiPolygon gives a set per contained Polygon. LineString gives one set holding one
	 * list, and MultiLineString gives a set per LineString. Point gives a single one-coordinate set, and MultiPoint gives
	 * a one-coordinate set per coordinate. Null or any other geometry gives an empty list, which
	 * callers treat like no path.
	 */
	private static List<List<List<LatLng>>> getPath(Geometry geometry) {
		List<List<List<LatLng>>> paths = new ArrayList<>();
		if (geometry instanceof com.cocoahero.android.geojson.Polygon) {
			com.cocoahero.android.geojson.Polygon polygon = (com.cocoahero.android.geojson.Polygon) geometry;

			List<List<LatLng>> pathSet = new ArrayList<>();

			for (Ring ring : polygon.getRings()) {
				List<LatLng> path = new ArrayList<>();
				for (Position coordinate : ring.getPositions()) {
					path.add(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()));
				}
				pathSet.add(path);
			}

			paths.add(pathSet);
		} else if (geometry instanceof MultiPolygon) {
			MultiPolygon multi = (MultiPolygon) geometry;

			for (com.cocoahero.android.geojson.Polygon polygon : multi.getPolygons()) {

				List<List<LatLng>> pathSet = new ArrayList<>();

				for (Ring ring : polygon.getRings()) {
					List<LatLng> path = new ArrayList<>();
					for (Position coordinate : ring.getPositions()) {
						path.add(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()));
					}
					pathSet.add(path);
				}

				paths.add(pathSet);
			}
		} else if (geometry instanceof LineString) {
			LineString lineString = (LineString) geometry;
			List<List<LatLng>> pathSet = new ArrayList<>();
			List<LatLng> path = new ArrayList<>();
			for (Position p : lineString.getPositions()) {
				path.add(new LatLng(p.getLatitude(), p.getLongitude()));
			}
			pathSet.add(path);
			paths.add(pathSet);
		} else if (geometry instanceof MultiLineString) {
			MultiLineString multi = (MultiLineString) geometry;
			for (LineString lineString : multi.getLineStrings()) {
				List<List<LatLng>> pathSet = new ArrayList<>();
				List<LatLng> path = new ArrayList<>();
				for (Position p : lineString.getPositions()) {
					path.add(new LatLng(p.getLatitude(), p.getLongitude()));
				}
				pathSet.add(path);
				paths.add(pathSet);
			}
		} else if (geometry instanceof Point) {
			Point point = (Point) geometry;
			List<List<LatLng>> pathSet = new ArrayList<>();
			List<LatLng> path = new ArrayList<>();
			Position p = point.getPosition();
			path.add(new LatLng(p.getLatitude(), p.getLongitude()));
			pathSet.add(path);
			paths.add(pathSet);
		} else if (geometry instanceof MultiPoint) {
			MultiPoint multi = (MultiPoint) geometry;
			for (Position p : multi.getPositions()) {
				List<List<LatLng>> pathSet = new ArrayList<>();
				List<LatLng> path = new ArrayList<>();
				path.add(new LatLng(p.getLatitude(), p.getLongitude()));
				pathSet.add(path);
				paths.add(pathSet);
			}
		}

		return paths;
	}

	/**
	 * Same parsing order as the map constructor, applied after the parcel contents have been read
	 * by the superclass.
	 */
	public Incident(Parcel in) {
		super(in);
		mGeoJson = getGeoJson();
		mApproachPathJson = getApproachPathJson();
	}

	/**
	 * Only GeoJsonLineString and GeoJsonMultiLineString coordinates are counted, and any other
	 * geometry counts zero and passes. For a multi-line of 1500 and 600 coordinates the total 2100
	 * exceeds 2000, so it logs and returns true.
	 */
	private boolean geometryTooBig(com.google.maps.android.data.Geometry geometry) {
		int count = geometry instanceof GeoJsonLineString
				? ((GeoJsonLineString) geometry).getCoordinates().size()
				: 0;
		if (geometry instanceof GeoJsonMultiLineString) {
			for (GeoJsonLineString l : ((GeoJsonMultiLineString) geometry).getLineStrings()) {
				count += l.getCoordinates().size();
			}
		}

		if (count > 2000) {
			Log.e(TAG, "geojson coords size to big: " + count);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only a Feature carries a geometry here; any other object parsed from the approach path text
	 * gives null, which getPath turns into an empty list.
	 */
	private Geometry getApproachPathGeometry() {

		if (mApproachPathJson != null && mApproachPathJson instanceof Feature) {
			return ((Feature) mApproachPathJson).getGeometry();
		} else {
			return null;
		}
	}

	/**
	 * Same rule as getApproachPathGeometry, applied to the main GeoJSON.
	 */
	private Geometry getGeometry() {

		if (mGeoJson != null && mGeoJson instanceof Feature) {
			return ((Feature) mGeoJson).getGeometry();
		} else {
			return null;
		}
	}

	/**
	 * Returns a pair of drawables, the map pin first and the menu icon second, with -1 in both
	 * meaning no override. A red alert priority wins over everything else. Closure or restriction
	 * incidents pick by exact impact subtype text, and an unmatched subtype keeps -1 without
	 * trying the roadworks or special event case; other incidents only get an override when they
	 * are future roadworks or special events.
	 */
	private Pair<Integer, Integer> getIconsOverride() {
		Pair<Integer, Integer> result = Pair.create(-1, -1);

		if (isRedAlert()) {
			return Pair.create(R.drawable.pin_red_alert, R.drawable.ic_incident_red_alert);
		}

		String impactSubType = getString(IMPACT_SUBTYPE);
		// future is true only for an inactive incident whose start is after now, and it selects
		// the _future variant of each drawable.
		boolean future = isFutureEvent();

		if (isClosureOrRestrictionIncident() && impactSubType != null) {
			switch (impactSubType) {
				case "Subject to a 5 tonne GVM limit":
					result = Pair.create(future ? R.drawable.pin_gvm_5t_future : R.drawable.pin_gvm_5t,
							future ? R.drawable.ic_gvm_5t_future : R.drawable.ic_gvm_5t);
					break;
				case "Subject to a 10 tonne GVM limit":
					result = Pair.create(future ? R.drawable.pin_gvm_10t_future : R.drawable.pin_gvm_10t,
							future ? R.drawable.ic_gvm_10t_future : R.drawable.ic_gvm_10t);
					break;
				case "Subject to a 15 tonne GVM limit":
					result = Pair.create(future ? R.drawable.pin_gvm_15t_future : R.drawable.pin_gvm_15t,
							future ? R.drawable.ic_gvm_15t_future : R.drawable.ic_gvm_15t);
					break;
				case "Subject to a 25 tonne GVM limit":
					result = Pair.create(future ? R.drawable.pin_gvm_25t_future : R.drawable.pin_gvm_25t,
							future ? R.drawable.ic_gvm_25t_future : R.drawable.ic_gvm_25t);
					break;
				case "Subject to a 42.5 tonne GVM limit":
					result = Pair.create(future ? R.drawable.pin_gvm_42_5t_future : R.drawable.pin_gvm_42_5t,
							future ? R.drawable.ic_gvm_42_5t_future : R.drawable.ic_gvm_42_5t);
					break;
				case "Subject to a 46 tonne GVM limit":
					result = Pair.create(future ? R.drawable.pin_gvm_46t_future : R.drawable.pin_gvm_46t,
							future ? R.drawable.ic_gvm_46t_future : R.drawable.ic_gvm_46t);
					break;
				case "Road closed to through traffic":
					result = Pair.create(future ? R.drawable.pin_closed_through_traffic_future : R.drawable.pin_closed_through_traffic,
							future ? R.drawable.ic_closed_through_traffic_future : R.drawable.ic_closed_through_traffic);
					break;
				case "Road closed to all traffic":
					result = Pair.create(future ? R.drawable.pin_closed_all_traffic_future : R.drawable.pin_closed_all_traffic,
							future ? R.drawable.ic_closed_all_traffic_future : R.drawable.ic_closed_all_traffic);
					break;
				case "Partial lane closures":
				case "One lane closed":
					result = Pair.create(future ? R.drawable.pin_lane_closure_future : R.drawable.pin_lane_closure,
							future ? R.drawable.ic_lane_closure_future : R.drawable.ic_lane_closure);
					break;
				case "Restricted to high clearance vehicles only":
					result = Pair.create(future ? R.drawable.pin_high_clearance_only_future : R.drawable.pin_high_clearance_only,
							future ? R.drawable.ic_high_clearance_only_future : R.drawable.ic_high_clearance_only);
					break;
				case "Restricted to four wheel drive vehicles only":
					result = Pair.create(future ? R.drawable.pin_four_wd_only_future : R.drawable.pin_four_wd_only,
							future ? R.drawable.ic_four_wd_only_future : R.drawable.ic_four_wd_only);
					break;
				case "Limited to 80% of legislative axle group limit":
					result = Pair.create(future ? R.drawable.pin_axle_limit_80_future : R.drawable.pin_axle_limit_80,
							future ? R.drawable.ic_axle_limit_80_future : R.drawable.ic_axle_limit_80);
					break;
			}
		} else {
			if (future) {
				if (getIncidentType().equals(Type.T_TMR_ROADWORKS)) {
					result = Pair.create(R.drawable.pin_roadworks_future, R.drawable.ic_roadworks_future);
				} else if (getIncidentType().equals(Type.T_TMR_SPECIAL_EVENT)) {
					result = Pair.create(R.drawable.pin_special_event_future, R.drawable.ic_special_event_future);
				}
			}
		}

		return result;
	}

	/**
	 * Maps a raw type code to a notification drawable; both "TMRr" and the CITS roadworks code
	 * "TMRrww" give the roadworks icon, and any other code gives the red alert icon. A null code
	 * throws NullPointerException, as for any switch on a String.
	 */
	public static int getNotificationIconFromTypeString(String typeString) {
		switch (typeString) {
			case "TMRse":
				return R.drawable.ic_type_special_event;
			case "TMRc":
				return R.drawable.ic_type_crash;
			case "TMRr":
			case "TMRrww":
				return R.drawable.ic_type_roadworks;
			case "TMRcg":
				return R.drawable.ic_type_congestion;
			case "TMRh":
				return R.drawable.ic_type_hazard;
			case "TMRf":
				return R.drawable.ic_type_flooding;
			default:
				return R.drawable.ic_incident_red_alert;
		}
	}

	/**
	 * Bridges, restriction entry points and loading zones use their own field first; when that is
	 * null, or for any other type, the subtype label is tried, then getTitleOrShortDescription.
	 */
	private String getSubTitleForInfoWindow() {
		String sub = null;
		if (isBridge()) {
			sub = getLocation();
		} else if (isRestrictionEntryPoint()) {
			sub = getRestrictionType();
		} else if (isLoadingZone()) {
			sub = getDescription();
		}

		if (sub != null) {
			return sub;
		} else {
			sub = getString(SUBTYPE_LABEL);
			if (sub == null) {
				return getTitleOrShortDescription();
			} else {
				return sub;
			}
		}
	}

	/**
	 * A non-empty title wins. Otherwise the description is flattened to one line: "Lane
	 * closed\n\nUse detour\n" loses its double break, is trimmed to "Lane closed\nUse detour" and
	 * becomes "Lane closed, Use detour". Text over 100 characters is cut to the first 100 plus
	 * "...", 103 in all. With neither title nor description the result is null.
	 */
	private String getTitleOrShortDescription() {
		String str = getTitle();
		if (str != null && str.length() > 0) {
			return getTitle();
		} else {
			str = getDescription();
			if (str != null) {
				str = getDescription().replace("\n\n", "\n").trim().replace("\n", ", ");
				if (str != null && str.length() > 100) {
					str = str.substring(0, 100) + "...";
				}
			}
			return str;
		}
	}

	/**
	 * Only Polygon and Polyline entries are removed from the map, but the list is emptied in every
	 * case so it never keeps shapes from an earlier show.
	 */
	private void removeCurrentGeoJsonObject() {
		for (Object obj : geoJsonObjects) {
			if (obj instanceof Polygon)
				((Polygon) obj).remove();
			else if (obj instanceof Polyline)
				((Polyline) obj).remove();
		}
		geoJsonObjects.clear();
	}


	/**
	 * Does nothing until setUpGeoJsonFeature has built areaAlertOptions. Showing first removes any
	 * polygons from an earlier show, so repeated shows never stack copies. Hiding removes the
	 * polygons from the map but leaves them listed in areaAlertObjects until the next show clears
	 * them. The map is only used when showing, so null is accepted when hiding.
	 */
	private void updateAreaAlertVisibility(GoogleMap mapManager) {
		if (areaAlertOptions == null) {
			return;
		}
		if (mVisible && mShowAreaAlert) {
			for (Polygon p : areaAlertObjects) {
				p.remove();
			}
			areaAlertObjects.clear();
			for (PolygonOptions object : areaAlertOptions) {
				areaAlertObjects.add(mapManager.addPolygon(object));
			}
		} else {
			for (Polygon p : areaAlertObjects) {
				p.remove();
			}
		}
	}

	private void updateGeoJsonVisibility(GoogleMap mapManager) {
		// Returns early until setUpGeoJsonFeature has built the options. Showing replaces the map objects
		// in geoJsonObjects, and hiding removes and clears them.
		if (geoJsonOptions == null) {
			return;
		}
		if (mVisible && mShowGeoJson) {
			removeCurrentGeoJsonObject();
			for (Object object : geoJsonOptions) {
				if (object instanceof PolylineOptions)
					geoJsonObjects.add(mapManager.addPolyline((PolylineOptions) object));
				else if (object instanceof PolygonOptions)
					geoJsonObjects.add(mapManager.addPolygon((PolygonOptions) object));
			}
		} else {
			removeCurrentGeoJsonObject();
		}
	}

	/**
	 * Stores the layer on every call, even when a marker already exists, then adds a marker only
	 * once. A null from getMarkerOptions, for public transport or an incident without a centre,
	 * leaves marker null, so a later call tries again. The marker's tag is set to getId().
	 */
	@Override
	public void addToMap(Context context, GoogleMap mapManager, GeoJsonLayer geoJsonLayer) {
		this.geoJsonLayer = geoJsonLayer;

		if (marker != null)
			return;
		MarkerOptions markerOptions = getMarkerOptions(context);
		if (markerOptions != null) {
			marker = mapManager.addMarker(markerOptions);
			marker.setTag(getId());
		}
	}

	/**
	 * Applies only the pin half of getIconsOverride; the menu half is read by getMenuIcon. A pin
	 * of -1 leaves the current pin unchanged.
	 */
	public void applyPinOverride() {
		Pair<Integer, Integer> iconsOverride = getIconsOverride();
		if (iconsOverride.first != -1) {
			setPinIcon(iconsOverride.first);
		}
	}

	/**
	 * Checks run in order and the first match decides: CITS types never appear, even when active;
	 * any other active incident appears; inactive bridges, restriction entry points and loading
	 * zones do not; ended ones do not. An inactive incident that has not ended appears only as
	 * future roadworks or a future special event, so an inactive crash with no end time returns
	 * false.
	 */
	public boolean canAppearOnMap() {
		if (isCits())
			return false;

		if (getActive())
			return true;

		if (isBridge() || isRestrictionEntryPoint()) {
			return false;
		}
		if (isLoadingZone()) {
			return false;
		}

		Date end = getEndTime();
		Date now = Calendar.getInstance().getTime();
		if (end != null && end.before(now)) {
			return false;
		}

		if ((getIncidentType().equals(Type.T_TMR_ROADWORKS) || getIncidentType().equals(Type.T_TMR_SPECIAL_EVENT)) && isFutureEvent()) {
			return true;
		}

		return false;
	}

	@Override
	public void clearCachedMarkers() {
		if (marker != null) {
			marker.remove();
			marker = null;
		}
		// The area alert and the GeoJSON feature go with the marker, so the next show draws them
		// again on the cleared map.
		setShowAreaAlert(false, null);
		setShowGeoJson(false, null);
	}

	public boolean getActive() {
		return getBoolean(INCIDENT_ACTIVE);
	}

	public String getAlertMessage() {
		return getString(ALERT_MESSAGE);
	}

	/**
	 * Parses the feature alert text on the first call and returns the cached lists afterwards.
	 * While the alert text is missing or unparsable, mAlertPath stays null and each call parses
	 * again.
	 */
	public List<List<List<LatLng>>> getAlertPath() {
		if (mAlertPath == null && getFeatureAlert() != null) {
			mAlertPath = getPath(getFeatureAlert().getGeometry());
		}
		return mAlertPath;
	}

	/**
	 * Null when there is no approach path text, and an empty list when the parsed object is not a
	 * Feature; either way getMinimumDistanceTo falls back to the centre.
	 */
	public List<List<List<LatLng>>> getApproachPath() {
		if (mApproachPath == null && getApproachPathJson() != null) {
			mApproachPath = getPath(getApproachPathGeometry());
		}
		return mApproachPath;
	}

	/**
	 * A parse failure is logged and leaves mApproachPathJson null, so the next call parses the
	 * same text again.
	 */
	public GeoJSONObject getApproachPathJson() {
		if (mApproachPathJson == null) {
			String feature = getString(INCIDENT_APPROACH_PATH);
			try {
				mApproachPathJson = feature == null ? null : GeoJSON.parse(feature);
			} catch (JSONException e) {
				Log.d(TAG, "Failed to parse Approach Path Alert " + e.getMessage());
			}
		}
		return mApproachPathJson;
	}

	/**
	 * Public transport incidents have no bounds, and that check runs before the cache. With a
	 * path, the bounds include every vertex of every set; with none, a buffer around the centre,
	 * or null without a centre. If the path holds only empty lists, LatLngBounds.Builder.build
	 * throws IllegalStateException, which is logged and gives null without caching, so the next
	 * call computes again.
	 */
	@Override
	public LatLngBounds getBounds() {

		try {
			if (getIncidentType().isPublicTransport()) {
				return null;
			}

			if (mBounds != null) {
				return mBounds;
			}

			List<List<List<LatLng>>> paths = getPath();

			if (paths == null || paths.isEmpty()) {
				LatLng centre = getCentre();
				mBounds = centre == null ? null : Displayable.Util.bufferBounds(centre);
			} else {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (List<List<LatLng>> path : paths) {
					for (List<LatLng> p : path) {
						for (LatLng j : p) {
							builder.include(j);
						}
					}
				}
				mBounds = builder.build();
			}
			return mBounds;
		} catch (Exception e) {
			Log.e(TAG, "Exception occurred when getting incident bounds: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * CENTRE_Y is used as latitude and CENTRE_X as longitude; the result is null unless both keys
	 * hold values.
	 */
	public LatLng getCentre() {
		if (hasCentre()) {
			return new LatLng(getDouble(CENTRE_Y), getDouble(CENTRE_X));
		}
		return null;
	}

	/**
	 * An empty string is treated as missing and gives null.
	 */
	public String getDescription() {
		String s = getString(DESCRIPTION);
		return s == null || s.length() <= 0 ? null : s;
	}

	public Date getEndTime() {
		return getDate(END_TIME);
	}

	/**
	 * Parsed afresh on each call and not cached; a missing field is logged and, like a parse
	 * failure or a non-Feature object, gives null.
	 */
	public Feature getFeatureAlert() {
		String feature = getString(FEATURE_ALERT);
		if (feature == null) {
			Log.e(TAG, "Geometry null for incident " + get("source_id"));
			return null;
		}
		try {
			GeoJSONObject object = GeoJSON.parse(feature);
			return object instanceof Feature ? (Feature) object : null;
		} catch (JSONException e) {
			Log.d(TAG, "Failed to parse Feature Alert " + e.getMessage());
			return null;
		}
	}


	/**
	 * Same caching and retry rule as getApproachPathJson, applied to the main feature text.
	 */
	public GeoJSONObject getGeoJson() {
		if (mGeoJson == null) {
			String feature = getString(GEOJSON);
			try {
				mGeoJson = feature == null ? null : GeoJSON.parse(feature);
			} catch (JSONException e) {
				Log.d(TAG, "Failed to parse Feature Alert " + e.getMessage());
			}
		}
		return mGeoJson;
	}

	public String getImpactDelay() {
		return getString(IMPACT_DELAY);
	}

	public String getImpactDetails(Context context, String joiner) {
		String impactSubType = getImpactSubtype();
		// Never returns null; the result is empty when subtype, direction and towards are all
		// missing. String resource R.string.incident_towards is lower-cased when it follows a direction and used
		// as-is when it leads.
		String impactDetails = "";
		if (impactSubType != null)
			impactDetails += impactSubType;
		String impactDirection = getImpactDirection();
		String impactTowards = getImpactTowards();

		if (impactDirection != null) {
			if (!impactDetails.isEmpty()) {
				impactDetails += joiner;
			}
			impactDetails += impactDirection;
			if (impactTowards != null) {
				impactDetails += " " + context.getString(R.string.incident_towards).toLowerCase() + " " + impactTowards;
			}
		} else if (impactTowards != null) {
			if (!impactDetails.isEmpty()) {
				impactDetails += joiner;
			}
			impactDetails += context.getString(R.string.incident_towards) + " " + impactTowards;
		}

		return impactDetails;
	}

	public String getImpactDirection() {
		return getString(IMPACT_DIRECTION);
	}

	public String getImpactSubtype() {
		return getString(IMPACT_SUBTYPE);
	}

	public String getImpactTowards() {
		return getString(IMPACT_TOWARDS);
	}

	public String getIncidentAdvice() {
		return getString(INCIDENT_ADVICE);
	}

	public IncidentApproachType getIncidentApproachType() {
		// An unresolved category, or an approach_type that is not an IncidentApproachType code,
		// gives Unknown.
		Enum approachType = CodedEnum.getEnum(getString(INCIDENT_APPROACH_TYPE));
		return CodedEnum.getEnum(getString(INCIDENT_CATEGORY)) == Type.Misc
				|| !(approachType instanceof IncidentApproachType)
				? IncidentApproachType.Unknown
				: (IncidentApproachType) approachType;
	}

	/**
	 * Category codes resolve through the shared CodedEnum lookup, and an unknown or missing code
	 * gives DefaultCategory. A code registered by a different enum is not Misc and so fails the
	 * cast with ClassCastException.
	 */
	public RoadSpeedCategory getIncidentCategoryType() {
		return (RoadSpeedCategory) (CodedEnum.getEnum(getString(INCIDENT_CATEGORY)) == Type.Misc
				? RoadSpeedCategory.DefaultCategory
				: CodedEnum.getEnum(getString(INCIDENT_CATEGORY)));
	}

	public String getIncidentExtraInfo() {
		return getString(INCIDENT_EXTRA_INFO);
	}

	public Long getIncidentHeading() {
		Object value = get(INCIDENT_HEADING);
		if (value != null) {
			// The stored number may arrive as any Number (the local store keeps a float); the
			// fraction is dropped. Any other type throws ClassCastException, and a missing value
			// gives 0.
			if (value instanceof Number) {
				return ((Number) value).longValue();
			} else {
				return (Long) value;
			}
		}
		return 0L;
	}

	/**
	 * An unknown or missing code gives Unknown; a code registered by a different enum fails the
	 * cast with ClassCastException.
	 */
	public IncidentSafetyUsageType getIncidentSafetyUsageType() {
		Enum safeType = CodedEnum.getEnum(getString(INCIDENT_SAFETY_TYPE));

		return (IncidentSafetyUsageType) (safeType == Type.Misc ? IncidentSafetyUsageType.Unknown : safeType);
	}

	/**
	 * Any stored value is rendered with toString; a missing one gives an empty string.
	 */
	public String getIncidentSpeed() {
		Object value = get(INCIDENT_SPEED);
		return value != null ? value.toString(): "";
	}

	/**
	 * An Integer is widened to long and anything else is cast to Long, so a stored Double or Float
	 * throws ClassCastException; a missing value gives 0.
	 */
	public long getIncidentSpeedValue() {
		Object value = get(INCIDENT_SPEED_VALUE);
		if (value != null) {
			if (value.getClass() == Integer.class) {
				return (long)((Integer) value);
			} else {
				return (Long) value;
			}
		}
		return 0;
	}

	/**
	 * A missing or unregistered subtype gives Type.Misc; a code registered by another CodedEnum
	 * enum fails the cast.
	 */
	public Type getIncidentSubType() {
		return (Type) CodedEnum.getEnum(getIncidentSubTypeId());
	}

	public String getIncidentSubTypeId() {
		return getString(INCIDENT_SUBTYPE);
	}

	/**
	 * A missing or unregistered code gives Type.Misc rather than null, which is why callers call
	 * equals and switch on the result without a null check.
	 */
	public Type getIncidentType() {
		return (Type) CodedEnum.getEnum(getIncidentTypeId());
	}

	public String getIncidentTypeId() {
		return getString(INCIDENT_TYPE);
	}

	public String getLoadingZoneBaySpaces() {
		return getString(LOADINGZONE_BAYSPACES);
	}

	public String getLocation() {
		return getString(LOCATION);
	}

	/**
	 * Icon priority runs: the type's pin, replaced by mPinIconOverride when set, replaced in turn
	 * by the reopened pin for a reopened closure or restriction. A reopened incident takes its
	 * title from the incident_reopened_title string and, through getSnippet, an empty snippet.
	 */
	public MarkerOptions getMarkerOptions(Context context) {
		if (getIncidentType().isPublicTransport()) {
			return null;
		}
		LatLng centre = getCentre();
		if (centre == null) {
			return null;
		}
		int icon = mPinIconOverride == null ? getIncidentType().getMapPin() : mPinIconOverride;

		if (isClosureOrRestrictionIncident() && hasBeenReopened()) {
			icon = R.drawable.pin_reopened;
		}
		String title = hasBeenReopened() ? context.getString(R.string.incident_reopened_title) : getTypeLabel();
		return new MarkerOptions()
				.position(centre)
				.icon(BitmapDescriptorFactory.fromResource(icon))
				.infoWindowAnchor(0.5f, 0.2f)
				.title(title)
				.snippet(getSnippet());
	}

	/**
	 * A menu icon other than -1 from getIconsOverride wins. Otherwise the seven road event types,
	 * including CitsRoadworks, go through getNotificationIconFromTypeString with the stored code,
	 * so CitsRoadworks with code "TMRrww" gets the roadworks icon. Rest stops and restriction
	 * entry points share the rest area icon, and types not listed fall through to the default menu
	 * icon.
	 */
	public int getMenuIcon() {

		Pair<Integer, Integer> iconsOverride = getIconsOverride();

		if (iconsOverride.second != -1) {
			return iconsOverride.second;
		} else {
			switch (getIncidentType()) {
				case T_TMR_HAZARD:
				case T_TMR_CRASH:
				case T_TMR_CONGESTION:
				case T_TMR_ROADWORKS:
				case CitsRoadworks:
				case T_TMR_SPECIAL_EVENT:
				case T_TMR_FLOODING:
					return getNotificationIconFromTypeString(getIncidentTypeId());
				case RestStop:
				case RestrictionEntryPoint:
					return R.drawable.ic_menu_rest_area;
				case LoadingZone:
					return R.drawable.ic_menu_loading_zone;
				case Bridge:
					return R.drawable.ic_menu_bridge;
			}
		}

		return R.drawable.ic_menu_incident_default;
	}

	/**
	 * Bridges, restriction entry points and loading zones use location, restriction description
	 * and description; when that value is null, or for other types, getShortDetails supplies it.
	 */
	public String getMenuItemSubTitle() {
		String sub = null;
		if (isBridge()) {
			sub = getLocation();
		} else if (isRestrictionEntryPoint()) {
			sub = getRestrictionDescription();
		} else if (isLoadingZone()) {
			sub = getDescription();
		}

		return sub == null ? getShortDetails() : sub;
	}

	/**
	 * Only the three special types get a fixed title; for restriction entry points a null
	 * restriction type falls back to the type label like every other incident.
	 */
	public String getMenuItemTitle() {
		String title = null;

		if (isBridge()) {
			title = "BRIDGE";
		} else if (isRestrictionEntryPoint()) {
			title = getRestrictionType();
		} else if (isLoadingZone()) {
			title = "LOADING ZONE";
		}

		return title == null ? getTypeLabel() : title;
	}

	@Override
	public String getName() {
		return getTitle();
	}

	/**
	 * ClusterItem position; without a centre it logs the id and returns null.
	 */
	@Override
	public LatLng getPosition() {
		if (getCentre() == null) {
			Log.e(TAG, "getPosition no centre: id " + getId());
		}
		return getCentre();
	}

	public String getProvidedBy() {
		return getString(PROVIDED_BY);
	}

	public String getProvidedByUrl() {
		return getString(PROVIDED_BY_URL);
	}

	public String getRestrictionDescription() {
		return getString(RESTRICTION_DESCRIPTION);
	}

	public String getRestrictionType() {
		return getString(RESTRICTION_TYPE);
	}

	/**
	 * Only restriction entry points have route codes, split on exactly a comma and a space: "B23,
	 * RT1" gives ["B23", "RT1"]. Other types give null.
	 */
	public List<String> getRouteCodes() {
		List<String> routeCodes;

		if (getIncidentType() == Type.RestrictionEntryPoint) {
			routeCodes = Arrays.asList(getString(ROUTE_IMPACT).split(", "));
			return routeCodes;
		}

		return null;
	}

	/**
	 * Translates route codes to display names in the codes' order and drops codes not in the
	 * table, so "B23, XYZ" gives ["23-metre B-doubles only"]. The table is rebuilt on each call,
	 * and incidents other than restriction entry points give null.
	 */
	public List<String> getRouteNames() {
		Map<String, String> routeNames = new HashMap<>();

		routeNames.put("HMLNH", "HML - National Highways");
		routeNames.put("NORTBD", "No road trains or B-doubles");
		routeNames.put("HMLOR", "HML - Other declared roads");
		routeNames.put("HMLLR", "HML - Local authority roads");
		routeNames.put("B23", "23-metre B-doubles only");
		routeNames.put("B25", "25-metre B-doubles and lower");
		routeNames.put("RT1", "Type 1 Road Trains and lower");
		routeNames.put("RT2", "Type 2 Road Trains and lower");
		routeNames.put("P2B", "Approved 2B PBS Route");
		routeNames.put("P2BASS", "Assessed 2B PBS Route");
		routeNames.put("P3BASS", "Assessed 3B PBS Route");
		routeNames.put("P4BASS", "Assessed 4B PBS Route");
		routeNames.put("QUAD", "Quad-axle Semi-trailers");

		if (getIncidentType() == Type.RestrictionEntryPoint) {
			List<String> rdCodes = getRouteCodes();
			List<String> rdNames = new ArrayList<>(rdCodes.size());

			for (String rdCode : rdCodes) {
				String rdName = routeNames.get(rdCode);
				if (rdName != null) {
					rdNames.add(rdName);
				}
			}

			return rdNames;
		}

		return null;
	}

	/**
	 * Each type picks its own first value, the location for bridges and ordinary incidents; for
	 * every type a null value falls back to getTitleOrShortDescription, and any non-null value, an
	 * empty one included, is returned.
	 */
	public String getShortDetails() {
		String sub = null;
		if (isBridge()) {
			sub = getLocation();
		} else if (isRestrictionEntryPoint()) {
			sub = getRestrictionDescription();
		} else if (isLoadingZone()) {
			sub = getTitleOrShortDescription();
		} else {
			sub = getLocation();
			if (sub != null && sub.length() > 0) {
				return sub;
			}
		}

		return sub == null ? getTitleOrShortDescription() : sub;
	}

	/**
	 * A reopened incident shows no snippet, so its info window carries only the reopened title.
	 */
	@Override
	public String getSnippet() {
		return hasBeenReopened() ? "" : getSubTitleForInfoWindow();
	}

	public Date getStartTime() {
		return getDate(START_TIME);
	}

	public String getSubType() {
		return getString(SUBTYPE_LABEL);
	}

	/**
	 * Restriction entry points speak "type. description" with no impact. Others speak the type
	 * label plus "near" and the location up to its last comma, so "Bruce Hwy, Brisbane" gives
	 * "Crash near Bruce Hwy", followed by the impact details joined by ", ".
	 */
	public String getTTSMessage(Context context, int distance) {
		String message = "";

		if (isRestrictionEntryPoint()) {
			return String.format("%s. %s", getRestrictionType(), getRestrictionDescription());
		} else {
			String loc = getLocation();
			if (loc != null && !loc.isEmpty()) {
				int i = loc.lastIndexOf(',');
				message += getTypeLabel() + " near " + (i >= 0 ? loc.substring(0, i) : loc);
			} else {
				message += getTypeLabel();
			}

			String impact = getImpactDetails(context, ", ");
			if (impact != null && !impact.isEmpty()) {
				if (!message.isEmpty()) {
					message += ", ";
				}
				message += impact;
			}
		}

		// From 1000 metres up the distance is passed in kilometres as a float, so 1500 passes 1.5;
		// below that the whole metre count is passed. Special events are called "event" and every
		// other type "incident".
		boolean kilometres = distance >= 1000;
		boolean specialEvent = getIncidentType().equals(Type.T_TMR_SPECIAL_EVENT);

		return kilometres
				? context.getString(R.string.incident_tts_kilometres, specialEvent ? "event" : "incident", (float) distance / 1000, message)
				: context.getString(R.string.incident_tts_metres, specialEvent ? "event" : "incident", distance, message);
	}

	@Override
	public String getTitle() {
		return getString(TITLE);
	}

	/**
	 * An empty title counts as missing.
	 */
	public String getTitleOrType() {
		String t = getTitle();
		return t == null || t.length() <= 0 ? getTypeLabel() : t;
	}

	/**
	 * Falls back to the enum constant's name through toString, such as "Misc" for an unknown type
	 * code.
	 */
	public String getTypeLabel() {
		String s = getString(TYPE_LABEL);
		return s == null ? getIncidentType().toString() : s;
	}

	/**
	 * Null without a last_updated value; otherwise the elapsed period from that time to now is
	 * formatted into the incident_updated_ago string.
	 */
	public String getUpdatedString(Context context) {
		Date date = getDate(LAST_UPDATED);
		if (date == null) {
			return null;
		}
		return context.getString(
				R.string.incident_updated_ago,
				DateTimeFormat.printPeriod(new Period(date.getTime(), System.currentTimeMillis()), true));
	}

	public String getWebLink() {
		return getString(WEB_LINK);
	}

	/**
	 * True once setUpGeoJsonFeature has started its area alert part, even when the alert feature
	 * was missing and the list stayed empty.
	 */
	public boolean hasAreaAlertFeature() {
		return areaAlertOptions != null;
	}

	/**
	 * Matches "Reopened" exactly, case included.
	 */
	public boolean hasBeenReopened() {
		String status = getString(INCIDENT_STATUS);
		return status != null && status.equals(INCIDENT_REOPENED);
	}

	public boolean hasCentre() {
		return get(CENTRE_X) != null && get(CENTRE_Y) != null;
	}

	/**
	 * True after any setUpGeoJsonFeature call, including for point geometries or no geometry,
	 * whose option list stays empty.
	 */
	public boolean hasGeoJsonFeature() {
		return geoJsonOptions != null;
	}

	public void hideInfoWindow() {
		if (marker != null) {
			marker.hideInfoWindow();
		}
	}

	/**
	 * Reads the same flag as getActive.
	 */
	public boolean isActive() {
		return getBoolean(INCIDENT_ACTIVE);
	}

	/**
	 * Uses the approach path when present and the centre otherwise; the comparison is strict, so a
	 * distance equal to threshold fails.
	 */
	public boolean isApproachPathWithinDistanceTo(Location location, float threshold) {
		LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
		float distanceTo = getMinimumDistanceTo(getApproachPath(), position);
		return distanceTo < threshold;
	}

	public boolean isAreaAlert() {
		return getBoolean(AREA_ALERT);
	}

	/**
	 * A cheap rectangle test with a margin around the bounds, and null bounds give false. For 1500
	 * metres the latitude margin is 1500 / 111200, about 0.0135 degrees; at latitude -27.47, where
	 * the cosine is about 0.887, the longitude margin is about 0.0152 degrees.
	 */
	public boolean isBoundsWithinDistanceTo(LatLng position, double distanceMetres) {
		LatLngBounds bounds = getBounds();
		if (bounds == null) {
			return false;
		} else {
			// roughly 111200 metres per degree of latitude
			double diffLatitude = distanceMetres / 111200;
			if (position.latitude > bounds.northeast.latitude + diffLatitude
					|| position.latitude < bounds.southwest.latitude - diffLatitude) {
				return false;
			}
			// The longitude margin is the latitude margin divided by |cos(latitude)| of the
			// position.
			double diffLongitude = diffLatitude / Math.abs(Math.cos(position.latitude * Math.PI / 180));
			return (position.longitude < bounds.northeast.longitude + diffLongitude)
					&& (position.longitude > bounds.southwest.longitude - diffLongitude);
		}
	}

	public boolean isBridge() {
		return getIncidentType() == Type.Bridge;
	}

	/**
	 * Eight CITS types; CitsRoadworks is not among them.
	 */
	public boolean isCits() {
		return getIncidentType() == Type.CitsApproachWarningLocation
				|| getIncidentType() == Type.CitsCurveSpeed
				|| getIncidentType() == Type.CitsOvertakingLane
				|| getIncidentType() == Type.CitsRestArea
				|| getIncidentType() == Type.CitsRoadSpeedLimit
				|| getIncidentType() == Type.CitsTownEntry
				|| getIncidentType() == Type.CitsTrafficQueue
				|| getIncidentType() == Type.CitsVariableSpeedLimit;
	}

	/**
	 * The raw value is cast to String, so a stored value of another type throws
	 * ClassCastException; only exact, case-sensitive matches count.
	 */
	public boolean isClosureOrRestrictionIncident() {
		String impactType = (String) get(IMPACT_TYPE);
		return impactType != null && (impactType.equals("Closures") || impactType.equals("Road restricted"));
	}

	/**
	 * False for an active incident whatever its start time; the start must be strictly after now.
	 */
	public boolean isFutureEvent() {
		return !getActive() && getStartTime() != null && getStartTime().after(Calendar.getInstance().getTime());
	}

	public boolean isLoadingZone() {
		return getIncidentType() == Type.LoadingZone;
	}

	/**
	 * Matches "Red Alert" exactly, case included.
	 */
	public boolean isRedAlert() {
		String prority = getString(INCIDENT_PRIORITY);
		return prority != null && prority.equals("Red Alert");
	}

	public boolean isRestrictionEntryPoint() {
		return getIncidentType() == Type.RestrictionEntryPoint;
	}

	/**
	 * Starts true and changes only through setVisible.
	 */
	public boolean isVisible() {
		return mVisible;
	}

	/**
	 * Returns true if the incident is near the point: inside of the defined union-bounds and
	 * within distanceMetres of the path which makes up the incident. The bounds check is used as an
	 * optimisation.
	 *
	 * @param position       The point from which distance is measured
	 * @param distanceMetres The maximum acceptable distance from the point
	 * @return True/false if the incident is near/not near the point
	 */
	public boolean isWithinDistanceTo(LatLng position, double distanceMetres) {
		// Null bounds make the rectangle test fail, so public transport incidents and those with
		// neither path nor centre are never near.
		return isBoundsWithinDistanceTo(position, distanceMetres)
				&& getMinimumDistanceTo(position) < distanceMetres;
	}

	/**
	 * clearCachedMarkers resets both show flags; the extra removal only runs once options exist
	 * and addToMap has supplied a layer.
	 */
	@Override
	public void removeFromMap() {
		clearCachedMarkers();
		if (geoJsonOptions != null && geoJsonLayer != null) {
			removeCurrentGeoJsonObject();
		}
	}

	/**
	 * The override is stored before the marker is touched, so it survives a failed setIcon and is
	 * used by the next getMarkerOptions. A marker no longer on the map makes setIcon throw
	 * IllegalArgumentException, which is logged.
	 */
	public void setPinIcon(int icon) {
		try {
			mPinIconOverride = icon;
			if (marker != null) {
				marker.setIcon(BitmapDescriptorFactory.fromResource(icon));
			}
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "Tried to set icon for marker which is not attached to map. " + e.getMessage() + ", incident: " + getName());
		}
	}

	/**
	 * Show flags start off and visibility on; an overlay is drawn only while its flag and mVisible
	 * are both true.
	 */
	private boolean mShowGeoJson = false;
	private boolean mShowAreaAlert = false;
	private boolean mVisible = true;

	/**
	 * Only a change of flag triggers an update, so repeating a call does nothing. Showing needs a
	 * non-null map once options exist and the incident is visible; hiding never uses it.
	 */
	public void setShowAreaAlert(boolean showAreaAlert, GoogleMap mapManager) {
		if (mShowAreaAlert != showAreaAlert) {
			mShowAreaAlert = showAreaAlert;
			updateAreaAlertVisibility(mapManager);
		}
	}

	/**
	 * Same rule as setShowAreaAlert for the GeoJSON overlay; nothing is drawn until
	 * setUpGeoJsonFeature has built options.
	 */
	public void setShowGeoJson(boolean showGeoJson, GoogleMap mapManager) {
		if (mShowGeoJson != showGeoJson) {
			mShowGeoJson = showGeoJson;
			updateGeoJsonVisibility(mapManager);
		}
	}

	/**
	 * Each half runs at most once per incident, since its options list is only created while null,
	 * so later calls with other colours change nothing. Line geometries give one polyline per set,
	 * from its first list; polygon geometries give one polygon per set, with the first list as
	 * outline; points and other geometries give no options. Sets whose first list is empty are
	 * skipped.
	 */
	public void setUpGeoJsonFeature(float featureWidth, int featureColor, int featureBorderColor, float alertWidth, int alertFillColour, int alertBorderColor) {
		if (geoJsonOptions == null) {
			geoJsonOptions = new ArrayList<>();

			Geometry geometry = getGeometry();
			if (geometry instanceof LineString || geometry instanceof MultiLineString) {
				List<List<List<LatLng>>> paths = getPath();
				for (List<List<LatLng>> path : paths) {
					if (!path.isEmpty() && !path.get(0).isEmpty()) {
						List<LatLng> ring = path.get(0);
						PolylineOptions polylineOptions = new PolylineOptions()
								.add(ring.toArray(new LatLng[ring.size()]))
								.color(featureColor)
								.width(featureWidth);
						geoJsonOptions.add(polylineOptions);
					}
				}
			} else if (geometry instanceof com.cocoahero.android.geojson.Polygon || geometry instanceof MultiPolygon) {
				List<List<List<LatLng>>> paths = getPath();
				for (List<List<LatLng>> path : paths) {
					if (!path.isEmpty() && !path.get(0).isEmpty()) {
						List<LatLng> ring = path.get(0);
						PolygonOptions polygonOptions = new PolygonOptions()
								.add(ring.toArray(new LatLng[ring.size()]))
								.strokeColor(featureColor)
								.strokeWidth(featureWidth)
								.fillColor(featureBorderColor);
						// After the first list, each remaining non-empty list of the set is passed
						// to addHole on the same options.
						for (int i = 1; i < path.size(); i++) {
							if (!path.get(i).isEmpty()) {
								polygonOptions.addHole(path.get(i));
							}
						}
						geoJsonOptions.add(polygonOptions);
					}
				}
			}
		}

		// The list is created before the feature is fetched, so a missing feature leaves an empty
		// list that is never rebuilt. Unlike the main feature, the loop stops at the first set
		// with an empty outline and drops every later set.
		if (isAreaAlert() && areaAlertOptions == null) {
			areaAlertOptions = new ArrayList<>();

			Feature featureAlert = getFeatureAlert();
			if (featureAlert == null) {
				Log.e(TAG, "Area alert feature null for incident " + get("source_id"));
				return;
			}
			Geometry geometry = featureAlert.getGeometry();
			if (geometry instanceof com.cocoahero.android.geojson.Polygon || geometry instanceof MultiPolygon) {
				List<List<List<LatLng>>> paths = getAlertPath();
				for (List<List<LatLng>> path : paths) {
					if (!path.isEmpty() && !path.get(0).isEmpty()) {
						List<LatLng> ring = path.get(0);
						PolygonOptions polygonOptions = new PolygonOptions()
								.add(ring.toArray(new LatLng[ring.size()]))
								.strokeWidth(alertWidth)
								.strokeColor(alertFillColour)
								.fillColor(alertBorderColor);
						for (int i = 1; i < path.size(); i++) {
							if (!path.get(i).isEmpty()) {
								polygonOptions.addHole(path.get(i));
							}
						}
						areaAlertOptions.add(polygonOptions);
					} else {
						break;
					}
				}
			}
		}
	}

	/**
	 * Applies visibility to the marker and both overlays together; making visible needs a non-null
	 * map whenever options exist and a show flag is on.
	 */
	@Override
	public void setVisible(boolean visible, GoogleMap mapManager) {
		mVisible = visible;
		if (marker != null) {
			marker.setVisible(visible);
		}
		updateGeoJsonVisibility(mapManager);
		updateAreaAlertVisibility(mapManager);
	}

	public void showInfoWindow() {
		if (marker != null) {
			marker.showInfoWindow();
		}
	}

	/**
	 * The dialog shows the type label and the description, which getDescription gives as null when
	 * empty.
	 */
	public void showPopup(Context context, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
				.setTitle(getTypeLabel())
				.setMessage(getDescription())
				.setPositiveButton(android.R.string.ok, listener)
				.show();
	}

	/**
	 * Each constant registers its code in the shared CodedEnum maps as it is constructed, and
	 * stored incident_type and incident_subtype values resolve through those codes. Misc, code
	 * "m", is also what any unregistered code resolves to.
	 */
	public enum Type implements CodedEnum {
		T_TMR_HAZARD("TMRh"),
		T_TMR_CRASH("TMRc"),
		T_TMR_CONGESTION("TMRcg"),
		T_TMR_ROADWORKS("TMRr"),
		T_TMR_SPECIAL_EVENT("TMRse"),
		T_TMR_FLOODING("TMRf"),
		T_TMR_CITS("TMRcits"),

		Roadworks("r"),
		Crash("c"),
		Disaster("d"),
		Misc("m"),
		Weather("w"),
		WeatherForecast("wfc"),
		HazardousMaterial("hm"),
		Train("t"),
		Debris("de"),
		Event("e"),
		GlobalEvent("ge"),
		Flooding("f"),
		PublicTransport("pt"),
		Bus("ptb"),
		Rail("ptr"),
		SignalsFault("sf"),
		Breakdown("bd"),
		Bushfire("bf"),
		BuildingFire("blf"),
		Bridge("brg"),
		RestrictionEntryPoint("rep"),
		LoadingZone("lz"),
		RestStop("TBD"),

		CitsApproachWarningLocation("TMRawl"),
		CitsCurveSpeed("TMRcs"),
		CitsOvertakingLane("TMRol"),
		CitsRestArea("TMRra"),
		CitsRoadSpeedLimit("TMRrsl"),
		CitsTownEntry("TMRte"),
		CitsRoadworks("TMRrww"),
		CitsTrafficQueue("TMRboq"),
		CitsVariableSpeedLimit("TMRvsl");

		Type(String code) {
			addEntry(code, this);
		}

		/**
		 * Codes of the CITS types, looked up through the shared maps rather than written out.
		 */
		public static Collection<String> getCitsRelated() {
			return Arrays.asList(
					CodedEnum.getCode(CitsApproachWarningLocation),
					CodedEnum.getCode(CitsCurveSpeed),
					CodedEnum.getCode(CitsOvertakingLane),
					CodedEnum.getCode(CitsRestArea),
					CodedEnum.getCode(CitsRoadSpeedLimit),
					CodedEnum.getCode(CitsTownEntry),
					CodedEnum.getCode(CitsTrafficQueue),
					CodedEnum.getCode(CitsVariableSpeedLimit),
					CodedEnum.getCode(CitsVariableSpeedLimit)
			);
		}

		/**
		 * Codes of the three public transport types, the same ones isPublicTransport accepts.
		 */
		public static Collection<String> getTransitRelated() {
			return Arrays.asList(
					CodedEnum.getCode(PublicTransport),
					CodedEnum.getCode(Bus),
					CodedEnum.getCode(Rail)
			);
		}

		/**
		 * Four types return a non-empty name; every other constant, CITS or not, returns an empty
		 * string.
		 */
		public String configThresholdString() {
			switch (this) {
				case CitsCurveSpeed:
					return "";
				case CitsTrafficQueue:
					return "trafficQueue";
				case CitsVariableSpeedLimit:
					return "variableSpeedLimit";
				case CitsApproachWarningLocation:
					return "approachWarningLocation";
				case CitsOvertakingLane:
					return "overtakingLane";
				case CitsRoadSpeedLimit:
					return "";
				case CitsRoadworks:
					return "";
				case CitsRestArea:
					return "";
				case CitsTownEntry:
					return "";
			}
			return "";
		}

		/**
		 * Road event types map to single alerts, and a variable speed limit depends on the safety
		 * usage, giving roadworks or school zone alerts and None otherwise. Types not listed, such
		 * as T_TMR_ROADWORKS, T_TMR_CONGESTION and the roadworks, road speed limit and town entry
		 * CITS types, give None. A null safetyType throws NullPointerException only on the
		 * variable speed limit path, where it is switched on.
		 */
		public CitsAlert getCitsAlert(IncidentSafetyUsageType safetyType) {
			switch (this) {
				case T_TMR_HAZARD:
					return CitsAlert.Hazard;
				case T_TMR_CRASH:
					return CitsAlert.Crash;
				case T_TMR_SPECIAL_EVENT:
					return CitsAlert.SpecialEvent;
				case T_TMR_FLOODING:
					return CitsAlert.FloodedRoad;
				case CitsApproachWarningLocation:
					return CitsAlert.IntersectionApproach1;
				case CitsCurveSpeed:
					return CitsAlert.CurveWarning1;
				case CitsOvertakingLane:
					return CitsAlert.OvertakingLane1;
				case CitsRestArea:
					return CitsAlert.RestArea1;
				case CitsTrafficQueue:
					return CitsAlert.Congestion1;
				case CitsVariableSpeedLimit:
					switch (safetyType) {
						case Roadworks:
							return CitsAlert.Roadworks1;
						case Education:
							return CitsAlert.SchoolZone1;
						default:
							return CitsAlert.None;
					}
				default:
					return CitsAlert.None;
			}
		}

		/**
		 * Pins used by getMarkerOptions when no override applies; roadworks from either source
		 * share one pin.
		 */
		public int getMapPin() {
			switch (this) {
				case T_TMR_HAZARD:
					return R.drawable.pin_hazard;
				case T_TMR_CRASH:
					return R.drawable.pin_crash;
				case T_TMR_CONGESTION:
					return R.drawable.pin_congestion;
				case T_TMR_FLOODING:
					return R.drawable.pin_flooding;
				case T_TMR_SPECIAL_EVENT:
					return R.drawable.pin_special_event;
				case RestrictionEntryPoint:
				case RestStop:
					return R.drawable.pin_rest_area;
				case LoadingZone:
					return R.drawable.pin_loading_zone;
				case Bridge:
					return R.drawable.pin_bridge;
				case T_TMR_ROADWORKS:
				case CitsRoadworks:
					return R.drawable.pin_roadworks;
				default:
					return R.drawable.pin_default;
			}
		}

		/**
		 * Only three types have their own route icon; all others share the incident icon.
		 */
		public int getRouteIcon() {
			switch (this) {
				case Bridge:
					return R.drawable.route_icon_bridge;
				case RestrictionEntryPoint:
					return R.drawable.route_icon_restriction_entry;
				case T_TMR_ROADWORKS:
					return R.drawable.route_icon_roadworks;
				default:
					return R.drawable.route_icon_incident;
			}
		}

		/**
		 * getBounds and getMarkerOptions return null for these types, which keeps them off the
		 * map.
		 */
		public boolean isPublicTransport() {
			switch (this) {
				case PublicTransport:
				case Bus:
				case Rail:
					return true;
				default:
					return false;
			}
		}
	}

	/**
	 * The two maps are static and shared by every enum implementing this interface, so codes live
	 * in one namespace and registering a code again replaces the earlier constant in mCodeToEnum.
	 * Entries exist only once the enum class that declares them has been initialized.
	 */
	public interface CodedEnum {

		Map<Enum, String> mEnumToCode = new HashMap<>();
		Map<String, Enum> mCodeToEnum = new HashMap<>();

		/**
		 * Null for a constant whose code has not been registered.
		 */
		static String getCode(Enum p) {
			return mEnumToCode.get(p);
		}

		/**
		 * A null or unregistered code gives Type.Misc, never null; HashMap accepts a null key, so
		 * containsKey(null) is simply false.
		 */
		static Enum getEnum(String code) {
			return mCodeToEnum.containsKey(code) ? mCodeToEnum.get(code) : Type.Misc;
		}

		/**
		 * Called from each enum constructor with this, so the maps fill in declaration order as
		 * the enum class initializes.
		 */
		@SuppressLint("NewApi")
		default void addEntry(String code, Enum p) {
			mEnumToCode.put(p, code);
			mCodeToEnum.put(code, p);
		}
	}

	/**
	 * Codes for the safety_usage field, read by getIncidentSafetyUsageType and passed to
	 * Type.getCitsAlert.
	 */
	public enum IncidentSafetyUsageType implements CodedEnum {
		Unknown("unknown"),
		TrafficFlow("trafficFlow"),
		Roadworks("roadworks"),
		Education("education"),
		Commercial("commercial"),
		Emergency("emergency");

		IncidentSafetyUsageType(String code) {
			addEntry(code, this);
		}
	}

	/**
	 * Codes for the approach_type field, read by getIncidentApproachType.
	 */
	public enum IncidentApproachType implements CodedEnum {
		Unknown("unknown"),
		TrafficSignal("trafficSignal"),
		StopSign("stopSign"),
		GiveWaySign("giveWaySign"),
		LevelCrossing("levelCrossing"),
		Roundabout("roundabout"),
		OnRamp("onRamp"),
		OffRamp("offRamp"),
		NarrowRoad("narrowRoad"),
		SteepAscent("steepAscent"),
		SteepDecent("steepDecent");

		IncidentApproachType(String code) {
			addEntry(code, this);
		}
	}

	/**
	 * Codes for the category field, read by getIncidentCategoryType, where DefaultCategory also
	 * stands for any unresolved code.
	 */
	public enum RoadSpeedCategory implements CodedEnum {
		DefaultCategory("default"),
		StaticCategory("static"),
		VariableCategory("variable");

		RoadSpeedCategory(String code) {
			addEntry(code, this);
		}
	}

	/**
	 * Builds IPredicate trees from And, Or and Comparison over the same field keys the instance
	 * methods read.
	 */
	public static final class Predicates {

		public static IPredicate isCurrent() {
			return isCurrent(new Date());
		}

		/**
		 * The time is converted from milliseconds to seconds as a Double, so the comparison value
		 * is in seconds. Unlike Incident.isCurrent(Date), a start equal to the time matches; a
		 * null end time matches as no end.
		 */
		public static IPredicate isCurrent(Date date) {
			Double time = date.getTime() / 1000.0;
			return new And(
					new Comparison.LessThanOrEqualTo(START_TIME, time),
					new Or(
							new Comparison.EqualTo(END_TIME, null),
							new Comparison.GreaterThan(END_TIME, time)
					)
			);
		}

		private Predicates() {
		}

		public static IPredicate hasCentre() {
			return new And(
					new Comparison.GreaterThan(CENTRE_X, 1),
					new Comparison.LessThan(CENTRE_Y, -1));
		}

		/**
		 * Compares against the code registered for the type, such as "rep" for
		 * RestrictionEntryPoint.
		 */
		public static IPredicate hasIncidentType(Type type) {
			return new Comparison.EqualTo(INCIDENT_TYPE, CodedEnum.getCode(type));
		}

		public static IPredicate isActive() {
			return new Comparison.EqualTo(INCIDENT_ACTIVE, true);
		}

		/**
		 * Matches the same eight CITS codes that Incident.isCits checks.
		 */
		public static IPredicate isCits() {
			return new Or(
					new Comparison.EqualTo(INCIDENT_TYPE, CITS_APPROACH_WARNING_LOCATION),
					new Comparison.EqualTo(INCIDENT_TYPE, CITS_CURVE_SPEED),
					new Comparison.EqualTo(INCIDENT_TYPE, CITS_OVERTAKING_LANE),
					new Comparison.EqualTo(INCIDENT_TYPE, CITS_REST_AREA),
					new Comparison.EqualTo(INCIDENT_TYPE, CITS_ROAD_SPEED_LIMIT),
					new Comparison.EqualTo(INCIDENT_TYPE, CITS_TOWN_ENTRY),
					new Comparison.EqualTo(INCIDENT_TYPE, CITS_TRAFFIC_QUEUE),
					new Comparison.EqualTo(INCIDENT_TYPE, CITS_VARIABLE_SPEED_LIMIT)
			);
		}

		/**
		 * The three freight site types that canAppearOnMap hides when inactive.
		 */
		public static IPredicate isFreightSpecific() {
			return new Or(
					new Comparison.EqualTo(INCIDENT_TYPE, CodedEnum.getCode(Type.Bridge)),
					new Comparison.EqualTo(INCIDENT_TYPE, CodedEnum.getCode(Type.RestrictionEntryPoint)),
					new Comparison.EqualTo(INCIDENT_TYPE, CodedEnum.getCode(Type.LoadingZone))
			);
		}
	}
}
