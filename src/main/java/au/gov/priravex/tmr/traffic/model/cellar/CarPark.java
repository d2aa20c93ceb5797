/*
 * Turns a car-park record, read through the inherited map getters, into a map marker whose icon
 * shows the share of free bays and whether the data is stale. getMarkerOptions does the work: it
 * reads the centre from centre_x and centre_y, works out availability from current and total
 * spaces, picks a drawable, and switches to the unknown icon if the last modification is more than
 * 30 minutes old. addToMap adds the resulting marker and tags it with the record id. Instances are
 * built from a map or from a Parcel through CREATOR.
 */
package au.gov.priravex.tmr.traffic.model.cellar;

import com.google.android.gms.maps.GoogleMap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import com.google.maps.android.data.geojson.GeoJsonLayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.priravex.tmr.traffic.MoveCellar;
import au.gov.priravex.tmr.traffic.R;
import au.gov.priravex.tmr.traffic.model.GeoJSON;
import au.gov.priravex.tmr.traffic.model.map.Displayable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Date;
import java.util.Map;

@SuppressWarnings("unchecked")
public class CarPark extends Incident {

	public static final String CURRENT_FREE_SPACES = "current_free_spaces";
	public static final Parcelable.Creator<CarPark> CREATOR = new SimpleCreator<CarPark>(CarPark.class);
	public static final String NAME = "name";
	public static final String TOTAL_SPACES = "total_spaces";

	public CarPark(Map<Object, Object> map) {
		super(map);
	}

	public CarPark(Parcel parcel) {
		super(parcel);
	}

	@Override
	public void addToMap(Context context, GoogleMap googleMap, GeoJsonLayer callback) {
		MarkerOptions markerOptions = getMarkerOptions(context);
		if (markerOptions != null) {
			marker = googleMap.addMarker(markerOptions);
			// The tag holds the record id, so whoever handles marker events can link the marker
			// back to this record.
			marker.setTag(getId());
		}
	}
	
	/**
	 * True only when a modification time exists and is more than 30 * 60 * 1000 ms before now. A
	 * missing time counts as up to date.
	 */
	public boolean availabilityOutOfDate() {
		Date last = getLastModification();
		return last != null && last.getTime() + 30 * 60 * 1000 < System.currentTimeMillis();
	}
	
	/**
	 * Returns free bays as a percentage of the total. For example, 5 free of 20 gives 25.0.
	 * Doubles stop 5 / 20 from truncating to 0. Negative free bays, or a total of zero or less,
	 * give -1, which the marker code treats as unknown.
	 */
	double getAvailability() {
		double freeBays = getCurrentFreeSpaces();
		double totalBays = getTotalSpaces();
		
		return freeBays >= 0 && totalBays > 0 ? freeBays / totalBays * 100 : -1;
	}

	@Override
	public LatLngBounds getBounds() {
		return Displayable.Util.bufferBounds(getCentre());
	}

	@Override
	public LatLng getCentre() {
		// centre_y is the latitude and centre_x the longitude. The result is null when either is
		// missing, and getMarkerOptions then returns null.
		return hasCentre() ? new LatLng(getDouble("centre_y"), getDouble("centre_x")) : null;
	}

	public int getCurrentFreeSpaces() {
		return getInt(CURRENT_FREE_SPACES);
	}
	
	@SuppressLint("DefaultLocale")
	String getDetailsString() {
		int free = getCurrentFreeSpaces();
		int total = getTotalSpaces();
		// Unlike getAvailability, a total of zero still shows the counts here. Only negative
		// values give the unknown text.
		return free >= 0 && total >= 0 ?  String.format("%d free / %d total bays", free, total) : "Availability unknown";
	}

	public GeoJSON getGeometry() {
		String json = getString("geometry");
		return json == null ? null : MoveCellar.GSON.fromJson(json, GeoJSON.class);
	}

	@Override
	public String getLocation() {
		return getString("location_string");
	}

	@Override
	public MarkerOptions getMarkerOptions(Context context) {
		// Records whose incident type is public transport get no marker at all.
		if (getIncidentType().isPublicTransport()) {
			return null;
		}

		LatLng centre = getCentre();
		if (centre == null) {
			return null;
		}

		double availability = getAvailability();
		// 25% or more uses the empty icon, above 0 and below 25 uses available, exactly 0 uses
		// full, and -1 uses unknown. For example, 3 free of 20 is 15%, which gives available.
		int drawable = availability >= 25 ? R.drawable.car_park_empty
							: availability < 25 && availability > 0 ? R.drawable.car_park_available
								: availability == 0 ? R.drawable.car_park_full
									: R.drawable.car_park_unknown;
		// Stale data replaces whatever icon availability chose.
		if (availabilityOutOfDate()) {
			drawable = R.drawable.car_park_unknown;
		}
														
		return new MarkerOptions().position(centre).icon(BitmapDescriptorFactory.fromResource(drawable)).
				infoWindowAnchor((float)0.5, (float)0.2).title(getName()).snippet(getDetailsString());
	}
	
	@Override
	public String getName() {
		return getString(NAME);
	}

	public int getTotalSpaces() {
		return getInt(TOTAL_SPACES);
	}

	@Override
	public String getTypeLabel() {
		return CarPark.class.getSimpleName();
	}

	@Override
	public boolean hasCentre() {
		return get("centre_x") != null && get("centre_y") != null;
	}
	
}
