/*
 * Stores a named place with address, coordinates and radius in the bottle map and shows it on the
 * map as one pin. addToMap adds the pin only when the place has coordinates and no pin yet, then
 * moves the camera to a padded box around the point. removeFromMap removes the pin so a later
 * addToMap can add it again. getRouteLocation hands the name and coordinates on for routing.
 */
package au.gov.priravex.tmr.traffic.model.cellar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import com.google.maps.android.data.geojson.GeoJsonLayer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import au.com.bravarel.cellar.types.MutableBottle;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.model.Routable;
import au.gov.priravex.tmr.traffic.model.RouteLocation;
import au.gov.priravex.tmr.traffic.model.map.Displayable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Map;

@SuppressWarnings("unchecked")
public class Place extends MutableBottle implements Routable, Displayable {

	private static final String TAG = "Place";
	private static final String kKeyAddress = "address";
	/**
	 * Radius that the full constructor assigns to every new place.
	 */
	private static final int kKeyDefaultRadius = 1000;
    private static final String kKeyLabel = "label";
    private static final String kKeyLatitude = "latitude";
    private static final String kKeyLongitude = "longitude";
    private static final String kKeyRadius = "radius";

	public static final Parcelable.Creator<Place> CREATOR = new SimpleCreator<Place>(Place.class);

	/** map marker */
	private Marker mMarker;

	public Place(Parcel parcel) {
		super(parcel);
	}
	
	public Place(Map<Object, Object> src) {
		super(src);
	}

	/**
	 * Constructor for a new place that has not been populated with data yet.
	 */
	public Place() {
		super(Place.class);
	}

	/**
	 * Constructor for a new place that already has data.
	 * 
	 * @param address Address string
	 * @param name The name of the place
	 * @param location Coordinates of the place.
	 */
	public Place(String address, String name, LatLng location) {
		// The setters run in order after the type is set. A null location leaves the place without
		// coordinates, so it cannot be shown.
		super(Place.class);
		setAddress(address);
		setName(name);
		setLocation(location);
		setRadius(kKeyDefaultRadius);
	}

	@Override
	public void addToMap(Context context, GoogleMap googleMap, GeoJsonLayer callback) {
		LatLng position = location();
		// No coordinates means nothing to show, and an existing pin means it is already shown.
		if (position == null || mMarker != null) {
			return;
		}
		
		mMarker = googleMap.addMarker(new MarkerOptions().
				position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_place)).
				infoWindowAnchor((float)0.5, (float)0.2).title(name()).snippet(address()));

		// zoom to the place
		try {
			LatLngBounds bounds = Displayable.Util.adjustForMenu(context, getBounds());
			// If the camera move throws IllegalStateException, the error is logged and the pin
			// stays on the map.
			googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int)context.getResources().getDimension(R.dimen.incident_label_padding)));
		} catch (IllegalStateException ex) {
			Log.e(TAG, "Could not animate camera to bounds: " + ex.getMessage(), ex);
		}

	}

	public String address() {
		return getString(kKeyAddress);
	}

	/**
	 * Does nothing and leaves mMarker in place.
	 */
	@Override
	public void clearCachedMarkers() {
	}

	@Override
	public LatLngBounds getBounds() {
		LatLng place = location();
		// Null when there are no coordinates. That null is also what adjustForMenu receives in
		// addToMap only if location were missing, which the early return prevents.
		return place == null ? null : Displayable.Util.bufferBounds(place);
	}

	@Override
	public String getDisplayName(Context context) {
		return name();
	}

	@Override
	public RouteLocation getRouteLocation() {
		return new RouteLocation(name(), location(), false);
	}

	/**
	 * Any exception while reading either coordinate gives null, which stops addToMap and makes
	 * getBounds return null.
	 */
	public LatLng location() {
		try {
            // Coordinates are read back as floats, although setLocation stores the LatLng doubles.
            float lat = getFloat(kKeyLatitude);
            float lng = getFloat(kKeyLongitude);
            return new LatLng(lat, lng);
        } catch (Exception ex) {
			return null;
		}
	}

	public String name() {
        return getString(kKeyLabel);
	}

	public int radius() {
		// Any exception while reading the radius gives 0.
		try {
			return getInt(kKeyRadius);
		} catch (Exception ex) {
			return 0;
		}
	}

	@Override
	public void removeFromMap() {
		if (mMarker != null) {
			mMarker.remove();
			mMarker = null;
		}
	}

	public void setAddress(String address) {
		put(kKeyAddress, address);
	}

	public void setLocation(LatLng location) {
		// A null location leaves any stored coordinates unchanged.
		if (location != null) {
			put(kKeyLongitude, location.longitude);
			put(kKeyLatitude, location.latitude);
		}
	}

	@Override
	public void setName(String name) {
		put(kKeyLabel, name);
	}

	public void setRadius(int radius) {
		put(kKeyRadius, radius);
	}

	/**
	 * Does nothing, so visibility can only change by adding or removing the pin.
	 */
	@Override
	public void setVisible(boolean visible, GoogleMap googleMap) {
	}

}
