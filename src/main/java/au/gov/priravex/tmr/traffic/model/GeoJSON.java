package au.gov.priravex.tmr.traffic.model;

import geometry.MultiPathCoordinates;
import geometry.PathCoordinates;

import android.os.Parcel;
import android.os.Parcelable;

import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.util.GsonCreator;

import com.google.android.gms.maps.model.LatLng;

import org.json.simple.JSONAware;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Factory-built geometry holds its coordinates directly, while a Feature parsed from JSON carries
 * its shape in geometry instead.
 */
public final class GeoJSON implements Parcelable, JSONAware
{
	public enum GeometryType
	{
		Point, LineString, Polygon, MultiPoint, MultiLineString, MultiPolygon, GeometryCollection;
	}

	/**
	 * Parceling goes through Gson, so every field must stay Gson-serializable.
	 */
	public static final Parcelable.Creator<GeoJSON> CREATOR = new GsonCreator<>(GeoJSON.class);

	public static final class Geometry
	{
		public String type;
		public Object coordinates;
	}

	public static final class Properties
	{
		private String source;
		private String source_id;
	}

	private String type;
	protected final Object[] coordinates;
	protected final GeoJSON[] geometries;

	private Properties properties;
	private Geometry geometry;

	protected GeoJSON(GeometryType type, Object[] coordinates)
	{
		this.type = type.toString();
		this.coordinates = coordinates;
		this.geometries = null;
	}

	protected GeoJSON(GeoJSON[] geometries)
	{
		this.type = GeometryType.GeometryCollection.toString();
		this.coordinates = null;
		this.geometries = geometries;
	}

	public static GeoJSON lineString(final Collection<LatLng> locations)
	{
		return lineString(locations.toArray(new LatLng[locations.size()]));
	}

	public static GeoJSON lineString(final LatLng... locations)
	{
		return new GeoJSON(GeometryType.LineString, toArray(locations));
	}

	public static GeoJSON point(final double latitude, final double longitude)
	{
		return new GeoJSON(GeometryType.Point, toArray(latitude, longitude));
	}

	public static GeoJSON point(final android.location.Location location)
	{
		return point(location.getLatitude(), location.getLongitude());
	}

	public static GeoJSON point(final LatLng location)
	{
		return point(location.latitude, location.longitude);
	}

	public static GeoJSON polygon(final LatLng... locations)
	{
		return polygon(locations, new LatLng[][]{});
	}

	public static GeoJSON polygon(final LatLng[] locations, final LatLng[]... holes)
	{
		// Slot 0 is the outer ring and each later slot is one ring from holes, so two extra
		// rings give a length of 3.
		final Object[] coordinates = new Object[holes.length + 1];

		coordinates[0] = toArray(locations);

		for (int i = 0; i < holes.length; i++)
		{
			coordinates[i + 1] = toArray(holes[i]);
		}

		return new GeoJSON(GeometryType.Polygon, coordinates);
	}

	protected static Double[] toArray(final double latitude, final double longitude)
	{
		// GeoJSON orders positions longitude first, so point(-27.5, 153.0) stores {153.0, -27.5}.
		return new Double[]{longitude, latitude};
	}

	protected static Double[][] toArray(final LatLng[] locations)
	{
		final Double[][] array = new Double[locations.length][];

		for (int i = 0; i < locations.length; i++)
		{
			array[i] = GeoJSON.toArray(locations[i].latitude, locations[i].longitude);
		}

		return array;
	}

	/**
	 * A null type skips the check. Otherwise any mismatched geometry throws before a result is
	 * returned. Only coordinates are copied, so a GeometryCollection contributes null.
	 */
	protected static Object[] toArray(final GeometryType type, final GeoJSON[] geometries)
	{
		final Object[] array = new Object[geometries.length];

		final String typeString = (type == null) ? null : type.toString();

		for (int i = 0; i < geometries.length; i++)
		{
			if (typeString != null && !typeString.equals(geometries[i].type))
			{
				throw new IllegalArgumentException("Geometries must be of type: " + typeString);
			}

			array[i] = geometries[i].coordinates;
		}

		return array;
	}

	public static GeoJSON collection(final GeoJSON... geometries)
	{
		return new GeoJSON(geometries);
	}

	public static GeoJSON multiLineString(final GeoJSON... geometries)
	{
		return new GeoJSON(GeometryType.MultiLineString, toArray(GeometryType.LineString, geometries));
	}

	public static GeoJSON multiPoint(final GeoJSON... geometries)
	{
		return new GeoJSON(GeometryType.MultiPoint, toArray(GeometryType.Point, geometries));
	}

	public static GeoJSON multiPolygon(final GeoJSON... geometries)
	{
		return new GeoJSON(GeometryType.MultiPolygon, toArray(GeometryType.Polygon, geometries));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * NOTE: Use {@link #getType()} to determine the structure of the given coordinates, the
	 *       caller will have to cast those to the correct types e.g. MultiPathCoordinates
	 *       or PathCoordinates...
	 */
	public Object getCoordinates()
	{
		// A Feature reports its geometry's coordinates; objects built by the factories here have
		// no geometry and return their own coordinates.
		return (geometry == null) ? coordinates : geometry.coordinates;
	}

	/**
	 * WARNING: This will fail if this GeoJSON is of the source type: <code>Feature</code>
	 *          without a geometry, as there is no geometry type in this case.
	 */
	public GeometryType getType()
	{
		// A Feature reports its geometry's type; objects built here have no geometry and use their
		// own type.
		return (geometry == null) ? GeometryType.valueOf(type) : GeometryType.valueOf(geometry.type);
	}

	@Override
	public String toJSONString()
	{
		return MoveCellar.GSON.toJson(this);
	}

	/**
	 * Converts this GeoJSON object to a list of LatLng points if it can, based on the type.
	 * <p/>
	 * This implementation will only support LineString, MultiLineString and
	 * Feature objects.
	 *
	 * @return null if not LineString, MultiLineString or Feature of a supported type.
	 */
	public List<LatLng> toPath()
	{
		if (getType() == GeometryType.LineString && coordinates != null)
		{
			final List<LatLng> path = new ArrayList<>(coordinates.length);

			for (final Object coordinate : coordinates)
			{
				// Positions may arrive as parsed Lists or as Double[] built here; index 0 is
				// longitude and index 1 latitude. Anything else is skipped.
				if (coordinate instanceof List)
				{
					final List<?> c = (List<?>) coordinate;

					path.add(new LatLng((Double) c.get(1), (Double) c.get(0)));
				}
				else if (coordinate instanceof Double[])
				{
					final Double[] c = (Double[]) coordinate;

					path.add(new LatLng(c[1], c[0]));
				}
			}

			return path;
		}
		else if (getType() == GeometryType.MultiLineString || type.equals("Feature"))
		{
			if (geometry != null)
			{
				if (geometry.coordinates instanceof MultiPathCoordinates)
				{
					// Sub-paths are joined into one list with no break between them.
					final List<LatLng> path = new ArrayList<>();

					for (final PathCoordinates coordinates :
										 ((MultiPathCoordinates) geometry.coordinates).getPaths()
							)
					{
						path.addAll(coordinates.getPath());
					}

					return path;
				}
				else if (geometry.coordinates instanceof PathCoordinates)
				{
					return ((PathCoordinates) geometry.coordinates).getPath();
				}
			}
		}

		return null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		GsonCreator.writeToParcel(this, dest, flags);
	}
}
