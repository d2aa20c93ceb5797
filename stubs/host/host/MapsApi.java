// Stands in for the Google Directions and Geocoding web APIs and for the place search behind the
// Places stand-in: answers are computed from the request over the places file (stubs/host/host/places.json,
// or places.json in the data folder); routes run straight from origin through the waypoints to destination,
// a point every 100 m (at most 100 a leg), and are summed up by the street of the last stop that has one.
package host;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MapsApi {
	private static final Pattern LAT_LNG = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");
	private static final String[] COMPASS = { "north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest" };
	/** Nearest place whose address a coordinate takes, and the farthest a reverse geocode reaches. */
	private static final double ADDRESS_RADIUS = 1000, REVERSE_RADIUS = 50000;
	/** Metres between the points of a leg's path, and the most points a leg takes. */
	private static final double PATH_SPACING = 100, PATH_POINTS = 100;

	private final List<Map<?, ?>> places;

	MapsApi(List<Map<?, ?>> places) {
		this.places = places;
	}

	JSONObject directions(Map<String, String> query) {
		String mode = query.containsKey("mode") ? query.get("mode").toLowerCase(Locale.ENGLISH) : "driving";
		double speed = "driving".equals(mode) ? 50 : "walking".equals(mode) ? 5 : "bicycling".equals(mode) ? 15 : "transit".equals(mode) ? 30 : 0;
		// No API key is needed here, while the web services answer REQUEST_DENIED without a valid
		// one.
		if (query.get("origin") == null || query.get("destination") == null || speed == 0) {
			return status("INVALID_REQUEST", "origin, destination and a known mode are required");
		}
		List<String> stops = new ArrayList<String>();
		stops.add(query.get("origin"));
		if (query.get("waypoints") != null && query.get("waypoints").length() > 0) {
			// Every waypoint is taken as a stop, so an optimize:true prefix is looked up as a
			// place rather than letting the stops be reordered as the Directions API does.
			Collections.addAll(stops, query.get("waypoints").split("\\|"));
		}
		stops.add(query.get("destination"));
		List<JSONObject> points = new ArrayList<JSONObject>();
		for (String stop : stops) {
			JSONObject place = resolve(stop.startsWith("via:") ? stop.substring(4) : stop);
			if (place == null) {
				return status("NOT_FOUND", "Not found: " + stop);
			}
			if (!inAustralia(place)) {
				// Any stop outside this box ends in ZERO_RESULTS, whereas the Directions API also
				// routes over land in other countries.
				return status("ZERO_RESULTS", null);
			}
			points.add(place);
		}
		JSONArray legs = new JSONArray();
		List<double[]> path = new ArrayList<double[]>();
		path.add(latLng(points.get(0)));
		for (int i = 1; i < points.size(); i++) {
			// Each leg runs in a straight line at a fixed speed for the mode, with a single step,
			// rather than along roads in turn-by-turn steps; for example, 5 km driving at 50 km/h
			// gives 360 s, shown as "6 mins".
			List<double[]> line = line(latLng(points.get(i - 1)), latLng(points.get(i)));
			legs.add(leg(points.get(i - 1), points.get(i), line, mode, speed / 3.6));
			path.addAll(line.subList(1, line.size()));
		}
		String summary = (String) points.get(points.size() - 1).get("name");
		for (int i = points.size() - 1; i >= 0; i--) {
			String[] parts = String.valueOf(points.get(i).get("address")).split(", ");
			if (parts.length > 1) {
				summary = parts[0].replaceFirst("^[0-9][^ ]* ", "");
				break;
			}
		}
		double north = -90, south = 90, east = -180, west = 180;
		for (double[] p : path) {
			north = Math.max(north, p[0]);
			south = Math.min(south, p[0]);
			east = Math.max(east, p[1]);
			west = Math.min(west, p[1]);
		}
		// transit routes have none: the app tells them by their lines
		JSONObject route = obj("summary", "transit".equals(mode) ? "" : summary, "legs", legs, "overview_polyline", obj("points", Geo.encode(path)),
				"bounds", obj("northeast", obj("lat", north, "lng", east), "southwest", obj("lat", south, "lng", west)));
		// Only one route is returned, even when the request asks for alternatives.
		JSONArray routes = new JSONArray();
		routes.add(route);
		JSONObject result = status("OK", null);
		result.put("routes", routes);
		return result;
	}

	/** From a to b in steps of about PATH_SPACING metres, at least two of them. */
	private static List<double[]> line(double[] a, double[] b) {
		int steps = (int) Math.max(2, Math.min(PATH_POINTS, Math.ceil(Geo.haversine(a[0], a[1], b[0], b[1]) / PATH_SPACING)));
		List<double[]> line = new ArrayList<double[]>();
		for (int i = 0; i <= steps; i++) {
			line.add(new double[] { a[0] + (b[0] - a[0]) * i / steps, a[1] + (b[1] - a[1]) * i / steps });
		}
		return line;
	}

	private static JSONObject leg(JSONObject from, JSONObject to, List<double[]> line, String mode, double metresPerSecond) {
		double[] a = latLng(from), b = latLng(to);
		int metres = (int) Math.round(Geo.haversine(a[0], a[1], b[0], b[1]));
		int seconds = (int) Math.round(metres / metresPerSecond);
		// Text is always metric and English, whatever units or language the request names.
		JSONObject distance = obj("value", metres, "text", metres < 1000 ? metres + " m" : String.format(Locale.ENGLISH, "%.1f km", metres / 1000.0));
		JSONObject duration = obj("value", seconds, "text", durationText(seconds));
		String heading = COMPASS[(int) Math.round(Geo.bearing(a[0], a[1], b[0], b[1]) / 45) % 8];
		JSONObject step = obj("distance", distance, "duration", duration, "start_location", location(a), "end_location", location(b),
				"html_instructions", "Head <b>" + heading + "</b> toward <b>" + to.get("name") + "</b>",
				"polyline", obj("points", Geo.encode(line)), "travel_mode", mode.toUpperCase(Locale.ENGLISH));
		JSONArray steps = new JSONArray();
		steps.add(step);
		return obj("distance", distance, "duration", duration, "start_address", from.get("address"), "end_address", to.get("address"),
				"start_location", location(a), "end_location", location(b), "steps", steps);
	}

	private static String durationText(int seconds) {
		int minutes = Math.max(1, Math.round(seconds / 60f));
		String mins = (minutes % 60) + ((minutes % 60) == 1 ? " min" : " mins");
		if (minutes < 60) {
			return mins;
		}
		int hours = minutes / 60;
		return hours + (hours == 1 ? " hour " : " hours ") + mins;
	}

	JSONObject geocode(Map<String, String> query) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		if (query.get("latlng") != null) {
			Matcher m = LAT_LNG.matcher(query.get("latlng"));
			JSONObject nearest = m.matches() ? nearest(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), REVERSE_RADIUS) : null;
			if (nearest != null) {
				found.add(nearest);
			}
		} else if (query.get("address") != null) {
			JSONObject place = LAT_LNG.matcher(query.get("address")).matches() ? resolve(query.get("address")) : null;
			found = place != null ? Collections.singletonList(place) : search(query.get("address"));
		} else {
			return status("INVALID_REQUEST", "address or latlng is required");
		}
		JSONArray results = new JSONArray();
		for (JSONObject place : found) {
			// Results carry no address_components or types, and location_type is always
			// APPROXIMATE, unlike the Geocoding API.
			results.add(obj("formatted_address", place.get("address"), "place_id", place.get("place_id"),
					"geometry", obj("location", location(latLng(place)), "location_type", "APPROXIMATE")));
		}
		JSONObject result = status(results.isEmpty() ? "ZERO_RESULTS" : "OK", null);
		result.put("results", results);
		return result;
	}

	/** Places whose name or address holds the text (or whose name the text holds), names starting with it first. */
	List<JSONObject> search(String text) {
		String q = text == null ? "" : text.trim().toLowerCase(Locale.ENGLISH);
		List<JSONObject> first = new ArrayList<JSONObject>(), rest = new ArrayList<JSONObject>();
		if (q.length() == 0) {
			return first;
		}
		for (Map<?, ?> place : places) {
			String name = String.valueOf(place.get("name")).toLowerCase(Locale.ENGLISH);
			String address = String.valueOf(place.get("address")).toLowerCase(Locale.ENGLISH);
			if (name.startsWith(q) || q.startsWith(name)) {
				first.add(new JSONObject(place));
			} else if (name.contains(q) || address.contains(q) || q.contains(name)) {
				rest.add(new JSONObject(place));
			}
		}
		first.addAll(rest);
		return first;
	}

	JSONObject place(String placeId) {
		for (Map<?, ?> place : places) {
			if (place.get("place_id").equals(placeId)) {
				return new JSONObject(place);
			}
		}
		return null;
	}

	/** A "lat,lng" text (taking the address of a place within 1 km), "place_id:ID", or a place name or address. */
	private JSONObject resolve(String text) {
		Matcher m = LAT_LNG.matcher(text);
		if (m.matches()) {
			double lat = Double.parseDouble(m.group(1)), lng = Double.parseDouble(m.group(2));
			JSONObject near = nearest(lat, lng, ADDRESS_RADIUS);
			String address = near != null ? (String) near.get("address") : String.format(Locale.ENGLISH, "%.6f,%.6f", lat, lng);
			return obj("name", near != null ? near.get("name") : address, "address", address, "lat", lat, "lng", lng,
					"place_id", near != null ? near.get("place_id") : null);
		}
		if (text.startsWith("place_id:")) {
			return place(text.substring(9));
		}
		List<JSONObject> found = search(text);
		return found.isEmpty() ? null : found.get(0);
	}

	private JSONObject nearest(double lat, double lng, double within) {
		JSONObject best = null;
		double bestDistance = within;
		for (Map<?, ?> place : places) {
			double[] p = latLng(place);
			double d = Geo.haversine(lat, lng, p[0], p[1]);
			if (d <= bestDistance) {
				best = new JSONObject(place);
				bestDistance = d;
			}
		}
		return best;
	}

	/** Google finds no route to or from the sea; these bounds hold the Australian mainland and Tasmania. */
	private static boolean inAustralia(Map<?, ?> place) {
		double[] p = latLng(place);
		return p[0] >= -44 && p[0] <= -10 && p[1] >= 112 && p[1] <= 154;
	}

	private static double[] latLng(Map<?, ?> place) {
		return new double[] { ((Number) place.get("lat")).doubleValue(), ((Number) place.get("lng")).doubleValue() };
	}

	private static JSONObject location(double[] p) {
		return obj("lat", p[0], "lng", p[1]);
	}

	private static JSONObject status(String status, String message) {
		JSONObject result = obj("status", status);
		if (message != null) {
			result.put("error_message", message);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	static JSONObject obj(Object... keysAndValues) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			o.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return o;
	}
}
