package au.gov.priravex.tmr.traffic.model;

import Q0.c_2;
import Q0.i_2;

import X.a_2;
import X.k_2;
import X.m_2;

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

	private static final Map<Object, Object> mStuff = new HashMap<>();

	static
	{
		// Every Camera passes this same map, giving it type "Camera".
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
		 * Keeps only the capitals, e.g. NorthEast gives "NE" and North gives "N".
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
		// Direction is parcelled by ordinal, so reordering the enum constants changes what is read
		// back.
		direction = Direction.values()[in.readInt()];
		name = in.readString();
		suburb = in.readString();
		imageUrl = in.readString();
	}

	public static Camera fromFeature(a_2 feature) throws JSONException
	{
		Camera camera = new Camera();

		m_2 point = ((k_2)feature.c()).c();
		camera.coordinates = new LatLng(point.b(), point.c());

		JSONObject properties = feature.d();
		// Ids are prefixed, e.g. " 42 " becomes "CAMERA:42". Each getString throws JSONException
		// when its key is missing.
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
			String dir = Direction.getInitials(direction).toLowerCase();

			// Looks up a drawable such as tmr_pin_camera_ne; any failure, including a null
			// direction, logs and falls back to the default pin.
			Field camera = R.drawable.class.getDeclaredField("tmr_pin_camera_" + dir);

			return (Integer)camera.get(null);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error looking up camera pin image.", e);
		}

		return 2131165642;
	}

	@Override
	public void clearCachedMarkers()
	{
		if (marker != null)
		{
			marker.e();
			// Cleared so a repeated call does nothing.
			marker = null;
		}
	}

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public i_2 getMarkerOptions(Context context)
	{
		return new i_2().i0(coordinates)
			.b0(c_2.d(getMapMarkerResId()))
			.E(0.5f, 0.8652174f)
			.d0(0.5f, 0.2f)
			.n0("CAMERA")
			.m0(name);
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
