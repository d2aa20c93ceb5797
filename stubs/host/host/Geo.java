// Stand-in helper for the replacement server (stands in for the geometry work of the Cellar and
// Google servers): distances in metres between GeoJSON shapes, and Google's encoded polyline form.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Geo {
	static final double EARTH_RADIUS = 6371008.8;

	/** A GeoJSON shape flattened into lines (a point is a one-vertex line) and polygon rings; vertices are {lat, lng}. */
	static final class Shape {
		final List<List<double[]>> lines = new ArrayList<List<double[]>>();
		final List<List<double[]>> rings = new ArrayList<List<double[]>>();

		boolean isEmpty() {
			return lines.isEmpty();
		}
	}

	private Geo() {
	}

	static double haversine(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	static double bearing(double lat1, double lng1, double lat2, double lng2) {
		double y = Math.sin(Math.toRadians(lng2 - lng1)) * Math.cos(Math.toRadians(lat2));
		double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
				- Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lng2 - lng1));
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	/** Adds a GeoJSON geometry, Feature or FeatureCollection (parsed maps, coordinates [lng, lat]) to the shape. */
	static Shape shape(Object geoJson, Shape into) {
		if (!(geoJson instanceof Map)) {
			return into;
		}
		Map<?, ?> g = (Map<?, ?>) geoJson;
		String type = String.valueOf(g.get("type"));
		Object c = g.get("coordinates");
		if ("Feature".equals(type)) {
			shape(g.get("geometry"), into);
		} else if ("FeatureCollection".equals(type)) {
			for (Object f : list(g.get("features"))) {
				shape(f, into);
			}
		} else if ("GeometryCollection".equals(type)) {
			for (Object f : list(g.get("geometries"))) {
				shape(f, into);
			}
		} else if ("Point".equals(type)) {
			List<double[]> line = new ArrayList<double[]>();
			line.add(vertex(c));
			into.lines.add(line);
		} else if ("MultiPoint".equals(type) || "LineString".equals(type)) {
			into.lines.add(vertices(c));
		} else if ("MultiLineString".equals(type)) {
			for (Object l : list(c)) {
				into.lines.add(vertices(l));
			}
		} else if ("Polygon".equals(type) || "MultiPolygon".equals(type)) {
			for (Object p : "Polygon".equals(type) ? java.util.Collections.singletonList(c) : list(c)) {
				for (Object ring : list(p)) {
					into.lines.add(vertices(ring));
					// Each ring of a polygon is kept both as a line, so distances reach its
					// boundary, and as a ring. Holes are included, so inside() and distance()
					// treat a point within a hole as inside, giving 0, whereas GeoJSON counts a
					// hole as outside its polygon.
					into.rings.add(vertices(ring));
				}
			}
		}
		return into;
	}

	private static List<?> list(Object o) {
		return o instanceof List ? (List<?>) o : java.util.Collections.emptyList();
	}

	private static double[] vertex(Object lngLat) {
		List<?> p = (List<?>) lngLat;
		return new double[] { ((Number) p.get(1)).doubleValue(), ((Number) p.get(0)).doubleValue() };
	}

	private static List<double[]> vertices(Object coordinates) {
		List<double[]> line = new ArrayList<double[]>();
		for (Object p : list(coordinates)) {
			line.add(vertex(p));
		}
		return line;
	}

	/** The least distance in metres between two shapes: 0 where they cross or one lies inside a ring of the other. */
	static double distance(Shape a, Shape b) {
		double best = Double.MAX_VALUE;
		for (List<double[]> la : a.lines) {
			for (List<double[]> lb : b.lines) {
				best = Math.min(best, lineDistance(la, lb));
			}
		}
		if (inside(a, b) || inside(b, a)) {
			return 0;
		}
		return best;
	}

	private static boolean inside(Shape points, Shape rings) {
		for (List<double[]> ring : rings.rings) {
			for (List<double[]> line : points.lines) {
				for (double[] p : line) {
					if (inRing(p, ring)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean inRing(double[] p, List<double[]> ring) {
		boolean in = false;
		for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
			double[] a = ring.get(i);
			double[] b = ring.get(j);
			if ((a[0] > p[0]) != (b[0] > p[0]) && p[1] < (b[1] - a[1]) * (p[0] - a[0]) / (b[0] - a[0]) + a[1]) {
				in = !in;
			}
		}
		return in;
	}

	private static double lineDistance(List<double[]> a, List<double[]> b) {
		double best = Double.MAX_VALUE;
		for (double[] p : a) {
			best = Math.min(best, pointToLine(p, b));
		}
		for (double[] p : b) {
			best = Math.min(best, pointToLine(p, a));
		}
		for (int i = 1; i < a.size(); i++) {
			for (int j = 1; j < b.size(); j++) {
				if (crosses(a.get(i - 1), a.get(i), b.get(j - 1), b.get(j))) {
					return 0;
				}
			}
		}
		return best;
	}

	private static double pointToLine(double[] p, List<double[]> line) {
		if (line.size() == 1) {
			return haversine(p[0], p[1], line.get(0)[0], line.get(0)[1]);
		}
		double best = Double.MAX_VALUE;
		for (int i = 1; i < line.size(); i++) {
			best = Math.min(best, pointToSegment(p, line.get(i - 1), line.get(i)));
		}
		return best;
	}

	/** On a local flat projection around p, good for the few kilometres an incident buffer spans. */
	private static double pointToSegment(double[] p, double[] a, double[] b) {
		double k = Math.cos(Math.toRadians(p[0]));
		double ax = (a[1] - p[1]) * k, ay = a[0] - p[0];
		double bx = (b[1] - p[1]) * k, by = b[0] - p[0];
		double dx = bx - ax, dy = by - ay;
		double len = dx * dx + dy * dy;
		double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
		double x = ax + t * dx, y = ay + t * dy;
		return Math.toRadians(Math.sqrt(x * x + y * y)) * EARTH_RADIUS;
	}

	private static boolean crosses(double[] a, double[] b, double[] c, double[] d) {
		return turn(a, b, c) * turn(a, b, d) < 0 && turn(c, d, a) * turn(c, d, b) < 0;
	}

	private static double turn(double[] a, double[] b, double[] c) {
		return Math.signum((b[1] - a[1]) * (c[0] - a[0]) - (b[0] - a[0]) * (c[1] - a[1]));
	}

	/** Google's encoded polyline form of {lat, lng} vertices. */
	static String encode(List<double[]> path) {
		StringBuilder out = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : path) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			encodeValue(lat - lastLat, out);
			encodeValue(lng - lastLng, out);
			lastLat = lat;
			lastLng = lng;
		}
		return out.toString();
	}

	private static void encodeValue(long v, StringBuilder out) {
		v = v < 0 ? ~(v << 1) : v << 1;
		while (v >= 0x20) {
			out.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		out.append((char) (v + 63));
	}
}
