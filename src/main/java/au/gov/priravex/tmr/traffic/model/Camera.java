/*
 * Represents a traffic camera built from a GeoJSON point feature, as an incident tagged with type
 * Camera, and shows it as a map pin chosen by its facing direction. The direction name is parsed
 * from text, and its capital letters pick a drawable by reflection, with a default pin if that
 * lookup fails. The camera fields follow the incident data in the parcel, in the order
 * writeToParcel writes them.
 */
package au.gov.priravex.tmr.traffic.model;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Position;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.model.cellar.Incident;
import au.gov.priravex.tmr.traffic.model.map.Displayable;

import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Camera extends Incident implements Displayable
{
	private static final String TAG = "Camera";
	public static final Parcelable.Creator<Camera> CREATOR = new SimpleCreator<>(Camera.class);

	/**
	 * Attribute map given to every camera's Incident constructor; it is shared and holds only the
	 * type entry.
	 */
	private static final Map<Object, Object> mStuff = new HashMap<>();

	static
	{
		mStuff.put("type", "Camera");
	}

	public String id;
	public LatLng coordinates;
	public String name;
	public Direction direction;
	public String imageUrl;
	public String suburb;

	public enum Direction
	{
		North, NorthEast, East, SouthEast, South, SouthWest, West, NorthWest;

		/**
		 * Keeps only the capital letters of the constant name, so NorthEast gives NE and South
		 * gives S.
		 */
		private final String initials = this.name().replaceAll("[^A-Z]", "");

		static String getInitials(Direction direction)
		{
			return direction.initials;
		}

		static Direction fromName(String name)
		{
			// Remove whitespace.
			name = name.replaceAll("\\s", "");

			return Enum.valueOf(Direction.class, name);
		}
	}

	public Camera()
	{
		super(mStuff);
	}

	public Camera(Parcel in)
	{
		super(in);
		id = in.readString();
		coordinates = in.readParcelable(getClass().getClassLoader());
		// Direction travels as its ordinal, so reordering the constants changes how parcels are
		// read.
		direction = Direction.values()[in.readInt()];
		name = in.readString();
		suburb = in.readString();
		imageUrl = in.readString();
	}

	public static Camera fromFeature(Feature feature) throws JSONException
	{
		Camera camera = new Camera();

		// The geometry must be a Point, otherwise the cast throws ClassCastException.
		Position point = ((Point)feature.getGeometry()).getPosition();
		camera.coordinates = new LatLng(point.getLatitude(), point.getLongitude());

		JSONObject properties = feature.getProperties();
		// The id gets a CAMERA: prefix. Any missing property makes getString throw JSONException.
		camera.id = "CAMERA:" + properties.getString("id").trim();
		camera.name = properties.getString("description").trim();
		camera.imageUrl = properties.getString("image_url").trim();
		camera.suburb = properties.getString("locality").trim();
		camera.direction = Direction.fromName(properties.getString("direction"));

		return camera;
	}

	private int getMapMarkerResId()
	{
		try
		{
			// The drawable is found by name, such as tmr_pin_camera_ne for NorthEast. Any failure,
			// including a null direction or no such field, is logged and falls through to the
			// default pin.
			String dir = Direction.getInitials(direction).toLowerCase();

			Field camera = R.drawable.class.getDeclaredField("tmr_pin_camera_" + dir);

			return (Integer)camera.get(null);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error looking up camera pin image.", e);
		}

		return R.drawable.pin_camera_default;
	}

	@Override
	public void clearCachedMarkers()
	{
		// Removes the marker and clears the reference so a later call does nothing.
		if (marker != null)
		{
			marker.remove();
			marker = null;
		}
	}

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public MarkerOptions getMarkerOptions(Context context)
	{
		return new MarkerOptions().position(coordinates)
			.icon(BitmapDescriptorFactory.fromResource(getMapMarkerResId()))
			.anchor(0.5f, 0.8652174f)
			.infoWindowAnchor(0.5f, 0.2f)
			.title("CAMERA")
			.snippet(name);
	}

	@Override
	public LatLng getPosition()
	{
		return coordinates;
	}

	@Override
	public void removeFromMap()
	{
		super.removeFromMap();

		clearCachedMarkers();
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(id);
		out.writeParcelable(coordinates, 0);
		out.writeInt(direction.ordinal());
		out.writeString(name);
		out.writeString(suburb);
		out.writeString(imageUrl);
	}
}
